/*
 * One sort criterion of a search body: a field name and a direction as text, neither checked here;
 * ItemResource joins them as "field,dir".
 */
package com.norrora.commons.server.pagination;

public class Sort {

    private String field;
    private String dir;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }
}
