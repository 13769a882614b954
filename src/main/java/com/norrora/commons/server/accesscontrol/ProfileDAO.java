package com.norrora.commons.server.accesscontrol;

import com.avaje.ebean.EbeanServer;
import com.norrora.commons.persistence.AbstractDAO;
import com.norrora.commons.persistence.EbeanFactory;
import com.norrora.commons.server.api.UserContext;

import java.util.List;

import javax.inject.Inject;

/**
 * The DAO class for the {@link Profile} entity.
 */
public class ProfileDAO extends AbstractDAO<Profile> {

	@Inject
	private EbeanFactory ebeanFactory;

	@Inject
	private UserContext userContext;

	@Override
	protected EbeanServer ebeanServer() {
		// The server is chosen by the current user's tenant, so the same username can resolve
		// differently per tenant.
		return ebeanFactory.getEbeanServer(userContext.getTenantId(), true);
	}

	@Override
	public Class getEntityClass() {
		return Profile.class;
	}

	/**
	 * Loads the profiles reachable through the active roles of the specified user, fetching
	 * the permissions assigned to each profile.
	 *
	 * @param username The username of the user whose profiles are loaded.
	 * @return The profiles of the user, with their permissions.
	 */
	public List<Profile> findProfilesForUser(String username) {
		// Permissions are fetched in the same query. Only roles flagged active count, and an
		// unknown username yields an empty list.
		return find().fetch("permissions")
				.where().eq("roles.users.username", username).eq("roles.active", Boolean.TRUE).findList();
	}
}
