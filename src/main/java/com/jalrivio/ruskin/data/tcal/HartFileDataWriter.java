package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Writes a channel's samples as a numbered text file at a path chosen by the user.
 */
public class HartFileDataWriter {

  private static final Logger LOG = Logger.getLogger(HartFileDataWriter.class);

  /**
   * Returns the number of lines written, or 0 if the user cancels the file dialog. A failed write
   * is logged and rethrown.
   */
  public static Integer writeData(IRuskinChannel channel) throws IOException {

    ArrayList<String> list = new ArrayList<>();

    // Pads to at least two integer digits and four decimals, e.g. 5.2 becomes "05.2000".
    DecimalFormat doubles = new DecimalFormat("00.0000");

    for (int j = 0; j < channel.getItemCount(); j++) {
      long time = channel.getDataItem(j).getX().longValue();
      // Line numbers start at 1, e.g. "1:    05.2000 C  13:45:10    24-03-07".
      String fileLine = Integer.toString(j + 1) + ":    "
          + doubles.format(channel.getDataItem(j).getYValue()) + " C  "
          + TimeUtils.formatInstant("HH:mm:ss    yy-MM-dd", time);
      list.add(fileLine);
    }

    String fullfilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.DAT, "HartTestFile",
        System.getProperty("user.home"));

    LOG.info("File: " + fullfilename);
    if (fullfilename == null) {
      return 0;
    }

    // An IOException from the write is logged and rethrown to the caller.
    try {
      Files.write(Paths.get(fullfilename), list);
    } catch (IOException e) {
      LOG.info(e.getMessage(), e);
      throw e;
    }

    return list.size();
  }
}
