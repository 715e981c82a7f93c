package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.data.glissando.GlissandoState;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps Glissando state flags into operator-facing message lines.
 */
final class GlissandoStatusMessages {
    private GlissandoStatusMessages() {}

	/**
	 * Returns a newline separated list of active Glissando errors. This will return null if the
	 * Glissando is not connected.
	 *
	 * @return a newline separated list of messages, or null.
	 */
	static String activeError(GlissandoV2 glissando) {
		// A disconnected unit reports null, not an empty list, so callers can tell the two apart.
		if (!glissando.isConnected()) return null;

        final GlissandoState state = (GlissandoState) glissando.getWinchState();

        // Build status messages
        List<String> statusMessages = new ArrayList<>();
        // Server errors come first and the wire-error line last.
        statusMessages.addAll(state.getErrors());
        // Make a note if we're in wire error state.
        if (glissando.getWireError()) {
            statusMessages.add(Messages.WinchControlPage_STATUS_LINE_TANGLED);
        }

        return (!statusMessages.isEmpty()) ? String.join("\n", statusMessages) : null;
    }

	/**
	 * Returns a newline separated list of active Glissando warnings. This will return null if the
	 * Glissando is not connected.
	 *
	 * @return a newline separated list of messages, or null.
	 */
	static String activeWarnings(GlissandoV2 glissando) {
		if (!glissando.isConnected()) return null;

		// When the PC is not in control, only the remote-control notice is returned and the
		// limit-switch warnings are hidden.
		if (!glissando.isPcControlled()) {
			return Messages.GlissandoControlPage_CONTROLS_REMOTE;
		}

		// Build status messages
		List<String> statusMessages = new ArrayList<>();

		// Check if limit switch tripped
		if (glissando.getLimitSwitchLeft()) {
			statusMessages.add(Messages.WinchControlPage_STATUS_LINE_FULLY_PAID_OUT);
		}

		// Check if limit switch override is active
		if (glissando.getLimitSwitchOverrideEnabled()) {
			statusMessages.add(Messages.WinchControlPage_STATUS_LIMIT_SWITCH_OVERRIDE_ACTIVE);
		}

		return (!statusMessages.isEmpty()) ? String.join("\n", statusMessages) : null;
	}

	/**
	 * A generic or wire error disables the Glissando control UI.
	 */
	static boolean blocksControls(GlissandoV2 glissando) {
		// Either flag alone blocks the controls.
		if (glissando.getGenricError() || glissando.getWireError()) {
			return true;
		}
		return false;
	}

	/**
	 * Operations that also require the payout end-point limit switch to be clear. Combines
	 * {@link #blocksControls} and the left limit switch.
	 */
	static boolean blocksDeployment(GlissandoV2 glissando) {
		if (blocksControls(glissando)) {
			return true;
		}
		// The left limit switch means fully paid out, so further deployment is blocked even when
		// the controls are usable.
		if (glissando.getLimitSwitchLeft()) {
			return true;
		}
		return false;
	}
}
