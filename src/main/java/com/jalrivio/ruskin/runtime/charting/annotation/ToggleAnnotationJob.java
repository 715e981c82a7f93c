/*
 * Collapses or expands every annotation of one type as an Eclipse background job. When run, it
 * queues a dialog on the UI thread and asks the annotation manager to toggle that type on the
 * job's own thread. It then posts a charting-model event for the manager's dataset reporting 100
 * of 100.
 */
package com.jalrivio.ruskin.runtime.charting.annotation;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationTypeChangedEvent;
import com.jalrivio.ruskin.data.model.annotation.AnnotationManager;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.ui.dialogs.CollapseAnnotationTypeDialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ToggleAnnotationJob extends Job {

    private final AnnotationType type;
    private final boolean collapsed;
    private final AnnotationManager manager;

    public ToggleAnnotationJob(AnnotationManager manager, AnnotationType type, boolean collapse) {
        super("Collapse Annotation Job");
        this.manager = manager;
        this.type = type;
        this.collapsed = collapse;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // asyncExec queues the dialog on the SWT UI thread and returns at once, because a job runs
        // off that thread. The toggle below does not wait for the dialog to open.
        Display.getDefault().asyncExec(() -> openProgressDialog(collapsed, type));
        manager.toggleCollapsed(type, collapsed);
        // Completion is reported as a fixed 100 of 100 once the toggle returns, and no
        // intermediate progress is sent.
        updateProgressMonitor(100, 100);
        return Status.OK_STATUS;
    }

    private void updateProgressMonitor(int progress, int total) {
        String updateText = String.format("Updating Annotation %d of %d ", progress, total);
        EventManager.async(new DatasetChartingModelAnnotationTypeChangedEvent(manager.getDataset(), progress, total, updateText));
    }

    private void openProgressDialog(boolean isCollapsing, AnnotationType type) {
        // The type's string form is pluralised with a trailing "s", e.g. collapsing type X gives
        // the title "Collapsing Xs".
        final String title = isCollapsing ? "Collapsing " + type + "s" : "Expanding " + type + "s";
        final String message = "Processing Annotations....";
        new CollapseAnnotationTypeDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), title, message).open();
    }
}
