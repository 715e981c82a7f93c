/*
 * Hands out the data access objects for one database: calibration sources, data breaks, datasets,
 * events, markers, annotations, regions, chart views and samples. It also has a validate step.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.data.model.database.ICalibrationSourceDao;
import com.jalrivio.ruskin.data.model.database.IChartViewDao;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.database.sqlite.dao.DataBreakDao;
import com.jalrivio.ruskin.database.sqlite.dao.DatasetDao;
import com.jalrivio.ruskin.database.sqlite.dao.EventDao;

public interface DaoManager {

    ICalibrationSourceDao getCalibrationSourceDao();

    DataBreakDao getDataBreakDao();

    DatasetDao getDatasetDao();

    EventDao getEventDao();

    IMarkerDao getMarkerDao();

    /**
     * Both this getter and getRegionDao return the same interface type, IAnnotationDao.
     */
    IAnnotationDao getAnnotationManager();

    IAnnotationDao getRegionDao();

    IChartViewDao getChartViewDao();

    ISampleDao getSampleDao(boolean isAnalysisDatabase, String sourceTable);

    ISampleDao getSampleDao();

    /**
     * Works through the no-argument getSampleDao, so it reloads the channel indices of whichever
     * sample DAO that returns.
     */
    default void reloadSampleChannelIndices() {
        this.getSampleDao().reloadChannelIndices();
    }

    void validate();
}
