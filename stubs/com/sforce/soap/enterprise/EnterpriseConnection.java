/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

/**
 * A signed-in connection to the org. In place of the Salesforce server it works on the
 * {@link InMemoryOrg} of the configured sign-in endpoint: creating, changing, deleting and querying
 * records there, within the rights of the signed-in account.
 */
public class EnterpriseConnection {

	/** Records a query answers at most at once, as Salesforce does. */
	private static final int BATCH = 2000;

	private final ConnectorConfig config;
	private final Map<String, SObject[]> pending = new HashMap<>();
	private int locators;
	private final InMemoryOrg org;
	private String sessionId;

	/**
	 * Signs in with the configuration's session id, or else its user name and password.
	 *
	 * @throws ConnectionException (INVALID_LOGIN) when the org keeps no such account or session
	 */
	public EnterpriseConnection(ConnectorConfig config) throws ConnectionException {
		this.config = config;
		this.org = InMemoryOrg.forEndpoint(config.getAuthEndpoint());
		String session = config.getSessionId();
		if (session == null || !org.isSession(session)) {
			session = org.signIn(config.getUsername(), config.getPassword());
		}
		if (session == null) {
			// Salesforce answers a refused sign-in with a login fault (a SOAP fault).
			throw new com.sforce.ws.SoapFaultException(new javax.xml.namespace.QName("urn:fault.enterprise.soap.sforce.com",
					"INVALID_LOGIN"), "INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
		}
		this.sessionId = session;
		config.setSessionId(session);
	}

	public ConnectorConfig getConfig() {
		return config;
	}

	/**
	 * Ends the session; the connection can't be used after.
	 */
	public void logout() throws ConnectionException {
		checkSession();
		org.signOut(sessionId);
		sessionId = null;
	}

	private void checkSession() throws ConnectionException {
		org.refresh();
		if (!org.isSession(sessionId)) {
			throw new ConnectionException("INVALID_SESSION_ID: Session expired or invalid");
		}
	}

	private static String typeOf(SObject record) {
		return record.getSObjectType();
	}

	/**
	 * Creates the records; each result says whether its record was saved, and its new id.
	 */
	public SaveResult[] create(SObject[] records) throws ConnectionException {
		checkSession();
		SaveResult[] results = new SaveResult[records.length];
		for (int i = 0; i < records.length; i++) {
			SObject record = records[i];
			if (record.getId() != null) {
				results[i] = new SaveResult(null, new Error("INVALID_FIELD_FOR_INSERT_UPDATE", "cannot specify Id in an insert call", "Id"));
			} else if (!org.may(sessionId, typeOf(record), "create")) {
				results[i] = denied(typeOf(record));
			} else {
				results[i] = new SaveResult(org.insert(record, org.userId(sessionId)));
			}
		}
		return results;
	}

	/**
	 * Changes the records named by their ids: set fields are written, "fields to null" cleared.
	 */
	public SaveResult[] update(SObject[] records) throws ConnectionException {
		checkSession();
		SaveResult[] results = new SaveResult[records.length];
		for (int i = 0; i < records.length; i++) {
			SObject record = records[i];
			if (!org.may(sessionId, typeOf(record), "edit")) {
				results[i] = denied(typeOf(record));
				continue;
			}
			Error error = org.modify(record, org.userId(sessionId));
			results[i] = error == null ? new SaveResult(record.getId()) : new SaveResult(record.getId(), error);
		}
		return results;
	}

	/**
	 * Deletes the records with these ids.
	 */
	public DeleteResult[] delete(String[] ids) throws ConnectionException {
		checkSession();
		DeleteResult[] results = new DeleteResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			String type = org.typeOf(ids[i]);
			if (type != null && !org.may(sessionId, type, "delete")) {
				results[i] = new DeleteResult(ids[i], new Error("INSUFFICIENT_ACCESS_OR_READONLY",
						"insufficient access rights on object id", "Id"));
				continue;
			}
			Error error = org.remove(ids[i]);
			results[i] = error == null ? new DeleteResult(ids[i]) : new DeleteResult(ids[i], error);
		}
		return results;
	}

	private static SaveResult denied(String type) {
		return new SaveResult(null, new Error("INSUFFICIENT_ACCESS_OR_READONLY",
				"insufficient access rights on " + type));
	}

	/**
	 * Runs a SOQL query on the org's records.
	 *
	 * @throws ConnectionException for a malformed query or an object the account may not read
	 */
	public QueryResult query(String queryString) throws ConnectionException {
		checkSession();
		Soql.Query query = Soql.parse(queryString);
		if (!org.may(sessionId, query.from, "read")) {
			throw new ConnectionException("INSUFFICIENT_ACCESS: no read access to " + query.from);
		}
		List<Map<String, Object>> rows = Soql.run(org, query);
		return batch(Soql.records(org, query, rows));
	}

	/**
	 * The next batch of a query's records.
	 *
	 * @throws ConnectionException (INVALID_QUERY_LOCATOR) for a locator this connection did not give
	 */
	public QueryResult queryMore(String queryLocator) throws ConnectionException {
		checkSession();
		SObject[] rest = queryLocator == null ? null : pending.remove(queryLocator);
		if (rest == null) {
			throw new ConnectionException("INVALID_QUERY_LOCATOR: invalid query locator");
		}
		return batch(rest);
	}

	private QueryResult batch(SObject[] records) {
		if (records.length <= BATCH) {
			return new QueryResult(records);
		}
		QueryResult result = new QueryResult(Arrays.copyOf(records, BATCH));
		String locator = "01g" + String.format("%012d", ++locators) + "-" + BATCH;
		pending.put(locator, Arrays.copyOfRange(records, BATCH, records.length));
		result.setDone(false);
		result.setQueryLocator(locator);
		return result;
	}

	/**
	 * Describes objects: their fields (with the org's picklist values) and record types.
	 */
	public DescribeSObjectResult[] describeSObjects(String[] types) throws ConnectionException {
		checkSession();
		DescribeSObjectResult[] results = new DescribeSObjectResult[types.length];
		for (int i = 0; i < types.length; i++) {
			String type = types[i];
			if (InMemoryOrg.recordClass(type) == null) {
				throw new ConnectionException("INVALID_TYPE: sObject type '" + type + "' is not supported.");
			}
			if (!org.may(sessionId, type, "read")) {
				throw new ConnectionException("INSUFFICIENT_ACCESS: no read access to " + type);
			}
			List<Field> fields = new ArrayList<>();
			for (Map.Entry<String, Class<?>> property : InMemoryOrg.properties(type).entrySet()) {
				String name = property.getKey();
				fields.add(new Field(name, fieldType(type, name, property.getValue()), org.picklist(type, name)));
			}
			List<RecordTypeInfo> recordTypes = new ArrayList<>();
			for (Map<String, Object> recordType : org.all("RecordType")) {
				if (type.equalsIgnoreCase(String.valueOf(recordType.get("SobjectType")))) {
					recordTypes.add(new RecordTypeInfo((String) recordType.get("Name"), (String) recordType.get("Id")));
				}
			}
			results[i] = new DescribeSObjectResult(type, fields.toArray(new Field[0]),
					recordTypes.toArray(new RecordTypeInfo[0]));
		}
		return results;
	}

	private String fieldType(String type, String name, Class<?> valueClass) {
		if (org.hasPicklist(type, name)) {
			return "picklist";
		}
		if (valueClass == Double.class) {
			return "double";
		}
		if (valueClass == Boolean.class) {
			return "boolean";
		}
		if (valueClass == java.util.Calendar.class) {
			return "datetime";
		}
		if (valueClass == byte[].class) {
			return "base64";
		}
		if (SObject.class.isAssignableFrom(valueClass)) {
			return "reference";
		}
		return "string";
	}
}
