/*
 * Wraps one validator method. valid invokes it against the object, isValid reports the outcome,
 * and LogicValidator reads errors only when isValid is false.
 */
package com.norrora.commons.server.validation.logicvalidation.validation;

import com.norrora.commons.server.validation.logicvalidation.LogicValidator;
import com.norrora.commons.server.validation.logicvalidation.builderror.BuilderLogicError;

import java.lang.reflect.InvocationTargetException;

public interface Validation<T> {

    Validation<T> valid(LogicValidator<T> validator, T object) throws InvocationTargetException, IllegalAccessException;

    Boolean isValid();

    BuilderLogicError errors();
}
