/*
 * Base class for the text exporters: it holds the shared zip stream, opens and closes entries on
 * it, and writes UTF-8 CSV text with a fixed separator, CRLF line ends and time formatting.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CreateZipFile {

	protected static final String SEPARATOR_CHARACTER = ",";
	protected static final String LS = "\r\n";
	protected static final int VALUE_PRECISION = 7;
	private ZipOutputStream zos;
	
	public CreateZipFile(ZipOutputStream zos) {
			
		this.zos  =  zos;
			
	}

	void closeZipEntry() throws IOException {
	
		this.zos.closeEntry();
		
	}
	
	/**
	 * Formats a timestamp with millisecond precision, applying the given offset through TimeUtils.
	 */
	String formatTime(long time, double offset) {
	
		return TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss.SSS", time, offset);
	
	}

	/**
	 * For base log and part events this gives log/log_events plus the TXT extension with its
	 * delimiter, which places the entry in a folder named after the export.
	 */
	String getFileName(String fileNameWithoutExtension, String partialName) {
	
		return String.format("%s%s%s_%s%s", fileNameWithoutExtension, "/", fileNameWithoutExtension, partialName, RBRFileTypeID.TXT.getExtentionWithDelimiter());

	}
	
	public  CreateZipFile getZipFile(){
		
		return this;
		
	}
	
	void openZipEntry(String fileName) throws IOException {

		ZipEntry zipEntry = new ZipEntry(fileName);
		this.zos.putNextEntry(zipEntry);
		
	}
	
	/**
	 * For A, B, C this writes A,B,C and then CRLF; the post-increment check leaves the last header
	 * without a trailing separator.
	 */
	void writeColumnHeaders(String... headers) throws IOException {

		int column = 1;
		
		for (String header : headers) {
			write(header + (column++ < headers.length ? SEPARATOR_CHARACTER : ""));
		}
		
		write(LS);
		
	}
	
	public void write(String fileContents) throws IOException {
			
	 	byte[] data = 	fileContents.getBytes(StandardCharsets.UTF_8);

		this.zos.write(data, 0, data.length);
			
	}

	/**
	 * A field holding a separator or a double quote is put in double quotes, its own quotes
	 * doubled (RFC 4180), so it stays one column.
	 */
	protected static String quote(String field) {
		return field.contains(SEPARATOR_CHARACTER) || field.contains("\"") ? "\"" + field.replace("\"", "\"\"") + "\"" : field;
	}
	
	
}
