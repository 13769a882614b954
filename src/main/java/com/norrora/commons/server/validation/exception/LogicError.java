/*
 * field and message are fixed at construction; value and params are optional and set afterwards,
 * as SimpleBuilderLogicError does.
 */
package com.norrora.commons.server.validation.exception;

import java.util.Map;

/**
 * One logic-validation failure: the field, its message, the value and the constraint's params.
 */
public class LogicError {

    private final String field;
    private final String message;
    /**
     * Stays null unless setValue is called.
     */
    private String value;
    private Map<String, Object> params;

    public LogicError(String field, String message) {
        this.field = field;
        this.message = message;
    }

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
