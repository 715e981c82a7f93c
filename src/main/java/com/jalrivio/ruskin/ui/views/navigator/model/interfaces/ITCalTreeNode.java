/*
 * Tree node type that also returns an ITCalInstrument through getInstrument.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

import com.jalrivio.ruskin.ui.calibration.ITCalInstrument;

public interface ITCalTreeNode extends ITreeNode {
    ITCalInstrument getInstrument();
}
