/*
 * Pairs one front-end module with the firmware version it should receive and a mutable status code
 * that tracks its update. The status picks the table icon from the plugin image registry, and the
 * is-predicates and setters read and write that single int. The dialog changes the status as the
 * update job advances and copies it between entries that share a module address.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.images.Activator;

import java.util.Objects;

import org.eclipse.swt.graphics.Image;

public class ModuleFirmwareUpdateInfo {
	/**
	 * Status codes; setStatus accepts any int, and a code outside these four shows the same info
	 * icon as PENDING.
	 */
	public static final int PENDING = 0;
	public static final int IN_PROGRESS = 1;
	public static final int COMPLETE = 2;
	public static final int ERROR = 3;

	private final AbstractFEModule module;
	private final FirmwareVersion targetVersion;
	private int status;

	public ModuleFirmwareUpdateInfo(AbstractFEModule module, FirmwareVersion targetVersion) {
		this(module, targetVersion, PENDING);
	}

	public ModuleFirmwareUpdateInfo(AbstractFEModule module, FirmwareVersion targetVersion, int status) {
		// The module must be non-null because the address and name are read from it; the target
		// version is not checked.
		this.module = Objects.requireNonNull(module, "Module cannot be null"); //$NON-NLS-1$
		this.targetVersion = targetVersion;
		this.status = status;
	}

	public AbstractFEModule getModule() {
		return module;
	}

	public int getModuleAddress() {
		return module.getAddress();
	}

	public String getModuleString() {
		return module.getModuleName();
	}

	public int getStatus() {
		return status;
	}

	public Image getStatusImage() {
		String imageKey;

		switch (status) {
		case ModuleFirmwareUpdateInfo.IN_PROGRESS:
			imageKey = "icons/auto-deploy/in-progress.png"; //$NON-NLS-1$
			break;
		case ModuleFirmwareUpdateInfo.COMPLETE:
			imageKey = "icons/status/good_16.png"; //$NON-NLS-1$
			break;
		case ModuleFirmwareUpdateInfo.ERROR:
			imageKey = "icons/status/error_16.png"; //$NON-NLS-1$
			break;
		default:
			imageKey = "icons/status/info.png"; //$NON-NLS-1$
			break;
		}

		// Returns whatever image the plugin registry holds under the chosen key.
		return Activator.getDefault().getImageRegistry().get(imageKey);
	}

	public FirmwareVersion getTargetFirmwareVersion() {
		return targetVersion;
	}

	public boolean isComplete() {
		return (status == COMPLETE) ? true : false;
	}

	public boolean isInProgress() {
		return (status == IN_PROGRESS) ? true : false;
	}

	public boolean isPending() {
		return (status == PENDING) ? true : false;
	}

	public boolean isError() {
		return (status == ERROR) ? true : false;
	}

	public void setComplete() {
		status = COMPLETE;
	}

	public void setError() {
		status = ERROR;
	}

	public void setInProgress() {
		status = IN_PROGRESS;
	}

	public void setPending() {
		status = PENDING;
	}

	/**
	 * The dialog uses this to copy a status from an event's entry onto matching entries in its own
	 * list.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}
