/*
 * Mutable builder: the setters collect field, message, value and params, and build wraps them into
 * a single LogicError. Any part left unset stays null. build can be called more than once and each
 * call gives a new error from the current values.
 */
package com.norrora.commons.server.validation.logicvalidation.builderror;

import com.norrora.commons.server.validation.exception.LogicError;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Builds the one error of a failed Valid check.
 */
public class SimpleBuilderLogicError implements BuilderLogicError {

    private String field;
    private String message;
    private String value;
    private Map<String, Object> params;

    public void setField(String field) {
        this.field = field;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Collection<LogicError> build() {
        LogicError error = new LogicError(field, message);
        error.setValue(value);
        error.setParams(params);
        // singletonList is immutable, so a caller that wants to add errors must copy the list
        // first.
        return Collections.singletonList(error);
    }
}
