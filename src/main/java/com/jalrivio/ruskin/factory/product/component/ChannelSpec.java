/*
 * Holds a channel key with optional wavelength and sensor strings. None of the three is ever null,
 * because the constructor turns null into an empty string. The custom Jackson deserializer accepts
 * either a bare JSON string, taken as the key, or an object whose key, wavelength and sensor
 * members each default to empty.
 */
package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

/**
 * Holds a channel key and information about the physical sensor and wavelength it represents.
 */
@JsonDeserialize(using = ChannelSpec.Deserializer.class)
public class ChannelSpec {

  static class Deserializer extends JsonDeserializer<ChannelSpec> {
    @Override
    public ChannelSpec deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
      JsonNode node = jsonParser.readValueAsTree();
      // A bare string such as "C1" becomes key C1 with empty wavelength and sensor, through of().
      if (node.isTextual()) {
        return ChannelSpec.of(node.asText());
      } else {
        // path() returns a missing or null node rather than Java null, so asText("") yields the
        // empty default instead of throwing.
        return new ChannelSpec(
            node.path("key").asText(""),
            node.path("wavelength").asText(""),
            node.path("sensor").asText(""));
      }
    }
  }

  public ChannelSpec(String key, String wavelength, String sensor) {
    this.key = key == null ? "" : key;
    this.wavelength = wavelength == null ? "" : wavelength;
    this.sensor = sensor == null ? "" : sensor;
  }

  public static ChannelSpec of(String key) {
    return new ChannelSpec(key, "", "");
  }

  public String getKey() {
    return key;
  }

  public String getSensor() {
    return sensor;
  }

  public String getWavelength() {
    return wavelength;
  }

  private final String key;
  private final String wavelength;
  private final String sensor;
}
