package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.ui.widgets.builders.MenuItemBuilder;

import java.time.temporal.ChronoUnit;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

/**
 * The menu for live data plot time range.
 *
 * This menu specifies the time range for the live plot.
 *
 */
public class LiveViewTimeRangeMenuCreator extends MenuCreator {
	private class ItemSelectionListener extends SelectionAdapter {
		/**
		 * This is the view length in milliseconds, where -1 means all data.
		 */
		private final long liveDataViewLength;

		protected ItemSelectionListener(long liveDataViewLength) {
			this.liveDataViewLength = liveDataViewLength;
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			try {
				getModel().setLiveDataViewLength(liveDataViewLength);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	private static final Logger LOG = Logger.getLogger(LiveViewTimeRangeMenuCreator.class);

	/**
	 * List of default time ranges (in minutes) for live data plots.
	 * 
	 * One day worth of minutes is 1440.
	 */
	private static final long[] TIME_IN_MINUTES = new long[] { 1, 2, 5, 10, 30, 60, 120, 720, 1440, 2880 };

	public LiveViewTimeRangeMenuCreator(ModelProvider model) {
		super(model);
	}

	/**
	 * List all time range options.
	 * 
	 * 
	 * Each option is a range option to show the desired time range. A separate
	 * option for complete range is included to show all available data.
	 */
	@Override
	protected void addItemsToMenu(Menu parent) {
		// Selecting "All data" stores -1 in the model, and the item shows as selected when the
		// model holds -1.
		MenuItemBuilder.getBuilder(parent).withText("All data") //
				.withSelectionListener(new ItemSelectionListener(-1)) //
				.isSelected(getModel().getLiveDataViewLength() == -1) //
				.build(); //
		for (final long time : TIME_IN_MINUTES) {
			// From 60 minutes upward the label is shown in hours. For example, 120 is labelled in
			// hours and 30 in minutes.
			MenuItemBuilder.getBuilder(parent).withText(TimeUtils.convertTimeToUnitString(
					TimeUtils.getMinutesInMillis(time), time >= 60 ? ChronoUnit.HOURS : ChronoUnit.MINUTES))
					.withSelectionListener(new ItemSelectionListener(time * 60L * 1000L)) //
					.isSelected(time == (getModel().getLiveDataViewLength() / 60000L)) //
					.build(); //
		}
	}
}
