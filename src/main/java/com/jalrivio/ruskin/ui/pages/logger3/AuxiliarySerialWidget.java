/*
 * An SWT panel that edits a StreamSerialAuxilarySettings object through an enable checkbox, two
 * level combos and two millisecond text fields. Any user edit reaches notifyListeners, which first
 * copies every control's value into the settings object through makeChanges and then calls each
 * registered ParameterChangeListener. setData swaps in a new settings object, and populate writes
 * it back into the controls with the listeners detached, so loading values does not look like a
 * user edit. The detail controls are enabled only when both the panel itself and the settings'
 * enabled flag are true.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.data.logger2.revg.ActiveState;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class AuxiliarySerialWidget extends Composite {

    /**
     * Serves both text fields. Verify limits keystrokes to digits that still form a valid int, and
     * modify flags the value's range and then publishes the edit.
     */
    private class TextBoxListener implements VerifyListener, ModifyListener {

        /**
         * Builds the text the field would hold by putting the typed character in place of the
         * range start..end. It then accepts only if that character is a digit and the whole result
         * parses as an int. Typing a digit after "2147483647" overflows, so the key is rejected.
         * Backspace and delete are always accepted. Only event.character is checked, not
         * event.text.
         */
        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            event.doit = false;
            char newchar = event.character;
            String string = ((Text) event.widget).getText();
            String newStringStart = string.substring(0, event.start);
            String newStringEnd = string.substring(event.end);
            String newString = newStringStart + newchar + newStringEnd;
            if (Character.isDigit(newchar)) {
                try {
                    Integer.parseInt(newString);
                    event.doit = true;
                } catch (NumberFormatException execp) {
                    return;
                }
            }
            if (newchar == '\b' || newchar == '\177') {
                event.doit = true;
            }
            ((Text) event.widget).addModifyListener(this);
        }

        @Override
        public void modifyText(ModifyEvent e) {
            // An empty field counts as 0 and shows red. With a range of 10 to 120000, 5 shows red
            // and 500 shows white. The colour is the only range check here, and makeChanges still
            // stores whatever number is in the field.
            int value = ((Text) e.widget).getText().isEmpty() ? 0 : Integer.parseInt((((Text) e.widget).getText()));
            ((Text) e.widget).setBackground(value <= 120000 && value >= 10 ? Colours.WHITE : Colours.RED);
            notifyListeners(new ParameterChangeEvent(widget));
        }
    }

    private class AuxiliarySerialSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            notifyListeners(new ParameterChangeEvent(widget));
        }
    }

    /**
     * Copies all five controls into auxSettings, with an empty time field stored as 0. It then
     * recomputes which controls are enabled from the updated settings.
     */
    private void makeChanges() {
        auxSettings.setState(selectionButton.getSelection());
        auxSettings.setActive(ActiveState.getState(activeLevelCombo.getText()));
        auxSettings.setSetup(activeSetupSpinner.getText().isEmpty() ? 0 : Integer.parseInt(activeSetupSpinner.getText()));
        auxSettings.setHold(activeHoldSpinner.getText().isEmpty() ? 0 : Integer.parseInt(activeHoldSpinner.getText()));
        auxSettings.setSleep(SleepState.getState(sleepLevelCombo.getText()));
        updateWidgetState();
    }

    public static class ParameterChangeEvent extends EventObject {
        private static final long serialVersionUID = -6742927291531892351L;

        public ParameterChangeEvent(Object source) {
            super(source);
        }

    }

    /**
     * This is an ArrayList, so adding the same listener twice makes it fire twice, and removing it
     * drops only one copy.
     */
    private final List<ParameterChangeListener> parameterChangeListeners = new ArrayList<>();
    private final static String SERIAL_AUX_TIME_MS = Messages.L2BasicConfigurationTab_SERIAL_AUX_TIME_MS;
    private final static String SERIAL_AUX_ENABLE = Messages.L2BasicConfigurationTab_SERIAL_AUX_ENABLE;
    private final static String SERIAL_AUX_ENABLE_TOOL_TIP = Messages.L2BasicConfigurationTab_SERIAL_AUX_ENABLE_TOOL_TIP;
    private final static String SERIAL_AUX_ACTIVE = Messages.L2BasicConfigurationTab_SERIAL_AUX_ACTIVE;
    private final static String SERIAL_AUX_SLEEP = Messages.L2BasicConfigurationTab_SERIAL_AUX_SLEEP;
    /**
     * Each label is built from localized parts, for example the active text, then the setup text,
     * then the millisecond unit in brackets.
     */
    private final static String SERIAL_AUX_SETUP = SERIAL_AUX_ACTIVE + " " + Messages.L2BasicConfigurationTab_SERIAL_AUX_SETUP + " (" + SERIAL_AUX_TIME_MS + ")";
    private final static String SERIAL_AUX_HOLD = SERIAL_AUX_ACTIVE + " " + Messages.L2BasicConfigurationTab_SERIAL_AUX_HOLD + " (" + SERIAL_AUX_TIME_MS + ")";
    private final static String SERIAL_AUX_ACTIVE_LEVEL = SERIAL_AUX_ACTIVE + " " + Messages.L2BasicConfigurationTab_SERIAL_AUX_LEVEL;
    private final static String SERIAL_AUX_SLEEP_LEVEL = SERIAL_AUX_SLEEP + " " + Messages.L2BasicConfigurationTab_SERIAL_AUX_LEVEL;
    /**
     * These bounds match the range that modifyText checks before it colours the field.
     */
    private final static String TEXTBOX_TOOLTIP = "Value must be between " + 10 + "ms and " + 120000 + "ms";

    /**
     * Field initializers run after super returns, so the listeners and the default disabled
     * settings already exist when the builders and populate use them. widget is assigned last and
     * serves as the event source.
     */
    public AuxiliarySerialWidget(Composite parent, int style) {
        super(parent, style);
        setupLayout();
        addWidgets();
        populate();
        widget = this;
    }

    private void setupLayout() {
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);
    }

    private void addWidgets() {
        createSelectionWidget();
        createActiveWidgets();
        createSleepWidgets();
    }

    private void createSelectionWidget() {
        selectionButton = CheckButtonBuilder.getBuilder(this).withText(SERIAL_AUX_ENABLE).withSelectionListener(selectionListener).withToolTip(SERIAL_AUX_ENABLE_TOOL_TIP).withGD(new GridData(SWT.NONE, SWT.NONE, false, false, 2, 1)).build();
    }

    private void createActiveWidgets() {
        LabelBuilder.getBuilder(this).withText(String.format("%s:", SERIAL_AUX_ACTIVE_LEVEL)).build();
        activeLevelCombo = ComboBuilder.getBuilder(this).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withSelectionListener(selectionListener).build();
        // Items are added as lowercase enum names, and populate relies on that form when it looks
        // up the index to select.
        for (ActiveState activeState : ActiveState.values()) {
            activeLevelCombo.add(activeState.name().toLowerCase(Locale.ROOT));
        }

        LabelBuilder.getBuilder(this).withText(String.format("%s:", SERIAL_AUX_SETUP)).build();
        activeSetupSpinner = TextBuilder.getBuilder(this).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withToolTip(TEXTBOX_TOOLTIP).withModifyListener(textBoxListener).withVerifyListener(textBoxListener).build();
        LabelBuilder.getBuilder(this).withText(String.format("%s:", SERIAL_AUX_HOLD)).build();
        activeHoldSpinner = TextBuilder.getBuilder(this).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withToolTip(TEXTBOX_TOOLTIP).withModifyListener(textBoxListener).withVerifyListener(textBoxListener).build();
    }

    private void createSleepWidgets() {
        LabelBuilder.getBuilder(this).withText(String.format("%s:", SERIAL_AUX_SLEEP_LEVEL)).build();
        sleepLevelCombo = ComboBuilder.getBuilder(this).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withSelectionListener(selectionListener).build();
        for (SleepState sleepState : SleepState.values()) {
            sleepLevelCombo.add(sleepState.name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Keeps the given object rather than a copy. Later edits in the panel call setters on that
     * same instance.
     */
    public void setData(StreamSerialAuxilarySettings data) {
        this.auxSettings = data;
        populate();
    }

    /**
     * Listeners are removed first so that setText on the time fields does not start modifyText. If
     * it did, notifyListeners would run makeChanges partway through the update. Both combos find
     * their entry with indexOf on the lowercase enum name, which matches the items added at
     * creation.
     */
    private void populate() {
        removeListeners();
        selectionButton.setSelection(auxSettings.isEnabled());
        activeLevelCombo.select(activeLevelCombo.indexOf(auxSettings.getActive().name().toLowerCase(Locale.ROOT)));
        activeSetupSpinner.setText(Integer.toString(auxSettings.getSetup()));
        activeHoldSpinner.setText(Integer.toString(auxSettings.getHold()));
        sleepLevelCombo.select(sleepLevelCombo.indexOf(auxSettings.getSleep().name().toLowerCase(Locale.ROOT)));
        updateWidgetState();
        addListeners();
    }

    private void removeListeners() {
        activeHoldSpinner.removeModifyListener(textBoxListener);
        activeHoldSpinner.removeVerifyListener(textBoxListener);
        activeSetupSpinner.removeModifyListener(textBoxListener);
        activeSetupSpinner.removeVerifyListener(textBoxListener);
        activeLevelCombo.removeSelectionListener(selectionListener);
        sleepLevelCombo.removeSelectionListener(selectionListener);
    }

    private void addListeners() {
        activeHoldSpinner.addModifyListener(textBoxListener);
        activeHoldSpinner.addVerifyListener(textBoxListener);
        activeSetupSpinner.addModifyListener(textBoxListener);
        activeSetupSpinner.addVerifyListener(textBoxListener);
        activeLevelCombo.addSelectionListener(selectionListener);
        sleepLevelCombo.addSelectionListener(selectionListener);
    }

    /**
     * The checkbox follows only the panel's own enabled state, so a disabled feature can still be
     * switched back on. The other controls also need the settings' enabled flag.
     */
    private void updateWidgetState() {
        selectionButton.setEnabled(isEnabled());
        activeLevelCombo.setEnabled(isEnabled() && auxSettings.isEnabled());
        activeSetupSpinner.setEnabled(isEnabled() && auxSettings.isEnabled());
        activeHoldSpinner.setEnabled(isEnabled() && auxSettings.isEnabled());
        sleepLevelCombo.setEnabled(isEnabled() && auxSettings.isEnabled());
    }

    /**
     * Returns the same object that makeChanges writes into, so callers see each edit as soon as it
     * happens.
     */
    public StreamSerialAuxilarySettings getSettings() {
        return auxSettings;
    }

    public boolean areSettingsEnabled() {
        return auxSettings.isEnabled();
    }

    public ActiveState getActiveState() {
        return auxSettings.getActive();
    }

    public SleepState getSleepState() {
        return auxSettings.getSleep();
    }

    /**
     * The getters in this group all read auxSettings directly. They reflect the last setData call
     * or the last user edit.
     */
    public int getSetuptime() {
        return auxSettings.getSetup();
    }

    public int getHoldTime() {
        return auxSettings.getHold();
    }

    /**
     * SWT's checkSubclass rejects subclasses declared outside its own packages, so it is
     * overridden here to allow this class to extend Composite.
     */
    @Override
    protected void checkSubclass() {
        // Allow subclassing of this SWT widget
    }

    /**
     * First enables or disables every descendant recursively. When enabling while the settings
     * flag is off, it then turns the four detail controls back off, which gives the same result as
     * updateWidgetState.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Control child : this.getChildren()) {
            enableControls(child, enabled);
        }
        if (enabled && !areSettingsEnabled()) {
            activeLevelCombo.setEnabled(false);
            activeSetupSpinner.setEnabled(false);
            activeHoldSpinner.setEnabled(false);
            sleepLevelCombo.setEnabled(false);
        }
    }

    /**
     * Recurses into nested composites depth first, setting the children before the parent. Null or
     * disposed controls are skipped.
     */
    private void enableControls(Control control, boolean enabled) {
        if (control != null && !control.isDisposed()) {
            if (control instanceof Composite) {
                for (Control innercontrol : ((Composite) control).getChildren()) {
                    enableControls(innercontrol, enabled);
                }
            }
            control.setEnabled(enabled);
        }
    }

    public void addParameterChangeListener(ParameterChangeListener listener) {
        parameterChangeListeners.add(listener);
    }

    public void removeParameterChangeListener(ParameterChangeListener listener) {
        parameterChangeListeners.remove(listener);
    }

    /**
     * The settings are updated before any listener runs, so a listener that calls getSettings or
     * the getters sees the new values. Listeners should not add or remove listeners during this
     * loop, because the list is being streamed.
     */
    private void notifyListeners(ParameterChangeEvent event) {
        makeChanges();
        parameterChangeListeners.stream().forEach(l -> l.parametersChanged(event));
    }

    /**
     * These are single shared instances. removeListeners and addListeners depend on these exact
     * references to detach and reattach them.
     */
    private AuxiliarySerialSelectionListener selectionListener = new AuxiliarySerialSelectionListener();
    private TextBoxListener textBoxListener = new TextBoxListener();
    private Button selectionButton;

    private Combo activeLevelCombo;
    private Text activeSetupSpinner;
    private Text activeHoldSpinner;
    private Combo sleepLevelCombo;
    /**
     * This stays null until the constructor finishes and is used as the source of every
     * ParameterChangeEvent.
     */
    private AuxiliarySerialWidget widget;
    private StreamSerialAuxilarySettings auxSettings = new StreamSerialAuxilarySettings(false);

    /**
     * Called after every user edit to the checkbox, the combos or the time fields, once the
     * settings object already holds the new values.
     */
    public interface ParameterChangeListener extends EventListener {

        public void parametersChanged(ParameterChangeEvent event);

    }

}
