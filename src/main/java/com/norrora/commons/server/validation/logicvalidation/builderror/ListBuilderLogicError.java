/*
 * Accumulates LogicError instances through chained addError calls and hands them out as an
 * unmodifiable view. The view reflects later additions, and the errors inside it stay mutable.
 */
package com.norrora.commons.server.validation.logicvalidation.builderror;

import com.norrora.commons.server.validation.exception.LogicError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListBuilderLogicError implements BuilderLogicError {

    private List<LogicError> errors;

    public ListBuilderLogicError() {
        this.errors = new ArrayList<>();
    }

    public ListBuilderLogicError(List<LogicError> errors) {
        // Keeps the given list itself rather than a copy, so addError writes into the caller's
        // list.
        this.errors = errors;
    }

    public ListBuilderLogicError addError(LogicError error) {
        errors.add(error);
        return this;
    }

    public ListBuilderLogicError addError(List<LogicError> errors) {
        this.errors.addAll(errors);
        return this;
    }

    public List<LogicError> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    @Override
    public Collection<LogicError> build() {
        return getErrors();
    }
}
