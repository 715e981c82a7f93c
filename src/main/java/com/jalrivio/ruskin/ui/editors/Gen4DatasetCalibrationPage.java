/*
 * Builds an editor form page that holds calibration tabs for one dataset in a horizontal tab
 * folder. It also keeps the selected channel index, which the tabs read and change through
 * ChannelSelection. createFormContent creates the folder and calls createTabs. createTabs adds the
 * facility tabs first and the channel calibration page second, so the tabs appear in that order.
 */
package com.jalrivio.ruskin.ui.editors;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.ui.editors.pages.ccal.tritech.TTechCcalCalibrationTab;
import com.jalrivio.ruskin.ui.editors.pages.logger2.ChannelSelection;
import com.jalrivio.ruskin.ui.editors.pages.logger2.L2CalibrationTab;
import com.jalrivio.ruskin.ui.editors.pages.logger2.RSKCalibrationPage;
import com.jalrivio.ruskin.ui.editors.pages.pcal.PcalCalibrationTab;
import com.jalrivio.ruskin.ui.editors.pages.pcal.PcalDeadWeightCalibrationTab;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class Gen4DatasetCalibrationPage extends FormPage implements ChannelSelection
{
    private L2CalibrationTab calibrationTab;
    private PcalCalibrationTab pcalCalibrationTab;
    private TTechCcalCalibrationTab tritechConductivityCalibrationtab;


    /**
     * Starts at 0 and is shared with the tabs that receive this page. Neither the increment nor
     * the setter checks the index against the channel count.
     */
    private int channelIndex;
    private final RSKDataset dataset;

    public Gen4DatasetCalibrationPage( FormEditor editor, String id, RSKDataset dataset )
    {
        // The id serves as both the page id and its title.
        super( editor, id, id );

        this.dataset = dataset;
    }

    @Override
    public int getSelectedChannelIndex()
    {
        return channelIndex;
    }

    @Override
    public void incrementSelectedChannelIndex()
    {
        channelIndex++;
    }

    @Override
    public void setSelectedChannelIndex( int index )
    {
        channelIndex = index;
    }

    @Override
    protected void createFormContent( IManagedForm managedForm )
    {
        ScrolledForm form = RBRForm.getPageForm( managedForm );
        Composite parent = form.getBody();

        TabFolder tabFolder = RBRTabFolder.getHorizonalFilling( parent );

        createTabs( tabFolder );
    }

    private void createCalibrationFacilityTab( TabFolder tabFolder )
    {
        DBType dbType = dataset.getDbType();

        // Returning here also skips the Tritech and Pcal tabs, so datasets that cannot be
        // recalculated get only the channel calibration page.
        if( !dbType.canRecalculateData() )
            return;

        this.calibrationTab = new L2CalibrationTab( this, dataset, tabFolder );
        this.calibrationTab.fillTab();

        // The Tritech conductivity tab depends on a runtime option, not on the dataset, and it
        // does not receive this page as a channel selection.
        if (RuntimeOptions.isTritechFacility()){
            this.tritechConductivityCalibrationtab = new TTechCcalCalibrationTab(dataset, tabFolder);
            this.tritechConductivityCalibrationtab.fillTab();
        }

        if( dbType.isPcalFile() )
        {
            // Deadweight Pcal files get the deadweight variant. Other Pcal files get the plain
            // Pcal tab, and both kinds share the one field.
            this.pcalCalibrationTab = dbType.isPcalDeadweight() ? new PcalDeadWeightCalibrationTab( this, dataset, tabFolder ) : new PcalCalibrationTab( this, dataset, tabFolder );
            this.pcalCalibrationTab.fillTab();
        }
    }

    private void createChannelCalibrationTab( TabFolder tabFolder )
    {
        // The new page is not kept in a field, so nothing on this page refers to it later.
        new RSKCalibrationPage( tabFolder, dataset );
    }

    private void createTabs( TabFolder tabFolder )
    {
        createCalibrationFacilityTab( tabFolder );
        createChannelCalibrationTab( tabFolder );
    }
}
