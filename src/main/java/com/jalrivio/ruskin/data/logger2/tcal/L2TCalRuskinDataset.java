/*
 * Extends RSKDataset with the three pieces of TCal state that ITCalDataset asks for: a standard
 * sample size, a calibration and an immersion. Construction tags the dataset as TCAL type at
 * version 1.0.0.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;

public class L2TCalRuskinDataset extends RSKDataset implements ITCalDataset
{
    /**
     * Left null until set. Generated calibrations in TcalCalibration set it to 100 before plateau
     * detection.
     */
    private Integer stdSampleSize;
    private TcalCalibration calibration;
    private TcalImmersion immersion;

    /**
     * Type and version are fixed here, so every instance reports TCAL 1.0.0 unless a caller
     * overrides them later.
     */
    public L2TCalRuskinDataset()
    {
        setDbType(DBType.TCAL);
        setDBVersion(DBVersion.V_1_0_0);
    }

    @Override
    public TcalCalibration getCalibration()
    {
        return this.calibration;
    }

    @Override
    public TcalImmersion getImmersion()
    {
        return this.immersion;
    }

    @Override
    public Integer getStdSampleSize()
    {
        return this.stdSampleSize;
    }

    @Override
    public void setCalibration(final TcalCalibration calibration)
    {
        this.calibration = calibration;
    }

    @Override
    public void setImmersion(final TcalImmersion immersion)
    {
        this.immersion = immersion;
    }

    @Override
    public void setStdSampleSize(final Integer stdSampleSize)
    {
        this.stdSampleSize = stdSampleSize;
    }
}
