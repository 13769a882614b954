/*
 * Application-scoped holder of server settings, which DeltaSpike injects from configuration: port,
 * host, service name, discovery address, Docker endpoints, and the mocked-user switch with the
 * test credentials. Defaults are given here only for port 8080, host localhost, discovery
 * localhost:8500 and user.mocked false. The remaining properties have no default here, and each
 * getter returns its injected value.
 */
package com.norrora.commons;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.deltaspike.core.api.config.ConfigProperty;

@ApplicationScoped
public class ServerProperties {

    @Inject
    @ConfigProperty(name = "port", defaultValue = "8080")
    private Integer port;

    @Inject
    @ConfigProperty(name = "host", defaultValue = "localhost")
    private String host;

    /**
     * Read from module.name; unlike port, host and the discovery address, it has no default here.
     */
    @Inject
    @ConfigProperty(name = "module.name")
    private String serviceName;

    @Inject
    @ConfigProperty(name = "discovery.server", defaultValue = "localhost:8500")
    private String discoveryServiceAddress;

    @Inject
    @ConfigProperty(name = "docker.host")
    private String dockerHost;

    @Inject
    @ConfigProperty(name = "docker.api")
    private String dockerApi;

    /**
     * Off unless user.mocked is configured; the boxed value is returned as is by isUserMocked.
     */
    @Inject
    @ConfigProperty(name = "user.mocked", defaultValue = "false")
    private Boolean userMocked;

    /**
     * The test.* values are injected like the others, with no defaults.
     */
    @Inject
    @ConfigProperty(name = "test.username")
    private String testUsername;

    @Inject
    @ConfigProperty(name = "test.password")
    private String testPassword;

    @Inject
    @ConfigProperty(name = "test.user.id")
    private String testUserId;

    public Integer getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDiscoveryServiceAddress() {
        return discoveryServiceAddress;
    }

    public String getDockerHost() {
        return dockerHost;
    }

    public String getDockerApi() {
        return dockerApi;
    }

    public Boolean isUserMocked() {
        return userMocked;
    }

    public String getTestUsername() {
        return testUsername;
    }

    public String getTestPassword() {
        return testPassword;
    }

    public String getTestUserId() {
        return testUserId;
    }
}
