/*
 * Disassociates the selected instruments from the winch one at a time. For each confirmed node it
 * sets the WiFi timeouts to 60, calls CervelloCommunicator.disassociateInstrument, and moves a
 * simulated instrument's node from its WinchTreeNode back to the instrument group. The command is
 * enabled only when every selected instrument is already under a winch.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.cervello.CervelloCommunicator;
import com.jalrivio.ruskin.ui.notification.ConfirmationDialog;
import com.jalrivio.ruskin.ui.views.navigator.model.InstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.WinchTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class WinchInstrumentDisassociationHandler extends WinchInstrumentAssociationAbstractHandler {

  private static final int SIXTY_SECONDS = 60;
  private static final Logger LOG = Logger.getLogger(WinchInstrumentDisassociationHandler.class);

  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final List<InstrumentTreeNode> selectedInstruments = HandlerUtils.getInstrumentTreeNodesSelectedInNavigator();


    // Shows one confirmation dialog per selected node; an empty selection does nothing.
    for (final InstrumentTreeNode node : selectedInstruments) {
      disassociateFromWinch(node);
    }
    return null;
  }

  public static void disassociateFromWinch(final InstrumentTreeNode node) {
    final ConfirmationDialog dialog = new ConfirmationDialog(
        Messages.WinchInstrumentDisassociationHandler_DISASSOCIATE_INSTRUMENT_TITLE,
        Messages.WinchInstrumentDisassociationHandler_DISASSOCIATE_INSTRUMENT_MESSAGE);

    if (dialog.open()) {
      LOG.info("User has chosen to disassociate the instrument from the cervello.");
      setWifiTimeouts(node);
      // Takes no argument, so it is called once for each confirmed node, with the same call each
      // time.
      CervelloCommunicator.disassociateInstrument();
      if (node.getInstrument().isSimulated()) {
        moveNode(node);
      }
    } else {
      LOG.info("User has declined disassociating the instrument from the cervello.");
    }
  }

  /**
   * Finds the WinchTreeNode whose children contain the node (compared with equals) and moves the
   * node to the instrument group, setting the parent and refreshing the tree. It stops at the
   * first match; if no winch holds the node, the tree is left unchanged.
   */
  private static void moveNode(final InstrumentTreeNode node) {
    for (final ITreeNode treeNode : getWinchTreeNodes()) {
      if ((treeNode instanceof WinchTreeNode)
          && Arrays.asList(treeNode.getChildren()).contains(node)) {
        final WinchTreeNode winchTreeNode = (WinchTreeNode) treeNode;
        winchTreeNode.removeChild(node);
        HandlerUtils.getInstrumentGroupNode().addChild(node);
        node.setParent(HandlerUtils.getInstrumentGroupNode());
        HandlerUtils.refreshTree(node, true);
        break;
      }
    }
  }

  /**
   * Errors are logged and not rethrown, so the disassociation call still goes out.
   */
  private static void setWifiTimeouts(final InstrumentTreeNode node) {
    try {
      node.getInstrument().setWifiTimeout(SIXTY_SECONDS);
      node.getInstrument().setWifiCommandTimeout(SIXTY_SECONDS);
    } catch (final Exception e) {
      LOG.error("Failed to revert WiFi timeout:" + e.getMessage());
    }
  }

  @Override
  public boolean isEnabled() {
    if (Features.GLISSANDO_V1.isEnabled() && !HandlerUtils.isWinchGroupInNavigatorEmpty()
        && isAssociated()) {
      return true;
    }
    return false;
  }

}
