package com.norrora.commons.server.validation.exception;

import java.util.Collection;

import org.apache.commons.lang.Validate;

/**
 * Exception originates from server logic, as opposed to data validation exceptions.
 * <p>
 * It is mapped on {@link LogicExceptionMapper}.
 *
 */
public class LogicException extends RuntimeException {

    private final LogicError[] errors;

    /**
     * The varargs array is kept as passed. A call with no arguments gives zero errors, not null.
     */
    public LogicException(LogicError... errors) {
        Validate.notNull(errors, "Errors cannot be null");
        this.errors = errors;
    }

    public LogicException(Collection<LogicError> errors) {
        Validate.notNull(errors, "Errors cannot be null");
        // Copies the collection into a new array, so later changes to the collection are not seen.
        this.errors = errors.toArray(new LogicError[errors.size()]);
    }

    public LogicError[] getErrors() {
        return errors;
    }
}
