package com.jalrivio.ruskin.ui.charting.deprecated.actions;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.ui.DataSetEditorInput;
import com.jalrivio.ruskin.ui.charting.ui.action.ExportPlotDialog;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * All the Eclipse (ui) handlers for the 'Export PDF' and 'Export PNG'
 * popup/toolbar button/drop-down are here
 * 
 */
public abstract class ExportPlotBaseAction extends Action implements IViewActionDelegate,
        IWorkbenchWindowActionDelegate, ISelectionListener {
    /**
     * The shared base holds the default type set by each subclass, so the icon matches the menu
     * entry.
     */
    private static final Logger LOG = Logger.getLogger(ExportPlotBaseAction.class);
    private IWorkbenchWindow window = null;
    private PlotExporterProvider provider = null;
    private RBRFileTypeID type;

    // set to true to prompt user with a generated file name, or false to prompt
    // without one
    private final boolean suggestFileName = true;

    /**
     * The window must not be null here, since the listener is registered without a null check.
     */
    public ExportPlotBaseAction(IWorkbenchWindow window, String id, RBRFileTypeID type) {
        super(id, AS_PUSH_BUTTON);
        this.setImageDescriptor(FileUtilities.getImageDescription(type));
        this.type = type;
        this.window = window;
        this.window.getSelectionService().addSelectionListener(this);
    }

    /**
     * No selection listener is attached here, so the provider stays fixed unless init or a
     * selection event replaces it.
     */
    public ExportPlotBaseAction(PlotExporterProvider provider, String id, RBRFileTypeID type) {
        super(id, AS_PUSH_BUTTON);
        this.setImageDescriptor(FileUtilities.getImageDescription(type));
        this.type = type;
        this.provider = provider;
    }

    @Override
    public void dispose() {
    }

    /**
     * Matches datasets by identity and only among views that are already instantiated on the
     * active page.
     */
    private PlotExporterProvider findProviderByDataset(IDataset dataset) {
        PlotExporterProvider provider = null;
        // TODO should do this nicer. recompile of charting required ?
        IViewReference[] references = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getViewReferences();
        for (IViewReference reference : references) {

            @SuppressWarnings("restriction")
            IWorkbenchPart part = reference.getPart(false);
            if (part instanceof PlotExporterProvider)
                if (dataset == ((PlotExporterProvider) part).getExportDataset()) {
                    provider = (PlotExporterProvider) part;
                    break;
                }
        }

        return provider;
    }

    /**
     * Open the export dialog.
     * 
     * The dialog is pre-filled with a suggested file name based on the
     * provider's dataset. The chosen format updates the export type.
     * 
     * @return filename, or an empty string if the dialog was cancelled
     */
    private String getFilenameToSaveAs() {
        String fileName = getSuggestedFilename(provider.getExportDataset());

        ExportPlotDialog dialog = new ExportPlotDialog(PlatformUI.getWorkbench().getDisplay(), fileName);
        String[] rc = dialog.open();

        if (rc == null) {
            return "";
        } else {
            // Any other format string leaves the subclass's default type in place.
            if ("pdf".equalsIgnoreCase(rc[0])) {
                type = RBRFileTypeID.PDF;
            } else if ("png".equalsIgnoreCase(rc[0])) {
                type = RBRFileTypeID.PNG;
            }

        }

        return rc[1];
    }

    /**
     * Generate the file name for suggestion. This is the dataset's file name,
     * or, if it has none, the logger serial appended by a date stamp.
     * 
     * This method will cause a NPE if logger has not been set.
     * 
     * @param dataSet
     * 
     * @return the suggested file name, or an empty string if there is no
     *         dataset
     */
    private String getSuggestedFilename(IDataset dataSet) {
        String suggestedFileName = "";
        if (dataSet == null)
            return suggestedFileName;

        suggestedFileName = dataSet.getFilename();
        if (suggestedFileName == null) // for scanned logger with no filename
                                        // defaulting to SERIALNUMBER-Date
        {
            suggestedFileName = dataSet.getLoggerSerial().toString() + "_" + TimeUtils.formatInstantForFilename();
        }

        return suggestedFileName;
    }

    public void init(IViewPart view) {
        if (view instanceof PlotExporterProvider)
            provider = (PlotExporterProvider) view;
        LOG.trace("init export action, window=" + window + ", view=" + view);
    }

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    /**
     * When a provider is already set, this returns true without checking whether its exporter is
     * non-null.
     */
    private boolean isValidSelection() {
        if (provider == null && window == null) {
            return false;
        }
        if (provider != null) {
            return true;
        }

        ISelection selection = window.getSelectionService().getSelection();
        if (selection == null || selection.isEmpty()) {
            return false;
        }

        if (!(selection instanceof IAdaptable)) {
            return false;
        }

        // Only an IAdaptable selection is used; the provider resolved here is kept for the
        // export.
        RSKDataset ds = ((IAdaptable) selection).getAdapter(RSKDataset.class);
        provider = (ds != null && ds.getPlotView() instanceof PlotExporterProvider) ? (PlotExporterProvider) ds
                .getPlotView() : null;
        provider = (provider != null) ? provider : findProviderByDataset(((IAdaptable) selection)
                .getAdapter(IDataset.class));
        if (provider == null || provider.getExporter() == null) {
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        if (isValidSelection()) {
            String filename = this.getFilenameToSaveAs();
            saveChartToFile(filename);
        }
    }
    
    @Override
    public void run(IAction action) {
        run();
    }

    /**
     * Null or empty means the dialog was cancelled. Exceptions are logged, not shown to the user.
     */
    private void saveChartToFile(String filename) {
        if (filename == null || filename.isEmpty())
            return;
        try {
            provider.getExporter().export(filename, type);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        LOG.info("export action notified by selection change: action=" + action + ", selection=" + selection);
    }

    /**
     * Becomes enabled only for a provider part or a selected dataset whose plot view can export.
     */
    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        boolean enable = false;

        enable = part instanceof PlotExporterProvider;
        provider = enable ? (PlotExporterProvider) part : null;

        // additionally, if part is not a PlotExporterProvider, look if we have
        // an adaptable dataset selected. if it has a plot view and its a
        // PlotExporter, get the exporter from it.
        if (!enable && selection instanceof StructuredSelection) {
            Object obj = ((StructuredSelection) selection).getFirstElement();

            IDataset set = null;
            DataSetEditorInput editor = (obj instanceof DataSetEditorInput) ? (DataSetEditorInput) obj : null;
            set = (editor == null) ? null : editor.getDataset();
            set = (set == null) ? ((obj instanceof RSKDataset) ? (RSKDataset) obj : null) : set;

            if (set == null) {
                obj = (obj instanceof IAdaptable) ? ((IAdaptable) obj).getAdapter(IDataset.class) : null;

                if (obj instanceof RSKDataset) {
                    set = (RSKDataset) obj;
                    provider = (((RSKDataset) set).getPlotView() instanceof PlotExporterProvider) ? (PlotExporterProvider) ((RSKDataset) set)
                            .getPlotView() : null;
                } else if (obj instanceof IDataset) {
                    provider = findProviderByDataset((IDataset) obj);
                }
            } else {
                provider = (set instanceof RSKDataset && ((RSKDataset) set).getPlotView() instanceof PlotExporterProvider) ? (PlotExporterProvider) ((RSKDataset) set)
                        .getPlotView() : findProviderByDataset(set);
            }

            enable = provider != null;
        }

        setEnabled(enable);
    }

}
