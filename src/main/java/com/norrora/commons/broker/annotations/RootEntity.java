/*
 * Marker annotation for types, kept at runtime so code can detect it through reflection; it
 * carries no attributes.
 */
package com.norrora.commons.broker.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RootEntity {

}
