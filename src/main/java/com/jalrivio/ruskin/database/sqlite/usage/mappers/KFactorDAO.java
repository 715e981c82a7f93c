/*
 * MyBatis mapper for the kFactor table, which holds named values per part number along with
 * availability and default flags. Reads select rows by part, by part and availability, by part and
 * default, or all rows. Writes either insert a new row (skipped on a constraint clash) or update
 * the row with the same name and part. resetAvailability clears isAvailable on every row.
 */
package com.jalrivio.ruskin.database.sqlite.usage.mappers;

import com.jalrivio.ruskin.data.database.KFactor;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface KFactorDAO
{
    String GET_KFACTOR_BY_PART = "SELECT * FROM kFactor WHERE partNumber=#{partNumber}";
    String GET_KFACTOR_LIST = "SELECT * FROM kFactor";
    String GET_KFACTOR_DEFAULT = "SELECT * FROM kFactor WHERE partNumber=#{partNumber} and isDefault = true";
    String ADD_KFACTOR = "INSERT or REPLACE INTO kFactor " +
                         "(name, partNumber, value, comment, createdDate, isAvailable, isDefault) " +
                         "VALUES " +
                         "(#{name},#{part},#{value},#{comment},#{createdDate},#{isAvailable},#{isDefault})";
    String UPSERT_KFACTOR = "INSERT OR IGNORE INTO kFactor (name, partNumber, value, comment, createdDate, isAvailable, isDefault) " +
                            "VALUES (#{name},#{part},#{value},#{comment},#{createdDate},#{isAvailable},#{isDefault})";
    /**
     * The statement is applied to the row with the same name and part number, and "or ignore"
     * skips the rows that would break a constraint.
     */
    String UPDATE_KFACTOR = "UPDATE OR IGNORE kFactor " +
                            "SET name=#{name}, partNumber=#{part}, value=#{value}, comment=#{comment}, createdDate=#{createdDate}, isAvailable=#{isAvailable}, isDefault=#{isDefault} " +
                            "WHERE name=#{name} AND partNumber=#{part}";
    String GET_AVAILABLE_KFACTOR_BY_PART = "SELECT * FROM kFactor WHERE partNumber=#{partNumber} AND isAvailable = true";
    String RESET_AVAILABLE_KFACTOR = "UPDATE kFactor SET isAvailable = false";

    /**
     * The insert binds the KFactor property part, while the select queries bind the single
     * partNumber argument. An insert that would break a constraint is skipped without error.
     */
    @Insert(UPSERT_KFACTOR)
    void insertKFactor(KFactor kFactor);

    @Insert(UPDATE_KFACTOR)
    void updateKFactor(KFactor kFactor);

    @Select(GET_KFACTOR_BY_PART)
    List<KFactor> getKFactorsForPart(String partNumber) throws Exception;

    @Select(GET_AVAILABLE_KFACTOR_BY_PART)
    List<KFactor> getAvailableKFactor(String partNumber) throws Exception;

    @Select(GET_KFACTOR_LIST)
    List<KFactor> getAllKFactors() throws Exception;

    /**
     * Returns null when no default row exists for the part. Because the return type is a single
     * KFactor, MyBatis throws if more than one row matches.
     */
    @Select(GET_KFACTOR_DEFAULT)
    KFactor getDefaultKFactor(String partNumber) throws Exception;

    /**
     * Clears isAvailable on every row in the table. A row only counts as available again once
     * insertKFactor or updateKFactor writes isAvailable true for it.
     */
    @Update(RESET_AVAILABLE_KFACTOR)
    void resetAvailability();
}
