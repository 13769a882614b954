package com.norrora.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Consul agent (none is served here): an in-memory HTTP server on 127.0.0.1 that
 * answers the calls consul-client makes for Diplomat and JettyServer. Usage: ConsulAgent [port],
 * default 8500.
 */
public class ConsulAgent extends StandIn {

    private final Map<String, JsonNode> services = new LinkedHashMap<>();
    private final TreeMap<String, byte[]> keyValues = new TreeMap<>();
    private long index;

    public static void main(String[] args) throws IOException {
        new ConsulAgent().start(args.length > 0 ? Integer.parseInt(args[0]) : 8500);
    }

    @Override
    synchronized void answer(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        index++;
        exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(index));
        if (path.equals("/v1/agent/self")) {
            send(exchange, 200, "{}");
        } else if (path.equals("/v1/agent/service/register") && method.equals("PUT")) {
            JsonNode registration = JSON.readTree(body);
            String id = registration.hasNonNull("Id") ? registration.get("Id").asText() : registration.get("Name").asText();
            services.put(id, registration);
            send(exchange, 200, "");
        } else if (path.startsWith("/v1/agent/service/deregister/") && method.equals("PUT")) {
            services.remove(path.substring("/v1/agent/service/deregister/".length()));
            send(exchange, 200, "");
        } else if (path.startsWith("/v1/health/service/")) {
            send(exchange, 200, health(path.substring("/v1/health/service/".length()), query.contains("passing")));
        } else if (path.startsWith("/v1/kv/")) {
            String key = path.substring("/v1/kv/".length());
            if (method.equals("PUT")) {
                keyValues.put(key, body);
                send(exchange, 200, "true");
            } else {
                List<Map<String, Object>> values = new ArrayList<>();
                for (Map.Entry<String, byte[]> entry : keyValues.entrySet()) {
                    if (query.contains("recurse") ? entry.getKey().startsWith(key) : entry.getKey().equals(key)) {
                        values.add(value(entry.getKey(), entry.getValue()));
                    }
                }
                send(exchange, values.isEmpty() ? 404 : 200, values.isEmpty() ? "" : values);
            }
        } else {
            send(exchange, 404, "");
        }
    }

    /** The instances of a service with their own checks; with passing, those whose checks all pass. */
    private List<Map<String, Object>> health(String name, boolean passing) {
        List<Map<String, Object>> instances = new ArrayList<>();
        for (JsonNode registration : services.values()) {
            if (!registration.get("Name").asText().equals(name)) {
                continue;
            }
            String id = registration.hasNonNull("Id") ? registration.get("Id").asText() : name;
            List<Map<String, Object>> checks = new ArrayList<>();
            List<JsonNode> regChecks = new ArrayList<>();
            if (registration.hasNonNull("Check")) {
                regChecks.add(registration.get("Check"));
            }
            if (registration.hasNonNull("Checks")) {
                registration.get("Checks").forEach(regChecks::add);
            }
            boolean allPassing = true;
            for (JsonNode regCheck : regChecks) {
                String status = regCheck.hasNonNull("Status") ? regCheck.get("Status").asText() : "critical";
                allPassing &= status.equals("passing");
                Map<String, Object> check = new LinkedHashMap<>();
                check.put("Node", "standin");
                check.put("CheckID", "service:" + id + (checks.isEmpty() ? "" : ":" + (checks.size() + 1)));
                check.put("Name", "Service '" + name + "' check");
                check.put("Status", status);
                check.put("ServiceID", id);
                check.put("ServiceName", name);
                checks.add(check);
            }
            if (passing && !allPassing) {
                continue;
            }
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("Node", "standin");
            node.put("Address", "127.0.0.1");
            Map<String, Object> service = new LinkedHashMap<>();
            service.put("ID", id);
            service.put("Service", name);
            service.put("Tags", registration.hasNonNull("Tags") ? registration.get("Tags") : new ArrayList<>());
            service.put("Address", registration.hasNonNull("Address") ? registration.get("Address").asText() : "");
            service.put("Port", registration.hasNonNull("Port") ? registration.get("Port").asInt() : 0);
            Map<String, Object> instance = new LinkedHashMap<>();
            instance.put("Node", node);
            instance.put("Service", service);
            instance.put("Checks", checks);
            instances.add(instance);
        }
        return instances;
    }

    private Map<String, Object> value(String key, byte[] data) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("LockIndex", 0);
        value.put("Key", key);
        value.put("Flags", 0);
        value.put("Value", Base64.getEncoder().encodeToString(data));
        value.put("CreateIndex", index);
        value.put("ModifyIndex", index);
        return value;
    }
}
