/*
 * Holds the diplomat.register.enabled switch from configuration as one application-wide bean,
 * reading true when the setting is absent.
 */
package com.norrora.commons;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.deltaspike.core.api.config.ConfigProperty;

@ApplicationScoped
public class DiplomatProperties {

    @Inject
    @ConfigProperty(name = "diplomat.register.enabled", defaultValue = "true")
    private Boolean enabled;

    public Boolean isEnabled() {
        return enabled;
    }
}
