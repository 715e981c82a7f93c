/*
 * Builds an SWT form for editing a Paros-style front-end module's settings: crystal and sensor
 * settling times, integration time, oversampling, pot setting, and four calibration coefficients
 * with a date. The constructor builds the widgets once. Each call to update points the form at a
 * module and fills it from that module's configuration, or hides the form for other module types.
 * One shared listener checks keystrokes in the text fields, writes accepted edits back into the
 * module's configuration, and copies that configuration to the sibling modules in the same address
 * block. It then notifies the instrument's change listeners.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosCalibration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.Time;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ParosTableDisplay 
{

	protected static final Integer COEFFICIENT_WIDTH = 115;
	
	private final Composite	parent;
	private Group mainGroup;
	
	/**
	 * Set by update. populate, the listeners and the sibling copy all read its configuration and
	 * cast it to L2FactoryParosModuleInformation.
	 */
	private AbstractFEModule module;
	private final L2FactoryModel instrument;
	
	private Text sensorSettlingTimeText;
	private Text crystalSettlingTimeText;
	private Text integrationTimeText;
	private Spinner measurementAverage;
	private Text potSettingText;
	private Label potSettingLabel;
	private Label calibration0Label;
	private Label calibration1Label;
	private Label calibration2Label;
	private Label calibration3Label;
	private Text calibrationC0;
	private Text calibrationC1;
	private Text calibrationC2;
	private Text calibrationC3;
	private DateTime calibrationDate;
	
	/**
	 * A single instance serves every field, so populate can detach and reattach it by reference.
	 */
	private final ParosConfigurationListener parosConfigurationListener = new ParosConfigurationListener();
	
	public ParosTableDisplay(Composite parent, L2FactoryModel instrument)
	{
		this.parent = parent;	
		this.instrument = instrument;
		buildControls();
	}
	
	/**
	 * Every group uses a two-column grid laid out as label-then-control pairs; the two nested
	 * groups span both columns of the main group.
	 */
	private void buildControls()
	{
		mainGroup = GroupBuilder.getBuilder(parent)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
				.withGL(new GridLayout(2, false)) 
				.withText(ModuleType.FE_BPR.getTypeString()+" table")
				.build();

		LabelBuilder.getBuilder(mainGroup)
			.withText("Crystal settling (ms)")
			.withStyle(SWT.NONE)
			.build();

		crystalSettlingTimeText = TextBuilder.getBuilder(mainGroup)
				.withStyle(SWT.BORDER)
				.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
				.build();
		
		LabelBuilder.getBuilder(mainGroup)
		.withText("Oversampling")
		.withStyle(SWT.NONE)
		.build();

		// The 1 to 128 range bounds oversampling, so the modify handler reads the selection
		// without parsing.
		measurementAverage = SpinnerBuilder.getBuilder(mainGroup)
				.withStyle(SWT.BORDER)
				.withMaximum(128)
				.withMinimum(1)
				.build();
		
		potSettingLabel = LabelBuilder.getBuilder(mainGroup)
				.withStyle(SWT.NONE)
				.withText("Pot setting")
				.build();

		potSettingText = TextBuilder.getBuilder(mainGroup)
				.withStyle(SWT.BORDER)
				.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
				.build();
		
		Group userSettingsComp = GroupBuilder.getBuilder(mainGroup)
								.withGD(new GridData(SWT.FILL, SWT.FILL, false, false,2,1))
								.withGL(new GridLayout(2, false))
								.withText("User defaults")
								.build();
		
		LabelBuilder.getBuilder(userSettingsComp)
		.withText("Sensor settling (ms)")
		.withStyle(SWT.NONE)
		.build();

		sensorSettlingTimeText = TextBuilder.getBuilder(userSettingsComp)
		.withStyle(SWT.BORDER)
		.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
		.withMinimumWidth(40)
		.withWidthHint(40)
		.build();
		
		LabelBuilder.getBuilder(userSettingsComp)
		.withText("Integration (ms)")
		.withStyle(SWT.NONE)
		.build();

		integrationTimeText = TextBuilder.getBuilder(userSettingsComp)
				.withStyle(SWT.BORDER)
				.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
				.build();
		
		Group calibrationComp = GroupBuilder.getBuilder(mainGroup)
									.withGD(new GridData(SWT.FILL, SWT.FILL, false, false,2,1))
									.withGL(new GridLayout(2, false))
									.withText("Calibration")
									.build();
		
		LabelBuilder.getBuilder(calibrationComp)
		.withText("Date")
		.withStyle(SWT.NONE)
		.build();
		
		// The date picker's selection listener is attached here once and is not part of the
		// detach/reattach cycle in populate.
		calibrationDate = new DateTime(calibrationComp, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
		calibrationDate.addSelectionListener(new DateChangeListener());
		
		calibration0Label = LabelBuilder.getBuilder(calibrationComp)
				.withText("A0")
				.withStyle(SWT.NONE)
				.build();

		calibrationC0 = TextBuilder.getBuilder(calibrationComp)
				.withStyle(SWT.BORDER)
				.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
				.build();
		
		calibration1Label = LabelBuilder.getBuilder(calibrationComp)
				.withText("A1")
				.withStyle(SWT.NONE)
				.build();

		calibrationC1 = TextBuilder.getBuilder(calibrationComp)
				.withStyle(SWT.BORDER)
				.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
				.build();
		
		calibration2Label = LabelBuilder.getBuilder(calibrationComp)
				.withText("A2")
				.withStyle(SWT.NONE)
				.build();

		calibrationC2 = TextBuilder.getBuilder(calibrationComp)
				.withStyle(SWT.BORDER)
				.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
				.build();
		
		calibration3Label = LabelBuilder.getBuilder(calibrationComp)
				.withText("A3")
				.withStyle(SWT.NONE)
				.build();

		calibrationC3 = TextBuilder.getBuilder(calibrationComp)
				.withStyle(SWT.BORDER)
				.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
				.build();
	}
	
	/**
	 * Listeners are detached before filling so that setText does not run modifyText, which would
	 * write back and push the configuration to sibling modules. It also keeps verifyText from
	 * vetoing text set by code, since that handler only accepts digits, minus and deletions.
	 */
	private void populate()
	{
		L2FactoryParosModuleInformation info = (L2FactoryParosModuleInformation)module.getConfiguration();
		
		sensorSettlingTimeText.removeModifyListener(parosConfigurationListener);
		sensorSettlingTimeText.removeVerifyListener(parosConfigurationListener);
		crystalSettlingTimeText.removeModifyListener(parosConfigurationListener);
		crystalSettlingTimeText.removeVerifyListener(parosConfigurationListener);
		measurementAverage.removeModifyListener(parosConfigurationListener);
		integrationTimeText.removeModifyListener(parosConfigurationListener);
		integrationTimeText.removeVerifyListener(parosConfigurationListener);
		potSettingText.removeModifyListener(parosConfigurationListener);
		potSettingText.removeVerifyListener(parosConfigurationListener);
		calibrationC0.removeModifyListener(parosConfigurationListener);
		calibrationC0.removeVerifyListener(parosConfigurationListener);
		calibrationC1.removeModifyListener(parosConfigurationListener);
		calibrationC1.removeVerifyListener(parosConfigurationListener);
		calibrationC2.removeModifyListener(parosConfigurationListener);
		calibrationC2.removeVerifyListener(parosConfigurationListener);
		calibrationC3.removeModifyListener(parosConfigurationListener);
		calibrationC3.removeVerifyListener(parosConfigurationListener);
		
		//ensure all components of main group are in the correct state
		resetStateOfWidets(mainGroup);	
		
		sensorSettlingTimeText.setText(Integer.toString(info.getUserSettings().getSensorSettlingTime())); 
		crystalSettlingTimeText.setText(info.getCrystalSettlingTime().toString());
		measurementAverage.setSelection(info.getUserSettings().getMeasurementAverage());
		integrationTimeText.setText(Integer.toString(info.getUserSettings().getIntegrationTime()));
		potSettingText.setText(info.getPotSetting().toString());
		// %02x pads to two hex digits, so a pot setting of 5 shows "0x05" and 200 shows "0xC8".
		String hex = String.format("%02x",info.getPotSetting()).toUpperCase(Locale.ENGLISH);
		potSettingLabel.setText("Pot setting (0x"+hex+")");
		
		
		
		updateCalibrationWidgets();
		
		sensorSettlingTimeText.addModifyListener(parosConfigurationListener);
		sensorSettlingTimeText.addVerifyListener(parosConfigurationListener);
		crystalSettlingTimeText.addModifyListener(parosConfigurationListener);
		crystalSettlingTimeText.addVerifyListener(parosConfigurationListener);
		measurementAverage.addModifyListener(parosConfigurationListener);
		integrationTimeText.addModifyListener(parosConfigurationListener);
		integrationTimeText.addVerifyListener(parosConfigurationListener);
		potSettingText.addModifyListener(parosConfigurationListener);
		potSettingText.addVerifyListener(parosConfigurationListener);
		calibrationC0.addModifyListener(parosConfigurationListener);
		calibrationC0.addVerifyListener(parosConfigurationListener);
		calibrationC1.addModifyListener(parosConfigurationListener);
		calibrationC1.addVerifyListener(parosConfigurationListener);
		calibrationC2.addModifyListener(parosConfigurationListener);
		calibrationC2.addVerifyListener(parosConfigurationListener);
		calibrationC3.addModifyListener(parosConfigurationListener);
		calibrationC3.addVerifyListener(parosConfigurationListener);
		
		// Needed because update hides the group when it is given a module of another type.
		mainGroup.setVisible(true);
	}
	
	/**
	 * Walks the widget tree depth-first and enables every control. A disposed control is skipped
	 * together with its children.
	 */
	private void resetStateOfWidets(Control control)
	{
		if (control.isDisposed())
		{
			return;
		}
		else if (control instanceof Composite)
		{
			control.setEnabled(true);
			
			for (Control child: ((Composite) control).getChildren())
				resetStateOfWidets(child);		
		}
		else
		{
			control.setEnabled(true);
		}
	}
	
	/**
	 * The module is stored even when its type is not shown, so later listener calls act on the
	 * module passed most recently.
	 */
	public void update(AbstractFEModule module)
	{
		this.module = module;
		switch(module.getType())
		{
			case FE_BPR:
			case FE_FREQ:
				populate();
				break;
				
			default:
				mainGroup.setVisible(false);
				break;
		}
	}

	/**
	 * Shared by populate and by the coefficient edit path. During an edit the verify listener is
	 * attached, so the coefficient fields keep the text typed by the user, while the labels are
	 * refreshed with the hex form.
	 */
	private void updateCalibrationWidgets()
	{
		L2FactoryParosModuleInformation info = (L2FactoryParosModuleInformation)module.getConfiguration();
		L2FactoryParosCalibration calibration = info.getCalibration();
		
		Time.setSwtDate(calibrationDate, calibration.getCalibrationTime());
		
		
		calibration0Label.setText("A0 (0x"+getHexString(calibration.getCoef(0))+")");
		calibrationC0.setText(Integer.toString(calibration.getCoef(0)));
		
		calibration1Label.setText("A1 (0x"+getHexString(calibration.getCoef(1))+")");
		calibrationC1.setText(Integer.toString(calibration.getCoef(1)));
		
		calibration2Label.setText("A2 (0x"+getHexString(calibration.getCoef(2))+")");
		calibrationC2.setText(Integer.toString(calibration.getCoef(2)));
		
		calibration3Label.setText("A3 (0x"+getHexString(calibration.getCoef(3))+")");
		calibrationC3.setText(Integer.toString(calibration.getCoef(3)));
		
	}
	
	/**
	 * The value is cut to its low 16 bits and shown unsigned in four digits. For example, -1 gives
	 * "FFFF" and 70000 (0x11170) gives "1170".
	 */
	private String getHexString(int value) {
		return String.format("%04x", Short.toUnsignedInt((short)value)).toUpperCase(Locale.ENGLISH);
	}
	/**
	 * Modules are grouped in blocks of 4 for FE_BPR and 2 for FE_FREQ. The block start is the
	 * address rounded down to a multiple of the block size, counted from the type's base address.
	 * With a base of 8, module 14 and size 4: (14-8)%4=2, so the block starts at 12, and modules
	 * 12, 13 and 15 receive this module's configuration. Listeners are notified even when no
	 * sibling is configured.
	 */
	private void UpdateOtherBPRModules() {
		int mod = -1;
		switch(module.getType())
		{
			case FE_BPR:
				mod = 4;
				break;
			case FE_FREQ:
				mod = 2;
				break;
				
			default:
				return;
		}
		Integer baseModuleAddress = module.getAddress() - (module.getAddress()-module.getType().getBaseAddress()) % mod;
		AbstractFEModule[] modules = instrument.getConfiguredModules();
		for(int i = 0; i < mod; i++) {
			if(baseModuleAddress + i == module.getAddress())
				continue;
			for(AbstractFEModule otherModule : modules) {
				if(otherModule.getAddress() == baseModuleAddress + i) {
					otherModule.setFEConfigurationTable(module.getConfiguration());
				}
			}
		}
		instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);	
	}
	/**
	 * Handles edits for all text fields and the spinner: verifyText filters keystrokes and
	 * modifyText stores the result.
	 */
	private class ParosConfigurationListener implements ModifyListener, VerifyListener
	{

		/**
		 * Dispatches on the source widget and parses that field's whole text into the matching
		 * configuration value. After any branch it lays out the group again and propagates to
		 * sibling modules.
		 */
		@Override
		public void modifyText(ModifyEvent event) 
		{
			L2FactoryParosModuleInformation info = (L2FactoryParosModuleInformation)module.getConfiguration();
			
			if (event.widget.equals(sensorSettlingTimeText))
			{
				info.getUserSettings().setSensorSettlingTime(Integer.parseInt(sensorSettlingTimeText.getText()));
			}
			else if (event.widget.equals(crystalSettlingTimeText))
			{
				info.setCrystalSettlingTime(Integer.parseInt(crystalSettlingTimeText.getText()));
			}
			else if (event.widget.equals(integrationTimeText))
			{
				info.getUserSettings().setIntegrationTime(Integer.parseInt(integrationTimeText.getText()));
			}
			else if (event.widget.equals(measurementAverage))
			{
				info.getUserSettings().setMeasurementAverage(measurementAverage.getSelection());
			}
			else if (event.widget.equals(potSettingText))
			{
				Integer valueInt = Integer.parseInt(potSettingText.getText());
				info.setPotSetting(valueInt);
				String hex = String.format("%02x",valueInt).toUpperCase(Locale.ENGLISH);
				potSettingLabel.setText("Pot setting (0x"+hex+")");
			}
			else if ((event.widget.equals(calibrationC0))||
					(event.widget.equals(calibrationC1))||
					(event.widget.equals(calibrationC2))||
					(event.widget.equals(calibrationC3)))
			{
				// An edit to any one coefficient rebuilds the calibration from all four fields.
				// The new object is built from the coefficients only.
				int cal0 = Integer.parseInt(calibrationC0.getText());
				int cal1 = Integer.parseInt(calibrationC1.getText());
				int cal2 = Integer.parseInt(calibrationC2.getText());
				int cal3 = Integer.parseInt(calibrationC3.getText());
				L2FactoryParosCalibration calibration = new L2FactoryParosCalibration(new int[] {cal0, cal1, cal2, cal3});
				
				info.setCalibration(calibration);
				updateCalibrationWidgets();
			}	
			// Label texts such as the hex suffixes change length, so the grid is laid out again to
			// fit them.
			mainGroup.layout(true);
			
			UpdateOtherBPRModules();
		}
		
		/**
		 * Every change starts out rejected and is accepted only by the rules below. Backspace or
		 * delete is accepted only if at least one character would remain. A digit is accepted only
		 * if the text it would produce parses as an int; the pot field also limits that value to 0
		 * through 255, so typing 6 after "25" is refused while 5 is accepted. A minus is accepted
		 * only in coefficient fields and only where the result parses: "-12" passes, "12-" does
		 * not. Any other character is refused, including changes whose character is zero.
		 */
		@Override
		public void verifyText(VerifyEvent event) {
			((Text)event.widget).removeModifyListener(this);
			event.doit = false;
			char newChar = event.character;
			String currentText = ((Text)event.widget).getText();
			String selectedText = ((Text)event.widget).getSelectionText();
			
			
			if ((newChar == SWT.BS) || (newChar == SWT.DEL))
			{
				
				//Allows backspacing when nothing is selected and at least two characters are present
				if (selectedText.length() == 0)
				{
					if (currentText.length() >= 2)
						event.doit = true;
				}
				else
				{ 
					//If something is selected, make sure at least one character remains
					if (currentText.length() - selectedText.length() > 0)
					{
						event.doit = true;
					}
				}
			}
			
			// The candidate text replaces the range from start to end with the typed character,
			// which covers typing over a selection.
			String end = currentText.substring( event.end );
			String start = currentText.substring(0,event.start);
			String newString = start + newChar + end;
			
			if (Character.isDigit(newChar)) {
				if(newString.length()>0) {
					
					// Parses the whole candidate text; a digit string longer than an int holds,
					// or any other text that does not parse, is rejected here.
					Integer value;
					try
					{
						value = Integer.parseInt(newString);
					} catch (NumberFormatException e)
					{
						((Text)event.widget).addModifyListener(this);
						// The modify listener was reattached on the line above because this early
						// exit skips the reattach at the end of the method.
						return;
					}
					
					if (event.widget.equals(potSettingText)) 
					{
						if ((value <=255) && (value >=0))
							event.doit = true;
					}
					else if (event.widget.equals(calibrationC0) 
							|| event.widget.equals(calibrationC1)
							|| event.widget.equals(calibrationC2)
							|| event.widget.equals(calibrationC3)) 
					{
						event.doit = true;
					}
					else
					{
						event.doit = true;
					}
					
				}
			}
			
			else if (newChar == '-') 
			{
				if (((event.widget.equals(calibrationC0))||
					(event.widget.equals(calibrationC1))||
					(event.widget.equals(calibrationC2))||
					(event.widget.equals(calibrationC3))))
				{
					try
					{
						// Called only to throw on an invalid result, such as a lone minus or a
						// minus in the middle, which skips the acceptance below.
						Integer.parseInt(newString);
						event.doit = true;
					} catch (NumberFormatException e)
					{
						
					}
				}
				//ignore the all other widgets for negative numbers
			}
			
			((Text)event.widget).addModifyListener(this);
			
		}


	}
	/**
	 * Unlike coefficient edits, the date is written into the existing calibration object in place,
	 * then pushed to sibling modules.
	 */
	private class DateChangeListener extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent ev) {

			
			L2FactoryParosModuleInformation info = (L2FactoryParosModuleInformation)module.getConfiguration();
			L2FactoryParosCalibration calibration = info.getCalibration();
			calibration.setCalibrationTime(Time.getSwtDate(calibrationDate));
			UpdateOtherBPRModules();
			
		}
	}	
}
