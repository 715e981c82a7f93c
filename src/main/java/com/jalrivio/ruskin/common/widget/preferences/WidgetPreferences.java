package com.jalrivio.ruskin.common.widget.preferences;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.graphics.Color;

/**
 * <p>Default preferences related to widget interfaces.</p>
 */
public class WidgetPreferences
{
	/**
	 * <p>Default button colour.</p>
	 */
	public final static Color BUTTON_COLOR = null;

	/**
	 * <p>Default composite colour.</p>
	 */
	public final static Color COMPOSITE_COLOUR = Colours.WHITE;

	/**
	 * <p>Default group colour.</p>
	 */
	public final static Color GROUP_COLOUR = RuntimeOptions.isWindows() ? Colours.WHITE : null;

	/**
	 * <p>Default warning label colour.</p>
	 */
	public final static Color WARNING_LABEL_COLOR = Colours.ORANGE;

	/**
	 * <p>Default error label colour.</p>
	 */
	public final static Color ERROR_LABEL_COLOR = Colours.RED;

	/**
	 * <p>Bottom and top margins.</p>
	 */
	public final static int BACKGROUND_MARGIN_HEIGHT = 5;

	/**
	 * <p>Right and left margins.</p>
	 */
	public final static int BACKGROUND_MARGIN_WIDTH = 5;

	/**
	 * <p>Bottom and top margins.</p>
	 */
	public final static int DEFAULT_MARGIN_HEIGHT = 2;

	/**
	 * <p>Right and left margins.</p>
	 */
	public final static int DEFAULT_MARGIN_WIDTH = 1;

	/**
	 * <p>Bottom and top margins.</p>
	 */
	public final static int GROUP_MARGIN_HEIGHT = 3;

	/**
	 * <p>Right and left margins.</p>
	 */
	public final static int GROUP_MARGIN_WIDTH = 3;

	/**
	 * Holds only static constants.
	 */
	private WidgetPreferences()
	{
		// Constants holder must not be instantiated.
	}
}
