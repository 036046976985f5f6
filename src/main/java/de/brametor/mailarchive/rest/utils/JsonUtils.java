/*
 * Serializes any object as JSON to a PrintWriter with a new Jackson ObjectMapper per call. Any
 * IOException is rethrown unchecked, wrapped in RuntimeException.
 */
package de.brametor.mailarchive.rest.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.IOException;
import java.io.PrintWriter;

public class JsonUtils {
	
	public static void write(Object obj, PrintWriter writer) {
		try {
			ObjectMapper objMapper = new ObjectMapper().registerModule(new JsonOrgModule());
			objMapper.writeValue(writer, obj);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
