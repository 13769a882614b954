/*
 * Copies the id at construction, so the entity must already hold its id; later changes to the
 * entity are not reflected in this body.
 */
package com.norrora.commons.server;

import com.norrora.commons.persistence.model.BaseEntity;

import java.util.UUID;

/**
 * Body of a create response: the id of the stored entity.
 */
public class Id {

    private final UUID id;

    public Id(BaseEntity entity) {
        this.id = entity.getId();
    }

    public UUID getId() {
        return id;
    }
}
