/*
 * Adds, lists and marks as synched instrument events through MyBatis mappers chosen at run time.
 * Each call opens its own session from SqliteSession and gets the mapper for the given DAO
 * interface. It then finds the DAO method by name through reflection, so a DAO passed in must
 * declare doCreateUsage, getAllUnsynched or doSetSynched. Reflection failures are logged and not
 * thrown, while errors from opening, mapping or committing the session propagate to the caller.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.database.sqlite.usage.mappers.InstrumentEventBaseDAO;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class InstrumentEventBO {

    private static final Logger LOG = Logger.getLogger(InstrumentEventBO.class);
    
    public static void addInstrumentEvent(InstrumentEvent te, Class<? extends InstrumentEventBaseDAO> clazzDAO) throws Exception {
        Class<?> clazz = te.getClass();
        
        try (
                SqlSession session = SqliteSession.get();
        ) {
            InstrumentEventBaseDAO baseDAO = session.getMapper(clazzDAO);
            try {
                // getMethod matches parameter types exactly, so the DAO must declare doCreateUsage
                // taking the event's runtime class, not a superclass. Otherwise
                // NoSuchMethodException is logged and no row is inserted.
                Method createUsage = clazzDAO.getMethod("doCreateUsage", clazz);                    
                createUsage.invoke(baseDAO, te);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                // InvocationTargetException wraps the mapper's own exception, so the cause's
                // message is logged when there is one.
                LOG.error("Failed to add InstrumentEvent to database (" + (e.getCause() != null ? e.getCause() : e).getMessage() + ")");
            }
            // The commit runs even after a logged failure.
            session.commit();
        }
    }
    
    public static List<InstrumentEvent> getInstrumentEvents(Class<? extends InstrumentEvent> clazz, Class<? extends InstrumentEventBaseDAO> clazzDAO) throws Exception {
        try (
                SqlSession session = SqliteSession.get();
        ) {
            InstrumentEventBaseDAO baseDAO = session.getMapper(clazzDAO);
            List<InstrumentEvent> ieList = null;
            try {
                Method getAllUnsynched = clazzDAO.getMethod("getAllUnsynched");                    
                // The mapper's result is cast unchecked to a list of InstrumentEvent.
                ieList = (List<InstrumentEvent>)getAllUnsynched.invoke(baseDAO);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                LOG.error("Error retrieving unsynched InstrumentEvent (" + (e.getCause() != null ? e.getCause() : e).getMessage() + ")", e);
            }
            // Returns null when the lookup or the call failed, and otherwise the mapper's list.
            return ieList;
        }
    }
    
    public static void setSynched(InstrumentEvent ie, Class<? extends InstrumentEventBaseDAO> clazzDAO) throws Exception {
        Class<?> clazz = ie.getClass();
        
        try (
                SqlSession session = SqliteSession.get();
        ) {
            InstrumentEventBaseDAO baseDAO = session.getMapper(clazzDAO);
            try {
                // Uses the same exact-type lookup as addInstrumentEvent, here for doSetSynched.
                Method setSynched = clazzDAO.getMethod("doSetSynched", clazz);                    
                setSynched.invoke(baseDAO, ie);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                LOG.error("Failed to set InstrumentEvent as synched (" + (e.getCause() != null ? e.getCause() : e).getMessage() + ")");
            }
            session.commit();
        }
    }
    
}
