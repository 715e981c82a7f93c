/*
 * Enables and runs a workbench action that exports the plot behind the current part or selection
 * to a PDF or PNG file. The provider field is the shared state: a constructor, init(IViewPart) or
 * selectionChanged sets it, and run reuses it, resolving it from the window's selection only while
 * it is still null. Each run that has a provider asks an export dialog for a format and a path,
 * records the format in the type field and hands both to the provider's PlotExporter. A cancelled
 * dialog yields an empty name, and nothing is exported.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.actions;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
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
 * This class contains all of the handlers for the 'Export PDF' and 'Export PNG'
 * Menu Items
 * 
 *
 */
public class ExportPlotAction extends Action implements IViewActionDelegate, IWorkbenchWindowActionDelegate,
        ISelectionListener {
    private static final Logger LOG = Logger.getLogger(ExportPlotAction.class);
    /**
     * Queried on run only when no provider is set; null for actions built for a view alone.
     */
    private IWorkbenchWindow window = null;
    /**
     * Shared by selectionChanged, init and run; each selection notification overwrites it,
     * possibly with null.
     */
    private PlotExporterProvider provider = null;
    /**
     * Starts null and is set only from the dialog's format choice, so a choice other than pdf or
     * png keeps the previous value.
     */
    private RBRFileTypeID type;

    // set to true to prompt user with a generated file name, or false to prompt
    // without one
    private final boolean suggestFileName = true;

    public ExportPlotAction(IWorkbenchWindow window) {
        this(window, null);
    }

    public ExportPlotAction(IWorkbenchWindow window, PlotExporterProvider provider) {
        super(Messages.PlotView_EXPORT_PLOT, AS_PUSH_BUTTON);
        this.window = window;
        this.provider = provider;
        // Enabled only when a provider is given; when a window is registered as the selection
        // source, each selection change recomputes this.
        setEnabled(provider != null);
        if (this.window != null) {
            window.getSelectionService().addSelectionListener(this);
        }
    }

    public ExportPlotAction(PlotExporterProvider provider) {
        this(null, provider);
    }

    @Override
    public void dispose() {
    }

    /**
     * Returns the first open view that is a PlotExporterProvider whose export dataset is the very
     * same object as the argument (an == comparison), or null. getPart(false) skips views that
     * have not been created yet.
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

    private String getFilenameToSaveAs() {
        String fileName = getSuggestedFilename(provider.getExportDataset());

        ExportPlotDialog dialog = new ExportPlotDialog(PlatformUI.getWorkbench().getDisplay(), fileName);
        // The result holds the chosen format in rc[0] and the path in rc[1]; null means cancel,
        // and the returned "" makes saveChartToFile do nothing.
        String[] rc = dialog.open();
        
        if(rc==null){
            return "";
        } else{
            if ("pdf".equalsIgnoreCase(rc[0])) {
                type = RBRFileTypeID.PDF;
            } else if ("png".equalsIgnoreCase(rc[0])) {
                type = RBRFileTypeID.PNG;
            }
            
        }
        

        return rc[1];
    }
    
    private String getSuggestedFilename(IDataset dataSet){
        String suggestedFileName = "";
        if(dataSet==null) return suggestedFileName;
        
        suggestedFileName = dataSet.getFilename();
        if (suggestedFileName == null) // for scanned logger with no filename
                                        // defaulting to SERIALNUMBER-Date
        {
            // For example, serial 1234 gives "1234_" followed by the TimeUtils timestamp.
            suggestedFileName = dataSet.getLoggerSerial().toString() + "_" + TimeUtils.formatInstantForFilename();
        }

        return suggestedFileName;
    }
    
    /**
     * Keeps the previous provider when the view is not a provider.
     */
    public void init(IViewPart view) {
        if (view instanceof PlotExporterProvider)
            provider = (PlotExporterProvider) view;
        LOG.trace("init export action, window=" + window + ", view=" + view);
    }

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    /**
     * A provider that is already set is accepted without checking its exporter. The provider found
     * here is kept in the field that run later uses.
     */
    private boolean isValidSelection() {
        if (provider != null) {
            return true;
        }
        if (window == null) {
            return false;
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
        // An RSKDataset adapter's own plot view is preferred; otherwise the open views are
        // searched for the one showing the selection's IDataset adapter.
        provider = (ds!=null && ds.getPlotView() instanceof PlotExporterProvider) ? (PlotExporterProvider) ds.getPlotView() : null;
        provider = (provider != null) ? provider
                : findProviderByDataset(((IAdaptable) selection).getAdapter(IDataset.class));
        if (provider == null || provider.getExporter()==null) {
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        // isValidSelection may fill provider, which getFilenameToSaveAs dereferences, so it must
        // come first.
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
     * Exporter failures are only logged; the user sees no error.
     */
    private void saveChartToFile(String filename) {
        if(filename==null || filename.isEmpty()) return;
        try {
            provider.getExporter().export(filename, type);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Only logs; provider and enablement follow the part-based overload.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        LOG.info("export action notified by selection change: action=" + action + ", selection=" + selection);
    }

    /**
     * Resolves the provider anew on each selection change: a part that is itself a provider wins.
     * Otherwise the first element of a structured selection is tried as a DataSetEditorInput's
     * dataset, then as an RSKDataset, then through its IDataset adapter. Any other selection
     * leaves the action disabled.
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
            DataSetEditorInput editor = (obj instanceof DataSetEditorInput) ? (DataSetEditorInput)obj: null;
            set=  (editor == null)? null : editor.getDataset();
            set= (set==null)? ((obj instanceof RSKDataset) ? (RSKDataset)obj: null) : set;
            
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
                // An RSKDataset with an exporting plot view is used directly; other datasets fall
                // back to searching the open views.
                provider = (set instanceof RSKDataset && ((RSKDataset) set).getPlotView() instanceof PlotExporterProvider) ? (PlotExporterProvider) ((RSKDataset) set)
                        .getPlotView() : findProviderByDataset(set);
            }

            // Enablement does not check getExporter.
            enable = provider != null;
        }

        setEnabled(enable);
    }

}
