/*
 * Checks a request's query parameter map and collects one error for each key whose values are null
 * or contain a blank entry.
 */
package com.norrora.commons.persistence.validation;

import com.norrora.commons.server.validation.exception.LogicError;
import com.norrora.commons.server.validation.logicvalidation.DynamicValid;
import com.norrora.commons.server.validation.logicvalidation.LogicValidator;
import com.norrora.commons.server.validation.logicvalidation.builderror.ListBuilderLogicError;

import java.util.Map;

public class RestQueryValidator extends LogicValidator<Map<String, String[]>> {

    @DynamicValid(restMethods = "GET")
    public ListBuilderLogicError validParameters(Map<String, String[]> params) {
        ListBuilderLogicError errors = new ListBuilderLogicError();

        params.forEach((key, values) -> {
            if (values != null) {
                for (String value : values) {

                    // A whitespace-only value counts as empty, and break limits a key with several
                    // blank values to one error. An empty array passes with no error.
                    if (value.trim().isEmpty()) {
                        errors.addError(new LogicError(key, "Rest Queries parameters can't be empty."));
                        break;
                    }
                }
            } else {
                errors.addError(new LogicError(key, "Rest Queries parameters can't be empty."));
            }
        });

        return errors;
    }
}
