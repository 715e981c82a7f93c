/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.sforce.soap.enterprise.sobject.SObject;

/**
 * The org a {@link EnterpriseConnection} talks to, kept in memory in place of the Salesforce
 * server: its records, its picklists and the accounts that may sign in, each with its rights.
 * There is one org per sign-in endpoint. No account exists until {@link #addUser} makes one.
 * <p>
 * Rights are "read", "create", "edit" and "delete", each for every object or, written
 * "Object:right" (e.g. "Calibration__c:edit"), for one; "*" grants all.
 */
public final class InMemoryOrg {

	static final String RECORD_PACKAGE = "com.sforce.soap.enterprise.sobject.";

	private static final Map<String, InMemoryOrg> ORGS = new ConcurrentHashMap<>();

	/** Child relationship "Parent.Relationship" to {child object, field naming the parent}. */
	private static final Map<String, String[]> CHILDREN = new HashMap<>();

	static {
		CHILDREN.put("instrument2__c.channels__r", new String[] { "Channel__c", "Instrument__c" });
		CHILDREN.put("instrument2__c.pcbas__r", new String[] { "PCBA__c", "Instrument2__c" });
		CHILDREN.put("instrument2__c.sensors__r", new String[] { "Sensor__c", "Instrument2__c" });
		CHILDREN.put("channel__c.calibrations__r", new String[] { "Calibration__c", "Channel__c" });
		CHILDREN.put("*.attachments", new String[] { "Attachment", "ParentId" });
		CHILDREN.put("*.contentdocumentlinks", new String[] { "ContentDocumentLink", "LinkedEntityId" });
	}

	private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final Map<String, List<PicklistEntry>> picklists = new HashMap<>();
	private final Map<String, String> prefixes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long counter;

	private InMemoryOrg() {
	}

	/**
	 * @param endpoint the sign-in endpoint the connection is configured with; null for the default
	 */
	public static InMemoryOrg forEndpoint(String endpoint) {
		return ORGS.computeIfAbsent(endpoint == null ? "" : endpoint.trim().toLowerCase(Locale.ENGLISH),
				e -> new InMemoryOrg());
	}

	private static final class User {
		final String id;
		final String username;
		final byte[] salt;
		final byte[] hash;
		final Set<String> rights;

		User(String id, String username, byte[] salt, byte[] hash, Set<String> rights) {
			this.id = id;
			this.username = username;
			this.salt = salt;
			this.hash = hash;
			this.rights = rights;
		}
	}

	// -- accounts --------------------------------------------------------------

	/**
	 * Keeps an account that may sign in.
	 *
	 * @return the account's user id
	 */
	public synchronized String addUser(String username, String password, String... rights) {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		Set<String> granted = new HashSet<>();
		for (String right : rights) {
			granted.add(right.trim().toLowerCase(Locale.ENGLISH));
		}
		String id = newId("User");
		users.put(username.toLowerCase(Locale.ENGLISH), new User(id, username, salt, hash(salt, password), granted));
		return id;
	}

	/**
	 * Removes an account and ends its sessions.
	 */
	public synchronized void removeUser(String username) {
		User user = users.remove(username.toLowerCase(Locale.ENGLISH));
		if (user != null) {
			sessions.values().removeIf(u -> u == user);
		}
	}

	private static byte[] hash(byte[] salt, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			return digest.digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return a new session id, or null when no kept account has that name and password
	 */
	synchronized String signIn(String username, String password) {
		if (username == null || password == null) {
			return null;
		}
		User user = users.get(username.toLowerCase(Locale.ENGLISH));
		if (user == null || !MessageDigest.isEqual(user.hash, hash(user.salt, password))) {
			return null;
		}
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		StringBuilder session = new StringBuilder(user.id).append('!');
		for (byte b : bytes) {
			session.append(String.format("%02x", b));
		}
		sessions.put(session.toString(), user);
		return session.toString();
	}

	synchronized boolean isSession(String sessionId) {
		return sessionId != null && sessions.containsKey(sessionId);
	}

	synchronized void signOut(String sessionId) {
		sessions.remove(sessionId);
	}

	synchronized String userId(String sessionId) {
		User user = sessions.get(sessionId);
		return user == null ? null : user.id;
	}

	synchronized boolean may(String sessionId, String type, String right) {
		User user = sessions.get(sessionId);
		if (user == null) {
			return false;
		}
		String t = type == null ? "" : type.toLowerCase(Locale.ENGLISH);
		return user.rights.contains("*") || user.rights.contains(right) || user.rights.contains(t + ":" + right)
				|| user.rights.contains(t + ":*");
	}

	// -- picklists -------------------------------------------------------------

	/**
	 * Sets the values a picklist field offers.
	 */
	public synchronized void setPicklistValues(String type, String field, String... labels) {
		List<PicklistEntry> entries = new ArrayList<>();
		for (String label : labels) {
			entries.add(new PicklistEntry(label, label, true));
		}
		picklists.put((type + "." + field).toLowerCase(Locale.ENGLISH), entries);
	}

	synchronized PicklistEntry[] picklist(String type, String field) {
		return picklists.getOrDefault((type + "." + field).toLowerCase(Locale.ENGLISH), Collections.emptyList())
				.toArray(new PicklistEntry[0]);
	}

	synchronized boolean hasPicklist(String type, String field) {
		return picklists.containsKey((type + "." + field).toLowerCase(Locale.ENGLISH));
	}

	// -- records -----------------------------------------------------------------

	/**
	 * A record id: 3 characters for the object, then the record's number, 18 in all.
	 */
	private String newId(String type) {
		String prefix = prefixes.computeIfAbsent(type.toLowerCase(Locale.ENGLISH), t -> {
			String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
			int h = t.hashCode() & 0x7fffffff;
			String p;
			do {
				p = "a" + alphabet.charAt(h % 62) + alphabet.charAt((h / 62) % 62);
				h++;
			} while (prefixes.containsValue(p));
			return p;
		});
		counter++;
		return prefix + String.format("%012d", counter) + "AAA";
	}

	static Map<String, Object> newFields() {
		return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * Stores a new record.
	 *
	 * @return its id
	 */
	synchronized String insert(SObject record, String userId) {
		String type = record.getSObjectType();
		String id = newId(type);
		Map<String, Object> fields = newFields();
		for (Map.Entry<String, Object> entry : record.getFieldValues().entrySet()) {
			putField(fields, entry.getKey(), entry.getValue());
		}
		for (String checkbox : checkboxes(type)) {
			fields.putIfAbsent(checkbox, Boolean.FALSE);
		}
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		fields.put("Id", id);
		fields.put("attributes.type", type);
		fields.put("CreatedDate", now);
		fields.put("LastModifiedDate", now);
		fields.put("CreatedById", userId);
		fields.put("LastModifiedById", userId);
		fields.putIfAbsent("OwnerId", userId);
		if ("ContentVersion".equalsIgnoreCase(type)) {
			newContentVersion(fields, now, userId);
		}
		if ("Contact".equalsIgnoreCase(type)) {
			// A contact's name is made of its first and last names.
			fields.put("Name", String.join(" ", String.valueOf(fields.getOrDefault("FirstName", "")),
					String.valueOf(fields.getOrDefault("LastName", ""))).trim());
		}
		records.put(id, fields);
		return id;
	}

	/**
	 * Salesforce files: a version starts a document unless it names one, and the document then
	 * points at its latest version.
	 */
	private void newContentVersion(Map<String, Object> fields, Calendar now, String userId) {
		Object path = fields.get("PathOnClient");
		if (path != null && fields.get("FileExtension") == null) {
			String p = path.toString();
			int dot = p.lastIndexOf('.');
			fields.put("FileExtension", dot < 0 ? null : p.substring(dot + 1).toLowerCase(Locale.ENGLISH));
		}
		Object documentId = fields.get("ContentDocumentId");
		Map<String, Object> document = documentId == null ? null : records.get(documentId.toString());
		if (document == null) {
			document = newFields();
			String newDocumentId = newId("ContentDocument");
			document.put("Id", newDocumentId);
			document.put("attributes.type", "ContentDocument");
			document.put("CreatedDate", now);
			document.put("CreatedById", userId);
			document.put("OwnerId", userId);
			records.put(newDocumentId, document);
			fields.put("ContentDocumentId", newDocumentId);
		} else {
			for (Map<String, Object> other : records.values()) {
				if ("ContentVersion".equals(other.get("attributes.type"))
						&& documentId.equals(other.get("ContentDocumentId"))) {
					other.put("IsLatest", Boolean.FALSE);
				}
			}
		}
		fields.put("IsLatest", Boolean.TRUE);
		fields.putIfAbsent("PublishStatus", "P");
		document.put("Title", fields.get("Title"));
		document.put("FileExtension", fields.get("FileExtension"));
		document.put("LastModifiedDate", now);
		document.put("LatestPublishedVersionId", fields.get("Id"));
	}

	private static void putField(Map<String, Object> fields, String name, Object value) {
		if (value instanceof SObject) {
			// A parent set by object stands for its id.
			String id = ((SObject) value).getId();
			if (id != null) {
				fields.put(referenceField(name), id);
			}
			return;
		}
		if (value instanceof QueryResult) {
			return;
		}
		if (value instanceof Calendar) {
			value = ((Calendar) value).clone();
		} else if (value instanceof byte[]) {
			value = ((byte[]) value).clone();
		}
		fields.put(name, value);
	}

	/**
	 * The field holding a relationship's id: "PCBA__r" is held in "PCBA__c", "RecordType" in
	 * "RecordTypeId".
	 */
	static String referenceField(String relationship) {
		if (relationship.toLowerCase(Locale.ENGLISH).endsWith("__r")) {
			return relationship.substring(0, relationship.length() - 3) + "__c";
		}
		return relationship + "Id";
	}

	/**
	 * Changes a stored record.
	 *
	 * @return null, or the error that stopped the change
	 */
	synchronized Error modify(SObject record, String userId) {
		String id = record.getId();
		Map<String, Object> fields = id == null ? null : records.get(id);
		if (fields == null) {
			return new Error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "Id");
		}
		if (!String.valueOf(fields.get("attributes.type")).equalsIgnoreCase(record.getSObjectType())) {
			return new Error("INVALID_TYPE", "The record " + id + " is not a " + record.getSObjectType(), "Id");
		}
		for (Map.Entry<String, Object> entry : record.getFieldValues().entrySet()) {
			if (entry.getValue() != null && !"Id".equalsIgnoreCase(entry.getKey())) {
				putField(fields, entry.getKey(), entry.getValue());
			}
		}
		String[] toNull = record.getFieldsToNull();
		if (toNull != null) {
			Set<String> checkboxes = checkboxes(record.getSObjectType());
			for (String name : toNull) {
				fields.put(name, checkboxes.contains(name) ? Boolean.FALSE : null);
			}
		}
		fields.put("LastModifiedDate", Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		fields.put("LastModifiedById", userId);
		return null;
	}

	/**
	 * @return null, or the error that stopped the deletion
	 */
	synchronized Error remove(String id) {
		if (id == null || records.remove(id) == null) {
			return new Error("ENTITY_IS_DELETED", "entity is deleted", "Id");
		}
		return null;
	}

	synchronized String typeOf(String id) {
		Map<String, Object> fields = id == null ? null : records.get(id);
		return fields == null ? null : (String) fields.get("attributes.type");
	}

	synchronized Map<String, Object> get(String id) {
		return id == null ? null : records.get(id);
	}

	synchronized List<Map<String, Object>> all(String type) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> fields : records.values()) {
			if (type.equalsIgnoreCase(String.valueOf(fields.get("attributes.type")))) {
				result.add(fields);
			}
		}
		return result;
	}

	/**
	 * @return {child object, field naming the parent} of a child relationship, or null
	 */
	static String[] child(String parentType, String relationship) {
		String key = relationship.toLowerCase(Locale.ENGLISH);
		String[] found = CHILDREN.get(parentType.toLowerCase(Locale.ENGLISH) + "." + key);
		return found != null ? found : CHILDREN.get("*." + key);
	}

	static Class<?> recordClass(String type) {
		try {
			return Class.forName(RECORD_PACKAGE + type);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return a record object of the type's class, or a plain one for a type without a class
	 */
	static SObject newRecord(String type) {
		Class<?> c = recordClass(type);
		if (c != null && SObject.class.isAssignableFrom(c)) {
			try {
				return (SObject) c.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return new SObject(type);
	}

	/**
	 * The fields of a type: the properties its record class has (name to value class).
	 */
	static Map<String, Class<?>> properties(String type) {
		Map<String, Class<?>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		result.put("Id", String.class);
		Class<?> c = recordClass(type);
		if (c != null) {
			for (Method m : c.getMethods()) {
				if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() == c) {
					result.put(m.getName().substring(3), m.getReturnType());
				}
			}
		}
		return result;
	}

	private static Set<String> checkboxes(String type) {
		Set<String> result = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, Class<?>> entry : properties(type).entrySet()) {
			if (entry.getValue() == Boolean.class) {
				result.add(entry.getKey());
			}
		}
		return result;
	}
}
