/*
 * Reads and writes K-factor rows through the KFactorDAO mapper, each call in its own SQLite
 * session. Most failures are logged and not thrown. List queries fall back to an empty list, and
 * the default lookup falls back to a new KFactor. addKFactor and resetAvailability commit their
 * changes, while the readers only query.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.KFactorDAO;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class KFactorBO {

    private static final Logger LOG = Logger.getLogger(KFactorBO.class);

    /**
     * Insert is tried first, then update on the same object. If insert throws, update is skipped
     * and the error is logged, and the commit still runs.
     */
    public static void addKFactor(KFactor kFactor) {
        try (SqlSession session = SqliteSession.get()) {
            KFactorDAO baseDAO = session.getMapper(KFactorDAO.class);
            try {
                baseDAO.insertKFactor(kFactor);
                baseDAO.updateKFactor(kFactor);
            } catch (Exception e) {
                LOG.error("Error adding KFactor (" + e.getMessage() + ")", e);
            }
            session.commit();
        } catch (Exception e) {
            LOG.error("Error adding KFactor (" + e.getMessage() + ")", e);
        }
    }
    /**
     * An empty list is returned both when there are no rows and when a failure was logged.
     */
    public static List<KFactor> getAllKFactors() {
        try (SqlSession session = SqliteSession.get()) {
            KFactorDAO baseDAO = session.getMapper(KFactorDAO.class);
            return baseDAO.getAllKFactors();
        } catch (Exception e) {
            LOG.error("Error retrieving KFactor list (" + e.getMessage() + ")", e);
        }
        return new ArrayList<>();
    }

    /**
     * Works like the no-argument form, but limits rows to the given part number through
     * getKFactorsForPart.
     */
    public static List<KFactor> getAllKFactors(String partNumber) {
        try (SqlSession session = SqliteSession.get()) {
            KFactorDAO baseDAO = session.getMapper(KFactorDAO.class);
            return baseDAO.getKFactorsForPart(partNumber);
        } catch (Exception e) {
            LOG.error("Error retrieving KFactor list (" + e.getMessage() + ")", e);
        }
        return new ArrayList<>();
    }

    /**
     * Only the mapper call is guarded, so an exception while opening or closing the session passes
     * out of the method.
     */
    public static List<KFactor> getAvailableKFactors(String partNumber) throws DatabaseException {
        try (SqlSession session = SqliteSession.get()) {
            KFactorDAO baseDAO = session.getMapper(KFactorDAO.class);
            try {
                return baseDAO.getAvailableKFactor(partNumber);
            } catch (Exception e) {
                LOG.error("Error retrieving KFactor list (" + e.getMessage() + ")", e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * A failed lookup returns a freshly constructed KFactor instead of null. On success the
     * mapper's result is returned as is.
     */
    public static KFactor getDefaultKFactor(String partNumber) throws DatabaseException {
        try (SqlSession session = SqliteSession.get()) {
            KFactorDAO baseDAO = session.getMapper(KFactorDAO.class);
            try {
                return baseDAO.getDefaultKFactor(partNumber);
            } catch (Exception e) {
                LOG.error("Error retrieving KFactor list (" + e.getMessage() + ")", e);
            }
        }
        return new KFactor();
    }

    /**
     * The change is committed before the session closes.
     */
    public static void resetAvailability() {
        try (SqlSession session = SqliteSession.get()) {
            KFactorDAO baseDAO = session.getMapper(KFactorDAO.class);
            // Any failure here or in the commit is logged and swallowed, so the caller gets no
            // signal.
            baseDAO.resetAvailability();
            session.commit();
        } catch (Exception e) {
            LOG.error("Error retrieving KFactor list (" + e.getMessage() + ")", e);
        }
    }

}
