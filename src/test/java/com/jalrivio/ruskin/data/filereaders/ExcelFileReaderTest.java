package com.jalrivio.ruskin.data.filereaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a calibration workbook for the certificate upload: its "Ruskin" sheet names the
 * calibration type in its first cell, and the type's parser reads the sections below.
 */
class ExcelFileReaderTest {

	@TempDir
	Path dir;

	private ExcelFileReader read(XSSFWorkbook wb) throws Exception {
		Path file = dir.resolve("cal.xlsx");
		// Evaluating before saving stores each formula's cached result in the file; the reader
		// gets values, not formulas.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			wb.write(out);
		}
		ExcelFileReader reader = new ExcelFileReader(file.toFile());
		reader.readData();
		return reader;
	}

	@Test
	void aNumberInTheFirstCellIsAFileError() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			// The first cell must name a calibration type; a numeric cell is rejected as a file
			// error.
			wb.createSheet("Ruskin").createRow(0).createCell(0).setCellValue(7);
			assertThrows(RBRFileException.class, () -> read(wb));
		}
	}

	@Test
	void aTitleLineBeforeTheFirstSectionIsSkipped() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("Ruskin");
			sheet.createRow(0).createCell(0).setCellValue("pH");
			// This title row sits between the type cell and the first section and must not be
			// taken as a section.
			sheet.createRow(1).createCell(0).setCellValue("pH calibration report");
			sheet.createRow(2).createCell(0).setCellValue("Channel");
			Row channel = sheet.createRow(3);
			// Both cells are formulas, so the reader depends on the cached results stored at save
			// time.
			channel.createCell(0).setCellFormula("2");
			channel.createCell(1).setCellFormula("\"Linear\"");
			assertEquals(2, read(wb).getChannelIndex());
		}
	}
}
