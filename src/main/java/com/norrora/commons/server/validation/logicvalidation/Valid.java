/*
 * Marks a validator method returning Boolean, boolean or ValidObject; field and message label its
 * error, and an empty restMethods list runs it for any HTTP method.
 */
package com.norrora.commons.server.validation.logicvalidation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Valid {
    String field();
    String message();
    String[] restMethods() default {};
}
