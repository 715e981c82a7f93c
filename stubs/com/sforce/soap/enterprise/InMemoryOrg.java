/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: only the members Ruskin calls, answered from an in-memory org.
 */
package com.sforce.soap.enterprise;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.jalrivio.standin.Json;
import com.sforce.soap.enterprise.sobject.Account;
import com.sforce.soap.enterprise.sobject.Contact;
import com.sforce.soap.enterprise.sobject.SObject;

/**
 * The org a {@link EnterpriseConnection} talks to, kept in memory in place of the Salesforce
 * server: its records, its picklists and the accounts that may sign in, each with its rights.
 * There is one org per sign-in endpoint. No account exists until {@link #addUser} makes one.
 * <p>
 * When the system property {@value #FOLDER_PROPERTY} names a folder, every endpoint uses the one org
 * kept in that folder: each object's records in TYPE.json (e.g. ServiceAction__c.json), a JSON array
 * of objects by field API name (dates as ISO text, binary fields as Base64 or, for JSON file bodies,
 * as the JSON itself; a record without "Id" gets one), the accounts in accounts.json and the
 * picklists in picklists.json, an object of "Object.Field" to its list of values (e.g.
 * {"Instrument2__c.Body_type__c": ["OSP", "Titanium"]}). A file changed on disk is read again
 * before the next request, and every change the org makes is written back at once.
 * <p>
 * Rights are "read", "create", "edit" and "delete", each for every object or, written
 * "Object:right" (e.g. "Calibration__c:edit"), for one; "*" grants all.
 */
public final class InMemoryOrg {

	static final String RECORD_PACKAGE = "com.sforce.soap.enterprise.sobject.";

	/** System property naming the folder the org is kept in; unset, the org lives in memory only. */
	public static final String FOLDER_PROPERTY = "salesforce.org.folder";

	private static final String ACCOUNTS_FILE = "accounts.json";

	private static final String PICKLISTS_FILE = "picklists.json";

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

	/** Objects whose Name the org numbers itself (an auto-number field), to the form of that Name. */
	private static final Map<String, String> AUTO_NUMBERED = Map.of("calibration__c", "CAL-%06d");

	private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final Map<String, List<PicklistEntry>> picklists = new HashMap<>();
	private final Map<String, String> prefixes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long counter;
	private final Path folder;
	/** File name to the modification time it had when last read or written. */
	private final Map<String, Long> fileTimes = new HashMap<>();

	private InMemoryOrg(Path folder) {
		this.folder = folder;
		refresh();
	}

	/**
	 * @param endpoint the sign-in endpoint the connection is configured with; null for the default
	 */
	public static InMemoryOrg forEndpoint(String endpoint) {
		String folder = System.getProperty(FOLDER_PROPERTY, "");
		if (!folder.isBlank()) {
			return inFolder(Paths.get(folder));
		}
		return ORGS.computeIfAbsent(endpoint == null ? "" : endpoint.trim().toLowerCase(Locale.ENGLISH),
				e -> new InMemoryOrg(null));
	}

	/**
	 * The org kept in a folder (see the class comment), read from it.
	 */
	public static InMemoryOrg inFolder(Path folder) {
		Path path = folder.toAbsolutePath().normalize();
		return ORGS.computeIfAbsent("folder:" + path, e -> new InMemoryOrg(path));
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
		refresh();
		String id = newId("User");
		users.put(username.toLowerCase(Locale.ENGLISH), new User(id, username, salt, hash(salt, password), granted));
		List<String> rows = new ArrayList<>();
		for (User user : users.values()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("Id", user.id);
			row.put("Username", user.username);
			row.put("Password", HexFormat.of().formatHex(user.salt) + ":" + HexFormat.of().formatHex(user.hash));
			row.put("Rights", String.join(",", user.rights));
			rows.add(Json.write(row));
		}
		write(ACCOUNTS_FILE, rows);
		return id;
	}

	/**
	 * Keeps a technician's account with object rights "*", replacing the account, contact and
	 * facility of the same user name: the facility and the contact (its Ruskin_Username__c set here)
	 * are stored as new records, the contact working for the facility.
	 */
	public synchronized void addTechnician(String username, String password, Contact contact, Account facility) {
		String userId = addUser(username, password, "*");
		for (Map<String, Object> old : all("Contact")) {
			if (username.equalsIgnoreCase(String.valueOf(old.get("Ruskin_Username__c")))) {
				remove((String) old.get("Id"));
				remove((String) old.get("AccountId"));
			}
		}
		facility.setId(insert(facility, userId));
		contact.setAccount(facility);
		contact.setRuskin_Username__c(username);
		insert(contact, userId);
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
		refresh();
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
		// The prefix here comes from the object name's hash. Salesforce instead gives each object
		// a fixed key prefix, such as 001 for Account.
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
		String id;
		do {
			counter++;
			// Ids here always end in "AAA". In a Salesforce 18-character id, the last three
			// characters encode the letter case of the first 15.
			id = prefix + String.format("%012d", counter) + "AAA";
		} while (records.containsKey(id));
		return id;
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
		String autoNumber = AUTO_NUMBERED.get(type.toLowerCase(Locale.ENGLISH));
		if (autoNumber != null) {
			fields.put("Name", nextName(type, autoNumber));
		}
		records.put(id, fields);
		save(type);
		if ("ContentVersion".equalsIgnoreCase(type)) {
			save("ContentDocument");
		}
		return id;
	}

	/**
	 * The Name of a new record of an auto-numbered object: the number after its records' count,
	 * or the first one after it that no record has.
	 */
	private String nextName(String type, String form) {
		List<Map<String, Object>> others = all(type);
		Set<Object> names = new HashSet<>();
		for (Map<String, Object> other : others) {
			names.add(other.get("Name"));
		}
		// Counting starts at the records left, so a deleted record's Name can come back: if
		// CAL-000003 is deleted of three, the next is CAL-000003 again. Salesforce never gives out
		// an auto-number twice.
		int number = others.size();
		String name;
		do {
			name = String.format(form, ++number);
		} while (names.contains(name));
		return name;
	}

	/**
	 * Salesforce files: a version starts a document unless it names one, and the document then
	 * points at its latest version.
	 */
	private void newContentVersion(Map<String, Object> fields, Calendar now, String userId) {
		setFileExtension(fields);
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

	/** A file's extension is the end of its name on the client. */
	private static void setFileExtension(Map<String, Object> fields) {
		Object path = fields.get("PathOnClient");
		if (path != null && fields.get("FileExtension") == null) {
			String p = path.toString();
			int dot = p.lastIndexOf('.');
			fields.put("FileExtension", dot < 0 ? null : p.substring(dot + 1).toLowerCase(Locale.ENGLISH));
		}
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
		save(record.getSObjectType());
		return null;
	}

	/**
	 * @return null, or the error that stopped the deletion
	 */
	synchronized Error remove(String id) {
		// Only this record is dropped, and at once. Salesforce moves a deleted record to the
		// Recycle Bin and also deletes its attachments.
		Map<String, Object> removed = id == null ? null : records.remove(id);
		if (removed == null) {
			return new Error("ENTITY_IS_DELETED", "entity is deleted", "Id");
		}
		save((String) removed.get("attributes.type"));
		return null;
	}

	// -- the folder --------------------------------------------------------------

	/**
	 * Reads again the files of the folder that changed since they were last read or written.
	 */
	synchronized void refresh() {
		if (folder == null) {
			return;
		}
		List<Path> files = new ArrayList<>();
		try (DirectoryStream<Path> listed = Files.newDirectoryStream(folder, "*.json")) {
			listed.forEach(files::add);
			// By name, so that documents (ContentDocument) are read before their versions.
			Collections.sort(files);
			for (Path file : files) {
				String name = file.getFileName().toString();
				long time = Files.getLastModifiedTime(file).toMillis();
				if (Long.valueOf(time).equals(fileTimes.put(name, time))) {
					continue;
				}
				try {
					read(name, Json.parse(Files.readString(file)));
				} catch (RuntimeException e) {
					throw new IllegalStateException(file + " could not be read: " + e, e);
				}
			}
		} catch (NoSuchFileException e) {
			// nothing kept yet
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Takes in a file of the folder: the accounts, the picklists, or the records of the type it is
	 * named after.
	 */
	private void read(String name, Object content) {
		if (PICKLISTS_FILE.equals(name)) {
			picklists.clear();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) content).entrySet()) {
				String[] field = entry.getKey().toString().split("\\.", 2);
				setPicklistValues(field[0], field[1], ((List<?>) entry.getValue()).stream().map(String::valueOf).toArray(String[]::new));
			}
		} else if (ACCOUNTS_FILE.equals(name)) {
			users.clear();
			for (Object row : (List<?>) content) {
				Map<?, ?> account = (Map<?, ?>) row;
				String[] password = String.valueOf(account.get("Password")).split(":");
				Set<String> rights = new HashSet<>(List.of(String.valueOf(account.get("Rights")).split(",")));
				users.put(String.valueOf(account.get("Username")).toLowerCase(Locale.ENGLISH),
						new User(seen((String) account.get("Id")), (String) account.get("Username"),
								HexFormat.of().parseHex(password[0]), HexFormat.of().parseHex(password[1]), rights));
			}
		} else {
			load(name.substring(0, name.length() - ".json".length()), (List<?>) content);
		}
	}

	private void load(String type, List<?> rows) {
		records.values().removeIf(fields -> type.equalsIgnoreCase(String.valueOf(fields.get("attributes.type"))));
		Map<String, Class<?>> properties = properties(type);
		boolean newIds = false;
		boolean newDocuments = false;
		for (Object row : rows) {
			Map<String, Object> fields = newFields();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) row).entrySet()) {
				String name = entry.getKey().toString();
				fields.put(name, fromJson(properties.get(name), name, entry.getValue()));
			}
			fields.put("attributes.type", type);
			for (String checkbox : checkboxes(type)) {
				fields.putIfAbsent(checkbox, Boolean.FALSE);
			}
			if (fields.get("Id") == null) {
				fields.put("Id", newId(type));
				newIds = true;
			}
			records.put(seen((String) fields.get("Id")), fields);
			if ("ContentVersion".equalsIgnoreCase(type) && fields.get("ContentDocumentId") != null
					&& !records.containsKey(fields.get("ContentDocumentId"))) {
				// A file put without its document: the document is made, as the org does.
				setFileExtension(fields);
				newDocuments = true;
				Map<String, Object> document = newFields();
				document.put("Id", fields.get("ContentDocumentId"));
				document.put("attributes.type", "ContentDocument");
				document.put("Title", fields.get("Title"));
				document.put("FileExtension", fields.get("FileExtension"));
				document.put("LatestPublishedVersionId", fields.get("Id"));
				records.put((String) document.get("Id"), document);
			}
		}
		if (newIds || newDocuments) {
			save(type);
		}
		if (newDocuments) {
			save("ContentDocument");
		}
	}

	/** Keeps the counter past a read id, so new ids don't repeat it. */
	private String seen(String id) {
		if (id != null && id.matches("\\w{3}\\d{12}AAA")) {
			counter = Math.max(counter, Long.parseLong(id.substring(3, 15)));
		}
		return id;
	}

	private static Object fromJson(Class<?> valueClass, String name, Object value) {
		if (value == null) {
			return null;
		}
		if (valueClass == byte[].class) {
			return value instanceof String ? Base64.getDecoder().decode((String) value)
					: Json.write(value).getBytes(StandardCharsets.UTF_8);
		}
		if (value instanceof String && (valueClass == Calendar.class || valueClass == null && name.endsWith("Date"))) {
			String text = (String) value;
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(text.length() == 10 ? LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
					: OffsetDateTime.parse(text).toInstant().toEpochMilli());
			return calendar;
		}
		if (value instanceof Number) {
			return valueClass == String.class ? value.toString() : Double.valueOf(((Number) value).doubleValue());
		}
		return value;
	}

	/**
	 * Writes the records of a type to its file.
	 */
	private void save(String type) {
		if (folder == null) {
			return;
		}
		List<String> rows = new ArrayList<>();
		for (Map<String, Object> fields : all(type)) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("Id", fields.get("Id"));
			for (Map.Entry<String, Object> entry : fields.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Calendar) {
					value = ((Calendar) value).toInstant().toString();
				} else if (value instanceof byte[]) {
					value = Base64.getEncoder().encodeToString((byte[]) value);
				}
				if (!entry.getKey().equals("attributes.type")) {
					row.put(entry.getKey(), value);
				}
			}
			rows.add(Json.write(row));
		}
		write(type + ".json", rows);
	}

	private void write(String name, List<String> rows) {
		if (folder == null) {
			return;
		}
		try {
			Files.createDirectories(folder);
			Path file = folder.resolve(name);
			Files.writeString(file, rows.isEmpty() ? "[]\n" : "[\n" + String.join(",\n", rows) + "\n]\n");
			fileTimes.put(name, Files.getLastModifiedTime(file).toMillis());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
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
		Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, Class<?>> entry : properties(type).entrySet()) {
			if (entry.getValue() == Boolean.class) {
				result.add(entry.getKey());
			}
		}
		return result;
	}
}
