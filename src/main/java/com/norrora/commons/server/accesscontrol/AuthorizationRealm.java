/*
 * Supplies Shiro authorization data for a user by loading the user's profiles through ProfileDAO
 * and turning them into role names and string permissions. The DAO is looked up once, when the
 * realm is constructed. Authentication is left to other realms, because supports rejects every
 * token. Shiro calls doGetAuthorizationInfo with the principals of an authenticated subject, and a
 * database failure there surfaces as an AuthorizationException.
 */
package com.norrora.commons.server.accesscontrol;

import com.norrora.commons.log.Log;
import com.norrora.commons.server.api.User;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * The <tt>AuthorizationRealm</tt> is the intermediary between the framework and a datasource containing
 * security authorization information: permission to perform specific functions within a specific context, based on the
 * user's profiles.
 *
 */
public class AuthorizationRealm extends AuthorizingRealm {

	private ProfileDAO profileDAO;
	private User user = null;

	public AuthorizationRealm() {
		// BeanProvider resolves the contextual ProfileDAO here, so the CDI container must be
		// running when this realm is created.
		profileDAO = BeanProvider.getContextualReference(ProfileDAO.class);
	}

	/**
	 * This implementation always returns false: this realm performs no authentication.
	 */
	@Override
	public boolean supports(AuthenticationToken token) {
		return false;
	}

	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		return null;
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
		if (principals == null) {
			throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
		}
		// The primary principal is cast to String and used as the username passed to the profile
		// query.
		String username = (String) getAvailablePrincipal(principals);

		Set<String> profilesNames = null;
		Set<String> permissions = null;
		try {
			List<Profile> profiles = profileDAO.findProfilesForUser(username);
			// Profile descriptions become role names; the LinkedHashSet drops duplicates but keeps
			// query order, so two profiles both described "Admin" yield a single role.
			profilesNames = profiles.stream()
					.map(profile -> profile.getDescription())
					.collect(Collectors.toCollection(() -> new LinkedHashSet<>()));
			// Permissions of all profiles are merged into one set, e.g. profiles holding [a, b]
			// and [b, c] give {a, b, c}.
			permissions = profiles.stream()
					.flatMap(profile -> profile.getPermissions().stream())
					.map(permission -> permission.getPermission())
					.collect(Collectors.toCollection(() -> new LinkedHashSet<>()));
		} catch (Exception e) {
			final String message = "There was a problem querying the database to authorize user [" + username + "]";
			if (Log.isErrorEnabled()) {
				Log.error(message, e);
			}
			// Any failure in the query or while walking the profiles is logged and rethrown to the
			// caller of the authorization check.
			throw new AuthorizationException(message, e);
		}
		// A user with no profiles gets empty role and permission sets, not null.
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(profilesNames);
		info.setStringPermissions(permissions);
		return info;
	}
}
