/*
 * Builds a simulator tab where the user picks one of two ASN pressure-recorder models with radio
 * buttons, and produces a simulated instrument description for that choice. fillTab builds the
 * widgets: an outer area, a three-column composite, the first column, a model group and then two
 * radios. The radio listeners write the shared isBprConfigType flag. getDescription reads that
 * flag each time it is called to choose the model, config type, names and valve fields, then adds
 * a fixed channel list and board list. isSelected relies on the tab item that fillTab stores, so
 * fillTab must run first.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.gen4.asn.ConfigType;
import com.jalrivio.ruskin.data.gen4.asn.DataFormat;
import com.jalrivio.ruskin.data.gen4.asn.ValveStatus;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.logger2.ChannelUtils;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class AsnSimulationTab implements Gen4SimulationTab {

	/**
	 * Text given to RBRButton.getRadio for the first model radio.
	 */
	private static final String ASN_BPR = "RBRasnBPR"; //$NON-NLS-1$

	/**
	 * Text given to RBRButton.getRadio for the second model radio.
	 */
	private static final String ASN_BPR_ZERO = "RBRasnBPRzero"; //$NON-NLS-1$

	private final TabFolder folder;

	private TabItem tab;

	/**
	 * Written by both radio listeners and read by getDescription; it starts true to match the BPR
	 * radio being preselected in createModelSelectionButtons.
	 */
	private boolean isBprConfigType = true;


	/**
	 * Only keeps the folder; no widgets exist until fillTab is called.
	 */
	public AsnSimulationTab(TabFolder folder, SelectionListener listener) {
		super();
		this.folder = folder;
	}

	@Override
	public void fillTab() {
		// createTabArea returns the outer area, which becomes the tab's control.
		Composite tabArea = createTabArea(folder);
		tab = RBRTabItem.get(folder, "ASN", tabArea); //$NON-NLS-1$
	}

	@Override
	public AsnDescription getDescription() {
		// A new description is built on every call, so it reflects whichever radio is selected at
		// that moment.
		AsnDescription description = new AsnDescription();
		description.setFirmwareType(FirmwareType.getFirmwareType(301));
		description.setDataType(DataFormat.ASN00);
		description.setIsSimulated(true);

		// True selects the BPR model; false selects BPR|zero, which alone gets a valve offset and
		// a valve status.
		if (isBprConfigType) {
			description.setModel(Model.RBRasnBPR);
			description.setConfigType(ConfigType.ASN_BPR);
			description.getSFDescription().setMarketingName("RBRquartz BPR, ASN"); //$NON-NLS-1$
			description.getSFDescription().setPartNumber("0016342"); //$NON-NLS-1$
		} else {
			description.setModel(Model.RBRasnBPRzero);
			description.setConfigType(ConfigType.ASN_BPR_ZERO);
			description.setValveOffset("0.70010E-01"); //$NON-NLS-1$
			description.setValveStatus(ValveStatus.MOVING_TO_ATMOSPHERE);
			description.getSFDescription().setMarketingName("RBRquartz BPR|zero, ASN"); //$NON-NLS-1$
			description.getSFDescription().setPartNumber("0016341"); //$NON-NLS-1$
		}

		// These settings are the same for both models: a logging period and user limit of 50, and
		// TWENTY_HZ as the only supported rate.
		description.setEnableUponConfiguration(true);
		description.allowFastContinuous(true);
		description.setLoggingSamplingPeriod(50);
		description.setUserPeriodLimit(50);
		description.setSupportedSamplingRates(new SubSecondPeriod[] { SubSecondPeriod.TWENTY_HZ });
		description.allowSerialStreaming(true);
		description.setIsRS232StreamingEnabled(true);
		description.setPromptEnabled(false);
		// The order of the keys sets the channel numbering, and repeated keys each become a
		// separate channel; the 24 keys here give indexes 1 to 24.
		List<String> channelKeys = new ArrayList<>();
		channelKeys.add(L2ChannelKeyEnum.TEMPERATURE_ASN.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_TEMPERATURE_ASN.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_PRESSURE_ASN.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_BAROMETER_TEMPERATURE_ASN.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_BAROMETER_PRESSURE_ASN.getKey());
		channelKeys.add(L2ChannelKeyEnum.PERIOD_BPR_PRES.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_SIGNAL.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_LOCAL_OSC.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_ADC.getKey());
		channelKeys.add(L2ChannelKeyEnum.PERIOD_BPR_TEMP.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_SIGNAL.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_LOCAL_OSC.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_ADC.getKey());
		channelKeys.add(L2ChannelKeyEnum.PERIOD_BPR_PRES.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_SIGNAL.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_LOCAL_OSC.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_ADC.getKey());
		channelKeys.add(L2ChannelKeyEnum.PERIOD_BPR_TEMP.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_SIGNAL.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_LOCAL_OSC.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_FREQ_ADC.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_VALVE_STATUS.getKey());
		channelKeys.add(L2ChannelKeyEnum.BPR_VALVE_POSITION.getKey());
		channelKeys.add(L2ChannelKeyEnum.VOLTAGE_12_12_ASN.getKey());
		// Used as both address and index, so each channel's address equals its index, starting at
		// 1.
		int index = 1;
		List<L2RuskinChannel> channels = new ArrayList<>();
		List<SFChannel> sfChannels = new ArrayList<>();
		for (String key : channelKeys) {
			L2RuskinChannel channel = new L2RuskinChannel(key);
			channel.setAddress(index);
			channel.setIndex(index);
			channel.setLabel(channel.getKey().toString());
			channel.setKey(key);
			// Wraps the channel's default calibration in a Gen4Calibration built with the
			// arguments 0 and 1.
			channel.setCalibration(new Gen4Calibration((L2GenericCalibration) channel.getDefaultCalibration(), 0, 1));
			channel.setStatusBits(ChannelUtils.getDefaultStatus(channel.getTypeKey()));
			channels.add(channel);
			SFChannel sfChannel = new SFChannel(channel);
			// The card address is the channel address as text, so the third key's channel gets
			// "3".
			sfChannel.setCardAddress(String.valueOf(channel.getAddress()));
			sfChannel.setPCBA(new SFPCBA(ModuleType.FE4_2FREQ, "0015596", "217189")); //$NON-NLS-1$ //$NON-NLS-2$
			sfChannels.add(sfChannel);
			index++;
		}
		description.setChannels(channels);
		description.getSFDescription().setChannels(sfChannels);

		// Three boards with positions 1, 2 and 3; the frequency board reuses the identifiers given
		// to each channel's SFPCBA.
		PCBA cpu = new PCBA(ModuleType.L3_CPU.getTypeString(), 1, "217189", "0015596", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PCBA freqPcba = new PCBA(ModuleType.FE4_2FREQ.getTypeString(), 2, "217189", "0015596", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PCBA steppermotoPcba = new PCBA(ModuleType.FE4_STEPPERMOTOR.getTypeString(), 3, "217177", "0015813", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		description.setPcbaList(List.of(cpu, freqPcba, steppermotoPcba));
		return description;
	}

	@Override
	public TabItem getTabItem() {
		return null;
	}

	@Override
	public boolean isSelected() {
		// Compares the stored tab item with the item at the folder's current selection index.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	private void createColumn1(Composite parent) {
		Composite column1 = RBRComposite.get(parent);
		createModelSelectionGroup(column1);
	}

	private void createModelSelectionButtons(Composite parent) {
		Composite modelArea = RBRComposite.get(parent);
		// Preselecting this radio keeps the widgets consistent with the initial true value of
		// isBprConfigType.
		RBRButton.getRadio(modelArea, ASN_BPR, new BprButtonSelectionListener()).setSelection(true);
		RBRButton.getRadio(modelArea, ASN_BPR_ZERO, new BprZeroButtonSelectionListener());
	}

	private class BprButtonSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			Button button = (Button) event.widget;
			// SWT sends a selection event both to the radio that becomes selected and to the one
			// that is cleared. For example, clicking BPR|zero gives this listener false and the
			// other listener true, and both set the flag to false.
			isBprConfigType = button.getSelection();
		}
	}

	private class BprZeroButtonSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			Button button = (Button) event.widget;
			// The result is inverted because a selected BPR|zero radio means the BPR config is not
			// in use.
			isBprConfigType = !button.getSelection();
		}
	}

	private void createModelSelectionGroup(Composite parent) {
		// Holds the model radios in a form-fitting group titled with the localized model label.
		Group modelSelectionGroup = RBRGroup.getFormFitting(parent, Messages.L2InformationPage_MODEL);
		createModelSelectionButtons(modelSelectionGroup);
	}

	private Composite createTabArea(Composite parent) {
		Composite area = RBRComposite.get(parent);
		// A three-column layout, of which only the first column is filled, by createColumn1.
		Composite tabArea = RBRComposite.getColumned(area, 3);
		createColumn1(tabArea);
		return area;
	}

}
