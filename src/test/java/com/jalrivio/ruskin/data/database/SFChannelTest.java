/*
 * Tests how a channel built from a Salesforce record picks its active calibration when two stored
 * calibrations compete and only one has a logger date.
 */
package com.jalrivio.ruskin.data.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sforce.soap.enterprise.QueryResult;
import com.sforce.soap.enterprise.sobject.Calibration__c;
import com.sforce.soap.enterprise.sobject.Channel__c;
import com.sforce.soap.enterprise.sobject.RecordType;
import com.sforce.soap.enterprise.sobject.SObject;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * A channel read from Salesforce without an active calibration date takes its most recent stored
 * calibration as the active one.
 */
class SFChannelTest {

	@Test
	void aStoredCalibrationWithoutALoggerDateLosesToADatedOne() {
		Calendar stored = Calendar.getInstance();
		stored.setTimeInMillis(1_600_000_000_000L);
		Calibration__c dated = new Calibration__c();
		dated.setStage__c("Stored");
		dated.setDate_stored_in_logger__c(stored);
		Calibration__c undated = new Calibration__c();
		undated.setStage__c("Stored");
		Channel__c channel = new Channel__c();
		channel.setName("temp18");
		channel.setHidden__c(false);
		channel.setRecordType(new RecordType());
		// The undated calibration is listed first, so the dated one can only win by comparison,
		// not by position.
		channel.setCalibrations__r(new QueryResult(new SObject[] { undated, dated }));

		// The active calibration must carry the dated record's millisecond value, so the undated
		// one is not chosen.
		assertEquals(1_600_000_000_000L, new SFChannel(channel).getActiveCalibration().getDateStoredInLogger());
	}
}
