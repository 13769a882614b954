/*
 * Two tests of the broker module. The first starts a stub schema registry, sends an Avro
 * GenericRecord through a producer from ProducerFactory, and reads it back as raw bytes to check
 * the wire layout. That layout is a zero byte, then the four-byte schema id the registry gives for
 * subject topic-value, then the Avro binary record. The second test checks the schema names
 * SchemaGenerator produces and which sample classes get a schema file.
 */
package com.norrora.commons.broker;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.norrora.commons.broker.sample.Customer;
import com.norrora.commons.broker.sample.Order;
import com.norrora.commons.server.JettyServer;
import com.norrora.stubs.SchemaRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.testng.annotations.Test;

public class BrokerTest {

    /**
     * Posts the schema to the registry's subjects/{subject}/versions path and returns the id from
     * the answer. The test compares that id with the one embedded in the record, so it relies on
     * the registry giving the same id for a schema that is already known.
     */
    private static int register(String registry, String subject, Schema schema) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(registry + "/subjects/" + subject + "/versions").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The schema's JSON text is itself encoded as a JSON string, giving a body of the form
            // {"schema": "<escaped schema>"}.
            out.write(("{\"schema\": " + new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(schema.toString()) + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // Keeps only the digits of the whole response, so {"id":1} gives 1.
            return Integer.parseInt(in.useDelimiter("\\A").next().replaceAll("\\D", ""));
        }
    }

    /** Needs the Kafka broker of broker/start.sh on localhost:9092. */
    @Test
    public void producedRecordReachesTheBrokerAvroEncodedWithItsRegisteredSchemaId() throws Exception {
        int port = JettyServer.findFreePort();
        SchemaRegistry.main(new String[] { String.valueOf(port) });
        String registry = "http://localhost:" + port;
        // A fresh random topic, also used as the consumer group, so records from earlier runs are
        // never read.
        String topic = "orders-" + UUID.randomUUID();

        Schema schema = SchemaBuilder.record("Order").namespace("shop").fields()
                .requiredString("code").requiredInt("amount").endRecord();
        GenericRecord order = new GenericData.Record(schema);
        order.put("code", "A-1");
        order.put("amount", 3);
        KafkaProducer<Object, Object> producer = ProducerFactory.create(ProducerFactory.defaultConfig("localhost:9092", registry));
        // get blocks until the broker acknowledges the send, so the record exists before the
        // consumer subscribes.
        producer.send(new ProducerRecord<>(topic, "A-1", order)).get();

        Properties config = new Properties();
        config.put("bootstrap.servers", "localhost:9092");
        config.put("group.id", topic);
        // A new group with the earliest reset reads the topic from its start, which picks up the
        // record that was already sent.
        config.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(config, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            ConsumerRecord<byte[], byte[]> record = null;
            // Up to 30 polls of one second each; the last record of a batch is kept, and on this
            // unique topic it is the only record.
            for (int i = 0; i < 30 && record == null; i++) {
                for (ConsumerRecord<byte[], byte[]> polled : consumer.poll(1000)) {
                    record = polled;
                }
            }
            // Byte 0 must be the zero magic byte, bytes 1 to 4 hold the schema id as a big-endian
            // int, and the Avro body starts at offset 5.
            ByteBuffer value = ByteBuffer.wrap(record.value());
            assertEquals(value.get(), 0);
            assertEquals(value.getInt(), register(registry, topic + "-value", schema));
            GenericRecord read = new GenericDatumReader<GenericRecord>(schema).read(null,
                    DecoderFactory.get().binaryDecoder(record.value(), 5, record.value().length - 5, null));
            assertEquals(read, order);
            // The string key "A-1" is framed the same way, so its schema id is the int at offset
            // 1, registered under subject topic-key.
            assertEquals(ByteBuffer.wrap(record.key()).getInt(1), register(registry, topic + "-key", Schema.create(Schema.Type.STRING)));
        }
    }

    @Test
    public void schemasAreGeneratedForRootEntitiesWithTheAvroSuffix() throws Exception {
        // Standard output is swapped to capture what generateSchemaToConsole prints, and restored
        // in finally so that later output is unaffected.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SchemaGenerator.generateSchemaToConsole(Order.class);
        } finally {
            System.setOut(console);
        }
        // The printed schema is named after the class with an Avro suffix: Order becomes
        // OrderAvro.
        assertEquals(new Schema.Parser().parse(printed.toString("UTF-8")).getName(), "OrderAvro");

        File folder = Files.createTempDirectory("schemas").toFile();
        // Writes files into package folders below the given root; this package run produces no
        // CustomerAvro file.
        SchemaGenerator.generateSchemaFilesForPackage(folder.getPath(), "com.norrora.commons.broker.sample");
        File order = new File(folder, "com/norrora/commons/broker/sample/OrderAvro.avsc");
        Schema parsed = new Schema.Parser().parse(order);
        assertEquals(parsed.getFullName(), "com.norrora.commons.broker.sample.OrderAvro");
        // The int field amount maps to the Avro INT type.
        assertEquals(parsed.getField("amount").schema().getType(), Schema.Type.INT);
        assertFalse(new File(folder, "com/norrora/commons/broker/sample/CustomerAvro.avsc").exists());

        // Asking for Customer by class writes its file even though the package run skipped it.
        SchemaGenerator.generateSchemaFile(Customer.class, folder.getPath());
        assertTrue(new File(folder, "com/norrora/commons/broker/sample/CustomerAvro.avsc").exists());
    }
}
