/*
 * Associates the first selected instrument with the winch. After the user confirms a dialog, the
 * instrument's WiFi timeouts are raised and its serial number is sent through
 * CervelloCommunicator; for an instrument connected over the network, its transport is also
 * removed from RBRManager. A simulated instrument is also moved in the navigator from the
 * instrument group to the first WinchTreeNode. Whether the command is enabled comes from the base
 * class.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.cervello.CervelloCommunicator;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.solo3.InformationDialog;
import com.jalrivio.ruskin.ui.views.navigator.model.InstrumentTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.WinchTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IGroupNode;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;

public class WinchInstrumentAssociationHandler extends WinchInstrumentAssociationAbstractHandler {

  private static final Logger LOG = Logger.getLogger(WinchInstrumentAssociationHandler.class);
  /**
   * Value given to both WiFi timeout setters on association; disassociation sets 60 instead.
   */
  private static final int THREE_MINUTES = 180;

  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final List<InstrumentTreeNode> selectedInstruments = HandlerUtils.getInstrumentTreeNodesSelectedInNavigator();
    // Only the first selected instrument is handled, even when several are selected; an empty
    // selection does nothing.
    selectedInstruments.stream().findFirst().ifPresent(WinchInstrumentAssociationHandler::associateWithWinch);
    return null;
  }

  /**
   * Picks the dialog path by isConnectedViaNetwork. The tree move for simulated instruments
   * happens whatever the user answered in the dialog.
   */
  private static void associateWithWinch(final InstrumentTreeNode node) {
    if (node.getInstrument().isConnectedViaNetwork()) {
      handleInstrumentAssociationOverWIFI(node);
    } else {
      handleInstrumentAssociationOverUSB(node);
    }
    if (node.getInstrument().isSimulated()) {
      addChildToWinchTreeNode(node);
    }

  }

  private static void handleInstrumentAssociationOverUSB(final InstrumentTreeNode node) {
    final String serialNumber = node.getInstrument().getSerialID();

    // Display.getCurrent() is non-null only on a UI thread, so this method must run on one.
    final InformationDialog dialog = new InformationDialog(Display.getCurrent().getActiveShell(),
        String.format(Messages.WinchInstrumentAssociationHandler_ASSOCIATE_DIALOG_TITLE,
        serialNumber),
        Messages.WinchInstrumentAssociationHandler_WIFI_DIALOG_MESSAGE);
    // Return code 0, the first button, counts as acceptance; any other code only logs the refusal.
    if (dialog.open() == 0) {
      LOG.info("User has chosen to set the cervello instrument's SN to: " + serialNumber);
      handleInstrumentChanges(node);

    } else {
      LOG.info("User has declined setting the cervello instrument's SN to: " + serialNumber);
    }
  }

  /**
   * Removes the child from the instrument group before checking the winch group, so when the
   * IllegalArgumentException is thrown the node is already detached. Entries that are not
   * WinchTreeNode are skipped, and the child goes to the first WinchTreeNode found, with parent
   * and child links set on both sides.
   */
  private static void addChildToWinchTreeNode(final InstrumentTreeNode child) {
      HandlerUtils.getInstrumentGroupNode().removeChild(child);
      final List<IGroupNode> winchGroupChildNodes = HandlerUtils.getWinchGroupNode();
      if (winchGroupChildNodes.isEmpty()) {
        throw new IllegalArgumentException("There must be a winch node to add a child node to");
      }
      winchGroupChildNodes.stream()
        .filter(WinchTreeNode.class::isInstance)
        .map(WinchTreeNode.class::cast)
        .findFirst().ifPresent(wtn -> {
          wtn.addChild(child);
          child.setParent(wtn);
        });
      // Refreshes the navigator around the moved node so the new position is shown.
      HandlerUtils.refreshTree(child, true);
  }

  private static void handleInstrumentAssociationOverWIFI(final InstrumentTreeNode node) {
    final String serialNumber = node.getInstrument().getSerialID();

    final InformationDialog dialog = new InformationDialog(Display.getCurrent().getActiveShell(),
        String.format(Messages.WinchInstrumentAssociationHandler_ASSOCIATE_DIALOG_TITLE,
        serialNumber),
        Messages.WinchInstrumentAssociationHandler_WIFI_DIALOG_MESSAGE);
    if (dialog.open() == 0) {
      LOG.info("User has chosen to set the cervello instrument's SN to: " + serialNumber);
      handleInstrumentChanges(node);
      // Done after the changes are sent; the transport is looked up by the combined instrument
      // name and serial number identifier.
      RBRManager.getInstance().removeTransportByInstrumentName(
          node.getInstrument().getInstrumentNameSerialNumberIdentifier());
    } else {
      LOG.info("User has declined setting the cervello instrument's SN to: " + serialNumber);
    }
  }

  /**
   * Extends the instrument's WiFi timeouts and sends its serial number to the cervello.
   *
   * @param node the selected instrument node
   */
  private static void handleInstrumentChanges(final InstrumentTreeNode node) {
    setWifiTimeouts(node);
    handleSerialNumberUpdates(node.getInstrument().getSerialID());
  }

  private static void handleSerialNumberUpdates(final String serialNumber) {
    CervelloCommunicator.updateSerialNumber(serialNumber);
  }

  /**
   * Errors are logged and not rethrown, so the serial number update in handleInstrumentChanges
   * still runs if the timeouts cannot be set.
   */
  private static void setWifiTimeouts(final InstrumentTreeNode node) {
    try {
      node.getInstrument().setWifiTimeout(THREE_MINUTES);
      node.getInstrument().setWifiCommandTimeout(THREE_MINUTES);
    } catch (final Exception e) {
      LOG.error("Failed to extend WiFi timeout:" + e.getMessage());
    }
  }

}
