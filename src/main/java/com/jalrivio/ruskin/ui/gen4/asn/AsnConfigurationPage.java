/*
 * Shows a two-column configuration page for an ASN instrument, with a row of shipment and reboot
 * buttons below the columns. The left column holds instrument details and fixed sampling and
 * serial text. The right column holds a data-format toggle and, unless the config type is BPR,
 * valve status, position and offset controls. The position radios only write a valve status into
 * the model. The Move, Reset and format buttons run the inherited save-settings listener and then
 * refresh their labels from the model. A subscribed valve-status event updates the model and
 * status text when its source equals this instrument's serial ID.
 */
package com.jalrivio.ruskin.ui.gen4.asn;

import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.asn.ValveStatusUpdatedEvent;
import com.jalrivio.ruskin.data.gen4.asn.DataFormat;
import com.jalrivio.ruskin.data.gen4.asn.ValveStatus;
import com.jalrivio.ruskin.ui.instrument.configuration.listener.RebootInstrumentSelectionListener;
import com.jalrivio.ruskin.ui.instrument.configuration.listener.SaveSettingsSelectionListener;
import com.jalrivio.ruskin.ui.instrument.factory.configuration.listener.ConfigureForShipmentListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnClientModel;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnFormPage;
import com.jalrivio.ruskin.ui.notification.ConfirmationDialog;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.editor.FormEditor;

public class AsnConfigurationPage extends AsnFormPage
{
  /**
   * Kept with its AsnClientModel type for the valve, data-type and config-type calls that the
   * builders and listeners make.
   */
  private final AsnClientModel instrument;

  private static final String SWITCH_OUTPUTFORMAT_ASN = "Switch to ASN mode";

  private static final String SWITCH_OUTPUTFORMAT_CALASN = "Switch to calibration mode";

  private static final String RESET_TITLE = "Reset valve confirmation";

  private static final String RESET_MESSAGE = "The valve offset value will be modified to read zero rather than its current value.";

  /**
   * The valve widgets are created only by createValveSection, so they stay null when the config
   * type is BPR.
   */
  private Group valveGroup;

  private Text valveStatus;

  private Button btn_mrn;

  private Button btn_atm;

  private Button btn_dataFormat;

  private Label dataFormatLabel;

  /**
   * Parent of the data-format label and button; it is relaid out after a format switch changes
   * their text.
   */
  Composite dataFormat;

  private Label valveOffsetLabel;

  /**
   * Parent of the offset label and Reset button; it is relaid out when the offset text changes.
   */
  Composite valveOffset;

  public AsnConfigurationPage(FormEditor editor, String id, String title, AsnClientModel instrument)
  {
    super(editor, id, title, instrument);
    this.instrument = instrument;
  }

  @Subscribe
  public void handle(ValveStatusUpdatedEvent event)
  {
    // Events for other instruments are ignored by comparing this serial ID with the event source.
    if(!instrument.getSerialID().equals(event.getSource())) return;

    instrument.setValveStatus(event.getValveStatus());
    valveStatus.setText(event.getValveStatus().getStatus());
    valveStatus.requestLayout();
  }

  /**
   * Selects the radio that matches the model's current valve status; if the status is neither
   * marine nor atmospheric, no radio changes.
   */
  public void updateBprZeroWidgets()
  {
    if(instrument.getValveStatus().hasMarineStatus())
    {
      btn_mrn.setSelection(true);
    }
    else if(instrument.getValveStatus().hasAtmosphericStatus())
    {
      btn_atm.setSelection(true);
    }
  }

  private void createButtons(Composite parent)
  {
    Composite buttonBar = RBRComposite.getColumned(parent, 2);

    RBRButton.getPush(buttonBar, false, "Configure for shipment", new ConfigureForShipmentListener(instrument));
    Button rebootButton = RBRButton.getPush(buttonBar, false, "Reboot", new RebootInstrumentSelectionListener(instrument));

    // A simulated instrument keeps its Reboot button but disabled.
    if(instrument.isSimulated())
    {
      rebootButton.setEnabled(false);
    }
  }

  private class AtmosphericValvePositionSelectionListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent event)
    {
      Button button = (Button)event.widget;
      // Radio buttons fire on both deselection and selection, so each listener maps its button's
      // state to a status. Clicking Marine makes this listener write MARINE on deselect, and the
      // marine listener also writes MARINE, so the two agree.
      instrument.setValveStatus(button.getSelection() ? ValveStatus.ATMOSPHERE : ValveStatus.MARINE);
    }
  }

  private class MarineValvePositionSelectionListener extends SelectionAdapter
  {
    @Override
    public void widgetSelected(SelectionEvent event)
    {
      Button button = (Button)event.widget;
      instrument.setValveStatus(button.getSelection() ? ValveStatus.MARINE : ValveStatus.ATMOSPHERE);
    }
  }

  private class ValvePositionSelectionListener extends SaveSettingsSelectionListener
  {
    public ValvePositionSelectionListener(ClientL2Model instrument)
    {
      super(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
      // The offset is read only after the inherited save has run, and the label changes only when
      // the formatted text differs; for example, "0.50" parses to 0.5 and displays as "0.5". A
      // non-numeric offset makes parseDouble throw.
      super.widgetSelected(event);

      String text = String.valueOf(Double.parseDouble(instrument.getValveOffset()));

      if(!valveOffsetLabel.getText().equals(text))
      {
        valveOffsetLabel.setText(text);
        valveOffset.requestLayout();
      }
    }
  }

  private class OutputFormatSelectionListener extends SaveSettingsSelectionListener
  {
    public OutputFormatSelectionListener(ClientL2Model instrument)
    {
      super(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
      // The format is flipped before saving so the saved settings carry it: binary becomes
      // CALASN00, anything else becomes ASN00.
      instrument.setDataType(instrument.getDataType().isBinary() ? DataFormat.CALASN00 : DataFormat.ASN00);

      super.widgetSelected(event);

      // After the switch, a binary format is labelled "ASN" and the button offers calibration
      // mode; otherwise the reverse.
      dataFormatLabel.setText(instrument.getDataType().isBinary() ? "ASN" : "ASN Calibration");
      btn_dataFormat.setText(instrument.getDataType().isBinary() ? SWITCH_OUTPUTFORMAT_CALASN : SWITCH_OUTPUTFORMAT_ASN);
      dataFormat.requestLayout();
    }
  }

  private class ResetValveSelectionListener extends SaveSettingsSelectionListener
  {
    public ResetValveSelectionListener(ClientL2Model instrument)
    {
      super(instrument);
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
      ConfirmationDialog dialog = new ConfirmationDialog(RESET_TITLE, RESET_MESSAGE);

      // Cancelling the confirmation saves nothing and leaves the reset flag untouched.
      if(!dialog.open()) return;

      // The reset flag must be set before the inherited save so that the save includes it.
      instrument.setResetValve(true);
      super.widgetSelected(event);

      valveOffsetLabel.setText(String.valueOf(Double.parseDouble(instrument.getValveOffset())));
      valveOffset.requestLayout();
    }
  }

  /**
   * The sampling and serial values are fixed text, not read from the instrument.
   */
  private void createColumn1(Composite parent)
  {
    Composite column1 = RBRComposite.get(parent);
    
    Group instrumentGroup = RBRGroup.get(column1, "Instrument details");
    RBRLabel.get(instrumentGroup, "Model", instrument.getModel());
    RBRLabel.get(instrumentGroup, "Serial", instrument.getSerialID());
    RBRLabel.get(instrumentGroup, "Firmware", instrument.getFirmwareString());

    Group samplingGroup = RBRGroup.get(column1, "Sampling details");
    RBRLabel.get(samplingGroup, "Mode", "Continuous");
    RBRLabel.get(samplingGroup, "Rate", "20 Hz");

    Group serialGroup = RBRGroup.get(column1, "Serial options");
    RBRLabel.get(serialGroup, "Mode", "RS-232");
    RBRLabel.get(serialGroup, "Baud rate", "19200 bps");

  }

  private void createColumn2(Composite parent)
  {
    Composite column1 = RBRComposite.get(parent);
    
    createDataFormatSection(column1);

    // BPR configurations end after the data-format section, without valve controls.
    if(instrument.getConfigType().isBpr()) return;

    createValveSection(column1);
  }

  private void createDataFormatSection(Composite parent)
  {
    Group dataFormatGroup = RBRGroup.get(parent, "Instrument settings");

    dataFormat = RBRComposite.getColumned(dataFormatGroup, 2);
    // The same isBinary test as OutputFormatSelectionListener sets the initial label and button
    // text, so both start consistent.
    dataFormatLabel = RBRLabel.get(dataFormat, "Data format", instrument.getDataType().isBinary() ? "ASN" : "ASN Calibration");
    btn_dataFormat = RBRButton.getPush(dataFormat, false, instrument.getDataType().isBinary() ? SWITCH_OUTPUTFORMAT_CALASN : SWITCH_OUTPUTFORMAT_ASN, new OutputFormatSelectionListener(instrument));
  }

  private void createValveSection(Composite parent)
  {
    valveGroup = RBRGroup.get(parent, "Valve Settings");

    valveStatus = RBRText.getFilling(valveGroup, "Status", instrument.getValveStatus().getStatus());
    valveStatus.setEditable(false);
    // Position composite
    Composite valveComposite = RBRComposite.getLabelledGenericComposite(valveGroup, "Position");

    // Three columns hold the two position radios and the Move button on one row.
    Composite composite = RBRComposite.getColumned(valveComposite, 3);
    btn_atm = RBRButton.getRadio(composite, ValveStatus.ATMOSPHERE.getStatus(), new AtmosphericValvePositionSelectionListener());
    btn_mrn = RBRButton.getRadio(composite, ValveStatus.MARINE.getStatus(), new MarineValvePositionSelectionListener());
    RBRButton.getPush(composite, false, "Move", new ValvePositionSelectionListener(instrument));

    // Valve offset Composite
    valveOffset = RBRComposite.getColumned(valveGroup, 2);
    // The offset is shown as a parsed double so it matches the format the listeners later write.
    valveOffsetLabel = RBRLabel.get(valveOffset, "Offset", String.valueOf(Double.parseDouble(instrument.getValveOffset())));
    RBRButton.getPush(valveOffset, false, "Reset", new ResetValveSelectionListener(instrument));
  }

  @Override
  protected void createContent(Composite parent)
  {
    Composite parentColumned = RBRComposite.get(parent);

    Composite column = RBRComposite.getColumned(parentColumned, 2);
    createColumn1(column);
    createColumn2(column);

    Composite buttonComp = RBRComposite.getWithoutMargins(parentColumned);
    createButtons(buttonComp);
    
    // For BPR-zero configurations, a position radio is preselected from the current valve status
    // after the widgets exist.
    if(instrument.getConfigType().isBprZero())
    {
      updateBprZeroWidgets();
    }
  }
}
