/*
 * Shiro realm that authenticates only BearerAuthenticationToken. TokenService decrypts and
 * validates the token, checking that its IP claim matches the client address. The realm then reads
 * the subject, user UUID and tenant claims and copies them into the subject's session. It returns
 * authentication info whose principal is the token's subject. JWT and claim errors become
 * AuthenticationException, so the login fails.
 */
package com.norrora.commons.server.accesscontrol;

import java.util.UUID;

import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.session.Session;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenRealm extends AuthenticatingRealm {

    private static final Logger log = LoggerFactory.getLogger(TokenRealm.class);

    private TokenService tokenService = BeanProvider.getContextualReference(TokenService.class);

    @Override
    public Class getAuthenticationTokenClass() {
        // Shiro's supports() checks this class, so other token types such as the
        // UsernamePasswordToken from TestLoginRequestFilter are not handled here.
        return BearerAuthenticationToken.class;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authToken) throws AuthenticationException {
        try {
            BearerAuthenticationToken bearerToken = (BearerAuthenticationToken) authToken;
            // Throws InvalidJwtException when decryption, signature, issuer, audience, expiration
            // or the IP check fails.
            JwtClaims jwtClaims = tokenService.validate(bearerToken.getJwtToken(), bearerToken.getClientIP());

            //JWTtoken to SimpleAuthenticationInfo
            UUID uuid = UUID.fromString(jwtClaims.getClaimValue(TokenService.Claims.USER_UUD, String.class));
            Object principal = jwtClaims.getSubject();
            // The request then runs as the token's user and tenant (read by UserContextFactory)
            Session session = SecurityUtils.getSubject().getSession();
            session.setAttribute("user_username", principal);
            session.setAttribute("user_id", uuid.toString());
            session.setAttribute("tenant", jwtClaims.getClaimValue(TokenService.Claims.TENANT));
            // The info carries the token's own credentials, so Shiro's default credentials matcher
            // compares them with themselves and the validation above decides the outcome.
            return new SimpleAuthenticationInfo(principal, bearerToken.getCredentials(), getName());
        } catch (MalformedClaimException | InvalidJwtException e) {
            // TokenAuthenticationFilter catches this and answers with 401 or a redirect to login.
            throw new AuthenticationException(e);
        }
    }
}
