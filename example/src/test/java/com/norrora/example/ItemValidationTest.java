/*
 * Checks through the running service that creating an item without a name fails validation with
 * 422.
 */
package com.norrora.example;

import static org.testng.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrora.commons.test.RestIntegrationTest;

import org.testng.annotations.Test;

public class ItemValidationTest extends RestIntegrationTest<App> {

    @Test
    public void missingNotNullFieldIsRefusedWith422() throws Exception {
        // Only quantity is sent, so name stays null and trips the NotNull constraint on Item.
        Http answer = Http.call("POST", baseUrl + "/items", "{\"quantity\": 1}");

        assertEquals(answer.status, 422, answer.body);
        JsonNode error = answer.json().get(0);
        // The first entry of the error array names the failing field and its value.
        assertEquals(error.get("field").asText(), "name");
        assertEquals(error.get("value").asText(), "null");
    }
}
