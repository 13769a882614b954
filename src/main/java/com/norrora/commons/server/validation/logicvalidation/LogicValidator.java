/*
 * Treats each method declared on the concrete subclass as a possible check on one object and
 * collects the failures. For each method, ValidationFactory picks a Validation from its
 * annotations. The Validation invokes the method on this validator, or skips it when the HTTP
 * method is not listed. Failed checks add their built errors to a shared list, which test checks
 * for emptiness and valid turns into a LogicException.
 */
package com.norrora.commons.server.validation.logicvalidation;

import com.norrora.commons.server.validation.exception.LogicError;
import com.norrora.commons.server.validation.exception.LogicException;
import com.norrora.commons.server.validation.logicvalidation.validation.Validation;
import com.norrora.commons.server.validation.logicvalidation.validation.ValidationFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.Validate;

public abstract class LogicValidator<T> implements Validator<T> {

    @Context
    HttpServletRequest request;
    private List<LogicError> errors;

    public LogicValidator() {
        errors = new ArrayList<>();
    }

    @Override
    final public void valid(T object) {
        if(!test(object)) {
            throw new LogicException(errors);
        }
    }

    @Override
    final public Boolean test(T object) {
        applyValidate(object);
        return errors.isEmpty();
    }

    protected void applyValidate(T object) {
        Validate.notNull(object, "Object cannot be null");
        errors.clear();
        // getDeclaredMethods returns only the runtime subclass's own methods, not inherited ones,
        // in no guaranteed order, so error order can vary.
        Method[] methods = this.getClass().getDeclaredMethods();
        Arrays.stream(methods).forEach((method) -> {
            try {
                Validation<T> validation = ValidationFactory.get(method, request);
                validation.valid(this, object);
                if(!validation.isValid()) {
                    errors.addAll(validation.errors().build());
                }
            } catch (InvocationTargetException | IllegalAccessException e) {
                // The lambda cannot throw checked reflection exceptions, so they are wrapped
                // unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Returns the live list; GroupValidator copies its contents right after applyValidate, before
     * the next run clears it.
     */
    public List<LogicError> getErrors() {
        return errors;
    }
}
