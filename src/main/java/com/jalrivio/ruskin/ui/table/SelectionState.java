package com.jalrivio.ruskin.ui.table;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.swt.ImageUtils;

import org.eclipse.swt.graphics.Image;

/**
 * Enum indicating if each element in the table is selected or not
 */
public enum SelectionState {
    NONE,
    SOME,
    ALL;

    /**
     * The icons are loaded once when the enum class initialises, and they are shared by every
     * table.
     */
    private static final Image ALL_SELECTED = ImageUtils.resize("icons/buttons/all_selected.png", //$NON-NLS-1$
            1, 1, 14, 14);

    private static final Image NONE_SELECTED = ImageUtils.resize("icons/buttons/none_selected.png", //$NON-NLS-1$
            1, 1, 14, 14);

    private static final Image SOME_SELECTED = ImageUtils.resize("icons/buttons/some_selected.png", //$NON-NLS-1$
            1, 1, 14, 14);

    /**
     * Gets the icon of the selection state
     * 
     * @return an {@link Image} object of the icon, or null on Mac
     */
    protected Image getImage() {
        if (RuntimeOptions.isMac()) {
            // No icon is used on Mac.
            return null;
        }
        // The switch covers all three constants, so adding a new constant needs a branch here.
        return switch (this) {
        case NONE -> NONE_SELECTED;
        case SOME -> SOME_SELECTED;
        case ALL -> ALL_SELECTED;
        };
    }

    /**
     * Get the {@link SelectionState} enum based on a boolean array
     * 
     * @param channelSelections array of booleans to check if all, some or none are true
     * @return {@link #NONE} if all are false, {@link #ALL} if all are true, {@link #SOME}
     *         otherwise
     */
    protected static SelectionState getState(boolean[] channelSelections) {
        // Both flags start true, so an empty array yields NONE, because that check wins over ALL.
        boolean isNone = true;
        boolean isAll = true;

        for (boolean isSelected : channelSelections) {
            isNone &= !isSelected;
            isAll &= isSelected;
        }

        // For example, {true, false} clears both flags and gives SOME, and {true, true} keeps only
        // isAll and gives ALL.
        return isNone ? NONE : isAll ? ALL : SOME;
    }

    boolean isAllSelected() {
        return equals(ALL);
    }

    boolean isNoneSelected() {
        return equals(NONE);
    }

}
