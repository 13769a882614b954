/*
 * Registers this service with a Consul agent and reads service addresses and key/value data from
 * Consul. configureDiplomat must run first, because it builds the Consul client and the service id
 * that the other Consul methods use; calling them earlier fails on a null client. When both a
 * Docker host and a Docker API address are configured, it asks the Docker API which host port this
 * container publishes and registers that. Otherwise it registers the configured host and port, and
 * only in the Development stage. Key/value reads decode the base64 payloads Consul returns into
 * strings.
 */
package com.norrora.commons.diplomat;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.google.common.base.Optional;
import com.google.common.io.BaseEncoding;
import com.orbitz.consul.AgentClient;
import com.orbitz.consul.Consul;
import com.orbitz.consul.HealthClient;
import com.orbitz.consul.KeyValueClient;
import com.orbitz.consul.model.agent.ImmutableRegistration;
import com.orbitz.consul.model.agent.Registration;
import com.orbitz.consul.model.health.HealthCheck;
import com.orbitz.consul.model.health.ServiceHealth;
import com.orbitz.consul.model.kv.Value;
import com.norrora.commons.DiplomatProperties;
import com.norrora.commons.ServerProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;

/**
 * Classe responsável por controlar a integração da consul.io
 * 
 */
@ApplicationScoped
public class Diplomat {

    /**
     * Built in configureDiplomat and null until then.
     */
    private Consul consul;

    @Inject
    ServerProperties serverProperties;

    @Inject
    DiplomatProperties diplomatProperties;

    @Inject
    ProjectStage stage;

    /**
     * Set in configureDiplomat and used as the registration id.
     */
    private String serviceId;

    public void configureDiplomat() throws IOException, InterruptedException {
        String discoveryServer = serverProperties.getDiscoveryServiceAddress();
        if (serverProperties.getDiscoveryServiceAddress().indexOf("http://") == -1) {
            discoveryServer = "http://" + serverProperties.getDiscoveryServiceAddress();
        }

        // Joins name and port, e.g. service orders on port 8080 gives orders-8080, so instances of
        // one service on different ports get distinct ids.
        this.serviceId = serverProperties.getServiceName() + "-" + serverProperties.getPort();
        this.consul = Consul.builder().withUrl(discoveryServer).build();

        // Necessário para quando docker-in-docker usar a API docker para
        // registrar sua porta pública na consul
        // Se não tiver esses dados ou não tiver a consul ao menos será tentado registrar com
        // o nome e o host do SERVER-PROPERTIES, porém se não estiver local dará erro de
        // comunicação.
        if (!StringUtils.isEmpty(serverProperties.getDockerHost()) && !StringUtils.isEmpty(serverProperties.getDockerApi())) {

            DockerClientConfig config = DockerClientConfig
                    .createDefaultConfigBuilder()
                    .withDockerHost("tcp://" + serverProperties.getDockerApi() + "/")
                    .build();

            DockerClient client = DockerClientBuilder.getInstance(config).build();
            InspectContainerResponse container;
            try {
                // Inside a container, Docker sets HOSTNAME to the container id by default, so this
                // inspects the current container. The finally closes the client even when
                // inspection throws, and that exception then leaves configureDiplomat.
                container = client.inspectContainerCmd(System.getenv("HOSTNAME")).exec();
            } finally {
                client.close();
            }

            Ports ports = container.getNetworkSettings().getPorts();
            // Looks up the host bindings of the service's container port.
            ExposedPort exposedPort = new ExposedPort(serverProperties.getPort());

            Ports.Binding[] bindings = ports.getBindings().get(exposedPort);

            // Nothing is registered, and no error raised, when the port is not published or its
            // host port spec is empty; only the first binding is used.
            if (bindings != null && bindings.length > 0) {
                Ports.Binding binding = bindings[0];
                if (binding.getHostPortSpec() != null && !binding.getHostPortSpec().isEmpty()) {
                    // The spec must be a single port number, e.g. "32768"; parseInt throws on
                    // anything else.
                    Integer port = Integer.parseInt(binding.getHostPortSpec());
                    // Registers the Docker host with the published port, since that pair is how
                    // other services reach this container.
                    String host = serverProperties.getDockerHost() != null ? serverProperties.getDockerHost() : serverProperties.getHost();

                    agentConsulRegister(host, port);
                }
            }

        } else if (stage.equals(ProjectStage.Development)) {
            agentConsulRegister(serverProperties.getHost(), serverProperties.getPort());
        }

    }

    /**
     * Registers under the service name with the id built in configureDiplomat; registering the
     * same id again replaces the earlier entry in the agent.
     */
    private void agentConsulRegister(String address, Integer port) {
        AgentClient agentClient = consul.agentClient();
        Registration registration = ImmutableRegistration.builder().address(address).port(port)
                .name(serverProperties.getServiceName()).id(this.getServiceId()).build();
        agentClient.register(registration);
    }

    /**
     * Indexa o uma lista de menú com url e seus icones
     */
    @Deprecated
    public void registerMenu(String menuJson) {

        KeyValueClient kvClient = this.getConsul().keyValueClient();

        // The key is "menu/" plus the service name, so each service has one menu entry; putValue
        // returns false on failure and then nothing is printed.
        if (kvClient.putValue("menu/" + serverProperties.getServiceName(), menuJson)) {
            System.out.println("K/V de Menu indexado com sucesso.");
        }
    }

    /**
     * Adiciona dados em um determinado índice na consul
     */
    public void registerKeyValue(String key, String value) {

        KeyValueClient kvClient = this.getConsul().keyValueClient();

        kvClient.putValue(key, value);
    }

    /**
     * Retorna o endereço de host:port
     */
    public String getMicroserviceAddresByName(String microserviceName) {

        HealthClient healthClient = this.consul.healthClient();
        // Asks Consul only for instances reported healthy.
        List<ServiceHealth> instances = healthClient.getHealthyServiceInstances(microserviceName).getResponse();

        String address = null;
        // Returns host:port of the first instance that has any check with status "passing".
        for (ServiceHealth serviceHealth : instances) {
            for (HealthCheck check : serviceHealth.getChecks()) {
                if (check.getStatus().equals("passing")) {
                    return serviceHealth.getService().getAddress() + ":" + serviceHealth.getService().getPort();
                }
            }
        }

        // With no passing check this falls back to the first instance; with no instances the
        // result is null.
        if (instances.size() > 0) {
            address = instances.get(0).getService().getAddress() + ":" + instances.get(0).getService().getPort();
        }

        return address;
    }

    /**
     * Retorna os valores do indice na consul
     */
    public Map<String, String> getKeyValues(String key) {

        KeyValueClient kvClient = this.consul.keyValueClient();
        List<Value> values = kvClient.getValues(key);

        Map<String, String> returnValues = new HashMap<>();
        for (Value value : values) {
            // Decodes with the platform default charset; get() throws if a key has no value.
            String decodedValue = new String(BaseEncoding.base64().decode(value.getValue().get()));

            returnValues.put(value.getKey(), decodedValue);
        }

        return returnValues;
    }

    /**
     * Retorna o valor do indice na consul
     */
    public String getKeyValue(String key) {

        KeyValueClient kvClient = this.consul.keyValueClient();
        Optional<Value> value = kvClient.getValue(key);
        // A missing key yields null rather than an exception.
        if (!value.equals(Optional.absent())) {

            return new String(BaseEncoding.base64().decode(value.get().getValue().get()));
        }

        return null;
    }

    public Consul getConsul() {
        return consul;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * É Produção/Staging?
     */
    private Boolean isProductionOrStaging() {
        return stage.equals(ProjectStage.Production) || stage.equals(ProjectStage.Staging);
    }

}
