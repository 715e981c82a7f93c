/*
 * A preference page showing two on/off settings from RBRPreferences as checkboxes, laid out by the
 * field-editor grid. FieldEditorPreferencePage loads each box from the store under its key and
 * writes it back on OK, so the page keeps no state of its own.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FactoryPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public FactoryPreferencePage() {
	super(GRID);
    }

    @Override
    protected void createFieldEditors() {
	addField(new BooleanFieldEditor(
		RBRPreferences.getFactoryRuskinChoosesCorrectionChannelsEnabledKey(),
		"Ruskin chooses correction channels", getFieldEditorParent()));
	
	addField(new BooleanFieldEditor(
		RBRPreferences.getQualityControlCalibrationValidationCheckKey(),
		"QC: Calibration - Dependent channel validation", getFieldEditorParent()));
	
    }

    /**
     * The editors read and write through this store, so it has to be set here, before the field
     * editors load their values.
     */
    public void init(IWorkbench workbench) {
	setPreferenceStore(RBRPreferences.getPreferenceStore());
    }

    @Override
    public boolean performOk() {
	return super.performOk();
    }

}
