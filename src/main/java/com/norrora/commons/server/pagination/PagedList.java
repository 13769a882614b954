/*
 * Immutable result of a paged query as sent to clients: the rows of one page, the totalCount of
 * all matching rows, and the page index and size used. For example, page 1 with size 2 over three
 * matching items holds one row and a totalCount of 3. The list is stored as given, without
 * copying.
 */
package com.norrora.commons.server.pagination;

import java.util.List;

/**
 * One page of a list, with the total count of rows that match.
 */
public class PagedList<T> {

    private final List<T> list;
    private final int totalCount;
    private final int page;
    private final int pageSize;

    public PagedList(List<T> list, int totalCount, int page, int pageSize) {
        this.list = list;
        this.totalCount = totalCount;
        this.page = page;
        this.pageSize = pageSize;
    }

    public List<T> getList() {
        return list;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }
}
