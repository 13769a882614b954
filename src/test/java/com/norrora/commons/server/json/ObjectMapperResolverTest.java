/*
 * Exercises the ObjectMapper that ObjectMapperResolver supplies: strings are trimmed and blank
 * ones become null, java.time values parse from ISO text and read back equal after writing, and
 * text of the wrong shape is refused.
 */
package com.norrora.commons.server.json;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

import org.testng.annotations.Test;

public class ObjectMapperResolverTest {

    /**
     * Public and static with public fields, so Jackson can create and fill it without setters.
     */
    public static class Shift {
        public String name;
        public String note;
        public LocalDate day;
        public LocalTime start;
        public OffsetDateTime created;
        public OffsetTime end;
    }

    private final ObjectMapper mapper = new ObjectMapperResolver().getContext(Shift.class);

    @Test
    public void readsDatesWithTheProjectDeserializersTrimsAndReadsBackWhatItWrites() throws Exception {
        // '22:15' without seconds is accepted, and created keeps its +01:00 offset, 3600 seconds.
        Shift shift = mapper.readValue("{\"name\": \"  night \", \"note\": \"   \", \"day\": \"2026-02-28\", "
                + "\"start\": \"22:15\", \"created\": \"2026-02-27T10:00:00+01:00\", \"end\": \"06:00:00-03:00\"}", Shift.class);
        assertEquals(shift.name, "night");
        assertNull(shift.note);
        assertEquals(shift.day, LocalDate.of(2026, 2, 28));
        assertEquals(shift.start, LocalTime.of(22, 15));
        assertEquals(shift.created.getOffset().getTotalSeconds(), 3600);
        assertEquals(shift.end, OffsetTime.parse("06:00:00-03:00"));

        // Writing and reading again must reproduce every time value exactly, offsets included.
        Shift again = mapper.readValue(mapper.writeValueAsString(shift), Shift.class);
        assertEquals(again.day, shift.day);
        assertEquals(again.start, shift.start);
        assertEquals(again.created, shift.created);
        assertEquals(again.end, shift.end);

        // A date-time given for a LocalDate, or an OffsetTime without an offset, fails with
        // JsonMappingException.
        expectThrows(JsonMappingException.class, () -> mapper.readValue("{\"day\": \"2026-02-28T10:00\"}", Shift.class));
        expectThrows(JsonMappingException.class, () -> mapper.readValue("{\"end\": \"06:00:00\"}", Shift.class));
    }
}
