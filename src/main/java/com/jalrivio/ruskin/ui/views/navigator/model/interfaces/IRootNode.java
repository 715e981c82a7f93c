/*
 * Root group node giving access to the local-instrument, database and dataset groups and the winch
 * groups.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

import java.util.List;

public interface IRootNode extends IGroupNode {

    IGroupNode getLocalInstrumentGroup();

    IGroupNode getDatabaseGroup();

    IGroupNode getDatasetGroup();

    List<IGroupNode> getWinches();
}
