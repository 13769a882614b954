/*
 * Logic validation for Item: each method marked Valid reports whether the item passes, with the
 * field and message to use for its error.
 */
package com.norrora.example;

import com.norrora.commons.server.validation.logicvalidation.LogicValidator;
import com.norrora.commons.server.validation.logicvalidation.Valid;

public class ItemValidator extends LogicValidator<Item> {

    @Valid(field = "quantity", message = "Quantity must not be negative.")
    public Boolean quantityNotNegative(Item item) {
        // A missing quantity passes; only a value below zero, such as -1, fails.
        return item.getQuantity() == null || item.getQuantity() >= 0;
    }
}
