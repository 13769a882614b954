package com.norrora.commons.server.api;

import com.norrora.commons.persistence.model.BaseEntity;
import com.norrora.commons.server.accesscontrol.Role;

import java.util.List;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * JPA entity. The public no-argument constructor is required so the persistence provider can
 * instantiate it.
 */
@Entity
@Table(name = "users")
public class User extends BaseEntity {

	private UUID id;
	
	private String username;
	
	/**
	 * Many-to-many, so one role can be shared by many users and is not owned by this entity.
	 */
	@ManyToMany
	private List<Role> roles;
	
	
	public User() {
	}


	/**
	 * @return the id
	 */
	public UUID getId() {
		return id;
	}


	/**
	 * @param id the id to set
	 */
	public void setId(UUID id) {
		this.id = id;
	}


	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}


	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	
	
}
