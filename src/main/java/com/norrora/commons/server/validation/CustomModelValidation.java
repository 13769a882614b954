/*
 * Mutable bean behind each entry of a 422 body: the field, the message, the offending value as a
 * string, and optional constraint params. ItemValidationTest reads the field and value from the
 * first entry of such a body.
 */
package com.norrora.commons.server.validation;

import java.util.Map;

/**
 * One entry of a 422 response body.
 */
public class CustomModelValidation {

    private String field;
    private String message;
    private String value;
    private Map<String, Object> params;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
