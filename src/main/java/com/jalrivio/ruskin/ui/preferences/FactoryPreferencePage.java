/*
 * Shows two factory check boxes whose states are read from RBRPreferences when the contents are
 * built and written back through RBRPreferences setters in performOk. performDefaults only resets
 * the boxes to their default values, and nothing is stored until OK. The buttons exist only after
 * createContents, which performOk and performDefaults rely on.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FactoryPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Button qualityControlCalibrationValidationButton;
	private Button ruskinChoosesCorrectionChannelsButton;

	public FactoryPreferencePage() {
		setPreferenceStore(RBRPreferences.getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent) {
		final Composite mainComp = CompositeBuilder.getBuilder(parent)
				.withGD(new GridData(SWT.FILL, SWT.FILL, true, true))
				.build();

		ruskinChoosesCorrectionChannelsButton = ButtonBuilder.getBuilder(mainComp, SWT.CHECK)
				.withText(Messages.FactoryPreferencePage_RUSKIN_CHOOSES_CORRECTION_CHANNELS)
				.withSelection(RBRPreferences.isFactoryRuskinChoosesCorrectionChannelsEnabled())
				.build();

		qualityControlCalibrationValidationButton = ButtonBuilder.getBuilder(mainComp, SWT.CHECK)
				.withText(Messages.FactoryPreferencePage_DEPENDENT_CHANNEL_VALIDATION)
				.withSelection(RBRPreferences.isQualityControlCalibrationValidationCheckEnabled())
				.build();

		return mainComp;
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(RBRPreferences.getPreferenceStore());
	}

	@Override
	public boolean performOk() {
		// These values bypass the preference store's field-editor mechanism and go straight
		// through RBRPreferences setters before the normal OK handling.
		RBRPreferences.setFactoryRuskinChoosesCorrectionChannelsEnabled(ruskinChoosesCorrectionChannelsButton.getSelection());
		RBRPreferences.setQualityControlCalibrationValidationCheckEnabled(qualityControlCalibrationValidationButton.getSelection());
		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		// Only the check boxes change here; the stored preferences stay as they are until OK runs
		// performOk.
		ruskinChoosesCorrectionChannelsButton.setSelection(RBRPreferences.isFactoryRuskinChoosesCorrectionChannelsEnabledDefault());
		qualityControlCalibrationValidationButton.setSelection(RBRPreferences.isQualityControlCalibrationValidationCheckEnabledDefault());
	}
}
