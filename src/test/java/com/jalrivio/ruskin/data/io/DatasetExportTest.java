package com.jalrivio.ruskin.data.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.filewriters.IRBRFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.netcdf.NetCdfProfilesDataWriter;
import com.jalrivio.ruskin.data.gen4.binary.Gen4BinaryExporter;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.rcp.handlers.DatasetExportNetCdfHandler;
import com.jalrivio.ruskin.rcp.handlers.DatasetExportShomHandler;
import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLStructure;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;

/**
 * The dataset export job: an RSK written by the download writer, opened by the RSK reader, written in each
 * format {@link ExportWriterCreator} offers (as FileUtilities.saveDatasetAs does) and read back.
 */
class DatasetExportTest {

	@TempDir
	Path dir;

	private RSKDataset open(Path file) throws Exception {
		RSKDBReader reader = new RSKDBReader(file.toFile());
		reader.readData();
		return (RSKDataset) reader.getDataset();
	}

	private Path export(RSKDataset ds, RBRFileTypeID type) throws Exception {
		// Files are named cast_<type>.<extension>; the engineering-units check below reads
		// cast_RTEXT_EU.txt by that name.
		Path out = dir.resolve("cast_" + type + "." + type.getExtension());
		// The writer is closed before the file is read back, so everything it wrote is on disk
		// first.
		try (IRBRFileDataWriter writer = new ExportWriterCreator().getWriterForExportType(type, out.toString(), ds)) {
			writer.writeData();
		}
		return out;
	}

	/** The test file with these regions added to its dataset (id 1, the file's only one). */
	private Path withRegions(Region... regions) throws Exception {
		Path file = RskTestFiles.write(dir.resolve("cast.rsk"));
		RskFileManager rsk = RskFileManager.open(file.toString());
		try {
			for (Region region : regions) {
				// Every region goes into dataset 1, the only dataset in the test file.
				rsk.insertRegion(1, region);
			}
		} finally {
			rsk.close();
		}
		return file;
	}

	/** A GPS fix from sample i to sample j (plus extra ms). */
	private static GpsRegion fix(int i, int j, long extra, double lat) {
		long t = RskTestFiles.START, p = RskTestFiles.PERIOD;
		// The fix spans from sample i's time to sample j's time plus extra ms, with a fixed
		// longitude of -123.0.
		return new GpsRegion(-1, "", t + i * p, t + j * p + extra, "", "", lat, -123.0);
	}

	private static int sheetWithMostRows(Path file) throws Exception {
		try (InputStream in = new FileInputStream(file.toFile()); Workbook wb = WorkbookFactory.create(in)) {
			int rows = 0;
			for (Sheet sheet : wb) {
				// The largest sheet is used so the check does not depend on which sheet holds the
				// samples.
				rows = Math.max(rows, sheet.getPhysicalNumberOfRows());
			}
			return rows;
		}
	}

	private static long linesStartingWith(String text, String prefix) {
		return text.lines().filter(l -> l.startsWith(prefix)).count();
	}

	@Test
	void exportsEachFormatAndReadsItBack() throws Exception {
		RSKDataset ds = open(RskTestFiles.write(dir.resolve("cast.rsk")));
		int n = RskTestFiles.SAMPLES;

		// Excel: a header row (or more) above one row per sample
		int xlsxRows = sheetWithMostRows(export(ds, RBRFileTypeID.XLSX));
		// The sheet must have more rows than samples because header rows sit above them, but fewer
		// than 20 extra.
		assertTrue(xlsxRows > n && xlsxRows < n + 20, "xlsx rows " + xlsxRows);
		int xlsRows = sheetWithMostRows(export(ds, RBRFileTypeID.XLS));
		assertTrue(xlsRows > n && xlsRows < n + 20, "xls rows " + xlsRows);

		// MATLAB: the structure holds the data
		MatFileReader mat = new MatFileReader(export(ds, RBRFileTypeID.MAT).toFile());
		assertFalse(mat.getContent().isEmpty());
		// its start time a MATLAB datenum: datenum(2023,11,14,22,13,20) for the first sample
		MLStructure rbr = (MLStructure) mat.getMLArray("RBR");
		// 22:13:20 is 80000 s into the day, and 80000 / 86400 ≈ 0.92593 is added to the day
		// number.
		assertEquals(739204 + (22 * 3600 + 13 * 60 + 20) / 86400.0, ((MLDouble) rbr.getField("serialstarttime")).get(0), 1e-9);

		// Text: a zip of metadata and one data file per schedule, a header line then the samples
		try (ZipFile zip = new ZipFile(export(ds, RBRFileTypeID.ZIP).toFile())) {
			var data = zip.stream().filter(e -> e.getName().contains("_data_")).findFirst().orElseThrow();
			String text = new String(zip.getInputStream(data).readAllBytes(), StandardCharsets.UTF_8);
			// Data lines start with the year "20"; header lines do not.
			assertEquals(n, linesStartingWith(text, "20"));
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("_metadata.txt")));
		}

		// ODV spreadsheet: header comments, then one row per sample
		String odv = Files.readString(export(ds, RBRFileTypeID.ODV), StandardCharsets.UTF_8);
		assertTrue(odv.contains("//<Version>ODV Spreadsheet V4.0</Version>"));
		// Each ODV data row starts with "C1" and a tab.
		assertEquals(n, linesStartingWith(odv, "C1\t"));

		// Ruskin text, raw and engineering units
		for (RBRFileTypeID type : List.of(RBRFileTypeID.RTEXT_RAW, RBRFileTypeID.RTEXT_EU)) {
			String text = Files.readString(export(ds, type), StandardCharsets.UTF_8);
			assertTrue(text.contains("NumberOfSamples=" + n), type.toString());
			assertEquals(n, linesStartingWith(text, "20"), type.toString());
		}

		// Derived channels are calculated: sea pressure = pressure - atmosphere, depth from it
		String eu = Files.readString(dir.resolve("cast_RTEXT_EU.txt"), StandardCharsets.UTF_8);
		// skip(60) lands on sample 60; after trimming and splitting on whitespace, fields 3, 4 and
		// 5 are pressure, sea pressure and depth.
		String[] row60 = eu.lines().filter(l -> l.startsWith("20")).skip(60).findFirst().orElseThrow().trim().split("\\s+");
		double pressure = Double.parseDouble(row60[3]);
		double seaPressure = Double.parseDouble(row60[4]);
		double depth = Double.parseDouble(row60[5]);
		assertEquals(RskTestFiles.pressure(60), pressure, 1e-6);
		// Sea pressure is the pressure less an atmosphere of 10.1325.
		assertEquals(pressure - 10.1325, seaPressure, 1e-5);
		// Depth must be within 20% of sea pressure.
		assertEquals(seaPressure, depth, 0.2 * seaPressure);

		// netCDF (gated by F:NETCDF in the menu; the writer itself): a real netCDF file with the time series
		try (NetcdfFile nc = NetcdfFile.open(export(ds, RBRFileTypeID.NETCDF).toString())) {
			assertEquals(n, nc.findDimension("time").getLength());
		}

		// SHOM (gated by F:SHOM_EXPORT in the menu; the writer itself): one row per sample, the last the file's last
		List<String> shom = Files.readString(export(ds, RBRFileTypeID.SHOM_EXPORT), StandardCharsets.ISO_8859_1).lines()
				.filter(l -> l.matches("\\d\\d/.*")).toList();
		// Only rows starting with a two-digit day and a slash are counted as samples.
		assertEquals(n, shom.size());
		// 22:15:19 is 119 s after the first sample at 22:13:20.
		assertTrue(shom.get(n - 1).startsWith("14/11/2023 22:15:19\t"), shom.get(n - 1));

		// Binary: the raw bytes the download stored, exported as one .bin file (a dataset without Gen4 header bytes)
		byte[] raw = "raw logger memory".getBytes(StandardCharsets.US_ASCII);
		// The raw chunk is stored only after the other exports, so it cannot affect them.
		RskFileManager rsk = RskFileManager.open(ds.getFileFullPath());
		try {
			rsk.saveChunk(new TypedDataChunk("cast", "Main", 0, raw, DownloadDatasetType.RAWBIN00_DATA));
		} finally {
			rsk.close();
		}
		Path bin = dir.resolve("bin").resolve("cast.bin");
		Files.createDirectories(bin.getParent());
		new Gen4BinaryExporter(ds.getFileFullPath(), bin.toString(), ds.getId()).run();
		// The .bin file must hold exactly the stored bytes.
		assertArrayEquals(raw, Files.readAllBytes(bin));
	}

	@Test
	void exportsADatasetWhoseSecondChannelHasNoCalibration() throws Exception {
		Path file = RskTestFiles.write(dir.resolve("cast.rsk"));
		RskFileManager rsk = RskFileManager.open(file.toString());
		try {
			// the pressure channel's active calibration points at no stored calibration
			rsk.insertDeploymentCalibration(1, 1, 2, 99);
		} finally {
			rsk.close();
		}
		RSKDataset ds = open(file);

		// Even with the calibration missing, MAT still has one data row per sample.
		MLStructure rbr = (MLStructure) new MatFileReader(export(ds, RBRFileTypeID.MAT).toFile()).getMLArray("RBR");
		assertEquals(RskTestFiles.SAMPLES, rbr.getField("data").getM());
		for (RBRFileTypeID type : List.of(RBRFileTypeID.RTEXT_RAW, RBRFileTypeID.RTEXT_EU)) {
			String text = Files.readString(export(ds, type), StandardCharsets.UTF_8);
			assertEquals(RskTestFiles.SAMPLES, linesStartingWith(text, "20"), type.toString());
		}
	}

	@Test
	void exportsAProfileAnnotationAsItsOwnRsk() throws Exception {
		RSKDataset ds = open(RskTestFiles.write(dir.resolve("cast.rsk")));
		Set<Annotation> profiles = ds.retrieveAnnotations(AnnotationType.PROFILE, ds.getLoggingStart(), ds.getLoggingEnd());
		assertEquals(1, profiles.size());
		// The test file holds exactly one profile, so the first downcast is that profile's.
		Annotation down = ds.retrieveAnnotations(AnnotationType.DOWNCAST, ds.getLoggingStart(), ds.getLoggingEnd())
				.iterator().next();

		// What AnnotationExporter runs for each annotation
		Path out = dir.resolve("cast_Downcast1.rsk");
		new DataExporter(out.toString(), down.getStart(), down.getEnd(), ds, true).run();

		RSKDataset part = open(out);
		// The export includes both the start and end samples, hence the +1.
		assertEquals(RskTestFiles.SAMPLES / 2 + 1, part.getNSamples());
		assertEquals(down.getStart(), part.getFirstSampleTime());
	}

	@Test
	void netCdfWritesEachGpsFixAfterOneEndingBetweenSamples() throws Exception {
		// The first fix ends 500 ms after sample 20, between samples; the second fix must still be
		// written after it.
		RSKDataset ds = open(withRegions(fix(10, 20, 500, 48.5), fix(30, 40, 0, 49.0)));
		try (NetcdfFile nc = NetcdfFile.open(export(ds, RBRFileTypeID.NETCDF).toString())) {
			Array lat = nc.findVariable("lat").read();
			// Samples 15 and 35 lie inside the two fixes.
			assertEquals(48.5, lat.getDouble(15));
			assertEquals(49.0, lat.getDouble(35));
		}
	}

	@Test
	void netCdfProfilesPlaceGpsFixesOfALaterProfileByPosition() throws Exception {
		long t = RskTestFiles.START, p = RskTestFiles.PERIOD;
		// A second profile over samples 60 to 119, split into a downcast (60 to 90) and an upcast
		// (91 to 119), with a fix over samples 70 to 80.
		ProfileRegion second = new ProfileRegion(-1, t + 60 * p, t + 119 * p, "", "");
		CastRegion down = new CastRegion(-1, t + 60 * p, t + 90 * p, "", "");
		down.setCastType("DOWN");
		CastRegion up = new CastRegion(-1, t + 91 * p, t + 119 * p, "", "");
		up.setCastType("UP");
		second.setDownCast(down);
		second.setUpCast(up);
		RSKDataset ds = open(withRegions(second, fix(70, 80, 0, 49.0)));

		Path out = Files.createDirectories(dir.resolve("profiles"));
		new NetCdfProfilesDataWriter(out.toString(), ds).run(new NullProgressMonitor());
		Path nc2;
		try (var files = Files.list(out)) {
			// The second profile's file ends in _00002.nc.
			nc2 = files.filter(f -> f.toString().endsWith("_00002.nc")).findFirst().orElseThrow();
		}
		try (NetcdfFile nc = NetcdfFile.open(nc2.toString())) {
			Array lat = nc.findVariable("lat").read();
			// Index 10 of this file is sample 70 (60 + 10), where the fix starts; index 9, just
			// before it, has no fix.
			assertEquals(0.0, lat.getDouble(9));
			assertEquals(49.0, lat.getDouble(10));
		}
	}

	@Test
	void featureGatedExportsRefuseWithoutTheFeature() {
		// The gating features are absent here, so both menu handlers stay disabled.
		assertFalse(new DatasetExportNetCdfHandler().isEnabled());
		assertFalse(new DatasetExportShomHandler().isEnabled());
	}
}
