/*
 * Project-specific bean-validation constraint that rejects null, with the three members every
 * constraint must declare. Its default message uses the key of the javax.validation NotNull
 * constraint, so the usual text is looked up. It is kept at runtime and can be placed on fields,
 * methods, parameters and other annotations, so it can be composed into further constraints.
 */
package com.norrora.commons.server.validation.constraints;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import com.norrora.commons.server.validation.validator.NotNullValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated element must not be null; checked by NotNullValidator.
 */
@Documented
@Constraint(validatedBy = NotNullValidator.class)
@Target({ FIELD, METHOD, PARAMETER, ANNOTATION_TYPE })
@Retention(RUNTIME)
public @interface NotNull {

    // The braces make this a message key that the validation provider resolves, not literal text.
    String message() default "{javax.validation.constraints.NotNull.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
