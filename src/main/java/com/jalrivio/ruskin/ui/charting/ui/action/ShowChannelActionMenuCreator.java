/*
 * Builds the channel visibility menu: one check item per listed channel, then Show and Hide
 * submenus with bulk actions and a "Show only" list, then a raw-channel toggle. Both channel loops
 * skip the same channels: the domain channel, hidden channels and channels that are both raw and
 * derived. Toggling a single channel updates the model, adjusts the selected marker and posts a
 * renderer-changed event asynchronously. The "Show only" items also post that event, while the
 * Show all, Hide all and measured or derived bulk actions only call the model here.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelRenderersChangedEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.model.MarkerManager;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.marker.Marker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * {@link MenuCreator} which creates the menu which controls which channels are shown / hidden.
 * 
 */
public class ShowChannelActionMenuCreator extends MenuCreator {
  /**
   * Construct and initialize a {@link ShowChannelActionMenuCreator}.
   * 
   * @param provider
   *          the {@link ModelProvider} the provider may not be {@code null}
   */
  public ShowChannelActionMenuCreator(ModelProvider provider) {
    super(provider);
  }

  /*
   * (non-Javadoc)
   * @see com.jalrivio.ruskin.ui.charting.ui.action.MenuCreator#addItemsToMenu(org.eclipse.swt.widgets.Menu)
   */
  @Override
  protected void addItemsToMenu(Menu parent) {
    for (final Channel channel : getModel().getChannels()) {
      // Domain, hidden and raw-and-derived channels get no item; the "Show only" loop below
      // repeats this filter so both lists hold the same channels.
      if (channel.getId() == getModel().getDomainChannel()
          || channel.isHidden()
          || (channel.isRaw() && channel.isDerived())) {
        continue;
      }
      final MenuItem item = new MenuItem(parent, SWT.CHECK);
      item.setText(String.format("%s: %s", channel.getId(), channel.getLongName())); //$NON-NLS-1$
      // The check mark mirrors the model's current active state for the channel.
      item.setSelection(getModel().isChannelActive(channel));
      item.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Model first, then the marker selection, then the asynchronous event, so listeners of
          // the event see the new visibility.
          getModel().showChannel(channel.getId(), item.getSelection());
          updateMarker(item.getSelection(), channel.getId());
          EventManager.async(new DatasetChartingModelRenderersChangedEvent(getModel()));
        }
      });
    }

    new MenuItem(parent, SWT.SEPARATOR);
    MenuItem showMenuItem = new MenuItem(parent, SWT.CASCADE);
    showMenuItem.setText("Show"); //$NON-NLS-1$
    Menu showMenu = new Menu(parent);
    showMenuItem.setMenu(showMenu);

    MenuItem showAll = new MenuItem(showMenu, SWT.PUSH);
    showAll.setText("Show all channels"); //$NON-NLS-1$
    showAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getModel().showAllChannels(true);
      }
    });

    MenuItem showMeasured = new MenuItem(showMenu, SWT.PUSH);
    showMeasured.setText("Show measured channels"); //$NON-NLS-1$
    showMeasured.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getModel().showMeasuredChannels(true);
      }
    });
    // The measured and derived bulk actions are disabled while raw channels are shown; the Hide
    // submenu does the same.
    showMeasured.setEnabled(!getModel().isRawChannels());

    MenuItem showDerived = new MenuItem(showMenu, SWT.PUSH);
    showDerived.setText("Show derived channels"); //$NON-NLS-1$
    showDerived.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getModel().showDerivedChannels(true);
      }
    });
    showDerived.setEnabled(!getModel().isRawChannels());

    MenuItem showOnly = new MenuItem(showMenu, SWT.CASCADE);
    showOnly.setText("Show only"); //$NON-NLS-1$
    Menu showOnlyMenu = new Menu(showMenu);
    showOnly.setMenu(showOnlyMenu);

    for (final Channel channel : getModel().getChannels()) {
      if (channel.getId() == getModel().getDomainChannel()
          || channel.isHidden()
          || (channel.isRaw() && channel.isDerived())) {
        continue;
      }
      final MenuItem channelItem = new MenuItem(showOnlyMenu, SWT.PUSH);
      channelItem.setText(String.format("%s: %s", channel.getId(), channel.getLongName())); //$NON-NLS-1$
      channelItem.setSelection(getModel().isChannelActive(channel));
      channelItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Hides every channel and then shows only the chosen one, posting a single
          // renderer-changed event for both changes.
          getModel().showAllChannels(false);
          getModel().showChannel(channel.getId(), true);
          EventManager.async(new DatasetChartingModelRenderersChangedEvent(getModel()));
        }
      });
    }

    new MenuItem(parent, SWT.SEPARATOR);
    MenuItem hideMenuItem = new MenuItem(parent, SWT.CASCADE);
    hideMenuItem.setText("Hide"); //$NON-NLS-1$
    Menu hideMenu = new Menu(parent);
    hideMenuItem.setMenu(hideMenu);

    MenuItem hideAll = new MenuItem(hideMenu, SWT.PUSH);
    hideAll.setText("Hide all channels"); //$NON-NLS-1$
    hideAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getModel().showAllChannels(false);
      }
    });

    MenuItem hideMeasured = new MenuItem(hideMenu, SWT.PUSH);
    hideMeasured.setText("Hide measured channels"); //$NON-NLS-1$
    hideMeasured.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getModel().showMeasuredChannels(false);
      }
    });
    hideMeasured.setEnabled(!getModel().isRawChannels());

    MenuItem hideDerived = new MenuItem(hideMenu, SWT.PUSH);
    hideDerived.setText("Hide derived channels"); //$NON-NLS-1$
    hideDerived.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getModel().showDerivedChannels(false);
      }
    });
    hideDerived.setEnabled(!getModel().isRawChannels());

    new MenuItem(parent, SWT.SEPARATOR);
    // Turning raw display on or off also hides derived channels and posts an EditorUpdateEvent
    // with RAWCHANNELDISPLAY and the new check state; the event source is the anonymous listener
    // itself.
    final MenuItem toggleRaw = new MenuItem(parent, SWT.CHECK);
    toggleRaw.setText("Show raw channels");
    toggleRaw.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getModel().setRawChannels(toggleRaw.getSelection());
        getModel().showDerivedChannels(false);
        EventManager.async(new EditorUpdateEvent(this,
                                                 getModel().getDataset(),
                                                 EditorUpdateEvent.UpdateRequest.RAWCHANNELDISPLAY,
                                                 toggleRaw.getSelection()));
      }
    });
    // The initial check state comes from the model, and the item is disabled when the model does
    // not allow raw channels.
    toggleRaw.setSelection(getModel().isRawChannels());
    toggleRaw.setEnabled(getModel().allowRawChannels());
  }

  /**
   * Update the marker based on @param isChannelVisible and @param channelId
   */
  private void updateMarker(boolean isChannelVisible, int channelId) {
    // With no selected marker there is nothing to adjust.
    Marker marker = getModel().getSelectedMarker();
    if (marker == null) {
      return;
    }
    MarkerManager markerManager = getModel().getMarkerManager();
    // When the selected marker's channel was just hidden, selection moves to the next marker, or
    // else to the previous one; if there is neither, the selection is left as it was.
    if (!isChannelVisible && marker.getChannelIndex() == channelId) {
      if (markerManager.hasNext(marker)) {
        markerManager.setSelected(markerManager.getNext(marker));
      } else if (markerManager.hasPrevious(marker)) {
        markerManager.setSelected(markerManager.getPrevious(marker));
      }
    } else {
      // need to unset deselected
      markerManager.setSelected(marker);
    }
  }

}
