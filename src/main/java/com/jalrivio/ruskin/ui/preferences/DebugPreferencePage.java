/*
 * Preference page for choosing client and server log levels and, in developer runs only, an option
 * to always download the entire memory. Its editors are bound to keys in the RBRPreferences store.
 * On OK, each editor stores its value, and the combined level is applied to the log4j root logger
 * through setDebugLevel, which is public and static so it can also be called without the page.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DebugPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage
{

	private static final String DEBUG_PREFERENCE_PAGE_TITLE = Messages.DebugPreferecePage_Title;

	private static final String DOWNLOAD_RETRIEVES_8MB = Messages.DebugPreferencePage_DOWNLOAD_RETRIEVES_8MB;

	private static final String CLIENT_DEBUG_LEVEL_HEADING = Messages.DebugPreferencePage_CLIENT_DEBUG_LEVEL_HEADING;

	private static final String SERVER_DEBUG_LEVEL_HEADING = Messages.DebugPreferencePage_SERVER_DEBUG_LEVEL_HEADING;

	private static final String DEBUG = Messages.DebugPreferencePage_DEBUG;

	private static final String ERROR = Messages.DebugPreferencePage_ERROR;

	private static final String FATAL = Messages.DebugPreferencePage_FATAL;

	private static final String INFO = Messages.DebugPreferencePage_INFO;

	private static final String TRACE = Messages.DebugPreferencePage_TRACE;

	private static final String WARN = Messages.DebugPreferencePage_WARN;

	private RadioGroupFieldEditor clientDebugLevelEditor;

	private RadioGroupFieldEditor serverDebugLevelEditor;

	private BooleanFieldEditor downloadEntireMemoryEditor;

    /**
     * Sets the root logger to the more verbose of the two stored levels. With client WARN and
     * server DEBUG, WARN is greater than or equal to DEBUG, so DEBUG is used. Level.toLevel turns
     * an unrecognised name into DEBUG.
     */
    public static void setDebugLevel() {
        String clientLevel = RBRPreferences.getClientLogLevel();
        String serverLevel = RBRPreferences.getServerLogLevel();
        Logger logger = Logger.getRootLogger();
        Level client = Level.toLevel(clientLevel);
        Level server = Level.toLevel(serverLevel);
        logger.setLevel(client.isGreaterOrEqual(server) ? server : client);
    }

	/**
	 * Each pair is a shown label followed by its stored value. The stored values are log4j level
	 * names that setDebugLevel parses back into levels.
	 */
	String[][] levels = {{TRACE,"TRACE"}, {DEBUG, "DEBUG"}, {INFO, "INFO"}, {WARN, "WARN"}, {ERROR, "ERROR"}, {FATAL, "FATAL"},};

	public DebugPreferencePage()
	{
		super(FieldEditorPreferencePage.GRID);

		setPreferenceStore(RBRPreferences.getPreferenceStore());

		setDescription(DEBUG_PREFERENCE_PAGE_TITLE);
	}

	@Override
	protected void createFieldEditors()
	{

		// One column of radio buttons inside a titled group, one button per entry in levels.
		clientDebugLevelEditor = new RadioGroupFieldEditor(RBRPreferences.getClientLogLevelPreferenceKey(),
		    CLIENT_DEBUG_LEVEL_HEADING, 1, levels, getFieldEditorParent(), true);
		addField(clientDebugLevelEditor);

		serverDebugLevelEditor = new RadioGroupFieldEditor(RBRPreferences.getServerLogLevelPreferenceKey(),
		    SERVER_DEBUG_LEVEL_HEADING, 1, levels, getFieldEditorParent(), true);
		addField(serverDebugLevelEditor);

		// The memory option is created only for developer runs, so downloadEntireMemoryEditor
		// stays null otherwise.
		if (RuntimeOptions.isDeveloper())
		{
			downloadEntireMemoryEditor = new BooleanFieldEditor(RBRPreferences.getAlwaysDownloadEntireMemoryPreferenceKey(),
			    DOWNLOAD_RETRIEVES_8MB, BooleanFieldEditor.DEFAULT, getFieldEditorParent());
			addField(downloadEntireMemoryEditor);
		}
	}

	@Override
	public void init(IWorkbench workbench)
	{

	}

	@Override
	public boolean performOk()
	{
		// Values are stored before setDebugLevel reads them back from the preferences, so the
		// logger reflects the new choice. Returning true lets the page accept and close.
		clientDebugLevelEditor.store();
		serverDebugLevelEditor.store();
		if (RuntimeOptions.isDeveloper() && downloadEntireMemoryEditor != null)
		{
			downloadEntireMemoryEditor.store();
		}
		setDebugLevel();
		return true;
	}

}
