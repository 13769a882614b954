/*
 * Persistent item entity of the example service, inheriting its UUID id from BaseEntity. Every
 * field is a boxed type, so null means an unset value. Only name carries the project's NotNull
 * constraint; the sign of quantity is checked separately by ItemValidator.
 */
package com.norrora.example;

import com.norrora.commons.persistence.model.BaseEntity;
import com.norrora.commons.server.validation.constraints.NotNull;

import java.time.LocalDate;
import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class Item extends BaseEntity {

    /**
     * A create without a name fails this constraint and is answered with 422 naming the field, as
     * ItemValidationTest checks.
     */
    @NotNull
    private String name;

    private Integer quantity;

    private Boolean active;

    private LocalDate dueDate;

    /**
     * A plain UUID column rather than a relation; ItemCrudTest filters on it with a list of ids.
     */
    private UUID supplierId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public LocalDate getDueDate() {
        return dueDate;
    }

    public void setDueDate(LocalDate dueDate) {
        this.dueDate = dueDate;
    }

    public UUID getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(UUID supplierId) {
        this.supplierId = supplierId;
    }
}
