package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.SensorCalibration;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;

/**
 * The DAO interface class to access sensor calibration data from the local database
 *
 * Each method has the appropriate annotations to identify the SQL statement to execute via JDBC
 */
public interface SensorCalibrationDAO {

  /**
   * INSERT OR REPLACE means a second row with the same unique key as an existing one overwrites it
   * rather than failing, so re-adding a calibration updates it in place.
   */
  String ADD_SENSOR_CALIBRATION = "INSERT OR REPLACE INTO SensorCalibration (serial, channelType, channelIndex, calibrationDate, c0, c1, c2, c3, c4, c5, c6, c7) VALUES (#{serial},#{channelType},#{channelIndex},#{calibrationDate},#{c0},#{c1},#{c2},#{c3},#{c4},#{c5},#{c6},#{c7})";
  /**
   * The positional names param1 and param2 bind to serial and channelIndex in argument order, so
   * the method parameters must keep that order.
   */
  String GET_SENSOR_CALIBRATION = "SELECT serial, channelType, channelIndex, calibrationDate, c0, c1, c2, c3, c4, c5, c6, c7 FROM SensorCalibration WHERE serial=#{param1} and channelIndex=#{param2}";
  String GET_SENSOR_SYSTEM = "SELECT serial, channelType, channelIndex, calibrationDate, c0, c1, c2, c3, c4, c5, c6, c7 FROM SensorCalibration WHERE serial=#{param1}";

  @Insert(ADD_SENSOR_CALIBRATION)
  void addSensorCalibration(SensorCalibration sensor) throws Exception;

  @Select(GET_SENSOR_CALIBRATION)
  SensorCalibration getSensorCalibration(String serial, int channelIndex) throws Exception;

  /**
   * Returns every stored channel for the serial, and an empty list when none is stored.
   */
  @Select(GET_SENSOR_SYSTEM)
  List<SensorCalibration> getSensorCalibrationList(String serial);

}
