/*
 * Static plot view variant for TCal datasets. It uses a TCal data side composite and applies the
 * dataset's standard sample size before handing over the dataset.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.tcal;

import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2StaticPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.side.L2AbstractSideComposite;

import org.eclipse.swt.widgets.Composite;

public class L2TCalStaticPlotView extends L2StaticPlotView {

    public static final String ID = "L2TCalStaticPlotView";

    public L2TCalStaticPlotView() {
        super();
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent, 2);
    }

    @Override
    protected L2AbstractSideComposite getDataComposite() {
        return new L2TCalStaticDataComposite(mainComposite, 0, panel, this);
    }

    public void setDataset(TCalRuskinDataset dataset) {
        // With no panel yet, the dataset is dropped and nothing changes.
        if (panel == null) {
            return;
        }
        // The sample size is set before the base view takes the dataset.
        setStdSampleSize(dataset.getStdSampleSize());
        super.setDataset(dataset);
    }

}
