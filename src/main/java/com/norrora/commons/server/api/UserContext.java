/*
 * Mutable holder for one request, filled through its setters: tenantId is a plain string and user
 * is the User type of this api package.
 */
package com.norrora.commons.server.api;

import javax.enterprise.inject.Vetoed;

/**
 * The tenant and user of the current request. Vetoed as a bean: UserContextFactory produces it.
 */
@Vetoed
public class UserContext {

    private String tenantId;

    private User user;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
