/*
 * Runs SSM discovery on a background thread for either the HEM page or the SSM page, then notifies
 * both pages on the UI thread. Each constructor sets exactly one of hemPage or ssmPage, and the
 * final UI task uses that to pick its branch. run starts discovery on the model and checks it once
 * per second, advancing the origin page's progress bar, then reads the SSM channels. It then calls
 * discoverFinished on the origin page and, through alertSSMPage or alertHEMPage, on the sibling
 * page found by its page id in the same editor.
 */
package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

public class DiscoverThread extends Thread
{

	private MLMHemPage  hemPage = null;
	private SSMPage     ssmPage = null;
	private ClientMLMModel model  = null;
	private ProgressBar progressBar = null;
	
	/**
	 * Update HEM Page after discover completed
	 * @param page MLM HEM FormPage
	 */
	public DiscoverThread(MLMHemPage page)
	{
		super("Discover");
		
		hemPage      = page;
		model        = page.getModel();
		progressBar  = page.getProgressBar();
	}
	
	/**
	 * Update SSM Page after discover completed
	 * @param page SSM FormPage
	 */
	public DiscoverThread(SSMPage page)
	{
		super("Discover");
		
		ssmPage      = page;
		model        = page.getModel();
		progressBar  = page.getProgressBar();
	}
	
	
    /**
     * Called only when ssmPage is set; the sibling is found by the page id "HEM" and skipped if it
     * is absent or its SSM list widget is disposed.
     */
    private void alertHEMPage()
    {
        FormEditor editor = ssmPage.getEditor();
        IFormPage page = editor.findPage("HEM");
        MLMHemPage hPage = (MLMHemPage)page;
        if((hPage==null)||(hPage.getSSMList()==null)||hPage.getSSMList().isDisposed()) return;
        hPage.discoverFinished();

    }
    
    private void alertSSMPage()
    {
        FormEditor editor = hemPage.getEditor();
        IFormPage page = editor.findPage("SSM");
        SSMPage sPage = (SSMPage)page;
        if((sPage==null)||(sPage.getSSMList()==null)||sPage.getSSMList().isDisposed()) return;
        sPage.discoverFinished();
    }

	public void run()
	{
		try
		{
			model.startSSMDiscovery();
			
			// Each pass queues one progress step and then sleeps a second, so a discovery taking
			// about 5 s advances the bar by about 5.
			while(!model.isSSMDiscoveryFinished())
			{
				Display display = PlatformUI.getWorkbench().getDisplay();
				display.asyncExec(() -> {
					if (progressBar.isDisposed()) {
							return;
					}
					progressBar.setSelection(progressBar.getSelection() + 1);
				});
				
				Thread.sleep(1000);
			}
			
			model.readSSMChannels();
		}
		catch(Exception e)
		{
			// After a failure, control still reaches the notification below, so both pages are
			// told discovery finished even when it failed.
			e.printStackTrace();
		}
		
		/*Discovery is finished, notify the UI*/
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			if (hemPage != null) {
				if (hemPage.getSSMList().isDisposed()) {
					return;
				}
				
				hemPage.discoverFinished();
				alertSSMPage();
			} else if (ssmPage != null) {
				if (ssmPage.getSSMList().isDisposed()) {
					return;
				}
				
				ssmPage.discoverFinished();
				alertHEMPage();
			}
		});
	}
}
