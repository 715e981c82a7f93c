/*
 * Builds a dialog tab for choosing a simulated fourth-generation instrument and a sampling
 * feature, then turns that choice into an L4Description. fillTab creates the widgets and picks a
 * default instrument. The radio-button and combo listeners keep the selection field in sync,
 * rebuild the feature list and refresh the dialog message. getDescription and getTitleMessage read
 * selection and the combo text, so they need fillTab to have run first. Several button groups
 * exist only in developer mode, so those button fields can stay null and are reached through null
 * checks.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.gen4.description.L4Description;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class L4SimulationTab implements Gen4SimulationTab
{
	/**
	 * Display names that serve both as radio-button labels and as the keys matched by every switch
	 * below; the superscript four is part of each name.
	 */
	public static final String RBRDURATURO_T = "RBRduraturo\u2074 T";
	public static final String RBRDURATURO_D = "RBRduraturo\u2074 D";

	public static final String RBRDURATURO_TD = "RBRduraturo\u2074 T.D";
	public static final String RBRDURATURO_CTD = "RBRduraturo\u2074 C.T.D";
	public static final String RBRLEGATO4_CTD = "RBRlegato\u2074 C.T.D";

	public static final String RBRVIRTUOSO4_T = "RBRvirtuoso\u2074 T";
	public static final String RBRVIRTUOSO4_D = "RBRvirtuoso\u2074 D";

	public static final String RBRDUO4_TD = "RBRduo\u2074 T.D";
	public static final String RBRDUO4_CT = "RBRduo\u2074 C.T";
	public static final String RBRCONCERTO4_CTD = "RBRconcerto\u2074 C.T.D";

	/**
	 * Labels offered in the feature combo; NORMAL comes from the localized messages, the others
	 * from SamplingFeature names.
	 */
	private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
	private static final String FAST16 = SamplingFeature.FAST16.getName();
	private static final String FAST32 = SamplingFeature.FAST32.getName();
	private static final String TIDE32 = SamplingFeature.TIDE32.getName();
	private static final String WAVE32 = SamplingFeature.WAVE32.getName();

	/**
	 * Sensor words used only to build the label shown beside each radio button.
	 */
	private static final String CONDUCTIVITY = "conductivity";
	private static final String PRESSURE = "pressure";
	private static final String TEMPERATURE = "temperature";

	private TabFolder folder;
	private TabItem tab;
	private Composite tabComp;
	private final TitleAreaDialog dialog;
	/**
	 * The extended T, D and T.D buttons are always created; the extended CTD, OEM and standard
	 * buttons exist only in developer mode and otherwise stay null.
	 */
	private Button duraturo4TDButton;
	private Button duraturo4TButton;
	private Button duraturo4DButton;
	private Button duraturo4CtdButton;
	private Button legato4CtdButton;

	private Button virtuoso4TButton;
	private Button virtuoso4DButton;

	private Button duo4TdButton;
	private Button duo4CtButton;
	private Button concerto4CtdButton;

	private Combo featureCombo;

	private final InstrumentSelectionListener instrumentSelectionListener = new InstrumentSelectionListener();
	private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();

	/**
	 * Display name of the chosen instrument, null until initialize runs; it drives the model,
	 * sensor packs, feature list and title.
	 */
	private String selection;

	/**
	 * Only stores references; no widgets exist until fillTab is called.
	 */
	public L4SimulationTab(final TitleAreaDialog dialog, final TabFolder tabFolder)
	{
		this.folder = tabFolder;
		this.dialog = dialog;
	}

	@Override
	public void fillTab()
	{
		// initialize must run after createTabContent because it reads the buttons and the combo
		// that createTabContent builds.
		tabComp = RBRComposite.get(folder);
		tab = RBRTabItem.get(folder, Messages.ConfigureSimulatedInstrumentAction_LOGGER2, tabComp);
		createTabContent();
		initialize();
	}

	@Override
	public L2Description getDescription()
	{
		final var description = new L4Description();
		description.addFeature(featureCombo.getText());
		// The extended T and D names are not listed and reach the default, which gives the same
		// model as the other extended names.
		final Model selectedModel = switch (selection) {
			case RBRDURATURO_TD -> Model.DURATURO4;
			case RBRDURATURO_CTD -> Model.DURATURO4;
			case RBRLEGATO4_CTD -> Model.RBRLEGATO4;

			case RBRVIRTUOSO4_D -> Model.RBRVIRTUOSO4;
			case RBRVIRTUOSO4_T -> Model.RBRVIRTUOSO4;

			case RBRDUO4_TD -> Model.RBRDUO4;
			case RBRDUO4_CT -> Model.RBRDUO4;
			case RBRCONCERTO4_CTD -> Model.RBRCONCERTO4;
			default -> Model.DURATURO4;
		};
		description.setModel(selectedModel);
		// The display name is followed directly by the combo text with every "--" removed; no
		// separator is inserted between them.
		description.setInstrumentName(String.format("%s%s", selection, featureCombo.getText().replace("--", "")));
		description.setPcbas(List
			.of(new PCBA("0015709_00", 1, "", "0015709revA")));
		// Throws UnsupportedOperationException if selection matches no known display name.
		description.addSensorPacks(getSensorPacks(), -1);
		description.configureGen4(SamplingFeature.get(featureCombo.getText()));
		description.getPermissions().setTwistActivationAllowed(true);
		// External power starts off here, so this line must stay before the OEM branch, which
		// turns it back on.
		description.setHasExternalPower(false);
		// The OEM instrument gets its power externally: the carriage is set to external on both
		// the description and its internal power object, and internal power is switched off.
		if (RBRLEGATO4_CTD.equals(selection))
		{
			description.setInternalBatteryCarriage(Carriage.EXTERNAL);
			description.getPowerInternal().setCarriage(Carriage.EXTERNAL);
			description.setHasInternalPower(false);
			description.setHasExternalPower(true);
		}
		else if (isStandardSelection())
		{
			// Standard selections use the L4 carriage; extended selections leave the carriage
			// untouched here.
			description.setInternalBatteryCarriage(Carriage.L4);
			description.getPowerInternal().setCarriage(Carriage.L4);
		}

		return description;
	}

	/**
	 * True only for the five standard-group names; it is used only to pick the L4 battery
	 * carriage.
	 */
	private boolean isStandardSelection()
	{
		boolean result;
		switch (selection)
		{
		case RBRVIRTUOSO4_T:
		case RBRVIRTUOSO4_D:
		case RBRDUO4_TD:
		case RBRDUO4_CT:
		case RBRCONCERTO4_CTD:
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	@Override
	public TabItem getTabItem()
	{
		return tab;
	}

	@Override
	public String getTitleMessage()
	{
		// With normal sampling the feature label is empty, so the title is the display name, " -
		// Generation: " and the vintage; any other feature name is appended directly after the
		// display name.
		return String.format("%s%s - %s", selection, getFeatureLabel(), String.format("Generation: %s", getVintage()));
	}

	@Override
	public boolean isSelected()
	{
		// Compares this tab with the item the folder currently shows, so setDialogMessage leaves
		// the message alone while another tab is in front.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	/**
	 * Decides whether TIDE32 and WAVE32 are offered. It is true for the six names listed and false
	 * for all others, including the OEM C.T.D.
	 */
	private boolean allowTideAndWaveOptions()
	{
		boolean result;
		switch (selection)
		{
		case RBRDURATURO_D:
		case RBRDURATURO_TD:
		case RBRDURATURO_CTD:
		case RBRCONCERTO4_CTD:
		case RBRVIRTUOSO4_D:
		case RBRDUO4_TD:
			result = true;
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Two-column grid in which each radio button is followed by a label listing its sensors; the
	 * CTD row appears only in developer mode.
	 */
	private void createInstrumentGroup(final Composite parent)
	{
		final var dualSensorGroup = GroupFactory.getGroup(parent, 2, "Extended instruments");
		duraturo4TButton = ButtonFactory.getRadioButton(dualSensorGroup, RBRDURATURO_T, instrumentSelectionListener);
		new Label(dualSensorGroup, SWT.NONE).setText(String.format("%s", TEMPERATURE));
		duraturo4DButton = ButtonFactory.getRadioButton(dualSensorGroup, RBRDURATURO_D, instrumentSelectionListener);
		new Label(dualSensorGroup, SWT.NONE).setText(String.format("%s", PRESSURE));
		duraturo4TDButton = ButtonFactory.getRadioButton(dualSensorGroup, RBRDURATURO_TD, instrumentSelectionListener);
		new Label(dualSensorGroup, SWT.NONE)
			.setText(String.format("%s \u00b7 %s", TEMPERATURE, PRESSURE));

		if (RuntimeOptions.isDeveloper())
		{
			duraturo4CtdButton = ButtonFactory.getRadioButton(dualSensorGroup, RBRDURATURO_CTD,
				instrumentSelectionListener);
			new Label(dualSensorGroup, SWT.NONE)
				.setText(String.format("%s \u00b7 %s \u00b7 %s", CONDUCTIVITY, TEMPERATURE, PRESSURE));
		}
	}

	private void createLegato4Group(final Composite parent)
	{
		// Single-button group; its button is grouped with the others only through the listener's
		// manual deselection.
		final var legato4Group = GroupFactory.getGroup(parent, 2, "OEM instruments");
		legato4CtdButton = ButtonFactory.getRadioButton(legato4Group, RBRLEGATO4_CTD, instrumentSelectionListener);
		new Label(legato4Group, SWT.NONE).setText(String.format("%s \u00b7 %s \u00b7 %s", CONDUCTIVITY, TEMPERATURE, PRESSURE));
	}

	private void createStandardGroup(final Composite parent)
	{
		// Only called in developer mode, so these five buttons are either all created or all null.
		final var standardGroup = GroupFactory.getGroup(parent, 2, "Standard instruments");
		virtuoso4TButton = ButtonFactory.getRadioButton(standardGroup, RBRVIRTUOSO4_T, instrumentSelectionListener);
		new Label(standardGroup, SWT.NONE).setText(TEMPERATURE);
		virtuoso4DButton = ButtonFactory.getRadioButton(standardGroup, RBRVIRTUOSO4_D, instrumentSelectionListener);
		new Label(standardGroup, SWT.NONE).setText(PRESSURE);
		duo4TdButton = ButtonFactory.getRadioButton(standardGroup, RBRDUO4_TD, instrumentSelectionListener);
		new Label(standardGroup, SWT.NONE).setText(String.format("%s \u00b7 %s", TEMPERATURE, PRESSURE));
		duo4CtButton = ButtonFactory.getRadioButton(standardGroup, RBRDUO4_CT, instrumentSelectionListener);
		new Label(standardGroup, SWT.NONE).setText(String.format("%s \u00b7 %s", CONDUCTIVITY, TEMPERATURE));
		concerto4CtdButton = ButtonFactory.getRadioButton(standardGroup, RBRCONCERTO4_CTD, instrumentSelectionListener);
		new Label(standardGroup, SWT.NONE)
			.setText(String.format("%s \u00b7 %s \u00b7 %s", CONDUCTIVITY, TEMPERATURE, PRESSURE));
	}

	private void createFeatureGroup(final Composite parent)
	{
		// Read-only, so the text is always one of the items added by setUpFeatureControls; the
		// items are filled later, not here.
		final Group group = GroupFactory.getGroup(parent, 1, OPTIONS);
		featureCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		featureCombo.addSelectionListener(samplingOptionSelectionListener);
	}

	/**
	 * Groups are laid out in the order standard, extended, OEM; outside developer mode only the
	 * extended group appears.
	 */
	private void createModelSelectionGroup(final Composite parent)
	{
		if (RuntimeOptions.isDeveloper())
		{
			createStandardGroup(parent);
		}

		createInstrumentGroup(parent);

		if (RuntimeOptions.isDeveloper())
		{
			createLegato4Group(parent);
		}
	}

	private void createTabContent()
	{
		// The model groups and the feature group share this two-column grid.
		final var composite = RBRComposite.getColumned(tabComp, 2);
		createModelSelectionGroup(composite);
		createFeatureGroup(composite);
	}

	private String getFeatureLabel()
	{
		String result;

		final var featureText = featureCombo.getText();
		// Normal sampling, matched without regard to case, yields an empty label so the title
		// shows only the instrument.
		if (featureText.equalsIgnoreCase(NORMAL))
		{
			result = "";
		}
		else
		{
			result = featureText;
		}
		return result;
	}

	/**
	 * Maps each display name to a fixed list of sensor pack codes. A null selection would make the
	 * string switch throw NullPointerException before the default is reached.
	 */
	private List<SensorPack> getSensorPacks()
	{
		switch (selection)
		{
		case RBRDURATURO_T:
			return List.of(SensorPack.get("ST71"));
		case RBRDURATURO_D:
			return List.of(SensorPack.get("SP71"));
		case RBRDURATURO_TD:
			return List.of(SensorPack.get("ST71"), SensorPack.get("SP71"));
		case RBRDURATURO_CTD:
		case RBRLEGATO4_CTD:
			return List.of(SensorPack.get("SCT01"), SensorPack.get("SP01"));
		case RBRVIRTUOSO4_T:
			return List.of(SensorPack.get("ST01"));
		case RBRVIRTUOSO4_D:
			return List.of(SensorPack.get("SP01"));
		case RBRDUO4_TD:
			return List.of(SensorPack.get("ST01"), SensorPack.get("SP01"));
		case RBRDUO4_CT:
			return List.of(SensorPack.get("SCT01"));
		case RBRCONCERTO4_CTD:
			return List.of(SensorPack.get("SCT01"), SensorPack.get("SP01"));
		default:
			final var msg = "There is no defined sensor pack for model: " + selection;
			throw new UnsupportedOperationException(msg);
		}
	}

	private String getVintage()
	{
		return FirmwareType.SL4.getVintage(null);
	}

	private void initialize()
	{
		// The standard T button exists only in developer mode, so it is the default there;
		// otherwise the extended T is used. Programmatic setSelection sends no selection event, so
		// selection is assigned by hand.
		if (virtuoso4TButton != null)
		{
			selection = RBRVIRTUOSO4_T;
			virtuoso4TButton.setSelection(true);
		}
		else
		{
			selection = RBRDURATURO_T;
			duraturo4TButton.setSelection(true);
		}

		setUpFeatureControls();
		setDialogMessage();
	}

	private void setDialogMessage()
	{
		// Changes the message only while this tab is the one in front.
		if (!isSelected())
		{
			return;
		}
		dialog.setMessage(getTitleMessage());
	}

	/**
	 * Rebuilds the feature list for the current selection and keeps the previous choice when it is
	 * still offered. For example, if WAVE32 is chosen and the user switches to a temperature-only
	 * instrument, tide and wave are dropped, indexOf returns -1, and the combo falls back to item
	 * 0, NORMAL.
	 */
	private void setUpFeatureControls()
	{
		String currentSelection = null;

		// An index of -1 means nothing has been chosen yet, as on the first call from initialize,
		// so there is nothing to keep.
		if (featureCombo.getSelectionIndex() != -1)
		{
			currentSelection = featureCombo.getText();
		}

		featureCombo.removeAll();
		featureCombo.add(NORMAL);
		featureCombo.add(FAST16);
		featureCombo.add(FAST32);
		if (allowTideAndWaveOptions())
		{
			featureCombo.add(TIDE32);
			featureCombo.add(WAVE32);
		}

		featureCombo.requestLayout();
		if ((currentSelection != null) && (featureCombo.indexOf(currentSelection) != -1))
		{
			featureCombo.select(featureCombo.indexOf(currentSelection));
		}
		else
		{
			featureCombo.select(0);
		}

		featureCombo.setEnabled(featureCombo.getItemCount() > 1);
	}

	/**
	 * A feature change only refreshes the title; getDescription reads the combo text when it runs.
	 */
	private class SamplingOptionSelectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			setDialogMessage();
		}
	}

	/**
	 * Shared by every instrument radio button in all three groups.
	 */
	private class InstrumentSelectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			// Ignores events that arrive after the tab's widgets are disposed.
			if (tabComp.isDisposed())
			{
				return;
			}
			final var source = e.getSource();
			// Sorts the event source into one of the three groups, so that only the other groups
			// are cleared.
			final boolean isStandard = (source == virtuoso4TButton) || (source == virtuoso4DButton) ||
				(source == duo4TdButton) ||
				(source == duo4CtButton) ||
				(source == concerto4CtdButton);
			final boolean isExtended = (source == duraturo4TButton) ||
				(source == duraturo4DButton) ||
				(source == duraturo4TDButton) ||
				(source == duraturo4CtdButton);
			final boolean isOem = source == legato4CtdButton;

			// Radio buttons in different groups do not deselect each other
			if (isStandard || isOem)
			{
				duraturo4TButton.setSelection(false);
				duraturo4DButton.setSelection(false);
				duraturo4TDButton.setSelection(false);
				if (duraturo4CtdButton != null)
				{
					duraturo4CtdButton.setSelection(false);
				}
			}
			// The standard buttons are created together, so checking one of them for null covers
			// all five.
			if ((isExtended || isOem) && (virtuoso4TButton != null))
			{
				virtuoso4TButton.setSelection(false);
				virtuoso4DButton.setSelection(false);
				duo4TdButton.setSelection(false);
				duo4CtButton.setSelection(false);
				concerto4CtdButton.setSelection(false);
			}

			if ((isStandard || isExtended) && (legato4CtdButton != null))
			{
				legato4CtdButton.setSelection(false);
			}

			// Reads the selection from the button states in a fixed order rather than from the
			// event source. SWT also sends events to the radio button being deselected, so only
			// the final states decide. If no button is selected, the previous value stays.
			if (duraturo4TButton.getSelection())
			{
				selection = RBRDURATURO_T;
			}
			else if (duraturo4DButton.getSelection())
			{
				selection = RBRDURATURO_D;
			}
			else if (duraturo4TDButton.getSelection())
			{
				selection = RBRDURATURO_TD;
			}
			else if ((duraturo4CtdButton != null) && duraturo4CtdButton.getSelection())
			{
				selection = RBRDURATURO_CTD;
			}
			else if ((legato4CtdButton != null) && legato4CtdButton.getSelection())
			{
				selection = RBRLEGATO4_CTD;
			}

			else if ((virtuoso4TButton != null) && virtuoso4TButton.getSelection())
			{
				selection = RBRVIRTUOSO4_T;
			}
			else if ((virtuoso4DButton != null) && virtuoso4DButton.getSelection())
			{
				selection = RBRVIRTUOSO4_D;
			}
			else if ((duo4TdButton != null) && duo4TdButton.getSelection())
			{
				selection = RBRDUO4_TD;
			}
			else if ((duo4CtButton != null) && duo4CtButton.getSelection())
			{
				selection = RBRDUO4_CT;
			}
			else if ((concerto4CtdButton != null) && concerto4CtdButton.getSelection())
			{
				selection = RBRCONCERTO4_CTD;
			}

			// The feature list is rebuilt before the message so that the title shows a feature
			// that may have been reset.
			setUpFeatureControls();
			setDialogMessage();
		}
	}
}
