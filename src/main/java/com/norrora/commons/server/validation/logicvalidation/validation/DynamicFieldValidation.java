/*
 * Adapts a @DynamicValid method, which builds its own list of errors, to the Validation contract.
 * valid invokes the method only when restMethods is empty or contains the request's HTTP method,
 * and keeps the returned ListBuilderLogicError. When the method is skipped, the builder stays null
 * and isValid reports success. errors gives every error without params an empty map before handing
 * the builder back.
 */
package com.norrora.commons.server.validation.logicvalidation.validation;

import com.norrora.commons.server.validation.logicvalidation.DynamicValid;
import com.norrora.commons.server.validation.logicvalidation.LogicValidator;
import com.norrora.commons.server.validation.logicvalidation.builderror.BuilderLogicError;
import com.norrora.commons.server.validation.logicvalidation.builderror.ListBuilderLogicError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;

class DynamicFieldValidation<T> implements Validation<T>{

    final Method method;
    private HttpServletRequest request;
    ListBuilderLogicError builderLogicError;

    protected DynamicFieldValidation(Method method, HttpServletRequest request) {
        this.method = method;
        this.request = request;
    }

    @Override
    public Validation<T> valid(LogicValidator<T> validator, T object) throws InvocationTargetException, IllegalAccessException {
        method.setAccessible(true);
        // Example: with restMethods {"PUT"}, a POST request skips the call; with no restMethods,
        // any request runs it.
        if(ArrayUtils.contains(method.getAnnotation(DynamicValid.class).restMethods(), request.getMethod())
                || method.getAnnotation(DynamicValid.class).restMethods().length == 0) {
            Object returns = method.invoke(validator, object);
            // The factory does not check the return type for @DynamicValid, so it is checked here
            // after the call; a subclass of ListBuilderLogicError passes.
            if (!ListBuilderLogicError.class.isAssignableFrom(returns.getClass()))
                throw new RuntimeException(String.format("Incorrect validation for type return. Expected %s", ListBuilderLogicError.class.getName()));
            builderLogicError = (ListBuilderLogicError) returns;
        }
        return this;
    }

    @Override
    public Boolean isValid() {
        // Not evaluated for this REST method: nothing to report
        return builderLogicError == null || builderLogicError.getErrors().isEmpty();
    }

    /**
     * Meaningful only after isValid returned false, which means builderLogicError was set.
     */
    @Override
    public BuilderLogicError errors() {
        builderLogicError.getErrors().stream().forEach(error -> {
            if(error.getParams() == null) error.setParams(new HashMap<>());
        });
        return builderLogicError;
    }
}
