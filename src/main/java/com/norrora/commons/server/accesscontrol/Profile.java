/*
 * JPA entity for a profile, a named group of permissions linked to roles. Profile owns the join to
 * Permission, which maps back by "permissions", while Role owns the join to Profile.
 */
package com.norrora.commons.server.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norrora.commons.persistence.model.BaseEntity;
import com.norrora.commons.server.validation.constraints.NotNull;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;

/**
 * An instance of this class represents a profile that can be assigned to one or more roles in the system.
 */
@Entity
public class Profile extends BaseEntity {

	/**
	 * Required and at most 80 characters; AuthorizationRealm uses this text as the Shiro role
	 * name.
	 */
	@NotNull
	@Column(length = 80)
	private String description;

	/**
	 * Excluded from JSON output; the inverse side, so changes here do not update the join.
	 */
	@JsonIgnore
	@ManyToMany(mappedBy = "profiles")
	private List<Role> roles;

	/**
	 * Owning side of the profile-permission join and also excluded from JSON.
	 */
	@JsonIgnore
	@ManyToMany
	private List<Permission> permissions;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}
}
