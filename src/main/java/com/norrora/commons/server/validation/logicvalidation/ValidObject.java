/*
 * Immutable pair of a pass/fail flag and a params map, for checks whose error needs values; params
 * is stored as given, without copying.
 */
package com.norrora.commons.server.validation.logicvalidation;

import java.util.Map;

/**
 * Result of a Valid check that carries params for its error.
 */
public class ValidObject {

    private final boolean valid;
    private final Map<String, Object> params;

    public ValidObject(boolean valid, Map<String, Object> params) {
        this.valid = valid;
        this.params = params;
    }

    public boolean isValid() {
        return valid;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
