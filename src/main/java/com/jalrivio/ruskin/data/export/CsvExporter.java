/*
 * Writes two columns of doubles to a UTF-8 CSV file: a header row of the two titles, then one row
 * per index. Write failures are logged, not thrown to the caller.
 */
package com.jalrivio.ruskin.data.export;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class CsvExporter {

    private static final Logger LOG = Logger.getLogger(CsvExporter.class);

    public static void writeDataToCsv(final String col1Title, final String col2Title, final double[] col1Data, final double[] col2Data, final String fileName){
        try (FileWriter fileWriter = new FileWriter(fileName,StandardCharsets.UTF_8) ) {
            fileWriter.append(col1Title);
            fileWriter.append(",");
            fileWriter.append(col2Title);
            fileWriter.append("\n");

            // Rows run to the longer array; past the shorter one its cell is left empty but the
            // comma is still written, so with lengths 3 and 1 the last two rows read "x," and the
            // columns stay aligned.
            int longestLength = Math.max(col1Data.length,col2Data.length);

            for (int i = 0; i < longestLength; i++) {
                if (i < col1Data.length){
                    fileWriter.append(String.valueOf(col1Data[i]));
                }
                fileWriter.append(",");
                if (i < col2Data.length){
                    fileWriter.append(String.valueOf(col2Data[i]));
                }
                fileWriter.append("\n");
            }
            LOG.info("Data written to " + fileName);
        } catch (IOException e) {
            LOG.error("Issue exporting to CSV: " + e.getMessage());
        }
    }
}
