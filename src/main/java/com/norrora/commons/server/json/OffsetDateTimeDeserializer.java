/*
 * Turns a JSON value into an OffsetDateTime: the token is read as a tree and its text is parsed by
 * the String overload with the ISO offset date-time format.
 */
package com.norrora.commons.server.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

public class OffsetDateTimeDeserializer extends JsonDeserializer<OffsetDateTime> {

	@Override
	public OffsetDateTime deserialize(JsonParser jsonParser, DeserializationContext ctxt)
			throws IOException {
		 JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		 OffsetDateTime offsetDateTime = null;
		 // When the codec yields no node, null is returned without parsing.
		 if(node != null) {
			 offsetDateTime = deserialize(node.asText());
		 }
		 return offsetDateTime;
	}
	
	public OffsetDateTime deserialize(String date) throws IOException {
		// The text needs a date, a time and an offset such as "Z" or "+02:00"; text without an
		// offset throws DateTimeParseException.
		return OffsetDateTime.parse(date, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

}
