/*
 * Writes one dataset into a new file. It first creates the target file and gives it the source's
 * data-table columns and database type, then closes it. Next it attaches the file to the main
 * database's connection as targetDb, asks the main manager to copy the rows across, and detaches
 * it. SQLException propagates to the caller; otherwise the method returns true.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;

import java.sql.SQLException;

public class RskFileExporter {
	public static boolean export(final RskFileManager mainRskFileManager,
								 final String targetFileName,
								 final int datasetId,
								 final long offsetStart,
								 final long offsetEnd,
								 final boolean copyDownload) throws SQLException
	{
		RskFileManager rsk = RskFileManager.create(targetFileName);

		rsk.addDataTableColumns(mainRskFileManager.determineChannelsInDataTableBoxed());
		rsk.insertDBInfo(mainRskFileManager.getDbType());
		rsk.close();

		QueryRunner queryRunner = mainRskFileManager.getQueryRunner();

		// attach the new file so the main database can copy its rows into it
		queryRunner.executeDirect("ATTACH DATABASE \"" + targetFileName.replace("\"", "\"\"") + "\" AS targetDb;");
		mainRskFileManager.exportToAttachedDb(datasetId, offsetStart, offsetEnd, copyDownload);
		queryRunner.executeDirect("DETACH targetDb;");
		return true;
	}
}
