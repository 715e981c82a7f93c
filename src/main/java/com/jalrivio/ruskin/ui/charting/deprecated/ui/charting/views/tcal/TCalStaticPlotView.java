/*
 * A plot view for TCal datasets that uses a TCal-specific side data panel and records each
 * dataset's standard sample size.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.views.tcal;

import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;
import com.jalrivio.ruskin.ui.charting.deprecated.views.StaticPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.side.AbstractSideComposite;

public class TCalStaticPlotView extends StaticPlotView {

  public static final String ID = "TCalStaticPlotView";

  @Override
  protected AbstractSideComposite getDataComposite() {
    return new TCalStaticDataComposite(mainComposite, 0, panel, this);
  }

  public void setDataset(TCalRuskinDataset dataset) {
    // No panel yet means no chart to fill, so the sample size is also left unchanged.
    if (panel == null) {
      return;
    }
    this.setStdSampleSize(dataset.getStdSampleSize());
    super.setDataset(dataset);
  }
  
  
}
