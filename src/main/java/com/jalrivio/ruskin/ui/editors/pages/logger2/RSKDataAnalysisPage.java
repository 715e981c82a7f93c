/*
 * Builds one editor page whose tab folder holds analysis tabs for a single dataset, creating each
 * tab only when the dataset's markers, wave sampling, database version, database type and the
 * runtime facility allow it. Update events enter through updateAnalysisTabs, which forwards them
 * to the data and calibration tabs that were created. Chart sample selections and plot updates
 * also locate a burst and push it to the burst and wave tabs. The selected channel index is shared
 * state that decides which channel's burst is retrieved.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.ui.editors.pages.ccal.tritech.TTechCcalCalibrationTab;
import com.jalrivio.ruskin.ui.editors.pages.logger2.marker.MarkersTab;
import com.jalrivio.ruskin.ui.editors.pages.pcal.PcalCalibrationTab;
import com.jalrivio.ruskin.ui.editors.pages.pcal.PcalDeadWeightCalibrationTab;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Tab fields stay null when their tab is not created, so the code that uses them checks for null
 * first or repeats the creation condition.
 */
public class RSKDataAnalysisPage extends FormPage implements ChannelSelection
{
    private Composite parent;
    
    protected TabFolder                 folder;
    protected L2DataTab                 dataTab;
    protected MarkersTab                markersTab;
    protected L2BurstTab                burstTab;
    protected L2WaveTab                 waveTab;
    protected L2CalibrationTab          calibrationTab;

    protected PcalCalibrationTab        pcalCalibrationTab;
    
    protected TTechCcalCalibrationTab   tritechConductivityCalibrationtab;
    
    protected boolean                   isWindows               = false;
    
    protected RSKDataset dataset;
    
    /**
     * Public and unbounded; nothing here keeps it within the dataset's channel count.
     */
    public int selectedChannelIndex      = 0;

    //*********************************************************************
    // CONSTRUCTORS
    //*********************************************************************

    
    public RSKDataAnalysisPage(final FormEditor editor, final String id, final String title, final IDataset model) 
    {
        super(editor, id, title);
        
        // The cast throws ClassCastException if the model is any IDataset other than an
        // RSKDataset.
        this.dataset = (RSKDataset) model;
        
        // Read once at construction and used only to pick the style passed to the data tab.
        this.isWindows = RuntimeOptions.isWindows();
    }

    //*********************************************************************
    // FormPage Methods
    //*********************************************************************

    @Override
    protected void createFormContent(final IManagedForm managedForm) 
    {
        ScrolledForm form = RBRForm.getPageForm(managedForm);

        parent = form.getBody();

        folder = RBRTabFolder.getHorizonalFilling(parent);
        
        // Runs only after the folder exists. Tabs are added in creation order, so index 0 is
        // always the data tab.
        createTabs();

        folder.setSelection(0);
    }
    
    //*********************************************************************
    // PROTECTED METHODS
    //*********************************************************************
    
    protected void createTabs() 
    {
        // Passes 0 on Windows and the fixed value 262144 on other platforms as the data tab's
        // extra argument.
        dataTab = new L2DataTab(this, dataset, folder, isWindows ? 0 : 262144);
        dataTab.fillTab();
        
        if (dataset.hasMarkers())
        {
            // The markers tab is built whenever markers exist, but it is filled only when the
            // feature flag is on.
            markersTab = new MarkersTab(dataset, folder);
            
            if (Features.MARKERS_TAB.isEnabled())
                markersTab.fillTab();
        }

        // updateWaveTab repeats this exact condition before it uses burstTab and waveTab. Change
        // both places together or burstTab may be null there.
        if (dataset.hasWaveSampling() && !dataset.getDBVersion().isEarlierThan(DBVersion.V_1_6_2)) 
        {
            waveTab = new L2WaveTab(this, dataset, folder);
            waveTab.fillTab();
            
            burstTab = new L2BurstTab(this, dataset, folder);
            burstTab.fillTab();
        }   

        // Easyparse, EP desktop and live databases get no calibration tabs of any kind.
        switch (dataset.getDbType()) 
        {
            case EASYPARSE:
            case EPDESKTOP:
            case LIVE:
                break;

            default:

                if (dataset.isIndexBased()) 
                {
                    calibrationTab = new L2CalibrationTab(this, dataset, folder);
                    calibrationTab.fillTab();
                }
                
                if (RuntimeOptions.isTritechFacility())
                {
                    tritechConductivityCalibrationtab = new TTechCcalCalibrationTab(dataset, folder);
                    tritechConductivityCalibrationtab.fillTab();
                }

                // The dead-weight type stores a PcalDeadWeightCalibrationTab in the same field.
                // All later calls through pcalCalibrationTab therefore reach whichever variant was
                // built. Other types get no pcal tab.
                switch (dataset.getDbType()) 
                {
                    case PCAL:
                    case PCALDEEP:
                    case PCAL_KW:
                        pcalCalibrationTab = new PcalCalibrationTab(this, dataset, folder);
                        pcalCalibrationTab.fillTab();
                        break;
                    case PCALDEADWEIGHT:
                        pcalCalibrationTab = new PcalDeadWeightCalibrationTab(this, dataset, folder);
                        pcalCalibrationTab.fillTab();
                        break;
                    default:
                }
        }
    }
    
    
    @Override
    public void dispose() 
    {
        // The data tab is the only tab disposed explicitly before the page itself.
        if (this.dataTab != null)
            this.dataTab.dispose();

        super.dispose();
    }
    
    //*********************************************************************
    // ChannelSelection Methods
    //*********************************************************************
    
    @Override
    public int getSelectedChannelIndex() 
    {
        return selectedChannelIndex ;
    }

    @Override
    public void incrementSelectedChannelIndex() 
    {
        // No wrap or upper limit; callers must keep the index valid.
        selectedChannelIndex++;
    }

    @Override
    public void setSelectedChannelIndex(final int channelIndex) 
    {
        selectedChannelIndex = channelIndex;
    }
    
    //*********************************************************************
    // PUBLIC METHODS
    //*********************************************************************

    public void updateAnalysisTabs(final EditorUpdateEvent.UpdateRequest request, final Object data, final Object subject) 
    {   
        // An identity check, so events for any other dataset object are ignored, even if they are
        // equal.
        if (subject != dataset)
            return;
        
        if (dataTab != null) 
            dataTab.performRequest(request, data);

        if (calibrationTab != null) 
            calibrationTab.performRequest(request, data);
        
        if (pcalCalibrationTab != null) 
            pcalCalibrationTab.performRequest(request, data);
        
        if (tritechConductivityCalibrationtab != null) 
            tritechConductivityCalibrationtab.performRequest(request, data);

        // The && binds tighter than ||. CHART_SAMPLE_SELECTION therefore passes even with null
        // data, and UPDATE_PLOT passes only with non-null data. With null data, updateWaveTab
        // matches neither instanceof test and does nothing.
        if (request.equals(EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION) 
                || request.equals(EditorUpdateEvent.UpdateRequest.UPDATE_PLOT) 
                && data != null) 
        {
            this.updateWaveTab(data);
        }
    }
    
    //*********************************************************************
    // PRIVATE METHODS
    //*********************************************************************
    
    private void updateWaveTab(final Object data)
    {
        if (!dataset.hasWaveSampling() || dataset.getDBVersion().isEarlierThan(DBVersion.V_1_6_2))
            return;
        
        L2Burst burst = null;
        
        // An Integer payload is used only for index-based datasets. Otherwise it falls through to
        // the Sample check and is ignored.
        if (dataset.isIndexBased() && data instanceof Integer)
        {
            // data is an index relative to the dataset's first sample
            int sampleIndex = dataset.getFirstSampleIndex() + (int) data;
                
            // Passes a sample index, not a burst index. For example, a first sample index of 100
            // and data of 5 give 105. A null or negative result afterwards is reset to burst 0.
            dataset.setActiveBurstIndex(sampleIndex);

            if ((dataset.getActiveBurstIndex() == null) || (dataset.getActiveBurstIndex() < 0)) 
            {
                dataset.setActiveBurstIndex(0);
            }
            
            // Both branches currently make the same retrieveBurst call.
            switch (dataset.getDbType()) 
            {
                case LIVE:
                    burst = dataset.retrieveBurst(selectedChannelIndex, dataset.getActiveBurstIndex());  // TODO: Make live
                    break;
                default:
                    burst = dataset.retrieveBurst(selectedChannelIndex, dataset.getActiveBurstIndex());
                    break;
            }
        }
        else if (data instanceof Sample)
        {
            // Snaps the selected time to the nearest sample in the tide or wave schedule. The
            // burst is then fetched by that sample's timestamp, not by the clicked one.
            Sample sample = dataset.getRskFile().getDaoManager().getSampleDao().getClosestSample(
                    List.of(dataset.getTideOrWaveScheduleId()), ((Sample) data).getTimestamp());
            
            if (sample != null)
            {
                burst = dataset.retrieveBurst(selectedChannelIndex, sample.getTimestamp());
            }
        }

        // burst is null when the payload type did not match or no closest sample was found.
        // burstTab is non-null here only because of the early-return guard at the top of this
        // method.
        if (burst != null) 
        {
            burstTab.updateBurst(burst);

            if (waveTab != null)
                waveTab.updateWave(burst);
        }
    }
}
