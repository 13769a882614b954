/*
 * Returns a new default ValidationConfig on every call, whatever the type, so Jersey's validation
 * runs with no custom settings.
 */
package com.norrora.commons.server.validation;

import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.server.validation.ValidationConfig;

/**
 * Bean-validation configuration for Jersey.
 */
public class ValidationConfigurationContextResolver implements ContextResolver<ValidationConfig> {

    @Override
    public ValidationConfig getContext(Class<?> type) {
        return new ValidationConfig();
    }
}
