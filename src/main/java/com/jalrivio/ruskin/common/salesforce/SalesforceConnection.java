package com.jalrivio.ruskin.common.salesforce;

import com.jalrivio.ruskin.common.credentials.SFCredentials;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.QueryResult;
import com.sforce.soap.enterprise.sobject.Attachment;
import com.sforce.soap.enterprise.sobject.Contact;
import com.sforce.soap.enterprise.sobject.ContentDocumentLink;
import com.sforce.soap.enterprise.sobject.ContentVersion;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.soap.enterprise.sobject.ServiceAction__c;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.SoapFaultException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The program's connection to Salesforce (enterprise SOAP API), at the profile endpoint of the
 * settings. It signs in with the loaded API credentials (or a signed-in technician's account) and
 * keeps the session until {@link #close()}.
 */
public final class SalesforceConnection {

	private static final Logger LOG = Logger.getLogger(SalesforceConnection.class);

	/** File name under which a service action's JSON instructions are kept on its record. */
	private static final String SERVICE_ACTION_FILE = "serviceAction.json";

	/**
	 * SFTechnician reads exactly these fields. A field left out here comes back null, and so reads
	 * as not granted or empty.
	 */
	private static final String CONTACT_FIELDS = "Id, FirstName, LastName, Ruskin_Username__c, Signature__c, Ruskin_Factory__c, "
			+ "Ruskin_Developer__c, Ruskin_QA__c, Ruskin_Calibration__c, Account.Id, Account.Name, Account.Certificate_Footer__c, "
			+ "Account.Certificate_Logo__c, Account.Certificate_Page_Size__c, Account.Calibration_Facility__c, "
			+ "Account.Temperature_Tolerance__c";

	private static EnterpriseConnection connection;

	private SalesforceConnection() {
	}

	/**
	 * The open connection, signing in first when there is none.
	 *
	 * @throws ConnectionException when no credentials are loaded or the sign-in fails
	 */
	public static synchronized EnterpriseConnection getConnection() throws ConnectionException {
		if (connection == null) {
			final ConnectorConfig config = SFJwtAuthenticator.getConfig(SFCredentialProvider.getCredentials());
			if (config == null) {
				throw new ConnectionException("No Salesforce credentials are loaded");
			}
			// When the config has no session id, this constructor signs in. It fills in the
			// session id and service endpoint that remember() then keeps.
			connection = new EnterpriseConnection(config);
			SFJwtAuthenticator.remember(config);
		}
		return connection;
	}

	public static synchronized boolean isConnected() {
		return connection != null;
	}

	/**
	 * Signs out and forgets the connection; the next request signs in again.
	 */
	public static synchronized void close() {
		if (connection != null) {
			try {
				// A failed logout is only logged. The connection is dropped either way.
				connection.logout();
			} catch (ConnectionException e) {
				LOG.debug("Salesforce logout failed: " + e.getMessage());
			}
			connection = null;
		}
	}

	/**
	 * Signs in with a technician's own account and reads the technician's record. The connection of
	 * that account replaces the current one.
	 *
	 * @return the technician, or null when Salesforce refuses the user name and password
	 * @throws SalesforceException when Salesforce can't be reached or has no record of the user
	 */
	public static synchronized SFTechnician login(String userName, String password) throws SalesforceException {
		final ConnectorConfig config = SFJwtAuthenticator.getConfig(new SFCredentials(userName, password, ""));
		// A technician's sign-in never reuses a cached session.
		config.setSessionId(null);
		// Needed when a session is cached: getConfig then returns a config without user name or
		// password.
		config.setUsername(userName);
		config.setPassword(password);
		final EnterpriseConnection userConnection;
		try {
			userConnection = new EnterpriseConnection(config);
		} catch (SoapFaultException e) {
			LOG.info("Salesforce refused the sign-in of " + userName + ": " + e.getMessage());
			return null;
		} catch (ConnectionException e) {
			throw new SalesforceException(e.getMessage(), e);
		}
		// The old connection is replaced only after the new sign-in succeeded, so a refused
		// sign-in keeps the current one. The old session is dropped before the technician's is
		// remembered.
		close();
		SFJwtAuthenticator.invalidate();
		connection = userConnection;
		SFJwtAuthenticator.remember(config);
		// Queried over the technician's own connection, which is now the current one.
		final SFTechnician technician = getTechnician(userName);
		if (technician == null) {
			throw new SalesforceException("No technician record for " + userName);
		}
		return technician;
	}

	public static SFTechnician getTechnician(String userName) throws SalesforceException {
		final List<SObject> records = query(
				"SELECT " + CONTACT_FIELDS + " FROM Contact WHERE Ruskin_Username__c = '" + escape(userName) + "'");
		// If several contacts share the user name, only the first returned is used.
		return records.isEmpty() ? null : new SFTechnician((Contact) records.get(0));
	}

	public static SFTechnician getTechnicianById(String id) throws SalesforceException {
		final List<SObject> records = query("SELECT " + CONTACT_FIELDS + " FROM Contact WHERE Id = '" + escape(id) + "'");
		return records.isEmpty() ? null : new SFTechnician((Contact) records.get(0));
	}

	public static List<SFTechnician> getTechnicians() throws SalesforceException {
		final List<SFTechnician> technicians = new ArrayList<>();
		// Contacts without a user name can't sign in, so they are left out.
		for (SObject record : query("SELECT " + CONTACT_FIELDS + " FROM Contact WHERE Ruskin_Username__c != null ORDER BY LastName")) {
			technicians.add(new SFTechnician((Contact) record));
		}
		return technicians;
	}

	/**
	 * The service actions of an instrument, each with its JSON instructions when the record has
	 * them.
	 */
	public static List<SFServiceAction> getServiceActions(String serialNumber) throws SalesforceException {
		final List<SFServiceAction> actions = new ArrayList<>();
		for (SObject record : query("SELECT Id, Name, Type__c, State__c, Resolution__c, Comments__c, Service_Detail__c, Quiet__c, "
				+ "Effective_Date__c FROM ServiceAction__c WHERE Instrument_Serial_Number__c = '" + escape(serialNumber) + "'")) {
			final ServiceAction__c action = (ServiceAction__c) record;
			String json = null;
			// Files come oldest first, so when several match, the newest one's content wins.
			for (ContentVersion version : getDocumentContentVersionsForRecord(action.getId())) {
				// A file matches when either its client path or its title is the file name.
				if (SERVICE_ACTION_FILE.equals(version.getPathOnClient()) || SERVICE_ACTION_FILE.equals(version.getTitle())) {
					json = new String(getLatestDocumentContentVersion(version.getContentDocumentId()).getVersionData(),
							StandardCharsets.UTF_8);
				}
			}
			actions.add(new SFServiceAction(action, json));
		}
		return actions;
	}

	/**
	 * @return the newest classic attachment of a record, or null when it has none
	 */
	public static Attachment retrieveAttachment(String parentId) throws SalesforceException {
		final List<SObject> records = query("SELECT Id, Name, Body, ParentId FROM Attachment WHERE ParentId = '" + escape(parentId)
				+ "' ORDER BY CreatedDate DESC LIMIT 1");
		return records.isEmpty() ? null : (Attachment) records.get(0);
	}

	/**
	 * The file of a record: its newest Salesforce File (with the content document id) or, when it
	 * has none, its newest classic attachment.
	 *
	 * @return the file, or null when the record has neither
	 */
	public static SFAttachment getAttachmentFromParent(String parentId) throws SalesforceException {
		final List<ContentVersion> versions = getDocumentContentVersionsForRecord(parentId);
		if (!versions.isEmpty()) {
			// Versions are ordered oldest first, so the last one is the newest.
			final ContentVersion latest = versions.get(versions.size() - 1);
			final Attachment attachment = new Attachment();
			// The title is used as the name when the file has no client path.
			attachment.setName(latest.getPathOnClient() != null ? latest.getPathOnClient() : latest.getTitle());
			attachment.setBody(getLatestDocumentContentVersion(latest.getContentDocumentId()).getVersionData());
			attachment.setParentId(parentId);
			return new SFAttachment(attachment, latest.getContentDocumentId());
		}
		final Attachment attachment = retrieveAttachment(parentId);
		return attachment == null ? null : new SFAttachment(attachment);
	}

	/**
	 * The latest versions (with their extension and data) of the Salesforce Files linked to a
	 * record, oldest first.
	 */
	public static List<ContentVersion> getDocumentContentVersionsForRecord(String recordId) {
		// Callers filter and scan the files inline, so an unreachable Salesforce reads as "no files".
		try {
			return queryDocumentContentVersionsForRecord(recordId);
		} catch (SalesforceException e) {
			LOG.error("Unable to list the files of record " + recordId + ": " + e.getMessage());
			return new ArrayList<>();
		}
	}

	private static List<ContentVersion> queryDocumentContentVersionsForRecord(String recordId) throws SalesforceException {
		final List<String> documentIds = new ArrayList<>();
		for (SObject link : query("SELECT ContentDocumentId FROM ContentDocumentLink WHERE LinkedEntityId = '" + escape(recordId) + "'")) {
			documentIds.add(((ContentDocumentLink) link).getContentDocumentId());
		}
		final List<ContentVersion> versions = new ArrayList<>();
		// An empty IN () list is not valid SOQL, so a record without files skips the second query.
		if (documentIds.isEmpty()) {
			return versions;
		}
		final StringBuilder in = new StringBuilder();
		for (String documentId : documentIds) {
			// Builds a quoted, comma-separated list, e.g. ids A and B give 'A', 'B'.
			in.append(in.length() == 0 ? "" : ", ").append('\'').append(escape(documentId)).append('\'');
		}
		for (SObject record : query("SELECT Id, Title, PathOnClient, FileExtension, VersionData, ContentDocumentId, CreatedDate FROM ContentVersion "
				+ "WHERE IsLatest = true AND ContentDocumentId IN (" + in + ") ORDER BY CreatedDate")) {
			versions.add((ContentVersion) record);
		}
		return versions;
	}

	/**
	 * The latest version of a Salesforce File, with its data.
	 *
	 * @throws SalesforceException when there is no such file
	 */
	public static ContentVersion getLatestDocumentContentVersion(String contentDocumentId) throws SalesforceException {
		final List<SObject> records = query("SELECT Id, Title, PathOnClient, ContentDocumentId, VersionData FROM ContentVersion "
				+ "WHERE IsLatest = true AND ContentDocumentId = '" + escape(contentDocumentId) + "'");
		if (records.isEmpty()) {
			throw new SalesforceException("Document not found");
		}
		return (ContentVersion) records.get(0);
	}

	/**
	 * Runs a query and reads every batch of its answer.
	 */
	private static List<SObject> query(String soql) throws SalesforceException {
		final List<SObject> records = new ArrayList<>();
		try {
			// Large answers come in batches. queryMore follows the locator until isDone() reports
			// the last batch.
			QueryResult result = getConnection().query(soql);
			while (true) {
				// A null record array is read as an empty batch.
				if (result.getRecords() != null) {
					records.addAll(List.of(result.getRecords()));
				}
				if (result.isDone()) {
					break;
				}
				result = getConnection().queryMore(result.getQueryLocator());
			}
		} catch (ConnectionException e) {
			throw new SalesforceException(e.getMessage(), e);
		}
		return records;
	}

	/**
	 * Escapes a value for a quoted SOQL string literal.
	 */
	private static String escape(String value) {
		// Backslashes are doubled before quotes are escaped, so the added backslashes are not
		// doubled again, e.g. O'Brien gives O\'Brien. A null value becomes an empty literal.
		return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
