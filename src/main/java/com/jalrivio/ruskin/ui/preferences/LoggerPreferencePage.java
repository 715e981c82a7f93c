package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.Optional;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for logging handling.
 *
 */
public class LoggerPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /** Preference page title. Based on localized message. */
    private static final String DEBUG_PREFERENCE_PAGE_TITLE = Messages.DebugPreferecePage_Title;
    /** 'Always download entire memory' editor label. Based on localized message. */
    private static final String DOWNLOAD_RETRIEVES_8MB = Messages.DebugPreferencePage_DOWNLOAD_RETRIEVES_8MB;
    /** Client level editor title. Based on localized message. */
    private static final String CLIENT_DEBUG_LEVEL_HEADING = Messages.DebugPreferencePage_CLIENT_DEBUG_LEVEL_HEADING;
    /** Server level editor title. Based on localized message. */
    private static final String SERVER_DEBUG_LEVEL_HEADING = Messages.DebugPreferencePage_SERVER_DEBUG_LEVEL_HEADING;
    // Fields for log level labels.

    private static final String DEBUG = Messages.DebugPreferencePage_DEBUG;
    /**
     * Each of these labels is paired in LEVELS with the log4j level name that gets stored.
     */
    private static final String ERROR = Messages.DebugPreferencePage_ERROR;
    private static final String FATAL = Messages.DebugPreferencePage_FATAL;
    private static final String INFO = Messages.DebugPreferencePage_INFO;
    private static final String TRACE = Messages.DebugPreferencePage_TRACE;
    private static final String WARN = Messages.DebugPreferencePage_WARN;

    /** Logging available levels labels and values. */
    private static final String[][] LEVELS = { { TRACE, "TRACE" }, { DEBUG, "DEBUG" }, { INFO, "INFO" },
            { WARN, "WARN" }, { ERROR, "ERROR" }, { FATAL, "FATAL" } };
    private RadioGroupFieldEditor clientDebugLevelEditor;
    private RadioGroupFieldEditor serverDebugLevelEditor;
    /** Boolean field editor for 'Always download entire memory' option. */
    private BooleanFieldEditor downloadEntireMemoryEditor;
    /** Field editor for system debug level. */
    private RadioGroupFieldEditor systemDebugLevelEditor;
    /**
     * Updates logging levels of loggers. The root logger gets the more verbose of the client and server levels,
     * the chart, data and instrument package loggers get their developer levels.
     */
    public static void updateLoggerLevel() {
        // Level.toLevel falls back to DEBUG when the stored string is null or not a known level
        // name.
        final Level client = Level.toLevel(RBRPreferences.getClientLogLevel());
        final Level server = Level.toLevel(RBRPreferences.getServerLogLevel());

        // Level.isGreaterOrEqual is true for the less verbose level, so the root logger takes the
        // more verbose of the two. For example, client WARN and server DEBUG give DEBUG.
        Logger.getRootLogger().setLevel(client.isGreaterOrEqual(server) ? server : client);

        // These package loggers are set after the root level, so their own levels replace the
        // level they would inherit from the root.
        Logger.getLogger(CHART_PACKAGE_NAME).setLevel(RBRPreferences.getDeveloperLoggingChartPreferenceLevel());
        Logger.getLogger("com.jalrivio.ruskin.data").setLevel(RBRPreferences.getDeveloperLoggingDataPreferenceLevel());
        Logger.getLogger(INSTRUMENT_PACKAGE_NAME).setLevel(RBRPreferences.getDeveloperLoggingInstrumentPreferenceLevel());
    }

    private static final String CHART_PACKAGE_NAME = "com.jalrivio.ruskin.ui.charting";

    private static final String INSTRUMENT_PACKAGE_NAME = "com.jalrivio.ruskin.server";
    private Button chartPackageButton;

    public LoggerPreferencePage() {
        super(GRID);
        setPreferenceStore(RBRPreferences.getPreferenceStore());
        setDescription(DEBUG_PREFERENCE_PAGE_TITLE);
        // Writing back the values just read puts the current client and server levels into the
        // store before the radio editors load from it.
        RBRPreferences.setClientLogLevel(RBRPreferences.getClientLogLevel());
        RBRPreferences.setServerLogLevel(RBRPreferences.getServerLogLevel());
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    public boolean performOk() {
        // The editors are null until createFieldEditors runs, so each one is checked before store
        // is called.
        if (null != clientDebugLevelEditor) {
            clientDebugLevelEditor.store();
        }
        if (null != serverDebugLevelEditor) {
            serverDebugLevelEditor.store();
        }
        if (null != systemDebugLevelEditor) {
            systemDebugLevelEditor.store();
        }
        // The logger levels are refreshed only after every editor has stored, so the new
        // preference values are read.
        updateLoggerLevel();
        // The download editor exists only in developer mode, and it is stored after the logger
        // update.
        if (RuntimeOptions.isDeveloper()) {
            Optional.ofNullable(downloadEntireMemoryEditor).ifPresent(BooleanFieldEditor::store);
        }
        return true;
    }

    @Override
    protected void createFieldEditors() {
        // Each LEVELS row pairs a localized label with the log4j level name, and only that name is
        // saved under the preference key.
        clientDebugLevelEditor = new RadioGroupFieldEditor(RBRPreferences.getClientLogLevelPreferenceKey(), CLIENT_DEBUG_LEVEL_HEADING, 1, LEVELS,
                getFieldEditorParent(), true);
        addField(clientDebugLevelEditor);

        serverDebugLevelEditor = new RadioGroupFieldEditor(RBRPreferences.getServerLogLevelPreferenceKey(), SERVER_DEBUG_LEVEL_HEADING, 1, LEVELS,
                getFieldEditorParent(), true);
        addField(serverDebugLevelEditor);
        //the developer case for us is (because developer can be also not registered user):
        // - possibility to download all memory from the logger
        // - log level for system
        addDeveloperFields();
    }

    private void addDeveloperFields() {//TODO replace string labels with messages.
        // Without developer mode, the developer group, the download editor and the system level
        // editor are never created, and systemDebugLevelEditor stays null.
        if (!RuntimeOptions.isDeveloper()) {
            return;
        }

        final Group groupFileLocation = RBRGroup.getFillingHorizontal(getFieldEditorParent(), "Developer");

        downloadEntireMemoryEditor = new BooleanFieldEditor(RBRPreferences.getAlwaysDownloadEntireMemoryPreferenceKey(),
                DOWNLOAD_RETRIEVES_8MB, groupFileLocation);
        addField(downloadEntireMemoryEditor);
        addSystemSpecificLoggingFields(groupFileLocation);

    }

    /**
     * Creates UI for programmers to control logging independently for each package.
     *
     * @param parent
     *            Parent object.
     */
    private void addSystemSpecificLoggingFields(Composite parent) {
        Group systemEnableLoggingGroup = RBRGroup.getColumned(parent, "System logging", 2); //TODO move to preference manager
        final Group systemGroup = RBRGroup.get(systemEnableLoggingGroup, "System"); //TODO move to preference manager
        // The level editor has to exist before the radio buttons are made, because each
        // SystemLoggingSelection is handed systemDebugLevelEditor when it is constructed.
        addLoggingLevel(systemEnableLoggingGroup);
        addSystemFields(systemGroup);
        // Calling setSelection does not fire a selection event, so a Selection event is sent by
        // hand to run the Chart button's handler as if it had been clicked.
        chartPackageButton.setSelection(true);
        chartPackageButton.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Fields which allow to turn on/off the developer mode for every package, but only for one package at the same time.
     * <p>
     * Currently this list contains: Chart, Data, Instrument (sub-package of server).
     * <p>
     * Also every button has tooltip with corresponding package name.
     * 
     *
     * @param parent
     *            Parent object which should contain fields. Mostly groups with custom layouts.
     */
    private void addSystemFields(Composite parent) {
        chartPackageButton = RBRButton.getRadio(parent, "Chart", new SystemLoggingSelection(systemDebugLevelEditor,
                RBRPreferences.getDeveloperLoggingChartPreferenceKey())); //TODO replace string literals
        chartPackageButton.setToolTipText(CHART_PACKAGE_NAME);
        // The Data button is given the data preference key.
        Button dataPackageButton = RBRButton.getRadio(parent, "Data", new SystemLoggingSelection(systemDebugLevelEditor,
                "developerLoggingDataPreference"));
        dataPackageButton.setToolTipText("com.jalrivio.ruskin.data");
        Button instrumentPackageButton = RBRButton.getRadio(parent, "Instrument", new SystemLoggingSelection(systemDebugLevelEditor,
                RBRPreferences.getDeveloperLoggingInstrumentPreferenceKey()));
        instrumentPackageButton.setToolTipText(INSTRUMENT_PACKAGE_NAME);

    }

    /**
     * Adds field for available log levels and store them on store() method-call.
     *
     * @param parent
     *            Parent object which will contains this field.
     */
    private void addLoggingLevel(Composite parent) { //TODO translate
        // The editor is created with an empty preference key, and the key it works on is set by
        // whichever package button is selected.
        systemDebugLevelEditor = new RadioGroupFieldEditor("", "Level", 1, LEVELS, RBRComposite.get(parent), true);
        addField(systemDebugLevelEditor);
    }

}
