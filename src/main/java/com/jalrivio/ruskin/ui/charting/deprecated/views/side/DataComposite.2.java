package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jfree.data.general.SeriesChangeListener;

public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {

    private static final List<PcalSource> pcalsource;

    private Table calibrationTable;
    private TableViewer calibrationTableViewer;
    private Table pcalATMpressureCalibrationTable;
    private TableViewer pcalATMpressureCalibrationTableViewer;
    private final boolean live;
    private TabFolder folder;
    /**
     * One row of six cells backs the head correction table and is the viewer input; it is changed
     * in place and never replaced.
     */
    private final Object[][] pcalATMpressureCalibrationData = new Object[1][6];
    private TabItem mainTab;
    private TabItem calibrationTab;
    private TabItem waveTab;
    private final IDataset dataset;
    private Composite caltabMainComp;
    private TableEditor pcalTableEditor;
    private Button mensorReferenceButton;
    private Combo pcalMensorCombo;
    private Button manualReferenceButton;
    private Button highPressureRefereceButton;

    private final Listener pcalCalibrationTableEditorClickListener = new PcalCalibrationTableEditorClickListener();
    private final ReferenceCalibrationListener referenceCalibrationListener = new ReferenceCalibrationListener();
    private Group pcalHeadGroup;


    /**
     * Creates the group with the manual, high pressure and mensor reference choices
     */
    private void createCalibrationReferenceGroup(final Composite parent) {
        final Group composite = new Group(caltabMainComp, SWT.NONE);
        final GridLayout gridLayout2 = new GridLayout(4, false);
        gridLayout2.verticalSpacing = 0;
        gridLayout2.marginHeight = 0;
        composite.setLayout(gridLayout2);
        final GridData gridData1 = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        composite.setLayoutData(gridData1);
        composite.setText("Reference");

        manualReferenceButton = new Button(composite, SWT.RADIO);
        manualReferenceButton.setText("Manual");
        manualReferenceButton.setSelection(true);
        highPressureRefereceButton = new Button(composite, SWT.RADIO);
        highPressureRefereceButton.setText("High pressure");
        highPressureRefereceButton.setSelection(false);
        mensorReferenceButton = new Button(composite, SWT.RADIO);
        mensorReferenceButton.setText("Mensor");
        mensorReferenceButton.setSelection(false);

        // The combo has to exist before the radio buttons get their listener, because the listener
        // may touch it as soon as a selection fires.
        pcalMensorCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        populateMensorCombo();
        manualReferenceButton.addSelectionListener(referenceCalibrationListener);
        mensorReferenceButton.addSelectionListener(referenceCalibrationListener);
        highPressureRefereceButton.addSelectionListener(referenceCalibrationListener);
    }

    private void populateMensorCombo() {
        final List<String> options = new ArrayList<>();
        for (final PcalSource source : pcalsource) {
            // Only sources whose manufacturer starts with "mensor", ignoring case, are listed.
            // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
            if (source.getManufacturer().toLowerCase(Locale.ROOT).startsWith("mensor")
                    && !options.contains(source.getSerial())) {
                options.add(source.getSerial());
                pcalMensorCombo.add(source.getSerial());
                pcalMensorCombo.setData(source.getSerial(), source);
            }
        }
        // With no Mensor sources, a placeholder item is added so that getItem(0) below always has
        // an item to read.
        if (pcalMensorCombo.getItemCount() == 0) {
            pcalMensorCombo.add("n/a");
        }
        pcalMensorCombo.setText(pcalMensorCombo.getItem(0));
        // The combo starts disabled while Manual is the default reference; the reference selection
        // listener is left to change this.
        pcalMensorCombo.setEnabled(false);
    }


    private void createCalibrationSectionTab() {
        calibrationTab = new TabItem(folder, SWT.NONE);
        calibrationTab.setText(Messages.DataComposite_CALIBRATION_TAB_TITLE);
    }

    /**
     * The initial data composite
     */
    private void createMainSectionTab() {
        mainTab = new TabItem(folder, SWT.NONE);
        mainTab.setText(Messages.DataComposite_MAIN_TAB_TITLE);
        fillMainSection();
    }

    /**
     * Creates the head correction group with its atmospheric pressure calibration table
     */
    private void createPcalATMPressureComposite() {
        pcalHeadGroup = new Group(caltabMainComp, SWT.NONE);
        final GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 2);
        pcalHeadGroup.setLayoutData(gd);
        pcalHeadGroup.setLayout(new GridLayout());
        pcalHeadGroup.setText("Head correction");
        // The group is created in every case so its fields are never null, but it is only shown
        // for a pressure calibration.
        pcalHeadGroup.setVisible(isPressureCalibration());

        pcalATMpressureCalibrationTable = new Table(pcalHeadGroup,
                SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);

        final GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, true);
        pcalATMpressureCalibrationTable.setLayoutData(tablegd);

        // When a row's check box changes, checking the only row also selects it; unchecking
        // replaces the row with a fresh six-slot array, so the same pcalATMpressureCalibrationData
        // array stays the viewer input and the row shows as blank.
        pcalATMpressureCalibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
            if (event.detail == SWT.CHECK) {
                final TableItem[] itemArray = pcalATMpressureCalibrationTable.getItems();
                if (itemArray.length != 0 && itemArray[0].getChecked()) {
                    pcalATMpressureCalibrationTable.setSelection(0);
                } else {
                    pcalATMpressureCalibrationData[0] = new Object[6];
                }
                // Fire a cursor change before redrawing so that listeners, including
                // displayChanged here, pick up the new head correction state before the chart
                // repaints.
                getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
                getChartPanel().forceRedraw();
                pcalATMpressureCalibrationTableViewer.refresh();
                setUserFeedback();
            }
            // Any selection in the head correction table, checked or not, clears the selection in
            // the main calibration table so only one table shows a selected row.
            calibrationTable.setSelection(-1);
            calibrationTableViewer.refresh();
        });

        pcalATMpressureCalibrationTableViewer = new TableViewer(pcalATMpressureCalibrationTable);
        // This reuses the group's GridData (two columns, two rows, horizontal fill) on the table,
        // replacing the tablegd set above, so one GridData object ends up on two controls.
        pcalATMpressureCalibrationTableViewer.getTable().setLayoutData(gd);
        setupPcalCalibrationTableColumns(pcalATMpressureCalibrationTable);

        final CalibrationPointProvider calibrationPointProvider = new CalibrationPointProvider();
        pcalATMpressureCalibrationTableViewer.setContentProvider(calibrationPointProvider);
        pcalATMpressureCalibrationTableViewer.setLabelProvider(calibrationPointProvider);
        pcalATMpressureCalibrationTableViewer.setInput(pcalATMpressureCalibrationData);

        pcalTableEditor = new TableEditor(pcalATMpressureCalibrationTable);
        pcalTableEditor.horizontalAlignment = SWT.LEFT;
        pcalTableEditor.grabHorizontal = true;

        pcalATMpressureCalibrationTable.addListener(SWT.MouseUp, pcalCalibrationTableEditorClickListener);
    }

    /**
     * Create the tabs
     */
    private void createTabs() {
        createMainSectionTab();
        // In live mode only the main tab is made; the waves and calibration tabs exist only for a
        // stored dataset.
        if (!live) {
            createWavesSectionTab();
            createCalibrationSectionTab();
        }
    }

    /**
     * Create the waves tab
     */
    private void createWavesSectionTab() {
        // The waves tab is added only when the dataset has wave data, so waveTab can stay null.
        if (dataset.hasWaveData()) {
            waveTab = new TabItem(folder, SWT.NONE);
            waveTab.setText(Messages.DataComposite_WAVES_TAB_TITLE);
        }
    }

    @Override
    public void displayChanged(final DisplayChangeEvent event) {
        // Events may still arrive after the widget is disposed; touching its children then would
        // throw.
        if (this.isDisposed()) {
            return;
        }
        switch (event.getType()) {
        case CHANGE:
            // A CHANGE event carries the mouse position as an Integer on its type's value.
            final Integer value = (Integer) event.getType().getValue();
            updateValuesAtMouse(value);
            break;
        case CURSOR:
            final IScrollableObject sco = event.getSco();
            if (sco != null) {
                // The source is assumed to be a RuskinChartPanel; with no vertical trace line set,
                // the values are left unchanged.
                final Integer traceline = ((RuskinChartPanel) sco).getVerticalTraceLineItem();
                if (traceline != null) {
                    updateValuesAtSample(traceline);
                }
            }
            break;
        case RESET:
            resetTable();
            break;
        default:
            break;
        }
    }
}
