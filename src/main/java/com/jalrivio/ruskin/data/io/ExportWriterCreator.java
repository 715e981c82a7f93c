/*
 * Chooses a file writer for a dataset from an export file type. For MAT, XLS and ODV, RSK datasets
 * get the L2 writers and other datasets get the older writers, while XLSX is only supported for
 * RSK datasets. RTEXT, TXT and ZIP all share the zip writer. Wave and tide names get ".txt"
 * appended unless the name already contains it. An unhandled type, an XLSX request for a non-RSK
 * dataset, or an IOException from a writer constructor all end in an IllegalArgumentException, and
 * the IOException is logged first.
 */
package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.ExcelFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.HexFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.IRBRFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.L2ExcelFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.L2MatlabFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.L2ODVFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.MatlabFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.ODVFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextBurstEngineeringFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextBurstFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextEngineeringFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.RTextRawFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.ShomExportFileWriter;
import com.jalrivio.ruskin.data.filewriters.TideFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.WaveFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.netcdf.NetCdfFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.rtext.RTextZipFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.xlsx.XLSXFileDataWriter;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ExportWriterCreator {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////////////////////

	private static final Logger LOG = Logger.getLogger(ExportWriterCreator.class);

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	public IRBRFileDataWriter getWriterForExportType(RBRFileTypeID exportType, String name, IDataset dataset) {
		try {
			LOG.info("Exporting the dataset as: " + exportType.toString());
			switch (exportType) {
			case HEX:
				return new HexFileDataWriter(name, dataset);
			case MAT:
				if (dataset instanceof RSKDataset) {
					return new L2MatlabFileDataWriter(name, dataset);
				} else {
					return new MatlabFileDataWriter(name, dataset);
				}
			case XLS:
				if (dataset instanceof RSKDataset) {
					return new L2ExcelFileDataWriter(name, dataset);
				} else {
					return new ExcelFileDataWriter(name, dataset);
				}
			case XLSX:
				if (dataset instanceof RSKDataset) {
					return new XLSXFileDataWriter(name, dataset);
				}
				// Leaving the switch goes on to the IllegalArgumentException below.
				break;
			case NETCDF:
				return new NetCdfFileDataWriter(name, dataset);
			case RTEXT_RAW:
				return new RTextRawFileDataWriter(name, dataset);
			case RTEXT_EU:
				return new RTextEngineeringFileDataWriter(name, dataset);
			case RTEXT_PBURST:
				return new RTextBurstFileDataWriter(name, dataset);
			case RTEXT_PBURST_ENG:
				return new RTextBurstEngineeringFileDataWriter(name, dataset);
			case RTEXT:
				return new RTextZipFileDataWriter(name, dataset);
			case WAVE:
				// The check is contains, not a suffix test, so "data.txt.bak" is kept unchanged
				// with no ".txt" added.
				return new WaveFileDataWriter((name.contains(".txt") ? name : name + ".txt"), dataset);
			case TIDE:
				return new TideFileDataWriter((name.contains(".txt") ? name : name + ".txt"), dataset);
			case ODV:
				if (dataset instanceof RSKDataset) {
					return new L2ODVFileDataWriter(name, dataset);
				} else {
					return new ODVFileDataWriter(name, dataset);
				}
			case TXT:
				return new RTextZipFileDataWriter(name, dataset);
			case ZIP:
				return new RTextZipFileDataWriter(name, dataset);
			case SHOM_EXPORT:
				return new ShomExportFileWriter(name, dataset);
			default:
				break;
			}
		} catch (IOException e) {
			// After logging, control falls through to the throw, so the caller gets an
			// IllegalArgumentException instead of the IOException.
			LOG.error(e.getMessage());
		}
		// Reached by the default case, by XLSX with a non-RSK dataset, and by any caught
		// IOException.
		throw new IllegalArgumentException("Cannot export to the specified file type: " + exportType.toString());
	}
}
