package com.jalrivio.ruskin.ui.gen4.dataset.manager;

import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.ui.forms.editor.FormPage;

/**
 * Runnable which will continuously poll for dataset metrics while the FormPage
 * is active.
 * 
 */
class PollDatasetRunnable implements Runnable 
{
	private final Gen4ClientModel instrument;
	private final FormPage page;
	private static final int REFRESH_RATE_MILLIS = 1000;

	public PollDatasetRunnable(final Gen4ClientModel instrument, final FormPage page)
	{
		this.instrument = instrument;
		this.page = page;
	}
	
	@Override
	public void run() 
	{
	    // Polling stops only when the page is no longer active, and the check runs about once a
	    // second, so a page that goes inactive can still see one more update.
	    while(page.isActive()){
            // Sample counts are not queried while a download is running, and nothing is queried
            // when there is no open dataset or the instrument cannot be interrogated.
            if (!instrument.isDownloading()) {
                final Dataset dataset = instrument.getOpenDataset();
                if (Objects.nonNull(dataset) && instrument.canInterrogateDatasets()) {
                	instrument.updateDatasetSampleCount(dataset);
                }
            }

	        try{
	            Thread.sleep(REFRESH_RATE_MILLIS);
	        }catch(final InterruptedException e){
	            // The interrupt flag is restored and polling ends, since an interrupt is a request
	            // for this thread to stop.
	            Thread.currentThread().interrupt();
	            return;
	        }
	    }
		
	}
}
