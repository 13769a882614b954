package com.norrora.commons.diplomat;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrora.commons.ServerProperties;
import com.norrora.commons.diplomat.archives.Menu;
import com.norrora.commons.server.JettyServer;
import com.norrora.stubs.ConsulAgent;
import com.norrora.stubs.DockerEngine;
import com.orbitz.consul.model.agent.ImmutableRegCheck;
import com.orbitz.consul.model.agent.ImmutableRegistration;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * A service's calls against the Consul agent and Docker Engine stand-ins, started here.
 */
public class DiplomatTest {

    /**
     * Both ports are picked when the test instance is made, before setup uses them; consulPort
     * also becomes each built Diplomat's discovery address.
     */
    private final int consulPort = JettyServer.findFreePort();
    private final int dockerPort = JettyServer.findFreePort();
    private Diplomat diplomat;

    @BeforeClass
    public void standIns() throws Exception {
        ConsulAgent.main(new String[] { String.valueOf(consulPort) });
        // HOSTNAME is orders-container for the tests (pom.xml)
        DockerEngine.main(new String[] { String.valueOf(dockerPort), "orders-container=8080:32768" });
        // With no Docker host or API, this shared instance registers orders as plain
        // localhost:8080.
        diplomat = diplomat(8080, null, null);
        diplomat.configureDiplomat();
    }

    /**
     * A settings key without a matching declared field fails with NoSuchFieldException;
     * configureDiplomat is left to the caller.
     */
    private Diplomat diplomat(int port, String dockerHost, String dockerApi) throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("port", port);
        settings.put("host", "localhost");
        settings.put("serviceName", "orders");
        settings.put("discoveryServiceAddress", "localhost:" + consulPort);
        settings.put("dockerHost", dockerHost);
        settings.put("dockerApi", dockerApi);
        ServerProperties properties = new ServerProperties();
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            Field field = ServerProperties.class.getDeclaredField(setting.getKey());
            field.setAccessible(true);
            field.set(properties, setting.getValue());
        }
        Diplomat diplomat = new Diplomat();
        diplomat.serverProperties = properties;
        diplomat.stage = ProjectStage.Development;
        return diplomat;
    }

    @Test
    public void keyValuesAndMenuAreStoredAndReadBack() throws Exception {
        diplomat.registerKeyValue("config/orders/limit", "10");
        diplomat.registerKeyValue("config/orders/region", "eu-süd");
        assertEquals(diplomat.getKeyValue("config/orders/limit"), "10");
        // An absent key reads back as null rather than failing.
        assertNull(diplomat.getKeyValue("config/orders/missing"));
        Map<String, String> expected = new HashMap<>();
        expected.put("config/orders/limit", "10");
        expected.put("config/orders/region", "eu-süd");
        // Reading by prefix returns every key under it with its full path.
        assertEquals(diplomat.getKeyValues("config/orders"), expected);

        Menu orders = new Menu("Orders", null, Menu.TASK_ICON);
        orders.setMenuItens(Arrays.asList(new Menu("Search", "/Order/search")));
        // The menu list is stored as JSON under menu/ plus the service name, so the first array
        // element is read back to check label, id and child URL.
        diplomat.registerMenu(Menu.toJson(Collections.singletonList(orders)));
        String stored = new ObjectMapper().readTree(diplomat.getKeyValue("menu/orders")).get(0).toString();
        Menu read = Menu.fromJson(stored);
        assertEquals(read.getLabel(), "Orders");
        assertEquals(read.getId(), orders.getId());
        assertEquals(read.getMenuItens().get(0).getUrl(), "/Order/search");
    }

    @Test
    public void lookupPrefersAnInstanceWithAPassingCheck() {
        assertEquals(diplomat.getMicroserviceAddresByName("orders"), "localhost:8080");
        // billing-1 has no checks, yet as the only instance it is returned.
        diplomat.getConsul().agentClient().register(ImmutableRegistration.builder().id("billing-1").name("billing")
                .address("10.0.0.1").port(1).build());
        assertEquals(diplomat.getMicroserviceAddresByName("billing"), "10.0.0.1:1");
        // Once billing-2 carries a passing TTL check it is preferred over billing-1; an unknown
        // service gives null.
        diplomat.getConsul().agentClient().register(ImmutableRegistration.builder().id("billing-2").name("billing")
                .address("10.0.0.2").port(2).addChecks(ImmutableRegCheck.builder().ttl("30s").status("passing").build()).build());
        assertEquals(diplomat.getMicroserviceAddresByName("billing"), "10.0.0.2:2");
        assertNull(diplomat.getMicroserviceAddresByName("shipping"));
    }

    @Test(dependsOnMethods = "lookupPrefersAnInstanceWithAPassingCheck")
    public void dockerBranchRegistersThePublishedPort() throws Exception {
        // This Diplomat re-registers orders through the shared Consul, so the lookup now gives the
        // Docker host and the port published for 8080.
        diplomat(8080, "docker.local", "localhost:" + dockerPort).configureDiplomat();
        assertEquals(diplomat.getMicroserviceAddresByName("orders"), "docker.local:32768");

        Diplomat unpublished = diplomat(9090, "docker.local", "localhost:" + dockerPort);
        unpublished.configureDiplomat();
        assertEquals(diplomat.getConsul().healthClient().getAllServiceInstances("orders").getResponse().size(), 1);
    }
}
