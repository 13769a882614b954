/*
 * Checks an object, either throwing on failure or reporting a Boolean.
 */
package com.norrora.commons.server.validation.logicvalidation;

public interface Validator<T> {

    void valid(T object);

    Boolean test(T object);
}
