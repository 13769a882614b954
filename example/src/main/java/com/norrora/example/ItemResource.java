/*
 * REST resource at /items whose create, read, update and delete come from AbstractResource; only
 * search is overridden. It turns the POSTed PaginationSearch body into the same query-parameter
 * map that a GET list sends, and passes that map to ItemService.list.
 */
package com.norrora.example;

import com.norrora.commons.server.AbstractResource;
import com.norrora.commons.server.pagination.PaginationSearch;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/items")
public class ItemResource extends AbstractResource<Item, PaginationSearch> {

    @Inject
    ItemService itemService;

    /**
     * Lists the items a page at a time, with the paging, sort and select of the body.
     */
    @Override
    public Response search(PaginationSearch search) {
        // Each value is an array, as in a servlet parameter map, so sort can carry several
        // entries; for example a body sort of [{name, desc}] becomes sort = ["name,desc"].
        Map<String, String[]> params = new HashMap<>();
        // page and pageSize are primitive ints, so fields left out of the body arrive here as 0.
        params.put("page", new String[] { String.valueOf(search.getPage()) });
        params.put("pageSize", new String[] { String.valueOf(search.getPageSize()) });
        // select and sort are optional; when they are absent from the body, no key is added for
        // them.
        if (search.getSelect() != null) {
            params.put("select", new String[] { search.getSelect() });
        }
        if (search.getSort() != null) {
            params.put("sort", search.getSort().stream().map(s -> s.getField() + "," + s.getDir()).toArray(String[]::new));
        }
        return Response.ok(itemService.list(params)).build();
    }
}
