/*
 * Builds the "Salesforce" page inside a `TabFolder` for editing the Salesforce description of an
 * `L2FactoryModel`. `fillTab` adds the tab item and its three-column composite, then
 * `createTabContent` builds the groups. The groups are a details group (body type combo and
 * comment box), the sub-assembly table and the sensor table, followed by a call to `populate`.
 * `populate` loads the stored body type and comment into the widgets, and needs
 * `createDetailsDisplay` to have run first because it uses `bodyDropDown` and `commentText`. From
 * then on, listeners write each widget change straight into the description.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Factory page of salesforce additional information. Form used to add and change additional information about logger in
 * system for further analysing.
 */
public class L2FactorySalesforceTab {
    // **********************************************************************************************************
    // Attributes
    // **********************************************************************************************************

    private static final String DETAILS_GROUP_LABEL = "Details";

    /**
     * Titles of the groups created on this page.
     */
    private static final String SUBASSEMBLIE_GROUP_LABEL = "Subassemblies";

    private static final String SENSORS_GROUP_LABEL = "Sensors";

    private static final String EXTRA_INFO_GROUP_LABEL = "Extra information";

    /**
     * Model shared with the sub-assembly and sensor tables built on this page.
     */
    private final L2FactoryModel instrument;

    private final TabFolder folder;

    /**
     * Style passed to both the `TabItem` and its `Composite` in `fillTab`.
     */
    private final Integer style;

    /**
     * Null until `createDetailsDisplay` runs.
     */
    private Combo bodyDropDown;

    private Text commentText;

    // **********************************************************************************************************
    // Constructors
    // **********************************************************************************************************

    /**
     * Creates page on provided folder as new page with provided style.
     * 
     * @param instrument Instrument, which will use page for changing information in the database.
     * @param folder Folder to which will the page be added.
     * @param style Page style.
     */
    public L2FactorySalesforceTab(final L2FactoryModel instrument, final TabFolder folder, final int style) {
        this.instrument = instrument;
        this.folder     = folder;
        this.style      = style;
    }

    // **********************************************************************************************************
    // Methods
    // **********************************************************************************************************

    private void createDetailsDisplay(final Composite parent) {
        // General logger details group initialisation
        final Group detailsGroup = new Group(parent, SWT.NONE);

        // Two columns, so the "Logger Body:" label sits to the left of its combo.
        final GridLayout salesforceGroupGL = new GridLayout();
        salesforceGroupGL.numColumns = 2;
        detailsGroup.setLayout(salesforceGroupGL);
        final GridData salesforceGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        detailsGroup.setLayoutData(salesforceGroupGD);

        detailsGroup.setText(DETAILS_GROUP_LABEL);

        // Add logger body dropdown
        final Label bodyLabel = new Label(detailsGroup, SWT.NONE);
        bodyLabel.setText("Logger Body:");

        bodyDropDown = new Combo(detailsGroup, SWT.READ_ONLY);
        // Options come from `SalesforceManager`; `populate` later selects the stored one among
        // them.
        bodyDropDown.setItems(SalesforceManager.getBodyTypeListOptions());
        // The listener field is set by its initialiser during construction, so it is ready here.
        bodyDropDown.addSelectionListener(bodyTypeDropDownListener);

        // comments
        final Group extraInfoGroup = new Group(detailsGroup, SWT.NONE);

        final GridLayout otherDetailsGroupGL = new GridLayout();
        otherDetailsGroupGL.numColumns = 1;
        extraInfoGroup.setLayout(otherDetailsGroupGL);
        // Spans both columns so the extra information group takes a full row below the body type.
        final GridData otherDetailsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        extraInfoGroup.setLayoutData(otherDetailsGroupGD);

        extraInfoGroup.setText(EXTRA_INFO_GROUP_LABEL);

        // Create comment text widget
        commentText = new Text(extraInfoGroup, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
        // Every text change writes the whole comment to the description.
        commentText.addModifyListener(new TextBoxListener());

        final GridData commentTextGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        commentTextGD.heightHint  = 40;
        commentTextGD.minimumHeight = 40;
        commentText.setLayoutData(commentTextGD);
    }

    /**
     * The sensor table builds itself in its constructor, so no reference to it is kept.
     */
    private void createSensorDisplay(final Composite parent) {
        final Group sensorTableGroup = new Group(parent, SWT.NONE);

        final GridLayout sensorTableGroupGL = new GridLayout();
        sensorTableGroupGL.numColumns = 1;
        sensorTableGroup.setLayout(sensorTableGroupGL);
        final GridData sensorTableGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        sensorTableGroup.setLayoutData(sensorTableGroupGD);

        sensorTableGroup.setText(SENSORS_GROUP_LABEL);

        @SuppressWarnings("unused")
        L2FactorySalesforceSensorTable dummy = new L2FactorySalesforceSensorTable(sensorTableGroup, instrument);
    }

    private void createSubAssemblyDisplay(final Composite parent) {
        // Create group for subassemblies...
        final Group subAssembliesGroup = new Group(parent, SWT.NONE);

        final GridLayout subAssembliesGroupGL = new GridLayout();
        subAssembliesGroupGL.numColumns = 1;
        subAssembliesGroup.setLayout(subAssembliesGroupGL);
        final GridData subAssembliesGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        subAssembliesGroup.setLayoutData(subAssembliesGroupGD);

        subAssembliesGroup.setText(SUBASSEMBLIE_GROUP_LABEL);

        // As with the sensor table, construction alone builds the sub-assembly table on the group.
        @SuppressWarnings("unused")
        final L2FactorySalesforceSubAssemblyTable dummy = new L2FactorySalesforceSubAssemblyTable(subAssembliesGroup,
                instrument);
    }

    /**
     * Creates tab with all contents.
     * 
     * @param parent Parent composite, on which the displays will be added.
     */
    public void createTabContent(final Composite parent) {
        // In the three-column layout from `fillTab`, these three groups are placed side by side in
        // this order.
        createDetailsDisplay(parent);
        createSubAssemblyDisplay(parent);
        createSensorDisplay(parent);

        // Populate fields where possible...
        populate();
    }

    /**
     * Adds the "Salesforce" tab item to the folder and fills it.
     */
    public void fillTab() {
        // Create tab item inside tabbed window...
        // Create group inside this group...
        final TabItem salesForceTab = new TabItem(folder, style);
        salesForceTab.setText("Salesforce");

        final Composite salesForceTabComp   = new Composite(folder, style);
        final GridData salesForceTabCompGD  = new GridData(SWT.FILL, SWT.FILL, false, false);
        final GridLayout salesForceTabCompGL = new GridLayout();
        salesForceTabCompGL.marginHeight  = 1;
        salesForceTabCompGL.marginTop     = 5;
        salesForceTabCompGL.verticalSpacing = 2;
        salesForceTabCompGL.numColumns    = 3;
        salesForceTabComp.setLayoutData(salesForceTabCompGD);
        salesForceTabComp.setLayout(salesForceTabCompGL);

        // Makes the composite the control shown when the tab is selected.
        salesForceTab.setControl(salesForceTabComp);

        // Creates all the content for the tab...
        createTabContent(salesForceTabComp);

        // Sizes the composite to the content just created.
        salesForceTabComp.pack();
    }

    private void populate() {
        // If the stored value is not among the options, `indexOf` returns -1; SWT ignores an
        // out-of-range `select`, so the combo is left with no selection.
        if (instrument.getSFDescription().getBodyType() != null) {
            bodyDropDown.select(bodyDropDown.indexOf(instrument.getSFDescription().getBodyType()));
        } else {
            // With no stored body type, the first option is chosen. A programmatic `select` does
            // not fire selection events, so the value is written to the description explicitly.
            bodyDropDown.select(0);
            instrument.getSFDescription().setBodyType(bodyDropDown.getItem(bodyDropDown.getSelectionIndex()));
        }

        if (instrument.getSFDescription().getComment() != null) {
            // SWT fires a modify event on `setText`, so `TextBoxListener` stores the same comment
            // back.
            commentText.setText(instrument.getSFDescription().getComment());
        }
    }

    // **********************************************************************************************************
    // Listeners
    // **********************************************************************************************************

    /**
     * Listener for body type drop down list.
     */
    public class BodyTypeDropDownListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            // The combo is read-only, so a user selection always has a valid index here.
            instrument.getSFDescription().setBodyType(bodyDropDown.getItem(bodyDropDown.getSelectionIndex()));
        }
    }

    /**
     * Initialised before the constructor body runs, so it exists by the time
     * `createDetailsDisplay` registers it.
     */
    private final BodyTypeDropDownListener bodyTypeDropDownListener = new BodyTypeDropDownListener();

    /**
     * Listener for events that update text box.
     */
    public class TextBoxListener implements ModifyListener {
        public void modifyText(final ModifyEvent arg0) {
            instrument.getSFDescription().setComment(commentText.getText());
        }
    }
}
