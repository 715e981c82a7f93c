/*
 * Runs one scenario against a legacy skinny manager and a skinny manager opened for a download.
 * Each creates its tables, then gets a seeded earlier dataset 1 linked to deployment 1, and then
 * calls initializeDeployment. Both must end with a new dataset ID 2 and exactly one
 * datasetDeployments row linking dataset 2 to deployment 1.
 */
package com.jalrivio.ruskin.database.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dataset a legacy skinny file gets for its deployment is linked to that deployment, even when
 * the file already holds a dataset whose ID equals the deployment's.
 */
class LegacySkinnyDatasetLinkTest {

	@TempDir
	Path dir;

	@Test
	void theNewDatasetIsLinkedToTheDeployment() {
		LegacySkinnyDatasetManager rsk = new LegacySkinnyDatasetManager(dir.resolve("66001_skinny.rsk").toString(), new DBInfo(DBVersion.V_2_18_2, DBType.CERVELLO));
		rsk.createMissingTables(new int[] { 1 });
		addEarlierDataset(rsk);

		rsk.initializeDeployment(new int[] { 1 });

		assertLinkedToTheDeployment(rsk);
	}

	@Test
	void theSkinnyManagerLinksItsNewDatasetToo() {
		String file = dir.resolve("66001_download.rsk").toString();
		// The download database is created first and then reopened for a dataset named
		// "66001.rsk"; the second call needs the file the first made.
		SkinnySQLiteDatasetManager.openNewDatabaseForDownload(Path.of(file));
		SkinnySQLiteDatasetManager rsk = SkinnySQLiteDatasetManager.openExistingDatabaseForDataset(file, "66001.rsk");
		rsk.createMissingTables(new int[] { 1 });
		addEarlierDataset(rsk);

		rsk.initializeDeployment(new int[] { 1 });

		assertLinkedToTheDeployment(rsk);
	}

	private static void addEarlierDataset(SQLiteDatasetManager rsk) {
		// Deployment 1 and dataset 1 share ID 1, which is the collision named in the class
		// comment.
		rsk.getQueryRunner().execute("INSERT INTO deployments(deploymentID, name, comment) VALUES (1, 'earlier.rsk', '')");
		rsk.getQueryRunner().execute("INSERT INTO datasets(datasetID, name) VALUES (1, 'earlier.rsk')");
		rsk.getQueryRunner().execute("INSERT INTO datasetDeployments(datasetID, deploymentID) VALUES (1, 1)");
	}

	private static void assertLinkedToTheDeployment(SQLiteDatasetManager rsk) {
		// ID 1 is already taken by the seeded dataset, so the new dataset must be 2.
		assertEquals(2, rsk.getDatasetID());
		// Requires exactly one link; a missing or duplicated datasetDeployments row fails.
		assertEquals(1, rsk.getQueryRunner().fetchScalar("SELECT COUNT(*) FROM datasetDeployments WHERE datasetID = 2 AND deploymentID = 1"));
	}
}
