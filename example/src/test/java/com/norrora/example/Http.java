/*
 * Minimal HttpURLConnection client for the integration tests. call sends one request with an
 * optional JSON body and captures the status and the whole response body as text. json then parses
 * that captured text with Jackson, so callers can assert either on the raw text or on the tree.
 */
package com.norrora.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Test helper: one HTTP call and its answer. */
class Http {

    final int status;
    final String body;

    private Http(int status, String body) {
        this.status = status;
        this.body = body;
    }

    static Http call(String method, String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Only a non-null body enables output and sets the JSON content type; GET and DELETE calls
        // pass null and send no body.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // getInputStream throws for statuses of 400 and above, so the error stream is read for
        // those instead; the error stream can be null, which is why it is checked before reading.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = "";
        if (in != null) {
            try (Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter matches only at the start of input, so next returns the entire
                // stream in one token; an empty stream leaves body as the empty string.
                body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        }
        return new Http(status, body);
    }

    /**
     * Builds a new ObjectMapper on each call and reads the captured body as a JSON tree.
     */
    JsonNode json() throws IOException {
        return new ObjectMapper().readTree(body);
    }
}
