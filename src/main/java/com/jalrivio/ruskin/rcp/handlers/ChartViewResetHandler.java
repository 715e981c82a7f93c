/*
 * Resets the chart view of each dataset selected in the navigator that is an RSKDataset, then
 * reopens that dataset's file asynchronously through a LoadFileAction tied to the active workbench
 * window. Other dataset types are skipped.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.ui.core.ChartViewService;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Handler to reset the view on the Chart
 */
public class ChartViewResetHandler extends AbstractHandler {
	
	private static final Logger LOG = Logger.getLogger(ChartViewResetHandler.class);
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		List<IDataset> datasets = HandlerUtils.getDatasetsSelectedInNavigator();		
		for (IDataset dataset : datasets) {
			if (dataset instanceof RSKDataset) {
				// reset current view
				ChartViewService.getService(dataset).resetView();
				
				// A failure while reopening one file is only logged, and the loop goes on with the
				// next dataset.
				try {
					LoadFileAction action = new LoadFileAction();
					action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
					action.openFileAsync(dataset.getFileFullPath(), true);			
					
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);	
				}				
			}
		}
		return null;
	}
}
