/*
 * MyBatis mapper for the ParosCalibration table, which stores one pressure calibration per serial:
 * date, pressure range and coefficients u0 through t5. Calibrations are written with insert or
 * replace, and read either for one serial or all at once.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;

public interface ParosCalibrationDAO {
    String GET_PAROS_CALIBRATION = "SELECT * FROM ParosCalibration WHERE serial=#{serial}";
    String GET_PAROS_CALIBRATION_LIST = "SELECT * FROM ParosCalibration";
    /**
     * With or replace, SQLite deletes any existing row that clashes on a unique constraint before
     * inserting. Repeated writes for the same key therefore replace the old row rather than fail.
     */
    String ADD_PAROS_CALIBRATION = "INSERT OR REPLACE INTO ParosCalibration " +
            "(serial, calibrationDate, pressureRange, u0, y1, y2, y3, c1, c2, c3, d1, d2, t1, t2, t3, t4, t5) " +
            "VALUES " +
            "(#{serial},#{calibrationDate},#{pressureRange},#{u0},#{y1},#{y2},#{y3},#{c1},#{c2},#{c3},#{d1},#{d2},#{t1},#{t2},#{t3},#{t4},#{t5})";

    @Insert(ADD_PAROS_CALIBRATION)
    void doCreateCalibration(ParosCalibration calibration);

    @Select(GET_PAROS_CALIBRATION)
    ParosCalibration getParosCalibration(String serial) throws Exception;

    @Select(GET_PAROS_CALIBRATION_LIST)
    List<ParosCalibration> getParosCalibrationList() throws Exception;
}
