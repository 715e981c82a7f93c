/*
 * Shows a small trim panel, with a bordered label and an indeterminate progress bar, for a short
 * time each time accessing(true) is called. fill builds the panel and hides it. accessing
 * schedules one UI job that shows the panel at once and a second job that hides it 300 ms later.
 * Both jobs and dispose work on the shared comp field.
 */
package com.jalrivio.ruskin.rcp.ui.views.properties.dataset;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.menus.AbstractWorkbenchTrimWidget;
import org.eclipse.ui.progress.UIJob;

/**
 *
 * Displays busy bar and text in trim whenever logger channel/environment model 
 * are being accessed
 *
 */
public class InstrumentUseTrimWidget extends AbstractWorkbenchTrimWidget
{
    private static final String MSG = "Accessing ClientLoggerModel ";
    private Composite comp = null;
    
    final private UIJob updateJob = new UIJob("updating") {
        @Override
        public IStatus runInUIThread(IProgressMonitor monitor)
        {
            if (!comp.isDisposed()) comp.setVisible(true);
            return Status.OK_STATUS;
        }
    };
    
    final private UIJob endUpdateJob = new UIJob("end updating") {
        @Override
        public IStatus runInUIThread(IProgressMonitor monitor)
        {
            if (!comp.isDisposed())
                comp.setVisible(false);
            return Status.OK_STATUS;
        }
    };
    
    public InstrumentUseTrimWidget() {
        // Non-user jobs, so the workbench opens no progress dialog for these brief show and hide
        // steps.
        updateJob.setUser(false);
        endUpdateJob.setUser(false);
    }
    
    public void accessing(boolean accessing) {
        if (accessing) {
            updateJob.schedule();
            // Example: a call at time 0 shows the panel right away and hides it about 300 ms
            // later. A call with false schedules nothing.
            endUpdateJob.schedule(300);
        }
    }
    
    @Override
    public void dispose() {
        if (comp != null && !comp.isDisposed())
            comp.dispose();
        comp = null;
    }

    @Override
    public void fill(Composite parent) {
        fill(parent, SWT.BOTTOM, SWT.BOTTOM);
    }

    @Override
    public void fill(Composite parent, int oldSide, int newSide) {
        comp = new Composite(parent, SWT.NONE);
        FillLayout layout = new FillLayout();
        layout.marginHeight = 4;layout.marginWidth=4;
        comp.setLayout(layout);
        
        Label label = new Label(comp, SWT.CENTER | SWT.BORDER);
        label.setText(MSG);
        
        
        final ProgressBar bar = new ProgressBar(comp,SWT.INDETERMINATE);
        // The bar's height follows the label's current bounds. The composite then takes its
        // preferred size and stays hidden until accessing(true) runs.
        bar.setSize(15, label.getBounds().height);
        Point size = comp.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        comp.setSize(size);
        comp.setVisible(false);
        
    }

}
