/*
 * Holds the single local instrument manager and its auto-search flag. The flag starts from the
 * saved continuous-search preference, and setting it later changes only this in-memory value, not
 * the preference.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.ui.instrument.interfaces.ILocalInstrumentManager;

public final class LocalInstrumentManager extends AbstractInstrumentManager implements ILocalInstrumentManager {

	private static ILocalInstrumentManager singleton;
	private boolean isAutoSearch;

	public static ILocalInstrumentManager getSingleton() {
		// Lazy creation on first call, so the preference is read only once.
		if (singleton == null) {
			singleton = new LocalInstrumentManager();
		}
		return singleton;
	}

	private LocalInstrumentManager() {
		super();
		setAutoSearch(RBRPreferences.isLocalServerContinuousSearchEnabled());
	}

	@Override
	public boolean isAutoSearch() {
		return isAutoSearch;
	}

	@Override
	public void setAutoSearch(boolean isAutoSearch) {
		this.isAutoSearch = isAutoSearch;
	}

}
