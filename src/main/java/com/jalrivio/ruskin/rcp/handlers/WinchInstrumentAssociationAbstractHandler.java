/*
 * Base for the winch–instrument association commands. It gives subclasses the winch group's nodes
 * and a check of whether every selected instrument already sits under a winch, and by default
 * enables a command only when the instrument can still be associated.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.ui.views.navigator.model.InstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.WinchTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IGroupNode;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;

public abstract class WinchInstrumentAssociationAbstractHandler extends AbstractHandler {

  protected static List<IGroupNode> getWinchTreeNodes() {
    return HandlerUtils.getWinchGroupNode();
  }

  /**
   * True only when at least one instrument node is selected and each one's parent is a
   * WinchTreeNode; with one node under a winch and another in the instrument group, the result is
   * false.
   */
  protected boolean isAssociated() {
    List<InstrumentTreeNode> instrumentTreeNodes = HandlerUtils.getInstrumentTreeNodesSelectedInNavigator();
    if (instrumentTreeNodes.isEmpty()) {
      return false;
    }
    for (final InstrumentTreeNode instrumentTreeNode : instrumentTreeNodes) {
      if (!(instrumentTreeNode.getParent() instanceof WinchTreeNode)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isEnabled() {
    if (Features.GLISSANDO_V1.isEnabled() && !HandlerUtils.getInstrumentsSelectedInNavigator().isEmpty()
        && !HandlerUtils.isWinchGroupInNavigatorEmpty() && !isAssociated()) {
      return true;
    }
    return false;
  }
}
