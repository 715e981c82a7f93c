/*
 * Records a schema version and a creation time as an ISO-8601 UTC string from Instant.toString.
 * get() stamps the current schema version and Instant.now(), while the no-argument constructor
 * leaves both fields null.
 */
package com.jalrivio.ruskin.winch;

import java.time.Instant;

public class GlissandoProfileMetadata
{

  private static final String CURRENT_VERSION = "1.0.0";

  private final String schemaVersion;
  private final String dateTimeUtc;

  public static GlissandoProfileMetadata get()
  {
    return new GlissandoProfileMetadata(CURRENT_VERSION, Instant.now().toString());
  }

  public GlissandoProfileMetadata()
  {
    schemaVersion = null;
    dateTimeUtc = null;
  }

  public GlissandoProfileMetadata(final String schemaVersion, final String dateTimeUtc)
  {
    this.schemaVersion = schemaVersion;
    this.dateTimeUtc = dateTimeUtc;
  }

  public String getDateTimeUtc()
  {
    return dateTimeUtc;
  }

  public String getSchemaVersion()
  {
    return schemaVersion;
  }
}
