/*
 * JAX-RS filter that logs in a fixed test user when the project stage is not Production and the
 * server properties enable a mocked user. It logs the current Shiro subject in with the configured
 * test credentials. It then stores the username, user id and tenant (the database schema) in the
 * session, under the same keys TokenRealm uses. Being pre-matching with AUTHENTICATION priority,
 * it runs before resource matching.
 */
package com.norrora.commons.server.accesscontrol;

import com.norrora.commons.PersistenceProperties;
import com.norrora.commons.ServerProperties;

import java.io.IOException;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;

import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;

@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class TestLoginRequestFilter implements ContainerRequestFilter {

    @Inject
    ServerProperties serverProperties;

    @Inject
    PersistenceProperties persistenceProperties;

    @Inject
    ProjectStage stage;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // If either condition fails, the request passes through untouched.
        if (!stage.equals(ProjectStage.Production) && serverProperties.isUserMocked()) {
            // Shiro throws AuthenticationException if these credentials are rejected, so the
            // session attributes below are set only after a successful login.
            SecurityUtils.getSubject().login(new UsernamePasswordToken(serverProperties.getTestUsername(), serverProperties.getTestPassword()));
            SecurityUtils.getSubject().getSession().setAttribute("user_username", serverProperties.getTestUsername());
            SecurityUtils.getSubject().getSession().setAttribute("user_id", serverProperties.getTestUserId());
            SecurityUtils.getSubject().getSession().setAttribute("tenant", persistenceProperties.getDatabaseSchema());
        }
    }

}
