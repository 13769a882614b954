/*
 * Shiro web filter that authenticates requests with an encrypted JWT. Shiro first calls
 * isAccessAllowed, and if that refuses, onAccessDenied runs. onAccessDenied takes the token from
 * the accessToken cookie or the Authorization header, pairs it with the client's remote address
 * and logs the subject in, which reaches TokenRealm. When login fails, paths under /api/ get 401
 * and other paths are redirected to the configured login URL.
 */
package com.norrora.commons.server.accesscontrol;

import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;

public class TokenAuthenticationFilter extends AuthenticationFilter {

    private static final String AUTH_SCHEME = "Bearer";

    public static final String ACCESS_TOKEN = "accessToken";

    protected static final String AUTHORIZATION_HEADER = "Authorization";

    TokenService tokenService = BeanProvider.getContextualReference(TokenService.class);

    @Override
    protected boolean isLoginRequest(ServletRequest request, ServletResponse response) {
        // No request counts as a login submission for Shiro's base-class logic.
        return false;
    }

    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        // Shiro's base check passes when the current subject is already authenticated, so
        // onAccessDenied runs only otherwise.
        return super.isAccessAllowed(request, response, mappedValue);
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        HttpServletRequest httpServletRequest = WebUtils.toHttp(request);
        // Null when the request has neither the cookie nor a non-empty Authorization header.
        String token = extractToken(httpServletRequest);
        try {
            BearerAuthenticationToken bearerToken = new BearerAuthenticationToken(token, httpServletRequest.getRemoteAddr());
            SecurityUtils.getSubject().login(bearerToken);
            // True lets the filter chain continue to the requested resource.
            return true;
        } catch (AuthenticationException e) {
            // Ant-style match on the path within the application: for example "/api/users" gets
            // 401, while "/home" is redirected to the login URL with redirectUrl=/home.
            if (pathsMatch("/api/*", request)) {
                WebUtils.toHttp(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                String redirectUrl = WebUtils.getRequestUri(httpServletRequest);
                Map<String, String> requestParams = Collections.singletonMap("redirectUrl", redirectUrl);
                // The final false means the login URL is used as given, not prefixed with the
                // context path.
                WebUtils.issueRedirect(request, response, getLoginUrl(), requestParams, false);
            }
        }
        // False stops the chain, since the response has already been set to an error or a
        // redirect.
        return false;
    }

    private String extractToken(HttpServletRequest httpServletRequest) {
        // The cookie takes precedence; the header is read only when no such cookie exists.
        Cookie cookie = findCookie(ACCESS_TOKEN, httpServletRequest.getCookies());
        if (cookie != null) {
            return cookie.getValue();
        } else {
            String header = httpServletRequest.getHeader(AUTHORIZATION_HEADER);
            if (!StringUtils.isEmpty(header)) {
                // Strips the prefix only when the header starts exactly with "Bearer "
                // (case-sensitive): "Bearer abc" gives "abc", and any other value is returned
                // whole.
                return StringUtils.removeStart(header, AUTH_SCHEME + " ");
            }
        }
        return null;
    }

    /**
     * Returns the first cookie with that name, or null when none matches or the request has no
     * cookies.
     */
    private Cookie findCookie(String name, Cookie[] cookies) {
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (name.equals(cookies[i].getName())) {
                    return cookies[i];
                }
            }
        }
        return null;
    }
}
