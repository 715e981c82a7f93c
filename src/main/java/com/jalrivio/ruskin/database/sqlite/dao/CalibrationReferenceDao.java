/*
 * Manages calibration reference sources in the calibrationReference table and KW reference rows in
 * the pcalKwReference table. It also hands reference samples read from CSV files to
 * DataCalibrationReferenceDao. Sources enter through the insertSource overloads, which store a
 * lowercased type and a channel id, or through add for PcalSource lists, which derive the type
 * from channel and manufacturer and also record a sourceId. The read methods each open their own
 * connection, run one query and wrap any SQLException in RskFileException. getId looks rows up by
 * type and relies on the same lowercasing used at insert time.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.filereaders.CalibrationReferenceCSVFile;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.ICalibrationSourceDao;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.KwReference;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;
import org.apache.commons.csv.CSVRecord;

public class CalibrationReferenceDao extends RskDao implements ICalibrationSourceDao {

    private final DataCalibrationReferenceDao referenceDataDao;

    public CalibrationReferenceDao(
        ConnectionProvider connectionProvider,
        DataCalibrationReferenceDao referenceDataDao
    ) {
        super(connectionProvider);
        this.referenceDataDao = referenceDataDao;
    }

    @Override
    public void createTable() {
        String sql = "CREATE TABLE calibrationReference( "
                     + "id INTEGER PRIMARY KEY, "
                     + "sourceId INTEGER, "
                     + "type TEXT NOT NULL, "
                     + "name TEXT NOT NULL, "
                     + "channelId INTEGER )";

        executeSql(sql);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public int insertSource(String type, int channelId) {
        // The name column is NOT NULL, so an empty string is stored. sourceId is left unset, and
        // get and getPcalSources later read it back as 0. Locale.ROOT keeps the lowercasing
        // independent of the default locale.
        final String[] fields = {"type", "name", "channelId"};
        final Object[] values = {type.toLowerCase(Locale.ROOT), "", channelId};

        return insertIntoTable("calibrationReference", fields, values);
    }

    @Override
    public int insertSource(String type, String name, int channelId) {
        final String[] fields = {"type", "name", "channelId"};
        // The type is lowercased as in the other overload; the name is stored as given.
        final Object[] values = {type.toLowerCase(Locale.ROOT), name, channelId};

        return insertIntoTable("calibrationReference", fields, values);
    }

    /**
     * Returns the list size, counting each source once; the ids that add produces are discarded.
     */
    public int add(List<PcalSource> sources) {
        var count = 0;
        for (var source : sources) {
            this.add(source);
            count++;
        }
        return count;
    }

    /**
     * Counts the same way as add, but each reference becomes a row in pcalKwReference rather than
     * calibrationReference.
     */
    public int addKwReferences(List<KwReference> references) {
        var count = 0;
        for (var source : references) {
            this.add(source);
            count++;
        }
        return count;
    }

    /**
     * Compares the argument against the type column, lowercased the way insertSource stores it, so
     * getId("Paros") finds a row stored with type "paros".
     */
    public int getId(String name) {
        String sql = "SELECT id FROM calibrationReference WHERE type = ?";
        return getQueryRunner().fetchScalar(sql, name.toLowerCase(Locale.ROOT));
    }


    @SneakyThrows
    public List<KwReference> getKwReferences() {
        var sources = new ArrayList<KwReference>();
        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement("SELECT * FROM pcalKwReference");
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                sources.add(new KwReference(
                    rs.getInt("sourceId"),
                    rs.getString("serial"),
                    rs.getInt("pressure_rating"),
                    rs.getInt("temperature_channel"),
                    rs.getInt("pressure_channel"),
                    rs.getInt("tank_position"),
                    rs.getDouble("head"),
                    true
                ));
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return sources;
    }

    @SneakyThrows
    public List<CalibrationSource> get() {
        var sql = "SELECT * FROM calibrationReference";
        var sources = new ArrayList<CalibrationSource>();
        // The column check names the calibrationReference table the rows come from; when it
        // reports no channelId, every source gets channel -1.
        var hasChannelId = tableHasColumn("calibrationReference", "channelId");

        try (Connection con = getConnection();
                 PreparedStatement pstmt = con.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {

            while (rs.next()) {
                // JDBC column labels are case-insensitive, so "sourceID" reads the sourceId
                // column. A NULL sourceId, as left by insertSource, reads as 0.
                var source = new CalibrationSource(
                    rs.getInt("sourceID"),
                    rs.getString("name"),
                    hasChannelId ? rs.getInt("channelId") : -1
                );
                sources.add(source);
            }
          } catch (SQLException e) {
              LOG.error(String.format("Error retrieving Calibration Sources: %s", e));
            throw new RskFileException(e);
          }

          return sources;
    }

    @SneakyThrows
    public List<String> getTypes() {
        var sql = "SELECT type FROM calibrationReference";
        var sources = new ArrayList<String>();

        try (Connection con = getConnection();
                 PreparedStatement pstmt = con.prepareStatement(sql);
                 ResultSet rs = pstmt.executeQuery()) {

            while (rs.next()) {
                var source = rs.getString("type");
                sources.add(source);
            }
          } catch (SQLException e) {
              LOG.error(String.format("Error retrieving Calibration Sources names: %s", e));
            throw new RskFileException(e);
          }

          return sources;
    }

    @SneakyThrows
    public List<PcalSource> getPcalSources() {
        var sources = new ArrayList<PcalSource>();
        try (Connection connection = getConnection();
            PreparedStatement ps = connection.prepareStatement(
                "SELECT id, sourceId, name FROM calibrationReference");
            ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                sources.add(new PcalSource(rs.getInt("id"), rs.getInt("sourceId"), rs.getString("name")));
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return sources;
    }


    @Override
    public void insertSamples(
        int id,
        CalibrationReferenceCSVFile csvFile
    ) {
        // A null file or one with no records returns before referenceDataDao is called, so nothing
        // is written.
        if (csvFile == null || !(csvFile.getRecords().iterator().hasNext())) {
            return;
        }

        var samples = new ArrayList<ReferenceData>();
        var timestamps = new ArrayList<Long>();
        for (CSVRecord record : csvFile.getRecords()) {
            final var time = csvFile.getTime(record);
            // Only the first record for each time is kept: times 10, 10, 20 give two samples, at
            // 10 and 20, with the first record's value at 10.
            if (timestamps.contains(time)) {
                continue;
            }
            timestamps.add(time);
            // A value cell that is not a number makes Double.parseDouble throw
            // NumberFormatException. No sample from this file is then stored, because the batch is
            // handed over only after the loop.
            samples.add(new ReferenceData(time, Double.parseDouble(record.get(csvFile.getValueColumn()))));
        }
        referenceDataDao.add(samples, id);
    }

    private int add(PcalSource source) {
        // Derive a searchable reference type from the source's channel and manufacturer.
        String name = "mensor";
        // The Barometer channel wins over the manufacturer. Channel "Barometer" with manufacturer
        // "paros" gives "mensor_barometer"; any other channel with "paros" gives "paros";
        // everything else stays "mensor".
        if (source.getChannel().equals("Barometer")) {
            name = "mensor_barometer";
        } else if (source.getManufacturer().equals("paros")) {
            name = "paros";
        }

        String[] fields = {"sourceId", "type", "name"};
        // The derived string goes to the type column and getDBName to name, so getId matches on
        // the derived type.
        Object[] values = {source.getId(), name, source.getDBName()};

        return insertIntoTable("calibrationReference", fields, values);
    }

    private int add(KwReference source) {
        // Fields and values are paired by position, so the two arrays must stay in the same order.
        String[] fields = {"sourceId", "serial", "pressure_rating", "temperature_channel", "pressure_channel", "tank_position", "head"};
        Object[] values = {source.getId(), source.getSerial(), source.getPressureRating(), source.getTemperatureChannelIndex(), source.getPressureChannelIndex(), source.getTankPosition(), source.getHead()};

        return insertIntoTable("pcalKwReference", fields, values);
    }
}
