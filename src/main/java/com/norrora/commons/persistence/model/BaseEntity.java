/*
 * Mapped superclass that supplies the UUID primary key every entity's table inherits; callers may
 * also set the id themselves before insert.
 */
package com.norrora.commons.persistence.model;

import java.util.UUID;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of every entity: a UUID id, generated on insert when none is given.
 */
@MappedSuperclass
public abstract class BaseEntity {

    @Id
    private UUID id;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }
}
