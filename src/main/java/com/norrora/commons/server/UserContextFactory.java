/*
 * CDI producer of the UserContext for the current request. An authenticated Shiro subject supplies
 * the tenant, user id and username from its session; otherwise the tenant comes from the request's
 * host name and the user stays empty.
 */
package com.norrora.commons.server;

import com.norrora.commons.ServerProperties;
import com.norrora.commons.server.api.User;
import com.norrora.commons.server.api.UserContext;

import java.util.UUID;

import javax.enterprise.inject.Default;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class UserContextFactory {

    @Context
    private HttpServletRequest httpRequest;
    @Inject
    ProjectStage stage;
    @Inject
    ServerProperties serverProperties;
   
    @Default
    @Produces
    private UserContext createUserContext() {
        Subject subject = SecurityUtils.getSubject();
        UserContext userContext = new UserContext();
        User user = new User();
        if (subject.isAuthenticated()) {
            // The session must hold a tenant and a user_id string in UUID form; user_id is cast to
            // String and then parsed.
            userContext.setTenantId(subject.getSession().getAttribute("tenant").toString());
           
            user.setId(UUID.fromString((String)subject.getSession().getAttribute("user_id")));
            user.setUsername((String)subject.getSession().getAttribute("user_username"));

        } else {
            // tenant is the first label of the forwarded host name, else of the host the request
            // was sent to directly
            String host = httpRequest.getHeader("X-Forwarded-Host");
            // For acme.example.com the tenant is acme; a host without dots is used whole.
            String subDomainTenant = (host != null ? host : httpRequest.getServerName()).split("\\.")[0];
            userContext.setTenantId(subDomainTenant);
           
        }
        userContext.setUser(user);
        return userContext;
    }
}
