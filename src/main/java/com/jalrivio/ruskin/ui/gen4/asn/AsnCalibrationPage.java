/*
 * Builds the calibration page for an instrument, and on construction attaches sensor serial
 * numbers to its channels using the description that SalesforceManager returns for the
 * instrument's serial ID. When content is created in factory mode, a tab folder gets a channel
 * calibration tab followed by a FactoryCalibrationTab. Otherwise the channel calibration area goes
 * straight onto the parent, with no folder. dispose releases the factory tab, if one was made,
 * before the page itself.
 */
package com.jalrivio.ruskin.ui.gen4.asn;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.asn.calibration.AsnChannelCalibrationTab;
import com.jalrivio.ruskin.ui.gen4.calibration.FactoryCalibrationTab;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnClientModel;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnFormPage;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.editor.FormEditor;

public class AsnCalibrationPage extends AsnFormPage
{
  private static final Logger LOG = Logger.getLogger(AsnCalibrationPage.class);

  /**
   * Assigned only by createFactoryTab in factory mode, so it stays null otherwise.
   */
  private FactoryCalibrationTab factoryTab;

  public AsnCalibrationPage(FormEditor editor, String id, String title, AsnClientModel instrument)
  {
    super(editor, id, title, instrument);

    // Runs once, during construction, after the superclass has stored the instrument that it
    // reads.
    readChannelSensorFromSF();
  }

  private void createChannelCalibrationArea(Composite parent)
  {
    new AsnChannelCalibrationTab(parent, getInstrument());
  }

  private void createChannelTab(TabFolder folder)
  {
    Composite channelTabArea = RBRComposite.get(folder);
    createChannelCalibrationArea(channelTabArea);

    RBRTabItem.get(folder,
      Messages.L2CalibrationPage_CHANNEL_CALIBRATION_TAB_LABEL,
        channelTabArea);
  }

  private void createFactoryTab(TabFolder folder)
  {
    // Without the factory runtime option no factory tab is added and factoryTab stays null.
    if(!RuntimeOptions.isFactory()) return;

    factoryTab = new FactoryCalibrationTab(instrument);
    factoryTab.fillTab(folder);
  }

  @Override
  public void dispose()
  {
    // The Optional skips the null factoryTab of non-factory pages; the tab is disposed before the
    // page's own resources.
    Optional.ofNullable(factoryTab).ifPresent(FactoryCalibrationTab::dispose);
    super.dispose();
  }

  private void createTabs(Composite parent)
  {
    TabFolder folder = RBRTabFolder.get(parent);

    createChannelTab(folder);
    createFactoryTab(folder);
  }

  @Override
  protected void createContent(Composite parent)
  {
    // Factory mode needs a folder to hold both tabs; otherwise only the channel area exists, so it
    // is placed directly on the parent.
    if(RuntimeOptions.isFactory())
    {
      createTabs(parent);
    }
    else
    {
      createChannelCalibrationArea(parent);
    }
  }

  private void readChannelSensorFromSF()
  {
    try
    {
      SFInstrument sfInstrument = SalesforceManager.getSFDescription(
        instrument.getSerialID()
      );

      // A described channel is matched to the first instrument channel whose index equals its card
      // address; for example, card address 2 sets the sensor on the channel with index 2, keyed
      // "serial" and given the described channel index. Unmatched or sensorless channels are
      // skipped.
      sfInstrument.getChannels().forEach(c ->
      {
        Optional<L2RuskinChannel> channel = instrument.getChannelList()
          .stream()
          .filter(ch -> ch.getIndex() == c.getCardAddress()).findFirst();

        if(channel.isPresent() && c.getSensor() != null)
        {
          channel.get().setSensor(
            new GenericSensor(
              Map.of("serial", c.getSensor().getSerialNumber()),
                c.getChannelIndex()
            )
          );
        }
      });
    }
    catch(Exception e)
    {
      // Any failure, including a null serial number rejected by Map.of, stops the remaining
      // channels and is only logged; sensors already set stay in place and the page is still
      // constructed.
      LOG.error("Unable to get SF description: " + e.getMessage());
    }
  }
}
