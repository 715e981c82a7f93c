/*
 * Shows the parameters of the HEM description held by the editor's dirty model in an Eclipse form
 * page, along with read-only device info, an SSM channel list and the device clock.
 * createFormContent builds the widget groups, populate copies values from the description into the
 * widgets, and addListeners wires each widget so an edit is written straight into that same
 * description object while setDirty enables Save and Revert. Saving, SSM discovery, battery
 * refresh and the clock display each run on their own thread. The save and discovery flows disable
 * the groups, show the progress bar and clear canLeavePage until their finishing step restores
 * them on the UI thread. Some widgets exist only when the description reports escape characters,
 * an escape sequence or extended poll commands, and the creation, populate and listener code all
 * test the same flag before touching them.
 */
package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCDateTime;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * MLM page to display, edit and manage the HEM parameters.
 */
public class MLMHemPage extends FormPage {

  /**
   * Starts SSM discovery. It locks the page, shows the progress bar at 10 and blocks page
   * switches, then hands the page to a DiscoverThread; discoverFinished reverses each of these
   * steps.
   */
  private class DiscoverSSMSelectionListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
      enableAll(false);
      // The discover button sits inside uneditableGroup, but enableAll changes only the group's
      // own flag, so the button is also disabled directly. discoverFinished turns it back on.
      discoverButton.setEnabled(false);
      progressBar.setVisible(true);
      progressBar.setSelection(10);
      // While this is false, canLeaveThePage refuses to leave the page, so the editor cannot
      // switch away during discovery.
      canLeavePage = false;

      Thread discoverThread = new DiscoverThread(MLMHemPage.this);
      discoverThread.start();
    }
  }

  /**
   * Asks the model to restore the HEM description. If the model throws any of the three
   * exceptions, the listener returns silently and the page stays dirty with its current values.
   */
  private class RevertListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent event) {
      try {
        model.revertDirtyHEMDescription();
      } catch (RBRFatalException | RBRErrorException | RBRWarningException e) {
        return;
      }
      // Re-reads the description from the dirty model so that populate and every listener work on
      // the description that is current after the revert.
      hemDesc = model.getDirtyModel().getHEMDescription();
      // populate calls setText and setSelection on widgets whose listeners call setDirty, so the
      // dirty flag and both buttons can only be cleared after it returns.
      populate();
      model.getDirtyModel().setIsHEMDirty(false);
      revertButton.setEnabled(false);
      saveButton.setEnabled(false);
    }
  }

  /**
   * Everything is disabled before SaveThread starts so the description cannot be edited while the
   * model saves it, and the page cannot be left.
   */
  private class SaveListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent event) {
      canLeavePage = false;
      saveButton.setEnabled(false);
      revertButton.setEnabled(false);
      progressBar.setVisible(true);
      progressBar.setSelection(10);
      enableAll(false);
      Thread thread = new SaveThread();
      thread.start();
    }
  }

  /**
   * Saves the HEM changes off the UI thread while an UpdateProgressBarThread advances the bar.
   * Every widget change goes back to the UI thread through Display.asyncExec, because SWT widgets
   * may only be touched from that thread.
   */
  protected class SaveThread extends Thread {

    public SaveThread() {
      super("Save");
    }

    @Override
    public void run() {
      UpdateProgressBarThread updateThread =
          new UpdateProgressBarThread(progressBar, 5, 100L);
      updateThread.start();

      try {
        model.saveHEMChanges();
        updateThread.stopUpdate();
      } catch (RBRErrorException | RBRFatalException | RBRWarningException e) {
        LOG.error(e.getMessage(), e);
        Display display = PlatformUI.getWorkbench().getDisplay();
        display.asyncExec(() -> {
          if (saveButton.isDisposed())
            return;
          saveButton.setEnabled(true);
          revertButton.setEnabled(true);
        });
      }

      // Posted after both success and failure. asyncExec runnables run in the order they are
      // posted, so after a failure the buttons come back first, then this hides the bar,
      // re-enables the groups and allows leaving the page.
      Display display = PlatformUI.getWorkbench().getDisplay();
      display.asyncExec(() -> {
        if (progressBar.isDisposed())
          return;
        progressBar.setVisible(false);
        enableAll(true);
        canLeavePage = true;
      });
    }
  }

  /**
   * Sets the HEM clock to the PC's time, then shows the time the model reports. A failure is
   * logged as its message only, and the label keeps its previous text.
   */
  private class SyncTimeListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent event) {
      try {
        model.setHEMCurrentTime();
        timeLabel.setText(TimeUtils.formatInstantForHEM(model.getHEMTime()));
      } catch (RBRErrorException | RBRFatalException | RBRWarningException e) {
        LOG.error(e.getMessage());
      }
    }
  }

  /**
   * Posts a refresh of timeLabel from model.getHEMTime about once a second. It stops when
   * stopUpdate is called or when the label is disposed along with the page.
   */
  protected class UpdateTimeThread extends Thread {
    private boolean continueUpdate = true;

    public UpdateTimeThread() {
      super("Update time");
    }

    @Override
    public void run() {
      Display display = PlatformUI.getWorkbench().getDisplay();
      while (continueUpdate && !timeLabel.isDisposed()) {
        // The disposal check is repeated inside the runnable because the label can be disposed
        // between posting and running.
        display.asyncExec(() -> {
          if (!timeLabel.isDisposed()) {
            timeLabel
                .setText(TimeUtils.formatInstantForHEM(model.getHEMTime()));
          }
        });

        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // Only the thread's interrupt status is restored. The loop itself ends solely on the two
          // conditions in its header.
          Thread.currentThread().interrupt();
        }
      }
    }

    /** Stopping setting the value. */
    public synchronized void stopUpdate() {
      // The loop reads this flag once per pass, so after a call the thread can sleep up to one
      // more second before it exits.
      continueUpdate = false;
    }
  }

  private static final Logger LOG = Logger.getLogger(MLMHemPage.class);

  /** HEM page identifier. */
  public static final String ID = "HEM";

  /** String values of the send character *. */
  private static final String[] SEND_CHAR_VALUES = { "CR x0D", "LF x0A" };
  /** Added hex values for send character combo. */
  private static final ArrayList<String> SEND_CHAR_HEX_VALUES =
      new ArrayList<>();
  static {
    // The entries are index-aligned with SEND_CHAR_VALUES. The combo listener maps item i to hex
    // entry i, and populate maps back with indexOf, so the two lists must keep the same order.
    SEND_CHAR_HEX_VALUES.add("0D");
    SEND_CHAR_HEX_VALUES.add("0A");
  }

  /** String values of the escape character *. */
  private static final String[] ESCAPE_CHAR_VALUES = { "(Ctrl-A) x01",
      "(Ctrl-B) x02", "(Ctrl-C) x03" };
  /** Added hex values for escape character combo. */
  private static final ArrayList<String> ESCAPE_CHAR_HEX_VALUES =
      new ArrayList<>();
  static {
    // Index-aligned with ESCAPE_CHAR_VALUES in the same way; the listener and populate both depend
    // on the matching order.
    ESCAPE_CHAR_HEX_VALUES.add("01");
    ESCAPE_CHAR_HEX_VALUES.add("02");
    ESCAPE_CHAR_HEX_VALUES.add("03");
  }

  /** Baud values allowed - as strings for populating the combo. */
  private static final String[] BAUD_VALUES =
      { "1200", "2400", "4800", "9600", "19200", "115200" };

  /**
   * Poll command used by the L1 radio, stored as two-digit upper-case hex strings like the
   * description's command. %02x formats 0x46 as "46". populate selects this radio only when
   * Arrays.equals finds the description's command identical element by element.
   */
  private static final String[] L1_POLL_COMMAND =
      { String.format("%02x", 0x46).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x30).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x30).toUpperCase(Locale.ENGLISH) };

  /**
   * Poll command used by the L2 radio, in the same format. %02x gives "0d" for 0x0D and
   * toUpperCase makes it "0D", which matches text typed in and parsed by the poll command
   * listener.
   */
  private static final String[] L2_POLL_COMMAND =
      { String.format("%02x", 0x08).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x66).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x65).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x74).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x63).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x68).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x0D).toUpperCase(Locale.ENGLISH),
          String.format("%02x", 0x0A).toUpperCase(Locale.ENGLISH) };

  /**
   * Cleared by the save and discovery flows and set again when they finish. Both writes and the
   * read in canLeaveThePage happen on the UI thread.
   */
  private boolean canLeavePage = true;

  /**
   * Created at the end of createFormContent; dispose asks it to stop.
   */
  private UpdateTimeThread timeThread = null;

  private final ClientMLMModel model;
  /**
   * The description object the widgets edit in place. It comes from the dirty model and is
   * reassigned only in the constructor and in the revert listener.
   */
  private HEMDescription hemDesc;

  private Button saveButton;
  private Button revertButton;
  private Button discoverButton;

  private Label ssmCountLabel;
  private Label timeLabel;
  private Label retryLabel;
  private Label charTimeoutLabel;
  private Label pollLabel;
  private Label triggerLabel;
  private Label escCharGuardTimeSpinnerLabel;

  private Text serialNumberText;
  private Text batteryVoltageText;
  private Text firmwareText;
  private Text hwVersionText;
  private Text escCharSequenceText;
  private Text pollWakeupCharacterText;
  private Text pollCommandText;

  /**
   * The picker's selection is in milliseconds, while the description holds the poll interval in
   * whole minutes.
   */
  private CDateTime pollIntervalTime;

  private List ssmList;

  private Combo baudRateCombo;
  private Combo sendCharCombo;
  private Combo escCharCombo;

  private Button pollButton;
  private Button sendCharButton;
  private Button sendCharTooButton;
  private Button characterTimeoutButton;
  private Button requestACKButton;
  private Button displayACKButton;
  private Button displayNAKButton;
  private Button voltageButton;
  private Button escapeGuardTimeEnableButton;
  private Button pollSleepEnableButton;
  private Button pollWakeupEnableButton;
  private Button l1PollCommandButton;
  private Button l2PollCommandButton;
  private Button otherPollCommandButton;

  /**
   * For the sleep, character and open-channel timeout spinners, the selection is ten times the
   * description's value; the listeners divide by 10 and populate multiplies by 10.
   */
  private Spinner sleepTimeoutSpinner;
  private Spinner charTimeoutSpinner;
  private Spinner openChannelTimeoutSpinner;
  private Spinner escCharGuardTimeSpinner;
  private Spinner retrySpinner;
  private Spinner escapeCharCountSpinner;
  private Spinner maxCharSpinner;
  private Spinner latencySpinner;
  private Spinner pollAddress;

  private ProgressBar progressBar;

  private Group uneditableGroup;
  private Group generalGroup;
  private Group modemGroup;
  private Group transparentGroup;
  private Group pollingGroup;
  private Group timeGroup;

  /**
   * The class constructor.
   *
   * @param editor
   *          the mlm editor
   * @param model
   *          the model of the mlm editor
   */
  public MLMHemPage(FormEditor editor, ClientMLMModel model) {
    // The page registers under ID "HEM". Widgets are not built here; createFormContent builds them
    // later, so only the model and its current description are captured.
    super(editor, ID, Messages.MLMHemPageTitle);

    this.model = model;
    hemDesc = model.getDirtyModel().getHEMDescription();
  }

  /**
   * Add the needed listeners to the page.
   */
  private void addListeners() {
    // The combo items are BAUD_VALUES in order, so the selection index selects the matching
    // string: index 3 gives "9600", which is stored as baud 9600.
    baudRateCombo.addModifyListener(e -> {
      final int index = baudRateCombo.getSelectionIndex();
      Integer baud = Integer.valueOf(BAUD_VALUES[index]);
      hemDesc.setBaud(baud);
      setDirty();
    });

    // The selection is in tenths: 25 is stored as 2.5. The minimum of 10 set at creation
    // corresponds to 1.0.
    sleepTimeoutSpinner.addModifyListener(e -> {
      final double timeout = sleepTimeoutSpinner.getSelection();
      hemDesc.setSleepTimeout(timeout / 10.0);
      setDirty();
    });

    // Same tenths scale as the sleep timeout: a selection of 10, the minimum, is stored as 1.0.
    openChannelTimeoutSpinner.addModifyListener(e -> {
      final double timeout = openChannelTimeoutSpinner.getSelection();
      hemDesc.setChannelTimeout(timeout / 10.0);
      setDirty();
    });

    // Same tenths scale: the minimum selection of 2 is stored as 0.2.
    charTimeoutSpinner.addModifyListener(e -> {
      final double timeout = charTimeoutSpinner.getSelection();
      hemDesc.setCharacterTimeout(timeout / 10.0);
      setDirty();
    });

    // The checkbox turns polling on or off and enables or disables the interval picker and its
    // label. disableWidgets applies the same rule when the page is populated.
    pollButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        final boolean enable = pollButton.getSelection();
        hemDesc.setPollEnable(enable);
        pollLabel.setEnabled(enable);
        pollIntervalTime.setEnabled(enable);
        setDirty();
      }
    });

    // Integer division by 60000 ms truncates to whole minutes: 5,430,000 ms becomes 90, and the
    // extra 30 seconds are lost.
    pollIntervalTime.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        final long duration = pollIntervalTime.getSelection();
        int time = (int) (duration / (60L * 1000L));
        hemDesc.setPollInterval(Integer.valueOf(time));
        setDirty();
      }
    });

    latencySpinner.addModifyListener(e -> {
      final int latency = latencySpinner.getSelection();
      hemDesc.setPollLatency(latency);
      setDirty();
    });

    // Along with the flag, this enables or disables the "include trigger" checkbox, the trigger
    // label and the character combo.
    sendCharButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        final boolean enable = sendCharButton.getSelection();
        hemDesc.setSendCharacterEnable(enable);
        sendCharTooButton.setEnabled(enable);
        triggerLabel.setEnabled(enable);
        sendCharCombo.setEnabled(enable);
        setDirty();
      }
    });

    sendCharTooButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        hemDesc
            .setSendCharAndEnable(sendCharTooButton.getSelection());
        setDirty();
      }
    });

    // Maps the combo index into the parallel hex list: the label "LF x0A" at index 1 stores "0A".
    sendCharCombo.addModifyListener(e -> {
      final int index = sendCharCombo.getSelectionIndex();
      String character = SEND_CHAR_HEX_VALUES.get(index);
      hemDesc.setSendCharacter(character);
      setDirty();
    });

    characterTimeoutButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        final boolean enable = characterTimeoutButton.getSelection();
        hemDesc.setCharacterTimeoutEnable(enable);
        charTimeoutLabel.setEnabled(enable);
        charTimeoutSpinner.setEnabled(enable);
        setDirty();
      }
    });

    // The retry spinner and its label are enabled only while the ACK-request box is checked; the
    // retry count is still stored whenever the spinner changes.
    requestACKButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        final boolean enable = requestACKButton.getSelection();
        hemDesc.setRequestACKEnable(enable);
        retrySpinner.setEnabled(enable);
        retryLabel.setEnabled(enable);
        setDirty();
      }
    });

    retrySpinner.addModifyListener(e -> {
      int count = retrySpinner.getSelection();
      hemDesc.setMaxRetryCount(count);
      setDirty();
    });

    displayACKButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        hemDesc.setDisplayACKEnable(displayACKButton.getSelection());
        setDirty();
      }
    });

    displayNAKButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        hemDesc.setDisplayNACKEnable(displayNAKButton.getSelection());
        setDirty();
      }
    });

    // These widgets were created only under this same flag, so without the guard the listener
    // calls would hit null fields.
    if (hemDesc.hasEscapeCharacter()) {
      escCharCombo.addModifyListener(e -> {
        final int index = escCharCombo.getSelectionIndex();
        String character = ESCAPE_CHAR_HEX_VALUES.get(index);
        hemDesc.setEscapeCharacter(character);
        setDirty();
      });

      escapeCharCountSpinner.addModifyListener(e -> {
        int count = escapeCharCountSpinner.getSelection();
        hemDesc.setEscapeCharacterCount(count);
        setDirty();
      });
    }

    if (hemDesc.hasEscapeCharacterSequence()) {
      // Splits the text on single spaces and strips every "x" from each token, then trims and
      // upper-cases it: "x1b x2b" becomes {"1B", "2B"}. Two spaces in a row produce an empty
      // token.
      escCharSequenceText.addModifyListener(e -> {
        String text = escCharSequenceText.getText();
        String[] parts = text.split(" ");
        for (int i = 0; i < parts.length; i++) {
          parts[i] = parts[i].replace("x", "").trim()
              .toUpperCase(Locale.ENGLISH);
        }
        hemDesc.setEscapeSequence(parts);
        setDirty();
      });
      // The guard-time spinner and its label are enabled together with this checkbox.
      escapeGuardTimeEnableButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          hemDesc.setEscapeSequenceTimeoutEnable(
              escapeGuardTimeEnableButton.getSelection());
          escCharGuardTimeSpinner
              .setEnabled(escapeGuardTimeEnableButton.getSelection());
          escCharGuardTimeSpinnerLabel
              .setEnabled(escapeGuardTimeEnableButton.getSelection());
          setDirty();
        }
      });

      // Unlike the tenths spinners, the raw integer selection is stored. The spinner shows two
      // decimals, so a selection of 150 displays as 1.50.
      escCharGuardTimeSpinner.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          hemDesc.setEscapeSequenceTimeout(escCharGuardTimeSpinner
              .getSelection());
          setDirty();
        }
      });
    }

    maxCharSpinner.addModifyListener(e -> {
      int max = maxCharSpinner.getSelection();
      hemDesc.setMaxCharacters(max);
      setDirty();
    });

    // The refresh runs on its own thread, so the click returns at once.
    voltageButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        batteryVoltageButtonSelected();
      }
    });

    // The poll command, wake-up and address widgets exist only under this flag, the same one
    // tested in createExtendedCommandSection and populate.
    if (hemDesc.hasExtendedPollCommands()) {
      // Writes the fixed L1 command, shows it as "x46 x30 x30" and locks the text. setText fires
      // the text's modify listener, which parses the text back to the same three parts and marks
      // the page dirty again.
      l1PollCommandButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          hemDesc.setPollCommand(L1_POLL_COMMAND);
          String[] commandParts = hemDesc.getPollCommand();
          StringBuilder command = new StringBuilder();
          for (String part : commandParts) {
            command.append(" x").append(part);
          }
          pollCommandText.setText(command.toString().trim());
          pollCommandText.setEnabled(false);
          setDirty();
        }
      });

      // Same as L1 but with the L2 command; the text round-trips through the modify listener to an
      // identical array.
      l2PollCommandButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          hemDesc.setPollCommand(L2_POLL_COMMAND);
          String[] commandParts = hemDesc.getPollCommand();
          StringBuilder command = new StringBuilder();
          for (String part : commandParts) {
            command.append(" x").append(part);
          }
          pollCommandText.setText(command.toString().trim());
          pollCommandText.setEnabled(false);
          setDirty();
        }
      });

      // Only unlocks the text. The description keeps its current command until the text is edited.
      otherPollCommandButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          pollCommandText.setEnabled(true);
        }
      });

      // Parsed like the escape sequence but without trim: "x0a x41" becomes {"0A", "41"}.
      pollCommandText.addModifyListener(e -> {
        String[] parts = pollCommandText.getText().split(" ");
        for (int i = 0; i < parts.length; i++) {
          parts[i] = parts[i].replace("x", "").toUpperCase(Locale.ENGLISH);
        }
        hemDesc.setPollCommand(parts);
        setDirty();
      });

      pollSleepEnableButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          hemDesc.setPollSleepEnable(pollSleepEnableButton.getSelection());
          setDirty();
        }
      });

      pollWakeupEnableButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          hemDesc.setPollWakeupCharacterEnable(pollWakeupEnableButton
              .getSelection());
          pollWakeupCharacterText
              .setEnabled(pollWakeupEnableButton.getSelection());
          setDirty();
        }
      });

      // Removes the "x" that populate puts in front of the stored character, so "x0D" is stored as
      // "0D".
      pollWakeupCharacterText.addModifyListener(e -> {
        hemDesc
            .setPollWakeupCharacter(
                pollWakeupCharacterText.getText().replace("x", "")
                    .toUpperCase(Locale.ENGLISH));
        setDirty();
      });

      pollAddress.addModifyListener(e -> {
        int address = pollAddress.getSelection();
        hemDesc.setPollAddress(address);
        setDirty();
      });
    }
  }

  /**
   * Handles battery voltage refresh button click.
   */
  private void batteryVoltageButtonSelected() {
    // The thread gets the model and the voltage text widget; the UI thread returns immediately
    // after starting it.
    Thread thread = new BatteryVoltageUpdateThread(model,
        batteryVoltageText);
    thread.start();
  }

  /**
   * Checks if the editor can be left or if user input is needed.
   *
   * @see org.eclipse.ui.forms.editor.FormPage#canLeaveThePage()
   */
  @Override
  public boolean canLeaveThePage() {
    // While save or discovery is running, leaving is refused without asking the superclass.
    if (canLeavePage) {
      return super.canLeaveThePage();
    } else {
      return false;
    }
  }

  /**
   * Creates the button group.
   *
   * @param parent
   *          the parent composite holding the button group
   */
  private void createButtonGroup(Composite parent) {
    // Both buttons start disabled; populate later enables them according to the model's dirty
    // flag.
    Composite buttonComposite = RBRComposite.getColumned(parent, 2);

    saveButton = RBRButton.getPush(buttonComposite, false,
        Messages.MLMSaveButton, new SaveListener());

    revertButton = RBRButton.getPush(buttonComposite, false,
        Messages.MLMRevertButton, new RevertListener());

    WidgetUtilities.setCompositeColourRecursively(buttonComposite, Colours.WHITE);
  }

  /**
   * Creates the Character Preferences group.
   *
   * @param parent
   *          the parent composite containing the Character Preferences group.
   */
  private void createCharPreferencesGroup(Composite parent) {
    Group checkGroup = RBRGroup.getColumned(parent, "", 2);

    requestACKButton = RBRButton.getCheck(checkGroup, false,
        Messages.MLMRequestACKLabel, Messages.MLMTooltipRequestACK);

    // In this two-column grid a blank label fills the second cell, so the next widget starts a new
    // row.
    RBRLabel.getBlank(checkGroup);

    retryLabel = RBRLabel.get(checkGroup, false,
        Messages.MLMTransmissionRetryLabel, "");
    retrySpinner = RBRSpinner.getInteger(checkGroup, false, "", 3, 5);
    retrySpinner.setToolTipText(Messages.MLMTooltipTransmissionRetries);

    displayACKButton = RBRButton.getCheck(checkGroup, false,
        Messages.MLMDisplayACKLabel, Messages.MLMTooltipDisplayACK);
    displayNAKButton = RBRButton.getCheck(checkGroup, false,
        Messages.MLMDisplayNAKLabel, Messages.MLMTooltipDisplayNAK);

    // Built only when the description reports an escape character; the listeners and populate use
    // the same test.
    if (hemDesc.hasEscapeCharacter()) {
      RBRLabel.get(checkGroup, false, Messages.MLMEscapeCharLabel, "");
      escCharCombo = RBRCombo.get(checkGroup, false, "", ESCAPE_CHAR_VALUES);
      escCharCombo.setToolTipText(Messages.MLMTooltipEscapeChar);

      RBRLabel.get(checkGroup, false, Messages.MLMEscapeCharCountLabel, "");
      escapeCharCountSpinner = RBRSpinner.getInteger(checkGroup, false, "", 1,
          5);
      // The escape character count cannot go below 1.
      escapeCharCountSpinner.setMinimum(1);
      escapeCharCountSpinner.setToolTipText(Messages.MLMTooltipEscapeCharCount);
    }

    if (hemDesc.hasEscapeCharacterSequence()) {
      RBRLabel.get(checkGroup, false, Messages.MLMEscapeCharSequenceLabel, "");
      escCharSequenceText = RBRText.getFilling(checkGroup, false, "", "");

      escapeGuardTimeEnableButton = RBRButton.getCheck(checkGroup, false,
          Messages.MLMEscapeCharSequenceGuardTimeEnableLabel);

      RBRLabel.getBlank(checkGroup);
      escCharGuardTimeSpinnerLabel = RBRLabel.get(checkGroup, false,
          Messages.MLMEscapeCharSequenceGuardTimeLabel, "");
      // With two decimals and a minimum of 3, the smallest guard time displays as 0.03.
      escCharGuardTimeSpinner = RBRSpinner.getDouble(checkGroup, false, "", 3.00,
          6000);
      escCharGuardTimeSpinner.setDigits(2);
      escCharGuardTimeSpinner.setMinimum(3);
    }

    RBRLabel.get(checkGroup, false, Messages.MLMMaxCharsLabel, "");
    maxCharSpinner = RBRSpinner.getInteger(checkGroup, false, "", 8, 1024);
    maxCharSpinner.setMinimum(8);
    maxCharSpinner.setPageIncrement(100);
    maxCharSpinner.setToolTipText(Messages.MLMTooltipMaxChars);
  }

  /**
   * Creates the Character Timeout group.
   *
   * @param parent
   *          the parent composite containing the Character Timeout group.
   */
  private void createCharTimeoutGroup(Composite parent) {
    Group characterTimoutGroup = RBRGroup.getColumned(parent,
        Messages.MLMCharacterTimeout, 2);

    characterTimeoutButton = RBRButton.getCheck(characterTimoutGroup, false,
        Messages.MLMCharTimeout, Messages.MLMTooltipCharTOEnable);

    // The blank cell pushes the timeout label and spinner onto their own row.
    RBRLabel.getBlank(characterTimoutGroup);

    charTimeoutLabel = RBRLabel.get(characterTimoutGroup, false,
        String.format("%s %s", Messages.MLMCharTimeout, Messages.MLMSeconds),
        "");
    charTimeoutSpinner = RBRSpinner
        .getDouble(characterTimoutGroup, false, "", 2.0, 25);
    charTimeoutSpinner.setMinimum(2);
    charTimeoutSpinner.setToolTipText(Messages.MLMTooltipCharTO);
  }

  /**
   * Creates the Current Time group.
   *
   * @param parent
   *          the parent composite containing the Current Time group.
   */
  private void createCurrentTimeGroup(Composite parent) {
    timeGroup = RBRGroup.getColumned(parent, Messages.MLMCurrentTimeLabel, 2);

    // Starts with the model's HEM time; UpdateTimeThread refreshes it once the page is built.
    timeLabel = RBRLabel.get(timeGroup, false, "",
        TimeUtils.formatInstantForHEM(model.getHEMTime()));

    RBRButton.getPush(timeGroup, false, Messages.MLMSynchToPC,
        new SyncTimeListener());
  }

  /**
   * Creates the extended command section of the Polling group.
   *
   * @param parent
   *          the parent composite containing the Parameter group.
   */
  private void
      createExtendedCommandSection(Group parent) {
    // Only create this if the HEM supports Extended Polling Commands
    if (hemDesc.hasExtendedPollCommands()) {

      // The three radios choose the poll command; populate decides which one is selected.
      Group pollingCommandGroup = RBRGroup.getColumned(parent, "Command", 1);

      Composite commandeTypeComposite = RBRComposite.getColumned(
          pollingCommandGroup, 3);

      l1PollCommandButton = RBRButton.getRadio(commandeTypeComposite, "RBR L1");
      l2PollCommandButton = RBRButton.getRadio(commandeTypeComposite, "RBR L2");
      otherPollCommandButton = RBRButton.getRadio(commandeTypeComposite,
          "Other");

      pollCommandText = RBRText.getFilling(pollingCommandGroup, false, "", "");
      // No radio is selected yet, so the text starts disabled; populate sets the real state.
      pollCommandText.setEnabled(otherPollCommandButton.getSelection());

      Composite wakeUpCharacterComposite =
          RBRComposite.getColumned(parent, 2);

      pollSleepEnableButton = RBRButton.getCheck(wakeUpCharacterComposite,
          true, Messages.MLMPollSleepEnableLabel);

      RBRLabel.getBlank(wakeUpCharacterComposite);

      pollWakeupEnableButton = RBRButton.getCheck(wakeUpCharacterComposite,
          false, Messages.MLMPollWakeupCharacterLabel);
      pollWakeupCharacterText = RBRText.get(wakeUpCharacterComposite, false, "",
          "");

      pollWakeupCharacterText.setEnabled(pollWakeupEnableButton
          .getSelection());

      RBRLabel.get(wakeUpCharacterComposite, false, Messages.MLMPollAddressLabel,
          "");
      // Poll address spinner; its value is copied to and from the description as a plain integer.
      pollAddress = RBRSpinner.getInteger(wakeUpCharacterComposite, false, "",
          32);
    }
  }

  /**
   * Creates the page layout; including groups, combos and buttons.
   *
   * @param managedForm
   *          the form to add the page to
   * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(
   *      org.eclipse.ui.forms.IManagedForm)
   */
  @Override
  protected void createFormContent(IManagedForm managedForm) {
    final ScrolledForm form = RBRForm.getPageForm(managedForm);
    Composite parent = RBRComposite.getBackground(form.getBody());
    form.setBackground(Colours.WHITE);
    form.setContent(parent);

    // The info group and three further composites are added in order to this three-column
    // composite.
    Composite parentComposite = RBRComposite.getColumned(parent, 3);
    parentComposite.setBackground(Colours.WHITE);
    createUneditableInfoGroup(parentComposite);

    Composite parameterComposite = RBRComposite.getBackground(parentComposite);
    createGeneralParametersGroup(parameterComposite);
    createModemParametersGroup(parameterComposite);
    createPollingParametersGroup(parameterComposite);

    Composite transparentComposite = RBRComposite.getBackground(parentComposite);
    createTransparentParametersGroup(transparentComposite);
    createCurrentTimeGroup(transparentComposite);

    Composite saveComposite = RBRComposite.getBackground(parentComposite);
    createButtonGroup(saveComposite);
    createProgressBar(saveComposite);

    // populate must run before addListeners; otherwise its setText, select and setSelection calls
    // would reach the listeners, rewrite the description and mark the page dirty as soon as it
    // opens.
    populate();
    addListeners();

    // The clock thread starts last, once timeLabel exists.
    timeThread = new UpdateTimeThread();
    timeThread.start();
  }

  /**
   * Creates the General parameters group.
   *
   * @param parent
   *          the parent composite containing the General parameters group.
   */
  private void createGeneralParametersGroup(Composite parent) {
    generalGroup = RBRGroup.get(parent, Messages.MLMGeneralParameters);

    baudRateCombo = RBRCombo
        .get(generalGroup, Messages.MLMBaudRateLabel, BAUD_VALUES);
    baudRateCombo.setToolTipText(Messages.MLMTooltipBaud);

    sleepTimeoutSpinner = RBRSpinner.getDouble(generalGroup,
        Messages.MLMSleepTimeoutLabel, 1.00, 6000);
    sleepTimeoutSpinner.setMinimum(10);
    sleepTimeoutSpinner.setToolTipText(Messages.MLMTooltipSleepTimeout);
  }

  /**
   * Creates the parameters group.
   *
   * @param parent
   *          the parent composite containing the Parameter group.
   */
  private void createModemParametersGroup(Composite parent) {
    modemGroup = RBRGroup.get(parent, Messages.MLMModemParameters);

    openChannelTimeoutSpinner = RBRSpinner.getDouble(modemGroup,
        Messages.MLMOpenChannelTOLabel, 1.00, 6000);
    openChannelTimeoutSpinner.setMinimum(10);
    openChannelTimeoutSpinner.setToolTipText(Messages.MLMTooltipOpenChannelTO);
  }

  /**
   * Creates the Polling parameters group.
   *
   * @param parent
   *          the parent composite containing the Polling parameters group.
   */
  private void createPollingParametersGroup(Composite parent) {
    pollingGroup = RBRGroup.get(parent, Messages.MLMHEMPollingParameters);

    pollButton = RBRButton.getCheck(pollingGroup, Messages.MLMPollLabel,
        Messages.MLMTooltipPollEnable);

    // The picker uses the "hh:mm" pattern with "--:--" as its placeholder. The millisecond
    // arguments are 0, then 60000 (one minute) with extended poll commands or 300000 (five
    // minutes) without, then 86400000 (24 hours).
    pollIntervalTime = RBRCDateTime.get(pollingGroup, true,
        Messages.MLMPollIntervalTimeLabel, "hh:mm", "--:--",	0L, hemDesc.hasExtendedPollCommands() ? 60000L : 300000L, 86400000L);

    // The picker's own paired label serves as pollLabel, so the poll checkbox can enable and
    // disable it.
    pollLabel = pollIntervalTime.getPairedLabel();

    latencySpinner = RBRSpinner.getInteger(pollingGroup,
        Messages.MLMPollLatencyLabel, 1, 30);
    latencySpinner.setToolTipText(Messages.MLMTooltipLatency);

    createExtendedCommandSection(pollingGroup);
  }

  /**
   * Creates the progress bar, initially hidden.
   *
   * @param parent
   *          Composite holding parent.
   */
  private void createProgressBar(Composite parent) {
    progressBar = RBRProgressBar.get(parent, 95);
    // Hidden until save or discovery shows it.
    progressBar.setVisible(false);
  }

  /**
   * Creates the send character group.
   *
   * @param parent
   *          the parent composite containing send character group.
   */
  private void createSendCharGroup(Composite parent) {
    Group sendCharGroup = RBRGroup.getColumned(parent,
        Messages.MLMTriggerCharacter, 2);

    sendCharButton = RBRButton.getCheck(sendCharGroup, false,
        Messages.MLMTriggerChar, Messages.MLMTooltipTriggerChar);

    RBRLabel.getBlank(sendCharGroup);

    sendCharTooButton = RBRButton.getCheck(sendCharGroup, false,
        Messages.MLMIncludeTrigger, Messages.MLMTooltipIncludeTrigger);

    RBRLabel.getBlank(sendCharGroup);

    triggerLabel = RBRLabel.get(sendCharGroup, false, Messages.MLMTriggerChar, "");
    sendCharCombo = RBRCombo.get(sendCharGroup, false, null, SEND_CHAR_VALUES);
    sendCharCombo.setToolTipText(Messages.MLMTooltipTrigger);
  }

  /**
   * Creates the SSM list group.
   *
   * @param parent
   *          the parent composite containing the SSM list group.
   */
  private void createSSMList(Group parent) {
    Group ssmlListGroup = RBRGroup.get(parent, Messages.MLMSSMSerialListLabel);

    // List is the SWT widget here, since only ArrayList is imported from java.util.
    ssmList = new List(ssmlListGroup,
        SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

    // The list fills two columns horizontally at a fixed 75-pixel height hint and does not grow
    // vertically.
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    data.grabExcessVerticalSpace = false;
    data.grabExcessHorizontalSpace = true;
    data.heightHint = 75;
    data.horizontalSpan = 2;
    ssmList.setLayoutData(data);

    Composite ssmListComposite = RBRComposite.getColumned(ssmlListGroup, 2);

    discoverButton = RBRButton.getPush(ssmListComposite,
        Messages.MLMDiscoverLabel,
        Messages.MLMTooltipDiscover, new DiscoverSSMSelectionListener());

    // The new list is empty, so the count starts at "0"; populateSSMList updates it.
    ssmCountLabel = RBRLabel.get(ssmListComposite, false, "Total",
        String.valueOf(ssmList.getItemCount()));
  }

  /**
   * Creates the Parameter group.
   *
   * @param parent
   *          the parent composite containing the Parameter group.
   */
  private void createTransparentParametersGroup(Composite parent) {
    transparentGroup = RBRGroup.getColumned(parent,
        Messages.MLMTransparentParameters, 2);

    Composite column1 = RBRComposite.getColumned(transparentGroup, 1);
    createSendCharGroup(column1);
    createCharTimeoutGroup(column1);

    Composite column2 = RBRComposite.getColumned(transparentGroup, 1);
    createCharPreferencesGroup(column2);
  }

  /**
   * Creates the Uneditable HEM info group.
   *
   * @param parent
   *          the parent composite containing the Uneditable HEM info group.
   */
  private void createUneditableInfoGroup(Composite parent) {
    uneditableGroup = RBRGroup.getFormFitting(parent, "Info");
    Composite infoComposite = RBRComposite.getColumned(uneditableGroup, 3);

    RBRLabel.get(infoComposite, false, Messages.MLMSerialNumberLabel, "");
    serialNumberText = RBRText.getFilling(infoComposite, false, "", "");
    RBRLabel.getBlank(infoComposite);

    RBRLabel.get(infoComposite, false, Messages.MLMHWVersionLabel, "");
    hwVersionText = RBRText.getFilling(infoComposite, false, "", "");
    RBRLabel.getBlank(infoComposite);

    RBRLabel.get(infoComposite, false, Messages.MLMFirwareVersionLabel, "");
    firmwareText = RBRText.getFilling(infoComposite, false, "", "");
    RBRLabel.getBlank(infoComposite);

    RBRLabel.get(infoComposite, false, Messages.MLMBatteryVoltageLabel, "");
    batteryVoltageText = RBRText.getFilling(infoComposite, false, "", "");

    voltageButton = RBRButton.getPush(infoComposite, false, "",
        Messages.MLMBatteryVoltageRefresh);
    voltageButton.setImage(Activator.getDefault().getImageRegistry()
        .get("icons/buttons/duracell.png"));

    // These four fields only display device values, so they are made read-only.
    serialNumberText.setEditable(false);
    hwVersionText.setEditable(false);
    firmwareText.setEditable(false);
    batteryVoltageText.setEditable(false);

    // The SSM list group is nested inside the info group.
    createSSMList(uneditableGroup);
  }

  /**
   * Disables dependent widgets inside the tradition UI.
   */
  private void disableWidgets() {
    // Only disables. Dependent widgets are enabled by the checkbox listeners when a box is
    // checked. This runs at the end of populate, after the checkbox states have been set.
    if (! pollButton.getSelection()) {
      pollIntervalTime.setEnabled(false);
      pollLabel.setEnabled(false);
    }

    if (! sendCharButton.getSelection()) {
      sendCharCombo.setEnabled(false);
      sendCharTooButton.setEnabled(false);
      triggerLabel.setEnabled(false);
    }

    if (! characterTimeoutButton.getSelection()) {
      charTimeoutLabel.setEnabled(false);
      charTimeoutSpinner.setEnabled(false);
    }

    if (! requestACKButton.getSelection()) {
      retryLabel.setEnabled(false);
      retrySpinner.setEnabled(false);
    }
  }

  /**
   * Called when discovery task is finished.
   */
  public void discoverFinished() {
    // Works on widgets directly, so it must be called on the UI thread.
    populateSSMList();
    progressBar.setVisible(false);
    discoverButton.setEnabled(true);
    enableAll(true);
    canLeavePage = true;
  }

  @Override
  public void dispose() {
    // The thread ends at its next loop check; disposal of the time label would also end it.
    if (timeThread != null) {
      if (timeThread.isAlive())
        timeThread.stopUpdate();
    }
    super.dispose();
  }

  /**
   * Enables/disables all controls of the page.
   *
   * @param enable
   *          a boolean value, true for enable all controls, false for disable
   *          all controls
   */
  private void enableAll(boolean enable) {
    // Only the six group containers change; each child's own enabled flag is left alone, so states
    // set by disableWidgets survive a disable and enable cycle. Save, Revert and the progress bar
    // are outside these groups.
    uneditableGroup.setEnabled(enable);
    generalGroup.setEnabled(enable);
    modemGroup.setEnabled(enable);
    transparentGroup.setEnabled(enable);
    pollingGroup.setEnabled(enable);
    timeGroup.setEnabled(enable);
  }

  /**
   * Returns the model for the shell of the page.
   *
   * @return the model for the shell of the page
   */
  public ClientMLMModel getModel() {
    // These accessors give code holding a reference to the page access to its model, progress bar
    // and SSM list.
    return model;
  }

  /**
   * Returns the progress bar for the shell of the page.
   *
   * @return the progress bar for the shell of the page
   */
  public ProgressBar getProgressBar() {
    return progressBar;
  }

  /**
   * Returns the ssm list.
   *
   * @return the list of ssms
   */
  public List getSSMList() {
    return ssmList;
  }

  /**
   * Populates the GUI fields with values of the model.
   */
  private void populate() {
    populateSSMList();

    // Battery voltage is taken from the model rather than from the description.
    batteryVoltageText.setText(model.getHEMBatteryVoltage());

    serialNumberText.setText(hemDesc.getSerialID());
    firmwareText.setText(hemDesc.getFirmwareVersion().toString());
    if (hemDesc.getDeveloperVersion()) {
      // Developer firmware is shown in orange; the colour is set here only, never reset.
      firmwareText.setForeground(Colours.ORANGE);
    }

    hwVersionText.setText(hemDesc.getHWVersion());

    Integer time = hemDesc.getPollInterval();
    // Converts minutes to milliseconds: 15 becomes 900,000.
    pollIntervalTime.setSelection(time.intValue() * 60  * 1000L);

    pollButton.setSelection(hemDesc.getPollEnable());
    sendCharButton.setSelection(hemDesc.getSendCharacterEnable());
    sendCharTooButton.setSelection(hemDesc.getSendCharAndEnable());
    characterTimeoutButton.setSelection(hemDesc.getCharacterTimeoutEnable());

    requestACKButton.setSelection(hemDesc.getRequestACKEnable());
    displayACKButton.setSelection(hemDesc.getDisplayACKEnable());
    displayNAKButton.setSelection(hemDesc.getDisplayNACKEnable());

    Integer baud = hemDesc.getBaud();
    String baudString = baud.toString();
    baudRateCombo.setText(baudString);

    String sendChar = hemDesc.getSendCharacter();
    int index = SEND_CHAR_HEX_VALUES.indexOf(sendChar);
    // A send character not found in the hex list leaves the combo's selection as it was.
    if (index != -1) {
      sendCharCombo.select(index);
    }

    if (hemDesc.hasEscapeCharacter() ) {
      String escapeChar = hemDesc.getEscapeCharacter();
      index = ESCAPE_CHAR_HEX_VALUES.indexOf(escapeChar);
      if (index != -1) {
        escCharCombo.select(index);
      }

      int escapeCount = hemDesc.getEscapeCharacterCount();
      escapeCharCountSpinner.setSelection(escapeCount);
    }

    if (hemDesc.hasEscapeCharacterSequence()) {
      String[] sequenceParts = hemDesc.getEscapeSequence();
      StringBuilder sequence = new StringBuilder();
      // Each stored part gets an "x" prefix and a space, and trim drops the leading space: {"1B",
      // "2B"} becomes "x1b x2b" with the stored case.
      for (String part : sequenceParts) {
        sequence.append(" x").append(part);
      }
      escCharSequenceText.setText(sequence.toString().trim());

      escapeGuardTimeEnableButton.setSelection(hemDesc
          .getEscapeSequenceTimeoutEnable());
      escCharGuardTimeSpinnerLabel
          .setEnabled(escapeGuardTimeEnableButton.getSelection());
      escCharGuardTimeSpinner
          .setEnabled(escapeGuardTimeEnableButton.getSelection());
      // Set raw, matching the unscaled value the guard-time listener stores.
      escCharGuardTimeSpinner.setSelection(hemDesc.getEscapeSequenceTimeout());
    }

    int maxCount = hemDesc.getMaxRetryCount();
    retrySpinner.setSelection(maxCount);

    int maxChar = hemDesc.getMaxCharacters();
    maxCharSpinner.setSelection(maxChar);

    // Multiplies by 10 and truncates: 2.57 becomes 25.7, then 25, so any finer precision is lost.
    Double sleepTimeout = hemDesc.getSleepTimeout() * 10.0;
    sleepTimeoutSpinner.setSelection(sleepTimeout.intValue());

    Double openChannel = hemDesc.getChannelTimeout() * 10.0;
    openChannelTimeoutSpinner.setSelection(openChannel.intValue());

    Double charTimeout = hemDesc.getCharacterTimeout() * 10.0;
    charTimeoutSpinner.setSelection(charTimeout.intValue());

    int pollLatency = hemDesc.getPollLatency();
    latencySpinner.setSelection(pollLatency);

    if (hemDesc.hasExtendedPollCommands()) {
      pollAddress.setSelection(hemDesc.getPollAddress());
      // Arrays.equals compares element by element, so the stored strings must match the upper-case
      // constants exactly. Any other command selects Other.
      l1PollCommandButton.setSelection(Arrays.equals(
          hemDesc.getPollCommand(), L1_POLL_COMMAND));
      l2PollCommandButton.setSelection(Arrays.equals(
          hemDesc.getPollCommand(), L2_POLL_COMMAND));
      otherPollCommandButton.setSelection(
          (!l1PollCommandButton.getSelection()) && (!l2PollCommandButton
              .getSelection()));

      String[] commandParts = hemDesc.getPollCommand();
      StringBuilder command = new StringBuilder();
      for (String part : commandParts) {
        command.append(" x").append(part);
      }
      pollCommandText.setText(command.toString().trim());
      // The text is editable only when Other is selected.
      pollCommandText.setEnabled(otherPollCommandButton
          .getSelection());

      pollSleepEnableButton.setSelection(hemDesc.getPollSleepEnable());
      pollWakeupEnableButton.setSelection(hemDesc
          .getPollWakeupCharacterEnable());
      pollWakeupCharacterText
          .setText("x" + hemDesc.getPollWakeupCharacter());
      pollWakeupCharacterText.setEnabled(pollWakeupEnableButton
          .getSelection());
    }

    // Button state follows the model's flag, so opening the page over unsaved HEM edits shows Save
    // and Revert enabled.
    boolean isDirty = model.getDirtyModel().isHEMDirty();
    saveButton.setEnabled(isDirty);
    revertButton.setEnabled(isDirty);

    // Run last so it sees the checkbox states set above.
    disableWidgets();
  }

  /**
   * Gets the ssm list from the model and populates the list widget.
   */
  private void populateSSMList() {
    String[] ssmChannels = null;
    try {
      ssmChannels = model.getSSMChannels();
    } catch (RBRFatalException | RBRErrorException | RBRWarningException e) {
      LOG.error(e.getMessage(), e);
      return;
    }
    // A failure or an empty result returns before removeAll, leaving the previous entries and
    // count in place.
    if (ssmChannels == null || ssmChannels.length == 0)
      return;

    ssmList.removeAll();
    List finalSsmList = ssmList;
    // Channels are added in natural String order, so "10" comes before "9".
    Arrays.stream(ssmChannels).sorted().forEach(s -> finalSsmList.add(s));
    ssmCountLabel.setText(String.valueOf(ssmList.getItemCount()));
  }

  /**
   * Sets the editor dirty.
   */
  private void setDirty() {
    // Every listener ends here, marking the dirty model's HEM flag and enabling Save and Revert.
    model.getDirtyModel().setIsHEMDirty(true);
    saveButton.setEnabled(true);
    revertButton.setEnabled(true);
  }
}
