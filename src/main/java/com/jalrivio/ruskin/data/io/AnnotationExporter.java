/*
 * Exports each annotation of one type from RSK datasets into its own .rsk file, with one
 * DataExporter run over each annotation's start-to-end range. exportAnnotations clears the cancel
 * flag and walks the datasets, ignoring any that are not RSKDataset. For each dataset, the
 * annotations inside its logging span are sorted and exported in order, and a progress event with
 * a remaining-time estimate is posted before each one. The estimate comes from a running average
 * held in count and sum, which carry over across datasets and across calls. Output files that
 * already exist are skipped, not overwritten.
 */
package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.export.ExportProgressEvent;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class AnnotationExporter {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////////////////////

	private static final Logger LOG = Logger.getLogger(AnnotationExporter.class);

	/**
	 * Set by cancelExport and read before each annotation, so the export in progress finishes
	 * first. Because the flag stays set, each later dataset stops before its first annotation,
	 * though its annotations are still retrieved.
	 */
	private boolean exportIsCancelled;
	/**
	 * count starts at 1 and sum at 10000 ms, so the seed counts as one sample of 10 s. After one
	 * real 2000 ms export, sum is 12000 and count is 2, an average of 6000 ms.
	 */
	private int count = 1;
	private long sum = 10000;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	public void cancelExport() {
		exportIsCancelled = true;
	}

	public void exportAnnotations(String outputFolder, List<IDataset> datasets, AnnotationType annotationType) {
		exportIsCancelled = false; // reset export cancel flag on start up
		for (IDataset dataset : datasets) {
			if (dataset instanceof RSKDataset) {
				exportDatasetAnnotations((RSKDataset) dataset, annotationType, outputFolder);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods
	//////////////////////////////////////////////////////////////////////////////////////////////

	private void exportDatasetAnnotations(RSKDataset dataset, AnnotationType annotationType, String outputFolder) {
		IAnnotationDao annotationDao = dataset.getRskFile().getDaoManager().getAnnotationManager();
		// The TreeSet sorts by the annotations' natural ordering and drops any that compare equal.
		// That order fixes idx and so the output file names.
		Set<Annotation> annotations = new TreeSet<>(annotationDao.retrieveAnnotations(dataset.getId(), annotationType, dataset.getLoggingStart(), dataset.getLoggingEnd()));

		int idx = 1;
		for (Annotation annotation : annotations) {
			if (exportIsCancelled) break;
			// The remaining count passed to the estimate includes the current annotation. With 5
			// annotations at idx 2, it is 4.
			LOG.info(String.format("Exporting Annotation %d of %d from dataset: %s", idx, annotations.size(), dataset.getFilename()));

			// provide feedback on the export progress
			sendExportProgressEvent(dataset, annotations, idx, getTimeEstimate(annotations.size() - idx + 1));

			// Builds outputFolder/<dataset name without extension>_<pretty type name><idx>.rsk.
			// idx is the 1-based position in the sorted set.
			String filename = getFileName(outputFolder, dataset, annotationType.toPrettyName() + idx);
			// A skipped file still advances idx, so numbering stays tied to position. No timing is
			// recorded for it.
			if (fileExists(filename)) {
				LOG.warn(String.format("Skipping Annotation %d of %d from dataset: %s - file exists: %s", idx, annotations.size(), dataset.getFilename(), filename));
				idx++;
				continue;
			}

			long t0 = System.currentTimeMillis();
			// Passing true as stripDownload means the copy leaves out download data. It runs
			// synchronously on this thread.
			new DataExporter(filename, annotation.getStart(), annotation.getEnd(), dataset, true).run();
			long t1 = System.currentTimeMillis();

			updateTimeTracker(t0, t1);
			idx++;
		}
	}

	private String getTimeEstimate(int records) {
		// Uses long division in ms, then converts to seconds. With sum 10000, count 1 and 3
		// records, this gives 30 s. 90 s is shown as 1 minute because the minutes are truncated.
		int estTimeRemaining = (int)((sum / count) * records / 1000);
		// only if export takes over 1 minute, show minutes
		if (estTimeRemaining < 60) {
			return String.format(Messages.DataExporter_EXPORT_ANNOTATIONS_SECONDS_REMAINING, estTimeRemaining);
		}
		return String.format(Messages.DataExporter_EXPORT_ANNOTATIONS_MINUTES_REMIANING, (estTimeRemaining / 60));
	}

	private void updateTimeTracker(long t0, long t1) {
		count++;
		sum += (t1 - t0);
	}

	private static boolean fileExists(String filename) {
		return new File(filename).exists();
	}

	private static String getFileName(String outputFolder, IDataset dataset, String regionName) {
		return outputFolder + File.separator + removeExtension(dataset.getFilename()) + "_" + regionName + ".rsk";
	}

	/**
	 * Only the text after the last dot is removed, so "a.b.rsk" becomes "a.b". A name without a
	 * dot is returned unchanged, and null is returned as null.
	 */
	private static String removeExtension(String fileName){
		if (fileName == null) {
			return null;
		}
		int index = fileName.lastIndexOf(".");
		if(index == -1){
			return fileName;
		}
		return fileName.substring(0, index);
	}

	private static void sendExportProgressEvent(RSKDataset dataset, Set<Annotation> annotations, int idx, String timeEstimate) {
		// A new EventManager is created for every post.
		new EventManager().post(new ExportProgressEvent(dataset, idx, annotations.size(), timeEstimate));
	}
}
