/*
 * Lets the user edit three storage directories (data store, realtime and log), the interface
 * language and a set of on/off options for downloads, advanced controls and exports. The
 * constructor writes the directory settings back and creates any missing folders.
 * createFieldEditors then builds the widgets from the current values. performDefaults only resets
 * the widgets, while performOk checks that all three folders are real directories before writing
 * every value through RBRPreferences. The language is not kept in the preference store: it is read
 * from and written to the osgi.nl entry of configuration/config.ini under the install location.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The general preference page
 *
 */
public class GeneralPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Pairs each display name shown in the combo with the language code written to osgi.nl.
     */
    private enum Language {
        ENGLISH("English", "en"),
        FRENCH("Français", "fr"),
        SPANISH("Español", "es"),
        CHINESE("中文", "zh"),
        KOREAN("한국어", "ko"),
        JAPANESE("日本語", "ja");

        String name;
        String languageCode;

        /**
         * Matches the value, ignoring case, against either the display name or the code. For
         * example, "fr" and "Français" both give FRENCH. A regional value such as "fr_CA", any
         * unmatched text or null falls through to ENGLISH.
         */
        public static Language getLanguage(String value) {
            for (Language language : Language.values()) {
                if (language.getName().equalsIgnoreCase(value) || language.getCode().equalsIgnoreCase(value)) {
                    return language;
                }
            }

            return Language.ENGLISH;
        }

        Language(String name, String languageCode) {
            this.name = name;
            this.languageCode = languageCode;
        }

        public String getCode() {
            return languageCode;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Directory editor whose validity is rechecked on every keystroke, so the page's error message
     * and valid state follow the typing.
     */
    public static class KeystrokeValidatingDirectoryFieldEditor extends DirectoryFieldEditor {
        /**
         * Creates a directory field editor.
         *
         * @param name
         *          the name of the preference this field editor works on
         * @param labelText
         *          the label text of the field editor
         * @param parent
         *          the parent of the field editor's control
         */
        public KeystrokeValidatingDirectoryFieldEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
        }

        /**
         * Creates a directory field editor.
         *
         * @param name
         *          the name of the preference this field editor works on
         * @param labelText
         *          the label text of the field editor
         * @param parent
         *          the parent of the field editor's control
         * @param errorMsg
         *          message to display instead
         */
        public KeystrokeValidatingDirectoryFieldEditor(String name, String labelText, Composite parent, String errorMsg) {
            this(name, labelText, parent);
            // The given message replaces the editor's own text shown when the path is not an
            // existing directory.
            setErrorMessage(errorMsg);
        }

        @Override
        protected void createControl(Composite parent) {
            // The strategy is set before super.createControl because the text control's listeners
            // are attached according to it when the control is built.
            setValidateStrategy(VALIDATE_ON_KEY_STROKE);
            super.createControl(parent);
        }
    }

    private static final Logger LOG = Logger.getLogger(GeneralPreferencePage.class);

    private static final String LOG_FILE_DIRECTORY = Messages.GeneralPreferencePage_LOG_FILE_DIRECTORY;
    private static final String GROUP_FILE_LOCATION = Messages.GeneralPreferencePage_GROUP_File_Location;
    private static final String GROUP_LANGUAGE = Messages.GeneralPreferencePage_GROUP_LANGUAGE;
    private static final String RESTART_REQUIRED = Messages.GeneralPreferencePage_RESTART_REQUIRED;
    private static final String GROUP_DOWNLOAD = Messages.GeneralPreferencePage_GROUP_DOWNLOAD;
    private static final String ENABLE_DOWNLOAD_SCHEDULE_UI = Messages.GeneralPreferencePage_ENABLE_DOWNLOAD_SCHEDULE;
    private static final String GROUP_CONFIGURATION_UI = Messages.GeneralPreferencePage_GROUP_CONFIGURATION_UI;
    private static final String ENABLE_FULL_CONFIGURATION_UI = Messages.GeneralPreferencePage_ENABLE_FULL_CONFIGURATION_UI;
    private static final String REALTIME_FILE_DIRECTORY = Messages.GeneralPreferencePage_REALTIME_FILE_DIRECTORY;
    private static final String RSK_FILE_DIRECTORY = Messages.GeneralPreferencePage_RSK_FILE_DIRECTORY;
    private static final String INFORMATION_MESSAGE_FOR_DIRECTORY_CHANGES = Messages.GeneralPreferencePage_INFORMATION_MESSAGE_FOR_DIRECTORY_CHANGES;
    private static final String GROUP_CALIBRATION_UI = Messages.GeneralPreferencePage_GROUP_CALIBRATION_UI;
    private static final String GROUP_EXPORT = Messages.GeneralPreferencePage_GROUP_EXPORT;
    private static final String GROUP_NETCDF_EXPORT = Messages.GeneralPreferencePage_GROUP_NETCDF_EXPORT;
    private static final String ENABLE_FULL_CALIBRATION_UI = Messages.GeneralPreferencePage_ENABLE_FULL_CALIBRATION_UI;
    private static final String ENABLE_EXPORT_NETCDF_SALINITY_OUTPUT_BUTTON_LABEL = Messages.GeneralPreferencePage_ENABLE_EXPORT_NETCDF_SALINITY_OUTPUT;
    private static final String ENABLE_EXPORT_RAW_DATA_BUTTON_LABEL = Messages.GeneralPreferencePage_ENABLE_EXPORT_RAW_DATA;

    private static final String ENGLISH_LANGUAGE = "English";
    private static final String SPANISH_LANGUAGE = "Español";
    private static final String FRENCH_LANGUAGE = "Français";
    private static final String CHINESE_LANGUAGE = "中文";
    private static final String KOREAN_LANGUAGE = "한국어";
    private static final String JAPANESE_LANGUAGE = "日本語";

    private static final String ERROR_INVALID_DOWNLOAD_FOLDER = Messages.GeneralPreferencePage_InvalidDownloadFolder;
    private static final String ERROR_INVALID_RUNTIME_FOLDER = Messages.GeneralPreferencePage_InvalidRuntimeFolder;
    private static final String ERROR_INVALID_LOG_FOLDER = Messages.GeneralPreferencePage_InvalidLogFolder;

    /**
     * Key in config.ini that the OSGi framework reads as the locale at startup, which is why a
     * language change needs a restart.
     */
    private static final String OSGI_NL = "osgi.nl";

    /**
     * The three directory editors are added with addField and bound to preference keys. The combo
     * and buttons below are plain widgets, so performOk must save them explicitly.
     */
    private DirectoryFieldEditor rskDirectoryEditor;
    private DirectoryFieldEditor realtimeDirectoryEditor;
    private DirectoryFieldEditor logDirectoryEditor;
    private Combo languageEditor;

    private Button enableDownloadScheduleUI;
    private Button autoAppendDownload;
    private Button autoOpenOnDownload;

    private Button enableFullConfigurationUI;
    private Button enableFullCalibrationUI;
    private Button enableNetCDFSalinityOutputExportButton;
    private Button enableRawDataExportButton;

    public GeneralPreferencePage() {
        // FLAT lays out the field editors without a border.
        super(FLAT);
        setDescription(""); //$NON-NLS-1$

        // The store must be set before createFieldEditors runs, since the added editors load their
        // initial values from it.
        setPreferenceStore(RBRPreferences.getPreferenceStore());
        initializePreferences();
    }

    /**
     * Initialize the general preference page
     */
    private void initializePreferences() {
        // Each directory is written back with the value its getter returns, and the same values
        // are then used to create the folders.
        RBRPreferences.setDataStoreDirectory(RBRPreferences.getDataStoreDirectory());
        RBRPreferences.setLogFileDirectory(RBRPreferences.getLogFileDirectory());
        RBRPreferences.setRealtimeFilesDirectory(RBRPreferences.getRealtimeDirectory());

        // Creating the folders up front lets the editors, which reject paths that are not
        // directories, open in a valid state.
        createDestinationFolder(RBRPreferences.getDataStoreDirectory());
        createDestinationFolder(RBRPreferences.getLogFileDirectory());
        createDestinationFolder(RBRPreferences.getRealtimeDirectory());
    }

    @Override
    protected void createFieldEditors() {
        final Composite mainComp = new Composite(getFieldEditorParent(), SWT.NONE);
        mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.verticalSpacing = 5;

        mainComp.setLayout(layout);

        // All three editors share this group, and each fills a label, a text field and a browse
        // button across three grid columns.
        Group groupFileLocation = GroupFactory.getGroup(mainComp, layout, GROUP_FILE_LOCATION);
        rskDirectoryEditor = new KeystrokeValidatingDirectoryFieldEditor(RBRPreferences.getDataStoreDirectoryKey(), RSK_FILE_DIRECTORY, groupFileLocation, ERROR_INVALID_DOWNLOAD_FOLDER);
        addField(rskDirectoryEditor);

        realtimeDirectoryEditor = new KeystrokeValidatingDirectoryFieldEditor(RBRPreferences.getRealtimeDirectoryKey(), REALTIME_FILE_DIRECTORY, groupFileLocation, ERROR_INVALID_RUNTIME_FOLDER);
        addField(realtimeDirectoryEditor);

        logDirectoryEditor = new KeystrokeValidatingDirectoryFieldEditor(RBRPreferences.getLogFileDirectoryKey(), LOG_FILE_DIRECTORY, groupFileLocation, ERROR_INVALID_LOG_FOLDER);
        addField(logDirectoryEditor);

        Label info = new Label(groupFileLocation, SWT.NONE);
        // Spans three columns so the notice takes a full row under the editors' label, text and
        // button layout.
        info.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        // The notice borrows an editor label's font, and every later widget reuses it so the page
        // looks uniform.
        info.setFont(realtimeDirectoryEditor.getLabelControl(groupFileLocation).getFont());
        info.setText(INFORMATION_MESSAGE_FOR_DIRECTORY_CHANGES);

        GridLayout groupLanguagesGL = new GridLayout();
        groupLanguagesGL.numColumns = 2;

        Group groupLanguages = GroupFactory.getGroup(mainComp, groupLanguagesGL, GROUP_LANGUAGE);
        // READ_ONLY limits the text to one of the display names added below, which is what
        // writeLanguageConfig maps back to a code.
        languageEditor = new Combo(groupLanguages, SWT.DROP_DOWN | SWT.READ_ONLY);

        for (Language name : Language.values()) {
            languageEditor.add(name.getName());
        }

        // The osgi.nl value from config.ini, or else the JVM locale's language, is mapped to a
        // display name. For example, "ja" shows 日本語, while "de" shows English.
        languageEditor.setText(Language.getLanguage(getDefaultLanguage()).getName());
        languageEditor.setFont(info.getFont());

        Label languageNotice = new Label(groupLanguages, SWT.NONE);
        languageNotice.setText(RESTART_REQUIRED);
        languageNotice.setFont(info.getFont());

        createDownloadsGroup(mainComp, layout, info);

        Group groupConfigurationUI = GroupFactory.getGroup(mainComp, layout, GROUP_CONFIGURATION_UI);
        enableFullConfigurationUI = ButtonFactory.getCheckButton(groupConfigurationUI, ENABLE_FULL_CONFIGURATION_UI,
                RBRPreferences.isAdvancedSamplingControlsEnabled(), info.getFont());

        Group groupCalibrationUI = GroupFactory.getGroup(mainComp, layout, GROUP_CALIBRATION_UI);
        enableFullCalibrationUI = ButtonFactory.getCheckButton(groupCalibrationUI, ENABLE_FULL_CALIBRATION_UI,
                RBRPreferences.isAdvancedCalibrationControlsEnabled(), info.getFont());

        Group groupRawExportsUI = GroupFactory.getGroup(mainComp, layout, GROUP_EXPORT);
        enableRawDataExportButton = ButtonFactory.getCheckButton(groupRawExportsUI, ENABLE_EXPORT_RAW_DATA_BUTTON_LABEL,
                RBRPreferences.isExportRawDataEnabled(), info.getFont());

        Group groupNetCDFExportsUI = GroupFactory.getGroup(mainComp, layout, GROUP_NETCDF_EXPORT);
        enableNetCDFSalinityOutputExportButton = ButtonFactory.getCheckButton(groupNetCDFExportsUI, ENABLE_EXPORT_NETCDF_SALINITY_OUTPUT_BUTTON_LABEL,
                RBRPreferences.isExportNetCDFSalinityinGenericUnitsEnabled(), info.getFont());
        // Only the group's visibility depends on the feature, so the button still exists and
        // performOk still saves its selection.
        groupNetCDFExportsUI.setVisible(Features.NETCDF.isEnabled());
        // FLAT puts mainComp in a composite without a layout; one is set so mainComp fills it.
        mainComp.getParent().setLayout(new GridLayout());
    }

    /**
     * Creates the download options group with its check buttons.
     */
    private void createDownloadsGroup(Composite composite, GridLayout layout, Label info) {
        // Reuses the main composite's layout object for the group, as the other option groups do.
        Group groupDownload = GroupFactory.getGroup(composite, layout, GROUP_DOWNLOAD);
        enableDownloadScheduleUI = ButtonFactory.getCheckButton(groupDownload, ENABLE_DOWNLOAD_SCHEDULE_UI,
                RBRPreferences.isDownloadScheduleEnabled(), info.getFont());

        autoOpenOnDownload = ButtonFactory.getCheckButton(groupDownload, Messages.AutoDeployPreferencePage_Open_On_Save,
                RBRPreferences.isAutoDeployOpenOnDownload(), info.getFont());
        autoAppendDownload = ButtonFactory.getCheckButton(groupDownload, Messages.AutoAppendOnDownload,
                RBRPreferences.isAutoAppendDownload(), info.getFont());
    }

    /**
     * Returns osgi.nl from config.ini when the file exists and has the key. If the file or key is
     * absent, or any exception occurs while locating or reading it, the default locale's language
     * code is returned instead.
     */
    private String getDefaultLanguage() {
        try {
            File config = new File(getConfigFilePath());
            if (config.exists()) {
                try (InputStream stream = new FileInputStream(config)) {
                    Properties pref = new Properties();
                    pref.load(stream);
                    if (pref.containsKey(OSGI_NL)) {
                        return pref.getProperty(OSGI_NL);
                    }
                }
            }
        } catch (Exception e) {
            LOG.info("Problem reading the config file");
        }

        LOG.info("Default language is: " + Locale.getDefault().getLanguage());

        return Locale.getDefault().getLanguage();
    }

    @Override
    public void init(IWorkbench workbench) {
        // nothing to do here
    }

    @Override
    public void performDefaults() {
        rskDirectoryEditor.setStringValue(RBRPreferences.getDataStoreDirectoryDefault());
        realtimeDirectoryEditor.setStringValue(RBRPreferences.getRealtimeDirectoryDefault());
        logDirectoryEditor.setStringValue(RBRPreferences.getLogFileDirectoryDefault());
        languageEditor.setText(Language.ENGLISH.getName());
        enableDownloadScheduleUI.setSelection(RBRPreferences.isDownloadScheduleEnabledDefault());
        autoOpenOnDownload.setSelection(RBRPreferences.isAutoDeployOpenOnDownloadDefault());
        autoAppendDownload.setSelection(RBRPreferences.isAutoAppendDownloadDefault());
        enableFullConfigurationUI.setSelection(RBRPreferences.isAdvancedSamplingControlsEnabledDefault());
        enableFullCalibrationUI.setSelection(RBRPreferences.isAdvancedCalibrationControlsEnabledDefault());
        enableRawDataExportButton.setSelection(RBRPreferences.isExportRawDataEnabledDefault());
        enableNetCDFSalinityOutputExportButton.setSelection(RBRPreferences.isExportNetCDFSalinityinGenericUnitsEnabledDefault());
    }

    @Override
    public boolean performOk() {
        if (!validateTargetFolders()) {
            return false;
        }

        LOG.info("Writing general preferences: ");
        LOG.info("\tLog: " + logDirectoryEditor.getStringValue());
        LOG.info("\tRSK: " + rskDirectoryEditor.getStringValue());
        LOG.info("\tRealtime: " + realtimeDirectoryEditor.getStringValue());
        LOG.info("\tLanguage: " + languageEditor.getText());

        RBRPreferences.setLogFileDirectory(logDirectoryEditor.getStringValue());
        RBRPreferences.setRealtimeFilesDirectory(realtimeDirectoryEditor.getStringValue());
        // The data store path is passed to two setters with the same value.
        RBRPreferences.setDataDirectory(rskDirectoryEditor.getStringValue());
        RBRPreferences.setDataStoreDirectory(rskDirectoryEditor.getStringValue());
        RBRPreferences.setDownloadScheduleEnabled(enableDownloadScheduleUI.getSelection());
        RBRPreferences.setAutoDeployOpenOnDownload(autoOpenOnDownload.getSelection());
        RBRPreferences.setAutoAppendDownload(autoAppendDownload.getSelection());
        RBRPreferences.setAdvancedSamplingControlsEnabled(enableFullConfigurationUI.getSelection());
        RBRPreferences.setAdvancedCalibrationControlsEnabled(enableFullCalibrationUI.getSelection());
        RBRPreferences.setExportNetCDFSalinityinGenericUnitsEnabled(enableNetCDFSalinityOutputExportButton.getSelection());
        RBRPreferences.setExportRawDataEnabled(enableRawDataExportButton.getSelection());
        // Written last; a read or write failure here is only logged, so performOk still returns
        // true.
        writeLanguageConfig();

        return true;
    }

    /**
     * Creates the given folder if it doesn't exist.
     */
    private void createDestinationFolder(String destinationFolderPath) {
        // Files.createDirectories also creates missing parents. A failure is only logged, so
        // validateTargetFolders will later reject the path.
        File destinationFolder = new File(destinationFolderPath);

        if (!destinationFolder.exists()) {
            try {
                Files.createDirectories(Paths.get(destinationFolderPath));
            } catch (IOException e) {
                LOG.error("Error in creating destination folder : " + e.getMessage());
            }
        }
    }

    /**
     * @return true if target folders are valid directories
     */
    private boolean validateTargetFolders() {
        // Folders are checked in page order (data store, realtime, log), and only the first
        // failure's message is shown. For example, if the data folder exists but the log path is a
        // file, the log error is set. An empty field is also rejected, since new File("") does not
        // exist.
        File folder = new File(rskDirectoryEditor.getStringValue());

        if (!folder.exists() || !folder.isDirectory()) {
            setErrorMessage(ERROR_INVALID_DOWNLOAD_FOLDER);
            return false;
        }

        folder = new File(realtimeDirectoryEditor.getStringValue());

        if (!folder.exists() || !folder.isDirectory()) {
            setErrorMessage(ERROR_INVALID_RUNTIME_FOLDER);
            return false;
        }

        folder = new File(logDirectoryEditor.getStringValue());

        if (!folder.exists() || !folder.isDirectory()) {
            setErrorMessage(ERROR_INVALID_LOG_FOLDER);
            return false;
        }

        return true;
    }

    /**
     * Does a read-modify-write so the file's other entries survive; only osgi.nl is replaced. A
     * missing parent directory and an empty file are created first so the load cannot fail on a
     * fresh install. Properties.store rewrites the whole file with a timestamped header, so
     * earlier comments and entry order are not kept.
     */
    private void writeLanguageConfig() {
        try {
            String path = getConfigFilePath();
            LOG.info("Writing preferences to location: " + path);

            Path parent = Paths.get(path).getParent();
            if (parent != null && !parent.toFile().exists()) {
                LOG.info("Preferences location does not exist.  Creating the directories for: " + path);
                Files.createDirectories(parent);
            }

            if (!Paths.get(path).toFile().exists()) {
                LOG.info("Preferences location does not exist.  Creating the file for: " + path);
                Files.createFile(Paths.get(path));
            }

            Properties pref = new Properties();
            try (InputStream stream = new FileInputStream(path)) {
                pref.load(stream);
            }

            // Converts the combo's display name to its code, for example "Español" to "es".
            Language selectedLanguage = Language.getLanguage(languageEditor.getText());
            pref.setProperty(OSGI_NL, selectedLanguage.getCode());
            try (OutputStream stream = new FileOutputStream(path)) {
                pref.store(stream, "Updated at " + new Date().toString() + " by Ruskin General Preference Page");
            }
        } catch (IOException e) {
            LOG.info("Problem reading or writing the config file: " + e.getMessage(), e);
        }
    }

    private String getConfigFilePath() throws IOException {
        // toFileURL turns the install location into a file URL, and getFile takes its path part,
        // which may carry a leading slash.
        String fileURL = FileLocator.toFileURL(Platform.getInstallLocation().getURL()).getFile();
        // For example, "/C:/Program Files/app/" has '/' at index 0 and ':' at index 2, so it
        // becomes "C:/Program Files/app/". The length check keeps charAt from going out of range
        // on short paths.
        if (RuntimeOptions.isWindows() && fileURL.length() >= 3 && fileURL.charAt(0) == '/' && fileURL.charAt(2) == ':') {
            // This works around issues with the file path being prefixed with '/'
            // when running on windows.  Note that if the path begins with "C:/"
            // we assume we have a valid path and leave it as is.
            fileURL = fileURL.substring(1);
        }

        // normalize removes "." and ".." segments. For example, the path above yields C:\Program
        // Files\app\configuration\config.ini.
        return Paths.get(fileURL, "configuration", "config.ini").normalize().toString();
    }

}
