package com.norrora.commons.server.accesscontrol;

import com.norrora.commons.persistence.model.BaseEntity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;

/**
 * An instance of this class represents a specific permission "string" assigned
 * to one or more profiles in the system.
 */
@Entity
public class Permission extends BaseEntity {

	private String permission;

	/**
	 * Inverse side. Profile.permissions owns the join, so edits made only to this list are not
	 * persisted.
	 */
	@ManyToMany(mappedBy = "permissions")
	private List<Profile> profiles;

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public List<Profile> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<Profile> profiles) {
		this.profiles = profiles;
	}
}
