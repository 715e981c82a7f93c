/*
 * Builds the logging-speed row of a UV logger page: a label and a pair of "30s"/"60s" radio
 * buttons that read and write the instrument's logging sampling period. The constructor builds the
 * widgets, then registers for instrument property changes. Each change schedules updateState on
 * the display thread, which enables the whole row only while the UV antifouling parameters report
 * low-power PWM. revert rebuilds the radios from the instrument's current period, and dispose
 * unregisters before tearing the widget tree down.
 */
package com.jalrivio.ruskin.ui.pages.logger3.uv;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.pages.logger3.ContinuousSamplingComposite;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * UVContinuousSamplingComposite, basic logging section managing the sampling
 *         speed selection
 * 
 * @see ISamplingControl
 * @see IPropertyChangeListener
 */
public class UVContinuousSamplingComposite implements ISamplingControl, IPropertyChangeListener
{
	private static final Logger LOG = Logger.getLogger(ContinuousSamplingComposite.class);
	private static final String SPEED_LABEL = Messages.ContinuousSamplingComposite_SPEED_LABEL;
	
	private final ClientL2Model instrument;
	
	private final int style;
	private final Composite parent;
	private Composite mainComposite, periodComp;
	
	private Button sampling30sButton;
	private Button sampling60sButton;
	
	/**
	 * One listener instance is shared by both radio buttons, and it is re-attached whenever revert
	 * recreates them.
	 */
	private final SamplingPeriodListener samplingPeriodListener = new SamplingPeriodListener();
	/**
	 * Set by dispose so that an updateState call already queued through asyncExec returns without
	 * touching disposed widgets.
	 */
	private boolean isDisposed = false;
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param style
	 * @param instrument
	 */
	public UVContinuousSamplingComposite(Composite parent, int style, ClientL2Model instrument)
	{
		this.parent = parent;
		this.style = style;
		this.instrument = instrument;
		buildControls();
		// Registered only after buildControls, so any change event that arrives finds
		// mainComposite and both buttons already created.
		instrument.addPropertyChangeListener(this);
	}
	
	/**
	 * Building controls
	 */
	private void buildControls()
	{
		mainComposite = CompositeBuilder.getBuilder(parent)
				.withStyle(style)
				.withGL(new GridLayout(2, false))
				.withMarginHeight(0).withMarginWidth(0)
				.withGD(new GridData(SWT.FILL, SWT.TOP, false, false))
				.build();
		
		LabelBuilder.getBuilder(mainComposite)
				.withText(String.format("%s:", SPEED_LABEL))
				.build();
		
		periodComp = CompositeBuilder.getBuilder(mainComposite)
				.withStyle(style)
				.withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
				.withGL(new GridLayout(2, false))
				.withMarginHeight(0).withMarginWidth(0).withHorizontalSpacing(1)
				.build();
		
		populate();
	}
	
	/**
	 * The row is editable only in low-power PWM mode; in any other mode every control in
	 * mainComposite, the label included, is disabled.
	 */
	private boolean canEnableWidgets()
	{
		return instrument.getUVAntifoulingParameters().isLowPowerPWM();
	}
	
	/**
	 * Creating "30s" and "60s" radio-buttons
	 */
	private void createRadioControls()
	{
		sampling30sButton = RBRButton.getRadio(periodComp, "30s", "", samplingPeriodListener);
		sampling60sButton = RBRButton.getRadio(periodComp, "60s", "", samplingPeriodListener);
		
		// 30s is kept only when both conditions hold. For example, a stored period of 30000 with
		// low-power PWM off falls to the else branch, which shows 60s.
		if (instrument.getLoggingSamplingPeriod() == 30000L && instrument.getUVAntifoulingParameters().isLowPowerPWM())
		{
			sampling30sButton.setSelection(true);
		}
		else
		{
			sampling60sButton.setSelection(true);
			// Writes the 60s choice back, so any stored period other than an accepted 30000 is
			// replaced with 60000 on the instrument whenever the radios are built.
			instrument.setLoggingSamplingPeriod(60000L);
		}
	}
	
	@Override
	public void dispose()
	{
		// Unregister and set the flag before disposing widgets, so a property change during
		// teardown cannot reach controls that are being destroyed.
		instrument.removePropertyChangeListener(this);
		isDisposed = true;
		disposeControls(mainComposite);
	}
	
	/**
	 * Disposes children depth-first before their parent. A null or already disposed control is
	 * skipped, so calling this again is harmless.
	 */
	private void disposeControls(Control control)
	{
		if (control == null || control.isDisposed())
		{
			return;
		}
		
		if (control instanceof Composite)
		{
			for (Control child : ((Composite) control).getChildren())
			{
				disposeControls(child);
			}
		}
		
		control.dispose();
	}
	
	private void enableControls(Control control, boolean enabled)
	{
		if (control == null || control.isDisposed())
		{
			return;
		}
		
		if (control instanceof Composite)
		{
			for (Control child : ((Composite) control).getChildren())
			{
				enableControls(child, enabled);
			}
		}
		
		control.setEnabled(enabled);
	}
	
	/**
	 * @return mainComposite
	 */
	public Composite getMainComposite()
	{
		return mainComposite;
	}
	
	private void populate()
	{
		createRadioControls();
		updateState();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// The update is queued rather than run here, so it executes later on the display thread;
		// the guard in updateState covers a dispose that happens in the meantime.
		Display.getDefault().asyncExec(this::updateState);
	}
	
	@Override
	public void revert()
	{
		// Only the two radios are destroyed; the label and periodComp stay. populate then
		// recreates the radios from the instrument's stored period, and the relayout places the
		// new buttons.
		disposeControls(sampling30sButton);
		disposeControls(sampling60sButton);
		populate();
		updateLayouts();
	}
	
	private void updateLayouts()
	{
		mainComposite.update();
		mainComposite.layout();
		parent.update();
		parent.layout();
		parent.requestLayout();
	}
	
	@Override
	public void updateState()
	{
		// Returns without action once the display, this composite or its parent is gone, which can
		// happen when a queued asyncExec runs late.
		if (Display.getDefault().isDisposed() || isDisposed || parent.isDisposed())
		{
			return;
		}
		final boolean enable = canEnableWidgets();
		
		enableControls(mainComposite, enable);
		
		parent.layout();
		parent.getParent().layout();
	}
	
	private class SamplingPeriodListener extends SelectionAdapter
	{    
		@Override
	    public void widgetSelected(SelectionEvent arg0)
	    {
			// Radio buttons can fire for the button being deselected as well as for the one being
			// selected. Both events read the 30s button, so they write the same value: picking 60s
			// deselects 30s and stores 60000.
			instrument.setLoggingSamplingPeriod(sampling30sButton.getSelection() ? 30000 : 60000);
	    }
	}
}
