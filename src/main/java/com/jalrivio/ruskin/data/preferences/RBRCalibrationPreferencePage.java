/*
 * Builds a workbench preference page with two groups: a Tcal group holding a text field for the
 * calibration graph's vertical range and a time picker for the set-point dwell time, and a Pcal
 * group with a barometer id spinner. createContents creates the widgets and fills them from the
 * RBRPreferences getters. performDefaults refills them from the default getters, and performOk
 * writes them back through the setters. A modify listener filters the vertical-range field as the
 * user types. The widget fields are set only in createContents, so performDefaults and performOk
 * rely on it having run first.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class implements the preference page for the calibration preferences.
 */
public class RBRCalibrationPreferencePage extends PreferencePage implements IWorkbenchPreferencePage 
{
	private static final Logger LOG = Logger.getLogger(RBRCalibrationPreferencePage.class);

	/** Descriptive labels for the GUI elements */
	private static final String SCALE_LABEL = "Vertical axis bounds: ";
	private static final String DWELL_TIME_LABEL = "Default dwell time: ";

	private static final String GROUP_PARAMETERS = "Tcal Calibration certificate parameters";
	private static final String ERROR_INVALID_NUMBER = "Invalid number";
	
	/** UI Elements */
	private Text scale;
	/**
	 * One shared instance, so the listener can remove and re-add this same object while it
	 * rewrites the field.
	 */
	private ScaleListener scaleListener = new ScaleListener();
	private CDateTime setPointDwellTime;
	private Spinner pcalBarometerIdSpinner;

	
	/**
	 * Constructor
	 */
	public RBRCalibrationPreferencePage()
	{
		super();
		// Gives the base PreferencePage the shared RBRPreferences store instead of a store of its
		// own.
		setPreferenceStore(RBRPreferences.getPreferenceStore());
	}

	/**
	 * Each label is created just before its control, so the two-column grid pairs them into rows.
	 */
	private void createTcalSection(Composite parent)
	{
		Group groupCertificateParams = new Group(parent, SWT.NONE);
		groupCertificateParams.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		GridLayout certParamsGL = new GridLayout();
		certParamsGL.numColumns = 2;
		certParamsGL.marginWidth = 20;
		certParamsGL.verticalSpacing = 10;

		groupCertificateParams.setLayout(certParamsGL);
		groupCertificateParams.setText(GROUP_PARAMETERS);
		groupCertificateParams.setEnabled(true);

		Label scaleLabel = new Label(groupCertificateParams, SWT.NONE);
		scaleLabel.setText(SCALE_LABEL);

		scale = new Text(groupCertificateParams, SWT.BORDER);
		GridData scaleGD = new GridData();
		scaleGD.widthHint = 50;
		scale.setLayoutData(scaleGD);
		scale.addModifyListener(scaleListener);

		Label setPointDwellTimeLabel = new Label(groupCertificateParams, SWT.NONE);
		setPointDwellTimeLabel.setText(DWELL_TIME_LABEL);

		// CDateTime style flags for the dwell time field
		setPointDwellTime = new CDateTime(groupCertificateParams, 67108865);
		setPointDwellTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		setPointDwellTime.setPattern("HH:mm:ss");
		
		// The listener is already attached, so this initial text also passes through the filter; a
		// value such as "25.0" comes through unchanged.
		Double vscale = RBRPreferences.getTemperatureCalibrationGraphVerticalRange();
		scale.setText(vscale.toString());
		
		long dwellTime = RBRPreferences.getTemperatureCalibrationSettlingTime();
		setPointDwellTime.setSelection(dwellTime);

	}

	/**
	 * Uses the same two-column group layout as the Tcal section, with a single row.
	 */
	private void createPcalSection(Composite parent)
	{
		Group groupCertificateParams = new Group(parent, SWT.NONE);
		groupCertificateParams.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		GridLayout certParamsGL = new GridLayout();
		certParamsGL.numColumns = 2;
		certParamsGL.marginWidth = 20;
		certParamsGL.verticalSpacing = 10;

		groupCertificateParams.setLayout(certParamsGL);
		groupCertificateParams.setText("Pcal");
		groupCertificateParams.setEnabled(true);
		
		Label barometerIdLabel = new Label(groupCertificateParams, SWT.NONE);
		barometerIdLabel.setText("Barometer Id:");
		pcalBarometerIdSpinner = new Spinner(groupCertificateParams, SWT.BORDER);
		// The spinner's range is 1 to 10; SWT adjusts a stored id outside that range into it when
		// it is selected.
		pcalBarometerIdSpinner.setMinimum(1);
		pcalBarometerIdSpinner.setMaximum(10);
		pcalBarometerIdSpinner.setSelection(RBRPreferences.getPcalBarometerId());
	}
	
	/**
	 * Stacks the Tcal group above the Pcal group in a single-column composite that fills the page.
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Composite mainComp = new Composite(parent, SWT.NONE);
		mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 20;
		layout.verticalSpacing = 10;

		mainComp.setLayout(layout);

		createTcalSection(mainComp);
		createPcalSection(mainComp);

		return mainComp;
	}

	/**
	 * Left empty; all loading of values happens in createContents.
	 */
	@Override
	public void init(IWorkbench workbench) 
	{

	}

	@Override
	protected void performDefaults()
	{
		// Restoring defaults resets the Tcal fields and the barometer spinner.
		double vscale = RBRPreferences.getTemperatureCalibrationGraphVerticalRangeDefault();
		scale.setText(Double.toString(vscale));
		
		long dwell = RBRPreferences.getTemperatureCalibrationSettlingTimeDefault();
		setPointDwellTime.setSelection(dwell);
		pcalBarometerIdSpinner.setSelection(RBRPreferences.getPcalBarometerIdDefault());
	}

	@Override
	public boolean performOk()
	{
		// Any exception from parsing or saving is caught below, and the page stays open with an
		// error.
		try
		{
			// The typed scale is parsed before anything is written, so one that does not parse saves
			// nothing.
			Double.parseDouble(scale.getText());
			RBRPreferences.setTemperatureCalibrationDefaultSettlingTime(setPointDwellTime.getSelection());
			// Reads the spinner's displayed text, which holds the selected whole number because
			// the spinner has no decimal digits.
			RBRPreferences.setPcalBarometerId(Integer.parseInt(pcalBarometerIdSpinner.getText()));
			// An empty field or a lone "." was refused above, before anything was written.
			RBRPreferences.setTemperatureCalibrationGraphVerticalRange(Double.parseDouble(scale.getText()));
		}

		catch (Exception e)
		{
			// The exception is logged in full, while the user sees only the generic invalid-number
			// message.
			LOG.error(e.getMessage(), e);
			setErrorMessage(ERROR_INVALID_NUMBER);
			return false;
		}

		// Clears any error left by an earlier failed attempt before the base class finishes the
		// page.
		setErrorMessage(null);
		return super.performOk();
	}

	/**
	 * Keeps only digits and the first decimal point in the scale field.
	 */
	class ScaleListener implements ModifyListener
	{
		/**
		 * Rebuilds the text from scratch on every edit, so a paste is filtered the same way as a
		 * keystroke.
		 */
		@Override
		public void modifyText(ModifyEvent e)
		{			
			// Removing the listener first stops the setText below from firing this method again on
			// its own output.
			scale.removeModifyListener(scaleListener);
			String scaleString = scale.getText();
			LOG.info("Called: " + scaleString);
			// Only the first decimal point is kept. For example, "1a2.3.4" keeps 1 and 2, drops
			// 'a', keeps the first '.', then 3, drops the second '.' and keeps 4, giving "12.34".
			Integer decimalCount = 0;
			StringBuilder tempString = new StringBuilder();
			for(int i = 0; i < scaleString.length(); i++)
			{
				// Signs and exponent letters are dropped here too, so a negative value cannot be
				// typed.
				if((scaleString.charAt(i) >= '0') && (scaleString.charAt(i) <= '9'))
					tempString.append(scaleString.charAt(i));
				else if(scaleString.charAt(i) == '.' && decimalCount == 0)
				{
					tempString.append(scaleString.charAt(i));
					decimalCount++;
				}
			}
			// Rewriting the text can move the caret, so it is rewritten only when something was removed.
			if (!tempString.toString().equals(scaleString))
				scale.setText(tempString.toString());
			// Re-attaching the listener here keeps later edits filtered.
			scale.addModifyListener(scaleListener);
		}
	}

}
