/*
 * Holds a sampling period in milliseconds, entered either through a date-time control with a
 * minimum of 1000 or through a read-only combo of the supported periods. A check button switches
 * between the two modes. Only one of the two controls exists at a time: switching disposes the
 * current one and creates the other inside periodComp. samplingPeriod and useRate hold the current
 * choice, and user edits and clamping are reported as SWT.Modify events on this composite, which
 * owners answer by reading getSelection and isUseRate. select, setUseRate and revert all rebuild
 * through populate.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

//Lets the user pick a sampling period, either as a duration of whole seconds
//or as one of the supported sub-second rates
public class DirectionalSamplingPeriodComposite extends Composite
{
	
	private class PeriodChangeListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent ev)
		{
			long duration = ((CDateTime) samplingControl).getSelection();
			
			// Integer division drops the sub-second part, so 2500 becomes 2000.
			duration = (duration / 1000) * 1000; // CDateTime returns
													// milliseconds,
													// truncate to
													// whole seconds
			samplingPeriod = duration;
			DirectionalSamplingPeriodComposite.this.notifyListeners(SWT.Modify, new Event());
		}
	}
	
	private class SamplingRateSelectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// The control is swapped only when its type does not match the new mode, so a repeated
			// click rebuilds nothing. Creating the new control may clamp samplingPeriod and fire
			// its own Modify event before the one fired here.
			useRate = samplingRateSelectionButton.getSelection();
			
			if (useRate)
			{
				if (samplingControl instanceof CDateTime)
				{
					disposeControls(samplingControl);
					
					createRateControl();
					updateLayouts();
				}
			}
			else
			{
				if (samplingControl instanceof Combo)
				{
					disposeControls(samplingControl);
					createPeriodControl();
					updateLayouts();
				}
			}
			samplingControl.requestLayout();
			DirectionalSamplingPeriodComposite.this.notifyListeners(SWT.Modify, new Event());
		}
	}
	
	private class SubSecondComboListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent ev)
		{
			// The index maps into supportedPeriods because the combo items are built from that
			// array in the same order.
			samplingPeriod = supportedPeriods[
			                          ((Combo) samplingControl).getSelectionIndex()
					].getPeriod();
			
			DirectionalSamplingPeriodComposite.this.notifyListeners(SWT.Modify, new Event());
		}
		
	}

	private final static String RATE_RADIO_LABEL = Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL;
	
	/**
	 * Copied in the constructor, and its order defines the combo item order. It must be non-empty,
	 * since createRateControl falls back to element 0.
	 */
	private final SubSecondPeriod[] supportedPeriods;
	
	private final int style;
	
	private Composite mainComposite;
	
	private Composite periodComp;
	
	private Button samplingRateSelectionButton;
	
	private Control samplingControl;
	
	private final SamplingRateSelectionListener samplingRateSelectionListener = new SamplingRateSelectionListener();
	
	private final PeriodChangeListener periodChangeListener = new PeriodChangeListener();
	
	private final SubSecondComboListener subSecondComboListener = new SubSecondComboListener();
	
	/**
	 * Current period in milliseconds. It is 0 until set, which makes the first populate build the
	 * rate combo.
	 */
	private long samplingPeriod = 0;
	
	private boolean useRate = false;
	
	public DirectionalSamplingPeriodComposite(Composite parent, int style, SubSecondPeriod[] supportedPeriods)
	{
		super(parent, style);
		
		GridLayout mainCompositeGL = new GridLayout();
		mainCompositeGL.numColumns = 1;
		mainCompositeGL.makeColumnsEqualWidth = false;
		mainCompositeGL.marginHeight = 0;
		mainCompositeGL.marginWidth = 0;
		setLayout(mainCompositeGL);
		
		GridData mainCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		setLayoutData(mainCompositeGD);
		
		this.style = style;
		this.supportedPeriods = supportedPeriods.clone();
		
		// Field initialisers have already run, so buildControls sees samplingPeriod 0 and useRate
		// false.
		buildControls();
	}
	
	private void buildControls()
	{
		mainComposite = CompositeBuilder.getBuilder(this)
								.withStyle(style).withGL(new GridLayout(2, false)).withMarginHeight(0)
								.withMarginWidth(0)
								.withGD(new GridData(SWT.LEFT, SWT.FILL, true, false))
								.withBackground(null).build();

		samplingRateSelectionButton = CheckButtonBuilder.getBuilder(mainComposite)
								.withText(RATE_RADIO_LABEL)
								.withSelectionListener(samplingRateSelectionListener)
								.build();
		
		periodComp = CompositeBuilder.getBuilder(mainComposite).withStyle(style)
						.withGL(new GridLayout(1, false)).withMarginHeight(0)
						.withMarginWidth(0)
						.withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
						.withWidthHint(100)
						.withHeightHint(25)
						.withBackground(null)
						.build();
		
		populate();
		
	}
	
	private void createPeriodControl()
	{
		CDateTime samplingPeriodControl = new CDateTime(periodComp, 67108865);
		samplingPeriodControl.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		
		// Periods below one second are raised to 1000 for this control, and listeners are told of
		// the change.
		if (samplingPeriod < 1000)
		{
			samplingPeriod = 1000;
			this.notifyListeners(SWT.Modify, new Event());
		}
		
		samplingPeriodControl.setSelection(samplingPeriod);
		samplingPeriodControl.setMinimum(1000L);
		samplingPeriodControl.addSelectionListener(periodChangeListener);
		samplingControl = samplingPeriodControl;
	}
	
	private void createRateControl()
	{
		String[] supportedPeriodsStrings = Arrays.stream(supportedPeriods).map(SubSecondPeriod::getName).
				collect( Collectors.toList()).toArray( size -> new String[size]);
		Combo subSecondSamplingCombo = ComboBuilder.getBuilder(periodComp)
				.withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
				.withGD(new GridData(SWT.LEFT, SWT.FILL, false, false))
				.withItems(supportedPeriodsStrings)
				.withSelectionListener(subSecondComboListener)
				.build();
		
		// Periods above one second are lowered to 1000 before the list is searched.
		if(samplingPeriod > 1000)
		{
			samplingPeriod = 1000;
			this.notifyListeners(SWT.Modify, new Event());
		}
		
		for (SubSecondPeriod period : supportedPeriods)
		{
			if (period.getPeriod() == samplingPeriod)
			{
				subSecondSamplingCombo.select(subSecondSamplingCombo.indexOf(period.getName()));
				break;
			}
		}
		// With no exact match, the first entry is selected and its period is taken; at
		// construction, 0 becomes supportedPeriods[0]'s period.
		if(subSecondSamplingCombo.getSelectionIndex() < 0)
		{
			subSecondSamplingCombo.select(0);
			samplingPeriod = supportedPeriods[0].getPeriod();
		}
		samplingControl = subSecondSamplingCombo;
	}
	
	private void disposeControls(Control control)
	{
		if    (control == null || 
				control.isDisposed()
			)
		{
			return;
		}
		if (control instanceof Composite)
		{
			for (Control child : ((Composite) control).getChildren())
				disposeControls(child);
		}
		control.dispose();
	}
	
	public long getSelection()
	{
		return samplingPeriod;
	}
	
	public boolean isUseRate()
	{
		return useRate;
	}
	
	private void populate()
	{		
		disposeControls( samplingControl );

		// Examples: 500 gives the combo, and 1000 gives the combo only if useRate was already
		// true. 5000 gives the date-time control and clears useRate, so setUseRate(true) has no
		// lasting effect on a period above one second.
		if(samplingPeriod < 1000 || (samplingPeriod == 1000 && isUseRate()))
		{
			useRate = true;
			createRateControl();
			samplingRateSelectionButton.setSelection(true);
		}
		else
		{
			useRate = false;
			createPeriodControl();
			samplingRateSelectionButton.setSelection(false);
		}
		
		updateLayouts();
	}
	
	public void revert()
	{
		disposeControls(samplingControl);
		populate();
		updateLayouts();
	}
	
	/**
	 * Rebuilds the control for the new value; a value outside that control's range is clamped and
	 * reported as a Modify event.
	 */
	public void select(long value)
	{
		samplingPeriod = value;
		
		populate();

	}
	
	/**
	 * The superclass is not called, so only the check button and the current period control change
	 * state.
	 */
	@Override
	public void setEnabled( boolean enable )
	{
		if (samplingRateSelectionButton != null)
			samplingRateSelectionButton.setEnabled(enable);
		samplingControl.setEnabled(enable);
	}

	public void setUseRate(boolean useRate)
	{
		this.useRate = useRate;
		populate();
	}
	
	/**
	 * Lays out the inner composites and then the ancestor four levels up, so this composite must
	 * sit at least four levels deep. Swapping controls can change its size, so the surrounding
	 * rows are laid out too.
	 */
	private void updateLayouts()
	{
		periodComp.update();
		periodComp.layout(true);
		mainComposite.update();
		mainComposite.layout(true);
		getParent().getParent().getParent().getParent().update();
		getParent().getParent().getParent().getParent().layout(true);
		getParent().requestLayout();
		getParent().getParent().requestLayout();
	}
}
