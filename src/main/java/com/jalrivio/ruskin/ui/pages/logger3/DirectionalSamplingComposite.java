/*
 * Builds the directional sampling settings panel for an instrument model and keeps it in step with
 * that model. The panel holds a threshold field, a direction combo, fast and slow period pickers
 * and a warning label. Widget listeners write each edit straight into the model's directional
 * sampling information and pass that same object back through the model's setter. populate copies
 * the model into the widgets with the writing listeners detached, so reloading does not echo back
 * into the model. Model property changes only re-run updateState, which enables or disables every
 * control under the parent composite depending on whether the instrument is busy.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Widgets are built and filled before this object registers for model changes; dispose undoes the
 * registration and destroys the widget tree.
 */
public class DirectionalSamplingComposite implements ISamplingControl, IPropertyChangeListener
{

	private final static Logger LOG = Logger.getLogger(DirectionalSamplingComposite.class);
	
	/**
	 * Maps the combo's selection index back to a Direction by position. This holds because both
	 * the constructor and populate add the items in Direction.values() order.
	 */
	private class DirectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			instrument.getDirectionalSamplingInformation().setDirection(Direction.values()[directionCombo.getSelectionIndex()]);
			instrument.setDirectionalSamplingInformation(instrument.getDirectionalSamplingInformation());
		}
	}
	
	/**
	 * Handles the single threshold field: verifyText filters keystrokes before they land, and
	 * modifyText parses the resulting text into the model.
	 */
	public class ThresholdTextBoxListener implements ModifyListener, VerifyListener
	{
		@Override
		public void modifyText(ModifyEvent event)
		{
			try
			{
				// Text that is not yet a full number, such as an empty field or a lone ".", throws
				// here. The error is then logged and the model keeps its previous thresholds.
				double value = Double.parseDouble(fastThresholdText.getText());
				instrument.getDirectionalSamplingInformation().setFastThreshold( value );
				
				//Always update these values to be the same
				instrument.getDirectionalSamplingInformation().setSlowThreshold(value);
				instrument.setDirectionalSamplingInformation(instrument.getDirectionalSamplingInformation());
			}
			catch (NumberFormatException e)
			{
				LOG.error(e.getMessage());
			}
		}
		
		/**
		 * Starts from rejection, and only the later checks can set doit back to true. The modify
		 * listener is detached while deciding and re-attached at the end, so it stays registered
		 * afterwards.
		 */
		@Override
		public void verifyText(VerifyEvent event)
		{
			((Text) event.widget).removeModifyListener(this);
			
			event.doit = false; // Reject by default, only the cases below are allowed
			char typedChar = event.character;
			// Text before the edit; event.start is the position where the typed character would be
			// inserted.
			String text = ((Text) event.widget).getText();
			
			if (Character.isDigit(typedChar))
			{
				
				if ((text.contains(".")) && (event.start > text.indexOf('.'))) // A decimal point
					// exists and the position being modified is after it
				{
					// Example: with "2." and the insert position at 2, the difference is 1 and the
					// digit is accepted. With "2.5" and the position at 3, it is 2 and the digit
					// is rejected.
					if (event.start - text.indexOf('.') == 1) // Only the position
						// directly after the decimal point
						event.doit = true; // Allow the digit 
				}
				
				else
					// No decimal point, or the position being modified is before it
					event.doit = true; // Allow the digit 
			}
			if (typedChar == '.')
			{
				// A second decimal point is refused because an existing one is already found in
				// the text.
				if (!text.contains("."))
				{
					event.doit = true; // Allow the decimal point
				}
			}
			
			if ((typedChar == SWT.BS) || (typedChar == SWT.DEL))
				event.doit = true; // Allow the function of backspace and del
			
			((Text) event.widget).addModifyListener(this);
		}
	}
	
	public class ThresholdTextBoxFocusListener implements FocusListener 
    {
		@Override
        public void focusGained(FocusEvent e) 
        {
	        //Don't need to do anything when focused
        }

		@Override
        public void focusLost(FocusEvent e) 
        {
			// Only an emptied threshold field is restored on focus loss; any other text is left as
			// typed.
			if(e.widget.equals(fastThresholdText) && (fastThresholdText.getText().length() == 0))
			{
				//Empty field - replace with what's actually in the model
				fastThresholdText.removeModifyListener(thresholdTextBoxListener);
				// Both listeners are detached so that setText neither passes through the key
				// filter nor writes the restored value back into the model.
				fastThresholdText.removeVerifyListener(thresholdTextBoxListener);
				
				fastThresholdText.setText( String.valueOf(instrument.getDirectionalSamplingInformation().getFastThreshold()));
				
				fastThresholdText.addModifyListener(thresholdTextBoxListener);
				fastThresholdText.addVerifyListener(thresholdTextBoxListener);
			}
        }
    }
	
	private final static String THRESHOLD_LABEL = Messages.DirectionalSamplingComposite_THRESHOLD_LABEL;
	
	private final static String SLOW_SPEED_LABEL = Messages.DirectionalSamplingComposite_SLOW_SAMPLING_SPEED_LABEL;
	
	private final static String FAST_DIRECTION_LABEL = Messages.DirectionalSamplingComposite_FAST_SAMPLING_DIRECTION_LABEL;
	
	private final static String FAST_SPEED_LABEL = Messages.DirectionalSamplingComposite_FAST_SAMPLING_SPEED_LABEL;
	
	private final Composite parent;
	
	private Composite mainComposite;
	
	private final ClientL2Model instrument;
	
	private final int style;
	
	private Combo directionCombo;
	
	private DirectionalSamplingPeriodComposite fastSamplingComposite;
	
	private DirectionalSamplingPeriodComposite slowSamplingComposite;
	
	private Text fastThresholdText;
	
	private final SelectionAdapter directionListener = new DirectionListener();
	
	private final ThresholdTextBoxListener thresholdTextBoxListener = new ThresholdTextBoxListener();
	
	private final ThresholdTextBoxFocusListener thresholdTextBoxFocusListener = new ThresholdTextBoxFocusListener();
	
	public DirectionalSamplingComposite(Composite parent, int style, ClientL2Model instrument)
	{
		this.parent = parent;
		this.style = style;
		this.instrument = instrument;
		
		buildControls();
		instrument.addPropertyChangeListener(this);
	}
	
	private void buildControls()
	{
		mainComposite = CompositeBuilder.getBuilder(this.parent)
						.withGD(new GridData(SWT.LEFT, SWT.TOP, false, true))
						.withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0)
						.withBackground(null).build();
		
		// The call order fixes the vertical order in the one-column layout: threshold row, then
		// the period group, then the warning.
		createThresholdingComposite(mainComposite);
		
		createPeriodGroup(mainComposite);
		
		createWarningMessage(mainComposite);
		
		// Runs only after every widget exists, since it writes into each of them.
		populate();
		
	}
	
	private void createPeriodGroup(Composite parent)
	{
		Composite regimeComposite = CompositeBuilder.getBuilder(parent)
										.withGD(new GridData(SWT.FILL, SWT.TOP, false, false))
										.withGL(new GridLayout()).withNumColumns(1).withColumnsEqualWidth(false)
										.withMarginHeight(0).withMarginWidth(0)
										.build();
		
		createSamplingWidgets(regimeComposite);
	}
	
	private void createSamplingWidgets(Composite parent)
	{
		Composite fastGroup = CompositeBuilder.getBuilder(parent)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
				.withGL(new GridLayout(2, false)).withVerticalSpacing(2)
				.withMarginHeight(0).withMarginWidth(0).build();
		
		LabelBuilder.getBuilder(fastGroup).withText(FAST_DIRECTION_LABEL).build();
		directionCombo = ComboBuilder.getBuilder(fastGroup)
							.withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
							.withSelectionListener(directionListener)
							.build();
		
		// Items go in Direction.values() order, so index i is Direction.values()[i].
		// getItemCount() - 1 is the index of the item just added.
		for (Direction direction : Direction.values())
		{
			directionCombo.add(direction.getName());
			if (instrument.getDirectionalSamplingInformation().getDirection().equals(direction))
				directionCombo.select(directionCombo.getItemCount() - 1);
		}
		// If the model's direction matched none of the values, the first item is shown without
		// changing the model.
		if (directionCombo.getSelectionIndex() == -1)
			directionCombo.select(0);
		
		LabelBuilder.getBuilder(fastGroup).withText(FAST_SPEED_LABEL).build();
		fastSamplingComposite = new DirectionalSamplingPeriodComposite(fastGroup, this.style,
				instrument.getSupportedRates());
		fastSamplingComposite.select(instrument.getDirectionalSamplingInformation().getFastPeriod());
		// Any change in the fast picker writes its period and its rate-or-duration choice into the
		// model. The picker also raises this event itself when it clamps a value.
		fastSamplingComposite.addListener(SWT.Modify, (SafeSwtEventListener) event -> {
			instrument.getDirectionalSamplingInformation().setFastPeriod(fastSamplingComposite.getSelection());
			instrument.setDirectionalSamplingInformation(instrument.getDirectionalSamplingInformation());
			instrument.setUseRateSelection(fastSamplingComposite.isUseRate());
		});
		//All the groups use the same model, and therefore the same setting. Set them when initialised and they'll always
		//be 'correct' when updated
		fastSamplingComposite.setUseRate(instrument.isUseRateSelection());
		
		LabelBuilder.getBuilder(fastGroup).withText(SLOW_SPEED_LABEL).build();
		slowSamplingComposite = new DirectionalSamplingPeriodComposite(fastGroup, this.style,
				instrument.getSupportedRates());
		slowSamplingComposite.select(instrument.getDirectionalSamplingInformation().getSlowPeriod());
		// Mirrors the fast picker but writes the slow period. Both pickers write the same shared
		// use-rate flag, so whichever changed last sets it.
		slowSamplingComposite.addListener(SWT.Modify, (SafeSwtEventListener) event -> {
			instrument.getDirectionalSamplingInformation().setSlowPeriod(slowSamplingComposite.getSelection());
			instrument.setDirectionalSamplingInformation(instrument.getDirectionalSamplingInformation());
			instrument.setUseRateSelection(slowSamplingComposite.isUseRate());
		});
		//All the groups use the same model, and therefore the same setting. Set them when initialised and they'll always
		//be 'correct' when updated
		slowSamplingComposite.setUseRate(instrument.isUseRateSelection());
	}
	
	private void createThresholdingComposite(Composite parent)
	{
		Composite directionComposite = CompositeBuilder.getBuilder(parent)
									.withGD(new GridData(SWT.LEFT, SWT.TOP, false, false))
									.withGL(new GridLayout(2, false)).withMarginHeight(0)
									.withMarginWidth(0)
									.withBackground(null).build();
		
		LabelBuilder.getBuilder(directionComposite).withText(THRESHOLD_LABEL).build();
		fastThresholdText = TextBuilder.getBuilder(directionComposite)
							.withGD(new GridData(SWT.LEFT, SWT.FILL, false, false))
							.build();
	}
	
	private void createWarningMessage(Composite parentComposite)
	{
		LabelBuilder.getBuilder(parentComposite)
				.withStyle(SWT.WRAP)
				.withText(DirectionalSamplingSchedule.getAutonomySimulationWarning())
				.withForeground(Colours.ORANGE)
				.withGD(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1))
				.withWidthHint(200)
				.build();
	}
	
	/**
	 * Disables a control and all its descendants, children first. It stops as soon as a control's
	 * parent has been disposed.
	 */
	public void disableAllWidgets(Control control)
	{
		
		if (control.getParent().isDisposed())
			return;
		
		if (control instanceof Composite)
		{
			for (Control child : ((Composite) control).getChildren())
			{
				disableAllWidgets(child);
			}
		}
		control.setEnabled(false);
	}
	
	@Override
	public void dispose()
	{
		// After this, model changes no longer reach this object; the widgets are then destroyed
		// children first.
		instrument.removePropertyChangeListener(this);
		disposeControls(mainComposite);
	}
	
	private void disposeControls( Control control )
	{
		if((control == null) || control.isDisposed())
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

	public Composite getMainComposite()
	{
		return mainComposite;
	}
	
	/**
	 * Copies the model into the widgets and does nothing once the main composite is disposed. The
	 * combo is emptied first so repeated calls do not duplicate its items. The period pickers'
	 * Modify listeners stay attached, so a picker that clamps a value during select writes the
	 * clamped period back into the model.
	 */
	private void populate()
	{
		if (mainComposite.isDisposed())
			return;
		
		directionCombo.removeSelectionListener(directionListener);
		
		//Detach the listeners so that repopulating the widgets doesn't write back to the instrument
		fastThresholdText.removeModifyListener(thresholdTextBoxListener);
		fastThresholdText.removeVerifyListener(thresholdTextBoxListener);
		fastThresholdText.removeFocusListener(thresholdTextBoxFocusListener);
		
		directionCombo.removeAll();
		for (Direction direction : Direction.values())
		{
			directionCombo.add(direction.getName());
			if (instrument.getDirectionalSamplingInformation().getDirection().equals(direction))
				directionCombo.select(directionCombo.getItemCount() - 1);
		}
		if (directionCombo.getSelectionIndex() == -1)
			directionCombo.select(0);
		
		// String.valueOf on a double, so a threshold of 5 shows as "5.0".
		fastThresholdText.setText(String.valueOf(instrument.getDirectionalSamplingInformation().getFastThreshold()));
		fastSamplingComposite.select(instrument.getDirectionalSamplingInformation().getFastPeriod());
		slowSamplingComposite.select(instrument.getDirectionalSamplingInformation().getSlowPeriod());
		
		fastThresholdText.addModifyListener(thresholdTextBoxListener);
		fastThresholdText.addVerifyListener(thresholdTextBoxListener);
		fastThresholdText.addFocusListener(thresholdTextBoxFocusListener);
		
		directionCombo.addSelectionListener(directionListener);
		
		// Ends by refreshing the enabled state, which otherwise changes only on model events.
		updateState();
	}
	
	/**
	 * Only the enabled state is refreshed on model changes; widget values are reloaded only
	 * through populate, for example via revert. asyncExec defers the update onto the UI thread, so
	 * events raised on other threads do not touch the widgets directly.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		Display.getDefault().asyncExec(() -> updateState());
	}
	
	/**
	 * Re-enables a control and all its descendants, parent before children, and skips any that are
	 * disposed.
	 */
	private void resetStateOfWidets(Control control)
	{
		
		if (control.isDisposed())
			return;
		
		if (control instanceof Composite)
		{
			control.setEnabled(true);
			for (Control child : ((Composite) control).getChildren())
			{
				resetStateOfWidets(child);
			}
			return;
		}
		
		control.setEnabled(true);
	}
	
	@Override
	public void revert()
	{
		populate();		
	}
	
	@Override
	public void updateState()
	{
		boolean disable;
		
		try
		{
			// Any one of logging, writing parameters, erasing or downloading locks the controls.
			// The whole parent composite given to the constructor is walked, not just this panel's
			// own widgets, so sibling controls under that parent change too.
			disable = instrument.isLoggingEnabled() || instrument.isWritingParameters() ||
				instrument.getInstrumentState().isErasing() || instrument.isDownloading();
			
			if (disable)
				disableAllWidgets(this.parent);
			else
				resetStateOfWidets(this.parent);
		}
		catch (RBRInstrumentException e)
		{
			// If a status query throws, the widgets keep their current enabled state.
			LOG.error(e.getMessage());
		}
	}
}
