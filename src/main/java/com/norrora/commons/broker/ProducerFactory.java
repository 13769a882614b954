/*
 * Builds Kafka producers that serialize both keys and values with the Confluent Avro serializer.
 * defaultConfig gives the base settings, which a caller may extend before passing them to create,
 * and create ties each producer's closing to JVM shutdown.
 */
package com.norrora.commons.broker;

import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;

public class ProducerFactory {

    public static Properties defaultConfig(String bootstrapServers, String schemaRegistryUrl) {
        Properties props = new Properties();
        props.put(KEY_SERIALIZER_CLASS_CONFIG, KafkaAvroSerializer.class);
        props.put(VALUE_SERIALIZER_CLASS_CONFIG, KafkaAvroSerializer.class);

        props.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // Passed through unchanged to the Avro serializers, which register and look up schemas at
        // this location.
        props.put(KafkaConfig.SCHEMA_REGISTRY_URL, schemaRegistryUrl);

        return props;
    }

    public static <K, V> KafkaProducer<K, V> create(Properties config){
        // Every call registers its own hook, so each producer made here stays open until the
        // caller closes it or the JVM exits.
        final KafkaProducer<K, V> producer = new KafkaProducer<>(config);
        // Close the producer when the JVM shuts down
        Runtime.getRuntime().addShutdownHook(new Thread("KafkaProducer Shutdown Hook") {
            @Override
            public void run() {
                producer.close();
            }
        });
        return producer;
    }
}
