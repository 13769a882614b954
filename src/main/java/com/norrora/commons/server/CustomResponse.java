/*
 * Response body carrying a single free-text message, with a plain getter and setter for JSON
 * mapping.
 */
package com.norrora.commons.server;

public class CustomResponse {

    private String customMessage;

    public String getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }
}
