/*
 * Lets the user set a regime's sampling period either as a whole-second period in a CDateTime or
 * as a sub-second rate picked from a Combo, and writes each choice straight into the
 * RegimeConfiguration passed in. Construction lays out the radio buttons and containers, then
 * populate picks the control from the stored period: below 1000 with fast sampling gives the rate
 * combo, anything else the period control. Switching radios disposes the one shared
 * samplingControl and builds the other kind in periodComp, and every listener casts that field to
 * the type it expects. Building either control can rewrite the regime's period to fit its mode,
 * and revert rebuilds from whatever period the regime now holds.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Allow the user to select between a sampling period of less than or more than
 * 1 second.
 */

public class RegimeSamplingPeriodComposite extends Composite {	
	
	private static final String PERIOD_RADIO_LABEL = Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL;
	private static final String RATE_RADIO_LABEL = Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL;
	
	/**
	 * Read by populate and both create methods and written by every change listener, so edits
	 * reach the caller's configuration object at once.
	 */
	private final RegimeConfiguration regime;
	/**
	 * Unboxed in buildControls and populate, so it must not be null.
	 */
	private final Boolean hasFastSampling;
	/**
	 * Passed to SubSecondPeriod.getUserRates wherever the rate list is needed; the combo's item
	 * order and the index lookups in createRateControl and SubSecondComboListener assume each call
	 * returns the same rates in the same order.
	 */
	private final Integer samplingRatelimit;

	private final int style;
	private Composite mainComposite;
	private Composite periodComp;
	private Composite samplingComp;
	private Composite typeSelectionComposite;
	private Button samplingPeriodSelectionButton;
	private Button samplingRateSelectionButton;
	/**
	 * Holds either a CDateTime or a Combo inside periodComp; the radio listeners check its type to
	 * tell which mode is showing, and it is replaced on every switch.
	 */
	private Control samplingControl;

	/**
	 * Each listener is created once and added to each new control, so rebuilding the control does
	 * not create new listener objects.
	 */
	private final SamplingPeriodSelectionListener samplingPeriodSelectionListener = new SamplingPeriodSelectionListener();
	private final SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
	private final PeriodChangeListener periodChangeListener = new PeriodChangeListener();
	private final SubSecondComboListener subSecondComboListener = new SubSecondComboListener();

	public RegimeSamplingPeriodComposite(Composite parent, int style, RegimeConfiguration regime,
			Boolean hasFastSampling, Integer limit) {

		super(parent, style);

		final GridLayout mainCompositeGL = new GridLayout();
        mainCompositeGL.numColumns = 1;
        mainCompositeGL.makeColumnsEqualWidth = false;
        mainCompositeGL.marginHeight = 0;
        mainCompositeGL.marginWidth = 0;
        setLayout(mainCompositeGL);
        
        final GridData mainCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        this.setLayoutData(mainCompositeGD);
        
        // Stored before buildControls runs, because the child composites are created with this
        // style.
        this.style = style;
		
		this.regime = regime;
		this.hasFastSampling = hasFastSampling;
		this.samplingRatelimit = limit;
		
		// Must come after the fields above are set, since buildControls ends in populate, which
		// reads regime and hasFastSampling.
		buildControls();
	}

	/**
	 * Builds a three-column row holding the radio buttons, then samplingComp with periodComp
	 * inside it; periodComp is the only parent the period or rate control is ever created in,
	 * which is why updateLayouts starts there.
	 */
	private void buildControls() {
		
		mainComposite = new Composite(this, style);
		
		final GridLayout mainCompositeGL = new GridLayout();
        mainCompositeGL.numColumns = 3;
        mainCompositeGL.makeColumnsEqualWidth = false;
        mainCompositeGL.marginHeight = 0;
        mainCompositeGL.marginWidth = 0;
        mainComposite.setLayout(mainCompositeGL);
        
        final GridData mainCompositeGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        mainComposite.setLayoutData(mainCompositeGD);
        mainComposite.setBackground(null);
        
        typeSelectionComposite = new Composite(mainComposite, style);
        
        final GridLayout typeSelectionCompositeGL = new GridLayout();
        typeSelectionCompositeGL.numColumns = 2;
        typeSelectionCompositeGL.makeColumnsEqualWidth = false;
        typeSelectionCompositeGL.marginHeight = 0;
        typeSelectionCompositeGL.marginWidth = 0;
        typeSelectionComposite.setLayout(typeSelectionCompositeGL);
        
        final GridData typeSelectionCompositeGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        typeSelectionComposite.setLayoutData(typeSelectionCompositeGD);        
        typeSelectionComposite.setBackground(null);
        
        samplingPeriodSelectionButton = ButtonFactory.getRadioButton(typeSelectionComposite, PERIOD_RADIO_LABEL, samplingPeriodSelectionListener);        
        // Default selection only; populate resets both radios to match the control it creates.
        samplingPeriodSelectionButton.setSelection(true);
        
        // Without fast sampling the rate radio is never created and samplingRateSelectionButton
        // stays null, which populate and setEnabled check for.
        if (hasFastSampling) {
	         samplingRateSelectionButton = ButtonFactory.getRadioButton(typeSelectionComposite, RATE_RADIO_LABEL, samplingRateSelectionListener);        
	         samplingRateSelectionButton.setEnabled(hasFastSampling);
	         
        }
        
        samplingComp = new Composite(mainComposite, style);
        samplingComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        final GridLayout samplingCompGL = new GridLayout(1,false);
        samplingCompGL.marginWidth = 0;
        samplingCompGL.horizontalSpacing = 1;
        samplingCompGL.marginHeight = 0;
		samplingComp.setLayout(samplingCompGL);
        
        periodComp = new Composite(samplingComp, style);
        
        final GridLayout periodCompGL = new GridLayout();
        periodCompGL.numColumns = 1;
        periodCompGL.makeColumnsEqualWidth = false;
        periodCompGL.marginWidth = 0;
        periodCompGL.marginRight = 3;
        periodCompGL.marginHeight = 0;
        periodComp.setLayout(periodCompGL);
        
        final GridData periodCompGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
        periodComp.setLayoutData(periodCompGD);
        periodComp.setBackground(null);
		
		populate();
	}
	
	
	/**
	 * Below 1000 the period is clamped to 1000 in both the control and the regime, so moving from
	 * rate mode with 250 stored leaves 1000 in the regime; 1000 or more is shown unchanged.
	 */
	private void createPeriodControl() {		
		
		final CDateTime samplingPeriodControl = new CDateTime(periodComp, 67108865);
		samplingPeriodControl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Unboxed in the comparison below, so the regime must already hold a non-null period.
		final Long loggingSamplingPeriod = regime.getSamplingPeriod();
		
		if (loggingSamplingPeriod < 1000) {
			samplingPeriodControl.setSelection(new Long(1000));
			regime.setSamplingPeriod(new Long(1000));
		}else {
			samplingPeriodControl.setSelection(loggingSamplingPeriod);
		}
		
		samplingPeriodControl.addSelectionListener(periodChangeListener);
		samplingControl = samplingPeriodControl;
	}
	
	/**
	 * Fills the combo with the rate names; a stored period below 1000 selects the entry with that
	 * exact period, while anything else selects the first rate and writes its period back, so 5000
	 * becomes the period of rate 0.
	 */
	private void createRateControl() {
		
		final Combo subSecondSamplingCombo = new Combo(periodComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		subSecondSamplingCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		for (SubSecondPeriod period : SubSecondPeriod.getUserRates(samplingRatelimit)) {
			subSecondSamplingCombo.add(period.getName());
		}		
		
		final long loggingSamplingPeriod = regime.getSamplingPeriod();

		if (loggingSamplingPeriod < 1000) {
			for (SubSecondPeriod period : SubSecondPeriod.getUserRates(samplingRatelimit)) {
				// Exact match only; if no rate equals the stored period the combo is left with no
				// selection and the regime is left unchanged.
				if (period.getPeriod() == loggingSamplingPeriod) {
					subSecondSamplingCombo.select(subSecondSamplingCombo.indexOf(period.getName()));
					break;
				}
			}
		} else {
			subSecondSamplingCombo.select(0);
			regime.setSamplingPeriod((long) (SubSecondPeriod.getUserRates(samplingRatelimit)[subSecondSamplingCombo.getSelectionIndex()].getPeriod()));
		}
		
		subSecondSamplingCombo.addSelectionListener(subSecondComboListener);
		samplingControl = subSecondSamplingCombo;
	}	

	
	/**
	 * SWT sends selection events to the radio being deselected as well, so the getSelection test
	 * keeps only the newly chosen button, and the Combo test skips rebuilding when the period
	 * control is already showing.
	 */
	private class SamplingPeriodSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {	
			if(samplingPeriodSelectionButton.getSelection() && (samplingControl) != null && (samplingControl instanceof Combo)) {					
				disposeControls(samplingControl);
				createPeriodControl();
				updateLayouts();
			}
		}
	}
	
	private class SamplingRateSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			if(samplingRateSelectionButton.getSelection() && (samplingControl) != null && (samplingControl instanceof CDateTime)) {					
				disposeControls(samplingControl);
				createRateControl();
				updateLayouts();
			}
		}		
	}
	
	/**
	 * Cuts the chosen period down to a whole multiple of 1000, so 2750 is stored as 2000.
	 */
	private class PeriodChangeListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent ev) {			
			long samplingperiod = ((CDateTime)samplingControl).getSelection();
			samplingperiod = (samplingperiod/1000)*1000;
			regime.setSamplingPeriod(samplingperiod);			
		}
	}
	
	/**
	 * Maps the selected combo index back through getUserRates, which relies on the combo items
	 * having been added in that same order.
	 */
	private class SubSecondComboListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent ev) {
			regime.setSamplingPeriod((long) SubSecondPeriod.getUserRates(samplingRatelimit)[((Combo)samplingControl).getSelectionIndex()].getPeriod());			
		}
	}
	
	/**
	 * Disposes children depth-first before the control itself; a null or already disposed control
	 * is ignored.
	 */
	private void disposeControls(Control control) {
		if((control == null) || (control.isDisposed())) {
			return;
		}
		
		if(control instanceof Composite) {
			Composite controlAsComposite = (Composite)control;
			for(Control child : controlAsComposite.getChildren()) {
				disposeControls(child);
			}
		}
		
		control.dispose();
	}
	
	/**
	 * Sets both radios as well as creating the control, because revert calls this after the user
	 * may have switched modes.
	 */
	private void populate() {
		
		final Long loggingSamplingPeriod = regime.getSamplingPeriod();
		
		if (loggingSamplingPeriod < 1000 && hasFastSampling) {
			createRateControl();			
			samplingPeriodSelectionButton.setSelection(false);
			if (samplingRateSelectionButton != null) {
				samplingRateSelectionButton.setSelection(true);
			}
		} else {
			createPeriodControl();
			samplingPeriodSelectionButton.setSelection(true);
			if (samplingRateSelectionButton != null) {
				samplingRateSelectionButton.setSelection(false);
			}
		}
	}
	
	/**
	 * The old control must be disposed before populate creates the new one in periodComp,
	 * otherwise both would be laid out side by side.
	 */
	public void revert() {
		disposeControls(samplingControl);
		populate();		
		updateLayouts();
	}
	
	/**
	 * samplingControl is always set by the time this can be called, because populate creates a
	 * control on either branch during construction.
	 */
	@Override
	public void setEnabled(boolean enable) {		
		
		if (samplingPeriodSelectionButton != null) {
			samplingPeriodSelectionButton.setEnabled(enable);
		}
		if (samplingRateSelectionButton != null) {
			samplingRateSelectionButton.setEnabled(enable);
		}
		
		samplingControl.setEnabled(enable);		
	}
	
	/**
	 * Lays out from the innermost composite outward so each level sees its child's new size, then
	 * refreshes the ancestor four levels up, so this composite must sit at least that deep.
	 */
	private void updateLayouts() {
		periodComp.update();
		periodComp.layout(true);
		samplingComp.update();
		samplingComp.layout(true);
		mainComposite.update();
		mainComposite.layout(true);		
		getParent().getParent().getParent().getParent().update();
		getParent().getParent().getParent().getParent().layout(true);
	}
}
