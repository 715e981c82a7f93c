/*
 * Maps annotation types to SWT system colour constants, with one table for bar backgrounds and one
 * for label text. Both lookups return SWT.COLOR_BLACK for a null type or for a type with no entry.
 * A type added elsewhere therefore shows black until it is listed here.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import static com.jalrivio.ruskin.data.model.annotation.AnnotationType.*;

import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

import java.util.Map;

import org.eclipse.swt.SWT;

/**
 * The class holds only static immutable tables. Map.ofEntries rejects duplicate keys, so repeating
 * a type fails when the class loads.
 */
public final class AnnotationColours {
	
	//Default annotation background colour (SWT.COLOR_BLACK)
	private static final Map<AnnotationType, Integer> BACKGROUND_COLORS = Map.ofEntries(
			
			Map.entry(EXCLUSION, SWT.COLOR_RED),
			Map.entry(COMMENT, SWT.COLOR_YELLOW),
			Map.entry(GPS, SWT.COLOR_GREEN),
			Map.entry(CELL_GPS, SWT.COLOR_GREEN),
			Map.entry(ATMOSPHERE, SWT.COLOR_CYAN),
			Map.entry(PROFILE, SWT.COLOR_DARK_BLUE),
			Map.entry(UPCAST, SWT.COLOR_CYAN),
			Map.entry(DOWNCAST, SWT.COLOR_CYAN),
			Map.entry(MENSOR_PROGRAM, SWT.COLOR_BLUE),
			Map.entry(MENSOR_STABLE, SWT.COLOR_DARK_GREEN),
			Map.entry(MENSOR_PIPE_OFF, SWT.COLOR_DARK_RED),
			Map.entry(MENSOR_PATM, SWT.COLOR_DARK_CYAN),
			Map.entry(PCAL_DEEP_COLD, SWT.COLOR_DARK_BLUE),
			Map.entry(PCAL_DEEP_WARM, SWT.COLOR_RED),
			Map.entry(KWCONTROL, SWT.COLOR_BLUE),
			Map.entry(KWSTABLE, SWT.COLOR_DARK_GREEN),
			Map.entry(TCAL_STABLE, SWT.COLOR_DARK_GREEN),
			Map.entry(PLATEAU, SWT.COLOR_MAGENTA),
			Map.entry(CAL, SWT.COLOR_DARK_MAGENTA),
			Map.entry(CALIBRATION, SWT.COLOR_DARK_MAGENTA),
			Map.entry(CALIBRATION_PLATEAU, SWT.COLOR_DARK_YELLOW),
			Map.entry(CORRECTED, SWT.COLOR_GREEN),
			Map.entry(UNCORRECTED, SWT.COLOR_RED)
	);

	//Default font colour (SWT.COLOR_BLACK)
	private static final Map<AnnotationType, Integer> FOREGROUND_COLORS = Map.ofEntries(
			Map.entry(COMMENT, SWT.COLOR_DARK_YELLOW),
			Map.entry(GPS, SWT.COLOR_DARK_GREEN),
			Map.entry(CELL_GPS, SWT.COLOR_DARK_GREEN),
			Map.entry(ATMOSPHERE, SWT.COLOR_DARK_CYAN),
			Map.entry(PROFILE, SWT.COLOR_DARK_BLUE),
			Map.entry(UPCAST, SWT.COLOR_DARK_BLUE),
			Map.entry(DOWNCAST, SWT.COLOR_DARK_BLUE),
			Map.entry(MENSOR_PROGRAM, SWT.COLOR_BLUE),
			Map.entry(MENSOR_STABLE, SWT.COLOR_DARK_GREEN),
			Map.entry(MENSOR_PIPE_OFF, SWT.COLOR_DARK_RED),
			Map.entry(MENSOR_PATM, SWT.COLOR_DARK_CYAN),
			Map.entry(PCAL_DEEP_COLD, SWT.COLOR_DARK_BLUE),
			Map.entry(PCAL_DEEP_WARM, SWT.COLOR_DARK_RED),
			Map.entry(KWCONTROL, SWT.COLOR_BLUE),
			Map.entry(KWSTABLE, SWT.COLOR_DARK_GREEN),
			Map.entry(TCAL_STABLE, SWT.COLOR_DARK_GREEN),
			Map.entry(PLATEAU, SWT.COLOR_MAGENTA),
			Map.entry(CAL, SWT.COLOR_DARK_MAGENTA),
			Map.entry(CALIBRATION, SWT.COLOR_DARK_MAGENTA),
			Map.entry(CALIBRATION_PLATEAU, SWT.COLOR_DARK_YELLOW),
			Map.entry(CORRECTED, SWT.COLOR_DARK_GREEN),
			Map.entry(UNCORRECTED, SWT.COLOR_DARK_RED)
	);

	/**
	 * Returns an int SWT colour id, not a Color object. EXCLUSION appears here but not in the
	 * foreground table, so its text falls back to black on a red background.
	 */
	public static int getBackground(final AnnotationType type) {
		return type == null ? SWT.COLOR_BLACK : BACKGROUND_COLORS.getOrDefault(type, SWT.COLOR_BLACK);
	}
	
	/**
	 * Some types get a darker shade of their background, such as COMMENT with dark yellow text on
	 * yellow. Others, such as PROFILE and CAL, use the same colour for both.
	 */
	public static int getForeground(final AnnotationType type) {
		return type == null ? SWT.COLOR_BLACK : FOREGROUND_COLORS.getOrDefault(type, SWT.COLOR_BLACK);
	}
	
	/**
	 * Should never be instantiated
	 */
	private AnnotationColours() {}
}
