/*
 * A preference page for five MS310 settings: averaging time, graph limit, a valid-data threshold,
 * whether samples are stored automatically, and the storing interval. createContents builds a
 * two-column label/field grid and attaches one shared ScaleListener to all four text fields, which
 * strips unwanted characters as the user types. It then fills the widgets from RBRPreferences;
 * performDefaults refills them from the defaults, and performOk parses the values and writes them.
 * The checkbox enables or disables the interval field when clicked. Both fill methods repeat that
 * step after setting the checkbox, because setSelection does not fire a selection event.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MS310PreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage {
    /**
     * The listener chooses its filter by which field changed: graphLimit, avgSampleSize and
     * autoSampleInterval keep digits only, and the remaining branch, reached only by threshold,
     * keeps digits plus the first '.'. It removes itself before setText and adds itself back
     * afterwards, so its own setText does not call modifyText again.
     */
    class ScaleListener implements ModifyListener {
	public void modifyText(ModifyEvent e) {
	    String tempString = "";
	    if (e.widget.equals(graphLimit)) {
		graphLimit.removeModifyListener(scaleListener);
		String scaleString = graphLimit.getText();
		LOG.info("Called: " + scaleString);
		// Only characters from '0' to '9' survive, so minus signs, spaces and letters are dropped;
		// for example "1a2" becomes "12".
		for (int i = 0; i < scaleString.length(); i++) {
		    if (scaleString.charAt(i) >= '0'
			    && scaleString.charAt(i) <= '9')
			tempString += scaleString.charAt(i);
		}
		// The text is replaced only when something was stripped, so an already-clean value is left
		// alone.
		if (!tempString.equals(scaleString))
		    graphLimit.setText(tempString);
		graphLimit.addModifyListener(scaleListener);
	    } else if (e.widget.equals(avgSampleSize) || e.widget.equals(autoSampleInterval)) {
		Text field = (Text) e.widget;
		field.removeModifyListener(scaleListener);
		String scaleString = field.getText();
		StringBuilder tempString2 = new StringBuilder();
		for (int i = 0; i < scaleString.length(); i++) {
		    if (scaleString.charAt(i) >= '0'
			    && scaleString.charAt(i) <= '9')
			tempString2.append(scaleString.charAt(i));
		}
		if (!tempString2.toString().equals(scaleString))
		    field.setText(tempString2.toString());
		field.addModifyListener(scaleListener);
	    } else {
		// For example, "3.1.4x" becomes "3.14": the first '.' raises decimalCount to 1, so the
		// second '.' and the 'x' are dropped.
		threshold.removeModifyListener(scaleListener);
		String scaleString = threshold.getText();
		Integer decimalCount = 0;
		StringBuilder tempString2 = new StringBuilder();
		for (int i = 0; i < scaleString.length(); i++) {
		    if (scaleString.charAt(i) >= '0'
			    && scaleString.charAt(i) <= '9')
			tempString2.append(scaleString.charAt(i));
		    else if (scaleString.charAt(i) == '.' && decimalCount == 0) {
			tempString2.append(scaleString.charAt(i));
			decimalCount++;
		    }
		}
		if (!tempString2.toString().equals(scaleString))
		    threshold.setText(tempString2.toString());
		threshold.addModifyListener(scaleListener);
	    }
	}
    }

    private static final Logger LOG = Logger.getLogger(MS310PreferencePage.class);
    private static final String ERROR_INVALID_NUMBER = "Invalid number";

    private Text avgSampleSize;
    private Text graphLimit;
    private Text threshold;
    private Button autoSampleStore;
    private Text autoSampleInterval;

    /**
     * removeModifyListener only detaches this same instance, so every field shares this one
     * object.
     */
    ScaleListener scaleListener = new ScaleListener();

    @Override
    protected Control createContents(Composite parent) {
	Composite mainComp = new Composite(parent, SWT.NONE);
	mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	GridLayout layout = new GridLayout();
	layout.numColumns = 2;
	layout.marginWidth = 20;
	layout.verticalSpacing = 10;
	mainComp.setLayout(layout);

	Label label = new Label(mainComp, SWT.NONE);
	label.setText(Messages.MS310PreferencePage_AVERAGE_LABEL);
	avgSampleSize = new Text(mainComp, SWT.BORDER);
	GridData operatorGD = new GridData();
	operatorGD.widthHint = 60;
	avgSampleSize.setLayoutData(operatorGD);
	avgSampleSize.addModifyListener(scaleListener);

	Label label3 = new Label(mainComp, SWT.NONE);
	label3.setText(Messages.MS310PreferencePage_GRAPHLIMIT_LABEL);
	graphLimit = new Text(mainComp, SWT.BORDER);
	GridData scaleGD = new GridData();
	scaleGD.widthHint = 60;
	graphLimit.setLayoutData(scaleGD);
	graphLimit.addModifyListener(scaleListener);

	Label label4 = new Label(mainComp, SWT.NONE);
	label4.setText(Messages.MS310PreferencePage_THRESHOLD_LABEL);
	threshold = new Text(mainComp, SWT.BORDER);
	GridData pointsGD = new GridData();
	pointsGD.widthHint = 60;
	threshold.setLayoutData(pointsGD);
	threshold.addModifyListener(scaleListener);

	Label sampleStoreAutoLabel = new Label(mainComp, SWT.NONE);
	sampleStoreAutoLabel
		.setText(Messages.MS310PreferencePage_SAMPLE_STORE_AUTO);
	autoSampleStore = new Button(mainComp, SWT.CHECK);
	autoSampleStore.addSelectionListener(new SelectionAdapter() {

	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// Only user clicks reach here; changes made in code through setSelection re-apply the
		// enabled state by hand.
		autoSampleInterval.setEnabled(autoSampleStore.getSelection());
	    }

	});

	Label sampleStoreAutoIntervalLabel = new Label(mainComp, SWT.NONE);
	sampleStoreAutoIntervalLabel
		.setText(Messages.MS310PreferencePage_SAMPLE_STORE_AUTO_INTERVAL);
	autoSampleInterval = new Text(mainComp, SWT.BORDER);
	GridData autoSampleIntervalGD = new GridData();
	autoSampleIntervalGD.widthHint = 60;
	autoSampleInterval.setLayoutData(autoSampleIntervalGD);
	// autoSampleInterval is given the same listener, which keeps only the digits typed into it.
	autoSampleInterval.addModifyListener(scaleListener);

	// The values are set after the listeners are attached, so these first setText calls also pass
	// through the filter.
	Integer avgSampleTime = RBRPreferences.getMS310AveragingTime();
	avgSampleSize.setText(avgSampleTime.toString());

	Integer hscale = RBRPreferences.getMS310GraphLimit();
	graphLimit.setText(hscale.toString());

	threshold.setText(Double.toString(RBRPreferences
		.getMS310ValidDataThreshold()));

	autoSampleStore.setSelection(RBRPreferences
		.isMS310AutoSampleStoreEnabled());
	autoSampleInterval.setText(Long.toString(RBRPreferences
		.getMS310SampleStoreInterval()));
	autoSampleInterval.setEnabled(autoSampleStore.getSelection());

	return mainComp;
    }

    @Override
    public void init(IWorkbench workbench) {
	return;
    }

    /**
     * The fields are refilled from stored defaults, which pass through the filter like typed text;
     * nothing is saved until OK succeeds.
     */
    @Override
    protected void performDefaults() {
	Integer avgSize = RBRPreferences.getMS310AveragingTimeDefault();
	avgSampleSize.setText(avgSize.toString());

	Integer hscale = RBRPreferences.getMS310GraphLimitDefault();
	graphLimit.setText(hscale.toString());

	threshold.setText(Double.toString(RBRPreferences
		.getMS310ValidDataThresholdDefault()));

	autoSampleStore.setSelection(RBRPreferences
		.isMS310AutoSampleStoreEnabledDefault());
	autoSampleInterval.setText(Long.toString(RBRPreferences
		.getMS310SampleStoreIntervalDefault()));
	autoSampleInterval.setEnabled(autoSampleStore.getSelection());
    }

    /**
     * Values are saved in this order. Stripping leaves digit-only text, but an empty field still
     * makes parseInt throw. Every number is parsed before anything is written, so such a field
     * saves nothing; the exception is printed and shown, and the page stays open so the value can
     * be corrected.
     */
    @Override
    public boolean performOk() {

	try {
	    // A digit-only string can still be too large for an int, such as "12345678901", and a
	    // threshold of just "." fails parseDouble; both throw before any setter runs.
	    for (Text number : new Text[] {avgSampleSize, graphLimit, autoSampleInterval}) {
		Integer.parseInt(number.getText());
	    }
	    Double.parseDouble(threshold.getText());

	    RBRPreferences.setMS310AveragingTime(Integer
		    .parseInt(avgSampleSize.getText()));

	    RBRPreferences.setMS310ValidDataThreshold(Double
		    .parseDouble(threshold.getText()));

	    RBRPreferences.setMS310GraphLimit(Integer.parseInt(graphLimit
		    .getText()));

	    // The checkbox state is always saved, and the interval is saved even while its field is
	    // disabled.
	    RBRPreferences
		    .setMS310AutoSampleStoreEnabled(autoSampleStore
			    .getSelection());

	    RBRPreferences
		    .setMS310SampleStoreInterval(Integer
			    .parseInt(autoSampleInterval.getText()));
	}

	catch (Exception e) {
	    e.printStackTrace();
	    setErrorMessage(ERROR_INVALID_NUMBER);
	    return false;
	}

	// Clears any error left by an earlier failed attempt once every value has been written.
	setErrorMessage(null);
	return super.performOk();
    }

}
