/*
 * Application-wide holder, created on first request, for three auto-instrument flags (deploy,
 * download, stop), and a single entry point to the local, remote and TCal instrument manager
 * singletons. Each setter stores its flag first and then posts an
 * InstrumentAutoDeploySettingsChangedEvent through a new EventManager, so a listener that reads
 * the getters sees the new value. All three setters post that same event type, so a listener
 * cannot tell from the event which flag changed.
 */
package com.jalrivio.ruskin.ui.views.navigator.controller;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentAutoDeploySettingsChangedEvent;
import com.jalrivio.ruskin.ui.calibration.TCalInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.RemoteInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.interfaces.ILocalInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.interfaces.IRemoteInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.interfaces.ITCalInstrumentManager;

public class ApplicationManager {

	private static ApplicationManager singleton;

	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static ApplicationManager getSingleton() {
		if (singleton == null) {
			singleton = new ApplicationManager();
		}
		return singleton;
	}

	/**
	 * All three flags start false and are held only in memory by this class.
	 */
	private boolean autoDownloadInstrument = false;

	private boolean autoStopInstrument = false;

	private boolean autoDeployInstrument = false;

	private ApplicationManager() {}

	public ILocalInstrumentManager getLocalInstrumentManager() {
		return LocalInstrumentManager.getSingleton();
	}

	public IRemoteInstrumentManager getRemoteInstrumentManager() {
		return RemoteInstrumentManager.getSingleton();
	}

	public ITCalInstrumentManager getTCalManager() {
		return TCalInstrumentManager.getSingleton();
	}

	public boolean isAutoDeployInstrument() {
		return autoDeployInstrument;
	}

	public boolean isAutoDownloadInstrument() {
		return autoDownloadInstrument;
	}

	public boolean isAutoStopInstrument() {
		return autoStopInstrument;
	}

	public void setAutoDeployInstrument(boolean checked) {
		// The field is assigned before the post, so handlers reading isAutoDeployInstrument() get
		// the new value.
		autoDeployInstrument = checked;
		new EventManager().post(new InstrumentAutoDeploySettingsChangedEvent(this));
	}

	public void setAutoDownloadInstrument(boolean checked) {
		autoDownloadInstrument = checked;
		new EventManager().post(new InstrumentAutoDeploySettingsChangedEvent(this));
	}

	public void setAutoStopInstrument(boolean checked) {
		autoStopInstrument = checked;
		new EventManager().post(new InstrumentAutoDeploySettingsChangedEvent(this));
	}

}
