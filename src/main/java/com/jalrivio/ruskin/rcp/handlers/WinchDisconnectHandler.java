/*
 * Disconnects each winch selected in the navigator, first moving the instrument nodes under the
 * selected winch tree nodes into the instruments group node so they stay in the tree.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.ui.views.navigator.model.WinchTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class WinchDisconnectHandler extends AbstractHandler {

  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    // An empty selection skips the loop, and the command does nothing.
    final List<Winch> winches = HandlerUtils.getWinchesSelectedInNavigator();
    for (final Winch winch : winches) {
      // Works from the current navigator selection, not from the winch in hand, so it goes over
      // all selected winch nodes on each pass.
      removeInstrumentsFromWinch();
      winch.disconnect();
    }

    return null;
  }

  /**
   * Reparents every child of each selected WinchTreeNode to the instrument group node; returns at
   * once when no winch node is selected.
   */
  void removeInstrumentsFromWinch() {
    // get winchtreenode from navigator and the instrument treenodes from that and move them to the instruments group node
    final List<WinchTreeNode> winchTreeNodes = HandlerUtils.getSelectedWinchTreeNodes();
    if (winchTreeNodes.isEmpty()) {
      return;
    }
    winchTreeNodes.stream().forEach(w -> {
      for (final ITreeNode node : w.getChildren()) {
        w.removeChild(node);
        HandlerUtils.getInstrumentGroupNode().addChild(node);
      }
    });
  }

}
