package com.jalrivio.ruskin.ui.dialogs;

/**
 * Pure (UI-free) decisions for the firmware-update device selection.
 *
 * Kept free of Display and data access so the selection/refresh logic can
 * be tested without an SWT Display.
 */
public final class FirmwareDeviceSelectionPolicy {

	/** What to do when a device has been added. */
	public enum AddedDeviceAction {
		/** Do not refresh at all. */
		IGNORE,
		/** Refresh the list but leave the existing selection untouched. */
		REFRESH,
		/** Refresh the list and also auto-select the new device. */
		REFRESH_AND_SELECT
	}

	private FirmwareDeviceSelectionPolicy() {
		// not instantiable
	}

	/**
	 * Decides how to react to an 'added' device. Only a non-automatic dialog
	 * reacts, and only to an eligible device; auto-select is granted only when
	 * {@code canAutoSelect} is set.
	 *
	 * @param automatic       true if the dialog runs in automatic mode
	 * @param addedIsEligible true if the added device is eligible
	 * @param canAutoSelect   true if the added device may be auto-selected
	 */
	public static AddedDeviceAction addedDeviceAction(boolean automatic, boolean addedIsEligible,
			boolean canAutoSelect) {
		// An automatic dialog ignores every addition, whatever canAutoSelect says.
		if (!automatic && addedIsEligible) {
			return canAutoSelect ? AddedDeviceAction.REFRESH_AND_SELECT : AddedDeviceAction.REFRESH;
		}
		return AddedDeviceAction.IGNORE;
	}

	/**
	 * Instrument-mode policy: only auto-select when nothing is being flashed,
	 * no instrument is selected and no serial is known.
	 */
	public static boolean canAutoSelectInstrument(boolean flashing, boolean hasInstrument,
			boolean hasSerial) {
		return !flashing
				&& !hasInstrument
				&& !hasSerial;
	}

	/**
	 * Transport-mode policy: as the instrument rule, plus no transport may be
	 * selected yet.
	 */
	public static boolean canAutoSelectTransport(boolean flashing, boolean hasInstrument,
			boolean hasTransport, boolean hasSerial) {
		return !flashing
				&& !hasInstrument
				&& !hasTransport
				&& !hasSerial;
	}

	/**
	 * A deferred selection may only be completed while it is still awaited and
	 * the event is for the selected device's serial.
	 */
	public static boolean shouldCompleteDeferredSelection(boolean awaiting,
			String eventSerialId, String selectedSerialId) {
		// A null event serial never matches, even when the selected serial is null as well.
		return awaiting
				&& eventSerialId != null
				&& eventSerialId.equals(selectedSerialId);
	}

	/**
	 * Removing the selected device resets the selection, unless flashing is in progress.
	 *
	 * @param flashing           true while flashing is in progress
	 * @param removedWasSelected true if the removed device was selected
	 * @return true if the calling dialog must clear its selection
	 */
	public static boolean shouldResetSelectionOnRemoval(boolean flashing,
			boolean removedWasSelected) {
		// During flashing the selection is kept even when its device disappears, presumably so a
		// device that reconnects mid-update stays the target.
		return !flashing && removedWasSelected;
	}
}
