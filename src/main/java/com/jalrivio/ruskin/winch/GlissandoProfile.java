/*
 * Pairs profile metadata with a winch configuration, and the JsonPropertyOrder annotation makes
 * Jackson write metadata before config. The no-argument constructor leaves both fields null. The
 * config-only constructor stamps fresh metadata through GlissandoProfileMetadata.get().
 */
package com.jalrivio.ruskin.winch;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder(
{ "metadata", "config" })
public class GlissandoProfile
{
  private final GlissandoProfileMetadata metadata;
  private final WinchProfileConfig config;

  public GlissandoProfile()
  {
    this.metadata = null;
    this.config = null;
  }

  public GlissandoProfile(final GlissandoProfileMetadata metadata, final WinchProfileConfig config)
  {
    this.metadata = metadata;
    this.config = config;
  }

  public GlissandoProfile(final WinchProfileConfig config)
  {
    this.config = config;
    this.metadata = GlissandoProfileMetadata.get();
  }

  public WinchProfileConfig getConfig()
  {
    return config;
  }

  public GlissandoProfileMetadata getMetadata()
  {
    return metadata;
  }

}
