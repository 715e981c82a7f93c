package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A realtime file as the live writer creates it (single schedule, legacy layout), opened the way the chart model
 * opens it: validated first, then its annotations are read.
 */
class LiveRskSchemaTest {

	@TempDir
	Path dir;

	@Test
	void aLiveFileGetsTheAnnotationTablesBeforeTheChartReadsThem() throws Exception {
		String path = dir.resolve("66001_realtime.rsk").toString();
		RskFile rsk = RskFileOpener.createSingleScheduleLive(path, List.of(1));
		try {
			// Validated first, as the chart model does; this is what has to add the region tables
			// the live writer leaves out.
			rsk.validate(new NullProgressMonitor());

			// A separate connection to the file is used, so the tables have to be in the file
			// itself and not only in rsk's connection.
			ConnectionProvider provider = new ConnectionProvider(path);
			for (String table : List.of("regionCal", "regionPlateau", "calsource")) {
				assertTrue(provider.isTableExists(table), table);
			}

			// The annotation query joins every region table: a stored profile comes back only when it runs
			IAnnotationDao annotations = rsk.getDaoManager().getRegionDao();
			// A one-minute profile: 60 000 ms between its start and end.
			Annotation profile = new Annotation(-1, 1_700_000_000_000L, 1_700_000_060_000L, "", "", AnnotationType.PROFILE, -1, false);
			profile.setDirty(true);
			annotations.saveAnnotation(1, profile);
			// One row back shows the joined query over all region tables runs on this file.
			assertEquals(1, annotations.selectAnnotations(1, -1, -1).size());
		} finally {
			rsk.close();
		}
	}
}
