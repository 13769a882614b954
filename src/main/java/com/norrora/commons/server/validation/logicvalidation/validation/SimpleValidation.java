/*
 * Adapts a @Valid method returning Boolean or boolean into a pass or fail check. The method runs
 * only when restMethods is empty or names the current HTTP method, and its result becomes isValid.
 * On failure, errors describes it with the field and message taken from the annotation, empty
 * params and a null value.
 */
package com.norrora.commons.server.validation.logicvalidation.validation;

import com.norrora.commons.server.validation.logicvalidation.LogicValidator;
import com.norrora.commons.server.validation.logicvalidation.Valid;
import com.norrora.commons.server.validation.logicvalidation.builderror.BuilderLogicError;
import com.norrora.commons.server.validation.logicvalidation.builderror.SimpleBuilderLogicError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;

class SimpleValidation<T> implements Validation<T>{

    final Method method;
    final Valid valid;
    final HttpServletRequest request;
    boolean isValid;

    protected SimpleValidation(Method method, Valid valid, HttpServletRequest request) {
        // Starts true so a method skipped for this HTTP method counts as passed.
        isValid = true;
        this.method = method;
        this.valid = valid;
        this.request = request;
    }

    @Override
    public Validation<T> valid(LogicValidator<T> validator, T object) throws InvocationTargetException, IllegalAccessException {
        method.setAccessible(true);
        if(ArrayUtils.contains(method.getAnnotation(Valid.class).restMethods(), request.getMethod())
                || method.getAnnotation(Valid.class).restMethods().length == 0) {
            Object returns = method.invoke(validator, object);
            // Method.invoke boxes a primitive boolean result, so this check accepts both return
            // types the factory allows.
            if (!Boolean.class.isAssignableFrom(returns.getClass()))
                throw new RuntimeException(String.format("Incorrect validation for type return. Expected %s",Boolean.class.getName()));
            isValid = (Boolean) returns;
        }
        return this;
    }

    @Override
    public Boolean isValid() {
        return isValid;
    }

    @Override
    public BuilderLogicError errors() {
        // A new builder is created on every call, so nothing is shared between failures.
        SimpleBuilderLogicError builder = new SimpleBuilderLogicError();
        builder.setField(valid.field());
        builder.setMessage(valid.message());
        builder.setParams(new HashMap<>());
        builder.setValue(null);
        return builder;
    }
}
