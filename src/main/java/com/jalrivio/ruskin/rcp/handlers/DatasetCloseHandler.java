/*
 * Removes each dataset selected in the navigator from the DatasetRegistry, one at a time. Any
 * exception, whether from reading the selection or from a removal, is logged and then rethrown as
 * an ExecutionException with the same message and cause.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler that removes the selected datasets from the DatasetRegistry
 *
 */
public class DatasetCloseHandler extends AbstractHandler {

	private static final Logger LOG = Logger.getLogger(DatasetCloseHandler.class);
	
	/**
	 * @see AbstractHandler#execute(ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			List<IDataset> datasets = HandlerUtils.getDatasetsSelectedInNavigator();
            for (IDataset dataset : datasets) {
				// If a removal fails partway through the loop, the datasets removed before it stay
				// removed.
				DatasetRegistry.remove(dataset);
            }
			return null;

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new ExecutionException(e.getMessage(), e);
		}
	}
}
