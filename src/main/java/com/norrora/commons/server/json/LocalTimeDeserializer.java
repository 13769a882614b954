/*
 * Turns a JSON value into a LocalTime: the token is read as a tree and its text is parsed by the
 * String overload with the ISO time format.
 */
package com.norrora.commons.server.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class LocalTimeDeserializer extends JsonDeserializer<LocalTime> {

	@Override
	public LocalTime deserialize(JsonParser jsonParser, DeserializationContext ctxt)
			throws IOException {
		 JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		 LocalTime localTime = null;
		 if(node != null) {
			 localTime = deserialize(node.asText());
		 }
		 return localTime;
	}
	
	public LocalTime deserialize(String time) throws IOException {
		// ISO_TIME takes hours and minutes with optional seconds, fraction and offset, so "10:15"
		// and "10:15:30+01:00" both parse; any offset is dropped from the result.
		return LocalTime.parse(time, DateTimeFormatter.ISO_TIME);
	}

}
