/*
 * Lets the user view and edit the MS310 averaging time, graph limit, valid data threshold and
 * automatic sample storing with its interval. createContents builds a two-column grid of labels
 * and fields, attaches one shared ScaleListener to every text field and then loads the stored
 * values, so loaded values pass through the same character filters as typed text. performDefaults
 * refills the widgets with default values without saving them. performOk parses every field first
 * and writes to RBRPreferences only when all of them parse; otherwise it shows an error and
 * returns false. The interval field is enabled only while the auto-store checkbox is selected.
 */
package com.jalrivio.ruskin.ui.preferences;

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

/**
 * Uses a plain PreferencePage without field editors, so values move between the widgets and
 * RBRPreferences only in createContents, performDefaults and performOk.
 */
public class MS310PreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    class ScaleListener implements ModifyListener { // strips non-digit characters; the threshold also keeps one decimal point
        @Override
        public void modifyText(ModifyEvent e) {
            // This listener is also attached to autoSampleInterval, which keeps only digits.
            if (e.widget.equals(graphLimit)) {
                // The listener is detached before the setText below because setText raises another
                // modify event that would re-enter this method; it is reattached once the text is
                // final.
                graphLimit.removeModifyListener(scaleListener);
                String scaleString = graphLimit.getText();
                LOG.info("Called: " + scaleString);
                String tempString = "";
                // Keeps only the characters '0' to '9', so "12a-3" becomes "123"; a minus sign or
                // a decimal point is dropped as well.
                for (int i = 0; i < scaleString.length(); i++) {
                    if (scaleString.charAt(i) >= '0' && scaleString.charAt(i) <= '9') {
                        tempString += scaleString.charAt(i);
                    }
                }
                if (!tempString.equals(scaleString))
                    graphLimit.setText(tempString);
                graphLimit.addModifyListener(scaleListener);

            } else if (e.widget.equals(avgSampleSize) || e.widget.equals(autoSampleInterval)) {
                // Both fields share this branch, so the widget to clean is taken from the event
                // rather than from a field.
                Text field = (Text) e.widget;
                field.removeModifyListener(scaleListener);
                String scaleString = field.getText();
                StringBuilder tempString = new StringBuilder();
                for (int i = 0; i < scaleString.length(); i++) {
                    if (scaleString.charAt(i) >= '0' && scaleString.charAt(i) <= '9') {
                        tempString.append(scaleString.charAt(i));
                    } else {
                        scaleString.charAt(i);
                    }
                }
                if (!tempString.toString().equals(scaleString))
                    field.setText(tempString.toString());
                field.addModifyListener(scaleListener);
            } else {
                // Any widget that matches neither check above is treated as threshold, the only
                // other field this listener is added to.
                threshold.removeModifyListener(scaleListener);
                String scaleString = threshold.getText();
                Integer decimalCount = 0;
                StringBuilder tempString = new StringBuilder();
                for (int i = 0; i < scaleString.length(); i++) {
                    if (scaleString.charAt(i) >= '0' && scaleString.charAt(i) <= '9') {
                        tempString.append(scaleString.charAt(i));
                    } else if (scaleString.charAt(i) == '.' && decimalCount == 0) {
                        tempString.append(scaleString.charAt(i));
                        decimalCount++;
                    }
                }
                // The text is set only when something was removed, since setting it can move the
                // caret.
                if (!tempString.toString().equals(scaleString))
                    threshold.setText(tempString.toString());
                threshold.addModifyListener(scaleListener);
            }
        }

    }

    /**
     * Used only to log each raw graph limit text that the listener sees.
     */
    private static final Logger LOG = Logger.getLogger(MS310PreferencePage.class);
    /**
     * Shown as the page error when any field fails to parse in performOk.
     */
    private static final String ERROR_INVALID_NUMBER = "Invalid number";

    private Text avgSampleSize;

    private Text graphLimit;

    private Text threshold;

    private Button autoSampleStore;
    private Text autoSampleInterval;

    /**
     * A single shared instance, so removeModifyListener in modifyText removes exactly the listener
     * that was added to each field.
     */
    ScaleListener scaleListener = new ScaleListener();

    @Override
    protected Control createContents(Composite parent) {
        Composite mainComp = new Composite(parent, SWT.NONE);
        mainComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 20;
        layout.verticalSpacing = 10;
        mainComp.setLayout(layout);

        Label avgLabel = new Label(mainComp, SWT.NONE);
        avgLabel.setText(Messages.MS310PreferencePage_AVERAGE_LABEL);
        avgSampleSize = new Text(mainComp, SWT.BORDER);
        GridData avgSampleGD = new GridData();
        avgSampleGD.widthHint = 60;
        avgSampleSize.setLayoutData(avgSampleGD);
        avgSampleSize.addModifyListener(scaleListener);

        Label graphLimitLabel = new Label(mainComp, SWT.NONE);
        graphLimitLabel.setText(Messages.MS310PreferencePage_GRAPHLIMIT_LABEL);
        graphLimit = new Text(mainComp, SWT.BORDER);
        GridData scaleGD = new GridData();
        scaleGD.widthHint = 60;
        graphLimit.setLayoutData(scaleGD);
        graphLimit.addModifyListener(scaleListener);

        Label thresholdLabel = new Label(mainComp, SWT.NONE);
        thresholdLabel.setText(Messages.MS310PreferencePage_THRESHOLD_LABEL);
        threshold = new Text(mainComp, SWT.BORDER);
        GridData pointsGD = new GridData();
        pointsGD.widthHint = 60;
        threshold.setLayoutData(pointsGD);
        threshold.addModifyListener(scaleListener);

        Label sampleStoreAutoLabel = new Label(mainComp, SWT.NONE);
        sampleStoreAutoLabel.setText(Messages.MS310PreferencePage_SAMPLE_STORE_AUTO);
        autoSampleStore = new Button(mainComp, SWT.CHECK);
        // Keeps the interval field editable only while automatic sample storing is checked.
        autoSampleStore.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                autoSampleInterval.setEnabled(autoSampleStore.getSelection());

            }
        });

        Label sampleStoreAutoIntervalLabel = new Label(mainComp, SWT.NONE);
        sampleStoreAutoIntervalLabel.setText(Messages.MS310PreferencePage_SAMPLE_STORE_AUTO_INTERVAL);
        autoSampleInterval = new Text(mainComp, SWT.BORDER);
        GridData autoSampleIntervalGD = new GridData();
        autoSampleIntervalGD.widthHint = 60;
        autoSampleInterval.setLayoutData(autoSampleIntervalGD);
        autoSampleInterval.addModifyListener(scaleListener);

        // Values are loaded only after all listeners are attached, so stored values are filtered
        // the same way typed text is.
        Integer avgSampleTime = RBRPreferences.getMS310AveragingTime();
        avgSampleSize.setText(avgSampleTime.toString());
        Integer graphLimitValue = RBRPreferences.getMS310GraphLimit();
        graphLimit.setText(graphLimitValue.toString());
        threshold.setText(Double.toString(RBRPreferences.getMS310ValidDataThreshold()));
        autoSampleStore.setSelection(RBRPreferences.isMS310AutoSampleStoreEnabled());
        // The interval is loaded through the same listener, so any character other than a digit is
        // removed from it.
        autoSampleInterval.setText(Long.toString(RBRPreferences.getMS310SampleStoreInterval()));
        // Set directly because setSelection does not send a selection event, so the checkbox
        // listener above would not update the field.
        autoSampleInterval.setEnabled(autoSampleStore.getSelection());

        return mainComp;
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void performDefaults() {
        // Only refills the widgets; nothing is written to the preferences until performOk.
        Integer avgSize = RBRPreferences.getMS310AveragingTimeDefault();
        avgSampleSize.setText(avgSize.toString());
        Integer graphLimitValue = RBRPreferences.getMS310GraphLimitDefault();
        graphLimit.setText(graphLimitValue.toString());
        threshold.setText(Double.toString(RBRPreferences.getMS310ValidDataThresholdDefault()));
        autoSampleStore.setSelection(RBRPreferences.isMS310AutoSampleStoreEnabledDefault());
        autoSampleInterval.setText(Long.toString(RBRPreferences.getMS310SampleStoreIntervalDefault()));
        autoSampleInterval.setEnabled(autoSampleStore.getSelection());

    }

    @Override
    public boolean performOk() {
        try {
            // Every number is parsed before anything is written, so an empty field saves nothing.
            for (Text number : new Text[] {avgSampleSize, graphLimit, autoSampleInterval}) {
                // Integer.parseInt throws NumberFormatException on an empty string or on a value
                // outside the int range, such as "3000000000", and the catch turns that into the
                // error message.
                Integer.parseInt(number.getText());
            }
            Double.parseDouble(threshold.getText());
            RBRPreferences.setMS310AveragingTime(Integer.parseInt(avgSampleSize.getText()));
            RBRPreferences.setMS310ValidDataThreshold(Double.parseDouble(threshold.getText()));
            RBRPreferences.setMS310GraphLimit(Integer.parseInt(graphLimit.getText()));
            RBRPreferences.setMS310AutoSampleStoreEnabled(autoSampleStore.getSelection());
            RBRPreferences.setMS310SampleStoreInterval(Integer.parseInt(autoSampleInterval.getText()));

        } catch (Exception e) {
            // Returning false keeps the preference dialog open so the user can correct the value.
            e.printStackTrace();
            setErrorMessage(ERROR_INVALID_NUMBER);
            return false;
        }
        // Clears any error left by an earlier failed attempt before the page closes.
        setErrorMessage(null);
        return super.performOk();
    }

}
