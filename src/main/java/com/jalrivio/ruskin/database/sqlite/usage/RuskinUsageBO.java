/*
 * Reflective data-access helpers for usage records. Each method opens a SqliteSession in
 * try-with-resources, asks MyBatis for a mapper of the given DAO interface, and looks up and
 * invokes one fixed method name on it: doCreateUsage, getAllUnsynched or doSetSynched. Reflection
 * failures are logged and not rethrown. The two writers still commit afterwards, and the reader
 * returns null.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.database.sqlite.usage.mappers.RuskinUsageBaseDAO;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class RuskinUsageBO {
	private static final Logger LOG = Logger.getLogger(RuskinUsageBO.class);

	public static void addRuskinUsage(RuskinUsage te, Class<? extends RuskinUsageBaseDAO> clazzDAO) throws Exception {
		Class<?> clazz = te.getClass();

		try (SqlSession session = SqliteSession.get()) {
			try {
				RuskinUsageBaseDAO baseDAO = session.getMapper(clazzDAO);				
				// The lookup uses the record's exact runtime class as the parameter type, so the
				// DAO must declare doCreateUsage taking that concrete subclass; a method taking
				// only RuskinUsage would not be found.
				Method method = clazzDAO.getMethod("doCreateUsage", clazz);
				method.invoke(baseDAO, te);
			} catch (NoSuchMethodException e) {
				LOG.error("Failed to add RuskinUsage to database (" + e.getCause().getMessage() + ")");
			} catch (SecurityException e) {
				LOG.error("Failed to add RuskinUsage to database (" + e.getCause().getMessage() + ")");
			} catch (IllegalAccessException e) {
				LOG.error("Failed to add RuskinUsage to database (" + e.getCause().getMessage() + ")");
			} catch (InvocationTargetException e) {
				LOG.error("Failed to add RuskinUsage to database (" + e.getCause().getMessage() + ")");
			} catch (IllegalArgumentException e) {
				LOG.error("Failed to add RuskinUsage to database (" + e.getCause().getMessage() + ")");
			}
			
			// This commit runs even after a logged failure, because the catches do not leave the
			// try-with-resources block.
			session.commit();
		}
	}

	/**
	 * Returns whatever the DAO's no-argument getAllUnsynched returns. The result is null when the
	 * lookup or the invocation fails.
	 */
	public static List<? extends RuskinUsage> getRuskinUsages(Class<? extends RuskinUsage> clazz, Class<? extends RuskinUsageBaseDAO> clazzDAO) throws Exception {
		try (SqlSession session = SqliteSession.get()) {
			List<? extends RuskinUsage> bList = null;
			try {
				RuskinUsageBaseDAO baseDAO = session.getMapper(clazzDAO);
				String methodName = "getAllUnsynched";			
				Method method = clazzDAO.getMethod(methodName);
				// The cast is unchecked; the element type depends entirely on what the mapper
				// returns.
				bList = (List<? extends RuskinUsage>) method.invoke(baseDAO);
			} catch (NoSuchMethodException e) {
				LOG.error("Error retrieving unsynched RuskinUsage (" + e.getCause().getMessage() + ")");
			} catch (SecurityException e) {
				LOG.error("Error retrieving unsynched RuskinUsage (" + e.getCause().getMessage() + ")");
			} catch (IllegalAccessException e) {
				LOG.error("Error retrieving unsynched RuskinUsage (" + e.getCause().getMessage() + ")");
			} catch (InvocationTargetException e) {
				LOG.error("Error retrieving unsynched RuskinUsage (" + e.getCause().getMessage() + ")");
			} catch (IllegalArgumentException e) {
				LOG.error("Error retrieving unsynched RuskinUsage (" + e.getCause().getMessage() + ")");
			}
			return bList;
		}
	}

	public static void setSynched(RuskinUsage ru, Class<? extends RuskinUsageBaseDAO> clazzDAO) throws Exception {
		
		Class<?> clazz = ru.getClass();

		try (SqlSession session = SqliteSession.get()) {
			try {
				RuskinUsageBaseDAO baseDAO = session.getMapper(clazzDAO);
				String methodName = "doSetSynched";			
				// As in addRuskinUsage, the DAO must declare doSetSynched for the record's
				// concrete class.
				Method method = clazzDAO.getMethod(methodName, clazz);
				method.invoke(baseDAO, ru);
			} catch (NoSuchMethodException e) {
				LOG.error("Failed to set RuskinUsage as synched (" + e.getCause().getMessage() + ")");
			} catch (SecurityException e) {
				LOG.error("Failed to set RuskinUsage as synched (" + e.getCause().getMessage() + ")");
			} catch (IllegalAccessException e) {
				LOG.error("Failed to set RuskinUsage as synched (" + e.getCause().getMessage() + ")");
			} catch (InvocationTargetException e) {
				LOG.error("Failed to set RuskinUsage as synched (" + e.getCause().getMessage() + ")");
			} catch (IllegalArgumentException e) {
				LOG.error("Failed to set RuskinUsage as synched (" + e.getCause().getMessage() + ")");
			}
			
			session.commit();
		}		
	}
	
}
