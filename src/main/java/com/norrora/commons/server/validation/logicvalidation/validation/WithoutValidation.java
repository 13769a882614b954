/*
 * Null-object Validation for methods without @Valid or @DynamicValid. It never invokes the method
 * and always reports success, so LogicValidator never asks it for errors.
 */
package com.norrora.commons.server.validation.logicvalidation.validation;

import com.norrora.commons.server.validation.logicvalidation.LogicValidator;
import com.norrora.commons.server.validation.logicvalidation.builderror.BuilderLogicError;
import com.norrora.commons.server.validation.logicvalidation.builderror.SimpleBuilderLogicError;

class WithoutValidation<T> implements Validation<T> {

    @Override
    public Validation<T> valid(LogicValidator<T> validator, T object) {
        //Without valid
        return this;
    }

    @Override
    public Boolean isValid() {
        return true;
    }

    @Override
    public BuilderLogicError errors() {
        // Returns a fresh builder with no field, message or params set.
        return new SimpleBuilderLogicError();
    }
}
