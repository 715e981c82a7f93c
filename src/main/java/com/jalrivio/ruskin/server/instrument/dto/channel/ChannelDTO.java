package com.jalrivio.ruskin.server.instrument.dto.channel;

import com.jalrivio.ruskin.server.instrument.dto.InstrumentComponentDTO;

/**
 * Interface implemented by all {@see Channel} Data Transfer Object classes. Provides {@see
 * Channel} with a common type and conversion method.
 */
public interface ChannelDTO extends InstrumentComponentDTO {
  /**
   * @return The channel's index.
   */
  public int getIndex();
}
