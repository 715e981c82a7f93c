/*
 * Builds the MLM tab of a simulator dialog, with a single radio button for the MLM-1000 model, and
 * returns a simulated HEMDescription from the SimulateMLM factory. As with the 2050 tab, fillTab
 * must run first: it creates the tab and container, createTabContent adds the radio button and
 * calls initialize, which sets the only model. Until then selection is null and getDescription,
 * getTitleMessage and isSelected cannot be used. Unlike the 2050 tab, picking the model does not
 * change the dialog message, and the dialog argument is not stored.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.SimulateMLM;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class MLMSimulationTab implements IMLMSimulationTab {

	// tab label
	private static String MLM = "MLM";

	// declarations for Item and Composite
	private final TabFolder folder;
	/**
	 * Passed unchanged to both the TabItem and the tab's Composite in fillTab.
	 */
	private final Integer style;
	private TabItem tab;
	private Composite tabComp;
	private Button MLM1000Button;

	// for selection logic
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	/**
	 * Null until initialize runs; afterwards it can only hold MLM1000.
	 */
	private Model selection;

	public MLMSimulationTab(TitleAreaDialog dialog, TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
	}

	private void createTabContent() {

		// The layout has two columns but only one group is added, so the second column stays
		// empty.
		final Composite topComposite = new Composite(tabComp, SWT.NONE);
		final GridLayout topGL = new GridLayout();
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		final GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);

		// Logger choice group
		final Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
		final GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns = 1;
		loggerTypeGroupGL.makeColumnsEqualWidth = false;
		final GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL,
				false, false);
		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
		loggerTypeGroup.setText("Model"); //$NON-NLS-1$

		MLM1000Button = new Button(loggerTypeGroup, SWT.RADIO);
		MLM1000Button.setEnabled(true);
		MLM1000Button.addSelectionListener(modelSelectionListener);
		MLM1000Button.setText(Model.MLM1000.getLabel());

		// Must come after the radio button exists, because initialize selects it.
		initialize();
	}

	/**
	 * initialize the tab content.
	 */
	@Override
	public void fillTab() {
		// Adds a new tab item to the caller's folder; calling fillTab twice would add a second
		// tab.
		tab = new TabItem(folder, style);
		tab.setText(MLM);
		tabComp = new Composite(folder, style);

		final GridData tabCompGD = new GridData();
		final GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight = 0;
		tabCompGL.marginTop = 5;
		tabCompGL.marginBottom = 0;
		tabCompGL.verticalSpacing = 0;
		tabCompGL.numColumns = 1;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);

		tab.setControl(tabComp);

		createTabContent();

		tabComp.pack();
	}

	@Override
	public HEMDescription getDescription() {
		HEMDescription description = null;
		// Both branches call the same factory, so the result does not depend on the model. The
		// switch still throws NullPointerException if initialize has not run.
		switch (selection) {
		case MLM1000:
			description = SimulateMLM.simulateMLMD_MLM1000();
			break;
		default:
			description = SimulateMLM.simulateMLMD_MLM1000();
		}

		return description;
	}

	@Override
	public String getTitleMessage() {
		// Returns "MLM-1000" once initialized.
		return selection.getLabel();
	}

	/**
	 * sets the default selection: MLM-1000.
	 */
	private void initialize() {
		selection = Model.MLM1000;
		MLM1000Button.setSelection(true);
	}

	@Override
	public boolean isSelected() {
		// True only when this tab's own item is the item the folder currently shows.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	enum Model {
		MLM1000("MLM-1000");

		private String label;

		private Model(String label) {
			this.label = label;
		}

		String getLabel() {
			return label;
		}
	}

	/*
	 * logic for the radio buttons selection
	 */
	public class ModelSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Records the model only when the button reports selected; no other widget or dialog
			// text is touched.
			if (MLM1000Button.getSelection()) {
				selection = Model.MLM1000;
			}
		}
	}

}
