/*
 * Produces the collection of logic errors that one validation method reported.
 */
package com.norrora.commons.server.validation.logicvalidation.builderror;

import com.norrora.commons.server.validation.exception.LogicError;

import java.util.Collection;

public interface BuilderLogicError {

    Collection<LogicError> build();
}
