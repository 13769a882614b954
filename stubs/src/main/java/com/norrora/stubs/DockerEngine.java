package com.norrora.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Docker Engine API (a host program, not rebuilt): answers container inspect,
 * GET [/v1.x]/containers/{name}/json, for the containers and port bindings given at start.
 * Usage: DockerEngine port container=containerPort:hostPort[,containerPort:hostPort] ...
 */
public class DockerEngine extends StandIn {

    private final Map<String, Map<String, Object>> ports = new HashMap<>();

    public static void main(String[] args) throws IOException {
        DockerEngine engine = new DockerEngine();
        for (int i = 1; i < args.length; i++) {
            String[] container = args[i].split("=", 2);
            Map<String, Object> bindings = new LinkedHashMap<>();
            for (String pair : container.length > 1 ? container[1].split(",") : new String[0]) {
                String[] published = pair.split(":");
                List<Map<String, String>> hostBindings = new ArrayList<>();
                Map<String, String> binding = new LinkedHashMap<>();
                binding.put("HostIp", "0.0.0.0");
                binding.put("HostPort", published.length > 1 ? published[1] : "");
                hostBindings.add(binding);
                bindings.put(published[0] + "/tcp", hostBindings);
            }
            engine.ports.put(container[0], bindings);
        }
        engine.start(Integer.parseInt(args[0]));
    }

    @Override
    void answer(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        String[] parts = path.replaceFirst("^/v[0-9.]+", "").split("/");
        if (parts.length == 4 && parts[1].equals("containers") && parts[3].equals("json") && ports.containsKey(parts[2])) {
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("Ports", ports.get(parts[2]));
            Map<String, Object> container = new LinkedHashMap<>();
            container.put("Id", parts[2]);
            container.put("Name", "/" + parts[2]);
            container.put("NetworkSettings", settings);
            send(exchange, 200, container);
        } else {
            send(exchange, 404, "{\"message\":\"No such container\"}");
        }
    }
}
