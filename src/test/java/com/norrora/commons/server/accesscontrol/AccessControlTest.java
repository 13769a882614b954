/*
 * Covers token issuing and checking in TokenService, the TokenAuthenticationFilter that logs
 * requests in from a bearer header or cookie, tenant choice for anonymous users, the cache-only
 * authorization realm and the account exception mapper. Class setup installs the BouncyCastle
 * provider, writes a fresh key file and boots Weld; the token checks rely on that key file, read
 * from the working directory as jwks.json. Servlet objects are dynamic proxies answering from
 * maps, and each request helper unbinds Shiro's thread subject first, so every call starts
 * anonymous under the security manager the test has set.
 */
package com.norrora.commons.server.accesscontrol;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.norrora.commons.server.CustomResponse;
import com.norrora.commons.server.UserContextFactory;
import com.norrora.commons.server.api.UserContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class AccessControlTest {

    /**
     * Fixed user id, compared later with the session's user_id attribute.
     */
    private static final UUID ALICE = UUID.fromString("11111111-2222-3333-4444-555555555555");

    private WeldContainer weld;

    @BeforeClass
    public void keysAndContainer() {
        // The provider is registered before keys are generated.
        Security.addProvider(new BouncyCastleProvider());
        TokenService.generateTokenFile();
        weld = new Weld().initialize();
    }

    @AfterClass
    public void stop() {
        weld.shutdown();
    }

    @Test
    public void tokenIsValidOnlyFromItsIpWithItsKeys() throws Exception {
        TokenService service = new TokenService();
        // The token is bound to the client IP passed here.
        String token = service.generate("alice", ALICE, "acme", "10.1.2.3");

        assertEquals(service.validate(token, "10.1.2.3").getSubject(), "alice");
        // Validating from any other IP, here one digit off, throws InvalidJwtException.
        expectThrows(InvalidJwtException.class, () -> service.validate(token, "10.1.2.4"));
        assertEquals(service.decript(service.encrypt("plain text", "text")), "plain text");
        // main is only required to run without throwing.
        TokenService.main(new String[0]);

        // Saves the key file, makes new keys so the old token no longer validates, then writes the
        // saved bytes back so later tests find the original keys.
        byte[] keys = Files.readAllBytes(new File("jwks.json").toPath());
        TokenService.generateTokenFile();
        expectThrows(InvalidJwtException.class, () -> new TokenService().validate(token, "10.1.2.3"));
        Files.write(new File("jwks.json").toPath(), keys);
    }

    /**
     * Calls whose names start with send or encode record their first argument under the method
     * name, encode returning it unchanged. Other calls look up the method name, with a colon and
     * the argument appended for one-argument calls, so getHeader("Authorization") reads
     * getHeader:Authorization; unlisted calls return null.
     */
    private static Object proxy(Class<?> type, Map<String, Object> answers) {
        return Proxy.newProxyInstance(AccessControlTest.class.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            String name = method.getName();
            if (name.startsWith("send") || name.startsWith("encode")) {
                answers.put(name, args[0]);
                return name.startsWith("encode") ? args[0] : null;
            }
            return answers.get(name + (args != null && args.length == 1 ? ":" + args[0] : ""));
        });
    }

    /**
     * Runs onAccessDenied on a fresh filter for one request and returns the recorded response
     * calls, plus allowed holding the filter's answer.
     */
    private static Map<String, Object> filter(String uri, String header, Cookie cookie, String ip) throws Exception {
        ThreadContext.unbindSubject();
        Map<String, Object> request = new HashMap<>();
        request.put("getRequestURI", uri);
        request.put("getServletPath", uri);
        request.put("getContextPath", "");
        request.put("getRemoteAddr", ip);
        request.put("getHeader:Authorization", header);
        request.put("getCookies", cookie == null ? null : new Cookie[] { cookie });
        Map<String, Object> response = new HashMap<>();
        boolean allowed = new TokenAuthenticationFilter().onAccessDenied(
                (ServletRequest) proxy(HttpServletRequest.class, request), (ServletResponse) proxy(HttpServletResponse.class, response));
        response.put("allowed", allowed);
        return response;
    }

    @Test
    public void filterLogsInTheTokensUserAndRefusesOthers() throws Exception {
        // Login goes through this process-wide security manager, whose TokenRealm accepts the
        // issued tokens.
        SecurityUtils.setSecurityManager(new DefaultSecurityManager(new TokenRealm()));
        String token = new TokenService().generate("alice", ALICE, "acme", "10.1.2.3");

        // A valid header token from its own IP logs alice in and fills the session with her id,
        // username and tenant.
        assertEquals(filter("/api/items", "Bearer " + token, null, "10.1.2.3").get("allowed"), true);
        Subject subject = SecurityUtils.getSubject();
        assertEquals(subject.getPrincipal(), "alice");
        assertEquals(subject.getSession().getAttribute("user_id"), ALICE.toString());
        assertEquals(subject.getSession().getAttribute("user_username"), "alice");
        assertEquals(subject.getSession().getAttribute("tenant"), "acme");

        // The accessToken cookie is accepted in place of the header.
        assertEquals(filter("/api/items", null, new Cookie("accessToken", token), "10.1.2.3").get("allowed"), true);

        // The right token from another IP, or no token at all, gets 401 on /api/items.
        Map<String, Object> otherIp = filter("/api/items", "Bearer " + token, null, "10.9.9.9");
        assertEquals(otherIp.get("allowed"), false);
        assertEquals(otherIp.get("sendError"), HttpServletResponse.SC_UNAUTHORIZED);
        assertEquals(filter("/api/items", null, null, "10.1.2.3").get("sendError"), HttpServletResponse.SC_UNAUTHORIZED);
        // For /reports, a bad token leads to a redirect to login.jsp carrying a redirectUrl
        // parameter instead of a 401.
        Map<String, Object> page = filter("/reports", "Bearer nonsense", null, "10.1.2.3");
        assertEquals(page.get("allowed"), false);
        assertTrue(((String) page.get("sendRedirect")).startsWith("/login.jsp?redirectUrl="));
    }

    /**
     * Injects a proxied request into the factory's private httpRequest field and calls its private
     * createUserContext with no subject bound.
     */
    private static UserContext anonymous(String forwardedHost) throws Exception {
        ThreadContext.unbindSubject();
        Map<String, Object> request = new HashMap<>();
        request.put("getHeader:X-Forwarded-Host", forwardedHost);
        request.put("getServerName", "acme.shop.test");
        UserContextFactory factory = new UserContextFactory();
        Field httpRequest = UserContextFactory.class.getDeclaredField("httpRequest");
        httpRequest.setAccessible(true);
        httpRequest.set(factory, proxy(HttpServletRequest.class, request));
        Method create = UserContextFactory.class.getDeclaredMethod("createUserContext");
        create.setAccessible(true);
        return (UserContext) create.invoke(factory);
    }

    @Test
    public void anonymousRequestsTakeTheTenantFromTheHostName() throws Exception {
        SecurityUtils.setSecurityManager(new DefaultSecurityManager(new TokenRealm()));
        // The first label of X-Forwarded-Host gives the tenant, beta; without that header the
        // server name's first label, acme, is used.
        assertEquals(anonymous("beta.shop.test").getTenantId(), "beta");
        assertEquals(anonymous(null).getTenantId(), "acme");
    }

    @Test
    public void cacheRealmAnswersOnlyFromItsCache() {
        // With an empty cache the realm throws AuthorizationException rather than answering false;
        // once permissions are cached under the principals, checks answer from them.
        CacheAuthorizationRealm realm = new CacheAuthorizationRealm();
        realm.setCacheManager(new MemoryConstrainedCacheManager());
        PrincipalCollection alice = new SimplePrincipalCollection("alice", realm.getName());
        expectThrows(AuthorizationException.class, () -> realm.isPermitted(alice, "item:items:read"));

        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.setStringPermissions(Collections.singleton("item:items:read"));
        realm.getAuthorizationCache().put(alice, info);
        assertTrue(realm.isPermitted(alice, "item:items:read"));
        assertFalse(realm.isPermitted(alice, "item:items:delete"));
    }

    @Test
    public void accountFailuresBecome500WithTheirMessageForAccountKinds() {
        // Both failures map to 500; incorrect credentials keep their message, while an unknown
        // account gives a null custom message.
        Response credentials = new AccountExceptionMapper().toResponse(new IncorrectCredentialsException("bad password"));
        assertEquals(credentials.getStatus(), 500);
        assertEquals(((CustomResponse) credentials.getEntity()).getCustomMessage(), "bad password");
        assertNull(((CustomResponse) new AccountExceptionMapper().toResponse(new UnknownAccountException("who")).getEntity())
                .getCustomMessage());
    }
}
