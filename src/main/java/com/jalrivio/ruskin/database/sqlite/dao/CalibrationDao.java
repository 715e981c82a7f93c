/*
 * Stores calibrations as rows of the calibration table, with their coefficients kept as key/value
 * text rows in the coefficient table and linked by calibration id. insert finds the instrument
 * channel row through InstrumentChannelDao by channel order, writes the calibration row, then
 * batch-writes coefficient rows whose keys are a naming prefix plus a zero-based index, with
 * optional "offset" and "slope" rows. selectCalibrations joins calibration to instrumentChannel,
 * loads each calibration's coefficients into a sorted map, detects the naming scheme from those
 * keys, and rebuilds the core, correction and dependent-channel arrays. The update methods only
 * rewrite values of coefficient rows that already exist, matched by channel order and key.
 * Timestamps are stored in logger time and turned back into epoch time on read.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.ICalibrationDao;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class CalibrationDao extends RskDao implements ICalibrationDao {

  /**
   * Maps an (instrumentId, channelOrder) pair to the instrumentChannel row id that a calibration
   * row points to.
   */
  private final InstrumentChannelDao instrumentChannelDao;

  public CalibrationDao(ConnectionProvider connectionProvider) {
    super(connectionProvider);
    instrumentChannelDao = new InstrumentChannelDao(connectionProvider);
  }

  @Override
  public void createTable() {
    // The timestamp column holds logger time, since insert applies epochToLogger and
    // selectCalibrations applies loggerToEpoch; coefficients are not columns here but rows of the
    // coefficient table.
    executeSql("CREATE TABLE calibration ( id INTEGER PRIMARY KEY, instrumentChannelId INTEGER,"
        + " type TEXT, timestamp long, equation TEXT )");
  }

  /**
   * Returns -1 and writes nothing when no channel row with an id above zero exists for the
   * calibration's channel order; otherwise returns the generated calibration id.
   */
  public int insert(int instrumentId, Calibration calibration) {
    if (!isChannelInitialized(instrumentId, calibration)) {
      return -1;
    }
    int calibrationId = getQueryRunner().insert(
        "INSERT INTO calibration ( instrumentChannelId, type, timestamp, equation) VALUES(?, ?, ?, ?)",
        getInstrumentChannelId(instrumentId, calibration), calibration.getType(),
        epochToLogger(calibration.getTstamp()), calibration.getEquation());
    // Coefficient rows carry the generated calibration id, so they can only be written after the
    // calibration row exists.
    insertCoefficients(calibrationId, calibration);
    return calibrationId;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  /**
   * Only instrumentId filters the query; serialId is just copied into every Calibration built. An
   * instrument with no matching rows yields an empty list.
   */
  public List<Calibration> selectCalibrations(int instrumentId, int serialId) {
    List<Calibration> calibrations = new ArrayList<>();
    final String query = "SELECT calibration.id, calibration.type, calibration.timestamp, "
        + "calibration.equation, instrumentChannel.channelOrder FROM calibration, "
        + "instrumentChannel WHERE instrumentId = ? AND calibration.instrumentChannelId = "
        + "instrumentChannel.id";
    try (Connection c = getConnection();
        PreparedStatement ps = c.prepareStatement(query)) {
      ps.setInt(1, instrumentId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          final int id = rs.getInt("id");
          final String type = rs.getString("type");
          final long tstamp = loggerToEpoch(rs.getLong("timestamp"));
          final String equation = rs.getString("equation");
          final int channelOrder = rs.getInt("channelOrder");

          final SortedMap<String, String> coefficients = selectCoefficients(id);

          // The naming is detected from whichever keys are present and kept on the Calibration, so
          // a later insert of the same object writes keys with the same prefixes.
          final CoefficientNaming naming = CoefficientNaming.detect(coefficients);

          final ArrayList<Double> coefficientList =
              populateCoefficients(naming.prefix(CoefficientGroup.CORE), coefficients);
          final ArrayList<Double> xCoefficientList =
              populateCoefficients(naming.prefix(CoefficientGroup.CORRECTION), coefficients);
          final ArrayList<Integer> nCoefficientList =
              populateCorrectionChannelIndices(naming.prefix(CoefficientGroup.DEPENDENT_CHANNEL), coefficients);
          // Offset and slope are optional keys; a missing one becomes NaN here.
          final Double userOffset =
              coefficients.containsKey("offset") ? Double.parseDouble(coefficients.get("offset")) : Double.NaN;
          final Double userSlope =
              coefficients.containsKey("slope") ? Double.parseDouble(coefficients.get("slope")) : Double.NaN;
          //convert calibration coefficient lists to array
          final double[] ccoefficients = coefficientList.stream().mapToDouble((Double i) -> i).toArray();
          final double[] xcoefficients = xCoefficientList.stream().mapToDouble((Double i) -> i).toArray();
          final int[] ncoefficients = nCoefficientList.stream().mapToInt((Integer i) -> i).toArray();

          // Each Calibration gets only the core coefficients; correction data is attached
          // separately below.
          Calibration calibration = new Calibration(id, channelOrder, serialId, type, tstamp,
              ccoefficients, equation);
          calibration.setCoefficientNaming(naming);

          // A CorrectionCalibration is attached only when at least one correction coefficient or
          // dependent-channel index was found; otherwise none is set.
          if (!xCoefficientList.isEmpty() || !nCoefficientList.isEmpty()) {
            CorrectionCalibration corCalibration =
                new CorrectionCalibration(id, xcoefficients, ncoefficients, equation);
            calibration.setCorrectionCalibration(corCalibration);
          }
          // Both values must be present to be applied, so a stored offset without a slope is
          // dropped on read.
          if (!Double.isNaN(userOffset) && !Double.isNaN(userSlope)) {
            calibration.setOffset(userOffset);
            calibration.setSlope(userSlope);
          }

          calibrations.add(calibration);
          coefficientList.clear();
          xCoefficientList.clear();
          nCoefficientList.clear();
        }
      }
    } catch (SQLException e) {
      // SQLException is wrapped in RskFileException, which this method throws without declaring
      // it.
      throw new RskFileException(e);
    }
    return calibrations;
  }

  @Override
  public void updateCalibration(IL2Calibration calibration) {
    updateCoreCoefficients(calibration);
    updateCorrectionCoefficients(calibration);
    updateCorrectionChannelIndices(calibration);
  }

  @Override
  public void updateCoreCoefficients(IL2Calibration calibration) {
    // The prefix comes from the calibration's own naming, so it must match the prefix used when
    // the rows were inserted or no row is matched.
    updateCoefficients(
        calibration.getCoreCoefficients(),
        calibration.getChannelIndex(),
        IGen4Calibration.namingOf(calibration).prefix(CoefficientGroup.CORE)
    );
  }

  @Override
  public void updateCorrectionChannelIndices(IL2Calibration calibration) {
    updateCoefficients(
        calibration.getCorrectionChannelIndices(),
        calibration.getChannelIndex(),
        IGen4Calibration.namingOf(calibration).prefix(CoefficientGroup.DEPENDENT_CHANNEL)
    );
  }

  @Override
  public void updateCorrectionCoefficients(IL2Calibration calibration) {
    updateCoefficients(
        calibration.getCorrectionCoefficients(),
        calibration.getChannelIndex(),
        IGen4Calibration.namingOf(calibration).prefix(CoefficientGroup.CORRECTION)
    );
  }

  /**
   * An id of zero or less from the channel lookup is treated as a missing channel.
   */
  private boolean isChannelInitialized(int instrumentId, Calibration calibration) {
    if (instrumentChannelDao.getInstrumentChannelId(instrumentId, calibration.getChannelOrder()) > 0) {
      return true;
    }
    return false;
  }

  private int getInstrumentChannelId(int instrumentId, Calibration calibration) {
    return instrumentChannelDao.getInstrumentChannelId(instrumentId, calibration.getChannelOrder());
  }

  /**
   * Each group is numbered from 0 on its own, so the keys match what populateCoefficients reads
   * back. Values are stored as text via toString. Null or empty arrays add no rows, and a missing
   * CorrectionCalibration skips both correction groups.
   */
  private void insertCoefficients(int calibrationId, Calibration calibration) {

    final String query = "INSERT INTO coefficient "
        + "(calibrationId, key, value) VALUES(?, ?, ?)";

    String corePrefix = calibration.getCoefficientNaming().prefix(CoefficientGroup.CORE);
    String correctionPrefix = calibration.getCoefficientNaming().prefix(CoefficientGroup.CORRECTION);
    String dependentPrefix = calibration.getCoefficientNaming().prefix(CoefficientGroup.DEPENDENT_CHANNEL);
    try (Connection c = getConnection();
        PreparedStatement ps = c.prepareStatement(query)) {
      int c1 = 0;
      int c2 = 0;
      int c3 = 0;
      // The null check is needed because a for-each over a null array throws a
      // NullPointerException.
      if (calibration.getCoreCoefficients() != null && calibration.getCoreCoefficients().length > 0) {
        for (Double coef : calibration.getCoreCoefficients()) {
          ps.setInt(1, calibrationId);
          ps.setString(2, corePrefix + (c1++));
          ps.setString(3, coef.toString());
          ps.addBatch();
        }
      }

      if (calibration.getCorrectionCalibration() != null) {
        if (calibration.getCorrectionCalibration().getCorrectionCoefficients() != null &&
            calibration.getCorrectionCalibration().getCorrectionCoefficients().length > 0) {
          for (Double correctionCoefficients : calibration.getCorrectionCalibration()
              .getCorrectionCoefficients()) {
            ps.setInt(1, calibrationId);
            ps.setString(2, correctionPrefix + (c2++));
            ps.setString(3, correctionCoefficients.toString());
            ps.addBatch();
          }
        }
        if (calibration.getCorrectionCalibration().getCorrectionChannels() != null &&
            calibration.getCorrectionCalibration().getCorrectionChannels().length > 0) {
          for (Integer correctionChannels : calibration.getCorrectionCalibration()
              .getCorrectionChannels()) {
            ps.setInt(1, calibrationId);
            ps.setString(2, dependentPrefix + (c3++));
            ps.setString(3, correctionChannels.toString());
            ps.addBatch();
          }
        }
      }

      // Offset and slope are written independently, although selectCalibrations applies them only
      // as a pair.
      if (!Double.isNaN(calibration.getOffset())) {
        ps.setInt(1, calibrationId);
        ps.setString(2, "offset");
        ps.setString(3, String.valueOf(calibration.getOffset()));
        ps.addBatch();
      }

      if (!Double.isNaN(calibration.getSlope())) {
        ps.setInt(1, calibrationId);
        ps.setString(2, "slope");
        ps.setString(3, String.valueOf(calibration.getSlope()));
        ps.addBatch();
      }

      // All rows go out in one batch on the same connection; with nothing added, the batch is
      // empty.
      ps.executeBatch();
    } catch (SQLException e) {
      throw new RskFileException(e);
    }
  }

  /**
   * Looks keys up by index rather than walking the map, because a TreeMap orders keys as text,
   * placing prefix10 before prefix2. Reading stops at the first missing index, so stored keys P0,
   * P1 and P3 give a list of two values and P3 is skipped.
   */
  private ArrayList<Double> populateCoefficients(String coeficientType, SortedMap<String, String> coefficients) {
    final ArrayList<Double> coefficientList = new ArrayList();
    //Guaranties that the coefficients are loaded in the correct numeric order
    int c = 0;
    while (coefficients.containsKey(coeficientType + c)) {
      coefficientList.add(Double.parseDouble(coefficients.get(coeficientType + c++)));
    }
    return coefficientList;
  }

  /**
   * Same index-by-index read as populateCoefficients, but each value is parsed as an int, so a
   * text such as "2.0" throws NumberFormatException.
   */
  private ArrayList<Integer> populateCorrectionChannelIndices(String coeficientType,
      SortedMap<String, String> coefficients) {
    final ArrayList<Integer> coefficientList = new ArrayList();
    //Guaranties that the coefficients are loaded in the correct numeric order
    int c = 0;
    while (coefficients.containsKey(coeficientType + c)) {
      coefficientList.add(Integer.parseInt(coefficients.get(coeficientType + c++)));
    }
    return coefficientList;
  }

  /**
   * If a calibration has the same key twice, the row read last replaces the earlier value in the
   * map.
   */
  private SortedMap<String, String> selectCoefficients(int calibrationId) {
    SortedMap<String, String> map = new TreeMap<>();
    final String query = "SELECT * FROM coefficient WHERE calibrationId = ?";
    try (Connection c = getConnection();
        PreparedStatement ps = c.prepareStatement(query)) {
      ps.setInt(1, calibrationId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String key = rs.getString("key");
          String value = rs.getString("value");
          map.put(key, value);
        }
      }
    } catch (SQLException e) {
      throw new RskFileException(e);
    }
    return map;
  }

  /**
   * The subquery matches every calibration whose instrument channel has this order, across all
   * instruments in the file. When no row has the key, the update changes nothing and no error is
   * raised.
   */
  private void setCoefficient(String coefficient, int channelIndex, String coeficientType,
      int coeficientIndex) {
    String valueString = coefficient;
    // The calibration is found through the instrument channel at this channel index, since its id
    // need not equal the index. The value is stored as text, as insertCoefficients stores it.
    String baseSql = "UPDATE coefficient SET value = ? "
        + "WHERE calibrationId IN (SELECT calibration.id FROM calibration, instrumentChannel "
        + "WHERE calibration.instrumentChannelId = instrumentChannel.id AND instrumentChannel.channelOrder = ?) "
        + "AND key = ?";
    getQueryRunner().execute(baseSql, valueString, channelIndex, coeficientType + coeficientIndex);
  }

  /**
   * The array position becomes the key suffix, so element 2 with prefix P updates key P2; a value
   * of 1.5 is written as the text "1.5".
   */
  private void updateCoefficients(double[] coefficients, int channelIndex, String coeficientType) {
    for (int i = 0; i < coefficients.length; i++) {
      setCoefficient(String.valueOf(coefficients[i]), channelIndex, coeficientType, i);
    }
  }

  private void updateCoefficients(int[] coefficients, int channelIndex, String coeficientType) {
    for (int i = 0; i < coefficients.length; i++) {
      setCoefficient(String.valueOf(coefficients[i]), channelIndex, coeficientType, i);
    }
  }

  /**
   * Deletes rows from the five calibration-related tables, including coefficients, while keeping
   * the tables themselves.
   */
  public void clearAll() {
    deleteAllEntries("calibration");
    deleteAllEntries("calibrationParos");
    deleteAllEntries("calibrationReference");
    deleteAllEntries("dataCalibrationReference");
    deleteAllEntries("coefficient");
  }

  /**
   * Empties the factory calibration tables; calibrationReference and dataCalibrationReference are
   * also cleared by clearAll.
   */
  public void clearAllFactoryTables() {
    deleteAllEntries("regionPlateau");
    deleteAllEntries("regionCal");
    deleteAllEntries("region");
    deleteAllEntries("caldata");
    deleteAllEntries("calsource");
    deleteAllEntries("calibrationReference");
    deleteAllEntries("dataCalibrationReference");
    deleteAllEntries("pcalKwReference");
  }

  /**
   * The connection must already have a database attached as targetDb, and SELECT * relies on both
   * calibration tables having the same column order. Returns whatever executeSql reports.
   */
  public int exportToAttachedDb() {
    return executeSql("INSERT INTO targetDb.calibration SELECT * FROM calibration");
  }
}
