/*
 * Bean Validation check that passes any non-null value of any type and fails only on null, reading
 * nothing from the annotation.
 */
package com.norrora.commons.server.validation.validator;

import com.norrora.commons.server.validation.constraints.NotNull;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NotNullValidator implements ConstraintValidator<NotNull, Object> {
    @Override
    public void initialize(NotNull constraintAnnotation) {
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        return value != null;
    }
}
