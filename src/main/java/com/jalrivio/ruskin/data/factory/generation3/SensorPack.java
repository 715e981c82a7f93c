/*
 * Loads sensor pack definitions from sensorPack.json once, in the static initializer, into a
 * registry keyed by each pack's code. Each pack carries primary, secondary and compensation
 * channel lists, either one fixed set or one set per module version, plus per-channel sensors and
 * optional substitution pack keys. Channel lists are resolved by version string. Where a primary
 * entry holds "|"-separated alternatives, the choice is made from the product or by a modal SWT
 * dialog run on the UI thread. Substitution works the same way through a second dialog, and
 * requiresSubstitution should be checked first because the substitution key list may be null.
 */
package com.jalrivio.ruskin.data.factory.generation3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SensorPack {

	/**
	 * Jackson-bound channel lists for one pack or one module version; any list absent from the
	 * JSON stays null.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Channels {
		@JsonProperty("primary")
		private List<String>	primaryChannels;
		@JsonProperty("secondary")
		private List<String>	secondaryChannels;
		@JsonProperty("compensation")
		private List<String>	compensationChannels;

		public List<String> getCompensationChannels() {
			return this.compensationChannels;
		}

		public List<String> getPrimaryChannels() {
			return this.primaryChannels;
		}

		public List<String> getSecondaryChannels() {
			return this.secondaryChannels;
		}

		public void setPrimaryChannels(final List<String> primaryChannels) {
			this.primaryChannels = primaryChannels;
		}

	}

	/**
	 * Shows one read-only combo per primary channel entry and collects the chosen channel key from
	 * each.
	 */
	private static class ChannelSelectionDialog extends Dialog {
		SensorPack	sensorPack;
		List<String>	channelOptions;
		List<String>	selection;

		public ChannelSelectionDialog(final List<String> options, final SensorPack pack) {
			super(Display.getDefault().getActiveShell());
			// TITLE without CLOSE gives no close box, and the button bar has only OK, so the only
			// way out is OK.
			setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL);
			this.channelOptions = options;
			this.sensorPack = pack;
		}

		@Override
		protected void configureShell(final Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Select channels for " + this.sensorPack.getCode());
		}

		@Override
		protected void createButtonsForButtonBar(final Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			final Composite container = (Composite) super.createDialogArea(parent);
			for (final String channels : this.channelOptions) {
				final Combo combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
				// The bar is escaped because split takes a regex; an entry without "|" yields a
				// single option.
				final String[] options = channels.split("\\|");
				for (final String option : options) {
					final Channel channel = Channel.get(option);
					final String label = String.format("%s %s %s", channel.getFactoryLabel(), String.valueOf(channel.getModule()), channel.getKey());
					// The label is the data key, so okPressed can map the displayed text back to
					// its Channel; if two options format to the same label, the later Channel
					// wins.
					combo.setData(label, channel);
					combo.add(label);
				}
				// Preselecting the first option means OK always finds a mapped label.
				combo.select(0);
				this.combos.add(combo);
			}
			return container;
		}

		@Override
		protected Point getInitialSize() {
			return new Point(400, 200);
		}

		public List<String> getSelection() {
			return this.selection;
		}

		/**
		 * Filled in the order of channelOptions, so okPressed reads the combos back in that same
		 * order.
		 */
		private final List<Combo> combos = new ArrayList<>();

		/**
		 * Closing the shell (e.g. with Escape) is ignored, so the dialog only ends through OK.
		 */
		@Override
		protected void handleShellCloseEvent() {
			// Keep the dialog open until OK sets the selection.
		}

		@Override
		protected void okPressed() {
			final List<String> selections = new ArrayList<>();
			for (final Combo combo : this.combos) {
				// The selection at index i is the chosen key for primary entry i.
				selections.add(((Channel) combo.getData(combo.getText())).getKey());
			}
			this.selection = selections;
			super.okPressed();
		}
	}

	/**
	 * Lets the user pick one substitution pack for a given pack; like the channel dialog, it
	 * offers only OK.
	 */
	private static class SensorPackSelectionDialog extends Dialog {

		private Combo		sensorPackCombo;
		private SensorPack	sensorPack;
		private SensorPack	selection;

		public SensorPackSelectionDialog(final SensorPack sensorPack) {
			super(Display.getDefault().getActiveShell());
			setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL);
			this.sensorPack = sensorPack;
		}

		@Override
		protected void configureShell(final Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Select sensor pack substitution for " + this.sensorPack.getCode());
		}

		@Override
		protected void createButtonsForButtonBar(final Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			final Composite container = (Composite) super.createDialogArea(parent);
			this.sensorPackCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Options come from the static registry, each labelled "code: description" and stored
			// under that label.
			for (final SensorPack option : this.sensorPack.getSensorPackSubstitutionOptions()) {
				final String label = option.getCode() + ": " + option.getDescription();
				this.sensorPackCombo.setData(label, option);
				this.sensorPackCombo.add(label);
			}
			this.sensorPackCombo.select(0);
			return container;
		}

		@Override
		protected Point getInitialSize() {
			return new Point(400, 200);
		}

		public SensorPack getSelection() {
			return this.selection;
		}

		@Override
		protected void okPressed() {
			this.selection = (SensorPack) this.sensorPackCombo.getData(this.sensorPackCombo.getText());
			super.okPressed();
		}
	}

	/**
	 * Built once when the class loads; every get and isValid call reads this map.
	 */
	private static final Map<String, SensorPack> map = new HashMap<>();
	static {
		final List<SensorPack> sensorPacks =
			JsonUtils.loadConfigurationJson("sensorPack.json", new TypeReference<List<SensorPack>>() {});
		// A code that appears twice in the JSON keeps the later entry.
		sensorPacks.forEach(s -> map.put(s.getCode(), s));
	}

	public static SensorPack get(final String key) {
		// Returns null for a code that is not in the registry.
		return map.get(key);
	}

	public static boolean isValid(final String key) {
		return map.containsKey(key);
	}

	public static final String KEY = "S";

	@JsonProperty("key")
	private String code;

	@JsonProperty("channels")
	private Channels channels;

	@JsonProperty("pcbchannels")
	private Map<String, Channels> pcbChannels = new TreeMap<>();

	@JsonProperty("sensors")
	private Map<String, String> sensors = new HashMap<>();

	/**
	 * Stays -1 when the JSON has no pressurerating.
	 */
	@JsonProperty("pressurerating")
	private int pressureRating = -1;

	@JsonProperty("isSerial")
	private boolean isSerial = false;

	@JsonProperty("module")
	private String module;

	@JsonProperty("componentkey")
	private String componentKey = "";

	@JsonProperty("sensorpacks")
	private List<String> sensorPackSubstitutionKeys;

	@JsonProperty("description")
	private String description;

	/**
	 * Holds the result of the most recent substitution dialog.
	 */
	private SensorPack substitutionPack;

	/**
	 * With no per-version table, the fixed channels are returned. Otherwise the TreeMap is walked
	 * in ascending key order and the largest key not above version is kept. Keys "1.0" and "2.0"
	 * with version "1.5" select "1.0", and "2.5" selects "2.0". Comparison is on raw strings, so
	 * "10.0" sorts before "9.0".
	 */
	public Channels getChannels(final String version) {
		if (this.pcbChannels.isEmpty()) {
			return this.channels;
		}
		String key = "";
		for (final Map.Entry<String, Channels> entry : this.pcbChannels.entrySet()) {
			// This can only fire on the first entry, so it throws when version sorts before the
			// lowest key.
			if (key.isEmpty() && version.compareTo(entry.getKey()) < 0) {
				final String errorMsg =
					String.format("Unable to map sensor pack %s to module version %s", this.code, version);
				throw new IllegalArgumentException(errorMsg);
			}
			if (version.compareTo(entry.getKey()) >= 0) {
				key = entry.getKey();
			}
		}
		return this.pcbChannels.get(key);
	}

	public String getCode() {
		return this.code;
	}

	public List<String> getCompensationChannels(final String version) {
		return getChannels(version).getCompensationChannels();
	}

	public String getComponentKey() {
		return this.componentKey;
	}

	public String getModule() {
		return this.module;
	}

	/**
	 * Takes alternative ch (counting from 1) from each primary entry and falls back to the first
	 * alternative when an entry has fewer. With ch = 2, "A|B" gives "B" and "C" gives "C".
	 */
	private List<String> getOption(final Channels c, final int ch) {
		final List<String> list = new ArrayList<>();
		// Reads the given channels, e.g. the version-specific table.
		for (final String option : c.getPrimaryChannels()) {
			final String[] options = option.split("\\|");
			list.add(options.length < ch ? options[0] : options[ch - 1]);
		}
		return list;
	}

	public int getPressureRating() {
		return this.pressureRating;
	}

	public List<String> getPrimaryChannels(final Product product, final String version) {
		final Channels c = getChannels(version);
		// Fixed lists are returned as they are; a choice is needed only when at least one entry
		// has alternatives.
		if (hasPrimaryChannelOptions(c)) {
			if (product.isSmallLogger()) {
				// Small loggers pick without asking: dual-channel ones take the second
				// alternative, the others take the first.
				return product.isSmallDualChannelLogger() ? getOption(c, 2) : getOption(c, 1);
			} else {
				return getUserInput(c);
			}
		}
		return c.getPrimaryChannels();
	}

	public List<String> getSecondaryChannels(final String version) {
		return getChannels(version).getSecondaryChannels();
	}

	public String getSensor(final String channelKey) {
		return this.sensors.getOrDefault(channelKey, "");
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Each key is looked up in the registry, so an unknown key adds a null. The key list must be
	 * non-null; see requiresSubstitution.
	 */
	public List<SensorPack> getSensorPackSubstitutionOptions() {
		final List<SensorPack> options = new ArrayList<>();
		for (final String key : this.sensorPackSubstitutionKeys) {
			options.add(SensorPack.get(key));
		}
		return options;
	}

	public Map<String, String> getSensors() {
		return this.sensors;
	}

	private List<String> getUserInput(final Channels c) {
		final List<String> options = new ArrayList<>();
		// syncExec runs the dialog on the UI thread and blocks the caller until it returns, and
		// the modal dialog's open blocks until OK. The result is then copied into this local list.
		Display.getDefault().syncExec(() -> {
			final ChannelSelectionDialog dialog = new ChannelSelectionDialog(c.getPrimaryChannels(), this);
			dialog.open();
			options.addAll(dialog.getSelection());
		});
		return options;
	}

	private boolean hasPrimaryChannelOptions(final Channels channels) {
		for (final String channel : channels.getPrimaryChannels()) {
			if (channel.contains("|")) {
				return true;
			}
		}
		return false;
	}

	public boolean isComponentKey(final String type) {
		// Returns false when either the argument or the component key is null.
		return type != null && getComponentKey() != null ? getComponentKey().equals(type) : false;
	}

	public boolean isConductivity() {
		if (isPart("SC") || isPart("SCT")) {
			return true;
		}
		return false;
	}

	public boolean isDissolvedOxygen() {
		return isPart("SDOX");
	}

	private boolean isPart(final String part) {
		// Matches the code's leading run of non-digits, so "SCT2" gives "SCT" and satisfies
		// isConductivity, while "SP30" gives "SP". A code that starts with a digit gives an empty
		// match, which equals none of the parts.
		final Matcher matcher = Pattern.compile("\\D*").matcher(this.code);
		if (matcher.find()) {
			return matcher.group().equals(part);
		}
		return false;
	}

	public boolean isPressure() {
		return isPart("SP");
	}

	public boolean isSerial() {
		return this.isSerial;
	}

	public boolean isTurbidity() {
		return isPart("STU");
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(this.code);
		sb.append("\r\n");
		sb.append("  Primary: ");
		sb.append(this.channels.getPrimaryChannels());
		sb.append("\r\n");
		sb.append("  Secondary: ");
		sb.append(this.channels.getSecondaryChannels());
		sb.append("\r\n");
		sb.append("  Compensation: ");
		sb.append(this.channels.getCompensationChannels());
		sb.append("\r\n");
		return sb.toString();
	}

	public boolean requiresSubstitution() {
		if (this.sensorPackSubstitutionKeys == null || this.sensorPackSubstitutionKeys.isEmpty()) {
			return false;
		}
		return true;
	}

	public SensorPack getSubstitution() {
		// Each call opens the dialog again and overwrites substitutionPack with the new choice.
		Display.getDefault().syncExec(() -> {
			final SensorPackSelectionDialog dialog = new SensorPackSelectionDialog(this);
			dialog.open();
			this.substitutionPack = dialog.getSelection();
		});
		return this.substitutionPack;
	}
}
