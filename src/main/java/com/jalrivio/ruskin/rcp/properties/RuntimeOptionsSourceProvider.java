package com.jalrivio.ruskin.rcp.properties;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.feature.FeatureService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * <p>
 * Value provider for runtime specific options (Debug, Factory, etc.) as command properties
 * </p>
 *
 */
public class RuntimeOptionsSourceProvider extends AbstractSourceProvider
{
	/** Label to get value of the runtime options, List<String> of values */
	public static final String RUNTIME_OPTIONS = "runtimeOptions";
	public static final String RUNTIME_FEATURES = "runtimeFeatures";

	/** Only two source names, RUNTIME_OPTIONS & RUNTIME_FEATURES */
	private static final String[] PROVIDED_SOURCE_NAMES = new String[] { RUNTIME_OPTIONS, RUNTIME_FEATURES};

	/**
	 * These strings are the values placed in the RUNTIME_OPTIONS list, so renaming one changes
	 * what property tests see.
	 */
	private static final String DEBUG = "isdebug";
	private static final String DIAGNOSTIC = "isdiagnostic";
	private static final String DEVELOPER = "isdeveloper";
	private static final String FACTORY = "isfactory";

	/** Boolean option, set when running as TCAL or TCAL server */
	private static final String TCAL = "istcal";
	private static final String WINDOWS = "iswindows";

	/** Map of current source properties for runtime options */
	private final Map<String, List<String>> stateMap = new HashMap<>();

	/** Listener for preference changes - fires the source change on the UI thread */
	private IEclipsePreferences.IPreferenceChangeListener listener = event -> Display.getDefault()
			.asyncExec(() -> fireSourceChanged(ISources.WORKBENCH, getCurrentState()));

	/**
	 * Constructor. Add the source property map and various listeners.
	 */
	public RuntimeOptionsSourceProvider()
	{
		// Both keys exist from construction, so lookups of either source name find a list even
		// before the first state query.
		stateMap.put(RUNTIME_OPTIONS, new ArrayList<>());
		stateMap.put(RUNTIME_FEATURES, new ArrayList<>());

		// Listen for relevant preference changes
		RBRPreferences.addPreferenceListener(listener);
	}

	/**
	 * Remove various listeners.
	 */
	@Override
	public void dispose()
	{
		// Remove preference listener and set to null to make available to GC
		RBRPreferences.removePreferenceListener(listener);
		// After removal the listener is cleared, so this provider is not meant to be used again
		// after dispose.
		listener = null;
	}

	/**
	 * Get current state of sources.
	 *
	 * @return Map of the source provider string to an object with the only two relevant properties, RUNTIME_OPTIONS and RUNTIME_FEATURES
	 */
	@Override
	public Map<String, List<String>> getCurrentState()
	{
		// The same map instance is refreshed and returned on every call, so a previously returned
		// map changes when this is called again.
		stateMap.put(RUNTIME_OPTIONS, getRuntimeOptions());
		stateMap.put(RUNTIME_FEATURES, getRuntimeFeatures());
		return stateMap;
	}

	/**
	 * Overriding this method allows the source provider to declare what source
	 * names are provided by it.
	 */
	@Override
	public String[] getProvidedSourceNames()
	{
		// Returns a copy so callers cannot alter the shared constant array.
		return PROVIDED_SOURCE_NAMES.clone();
	}

	/**
	 * Determine the runtime options.
	 *
	 * @return List of runtime options found, not localized
	 */
	private List<String> getRuntimeOptions()
	{
		// A new list is built on each call. It is empty when no option is set, and its order is
		// factory, debug-related, developer, TCAL, then Windows.
		final List<String> values = new ArrayList<>();

		// Add flags as appropriate - factory/debug/diagnostic/developer options first
		if (RuntimeOptions.isFactory())
			values.add(FACTORY);
		if (RuntimeOptions.isDebug())
			values.add(DEBUG);
		if (RuntimeOptions.isDiagnostic())
			values.add(DIAGNOSTIC);
		if (RuntimeOptions.isDeveloper())
			values.add(DEVELOPER);

		// Second last value, TCAL or TCALSERVER is TCAL
		if (RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer())
			values.add(TCAL);

		// Last value, if this is Windows
		if (RuntimeOptions.isWindows())
			values.add(WINDOWS);

		return values;
	}

	/**
	 * Determine the current enabled features.
	 *
	 * @return List of enabled features
	 */
	private List<String> getRuntimeFeatures()
	{
		// The feature list comes straight from FeatureService and replaces the previous entry on
		// each state query.
		return FeatureService.getEnabledFeaturesString();
	}
}
