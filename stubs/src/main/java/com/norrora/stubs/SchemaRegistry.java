package com.norrora.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a schema registry (none is served here): POST /subjects/{subject}/versions with
 * {"schema": "..."} registers the schema and answers {"id": n}; the same schema gets the same id.
 * Usage: SchemaRegistry [port], default 8081.
 */
public class SchemaRegistry extends StandIn {

    private final Map<String, Integer> ids = new HashMap<>();

    public static void main(String[] args) throws IOException {
        new SchemaRegistry().start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }

    @Override
    synchronized void answer(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        if (method.equals("POST") && path.matches("/subjects/[^/]+/versions")) {
            String schema = JSON.readTree(body).get("schema").asText();
            Integer id = ids.computeIfAbsent(JSON.readTree(schema).toString(), s -> ids.size() + 1);
            send(exchange, 200, Collections.singletonMap("id", id));
        } else {
            send(exchange, 404, "{\"error_code\":404}");
        }
    }
}
