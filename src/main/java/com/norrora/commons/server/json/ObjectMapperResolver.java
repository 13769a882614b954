/*
 * Builds one ObjectMapper when constructed and returns that same instance for every type Jersey
 * asks about, so all resources share one configuration. Dates and times are written with their
 * toString, which is ISO text, and read back with the project's deserializers. Every string passes
 * through the project's StringDeserializer.
 */
package com.norrora.commons.server.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

import javax.ws.rs.ext.ContextResolver;

/**
 * Hands Jersey the ObjectMapper that reads dates and times with the project's deserializers, trims
 * strings, and writes dates and times in the ISO text those deserializers read.
 */
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

    private final ObjectMapper mapper;

    public ObjectMapperResolver() {
        // All the custom handlers go into one SimpleModule, which is registered a single time,
        // before the mapper is ever used.
        SimpleModule module = new SimpleModule();
        module.addDeserializer(LocalDate.class, new LocalDateDeserializer());
        module.addDeserializer(LocalTime.class, new LocalTimeDeserializer());
        module.addDeserializer(OffsetDateTime.class, new OffsetDateTimeDeserializer());
        module.addDeserializer(OffsetTime.class, new OffsetTimeDeserializer());
        // Replacing the String deserializer affects every string field in every body; this is how
        // a posted name of "  Chisel " is stored as "Chisel" in ItemCrudTest.
        module.addDeserializer(String.class, new StringDeserializer());
        // ToStringSerializer writes a value's toString, so the LocalDate 2025-01-31 is written as
        // the string "2025-01-31" and reads back unchanged.
        module.addSerializer(LocalDate.class, ToStringSerializer.instance);
        module.addSerializer(LocalTime.class, ToStringSerializer.instance);
        module.addSerializer(OffsetDateTime.class, ToStringSerializer.instance);
        module.addSerializer(OffsetTime.class, ToStringSerializer.instance);
        mapper = new ObjectMapper().registerModule(module);
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
