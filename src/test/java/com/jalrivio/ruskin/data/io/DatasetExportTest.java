package com.jalrivio.ruskin.data.io;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.filewriters.IRBRFileDataWriter;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatasetExportTest {

	@TempDir
	Path dir;

	@Test
	void exportsEachFormat() throws Exception {
		dir = java.nio.file.Paths.get("/tmp/w/h15t/out"); org.apache.commons.io.FileUtils.deleteDirectory(dir.toFile()); Files.createDirectories(dir);
		Path file = RskTestFiles.write(dir.resolve("cast.rsk"));
		RSKDBReader reader = new RSKDBReader(file.toFile());
		reader.readData();
		RSKDataset ds = (RSKDataset) reader.getDataset();
		StringBuilder failures = new StringBuilder();
		for (RBRFileTypeID type : new RBRFileTypeID[] { RBRFileTypeID.XLSX, RBRFileTypeID.XLS, RBRFileTypeID.MAT,
				RBRFileTypeID.ZIP, RBRFileTypeID.ODV, RBRFileTypeID.NETCDF, RBRFileTypeID.RTEXT_RAW,
				RBRFileTypeID.RTEXT_EU }) {
			Path out = dir.resolve("cast_" + type + "." + type.getExtension());
			try (IRBRFileDataWriter writer = new ExportWriterCreator().getWriterForExportType(type, out.toString(), ds)) {
				writer.writeData();
			} catch (Throwable e) {
				e.printStackTrace();
				failures.append(type).append(": ").append(e).append('\n');
			}
			System.out.println(type + " -> " + (Files.exists(out) ? Files.size(out) : -1));
		}
		try (var s = Files.list(dir)) { s.forEach(p -> System.out.println(p)); }
		assertTrue(failures.length() == 0, failures.toString());
	}
}
