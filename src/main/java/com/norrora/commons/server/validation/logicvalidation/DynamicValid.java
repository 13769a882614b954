/*
 * Marks a validator method returning ListBuilderLogicError; restMethods limits which HTTP methods
 * run it, empty meaning all.
 */
package com.norrora.commons.server.validation.logicvalidation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicValid {

    String[] restMethods() default {};
}
