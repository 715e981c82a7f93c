/*
 * Solo variant of ProcessRawRSKData that changes only header parsing, reading header bytes with
 * L2SoloHeaderParser. The constructors pass their arguments to the parent unchanged, apart from
 * unboxing firmwareType, which throws NullPointerException when it is null.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.header.L2SoloHeaderParser;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;

public class ProcessSoloRawRSKData extends ProcessRawRSKData {

  /**
   * Constructor
   */
  public ProcessSoloRawRSKData(RskFile rskFileManager, DownloadProperties properties,
      Integer firmwareType, L2RuskinChannel[] channels, String model) {
    super(rskFileManager, properties, firmwareType.intValue(), channels, model);
  }

  /**
   * Constructor
   */
  public ProcessSoloRawRSKData(SQLiteDatasetManager sqlManager, DownloadProperties properties,
      Integer firmwareType, String model) {
    super(sqlManager, properties, firmwareType.intValue(), model);
  }

  @Override
  protected IHeaderParser getHeaderParser(byte[] chunk) {
    // Every chunk passed in is read as a Solo header, with no header type or validity check here.
    return new L2SoloHeaderParser(chunk);
  }
}
