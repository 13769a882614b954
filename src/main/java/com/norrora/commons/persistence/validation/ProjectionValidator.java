/*
 * Validates the select projection string of a request, rejecting any character other than ASCII
 * letters, dots and commas.
 */
package com.norrora.commons.persistence.validation;

import com.norrora.commons.server.validation.exception.LogicError;
import com.norrora.commons.server.validation.logicvalidation.DynamicValid;
import com.norrora.commons.server.validation.logicvalidation.LogicValidator;
import com.norrora.commons.server.validation.logicvalidation.builderror.ListBuilderLogicError;

public class ProjectionValidator extends LogicValidator<String>{
    
    @DynamicValid
    public ListBuilderLogicError invalidCharacters(String projection) {
        ListBuilderLogicError errors = new ListBuilderLogicError();
        
        // The + requires at least one character, so an empty projection also fails; the error is
        // keyed select, the name of the request parameter that carries it.
        if (!projection.matches("[a-zA-Z,.]+")) {
            errors.addError(new LogicError("select", "Invalid characters. Projections only accepts a-z, A-Z, dot and comma characters."));
            return errors;
        }
                
        return errors;
    }
}
