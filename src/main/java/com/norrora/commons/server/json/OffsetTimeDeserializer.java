/*
 * Turns a JSON value into an OffsetTime: the token is read as a tree and its text is parsed by the
 * String overload with the ISO offset time format.
 */
package com.norrora.commons.server.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;

public class OffsetTimeDeserializer extends JsonDeserializer<OffsetTime> {

	@Override
	public OffsetTime deserialize(JsonParser jsonParser, DeserializationContext ctxt)
			throws IOException {
		 JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		 OffsetTime time = null;
		 if(node != null) {
			 time = deserialize(node.asText());
		 }
		 return time;
	}
	
	public OffsetTime deserialize(String time) throws IOException {
		// An offset is required, so "10:15+01:00" parses but a bare "10:15" throws
		// DateTimeParseException.
		return OffsetTime.parse(time, DateTimeFormatter.ISO_OFFSET_TIME);
	}

}
