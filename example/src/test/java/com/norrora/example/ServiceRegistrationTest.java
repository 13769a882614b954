/*
 * Starts a stub Consul agent and the example App in a child JVM with registration enabled. It
 * polls the agent's health endpoint for the example service until an instance appears, then
 * destroys the child process and checks that no instance remains once the child has exited.
 */
package com.norrora.example;

import static org.testng.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrora.commons.server.JettyServer;
import com.norrora.stubs.ConsulAgent;

import java.io.File;

import org.testng.annotations.Test;

public class ServiceRegistrationTest {

    /** Starts the service through its main, with registration on, and stops it as a signal does. */
    @Test
    public void startRegistersInConsulAndShutdownDeregisters() throws Exception {
        // Both ports are chosen up front: the service's port is passed as -Dport and later
        // compared with the port that was registered.
        int consulPort = JettyServer.findFreePort();
        int port = JettyServer.findFreePort();
        ConsulAgent.main(new String[] { String.valueOf(consulPort) });
        String health = "http://localhost:" + consulPort + "/v1/health/service/example";
        // diplomat.register.enabled turns registration on and discovery.server points it at the
        // stub; the child also receives an --add-opens for java.lang.
        Process service = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Ddiplomat.register.enabled=true",
                "-Ddiscovery.server=localhost:" + consulPort, "-Dport=" + port,
                "-cp", System.getProperty("java.class.path"), App.class.getName()).inheritIO().start();
        JsonNode instances = Http.call("GET", health, null).json();
        try {
            // Polls once a second for at most 60 seconds, stopping as soon as an instance is
            // listed or the child process has exited.
            for (int second = 0; second < 60 && instances.size() == 0 && service.isAlive(); second++) {
                Thread.sleep(1000);
                instances = Http.call("GET", health, null).json();
            }
        } finally {
            // destroy asks the process to terminate, as a signal does, so the service's shutdown
            // path runs; calling it in finally means a failed poll never leaves the child running.
            service.destroy();
        }
        assertEquals(instances.size(), 1);
        assertEquals(instances.get(0).get("Service").get("Port").asInt(), port);
        // Waiting for the child to exit lets its shutdown finish before the health endpoint is
        // queried again.
        service.waitFor();
        assertEquals(Http.call("GET", health, null).json().size(), 0);
    }
}
