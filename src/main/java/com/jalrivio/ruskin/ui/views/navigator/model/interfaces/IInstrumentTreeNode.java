/*
 * Tree node type that also returns an IInstrument through getInstrument.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

public interface IInstrumentTreeNode extends ITreeNode {
    IInstrument getInstrument();
}
