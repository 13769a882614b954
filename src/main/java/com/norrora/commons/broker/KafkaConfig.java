/*
 * Shared Kafka configuration key names used when building producers.
 */
package com.norrora.commons.broker;

public class KafkaConfig {

    /**
     * Producer setting read by the Avro serializer: where schemas are registered.
     */
    public static final String SCHEMA_REGISTRY_URL = "schema.registry.url";
}
