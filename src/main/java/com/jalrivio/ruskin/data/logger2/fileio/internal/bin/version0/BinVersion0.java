/*
 * Reads the version 0 binary header, which holds one deployment section. matches peeks at the
 * first byte without consuming it and accepts a type byte of zero. postParse parses the deployment
 * fields in the order they are declared. It then skips whatever is left up to the declared section
 * length and stores the deployment values under "deployment" in this parser's items.
 */
package com.jalrivio.ruskin.data.logger2.fileio.internal.bin.version0;

import com.jalrivio.ruskin.data.logger2.fileio.internal.parse.Field;
import com.jalrivio.ruskin.data.logger2.fileio.internal.parse.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Parser for the RBR BIN version 0 file format.
 */
public final class BinVersion0 extends Parser {
  /**
   * Deployment section.
   */
  private final static class DeploymentSection extends Parser {
    /**
     * Default constructor.
     */
    public DeploymentSection() {
      /* All fields. */
      fields.add(new Field("type", byte.class, (final Number v) -> (v.byteValue() == 0))); // NOLINT
      // The validator always accepts. It copies the declared section size into length, replacing
      // the starting value of 4 set at the end of the constructor.
      fields.add(new Field("length", int.class, (final Number v) -> {
        length = v.intValue();
        return true;
      }));
      fields.add(new Field("firmwareVersion", int.class));
      fields.add(new Field("serialNumber", int.class));
      fields.add(new Field("loggerDateTime", int.class));
      fields.add(new Field("scheduleStartTime", int.class));
      fields.add(new Field("scheduleEndTime", int.class));
      fields.add(new Field("measurementInterval", int.class));
      fields.add(new Field("unused", int.class));
      fields.add(new Field("loggerStatus", int.class));
      fields.add(new Field("serialLinkBaudRate", int.class));
      fields.add(new Field("featureFlags", int.class));
      fields.add(new Field("averageInterval", int.class));
      fields.add(new Field("averageLength", int.class));
      fields.add(new Field("burstInterval", int.class));
      fields.add(new Field("burstLength", int.class));
      fields.add(new Field("altitude", float.class));
      length = 4;
    }

    @Override
    public boolean matches(final InputStream bis)
        throws IOException {
      // Marking one byte and resetting after the read leaves the type byte in place for parse. On
      // an empty stream the read gives -1, so the result is false.
      bis.mark(1);
      final int b = bis.read();
      bis.reset();
      if (b == 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Deployment section.
   */
  protected DeploymentSection deployment = new DeploymentSection();

  @Override
  public boolean matches(final InputStream bis)
      throws IOException {
    return deployment.matches(bis);
  }

  @Override
  public int postParse(final InputStream in)
      throws IOException, ParseException {
    getItems().clear();
    // A fresh section on each call keeps values from an earlier stream out of the result.
    deployment = new DeploymentSection();
    final int count1 = deployment.parse(in);
    // Skips the declared length minus the parse count, so trailing bytes of the section do not
    // stay in the stream; e.g. 80 declared and 69 counted skips 11 bytes.
    in.skip(deployment.get("length").intValue() - count1);
    getItems().put("deployment", deployment.getItems());
    return count1;
  }
}
