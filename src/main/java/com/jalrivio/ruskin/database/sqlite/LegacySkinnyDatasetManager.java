/*
 * Manages a SQLite "skinny" dataset file on top of the v2.18.2 dataset manager, bound to one file
 * path. Setup creates any missing tables for the given channels, then registers a deployment named
 * after the file name and links it to a dataset row, storing the resulting dataset ID in inherited
 * state. The read methods rebuild a download header from ordered chunk rows and load the first
 * instrument row. SQL errors in these methods are logged and turned into a null result or the
 * current dataset ID instead of being thrown.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class LegacySkinnyDatasetManager extends SQLiteDatasetManager_v2_18_2 implements SkinnyFile {

    private static final Logger LOG = Logger.getLogger(LegacySkinnyDatasetManager.class);

    /**
     * Raw filename given at construction; the deployment name is derived from it, so it must be
     * set before any deployment method runs.
     */
    private String datasource;

    /**
     * Static entry point returning the manager typed as the SkinnyFile interface.
     */
    public static SkinnyFile open(String filename, DBInfo dbinfo) {

        return new LegacySkinnyDatasetManager(filename, dbinfo);

    }

    public LegacySkinnyDatasetManager(String filename, DBInfo dbinfo) {

        this.datasource = filename;

        initialize(filename, dbinfo);

        setDatasource(filename);

        setVersion(dbinfo.getVersion());

    }

    public void createWeatherStationSchema(int[] channels) {

        createMissingTables(channels);

    }

    /**
     * Drops fourteen tables, including deployments, so a later retrieveDeploymentID call returns
     * without doing anything.
     */
    @Override
    public void dropNonEssentialTables() {

        dropTable("appSettings");

        dropTable("deployments");

        dropTable("datasetDeployments");

        dropTable("data");

        dropTable("channels");

        dropTable("instrumentChannels");

        dropTable("ranging");

        dropTable("calibrations");

        dropTable("coefficients");

        dropTable("deploymentCalibrations");

        dropTable("region");

        dropTable("events");

        dropTable("instruments");

        dropTable("schedules");

    }

    /**
     * Keeps only the last path element, so "/data/run.rsk" yields the deployment name "run.rsk".
     */
    private String getDeploymentNameFromDataSource(){

        return Path.of(datasource).getFileName().toString();

    }

    @Override
    public void initializeDeployment(int[] channels) {

        createMissingTables(channels);

        // Tables must exist before the deployment insert, which is why createMissingTables runs
        // first.
        setDatasetID(insertDatasetDeployment(getDeploymentNameFromDataSource(), "", true));

    }

    public void retrieveDeploymentID() {

        // Without a deployments table the dataset ID is left as it was.
        if(!tableExists("deployments"))
            return;

        int deploymentID =  selectDeploymentID(getDeploymentNameFromDataSource());

        // A result of -1 means no deployment with this name was found, so a new deployment and
        // dataset are inserted; otherwise the existing dataset ID is looked up by the same name.
        if(deploymentID == -1) setDatasetID(insertDatasetDeployment(getDeploymentNameFromDataSource(), "", true));
        else setDatasetID(selectDatasetID(getDeploymentNameFromDataSource()));

    }

    @Override
    @SneakyThrows
    public ChunkData selectDownloadHeader(int datasetID) {

        // Returns null, not an empty chunk, when the file has no header table.
        if(!tableExists("downloadsheader"))
            return null;

        ChunkData chunkData = null;

        try {

            int offset;
            int part;
            byte[] data;

            try (Connection connection = getConnection()) {

                try (PreparedStatement preparedStatement = connection.prepareStatement(

                        "SELECT * FROM downloadsheader ORDER BY part")) {

                    try (ResultSet resultSet = preparedStatement.executeQuery()) {

                        data = new byte[0];
                        offset = 0;
                        part = 0;

                        // Only the first row, the lowest part, supplies part and offset; later
                        // rows add only their bytes. For parts 0, 1 and 2 holding 10 bytes each,
                        // the result has part 0, part 0's offset and 30 bytes.
                        if (resultSet.next()) {

                            part = resultSet.getInt("part");
                            offset = resultSet.getInt("offset");
                            data = resultSet.getBytes("data");

                        }

                        while (resultSet.next()) {

                            byte[] chunk = resultSet.getBytes("data");

                            data = ByteUtils.concatenate(data, chunk);

                        }

                        // No rows, or rows whose data joins to zero bytes, gives null.
                        if (data.length > 0) {

                            chunkData = new ChunkData(part, offset, data);

                        }

                    }

                }

            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return chunkData;
    }

    @Override
    @SneakyThrows
    public Instrument selectInstrument() {

        Instrument i = null;

        // Ordering by rowId takes the earliest stored instrument row.
        final String instrumentQuery = "SELECT * FROM instruments order by rowId asc limit 1";

        // Checked before querying so that files whose instruments table lacks partNumber still
        // load, with the part left unset.
        boolean partNumberExists = tableHasColumn("instruments", "partNumber");

        try {

            try (Connection connection = getConnection()) {

                try (PreparedStatement preparedStatement = connection.prepareStatement(instrumentQuery)) {

                    try (ResultSet rs = preparedStatement.executeQuery()) {

                        while (rs.next()) {

                            i = new Instrument();

                            i.setId(rs.getInt("instrumentID"));

                            // Also stores the ID in the inherited instrumentID field as a side
                            // effect.
                            instrumentID = i.getId();

                            i.setSerial(rs.getInt("serialID"));

                            i.setModel(rs.getString("model"));

                            // The stored double is formatted with three decimals in Locale.ROOT so
                            // the separator is always a dot; 1.1 becomes "1.100".
                            i.setFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", rs.getDouble("firmwareVersion"))));

                            i.setFirmwareType(rs.getInt("firmwareType"));

                            if (partNumberExists) {

                                i.setPart(rs.getString("partNumber"));

                            }

                            break;

                        }
                    }

                }

            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return i;

    }

    @SneakyThrows
    protected int insertDatasetDeployment(String deployment, String comments, boolean defaultDeployment) {

        try {
            
            // A null comment is stored as an empty string.
            String c = comments == null ? "": comments;

            final String datasetDeploymentLink;

            String deploymentQuery;

            // The default deployment inserts an explicit ID from getDeploymentID; otherwise the
            // database assigns the deployment ID.
            if(defaultDeployment) {

                deploymentQuery = "INSERT INTO DEPLOYMENTS(comment, name, deploymentID) VALUES(?, ?, ?)";

                datasetDeploymentLink = "INSERT INTO DATASETDEPLOYMENTS(datasetID, deploymentID) VALUES(?, ?)";

            } else {

                deploymentQuery = "INSERT INTO DEPLOYMENTS(comment, name) VALUES(?, ?)";

                datasetDeploymentLink = "INSERT INTO DATASETDEPLOYMENTS(datasetID, deploymentID) VALUES(?, ?)";

            }

            // The deployment insert is skipped only when the deployments table holds exactly one
            // row.
            boolean deploymentLinkExists = getQueryRunner().fetchScalar(

                    String.format("SELECT COUNT(*) FROM deployments")) == 1;

            if (!deploymentLinkExists) {

                try (Connection connection = getConnection()) {

                    try (PreparedStatement preparedStatement = connection.prepareStatement(deploymentQuery)) {

                        preparedStatement.setString(1, c);

                        preparedStatement.setString(2, deployment);

                        if(defaultDeployment) preparedStatement.setInt(3, getDeploymentID());

                        preparedStatement.executeUpdate();

                    }

                }

            }

            try (Connection connection = getConnection()) {

                // Inserts a new dataset row on every call, then reloads the dataset ID by looking
                // up that name.
                try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO DATASETS(name) VALUES(?)")) {

                    preparedStatement.setString(1, deployment);

                    preparedStatement.executeUpdate();

                    setDatasetID(selectDatasetID(deployment));
                }

            }

            // The link is looked up by the current dataset ID, and it is skipped only when exactly
            // one such row exists.
            boolean datasetDeploymentLinkExists = getQueryRunner().fetchScalar(

                    String.format(Locale.ROOT, "SELECT COUNT(*) FROM datasetDeployments WHERE datasetID = %d", getDatasetID())) == 1;

            if (!datasetDeploymentLinkExists) {

                try (Connection connection = getConnection()) {

                    try (PreparedStatement preparedStatement = connection.prepareStatement(datasetDeploymentLink)) {

                        preparedStatement.setInt(1, getDatasetID());

                        // The link uses getDeploymentID, not a value read back from the deployment
                        // insert.
                        preparedStatement.setInt(2, getDeploymentID());

                        preparedStatement.executeUpdate();

                    }

                }

            }

        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }

        // Returns the current dataset ID even when an SQLException was logged, so a failed insert
        // can return the previous ID.
        return getDatasetID();

    }

}
