// Stand-in for the host platform: JSON through Jackson; whole numbers in untyped results come back as Long.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class SerializationUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(DeserializationFeature.USE_LONG_FOR_INTS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e.getOriginalMessage(), e);
		}
	}

	public static <T> T fromJsonString(String json, Class<T> cls) {
		try {
			return MAPPER.readValue(json, cls);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e.getOriginalMessage(), e);
		}
	}
}
