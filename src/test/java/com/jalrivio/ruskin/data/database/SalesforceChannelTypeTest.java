package com.jalrivio.ruskin.data.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.TestTechnicians;
import com.jalrivio.ruskin.data.logger2.factory.L2SensorProperty.SensorType;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.sobject.Channel__c;
import com.sforce.soap.enterprise.sobject.Instrument2__c;
import com.sforce.soap.enterprise.sobject.RecordType;

import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A sensor option the factory page stored on a Channel__c comes back when the instrument's record
 * is read again: the channel's Salesforce type (channel.json's sftype) is its sensor kind, which
 * the factory page compares before it takes the option.
 */
class SalesforceChannelTypeTest {

	@Test
	void aStoredThermistorTypeComesBackAsTheTemperatureChannelsOption() throws Exception {
		// A fresh user per run so repeated runs never meet an existing technician.
		String user = "channeltype-" + UUID.randomUUID() + "@test.invalid";
		TestTechnicians.add(user, "pw", false, true, false, false, "*");
		SalesforceConnection.login(user, "pw");
		// A separate connection, used only to create the records the test reads back.
		EnterpriseConnection setup = TestTechnicians.connect("*");
		try {
			// The Temperature record type is what makes this channel's Salesforce type a
			// temperature kind.
			RecordType temperature = new RecordType();
			temperature.setName("Temperature");
			temperature.setDeveloperName("Temperature");
			temperature.setSobjectType("Channel__c");
			Instrument2__c instrument = new Instrument2__c();
			instrument.setName("72001");
			Channel__c channel = new Channel__c();
			channel.setName("temp18");
			channel.setInstrument__c(TestTechnicians.create(setup, instrument));
			// The channel index is a numeric field, given as a double.
			channel.setChannel_index__c(1.0);
			channel.setHidden__c(false);
			channel.setRecordTypeId(TestTechnicians.create(setup, temperature));
			channel.setThermistor_type__c("Fast");
			TestTechnicians.create(setup, channel);

			// Read back through the manager for the instrument's name, not through the setup
			// connection.
			SFChannel read = SalesforceManager.getSFDescription("72001").getChannels().get(0);

			// The stored type is matched case-insensitively against the enum name found from the
			// short name temp18.
			assertEquals(SensorType.getSensorTypeFromChannel("temp18").name(), read.getType().toUpperCase(Locale.ROOT));
			assertEquals("Fast", read.getTypeOption());
		} finally {
			// Both connections are closed in finally, even when an assertion fails.
			setup.logout();
			SalesforceConnection.close();
		}
	}
}
