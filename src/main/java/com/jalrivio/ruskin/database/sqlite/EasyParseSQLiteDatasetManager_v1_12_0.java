/*
 * Adapts EasyParse dataset storage to a schema whose channels table has plain-text name and unit
 * columns plus measured and derived flags, and whose parameters table is keyed by timestamp for
 * each deployment. Inserts write only the columns the table actually has, so they also work when a
 * table predates some columns. Reads fall back to the parent class when the expected columns are
 * absent or a query fails. insertDBInfo records the V_2_19_0 schema version string.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EasyParseSQLiteDatasetManager_v1_12_0 extends EasyParseSQLiteDatasetManager_v1_8_12 {
    protected EasyParseSQLiteDatasetManager_v1_12_0() {
    }

    @Override
    protected String createChannelsTableString() {
        // The table is created only when absent, so an existing channels table keeps its old
        // columns. That is why selectInstrumentChannels tests for longNamePlainText before using
        // it.
        return "CREATE TABLE if not exists channels "
            + "(channelID INTEGER PRIMARY KEY,"
            + "shortName TEXT NOT NULL,"
            + "longName TEXT NOT NULL,"
            + "units TEXT,"
            + "longNamePlainText TEXT NOT NULL,"
            + "unitsPlainText TEXT,"
            + "isMeasured BOOLEAN,"
            + "isDerived BOOLEAN"
            + ")";
    }

    @Override
    protected String createParametersTableString() {
        final StringBuilder b = new StringBuilder();
        // tstamp is the primary key, so each parameters row needs a distinct timestamp.
        // selectParameters orders by this column to find the newest row.
        b
            .append("CREATE TABLE if not exists parameters (")
            .append("deploymentID INTEGER NOT NULL,")
            .append("tstamp LONG PRIMARY KEY,")
            .append("temperature DOUBLE,")
            .append("conductivity DOUBLE,")
            .append("pressure DOUBLE,")
            .append("salinity DOUBLE,")
            .append("atmosphere DOUBLE,")
            .append("density DOUBLE,")
            .append("simpleDepth BOOLEAN,")
            .append("latitude DOUBLE,")
            .append("longitude DOUBLE,")
            .append("oxygenConcentrationUnit VARCHAR(50),")
            .append("speedOfSoundType VARCHAR(50),")
            .append("specCondCoeff DOUBLE,")
            .append("offsetfromutc DOUBLE ")
            .append(")");
        return b.toString();
    }

    @Override
    public int insertChannel(final Channel channel) {
        String[] fields = new String[] {
            "shortName",
            "longName",
            "units",
            "longNamePlainText",
            "unitsPlainText",
            "isMeasured",
            "isDerived"
        };
        // Values line up with the fields by position. isMeasured is stored as the negation of
        // isDerived, so a derived channel is written with isMeasured false and isDerived true.
        Object[] values = new Object[] {
            channel.getShortName(),
            channel.getLongName(),
            channel.getUnits(),
            channel.getLongNamePlainText(),
            channel.getUnitsPlainText(),
            !channel.isDerived(),
            channel.isDerived()
        };
        return insertIntoTable("channels", fields, values);
    }

    @Override
    public void insertDBInfo(final String sqlFile) {
        // Delegates to the two-argument overload with the V_2_19_0 version string.
        insertDBInfo(sqlFile, DBVersion.V_2_19_0.toString());
    }

    @Override
    public void insertParameters(final int deploymentID, final Parameters parameters) {
        List<String> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();

        String[] candidateFields = new String[]{
            "deploymentID",
            "tstamp",
            "temperature",
            "conductivity",
            "pressure",
            "salinity",
            "atmosphere",
            "density",
            "simpleDepth",
            "latitude",
            "longitude",
            "oxygenConcentrationUnit",
            "speedOfSoundType",
            "specCondCoeff",
            "offsetfromutc"
        };

        // The deploymentID column is filled from getDeploymentID(). tstamp is the current
        // wall-clock time passed through epochToLogger, so each call adds a row stamped with the
        // time of the write.
        Object[] candidateValues = new Object[]{
            getDeploymentID(),
            epochToLogger(System.currentTimeMillis()),
            parameters.getTemperature(),
            parameters.getConductivity(),
            parameters.getPressure(),
            parameters.getSalinity(),
            parameters.getAtmosphere(),
            parameters.getDensity(),
            parameters.getSimpleDepth(),
            parameters.getLatitude(),
            parameters.getLongitude(),
            parameters.getOxygenConcentrationUnit(),
            parameters.getSpeedOfSoundType(),
            parameters.getSpecificConductivityCoefficient(),
            parameters.getOffsetFromUTC()
        };

        // candidateFields and candidateValues are parallel arrays, so index i pairs a column with
        // its value. Only pairs whose column exists in the parameters table are kept: for a table
        // without specCondCoeff and offsetfromutc, 13 of the 15 pairs are inserted.
        for (int i = 0; i < candidateFields.length; i++) {
            if (doesTableHaveColumn("parameters", candidateFields[i])) {
                fields.add(candidateFields[i]);
                values.add(candidateValues[i]);
            }
        }

        // When none of the candidate columns exist, nothing is written at all.
        if (!fields.isEmpty()) {
            insertIntoTable("parameters", fields.toArray(new String[0]), values.toArray());
        }
    }

    @Override
    public List<Channel> selectInstrumentChannels(final int datasetID, final int instrumentID, final int serialID) {
        // A channels table without the plain-text columns is read with the parent's query instead.
        if (!tableHasColumn("channels", "longNamePlainText")) {
            return super.selectInstrumentChannels(datasetID, instrumentID, serialID);
        }

        final List<Channel> channels = new ArrayList<>();

        // Rows are matched by serialID only and come back sorted by channelOrder. datasetID and
        // instrumentID are used only when falling back to the parent.
        try (final Connection conn = getConnection();
             final PreparedStatement prepStatement = conn.prepareStatement(
                 "SELECT instrumentChannels.channelID, instrumentChannels.channelOrder,\n"
                     + "    channels.shortName, channels.longName, channels.units, channels.longNamePlainText,\n"
                     + "    channels.unitsPlainText, channels.isMeasured, channels.isDerived\n"
                     + "FROM instrumentChannels JOIN channels ON instrumentChannels.channelID = channels.channelID\n"
                     + "WHERE instrumentChannels.serialID = ? ORDER BY instrumentChannels.channelOrder\n"
             )
        ) {
            prepStatement.setInt(1, serialID);

            try (ResultSet rs = prepStatement.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by their position in the select list, and the derived flag
                    // comes from column 9, isDerived.
                    channels.add(new ChannelBuilder()
                        .withId(rs.getInt(1))
                        .withOrder(rs.getInt(2))
                        .withSerialId(serialID)
                        .withShortName(rs.getString(3))
                        .withLongName(rs.getString(4))
                        .withUnits(rs.getString(5))
                        .withLongNamePlainText((rs.getString(6)))
                        .withUnitsPlainText(rs.getString(7))
                        .withDerived(rs.getBoolean(9))
                        .build()
                    );
                }
            }
        } catch (final SQLException ignore) {
            // On any SQL failure, the parent's result is returned instead of the partly built
            // list.
            return super.selectInstrumentChannels(datasetID, instrumentID, serialID);
        }

        return channels;
    }

    @Override
    public Parameters selectParameters() {
        // Without the table or its deploymentID column there is nothing to filter on, so a default
        // Parameters is returned.
        if (!tableExists("parameters") || !tableHasColumn("parameters", "deploymentID")) {
            return new Parameters();
        }
        Parameters parameters = null;

        try (
            final Connection conn = getConnection();
            final PreparedStatement prepStatement = conn.prepareStatement(
                "SELECT * FROM parameters WHERE deploymentID = ? ORDER BY tstamp DESC"
            )
        ) {

            prepStatement.setInt(1, getDeploymentID());

            try (final ResultSet resultSet = prepStatement.executeQuery()) {
                // Rows are sorted newest first, so only the latest stored parameters for this
                // deployment are read. With no matching row, parameters stays null. JDBC getDouble
                // and getBoolean return 0.0 and false for SQL NULL, so a NULL latitude reads as
                // 0.0.
                if (resultSet.next()) {
                    parameters = new Parameters();
                    parameters.setAtmosphere(resultSet.getDouble("atmosphere"));
                    parameters.setConductivity(resultSet.getDouble("conductivity"));
                    parameters.setPressure(resultSet.getDouble("pressure"));
                    parameters.setDensity(resultSet.getDouble("density"));
                    parameters.setLatitude(resultSet.getDouble("latitude"));
                    parameters.setLongitude(resultSet.getDouble("longitude"));
                    parameters.setOxygenConcentrationUnit(resultSet.getString("oxygenConcentrationUnit"));
                    parameters.setSalinity(resultSet.getDouble("salinity"));
                    parameters.setSimpleDepth(resultSet.getBoolean("simpleDepth"));
                    parameters.setSpeedOfSoundType(resultSet.getString("speedOfSoundType"));
                    parameters.setTemperature(resultSet.getDouble("temperature"));
                    parameters.setSpecificConductivityCoefficient(resultSet.getDouble("specCondCoeff"));
                    parameters.setOffsetFromUTC(resultSet.getDouble("offsetfromutc"));
                }
            }

            // Receives the Parameters that was just filled in, or null when no row matched.
            augmentParametersWithUTCDelta(parameters);
        } catch (final SQLException ignore) {
            // On any SQL error, the parent's selectParameters result replaces whatever was built
            // here.
            parameters = super.selectParameters();
        }
        return parameters;
    }
}
