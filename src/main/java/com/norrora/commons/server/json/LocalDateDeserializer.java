/*
 * Turns a JSON value into a LocalDate: the token is read as a tree and its text is parsed by the
 * String overload as an ISO year-month-day date.
 */
package com.norrora.commons.server.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class LocalDateDeserializer extends JsonDeserializer<LocalDate> {

	@Override
	public LocalDate deserialize(JsonParser jsonParser, DeserializationContext ctxt)
			throws IOException {
		 JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		 LocalDate date = null;
		 // When the codec yields no node, null is returned without parsing.
		 if(node != null) {
			 date = deserialize(node.asText());
		 }
		 return date;
	}
	
	public LocalDate deserialize(String date) throws IOException {
		// Text not in that form makes LocalDate.parse throw an unchecked DateTimeParseException.
		return LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);
	}

}
