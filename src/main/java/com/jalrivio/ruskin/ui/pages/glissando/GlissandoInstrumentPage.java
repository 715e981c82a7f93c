/*
 * Builds an SWT page with three groups for a Glissando service: a configure group for registered
 * instruments and their sampling period (add, update, remove), a connect group for discovered
 * instruments with their state, and a deployment group that stays hidden until a connect succeeds
 * and then starts or stops logging. Each service call runs on its own daemon thread, and its
 * result is passed back through Display.asyncExec, where a disposed-widget check comes first. The
 * fields loadedPeriod, deploymentSerial and deploymentEnabled carry state between callbacks and
 * decide which buttons are enabled. createFormContent must run before restoreState or any
 * callback, because the widget fields are null until then.
 */
package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentConfigResponse;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentListResponse;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentResponse;
import com.jalrivio.ruskin.ui.listeners.SerialNumberTraverseListener;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Worker threads touch only the final glissando field and captured locals; every widget and
 * mutable field is read and written inside UI-thread code, either in listeners or in asyncExec
 * bodies.
 */
public class GlissandoInstrumentPage {
    private static final Logger LOG = Logger.getLogger(GlissandoInstrumentPage.class);

    /**
     * Service client shared by all worker threads; each request method below calls it off the UI
     * thread.
     */
    private final GlissandoV2 glissando;

    private Combo configurationCombo;
    private Combo instrumentCombo;
    private Text serialText;

    private Group configureGroup;
    /**
     * Period editor for the configure group; its change callback re-runs updateEnableButton so the
     * update button follows edits.
     */
    private SamplingRateControl configureRate;
    private Button updateButton;
    private Button addButton;
    private Button removeButton;

    private Button connectButton;
    private Label stateInfoLabel;
    private Label lastSeenInfoLabel;
    private Composite errorBottomComposite;
    private Label connectErrorLabel;
    private GridData connectErrorLabelGD;

    private Group deploymentGroup;
    private Label deploymentStateLabel;
    private Button deploymentToggleButton;
    private SamplingRateControl deploymentRate;
    /**
     * Serial bound by the last successful connect; while it is empty, toggleDeploymentAsync
     * returns without doing anything.
     */
    private String deploymentSerial = "";
    /**
     * Decides which label the toggle shows and which of startLogging or stopLogging the next click
     * sends.
     */
    private boolean deploymentEnabled = false;

    private String loadedSerial = "";
    /**
     * Period last fetched or pushed for the configured instrument; the update button is enabled
     * only when configureRate differs from it, e.g. loaded 1000 and control 500 enables it.
     */
    private int loadedPeriod = 0;

    // CONSTRUCTORS

    public GlissandoInstrumentPage(GlissandoV2 glissando) {
        this.glissando = glissando;
    }

    // Glissando idle means "not deployed" (inverse of enabled)
    private static boolean isEnabledState(String state) {
        // The comparison ignores case, so "IDLE" also counts as idle; null counts as not enabled,
        // and any other string, including an empty one, counts as enabled.
        return state != null && !"idle".equalsIgnoreCase(state);
    }

    /**
     * Groups are created in this order, so they stack in the parent's grid in this order, with the
     * error pane below them.
     */
    public void createFormContent(Composite parent) {
        createConfigureGroup(parent);
        createConnectGroup(parent);
        createDeploymentGroup(parent);

        // bottom error pane
        errorBottomComposite = RBRComposite.getBottomPanel(parent, 1, 3);

        connectErrorLabel = RBRLabel.getError(errorBottomComposite);
        connectErrorLabelGD = (GridData) connectErrorLabel.getLayoutData();
        // Excluding the hidden label keeps it from taking space until setConnectError shows it.
        connectErrorLabelGD.exclude = true;
        connectErrorLabel.setVisible(false);

        // fill in current data - instruments loader first, then the discovery search
        loadInstrumentAsync();
        // Both loaders start their own threads at once, so their results may reach the UI in
        // either order.
        loadDiscoveredInstrumentsAsync();
    }

    /**
     * Recomputes every button's enablement from the current widget contents; only
     * updateConnectButton guards against null, so this needs createFormContent to have run first.
     */
    public void restoreState() {
        updateAddButton();
        updateEnableButton();
        updateConnectButton();
    }
    
    // ADD/UPDATE/REMOVE/CONNECT CALLBACKS
        //- add button
    private void addInstrumentAsync() {
        // The text is read here on the UI thread, because SWT widgets cannot be read from the
        // worker thread.
        String serial = serialText.getText();
        if (StringUtilities.isNullOrEmpty(serial)) {
            return;
        }

        // On success the chain is addInstrument, then a push of the current period, then a reload
        // that selects the new serial, which in turn fetches its configuration. An ApiException is
        // only logged, and the UI is left as it was.
        Thread thread = new Thread(() -> {
            try {
                // add instrument
                glissando.addInstrument(serial);
                Display.getDefault().asyncExec(() -> {
                    // The page may have been disposed while the request was in flight; touching a
                    // disposed widget throws an SWTException.
                    if (serialText.isDisposed()) {
                        return;
                    }
                    // push the sampling configuration, then reload the list and select the new serial
                    updateInstrumentConfigAsync(serial, () -> loadInstrumentAsync(serial));
                });
            } catch (ApiException e) {
                LOG.error("Failed to add instrument: " + e.getMessage(), e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void bindDeployment(InstrumentResponse response, InstrumentConfigResponse config) {
        // A null serial becomes empty, which makes later toggle clicks do nothing.
        deploymentSerial = response.getSerial() != null ? response.getSerial() : "";

        String state = response.getState();
        deploymentStateLabel.setText(state != null ? state : "");
        deploymentStateLabel.requestLayout();

        // Without sampling data the rate control keeps whatever period it showed before.
        if (config != null && config.getSampling() != null) {
            deploymentRate.applyPeriod(config.getSampling().getPeriod());
        }

        deploymentEnabled = isEnabledState(state);
        // The toggle is created disabled and is enabled here once an instrument is bound.
        deploymentToggleButton.setEnabled(true);
        updateDeploymentToggleLabel();
        // showDeploymentGroup returns early if the group is already visible, so a repeated connect
        // only rebinds the values.
        showDeploymentGroup();
    }

    private void connectInstrumentAsync(String serial) {
        if (StringUtilities.isNullOrEmpty(serial)) {
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                // Connect and configuration fetch run one after the other on the same thread; an
                // exception from either skips the binding and shows the error instead.
                InstrumentResponse response = glissando.connectInstrument(serial);
                InstrumentConfigResponse config = glissando.getInstrumentConfiguration(serial);

                Display.getDefault().asyncExec(() -> {
                    if (deploymentStateLabel.isDisposed()) {
                        return;
                    }
                    // Clears any error left by an earlier failed connect before the new values are
                    // bound.
                    setConnectError("", false);
                    bindDeployment(response, config);
                });
            } catch (ApiException e) {
                LOG.error("Failed to connect to instrument: " + e.getMessage(), e);
                Display.getDefault().asyncExec(() -> {
                    if (deploymentStateLabel.isDisposed()) {
                        return;
                    }
                    // The exception message is appended so the user sees the cause reported by the
                    // service.
                    setConnectError(Messages.GlissandoInstrumentPage_CONNECT_ERROR + ": " + e.getMessage(), true);
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    // PANEL CREATION

        // Construct the configure group
    private void createConfigureGroup(Composite parent) {
        // Three columns, spanning three cells of the parent grid.
        configureGroup = RBRGroup.getColumned(parent, Messages.GlissandoInstrumentPage_CONFIGURE_GROUP, 3);
        GridData configureGroupGD = (GridData) configureGroup.getLayoutData();
        configureGroupGD.horizontalSpan = 3;

        // configured instrument combo
        configurationCombo = RBRCombo.get(configureGroup, Messages.GlissandoInstrumentPage_SELECT_LABEL, new String[0]);
        ((GridData) configurationCombo.getLayoutData()).widthHint = 120;
        configurationCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Each selection fetches that instrument's configuration into the rate control.
                onInstrumentSelected();
            }
        });

        // custom serial num (6 digit numeric)
        serialText = RBRText.get(configureGroup, false, Messages.GlissandoInstrumentPage_NEW_INSTRUMENT_LABEL, "", "");
        // indent text field
        ((GridData) serialText.getParent().getLayoutData()).horizontalIndent = 15;
        ((GridData) serialText.getLayoutData()).widthHint = 50;

        // serial number input filtering
        SerialNumberTraverseListener serialNumberListener = new SerialNumberTraverseListener(serialText, s -> {});
        // One listener object filters both traversal and typed input; its callback does nothing
        // here.
        serialText.addTraverseListener(serialNumberListener);
        serialText.addVerifyListener(serialNumberListener);
        // when sn changed update enable and add button (for duplicate check).
        serialText.addModifyListener(e -> {updateEnableButton(); updateAddButton();});

        // add button - enabled once a new 6-digit serial is entered
        addButton = RBRButton.getPush(configureGroup, false, Messages.GlissandoInstrumentPage_ADD_BUTTON);
        addButton.setEnabled(false);
        addButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                addInstrumentAsync();
            }
        });

        // setup sampling rate (span 3)
        Composite samplingRow = RBRComposite.getColumnedSpanning(configureGroup, 3, 3);
        // The callback fires on period edits, so the update button turns on once the period
        // differs from loadedPeriod.
        configureRate = new SamplingRateControl(samplingRow, this::updateEnableButton);

        // Update and remove buttons
        Composite buttonRow = RBRComposite.getColumnedSpanning(configureGroup, 2, 3);

        updateButton = RBRButton.getPush(buttonRow, false, Messages.GlissandoInstrumentPage_UPDATE_BUTTON);
        updateButton.setEnabled(false);
        updateButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int idx = configurationCombo.getSelectionIndex();
                // A negative index means an empty combo or no selection, and nothing is sent.
                if (idx < 0) {
                    return;
                }
                // With a null onSuccess the list is not reloaded after an update.
                updateInstrumentConfigAsync(configurationCombo.getItem(idx), null);
            }
        });

        removeButton = RBRButton.getPush(buttonRow, false, Messages.GlissandoInstrumentPage_REMOVE_BUTTON);
        removeButton.setEnabled(false);
        removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int idx = configurationCombo.getSelectionIndex();
                if (idx < 0) {
                    return;
                }
                // Removes the selected serial; on success the list reloads with nothing selected.
                removeInstrumentAsync(configurationCombo.getItem(idx));
            }
        });
    }

        // construct connect group
    private void createConnectGroup(Composite parent) {
        // Two columns: selection or info on the left, with buttons or filler on the right.
        Group connectGroup = RBRGroup.getColumned(parent, Messages.GlissandoInstrumentPage_CONNECT_GROUP, 2);
        ((GridData) connectGroup.getLayoutData()).horizontalSpan = 3;

        // column separation
        ((GridLayout) connectGroup.getLayout()).horizontalSpacing = 20;

        // discovered instrument combo
        instrumentCombo = RBRCombo.get(
            connectGroup, Messages.GlissandoInstrumentPage_SELECT_LABEL, new String[0]
        );
        ((GridData) instrumentCombo.getLayoutData()).widthHint = 120;

        instrumentCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Each selection fetches that serial's state and last-seen values.
                displaySelectedInstrumentInfo();
            }
        });

        // discover button contained within col 2
        Button discoverButton = RBRButton.getPush(connectGroup, false, Messages.GlissandoInstrumentPage_DISCOVER_BUTTON);
        // align the button cell to the end of the row
        GridData discoverGD = (GridData) discoverButton.getParent().getLayoutData();
        // Pushes the discover button's cell to the end of the row.
        discoverGD.horizontalAlignment = GridData.END;
        discoverGD.grabExcessHorizontalSpace = true;

        discoverButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                loadDiscoveredInstrumentsAsync();
            }
        });

        // info "panel"
        stateInfoLabel = RBRLabel.get(
            connectGroup, false,
            "State", ""
        );
        // The blank cell fills the second column, so the next label starts a new row.
        RBRLabel.get(connectGroup, false, "", ""); // filler cell

        lastSeenInfoLabel = RBRLabel.get(
            connectGroup, false,
            "Last seen", ""
        );
        RBRLabel.get(connectGroup, false, "", "");

        // connect button
        connectButton = RBRButton.getPush(connectGroup, false, Messages.GlissandoInstrumentPage_CONNECT_BUTTON);
        connectButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int idx = instrumentCombo.getSelectionIndex();
                if (idx < 0) {
                    return;
                }
                connectInstrumentAsync(instrumentCombo.getItem(idx));
            }
        });

        // bootstrap enablement from the current item count
        updateConnectButton();
        // fill the info cells from the current selection
        displaySelectedInstrumentInfo();
    }

        // construct deploy group (initially hidden)
    private void createDeploymentGroup(Composite parent) {
        // The group appears only after bindDeployment calls showDeploymentGroup.
        deploymentGroup = RBRGroup.getColumned(parent, Messages.GlissandoInstrumentPage_DEPLOYMENT_GROUP, 2);
        // stretch the group
        GridData deploymentGroupGD = (GridData) deploymentGroup.getLayoutData();
        deploymentGroupGD.horizontalSpan = 3;
        // occupy no room while hidden
        deploymentGroupGD.exclude = true;
        deploymentGroup.setVisible(false);
        // column separation
        ((GridLayout) deploymentGroup.getLayout()).horizontalSpacing = 20;

        deploymentStateLabel = RBRLabel.get(
            deploymentGroup, false,
            "State", ""
        );

        // row span 2: sampling row
        Composite samplingRow = RBRComposite.getColumnedSpanning(deploymentGroup, 3, 2);
        // Shows the connected instrument's period; edits to it trigger nothing.
        deploymentRate = new SamplingRateControl(samplingRow, () -> {});

        deploymentToggleButton = RBRButton.getPush(deploymentGroup, false, Messages.GlissandoInstrumentPage_ENABLE_BUTTON);
        // Stays disabled until a connect binds a serial.
        deploymentToggleButton.setEnabled(false);

        deploymentToggleButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleDeploymentAsync();
            }
        });
    }

    // PRIMITIVE METHODS

        // called when instrument is selected
    private void displaySelectedInstrumentInfo() {
        // An empty selection clears the info cells at once; otherwise the state is fetched on a
        // worker thread.
        int idx = instrumentCombo.getSelectionIndex();

        // display load information
        String serial = idx < 0 ? null : instrumentCombo.getItem(idx);
        if (StringUtilities.isNullOrEmpty(serial)) {
            setInstrumentInfo("", "");
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                InstrumentResponse state = glissando.getInstrumentState(serial);
                // A null response or null fields become empty strings, so the labels never receive
                // null.
                String stateValue = (state != null && state.getState() != null)
                    ? state.getState()
                    : "";
                String lastSeenValue = (state != null && state.getLastSeenAt() != null)
                    ? state.getLastSeenAt()
                    : "";

                // UI thread
                Display.getDefault().asyncExec(() -> {
                    if (stateInfoLabel.isDisposed()) {
                        return;
                    }
                    setInstrumentInfo(stateValue, lastSeenValue);
                });
            } catch (ApiException e) {
                LOG.warn("Failed to load instrument state: " + e.getMessage(), e);
                Display.getDefault().asyncExec(() -> {
                    if (stateInfoLabel.isDisposed()) {
                        return;
                    }
                    // On failure the cells are cleared instead of keeping the previous
                    // instrument's values.
                    setInstrumentInfo("", "");
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

        // API - fill the connect combo with discovered instrument serials
    private void loadDiscoveredInstrumentsAsync() {
        Thread thread = new Thread(() -> {

            try {
                InstrumentListResponse response = glissando.discoverInstruments();

                List<InstrumentResponse> instruments = response.getResults();

                final String[] serials;
                // A null or empty result list gives an empty array, which clears the combo.
                if (instruments == null || instruments.isEmpty()) {
                    serials = new String[0];
                } else {
                    serials = new String[instruments.size()];
                    for (int i = 0; i < instruments.size(); i++) {
                        String serial = instruments.get(i).getSerial();
                        // Null serials are replaced with empty strings, because SWT's setItems
                        // rejects null items.
                        serials[i] = serial != null ? serial : "";
                    }
                }

                // swt thread
                Display.getDefault().asyncExec(() -> {
                    if (instrumentCombo.isDisposed()) {
                        return;
                    }
                    // setItems replaces all entries and drops the current selection.
                    instrumentCombo.setItems(serials);
                    // Re-evaluated against the new item count, so connect is enabled only if
                    // something was discovered.
                    updateConnectButton();
                });
            } catch (ApiException e) {
                LOG.warn("Failed to discover instruments: " + e.getMessage(), e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

        // API - load all instruments
    private void loadInstrumentAsync() {
        // Reloads without selecting anything afterwards.
        loadInstrumentAsync(null);
    }

        // API - load all instruments, optionally selecting the given serial
    private void loadInstrumentAsync(String selectSerial) {
        Thread thread = new Thread(() -> {

            try {
                InstrumentListResponse response = glissando.getInstruments();

                List<InstrumentResponse> instruments = response.getResults();
                final String[] serials;
                // A null or empty list gives an empty array, which clears the combo and disables
                // remove and update.
                if (instruments == null || instruments.isEmpty()) {
                    serials = new String[0];
                } else {
                    serials = new String[instruments.size()];
                    for (int i = 0; i < instruments.size(); i++) {
                        String serial = instruments.get(i).getSerial();
                        serials[i] = serial != null ? serial : "";
                    }
                }

                // push to swt ui thread
                Display.getDefault().asyncExec(() -> {
                    // serialText stands in for the whole page here; if it is disposed, the page is
                    // gone.
                    if (serialText.isDisposed()) {
                        return;
                    }
                    configurationCombo.setItems(serials);

                    // Selects the first entry equal to selectSerial and fetches its configuration;
                    // if none matches, nothing is selected.
                    if (selectSerial != null) {
                        for (int i = 0; i < serials.length; i++) {
                            if (selectSerial.equals(serials[i])) {
                                configurationCombo.select(i);
                                onInstrumentSelected();
                                break;
                            }
                        }
                    }
                    // Both depend on the combo contents: add checks for duplicates, and remove and
                    // update need a non-empty list.
                    updateAddButton();
                    updateEnableButton();
                });
            } catch (ApiException e) {
                LOG.warn("Failed to load instruments: " + e.getMessage(), e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

        // API - load the configuration of the selected instrument
    private void onInstrumentSelected() {
        // An empty combo or no selection leaves the loaded state untouched.
        int idx = configurationCombo.getSelectionIndex();
        if (idx < 0) {
            return;
        }

        String serial = configurationCombo.getItem(idx);
        if (StringUtilities.isNullOrEmpty(serial)) {
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                InstrumentConfigResponse config = glissando.getInstrumentConfiguration(serial);

                Display.getDefault().asyncExec(() -> {
                    if (serialText.isDisposed()) {
                        return;
                    }
                    loadedSerial = serial;
                    // When there is no sampling data, loadedPeriod becomes 0 while the control
                    // keeps its old value, so update is enabled unless the control also reads 0.
                    loadedPeriod = config != null && config.getSampling() != null
                        ? config.getSampling().getPeriod()
                        : 0;

                    // For example, a fetched period of 1000 sets both loadedPeriod and the control
                    // to 1000, which disables update until the user edits the period.
                    if (config != null && config.getSampling() != null) {
                        configureRate.applyPeriod(config.getSampling().getPeriod());
                    }
                    updateEnableButton();
                });
            } catch (ApiException e) {
                LOG.warn("Failed to load instrument configuration: " + e.getMessage(), e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

        // API - remove instrument
    private void removeInstrumentAsync(String serial) {
        if (StringUtilities.isNullOrEmpty(serial)) {
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                // On success the loaded state is reset, the new-serial text is cleared and the
                // list reloads; failures are only logged.
                glissando.removeInstrument(serial);
                Display.getDefault().asyncExec(() -> {
                    if (serialText.isDisposed()) {
                        return;
                    }
                    loadedSerial = "";
                    loadedPeriod = 0;
                    // Clearing the text fires the modify listener, which re-runs both enablement
                    // checks before the reload runs them again.
                    serialText.setText("");
                    loadInstrumentAsync();
                });
            } catch (ApiException e) {
                LOG.error("Failed to remove instrument: " + e.getMessage(), e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

        // show or hide the connect error line
    private void setConnectError(String text, boolean visible) {
        // The null checks let this run before the error pane exists, and the disposed checks let
        // it run after teardown.
        if (connectErrorLabel != null && !connectErrorLabel.isDisposed()) {
            connectErrorLabel.setText(text);
            connectErrorLabel.setVisible(visible);
            // The exclude flag follows visibility, so a hidden error takes no space in the layout.
            connectErrorLabelGD.exclude = !visible;
        }

        if (errorBottomComposite != null && !errorBottomComposite.isDisposed()) {
            // Packing resizes the pane to fit the new text or its absence.
            errorBottomComposite.pack();
        }
    }

    // Connect groups info label children
    private void setInstrumentInfo(String name, String uri) {
        // The first argument goes to the state cell and the second to the last-seen cell.
        stateInfoLabel.setText(name);
        lastSeenInfoLabel.setText(uri);
        stateInfoLabel.requestLayout();
        lastSeenInfoLabel.requestLayout();
    }

        // Show deploy group
    private void showDeploymentGroup() {
        GridData deploymentGroupGD = (GridData) deploymentGroup.getLayoutData();
        // The exclude flag marks the group as hidden; if it is already shown, no relayout is
        // needed.
        if (!deploymentGroupGD.exclude) {
            return;
        }
        // include in layout again
        deploymentGroupGD.exclude = false;
        deploymentGroup.setVisible(true);
        // trigger a layout to make room for the group
        deploymentGroup.getParent().layout(true, true);
    }

        // API - enable/disable deployment
    private void toggleDeploymentAsync() {
        if (StringUtilities.isNullOrEmpty(deploymentSerial)) {
            return;
        }

        // The target and serial are captured on the UI thread before the worker starts, so a later
        // rebind cannot change this request.
        boolean targetEnabled = !deploymentEnabled;
        String serial = deploymentSerial;

        // Disabling the toggle blocks a second request until this one finishes, either way.
        deploymentToggleButton.setEnabled(false);

        Thread thread = new Thread(() -> {
            try {
                // When enabling, startLogging is sent; when disabling, stopLogging is sent.
                InstrumentResponse response = targetEnabled
                    ? glissando.startLogging(serial)
                    : glissando.stopLogging(serial);

                // back to swt ui thread
                Display.getDefault().asyncExec(() -> {
                    if (deploymentToggleButton.isDisposed()) {
                        return;
                    }
                    String newState = response != null ? response.getState() : null;
                    // A null state keeps the previous label text.
                    if (newState != null) {
                        deploymentStateLabel.setText(newState);
                        deploymentStateLabel.requestLayout();
                    }
                    // The flag is set from the requested target, not from the returned state
                    // string.
                    deploymentEnabled = targetEnabled;
                    deploymentToggleButton.setEnabled(true);
                    updateDeploymentToggleLabel();
                });
            } catch (ApiException e) {
                LOG.error("Failed to update deployment state: " + e.getMessage(), e);
                Display.getDefault().asyncExec(() -> {
                    if (deploymentToggleButton.isDisposed()) {
                        return;
                    }
                    // On failure deploymentEnabled and the label stay unchanged, and the button
                    // comes back so the user can retry; the error is only logged.
                    deploymentToggleButton.setEnabled(true);
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

        // button enablement logic

    private void updateAddButton() {
        String serial = serialText.getText();
        // Exactly six digits are needed: "12345" or "12a456" disables add, and "123456" passes on
        // to the duplicate check.
        if (StringUtilities.isNullOrEmpty(serial) || !serial.matches("\\d{6}")) {
            addButton.setEnabled(false);
            return;
        }

        // disable add button if serial is already in the list
        for (String item : configurationCombo.getItems()) {
            if (serial.equals(item)) {
                addButton.setEnabled(false);
                return;
            }
        }
        addButton.setEnabled(true);
    }

        // connect button needs discovered instruments
    private void updateConnectButton() {
        // The guard covers calls made before the connect group exists or after it has been
        // disposed.
        if (connectButton == null || connectButton.isDisposed()) {
            return;
        }

        // enable only if instruments were discovered
        connectButton.setEnabled(instrumentCombo.getItemCount() > 0);
    }

        // update text on the deployment toggle button
    private void updateDeploymentToggleLabel() {
        // The text shows the action a click will take, which is the opposite of the current state.
        deploymentToggleButton.setText(deploymentEnabled
            ? Messages.GlissandoInstrumentPage_DISABLE_BUTTON
            : Messages.GlissandoInstrumentPage_ENABLE_BUTTON);
        deploymentToggleButton.requestLayout();
    }

        // remove/update need listed instruments and no pending new serial; update also needs a changed period
    private void updateEnableButton() {
        // hasSelection is true when the list has items and no new serial is typed; the actual
        // selection index is checked by the button handlers, which return if nothing is selected.
        boolean hasSelection = configurationCombo.getItemCount() > 0
            && StringUtilities.isNullOrEmpty(serialText.getText());
        removeButton.setEnabled(hasSelection);
        updateButton.setEnabled(
            hasSelection && configureRate.getPeriod() != loadedPeriod
        );
    }

        // API - update the instruments sampling rate
    private void updateInstrumentConfigAsync(String serial, Runnable onSuccess) {
        if (StringUtilities.isNullOrEmpty(serial)) {
            return;
        }

        // The period is read on the UI thread and sent as a map with one "period" entry, e.g.
        // {period=500}.
        int period = configureRate.getPeriod();
        Map<String, Object> sampling = new HashMap<>();
        sampling.put("period", period);

        Thread thread = new Thread(() -> {
            try {
                glissando.updateInstrumentConfiguration(serial, sampling);
                Display.getDefault().asyncExec(() -> {
                    if (serialText.isDisposed()) {
                        return;
                    }
                    // Recording the pushed period disables update until the next edit; onSuccess
                    // runs last, after the buttons are refreshed.
                    loadedSerial = serial;
                    loadedPeriod = period;
                    serialText.setText("");
                    updateEnableButton();
                    updateAddButton();
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                });
            } catch (ApiException e) {
                LOG.error("Failed to update instrument configuration: " + e.getMessage(), e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
