/*
 * Stores live instrument readings for one deployment in SQLite, using a deployments table and a
 * wide parameters table with one column per setting. Each overriding data method opens its own
 * connection through getConnection(), binds getDeploymentID() as the deployment key, and hands the
 * call to the inherited implementation on any SQLException. Inserted parameter rows are stamped
 * with the current time converted to logger time, and reads return only the row with the latest
 * stamp. The create-string methods supply the schemas these statements rely on.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Manages live data echoed by a connected instrument and persists only that data.
 * <p>
 * Parameter timestamps are stored as logger time, converted from the current
 * epoch time at insertion.
 * <p>
 * Parameters are stored as one row per insertion, with one column per setting.
 *
 */
public class LiveSQLiteDatasetManager_v1_12_0 extends LiveSQLiteDatasetManager {

    /**
     * Leaves version unset, unlike the public constructor.
     */
    protected LiveSQLiteDatasetManager_v1_12_0(){}

    /**
     * Create a new dataset manager at the specified version
     *
     * @param version version of the data file
     */
    public LiveSQLiteDatasetManager_v1_12_0(DBVersion version){
        this.version = version;
    }

    @Override
    protected String createDeploymentsTableString() {
        // firmwareVersion is declared TEXT, but selectDeploymentAndInstrument reads it back as a
        // double and reformats it.
        return "CREATE TABLE if not exists deployments (" +
                "deploymentID INTEGER PRIMARY KEY," +
                "serialID INTEGER," +
                "comment TEXT," +
                "loggerStatus TEXT," +
                "firmwareVersion TEXT," +
                "firmwareType INTEGER," +
                "loggerTimeDrift long," +
                "timeOfDownload long," +
                "name TEXT," +
                "sampleSize INTEGER)";

    }

    /**
     * Retrieves the command string needed to create a new parameters table.
     *
     * @return string value
     */
    protected String createParametersTableString(){
        // tstamp is the primary key, so each row needs a distinct logger time. A second insert
        // with the same stamp fails and falls through to the parent insert.
        return "CREATE TABLE if not exists parameters ("
                + "deploymentID INTEGER NOT NULL,"
                + "tstamp LONG PRIMARY KEY,"
                + "temperature DOUBLE,"
                + "conductivity DOUBLE,"
                + "pressure DOUBLE,"
                + "salinity DOUBLE,"
                + "atmosphere DOUBLE,"
                + "density DOUBLE,"
                + "simpleDepth BOOLEAN,"
                + "latitude DOUBLE,"
                + "longitude DOUBLE,"
                + "oxygenConcentrationUnit VARCHAR(50),"
                + "speedOfSoundType VARCHAR(50),"
                + "specCondCoeff DOUBLE,"
                + "offsetfromutc DOUBLE"
                + " )";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void insertParameters(int datasetId, Parameters parameters) {
        try(Connection conn = getConnection();
            PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO parameters(deploymentID,tstamp,temperature,conductivity,pressure,salinity,atmosphere,density,simpleDepth,latitude,longitude,oxygenConcentrationUnit,speedOfSoundType,specCondCoeff,offsetfromutc)"
                            + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")){
            // The row is keyed by getDeploymentID(). datasetId is only passed on to the parent if
            // this insert fails.
            pstmt.setInt(1,getDeploymentID());
            // The stamp is taken at insertion, not from the parameters object, so the row records
            // when it was saved.
            pstmt.setLong(2,epochToLogger(System.currentTimeMillis()));
            pstmt.setDouble(3,parameters.getTemperature());
            pstmt.setDouble(4,parameters.getConductivity());
            pstmt.setDouble(5,parameters.getPressure());
            pstmt.setDouble(6,parameters.getSalinity());
            pstmt.setDouble(7,parameters.getAtmosphere());
            pstmt.setDouble(8,parameters.getDensity());
            pstmt.setBoolean(9,parameters.getSimpleDepth());
            pstmt.setDouble(10,parameters.getLatitude());
            pstmt.setDouble(11,parameters.getLongitude());
            pstmt.setString(12,parameters.getOxygenConcentrationUnit());
            pstmt.setString(13,parameters.getSpeedOfSoundType());
            pstmt.setDouble(14,parameters.getSpecificConductivityCoefficient());
            // With no offset known, parameter 15 is left unbound rather than set.
            if(parameters.getOffsetFromUTC() != null){
                pstmt.setDouble(15,parameters.getOffsetFromUTC());
            }
            pstmt.executeUpdate();
        } catch (SQLException e) {
            // Any SQL failure, including a duplicate tstamp, retries with the parent class's
            // implementation.
            super.insertParameters(datasetId, parameters);
        }
    }

    @Override
    public Deployment selectDeploymentAndInstrument(int datasetId) {
        // Stays null when no deployment row matches.
        Deployment d=null;
        // The inner join means a deployment whose serialID has no instruments row yields no
        // result, and so null.
        String selectString = "SELECT deployments.comment, deployments.firmwareVersion," +
                " deployments.firmwaretype, deployments.timeOfDownload ," +
                "instruments.serialID, instruments.model" +
                " FROM instruments JOIN deployments ON deployments.serialID = instruments.serialID" +
                " WHERE deployments.deploymentID = ?";

        try(Connection conn = getConnection();
            PreparedStatement pstmt = conn.prepareStatement(selectString)){
            pstmt.setInt(1,getDeploymentID());
            try (ResultSet rs = pstmt.executeQuery()) {

                if(rs.next()) {
                    d= new Deployment();
                    d.setComment(rs.getString(1));
                    // The stored version is read as a double and formatted with three decimals in
                    // Locale.ROOT so the separator is always a dot, e.g. 1.2 becomes "1.200"
                    // before FirmwareVersion.of parses it.
                    d.setInstrumentFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", rs.getDouble(2))));
                    d.setInstrumentFirmwareType(rs.getInt(3));
                    d.setTimeOfDownload(rs.getLong(4));
                    d.setInstrumentSerial(rs.getInt(5));
                    d.setInstrumentModel(rs.getString(6));
                    // The id comes from the manager's current deployment, not from a column.
                    d.setId(getDeploymentID());
                }
            }
        } catch (SQLException e) {
            return super.selectDeploymentAndInstrument(datasetId);
        }
        return d;
    }

    @Override
    public Parameters selectParameters() {
        // Sorting by tstamp descending and reading only the first row returns the most recent
        // parameters.
        String qry = "SELECT * FROM parameters"
                + " WHERE deploymentID = ? ORDER BY tstamp DESC";

        // Remains null when the deployment has no stored parameters.
        Parameters parameters = null;

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(qry)) {
            pstmt.setInt(1,getDeploymentID());
            try (ResultSet rs = pstmt.executeQuery()) {
                if(rs.next()) {
                    parameters = new Parameters();
                    parameters.setAtmosphere(rs.getDouble("atmosphere"));
                    parameters.setConductivity(rs.getDouble("conductivity"));
                    parameters.setPressure(rs.getDouble("pressure"));
                    parameters.setDensity(rs.getDouble("density"));
                    parameters.setLatitude(rs.getDouble("latitude"));
                    parameters.setLongitude(rs.getDouble("longitude"));
                    parameters.setOxygenConcentrationUnit(rs.getString("oxygenConcentrationUnit"));
                    parameters.setSalinity(rs.getDouble("salinity"));
                    parameters.setSimpleDepth(rs.getBoolean("simpleDepth"));
                    parameters.setSpeedOfSoundType(rs.getString("speedOfSoundType"));
                    parameters.setTemperature(rs.getDouble("temperature"));
                    parameters.setSpecificConductivityCoefficient(rs.getDouble("specCondCoeff"));
                    // getDouble returns 0 for SQL NULL, so a row stored without an offset reads
                    // back as 0.0.
                    parameters.setOffsetFromUTC(rs.getDouble("offsetfromutc"));
                }
            }
        } catch (SQLException e) {
            // On failure the result comes from the parent implementation instead.
            parameters = super.selectParameters();
        }
        return parameters;
    }

    @Override
    public int updateDeployment(Deployment deployment) {
        // Only serial, firmware and download time are written. The row is chosen by
        // getDeploymentID(), not by the deployment's own id.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement("UPDATE DEPLOYMENTS SET serialID = ?, firmwareVersion = ?, firmwareType = ?, timeOfDownload = ? WHERE deploymentID = ? ")) {
            pstmt.setInt(1, deployment.getInstrumentSerial());
            pstmt.setString(2, deployment.getInstrumentFirmwareVersion().toString());
            pstmt.setInt(3, deployment.getInstrumentFirmwareType());
            pstmt.setLong(4, deployment.getTimeOfDownload());
            pstmt.setInt(5, getDeploymentID());

            pstmt.executeUpdate();
        } catch (SQLException e) {
            return super.updateDeployment(deployment);
        }
        // Returns the current deployment id whether or not any row was updated, since the
        // executeUpdate count is not checked.
        return getDeploymentID();
    }

}
