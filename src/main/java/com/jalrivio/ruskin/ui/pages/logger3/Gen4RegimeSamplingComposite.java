/*
 * The composite lets a user edit a regime sampling schedule that is tied to a pressure reference
 * channel. It builds a channel combo, a direction combo, a final-boundary field, a regime count
 * combo and a regime selector, followed by the boundary, bin size and period widgets.
 * buildControls fixes the order: the regime widgets are created first, then the groups, then
 * populate and updateState fill them from the schedule. Each listener class declared here writes
 * the user's choice straight into the shared schedule. All of them except regime selection then
 * post a ConfigurationModifiedEvent asynchronously with the instrument's serial ID. The regime
 * being edited lives in the inherited selection field and is redrawn by updateRegimeDisplay.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.listeners.IntegerValueListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.Arrays;
import java.util.EventListener;
import java.util.stream.IntStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Manages a Gen4 regime sampling schedule.
 */

public class Gen4RegimeSamplingComposite extends RegimeSamplingComposite {
	
	private Combo directionCombo;
	private Text finalBoundary;
	
	private static final String FINAL_BOUNDARY_LABEL  = Messages.RegimeSamplingComposite_FINAL_BOUNDARY + ":"; //$NON-NLS-1$
	
	public Gen4RegimeSamplingComposite(Composite parent, int style, Gen4ClientModel instrument, Gen4RegimesSamplingSchedule schedule) {
		super(parent, style, instrument, schedule);
	}
	
	/**
	 * Maps the schedule's ascending flag to a combo position, 1 when ascending and 0 otherwise, so
	 * item 1 of the list built from Direction.values() must be the ascending entry.
	 */
	private int getDirectionIndex() {
		return schedule.isAscending() ? 1 : 0;
	}
	
	private String[] getDirections() {
		return Arrays.stream(Direction.values())
		             .map(Direction::getName)
		             .toArray(String[]::new);
	}
	
	/**
	 * Builds consecutive labels starting at one, e.g. 3 gives {"1","2","3"}, while 0 or a negative
	 * count gives an empty array.
	 */
	private String[] getNumberOfRegimesLabels(final int numEntries) {
		return IntStream.rangeClosed(1, numEntries)
		                .mapToObj(String::valueOf)
		                .toArray(String[]::new);
	}
	
	/**
	 * Looks for the schedule's reference channel label among the combo items. A label that is not
	 * found falls back to index 0, the first pressure channel, so channelCombo must already exist
	 * when this runs.
	 */
	private int getPressureChannelIndex() {
		final int index = Arrays.asList(channelCombo.getItems())
		                        .indexOf(schedule.getReferenceChannelLabel());
		return index == -1 ? 0 : index;
	}
	
	/**
	 * Only pressure channels are offered, in the instrument's channel-list order, and they are
	 * shown by label.
	 */
	private String[] getPressureChannelLabels() {
		return instrument.getChannelList().stream()
	                     .filter(IRuskinChannel::isPressureChannel)
	                     .map(L2RuskinChannel::getLabel)
	                     .toArray(String[]::new);
	}
	
	@Override
	protected void buildControls() {
		mainComposite = RBRComposite.getColumned(parent, 1);
		createRegimesComposite();
		createRegimeGroups();
		// populate runs only after both create steps because it writes to finalBoundary and to the
		// two regime combos.
		populate();
		updateState();
		mainComposite.pack();
	}
	
	@Override
	protected void createPeriodWidgets() {
		typeSelectionComposite = RBRComposite.getColumned(mainComposite, 3);
		new Label(typeSelectionComposite, SWT.NONE).setText(Messages.Gen4RegimeSamplingComposite_SPEED);
		samplingRateSelectionButton = RBRButton.getCheck(typeSelectionComposite, Messages.Gen4RegimeSamplingComposite_RATE, samplingRateSelectionListener);
		samplingPeriod = RBRComposite.getColumned(typeSelectionComposite, 2);
		updateSamplingWidgets();
	}
	
	@Override
	protected void createRegimeGroups() {
		boundary = RBRText.get(mainComposite, BOUNDARY_LABEL, "");
		binSize = RBRText.get(mainComposite, BINSIZE_LABEL, "");
		createPeriodWidgets();
		// One listener object per field handles both modify and verify events, and it is attached
		// after the field has been created with empty text.
		boundary.addModifyListener(boundaryListener);
		boundary.addVerifyListener(boundaryListener);
		binSize.addModifyListener(binSizeListener);
		binSize.addVerifyListener(binSizeListener);
	}
	
	@Override
	protected void createRegimesComposite() {
		channelCombo = RBRCombo.get(mainComposite, false, CHANNEL_LABEL, getPressureChannelLabels(),
		                            new EventListener[] { new ReferenceListener() });
		channelCombo.select(getPressureChannelIndex());
		
		directionCombo = RBRCombo.get(mainComposite, true, Messages.Gen4RegimeSamplingComposite_DIRECTION,
		                              getDirections(), new EventListener[] { new DirectionListener() });
		directionCombo.select(getDirectionIndex());
		
		finalBoundary = RBRText.get(mainComposite, FINAL_BOUNDARY_LABEL, "", new FinalBoundaryListener());
		
		// The count combo always offers 1 to 3 regimes, while the selector starts with as many
		// entries as the schedule currently holds.
		numberOfRegimesCombo = RBRCombo.get(mainComposite, COUNT_LABEL, getNumberOfRegimesLabels(3),
		                                    new CountListener());
		regimeSelectionCombo = RBRCombo.get(mainComposite, Messages.Gen4RegimeSamplingComposite_REGIME,
		                                    getNumberOfRegimesLabels(schedule.getCount()), new RegimeSelectionListener());
	}
	
	@Override
	protected void populate() {
		channelCombo.select(getPressureChannelIndex());
		finalBoundary.setText(Integer.toString(schedule.getFinalBoundary()));
		// If the schedule's count is not one of the items, indexOf yields -1. The following
		// setText still writes the count as the combo text.
		numberOfRegimesCombo.select(numberOfRegimesCombo.indexOf(Integer.toString(schedule.getCount())));
		numberOfRegimesCombo.setText(Integer.toString(schedule.getCount()));
		// Shows the first regime in the selector before updateRegimeDisplay redraws the inherited
		// selection.
		regimeSelectionCombo.select(0);
		updateRegimeDisplay();
	}
	
	protected class CountListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			// The count is parsed from the combo text. For example, "2" calls updateCount(2),
			// rebuilds the selector as "1","2" and makes regime 1 the selection.
			final int regimeCount = Integer.parseInt(numberOfRegimesCombo.getText());
			schedule.updateCount(regimeCount);
			updateSelectionCombo(regimeCount);
			EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
		}
		
		/**
		 * Rebuilds the selector to match the new count and resets it to the first entry. Regime
		 * IDs are one-based, so entry 0 is regime 1.
		 */
		private void updateSelectionCombo(final int regimeCount) {
			regimeSelectionCombo.removeAll();
			for (int i = 0; i < regimeCount; i++) {
				regimeSelectionCombo.add(Integer.toString(i + 1));
			}
			regimeSelectionCombo.select(0);
			selection = schedule.getRegimeWithId(1);
			updateRegimeDisplay();
		}
	}
	
	private class DirectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Turns the selected display name back into a Direction through Direction.get before
			// storing it in the schedule.
			schedule.setRegimesDirection(Direction.get(directionCombo.getItem(directionCombo.getSelectionIndex())));
			EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
		}
	}
	
	private class FinalBoundaryListener extends IntegerValueListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent event) {
			// An empty field is ignored, because Integer.parseInt would throw on it. The schedule
			// therefore keeps its last value while the user clears the text.
			if (finalBoundary.getText().isEmpty()) {
				return;
			}
			schedule.setFinalBoundary(Integer.parseInt(finalBoundary.getText()));
			EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
		}
	}
	
	private class ReferenceListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The schedule stores the chosen channel's label, not the channel object.
			schedule.setRegimesChannel(channelCombo.getItem(channelCombo.getSelectionIndex()));
			EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
		}
	}
	
	private class RegimeSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			// Combo index 0 maps to regime ID 1. No event is posted because only the displayed
			// regime changes, not the schedule.
			selection = schedule.getRegimeWithId(regimeSelectionCombo.getSelectionIndex() + 1);
			updateRegimeDisplay();
		}
	}
}
