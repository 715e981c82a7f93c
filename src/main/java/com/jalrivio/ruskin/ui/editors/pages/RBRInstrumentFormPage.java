/*
 * Base for instrument editor pages that refresh themselves. The constructor starts a thread that
 * calls update() about once a second while runthreads is true, the page is active and an
 * instrument is present. setActive turns refreshing on, calling populate(), and off; dispose ends
 * the loop.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

public abstract class RBRInstrumentFormPage
	extends
		FormPage
{
	protected volatile boolean runthreads;
	protected volatile boolean refreshvalues;
	protected final UpdateThread updateThread;
	protected final ClientLoggerModel instrument;

	/**
	 * Periodically calls update() while the page is active.
	 */
	protected class UpdateThread
		extends
			Thread
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			// The loop also ends once the default Display is disposed, and it sleeps every second
			// even while inactive.
			while ( runthreads && !Display.getDefault().isDisposed() )
			{
				if ( refreshvalues )
				{
					if ( instrument != null )
					{
						update();
					}
				}
				try
				{
					Thread.sleep( 1000 );
				}
				catch ( InterruptedException ex )
				{
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	protected RBRInstrumentFormPage( final FormEditor editor, final String id,
		final String title, final ClientLoggerModel instrument )
	{
		super( editor, id, title );
		this.instrument = instrument;
		this.runthreads = true;
		this.refreshvalues = false;
		this.updateThread = new UpdateThread();
		this.updateThread.start();
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// Once cleared, the update thread exits within about a second.
		this.runthreads = false;
		this.refreshvalues = false;
	}

	protected abstract void populate();

	protected abstract void update();

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.forms.editor.FormPage#setActive(boolean)
	 */
	@Override
	public void setActive( final boolean active )
	{
		super.setActive( active );
		if ( active )
		{
			this.refreshvalues = true;
			populate();
		}
		else
		{
			this.refreshvalues = false;
		}
	}
}
