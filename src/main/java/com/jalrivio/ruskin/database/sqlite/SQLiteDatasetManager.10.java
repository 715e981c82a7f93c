package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveConductivity;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDO;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDefaults;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDepth;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveSos;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

    private int datasetID = -1;

    private String filePath;

    protected IDBVersion version;

    private double offsetFromUTC;

    @Override
    public Threshold selectThresholding(int datasetID) {
        // A new default Threshold is returned when no row matches or the query fails, so callers
        // never get null.
        Threshold threshold = new Threshold();
        try (Connection con = this.getConnection();
                PreparedStatement prepStatement = con.prepareStatement("SELECT * FROM threshold WHERE deploymentID = ?")) {
            prepStatement.setInt(1, datasetID);
            try (ResultSet rs = prepStatement.executeQuery()) {
                // Only the first matching row is read; further threshold rows for the deployment
                // are ignored.
                if (rs.next()) {
                    threshold.setChannelIndex(rs.getInt("channelID"));
                    threshold.setConditionIndex(rs.getInt("condition"));
                    threshold.setInterval(rs.getInt("interval"));
                    threshold.setValue(rs.getDouble("value"));
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return threshold;
    }

    public List<Sample> selectThumbnailSampleData(int[] dataChannels) {

        // The widest time range is used so the thumbnail keeps every row that no exclude region
        // removes.
        long start = TimeUtils.MINIMUM_RANGE;
        long end = TimeUtils.MAXIMUM_RANGE;

        String excludeStatment = buildExcludeStatment(start, end);

        // A WHERE clause is added only when there is something to exclude, otherwise the SQL is
        // just an ORDER BY.
        String statement = excludeStatment.isEmpty() ? "" : " WHERE " + excludeStatment;

        statement = String.format("%s ORDER BY tstamp", statement);

        return selectSampleData(dataChannels, "thumbnailData", statement);
    }

    @Override
    public List<Sample> selectTideSampleData(int datasetId, int[] dataChannelsToQuery, long centerTime, int secondsToPlot) {
        // Rows within secondsToPlot rows on either side of the sample taken at centerTime
        String criteria = "WHERE rowid Between (select rowid from data where tstamp == " + epochToLogger(centerTime) + ") - " + secondsToPlot + " AND (select rowid from data where tstamp == "
                + epochToLogger(centerTime) + ") + " + secondsToPlot + " ORDER BY tstamp";
        return selectSampleData(dataChannelsToQuery, "data", criteria);
    }

    @Override
    public RSKUVParameters selectUVAntifoulingParameters(int datasetID) {
        // This manager always reports UV antifouling as disabled, whatever datasetID is passed.
        return new RSKUVParameters(false);
    }

    @Override
    public RSKValve selectValve() {
        // A disabled valve is always returned; this dataset type stores no valve settings.
        return new RSKValve(false);
    }

    @Override
    public List<Event> selectWaveEvents() {
        // Only WAVE_START events are selected; the leading 1 is passed through to selectEvents
        // unchanged.
        return this.selectEvents(1, new int[]{L2EventType.WAVE_START.getType()});
    }

    public void setDatasetID(int datasetID) {
        this.datasetID = datasetID;
    }

    /**
     * Setting the source also reloads the UTC offset from the new file, so epochToLogger
     * conversions follow that file.
     */
    public void setDatasource(String filePath) {
        this.filePath = filePath;
        this.setOffsetFromUTC(loadOffsetFromUTC());
    }

    @Override
    public void setOffsetFromUTC(double offsetInHours) {
        this.offsetFromUTC = offsetInHours;
    }

    public void setVersion(IDBVersion version) {
        this.version = version;
    }

    @Override
    public boolean tableExists(String tableName) {
        String table = getQueryRunner().fetchFirst(RowMapper.STRING_CONVERTER, "SELECT name FROM sqlite_master WHERE type='table' AND name=?", tableName);
        // sqlite_master is matched exactly by the SQL, but the result is compared ignoring case; a
        // missing table gives a null here, which returns false.
        return tableName.equalsIgnoreCase(table);
    }

    public void updateAtmospherePressureRegion(AtmosphereRegion region) {
        // The shared region row is updated first, then the type-specific table; failures in the
        // second step are only logged, so the two can differ.
        updateBaseRegion(region);

        String preparedStmt = "UPDATE regionAtmosphere set pressure = ?, unit = ?  where  regionID = ? ";

        try (Connection con = getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setDouble(1, region.getPressure());
            preparedStatement.setString(2, region.getUnit());
            preparedStatement.setInt(3, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public void updateCalibrationInfoRegion(CalibrationInfoRegion region) {

        updateBaseRegion(region);

        // Only plateau regions have a type-specific row; other calibration info regions update
        // just the base region.
        if (region instanceof PlateauRegion) {

            String preparedStmt = "UPDATE regionPlateau set regionCalID = ?, refValue = ? where  regionID = ? ";

            try (Connection con = getConnection();
                    PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
                preparedStatement.setInt(1, region.getCalibrationId());
                preparedStatement.setDouble(2, ((PlateauRegion) region).getReferenceValue());
                preparedStatement.setInt(3, region.getId());
                preparedStatement.execute();
            } catch (SQLException e) {
                LOG.error(e.getMessage(), e);
            }

        }

    }

    public void updateCalibrationRegion(CalibrationRegion region) {

        updateBaseRegion(region);

        String preparedStmt = "UPDATE regionCal set plateauSize = ?, channelID = ?, sourceID= ?  where  regionID = ? ";

        try (Connection con = getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            // The plateau size is cast to int, so any fractional part is dropped.
            preparedStatement.setInt(1, (int) region.getPlateauSize());
            preparedStatement.setInt(2, region.getChannel());
            // The source is stored as its ID from the calibration source lookup, not as the source
            // value itself.
            preparedStatement.setInt(3, this.getCalibrationSourceID(region.getSource()));
            preparedStatement.setInt(4, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    public void updateCastRegion(CastRegion region) {
        updateBaseRegion(region);
        String preparedStmt = "UPDATE regionCast set regionProfileID = ?, type = ? where  regionID = ? ";

        try (Connection con = getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            // The cast stores its profile's region ID, so the profile must already be saved and
            // non-null.
            preparedStatement.setInt(1, region.getProfile().getId());
            preparedStatement.setString(2, region.getCastType());
            preparedStatement.setInt(3, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    public void updateCommentRegion(CommentRegion region) {
        updateBaseRegion(region);

        String preparedStmt = "UPDATE regionComment set content = ?  where  regionID = ? ";

        try (Connection con = getConnection();
                PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setString(1, region.getDescription());
            preparedStatement.setInt(2, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    @Override
    public void updateCoreCoefficients(IL2Calibration calibration) {
        this.getCalibrationDao().updateCoreCoefficients(calibration);
    }

    public void updateDbInfo(DBType dbType) {
        // Files without a dbInfo table are left untouched instead of failing the UPDATE.
        if (!tableExists("dbInfo")) {
            return;
        }
        // There is no WHERE clause, so every dbInfo row gets the new type.
        getQueryRunner().execute("UPDATE dbInfo set type = ?", dbType.getName());
    }

    @Override
    public int updateDeployment(Deployment deployment) {

        // A null deployment returns -1, the same value used for an unset deployment ID.
        if (deployment == null) {
            return -1;
        }

        // The row is chosen by this manager's deployment ID, not by any ID on the passed
        // deployment; the firmware version must be non-null because toString is called on it.
        getQueryRunner().execute("UPDATE DEPLOYMENTS SET serialID = ?, firmwareVersion = ?, timeOfDownload = ? WHERE deploymentID = ?", deployment.getInstrumentSerial(), deployment.getInstrumentFirmwareVersion().toString(), deployment.getTimeOfDownload(), this.getDeploymentID());

        return this.getDeploymentID();
    }

    @Override
    public void updateDeploymentCalibration(int deploymentID, int newID, int currentID) {
        // Equal IDs return before any statement runs, so no connection is opened for a no-op
        // update.
        if (newID == currentID) {
            return;
        }

        // Every deploymentCalibrations row holding currentID is repointed, whatever its
        // deployment; the deploymentID argument is not used in the WHERE clause.
        String preparedStmt = "UPDATE deploymentCalibrations set calibrationID = ? where calibrationID = ? ";

        try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setInt(1, newID);
            preparedStatement.setInt(2, currentID);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    @Override
    public void updateDeploymentComment(int deploymentID, String comment) {

        // Nothing is written while no deployment is selected or when the comment is null; the
        // deploymentID argument is not used.
        if (this.getDeploymentID() == -1 || comment == null) {
            return;
        }

        String sql = "UPDATE DEPLOYMENTS set COMMENT = ? where deploymentID = ? ";

        try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(sql)) {
            preparedStatement.setString(1, comment);
            preparedStatement.setInt(2, this.getDeploymentID());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

    @Override
    public void updateDeploymentSampleSize(long samples) {
        // The sampleSize column is added on first use, so files created without it gain the column
        // before the UPDATE below runs against it.
        if (!doesTableHaveColumn("deployments", "sampleSize")) {
            getQueryRunner().execute("ALTER TABLE deployments ADD COLUMN sampleSize INTEGER");
        }
        getQueryRunner().execute("UPDATE deployments SET sampleSize = ? WHERE deploymentID = ?", samples, this.getDeploymentID());
    }

    public void updateDeriveConductvity(DeriveConductivity conductivity) {
        // All derive-setting updates target the current deployment's row and change nothing if
        // that row does not exist.
        getQueryRunner().execute("UPDATE deriveConductivity SET enableConductivityCorrection = ?, deriveSpecificConductivity = ?, deriveSalinity = ? WHERE deploymentID = ?", conductivity.isEnableConductivityCorrection(), conductivity.isDeriveSpecificConductivity(),
            conductivity.isDeriveSalinity(), this.getDeploymentID());
    }

    public void updateDeriveDefaults(DeriveDefaults defaults) {
        getQueryRunner().execute("UPDATE deriveDefaults SET defaultSalinity = ?, defaultPressure = ?, defaultTemp = ? WHERE deploymentID = ? ", defaults.getDefaultSalinity(), defaults.getDefaultPressure(), defaults.getDefaultTemp(),
            this.getDeploymentID());
    }

    public void updateDeriveDepth(DeriveDepth depth) {
        getQueryRunner().execute(
            "UPDATE deriveDepth SET enableDepthChannel = ?, atmosphericPressure = ?, latitude = ?, longitude = ?, hydrostaticPressure = ?, deriveDensity = ?, density = ?, simplifiedDerivation = ? WHERE deploymentID = ? ", depth.isEnableDepthChannel(),
            depth.getAtmosphericPressure(), depth.getLatitude(), depth.getLongitude(), depth.getHydrostaticPressure(), depth.isDeriveDensity(), depth.getDensity(), depth.isSimplifiedDerivation(), this.getDeploymentID());
    }

    public void updateDeriveDO(DeriveDO dissolvedO2) {
        String sql;

        // The schema version is loaded lazily from dbInfo, because the column name chosen below
        // depends on it.
        if (this.getVersion() == null) {
            this.setVersion(this.selectDBInfo().getVersion());
        }

        // Older schemas name the optode Garcia-Gordon column deriveOptSaturationGG
        if (this.getVersion().isEarlierThan(DBVersion.V_1_7_18)) {
            sql = "UPDATE deriveDO SET enableDissolvedOxygen = ?, deriveOxyConcWeiss = ?, oxyConcWeissUnit = ?, deriveOptConcWeiss = ?, optConcWeissUnit = ?,  deriveOptSaturationGG = ?, deriveRinkoConcWeiss = ?, rinkoConcWeissUnit = ? WHERE deploymentID = ? ";
        } else {
            sql = "UPDATE deriveDO SET enableDissolvedOxygen = ?, deriveOxyConcWeiss = ?, oxyConcWeissUnit = ?, deriveOptConcWeiss = ?, optConcWeissUnit = ?, deriveOptConcGG = ?, deriveRinkoConcWeiss = ?, rinkoConcWeissUnit = ? WHERE deploymentID = ? ";
        }
        getQueryRunner().execute(sql, dissolvedO2.isEnableDissolvedOxygen(), dissolvedO2.isDeriveOxyConcWeiss(), dissolvedO2.getOxyConcWeissUnit(), dissolvedO2.isDeriveOptConcWeiss(), dissolvedO2.getOptConcWeissUnit(), dissolvedO2.isDeriveOptConcentrationGG(),
            dissolvedO2.isDeriveRinkoConcWeiss(), dissolvedO2.getRinkoConcWeissUnit(), this.getDeploymentID());

    }

    public void updateDeriveSos(DeriveSos sos) {
        getQueryRunner().execute("UPDATE deriveSos SET deriveSpeedOfSound = ?, speedOfSoundType = ? WHERE deploymentID = ? ", sos.isDeriveSpeedOfSound(), sos.getSpeedOfSoundType(), this.getDeploymentID());
    }

    public void updateExcludeRegion(ExcludeRegion region) {
        updateBaseRegion(region);

        String preparedStmt = "UPDATE regionExclude set enable = ?,  type = ?  where  regionID = ? ";

        try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(preparedStmt)) {
            preparedStatement.setBoolean(1, region.isEnabled());
            preparedStatement.setString(2, region.getExcludeType());
            preparedStatement.setInt(3, region.getId());
            preparedStatement.execute();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

    }

}
