/*
 * Service for Item with every behaviour inherited from AbstractService; ItemResource.search calls
 * its list method.
 */
package com.norrora.example;

import com.norrora.commons.server.AbstractService;

public class ItemService extends AbstractService<Item> {
}
