/*
 * Adapts a @Valid method returning ValidObject, which carries both the verdict and parameters for
 * the message. valid invokes the method under the same restMethods rule as the other validations
 * and keeps the ValidObject. isValid defers to it, or reports success when the method was skipped
 * and nothing was stored. errors combines the annotation's field and message with the params taken
 * from the ValidObject.
 */
package com.norrora.commons.server.validation.logicvalidation.validation;

import com.norrora.commons.server.validation.logicvalidation.LogicValidator;
import com.norrora.commons.server.validation.logicvalidation.Valid;
import com.norrora.commons.server.validation.logicvalidation.ValidObject;
import com.norrora.commons.server.validation.logicvalidation.builderror.BuilderLogicError;
import com.norrora.commons.server.validation.logicvalidation.builderror.SimpleBuilderLogicError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;

class ValidObjectValidation<T> implements Validation<T> {

    final Method method;
    final Valid valid;
    private final HttpServletRequest request;
    /**
     * Stays null until valid actually invokes the method for the current HTTP method.
     */
    ValidObject validObject;

    protected ValidObjectValidation(Method method, Valid valid, HttpServletRequest request) {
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
            // A subclass of ValidObject returned at run time is accepted here.
            if (!ValidObject.class.isAssignableFrom(returns.getClass()))
                throw new RuntimeException(String.format("Incorrect validation for type return. Expected %s", ValidObject.class.getName()));
            validObject = (ValidObject) returns;
        }
        return this;
    }

    @Override
    public Boolean isValid() {
        // Not evaluated for this REST method: nothing to report
        return validObject == null || validObject.isValid();
    }

    @Override
    public BuilderLogicError errors() {
        SimpleBuilderLogicError builder = new SimpleBuilderLogicError();
        builder.setField(valid.field());
        builder.setMessage(valid.message());
        // Reads validObject, so call this only after isValid returned false, which implies it was
        // set.
        builder.setParams(validObject.getParams());
        builder.setValue(null);
        return builder;
    }
}
