/*
 * JSON body of a POST search. page and pageSize are primitive ints, so they default to 0 when
 * absent, while select and sort stay null; ItemResource.search turns these fields into query
 * parameters.
 */
package com.norrora.commons.server.pagination;

import java.util.List;

public class PaginationSearch {

    private int page;
    private int pageSize;
    private String select;
    /**
     * Each Sort becomes one "field,dir" sort parameter, in list order, so earlier entries sort
     * first.
     */
    private List<Sort> sort;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public List<Sort> getSort() {
        return sort;
    }

    public void setSort(List<Sort> sort) {
        this.sort = sort;
    }
}
