package com.jalrivio.ruskin.firmware;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwarePcbaDao;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Container for converting a RBRfw4 to raw bytes for flashing.
 *
 */
public class Rbrfw4Flash {

	private static final Logger LOG = Logger.getLogger(Rbrfw4Flash.class);

	/**
	 * Resolves the correct raw image based on the instrument’s PCBA metadata and
	 * applicable firmware version.
	 *
	 * <p>
	 * The method attempts multiple strategies to determine the correct PCBA
	 * variant, in the following order:
	 * </p>
	 * <ol>
	 * <li>Attempt to resolve the PCBA using the instrument itself.</li>
	 * <li>If unavailable, attempt to resolve the PCBA from Salesforce using the
	 * serial number.</li>
	 * <li>If still unresolved, prompt the user to select the appropriate PCBA from
	 * the list of valid options.</li>
	 * <li>If no valid PCBA can be determined (e.g. user cancels selection), return
	 * empty.</li>
	 * </ol>
	 *
	 * @param pcbas          embedded PCBA metadata, may be {@code null} or empty
	 * @param firmwareType   firmware model/type
	 * @param serialId       instrument serial identifier
	 * @param firmwareName   preferred firmware variant
	 * @return the best matching {@link FirmwarePcba}, or {@link Optional#empty()}
	 *         if none available
	 */
	public static Optional<FirmwarePcba> getBytes(List<PCBA> pcbas, String firmwareType, String serialId, String firmwareName) {
		// The same database list is matched against instrument data and Salesforce data in turn,
		// and is also the full set offered to the user; if it is empty, no stage can match and the
		// user step gets an empty map.
		List<FirmwarePcba> devicePcbas = FirmwarePcbaDao.get(firmwareType, firmwareName);

		// First: Attempt to resolve PCBA from instrument.
		List<FirmwarePcba> instrumentMatchedPcbas = getPcbaFromInstrument(devicePcbas, pcbas);
		// Stopping at the first non-empty match means that Salesforce is not contacted and no
		// dialog is shown whenever the instrument's own PCBA records match.
		if (!instrumentMatchedPcbas.isEmpty()) {
			// Several database rows can match one board, one for each firmware version, so the
			// choice depends on the ordering that FirmwarePcba defines.
			return getLatest(instrumentMatchedPcbas);
		}

		// Second: Attempt to resolve PCBA from salesforce.
		List<FirmwarePcba> salesforceMatchedPcbas = getPcbaFromSalesforce(serialId, devicePcbas);
		// An empty list here also covers a Salesforce failure, because the caught exception
		// becomes an empty list and the user fallback runs.
		if (!salesforceMatchedPcbas.isEmpty()) {
			return getLatest(salesforceMatchedPcbas);
		}
		
		// Last option: Require the user to manually select the correct PCBA.
		return getPcbaFromUser(devicePcbas);
	}

	/**
	 * Returns the first entry in the natural ordering of {@link FirmwarePcba}.
	 */
	private static Optional<FirmwarePcba> getLatest(List<FirmwarePcba> firmwarePcba) {
		// This sorts by the natural ordering of FirmwarePcba, so that type must be Comparable or
		// this throws; "latest" holds only if its ordering puts the newest version first.
		return firmwarePcba.stream().sorted().findFirst();
	}

	/**
	 * Filters embedded instrument PCBA records against valid firmware entries from the database.
	 */
	private static List<FirmwarePcba> getPcbaFromInstrument(List<FirmwarePcba> firmwarePcbas, List<PCBA> pcbas) {
		// Wrapping both sides in Optional makes a null on both sides count as equal, so an
		// instrument PCBA with no part number matches a row with no part number; a null list entry
		// is treated the same way.
		return filterMatchingPcbas(firmwarePcbas, pcbas,
				(pcba, firmwarePcba) -> Optional.ofNullable(pcba).map(PCBA::getProductNumber)
				.equals(Optional.ofNullable(firmwarePcba.getPcbaPartNumber()))
				&& Optional.ofNullable(pcba).map(PCBA::getRevision).equals(Optional.ofNullable(firmwarePcba.getPcbaRevision())));
	}

	/**
	 * Resolves PCBA metadata from Salesforce by serial ID.
	 */
	private static List<FirmwarePcba> getPcbaFromSalesforce(String serialId, List<FirmwarePcba> devicePcbas) {
		try {
			// The value returned here is dereferenced without a check, so this assumes the manager
			// returns an instance or throws SalesforceException.
			final SFInstrument sfInstrument = SalesforceManager.getSFDescription(serialId);

			return filterMatchingPcbas(devicePcbas, sfInstrument.getSubassemlies(),
					(sfPcba, firmwarePcba) ->
					Optional.ofNullable(sfPcba).map(SFPCBA::getPartNumber).equals(Optional.ofNullable(firmwarePcba.getPcbaPartNumber()))
					&& Optional.ofNullable(sfPcba).map(SFPCBA::getRevision).equals(Optional.ofNullable(firmwarePcba.getPcbaRevision())));
		} catch (SalesforceException e) {
			// Only SalesforceException is caught here; runtime exceptions from the lookup still
			// reach the caller of getBytes.
			LOG.error("Failed to connect to Salesforce: " + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * Generic utility to match valid firmware PCBAs from the local DB against
	 * external metadata (e.g. from instrument or Salesforce).
	 *
	 * @param firmwarePcbas valid PCBAs from local database
	 * @param candidates    external metadata records (nullable)
	 * @param matchPredicate condition to determine if a candidate matches a DB entry
	 * @return filtered list of matching {@link FirmwarePcba}s
	 */
	private static <T> List<FirmwarePcba> filterMatchingPcbas(List<FirmwarePcba> firmwarePcbas, List<T> candidates,
	        BiPredicate<T, FirmwarePcba> matchPredicate) {
		// A null or empty candidate list counts as "no match" rather than "match all", so the
		// caller moves on to the next strategy.
		if (candidates == null || candidates.isEmpty()) {
			return Collections.emptyList();
		}

		// This returns database entries, not candidates, and keeps the order of the database list;
		// each entry appears once no matter how many candidates match it.
		return firmwarePcbas.stream()
				// Filter out any existing FirmwarePcba that doesn't match any source PCBA
				.filter(fw -> candidates.stream().anyMatch(candidate -> matchPredicate.test(candidate, fw)))
				.collect(Collectors.toList());
	}

	/**
	 * Prompts the user to manually select a compatible PCBA from the database.
	 *
	 * <p>If only one valid option is available, it is returned automatically.
	 * Otherwise the user is asked to choose; cancelling the dialog gives an empty result.</p>
	 *
	 * @param firmwarePcbas list of valid PCBA/firmware entries from the database
	 * @return selected entry, or empty if none/cancelled
	 */
	private static Optional<FirmwarePcba> getPcbaFromUser(List<FirmwarePcba> firmwarePcbas) {
		// Prepare a map of user-friendly labels to FirmwarePcba objects
		Map<String, FirmwarePcba> pcbas = firmwarePcbas.stream()
				// Sort by part number, revision, and then by newest firmware version
				.sorted(
						Comparator.comparing(FirmwarePcba::getPcbaPartNumber)
								.thenComparing(FirmwarePcba::getPcbaRevision)
								.thenComparing(Comparator.comparing(FirmwarePcba::getFirmwareVersion).reversed()))
						// Collect to map with human-readable key (Firmware name (part number rev revision))
						.collect(Collectors.toMap(
								pcba -> String.format("%s (%srev%s)", pcba.getFirmwareName(), pcba.getPcbaPartNumber(), pcba.getPcbaRevision()),
								Function.identity(), (a, b) -> a,
								LinkedHashMap::new
								));

		// An empty database list gives an empty map and goes to the dialog, not a direct return.
		// Labels that collide keep only the first entry after sorting, which is the newest
		// firmware for that part and revision.
		if (pcbas.size() == 1) {
			// If there's only one option, return it directly
			return Optional.of(pcbas.entrySet().iterator().next().getValue());
		}
		else {
			// Otherwise show a dialog and let the user choose
			return UserNotification.getUserSelection("Select PCBA Firmware", "Choose which PCBA firmware to use:", pcbas);
		}
	}

}
