/*
 * Builds a tab labelled Salesforce whose composite lays out three groups side by side: details
 * with a comment box, sub-assemblies and sensors. fillTab is the entry point; it creates the tab
 * and its composite with the given style, calls createTabContent, then packs the composite.
 * createTabContent builds the details group first, and that step pumps the SWT event loop until
 * instrument.isObtainingSFInfo turns false, so the sub-assembly and sensor tables built after it
 * read the finished data. The comment box writes every change straight to
 * instrument.sfDescription, and populate loads the stored comment into it at the end.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.ui.core.factory.ClientFactoryModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class InstrumentFactorySalesforceTab {
       private static final Logger LOG = Logger.getLogger(InstrumentFactorySalesforceTab.class);

       // Group labels
       private final static String DETAILS_GROUP_LABEL = "Details";
       private final static String SUBASSEMBLIE_GROUP_LABEL = "Subassemblies";
       private final static String SENSORS_GROUP_LABEL = "Sensors";
       private final static String EXTRA_INFO_GROUP_LABEL = "Extra information";

       private final ClientFactoryModel instrument;
       private final TabFolder folder;
       private final Integer style;
       Button storeButton;
       private Group detailsGroup;
       private Group subAssembliesGroup;
       private Group sensorTableGroup;
       private Group extraInfoGroup;
       private Text commentText;

       /**
        * Copies the whole comment text into the model on every modification, so the comment needs
        * no separate save step.
        */
       public class TextBoxListener implements ModifyListener {
              @Override
              public void modifyText(ModifyEvent e) {
                     instrument.sfDescription.setComment(commentText.getText());
              }
       }

       private final TextBoxListener textBoxListener = new TextBoxListener();

       /**
        * Only stores references; no widgets exist until fillTab runs.
        */
       public InstrumentFactorySalesforceTab(ClientFactoryModel instrument, TabFolder folder, int style) {
              // Stash important references
              this.instrument = instrument;
              this.folder = folder;
              this.style = style;
       }

       /**
        * Build up the details group with the comment field
        */
       private void createDetailsDisplay(Composite parent) {
              detailsGroup = new Group(parent, SWT.NONE);
              GridLayout salesforceGroupGL = new GridLayout();
              // Two columns, though the only child, the extra information group, spans both.
              salesforceGroupGL.numColumns = 2;
              detailsGroup.setLayout(salesforceGroupGL);
              GridData salesforceGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
              detailsGroup.setLayoutData(salesforceGroupGD);
              detailsGroup.setText(DETAILS_GROUP_LABEL);

              // Wait for the Salesforce data to show up, keeping the interface responsive
              Display display = parent.getDisplay();
              while (instrument.isObtainingSFInfo) {
                     if (!display.readAndDispatch()) {
                            try {
                                   Thread.sleep(1);
                            } catch (InterruptedException e) {
                                   LOG.info(e.getMessage());
                            }
                     }
              }            


              extraInfoGroup = new Group(detailsGroup, SWT.NONE);
              GridLayout otherDetailsGroupGL = new GridLayout();
              otherDetailsGroupGL.numColumns =1;
              extraInfoGroup.setLayout(otherDetailsGroupGL);
              // Spans both columns of the details group.
              GridData otherDetailsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2,1);
              extraInfoGroup.setLayoutData(otherDetailsGroupGD);            
              extraInfoGroup.setText(EXTRA_INFO_GROUP_LABEL);

              commentText = new Text(extraInfoGroup,  SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
              GridData commentTextGD = new GridData(SWT.FILL, SWT.FILL, true, false);
              // About 40 pixels tall and stretching horizontally; WRAP with V_SCROLL keeps long
              // comments inside that height.
              commentTextGD.heightHint = 40;
              commentTextGD.minimumHeight = 40;
              commentText.setLayoutData(commentTextGD);
              // Attached before populate sets the stored text, and SWT's setText fires modify
              // events, so loading the comment also writes the same value back to the model.
              commentText.addModifyListener(textBoxListener);
       }

       private void createSensorDisplay(Composite parent) {
              sensorTableGroup = new Group(parent, SWT.NONE);
              GridLayout sensorTableGroupGL = new GridLayout();
              sensorTableGroupGL.numColumns = 1;
              sensorTableGroup.setLayout(sensorTableGroupGL);
              GridData sensorTableGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
              sensorTableGroup.setLayoutData(sensorTableGroupGD);
              sensorTableGroup.setText(SENSORS_GROUP_LABEL);

              // Make a GUI component that handles the sensor table
              new InstrumentFactorySalesforceSensorTable(sensorTableGroup, instrument);
       }

       private void createSubAssemblyDisplay(Composite parent) {
              subAssembliesGroup = new Group(parent, SWT.NONE);
              GridLayout subAssembliesGroupGL = new GridLayout();
              subAssembliesGroupGL.numColumns = 1;
              subAssembliesGroup.setLayout(subAssembliesGroupGL);
              GridData subAssembliesGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
              subAssembliesGroup.setLayoutData(subAssembliesGroupGD);
              subAssembliesGroup.setText(SUBASSEMBLIE_GROUP_LABEL);

              // Make a GUI component that handles the sub assembly table
              new InstrumentFactorySalesforceSubAssemblyTable(subAssembliesGroup, instrument);
       }

       /**
        * Order matters: the details group waits for the data, the two tables then read it, and
        * populate needs commentText to exist.
        */
       public void createTabContent(Composite parent) {
              // Populate with handlers for details
              createDetailsDisplay(parent);

              // Populate with a sub assembly table
              createSubAssemblyDisplay(parent);

              // Populate with a sensor table
              createSensorDisplay(parent);

              populate();
       }

       public void fillTab() {
              // The same style value is used for both the tab item and its composite.
              TabItem salesForceTab = new TabItem(folder, style);
              salesForceTab.setText("Salesforce");
              Composite salesForceTabComp = new Composite(folder, style);
              GridData salesForceTabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
              GridLayout salesForceTabCompGL = new GridLayout();
              salesForceTabCompGL.marginHeight = 1;
              salesForceTabCompGL.marginTop = 5;
              salesForceTabCompGL.verticalSpacing = 2;
              // Three columns put the details, sub-assembly and sensor groups in one row.
              salesForceTabCompGL.numColumns = 3;
              salesForceTabComp.setLayoutData(salesForceTabCompGD);
              salesForceTabComp.setLayout(salesForceTabCompGL);
              salesForceTab.setControl(salesForceTabComp);

              // Populate the tab
              createTabContent(salesForceTabComp);

              // Once the tab has been created and populated,
              // resize to compensate
              salesForceTabComp.pack();
       }

       /**
        * A null comment leaves the box empty instead of setting any text.
        */
       private void populate() {
              if (instrument.sfDescription.getComment() != null) {
                     commentText.setText(instrument.sfDescription.getComment());
              }

       }
}
