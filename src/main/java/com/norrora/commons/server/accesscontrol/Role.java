/*
 * JPA entity for a role: a description of up to 80 characters, an active flag and a list of
 * profiles, all marked not null. It also links back to users through the users' "roles"
 * association, which is left out of JSON output.
 */
package com.norrora.commons.server.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norrora.commons.persistence.model.BaseEntity;
import com.norrora.commons.server.api.User;
import com.norrora.commons.server.validation.constraints.NotNull;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;

@Entity
public class Role extends BaseEntity {

    @Column(length = 80)
    @NotNull
    private String description;

    @NotNull
    private Boolean active;

    /**
     * Owning side of the role–profile many-to-many, so changes to this list are what write the
     * join rows.
     */
    @ManyToMany
    @NotNull
    private List<Profile> profiles;

    /**
     * Inverse side: JPA persists this link only from the User "roles" mapping, so changing this
     * list alone does not change the join table.
     */
    @ManyToMany(mappedBy = "roles")
    @JsonIgnore
    private List<User> users;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
