/*
 * Reads a JSON value's text, trims surrounding whitespace and returns null when nothing is left,
 * so blank input arrives as absent.
 */
package com.norrora.commons.server.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class StringDeserializer extends JsonDeserializer<String> {

	@Override
	public String deserialize(JsonParser jsonParser, DeserializationContext ctxt)
			throws IOException {
		 JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		 String string = null;
		 if(node != null) {
			 string = node.asText().trim();
			 // Example: "  ab " becomes "ab", while "   " trims to "" and is returned as null.
			 if (string.length()==0)
			 {
				 string = null;
			 }
		 }
		 return string;
	}
}
