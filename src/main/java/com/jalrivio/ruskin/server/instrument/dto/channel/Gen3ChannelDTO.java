/*
 * Collects optional settings for one channel through chainable setters, then turns whichever
 * settings were given into string key/value pairs for storage. Fields never set stay null and are
 * left out of the map, so an untouched object yields an empty map. The index is fixed at
 * construction.
 */
package com.jalrivio.ruskin.server.instrument.dto.channel;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Gen3 {@see Channel} Data Transfer Object.
 */
public class Gen3ChannelDTO implements ChannelDTO {
  /**
   * Boxed types let null mean "never set", which is how toMap knows to skip a field.
   */
  private String label;
  private Integer readTime;
  private Integer settlingTime;
  private Boolean state;
  private L2ChannelKeyEnum type;

  private final int index;

  public Gen3ChannelDTO(int index) {
    this.index = index;
  }

  @Override
  public int getIndex() {
    return this.index;
  }

  @Override
  public Map<String, String> toMap() {
    // A HashMap, so entries come out in no fixed order.
    Map<String, String> map = new HashMap<>();
    Optional.ofNullable(this.label).ifPresent(l -> map.put("label", l));
    Optional.ofNullable(readTime).ifPresent(r -> map.put("readtime", String.valueOf(r)));
    Optional.ofNullable(settlingTime).ifPresent(s -> map.put("settlingtime",
            String.valueOf(s)));
    // The boolean is stored under "status" as "on" or "off", not as "true" or "false".
    Optional.ofNullable(state).ifPresent(s -> map.put("status", s ? "on" : "off"));
    Optional.ofNullable(type).ifPresent(t -> map.put("type", t.getKey()));

    return map;
  }

  public Gen3ChannelDTO withLabel(String label) {
    this.label = label;
    return this;
  }

  public Gen3ChannelDTO withReadTime(int readTime) {
    this.readTime = readTime;
    return this;
  }

  public Gen3ChannelDTO withSettlingTime(int settlingTime) {
    this.settlingTime = settlingTime;
    return this;
  }

  public Gen3ChannelDTO withState(boolean state) {
    this.state = state;
    return this;
  }

  public Gen3ChannelDTO withType(L2ChannelKeyEnum type) {
    this.type = type;
    return this;
  }
}
