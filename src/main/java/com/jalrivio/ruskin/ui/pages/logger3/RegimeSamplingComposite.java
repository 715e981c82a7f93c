/*
 * Builds and drives an SWT panel that edits an instrument's regime sampling settings: reference
 * channel, regime count, and for the chosen regime its boundary, bin size and sampling period. The
 * constructor builds the widgets, fills them from the instrument's regime information and
 * registers for instrument property changes; each change schedules updateState on the UI thread,
 * which disables or re-enables every widget under the parent. The field selection holds the regime
 * being shown, and the inner listeners write edits into it and post a ConfigurationModifiedEvent.
 * The sampling area swaps between a period picker and a sub-second rate combo, and programmatic
 * text updates detach the edit listeners first. dispose removes the instrument listener and
 * disposes the widgets.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.regimes.RegimesChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RegimeSamplingComposite implements ISamplingControl, IPropertyChangeListener {

	private static final Logger LOG = Logger.getLogger(RegimeSamplingComposite.class);

	protected static final String BINSIZE_LABEL = Messages.RegimeSamplingComposite_BIN_SIZE + ":";
	protected static final String BOUNDARY_LABEL = Messages.RegimeSamplingComposite_BOUNDARY + ":";
	protected static final String CHANNEL_LABEL = Messages.RegimeSamplingComposite_REFERENCE + ":";
	protected static final String COUNT_LABEL = Messages.RegimeSamplingComposite_REGIME_COUNT + ":";
	/**
	 * The regime count combo offers the values 1 through this number.
	 */
	protected static final int MAX_REGIME_COUNT = 3;
	protected static final String RATE_RADIO_LABEL = Messages.TideSamplingComposite_RATE_RADIO_LABEL;
	protected Text binSize;
	protected final BinSizeListener binSizeListener = new BinSizeListener();
	protected Text boundary;
	protected final BoundaryListener boundaryListener = new BoundaryListener();
	protected Combo channelCombo;
	protected final SelectionAdapter countListener = new CountListener();

	protected final SelectionAdapter directionListener = new DirectionListener();
	protected final ClientL2Model instrument;
	protected Composite mainComposite;
	protected Combo numberOfRegimesCombo;
	protected final Composite parent;
	private final PeriodChangeListener periodChangeListener = new PeriodChangeListener();
	protected Combo regimeSelectionCombo;
	protected final RegimeSelectionListener regimeSelectionListener = new RegimeSelectionListener();
	/**
	 * Whichever period picker or rate combo currently sits in samplingPeriod; the period and rate
	 * listeners cast it to their own type, and updateSamplingWidgets disposes it before creating
	 * its replacement.
	 */
	private Control samplingControl;
	protected Composite samplingPeriod;
	protected Button samplingRateSelectionButton;
	protected final SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
	/**
	 * Regime whose values the boundary, bin size and sampling widgets show and edit; every edit
	 * listener writes into this object.
	 */
	protected RegimeConfiguration selection;
	protected RegimesSamplingSchedule schedule;
	protected final int style;
	private final SubSecondComboListener subSecondComboListener = new SubSecondComboListener();
	protected Composite typeSelectionComposite;

	public RegimeSamplingComposite(Composite parent, int style, ClientL2Model instrument, RegimesSamplingSchedule schedule) {
		this.parent = parent;
		this.style = style;
		this.instrument = instrument;
		this.schedule = schedule;
		// Must be set before buildControls, because createPeriodWidgets reads the regime's period
		// before populate runs.
		this.selection = schedule.getRegimeWithId(1);
		this.buildControls();
		// Registered only after the widgets exist, since each property change ends in updateState
		// walking them.
		instrument.addPropertyChangeListener(this);
	}

	/**
	 * Recursively disables the control and all its descendants; it returns at once if the
	 * control's parent is already disposed.
	 */
	public void disableAllWidgets(final Control control) {
		if (control.getParent().isDisposed()) {
			return;
		}
		if (control instanceof Composite) {
			control.setEnabled(false);
			for (final Control childControl : ((Composite) control).getChildren()) {
				disableAllWidgets(childControl);
			}
			return;
		}
		control.setEnabled(false);

	}

	@Override
	public void dispose() {
		// Removing the listener first stops new property changes from queuing updates for widgets
		// that are about to be disposed.
		instrument.removePropertyChangeListener(this);
		disposeControls(mainComposite);
	}

	public Composite getMainComposite() {
		return mainComposite;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Property changes may arrive off the UI thread; asyncExec defers updateState to the
		// display thread, where SWT widgets may be touched.
		Display.getDefault().asyncExec(() -> RegimeSamplingComposite.this.updateState());

	}

	/**
	 * Reloads the controls from the instrument's regime settings.
	 */
	@Override
	public void revert() {
		this.populate();
	}

	@Override
	public void updateState() {
		try {
			// Editing is blocked while the instrument is logging, writing parameters, erasing or
			// downloading; otherwise every widget under the parent is enabled again.
			final boolean disable = instrument.isLoggingEnabled() || instrument.isWritingParameters() || instrument.getInstrumentState().isErasing() || instrument.isDownloading();
			if (disable) {
				disableAllWidgets(parent);
			} else {
				this.resetStateOfWidets(parent);
			}

		} catch (RBRInstrumentException e) {
			// On failure the error is only logged, and the widgets keep their current enabled
			// state.
			LOG.error(e.getMessage());
		}

	}

	/**
	 * Builds the entire composite.
	 */
	protected void buildControls() {
		// Widgets are laid out as label/control pairs in a two-column grid. The order matters: the
		// combos and fields are created first, populate fills them, updateState sets enablement,
		// and pack sizes the result.
		this.mainComposite = new Composite(this.parent, this.style);
		// Layout
		GridLayout mainCompositeGL = new GridLayout();
		mainCompositeGL.numColumns = 2;
		mainCompositeGL.makeColumnsEqualWidth = false;
		mainCompositeGL.marginHeight = 0;
		mainCompositeGL.marginWidth = 0;
		mainCompositeGL.verticalSpacing = 2;
		this.mainComposite.setLayout(mainCompositeGL);
		// LayoutData
		GridData mainCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
		this.mainComposite.setLayoutData(mainCompositeGD);

		createRegimesComposite();
		createRegimeGroups();

		populate();
		this.updateState();

		this.mainComposite.pack();
	}

	private void createPeriodControl() {
		final CDateTime samplingPeriodControl = new CDateTime(samplingPeriod, 67108865);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.minimumHeight = 22;
		gd.heightHint = 22;
		samplingPeriodControl.setLayoutData(gd);
		long period = selection.getSamplingPeriod();
		if (period < 1000) {
			selection.setSamplingPeriod(1000L);
		}
		samplingPeriodControl.setSelection(period);
		samplingPeriodControl.addSelectionListener(periodChangeListener);
		// Recorded so PeriodChangeListener can read the value and the next swap can dispose this
		// control.
		samplingControl = samplingPeriodControl;
		samplingPeriod.layout();
	}

	/**
	 * This control creates and sets all the Frequency Controls
	 * 
	 */
	protected void createPeriodWidgets() {
		new Label(this.mainComposite, SWT.NONE).setText(Messages.Gen4RegimeSamplingComposite_SPEED + ":"); //$NON-NLS-2$
		// Right-hand cell holding the rate checkbox and the samplingPeriod holder into which the
		// period or rate control is placed.
		this.typeSelectionComposite = new Composite(this.mainComposite, this.style);
		// Layout
		GridLayout typeSelectionCompositeGL = new GridLayout();
		typeSelectionCompositeGL.numColumns = 2;
		typeSelectionCompositeGL.makeColumnsEqualWidth = false;
		typeSelectionCompositeGL.marginHeight = 0;
		typeSelectionCompositeGL.marginWidth = 0;
		this.typeSelectionComposite.setLayout(typeSelectionCompositeGL);
		// LayoutData
		GridData typeSelectionCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		this.typeSelectionComposite.setLayoutData(typeSelectionCompositeGD);

		this.samplingRateSelectionButton = ButtonFactory.getCheckButton(this.typeSelectionComposite, RATE_RADIO_LABEL, this.samplingRateSelectionListener);
		this.samplingRateSelectionButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true));
		this.samplingPeriod = new Composite(this.typeSelectionComposite, this.style);
		this.samplingPeriod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		GridLayout samplingPeriodCompositeGL = new GridLayout(1, false);
		samplingPeriodCompositeGL.marginWidth = 0;
		samplingPeriodCompositeGL.marginHeight = 0;
		this.samplingPeriod.setLayout(samplingPeriodCompositeGL);

		// Creates the first sampling control from the regime in selection, so selection must
		// already be non-null.
		this.updateSamplingWidgets();
	}

	private void createRateControl() {
		final Combo subSecondSamplingCombo = new Combo(samplingPeriod, SWT.READ_ONLY | SWT.DROP_DOWN);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.minimumHeight = 22;
		gd.heightHint = 22;
		subSecondSamplingCombo.setLayoutData(gd);
		// Items are added in the order of getSupportedRates, so combo index i stands for
		// getSupportedRates()[i]; SubSecondComboListener depends on this.
		for (final SubSecondPeriod period : instrument.getSupportedRates()) {
			subSecondSamplingCombo.add(period.getName());
		}
		samplingControl = subSecondSamplingCombo;
		int measurementPeriod = selection.getSamplingPeriod().intValue();
		final SubSecondPeriod period = SubSecondPeriod.getRate(measurementPeriod);
		// The current period is matched to a rate by name. If that name is not among the supported
		// rates, nothing is selected, so the first rate is selected and its period is written back
		// to the regime.
		subSecondSamplingCombo.select(subSecondSamplingCombo.indexOf(period.getName()));
		if (subSecondSamplingCombo.getSelectionIndex() < 0) {
			subSecondSamplingCombo.select(0);
			selection.setSamplingPeriod((long) instrument.getSupportedRates()[0].getPeriod());
		}
		samplingPeriod.layout();
		subSecondSamplingCombo.addSelectionListener(subSecondComboListener);
	}

	/**
	 * Creates and sets all the schedule controls.
	 */
	protected void createRegimeGroups() {
		new Label(this.mainComposite, SWT.NONE).setText(BOUNDARY_LABEL);
		this.boundary = new Text(this.mainComposite, SWT.BORDER);
		GridData gl = new GridData(SWT.LEFT, SWT.FILL, false, false);
		// The boundary and bin size fields share this layout data, so both get a 50 pixel width
		// hint.
		gl.minimumWidth = 50;
		gl.widthHint = 50;
		this.boundary.setLayoutData(gl);

		new Label(this.mainComposite, SWT.NONE).setText(BINSIZE_LABEL);
		this.binSize = new Text(this.mainComposite, SWT.BORDER);
		this.binSize.setLayoutData(gl);

		createPeriodWidgets();

		// The edit listeners are attached only after all fields exist; updateRegimeDisplay
		// detaches and re-attaches them around every programmatic setText.
		this.boundary.addModifyListener(this.boundaryListener);
		this.boundary.addVerifyListener(this.boundaryListener);
		this.binSize.addModifyListener(this.binSizeListener);
		this.binSize.addVerifyListener(this.binSizeListener);
	}

	/**
	 * Creates the Regime Composite.
	 */
	protected void createRegimesComposite() {
		new Label(this.mainComposite, SWT.NONE).setText(CHANNEL_LABEL);
		this.channelCombo = new Combo(this.mainComposite, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.H_SCROLL);
		this.channelCombo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));

		for (final RegimesChannel state : RegimesChannel.values()) {
			// The sea option is listed only when some derived channel is a sea pressure channel.
			if (state.equals(RegimesChannel.SEA) && !hasSeaPressureChannel()) {
				continue;
			}
			this.channelCombo.add(state.getUIText());
			if (this.instrument.getRegimesInformation().getRegimesChannel().equals(state)) {
				this.channelCombo.select(this.channelCombo.indexOf(state.getUIText()));
				this.channelCombo.setText(state.getUIText());
			}
		}
		// If the instrument's current channel was not listed (for example, sea filtered out), the
		// first item is selected instead.
		if (this.channelCombo.getSelectionIndex() == -1) {
			this.channelCombo.select(0);
		}

		this.channelCombo.addSelectionListener(this.directionListener);

		new Label(this.mainComposite, SWT.NONE).setText(COUNT_LABEL);
		this.numberOfRegimesCombo = new Combo(this.mainComposite, SWT.READ_ONLY | SWT.DROP_DOWN);
		this.numberOfRegimesCombo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		// Item i sits at index i - 1, so a stored count of 2 selects index 1; a count outside 1..3
		// leaves no selection.
		for (int i = 1; i <= MAX_REGIME_COUNT; i++) {
			this.numberOfRegimesCombo.add("" + i); //$NON-NLS-1$
			if (this.instrument.getRegimesInformation().getCount() == i) {
				this.numberOfRegimesCombo.select(i - 1);
			}
		}
		this.numberOfRegimesCombo.addSelectionListener(this.countListener);

		new Label(this.mainComposite, SWT.NONE).setText(Messages.Gen4RegimeSamplingComposite_REGIME + ":");
		this.regimeSelectionCombo = new Combo(this.mainComposite, SWT.READ_ONLY | SWT.DROP_DOWN);
		// Its items, one per regime, are filled in by populate and by CountListener.
		this.regimeSelectionCombo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
	}

	/**
	 * Disposes depth first, children before their parent; a null or already-disposed control is
	 * ignored. Used both for the whole panel and for swapping the sampling control.
	 */
	private void disposeControls(Control control) {
		if (control == null || control.isDisposed()) {
			return;
		}
		if (control instanceof Composite) {
			for (final Control child : ((Composite) control).getChildren()) {
				disposeControls(child);
			}
		}
		control.dispose();
	}

	/**
	 * True as soon as any derived channel reports itself as sea pressure; false for an empty list.
	 */
	private boolean hasSeaPressureChannel() {
		for (final L2RuskinChannel channel : instrument.getDerivedChannels()) {
			if (channel.isSeapressureChannel()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reloads every control from the instrument's regime information. Each combo's listener is
	 * removed while it is set, so these programmatic changes write nothing back and post no
	 * events. Afterwards regime 1 is selected and shown.
	 */
	protected void populate() {
		final RegimesSamplingSchedule regimeInfo = this.instrument.getRegimesInformation();
		this.channelCombo.removeSelectionListener(this.directionListener);
		this.channelCombo.select(this.channelCombo.indexOf(regimeInfo.getRegimesDirection().getName()));
		this.channelCombo.setText(regimeInfo.getRegimesDirection().getName());
		this.channelCombo.addSelectionListener(this.directionListener);

		this.numberOfRegimesCombo.removeSelectionListener(this.countListener);
		this.numberOfRegimesCombo.select(this.numberOfRegimesCombo.indexOf(Integer.toString(regimeInfo.getCount())));
		this.numberOfRegimesCombo.setText(Integer.toString(regimeInfo.getCount()));
		this.numberOfRegimesCombo.addSelectionListener(this.countListener);

		this.regimeSelectionCombo.removeSelectionListener(this.regimeSelectionListener);
		this.regimeSelectionCombo.removeAll();
		// Regime items are numbered from 1, e.g. a count of 3 gives items 1, 2 and 3.
		for (int i = 0; i < regimeInfo.getCount(); i++) {
			this.regimeSelectionCombo.add(Integer.toString(i + 1));
		}
		this.regimeSelectionCombo.select(0);
		this.selection = regimeInfo.getRegimeWithId(1);
		this.regimeSelectionCombo.addSelectionListener(this.regimeSelectionListener);

		updateRegimeDisplay();
	}

	/**
	 * Mirror of disableAllWidgets: recursively enables the control and its descendants, skipping
	 * any that are disposed.
	 */
	private void resetStateOfWidets(Control control) {
		if (control.isDisposed()) {
			return;
		}
		control.setEnabled(true);
		if (control instanceof Composite) {
			for (final Control childControl : ((Composite) control).getChildren()) {
				resetStateOfWidets(childControl);
			}
			return;
		}

	}

	/**
	 * Re-lays out the type area so a newly created period or rate control gets sized and
	 * positioned.
	 */
	private void updateLayouts() {
		this.typeSelectionComposite.update();
		this.typeSelectionComposite.layout(true);
	}

	/**
	 * Shows the selected regime's values. The verify listeners must be detached because setText
	 * carries no typed character, which both verifyText methods reject; the modify listeners are
	 * detached so the refresh neither writes back nor posts a modified event.
	 */
	protected void updateRegimeDisplay() {
		this.boundary.removeModifyListener(this.boundaryListener);
		this.boundary.removeVerifyListener(this.boundaryListener);
		this.binSize.removeModifyListener(this.binSizeListener);
		this.binSize.removeVerifyListener(this.binSizeListener);

		// The bin size is shown through Double.toString, so 2 appears as 2.0 and 0.5 as 0.5.
		this.binSize.setText(Double.toString(this.selection.getBinSize()));
		this.boundary.setText(Integer.toString(this.selection.getBoundary()));
		updateSamplingWidgets();
		this.boundary.addModifyListener(this.boundaryListener);
		this.boundary.addVerifyListener(this.boundaryListener);
		this.binSize.addModifyListener(this.binSizeListener);
		this.binSize.addVerifyListener(this.binSizeListener);
	}

	protected void updateSamplingWidgets() {
		if (samplingControl != null) {
			disposeControls(samplingControl);
		}
		// Periods above 1000 always get the period picker, and periods below 1000 get the rate
		// combo. Exactly 1000 gets the rate combo only when the instrument's rate selection flag
		// is on: 2000 gives the picker, 500 the combo, and 1000 the combo if the flag is set. The
		// checkbox is set to match the control created.
		if (selection.getSamplingPeriod() >= 1000L && (selection.getSamplingPeriod() != 1000L || !instrument.isUseRateSelection())) {
			createPeriodControl();
			samplingRateSelectionButton.setSelection(false);
		} else {
			createRateControl();
			samplingRateSelectionButton.setSelection(true);
		}
		updateLayouts();
	}

	private class BinSizeListener implements ModifyListener, VerifyListener {

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void modifyText(ModifyEvent event) {
			// An empty field or a lone point is skipped, since Double.parseDouble would throw on
			// either; the text is only committed once it parses, such as 1 or 1.5.
			if (RegimeSamplingComposite.this.binSize.getText() == null || RegimeSamplingComposite.this.binSize.getText().length() == 0 || ".".equals(RegimeSamplingComposite.this.binSize.getText())) {
				return;
			}
			RegimeSamplingComposite.this.selection.setBinSize(Double.parseDouble(RegimeSamplingComposite.this.binSize.getText()));
			EventManager.async(new ConfigurationModifiedEvent(this, RegimeSamplingComposite.this.instrument.getSerialID()));
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void verifyText(VerifyEvent event) {
			((Text) event.widget).removeModifyListener(this);
			// Typed input starts rejected and is accepted case by case. Only event.character is
			// checked, so any insert whose character is not a digit, point, backspace or delete
			// stays rejected.
			event.doit = false;
			char newchar = event.character;
			String string = ((Text) event.widget).getText();
			if (Character.isDigit(newchar)) {
				String newString = string.substring(0, event.start) + newchar + string.substring(event.end, string.length());
				event.doit = true;
				// A digit is refused if the result would have more than one fractional digit:
				// typing 5 after 1.2 would give 1.25 and is rejected.
				if (newString.contains(".") && newString.split("\\.", -1)[1].length() > 1) {
					event.doit = false;
				}
			}
			if (newchar == '\b' || newchar == SWT.DEL) {
				event.doit = true;
			}
			// A point is accepted only when none exists yet and at most one digit would follow it.
			// In 125, a point after the 1 gives 1.25 and is rejected, while a point at the end
			// gives 125. and is accepted.
			if (!string.contains(".") && newchar == '.') {
				String newString = string.substring(0, event.start) + newchar + string.substring(event.end, string.length());
				String[] parts = newString.split("\\.");
				if (parts.length == 2) {
					int length = parts[1].length();
					if (length <= 1) {
						event.doit = true;
					}
				} else {
					if (newString.indexOf('.') == 0) {
						if (newString.length() - 1 <= 1) {
							event.doit = true;
						}
					} else {
						event.doit = true;
					}
				}
			}
			((Text) event.widget).addModifyListener(this);

		}

	}

	private class BoundaryListener implements ModifyListener, VerifyListener {

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void modifyText(ModifyEvent event) {
			// An empty field is skipped; otherwise the digits are parsed as the regime's integer
			// boundary.
			if (RegimeSamplingComposite.this.boundary.getText() == null || RegimeSamplingComposite.this.boundary.getText().length() == 0) {
				return;
			}
			RegimeSamplingComposite.this.selection.setBoundary(Integer.parseInt(RegimeSamplingComposite.this.boundary.getText()));
			EventManager.async(new ConfigurationModifiedEvent(this, RegimeSamplingComposite.this.instrument.getSerialID()));
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void verifyText(VerifyEvent event) {
			((Text) event.widget).removeModifyListener(this);
			// Only digits, backspace and delete are accepted, so the boundary cannot be typed with
			// a sign or decimal point.
			event.doit = false;
			char newchar = event.character;
			String string = ((Text) event.widget).getText();
			if (Character.isDigit(newchar)) {
				event.doit = true;
			}
			if (newchar == '\b' || newchar == SWT.DEL) {
				event.doit = true;
			}
			((Text) event.widget).addModifyListener(this);

		}

	}

	private class CountListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// The combo holds the strings 1 through 3, so parseInt always gets a small integer.
			int regimeCount = Integer.parseInt(RegimeSamplingComposite.this.numberOfRegimesCombo.getText());
			RegimeSamplingComposite.this.schedule.updateCount(regimeCount);
			// After the count changes, the regime list is rebuilt, e.g. choosing 2 gives items 1
			// and 2, and regime 1 is selected and shown.
			updateSelectionCombo(regimeCount);
			EventManager.async(new ConfigurationModifiedEvent(this, RegimeSamplingComposite.this.instrument.getSerialID()));
		}

		private void updateSelectionCombo(int regimeCount) {
			RegimeSamplingComposite.this.regimeSelectionCombo.removeAll();
			for (int i = 0; i < regimeCount; i++) {
				RegimeSamplingComposite.this.regimeSelectionCombo.add(Integer.toString(i + 1));
			}
			RegimeSamplingComposite.this.regimeSelectionCombo.select(0);
			RegimeSamplingComposite.this.selection = RegimeSamplingComposite.this.instrument.getRegimesInformation().getRegimeWithId(1);
			updateRegimeDisplay();

		}

	}

	private class DirectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// The selected item's display text is passed to the regime information as the new
			// reference channel.
			RegimeSamplingComposite.this.instrument.getRegimesInformation().setRegimesChannel(RegimeSamplingComposite.this.channelCombo.getItem(RegimeSamplingComposite.this.channelCombo.getSelectionIndex()));
			EventManager.async(new ConfigurationModifiedEvent(this, RegimeSamplingComposite.this.instrument.getSerialID()));
		}

	}

	private class PeriodChangeListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent ev) {
			// Valid only while samplingControl is the period picker, which is the only control
			// this listener is attached to.
			final long samplingperiod = ((CDateTime) samplingControl).getSelection();
			selection.setSamplingPeriod(samplingperiod);
			EventManager.async(new ConfigurationModifiedEvent(this, RegimeSamplingComposite.this.instrument.getSerialID()));
		}

	}

	private class RegimeSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Combo indexes start at 0 and regime ids at 1, so index 1 selects regime 2.
			RegimeSamplingComposite.this.selection = RegimeSamplingComposite.this.instrument.getRegimesInformation().getRegimeWithId(RegimeSamplingComposite.this.regimeSelectionCombo.getSelectionIndex() + 1);
			updateRegimeDisplay();
			EventManager.async(new ConfigurationModifiedEvent(this, RegimeSamplingComposite.this.instrument.getSerialID()));
		}

	}

	private class SamplingRateSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// The flag is stored first, because updateSamplingWidgets reads it when the period is
			// exactly 1000.
			RegimeSamplingComposite.this.instrument.setUseRateSelection(RegimeSamplingComposite.this.samplingRateSelectionButton.getSelection());
			// The widgets are swapped only when the checkbox state disagrees with the control
			// currently shown.
			if (RegimeSamplingComposite.this.samplingRateSelectionButton.getSelection() && samplingControl instanceof CDateTime
					|| !RegimeSamplingComposite.this.samplingRateSelectionButton.getSelection() && samplingControl instanceof Combo) {
				// Ticking the box with a period of at least 1000 switches to the first supported
				// rate's period; unticking with a shorter period resets it to 1000, which with the
				// flag now off shows the period picker.
				if (selection.getSamplingPeriod() >= 1000L) {
					selection.setSamplingPeriod((long) instrument.getSupportedRates()[0].getPeriod());
				} else {
					selection.setSamplingPeriod(1000L);
				}
				updateSamplingWidgets();
			}
		}

	}

	private class SubSecondComboListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent ev) {
			final int samplingperiod = ((Combo) samplingControl).getSelectionIndex();
			// The selected index is used directly on getSupportedRates, whose order built the
			// combo, so index 0 stores the first supported rate's period.
			selection.setSamplingPeriod(((long) instrument.getSupportedRates()[samplingperiod].getPeriod()));
			EventManager.async(new ConfigurationModifiedEvent(this, RegimeSamplingComposite.this.instrument.getSerialID()));
		}

	}

}
