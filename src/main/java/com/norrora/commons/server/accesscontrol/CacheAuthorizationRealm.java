/*
 * Acts as a realm whose authorization data must already be in Shiro's authorization cache.
 * AuthorizingRealm.getAuthorizationInfo looks in the cache first and calls doGetAuthorizationInfo
 * only on a miss, which here always throws. Since supports rejects every token, the realm takes no
 * part in authentication.
 */
package com.norrora.commons.server.accesscontrol;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * A realm that serves authorization information only from its cache. When no cached
 * information is available for the principals, authorization fails.
 *
 */
public class CacheAuthorizationRealm extends AuthorizingRealm {

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		throw new AuthorizationException("Authorization info not available on the distributed cache. "
				+ "User may have obtained access without authenticating.");
	}

	@Override
	public boolean supports(AuthenticationToken token) {
		return false;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		return null;
	}

	@Override
	protected AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
		// Delegates to the cache lookup unchanged; with no cache configured every call reaches the
		// throwing method above.
		return super.getAuthorizationInfo(principals);
	}
}
