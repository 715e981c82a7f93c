/*
 * Keeps one live connection for each active bath record and each active thermometer record, all
 * held in static lists shared by every caller. Each update call swaps in the latest record list.
 * It then stops and drops connections whose record is gone or inactive, and opens connections for
 * active records that have none. Samples are read through the matching connection. When no
 * connection matches, the caller gets a sample carrying only the current time instead of an
 * exception.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.ThermometerRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ConnectionManager {
	
	private final static Logger LOG = Logger.getLogger(ConnectionManager.class);
	
	/**
	 * Replaced wholesale by updateBathConnections. Read by the required-connection check and by
	 * getUpdatedBathRecord.
	 */
	private static List<BathRecord> bathRecords = new ArrayList<>();
	/**
	 * An entry is added only for an active record with no matching connection, and removed only by
	 * the removal pass of an update.
	 */
	private static List<BathConnection> bathConnections = new ArrayList<>();
	
	private static List<ThermometerRecord> thermometerRecords = new ArrayList<>();
	private static List<ThermometerConnection> thermometerConnections = new ArrayList<>();
	
	/**
	 * The removal pass runs first against the new list, so a record that went inactive or vanished
	 * has its connection stopped before the add pass, which looks only at active records.
	 */
	public static void updateBathConnections(List<BathRecord> records) {
		
		bathRecords = records;		
		removeUnnecessaryBathConnections();		
		addRequirdBathConnections();
	}
	
	private static List<BathRecord> getActiveBathRecords() {
		return bathRecords.stream().filter(r -> r.isActive()).collect(Collectors.toList());
	}
	
	private static List<ThermometerRecord> getActiveThermometerRecords() { 
		return thermometerRecords.stream().filter(r -> r.isActive()).collect(Collectors.toList());
	}
	
	private static void addRequirdBathConnections() {
		for (BathRecord record : getActiveBathRecords()) {
			
			if (hasConnection(record)) {
				continue;
			}
			
			bathConnections.add(new BathConnection(record));
		}
	}
	
	private static void removeUnnecessaryBathConnections() {
		 
		List<BathConnection> connectionsToRemove = new ArrayList<>();
		
		// A connection survives only if some record in the current list both matches it and is
		// active. The others are stopped and collected, then removed after the loop so the list
		// being iterated is not modified mid-loop.
		for (BathConnection connection : bathConnections) {
			
			if (isRequiredConnection(connection)) {
				continue;
			}
			
			connection.stop();
			connectionsToRemove.add(connection);
		}
		
		bathConnections.removeAll(connectionsToRemove);
	}
	
	private static boolean isRequiredConnection(BathConnection connection) {
		return bathRecords.stream().anyMatch(r -> connection.isForRecord(r) && r.isActive()) ;
	}
	
	public static void updateThermometerConnections(List<ThermometerRecord> records) {
		thermometerRecords = records;		
		removeUnnecessaryThermometerConnections();		
		addRequirdThermometerConnections();
	}
	
	private static void addRequirdThermometerConnections() {
		
		for (ThermometerRecord record : getActiveThermometerRecords()) {
			
			if ( hasConnection(record) ) {
				continue;
			}
			
			thermometerConnections.add(new ThermometerConnection(record));	
		}
	}
	
	private static void removeUnnecessaryThermometerConnections() {
		
		List<ThermometerConnection> connectionsToRemove = new ArrayList<>();
		
		for (ThermometerConnection connection : thermometerConnections) {
			
			if (isRequiredConnection(connection)) {
				continue;
			}
			
			connection.stop();
			connectionsToRemove.add(connection);
		}
		
		thermometerConnections.removeAll(connectionsToRemove);						
	}
	
	private static boolean isRequiredConnection(ThermometerConnection connection) {
		return thermometerRecords.stream().anyMatch(r -> connection.isForRecord(r) && r.isActive());
	}
	
	private static boolean hasConnection(ThermometerRecord record) {
		return ( thermometerConnections.stream().filter(c -> c.isForRecord(record)).findFirst().isPresent() );
	}
	
	private static boolean hasConnection(BathRecord record) {
		return ( bathConnections.stream().filter(c -> c.isForRecord(record)).findFirst().isPresent() );
	}
	
	/**
	 * Optional.get throws NoSuchElementException when no connection matches. getSample catches
	 * this, while setSetPoint and terminateConnection let it propagate to the caller.
	 */
	private static BathConnection getConnection(BathRecord record) {
		return bathConnections.stream().filter(c -> c.isForRecord(record)).findFirst().get();
	}
	
	private static ThermometerConnection getConnection(ThermometerRecord record) {
		return thermometerConnections.stream().filter(c -> c.isForRecord(record)).findFirst().get();
	}
	
	/**
	 * With no connection for the record, the error is logged and a new BathSample is returned with
	 * only its time set to now.
	 */
	public static BathSample getSample(BathRecord record) {
				
		try {
			BathConnection connection = getConnection(record);
			return connection.getSample();
		} catch (NoSuchElementException e) {
			LOG.error(String.format("Failed to get bath sample: %s", e.getMessage()));
		}
		
		BathSample sample = new BathSample();
		sample.setTime(System.currentTimeMillis() );
		
		return sample;
	}
	
	public static ThermometerSample getSample(ThermometerRecord record) {
				
		try {
			ThermometerConnection connection = getConnection(record);
			// The record's channel selects which reading the connection returns.
			return connection.getSample(record.getChannel());
		} catch (NoSuchElementException e) {
			LOG.error(String.format("Failed to get thermometer sample: %s", e.getMessage()));
		}
		
		ThermometerSample sample = new ThermometerSample(record.getChannel());
		sample.setTime(System.currentTimeMillis() );
		
		return sample;
	}
	
	/**
	 * The bath is read before the thermometer, and the combined sample takes its time from the
	 * bath reading.
	 */
	public static ReferenceSample getSample(BathRecord bathRecord, ThermometerRecord thermometerRecord) {
		
		BathSample bathSample = getSample(bathRecord);
		ThermometerSample thermometerSample = getSample(thermometerRecord);
		
		return new ReferenceSample(bathRecord, bathSample, thermometerRecord, thermometerSample); 
	}
	
	public static void setSetPoint(BathRecord record, double value) {
		getConnection(record).setSetPoint(value);
	}
	
	/**
	 * Connections are stopped but stay in the lists, so later lookups still find them until an
	 * update removes them.
	 */
	public static void terminateAllConnections() {
		bathConnections.stream().forEach(c -> c.stop());
		thermometerConnections.stream().forEach(c -> c.stop());
	}
	
	public static void terminateConnection(BathRecord record) {
		getConnection(record).stop();
	}
	
	public static void terminateConnection(ThermometerRecord record) {
		getConnection(record).stop();
	}
	
	/**
	 * Looks up the record by id in the latest list. For example, an id-7 record passed in returns
	 * the id-7 entry from the most recent update, or the argument itself when no entry has that
	 * id.
	 */
	public static BathRecord getUpdatedBathRecord(BathRecord record) {		
		Optional<BathRecord> matchedRecord = bathRecords.stream().filter(r -> r.getId()==record.getId()).findFirst();
		return matchedRecord.orElse(record);		
	}
	
	public static ThermometerRecord getUpdatedThermometerRecord(ThermometerRecord record) {

		Optional<ThermometerRecord> matchedRecord = thermometerRecords.stream().filter(r -> r.getId()==record.getId()).findFirst();
		return matchedRecord.orElse(record);
	}

}
