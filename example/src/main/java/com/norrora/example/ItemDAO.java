/*
 * Data access for Item; AbstractDAO learns the entity type it works on through getEntityClass.
 */
package com.norrora.example;

import com.norrora.commons.persistence.AbstractDAO;

public class ItemDAO extends AbstractDAO<Item> {

    @Override
    public Class<Item> getEntityClass() {
        return Item.class;
    }
}
