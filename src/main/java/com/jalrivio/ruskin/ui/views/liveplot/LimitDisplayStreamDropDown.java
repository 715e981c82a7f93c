/*
 * Offers a toolbar dropdown that chooses how many minutes of live data a chart panel shows. The
 * choice is stored in RBRPreferences under the logger serial of the panel's dataset. The menu of
 * radio actions, one per Option, is built on the first getMenu(Control) call. Choosing an option
 * updates the button text and the preference, then has the panel readjust its axes.
 */
package com.jalrivio.ruskin.ui.views.liveplot;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * A dropdown menu to allow users to select the live graph data limit
 *
 */
public class LimitDisplayStreamDropDown extends Action implements IMenuCreator, IPropertyChangeListener {

	/**
	 * Single-digit labels carry a leading space so they line up with the two-digit ones in the
	 * menu.
	 */
	private static String allDataLabel = " View all data";
	private static String oneMinuteLabel = " 1 minute";
	private static String twoMinutesLabel = " 2 minutes";
	private static String fiveMinutesLabel = " 5 minutes";
	private static String tenMinutesLabel = "10 minutes";
	private static String thirtyMinutesLabel = "30 minutes";
	private static String oneHourLabel = " 1 hour";
	private static String twoHoursLabel = " 2 hours";
	private static String twelveHoursLabel = "12 hours";
	private static String twentyFourHoursLabel = "24 hours";
	private static String fourtyEightHoursLabel = "48 hours";

	// Reference to the RuskinChartPanel that owns this selection action
	RuskinChartPanel panel;

	private Menu menu;

	private static final String tooltipLabel = "Select the amount of live data to display";

	/**
	 * Each choice pairs its menu label with a limit in minutes; ALLDATA uses 0 for "no limit", and
	 * FORTYEIGHTHOUR is 48 × 60 = 2880.
	 */
	private enum Option {
		ALLDATA(LimitDisplayStreamDropDown.allDataLabel, 0),
		ONEMINUTE(LimitDisplayStreamDropDown.oneMinuteLabel, 1),
		TWOMINUTES(LimitDisplayStreamDropDown.twoMinutesLabel, 2),
		FIVEMINUTES(LimitDisplayStreamDropDown.fiveMinutesLabel, 5),
		TENMINUTES(LimitDisplayStreamDropDown.tenMinutesLabel, 10),
		THIRTYMINUTES(LimitDisplayStreamDropDown.thirtyMinutesLabel, 30),
		ONEHOUR(LimitDisplayStreamDropDown.oneHourLabel, 60),
		TWOHOUR(LimitDisplayStreamDropDown.twoHoursLabel, 120),
		TWELVEHOUR(LimitDisplayStreamDropDown.twelveHoursLabel, 720),
		TWENTYFOURHOUR(LimitDisplayStreamDropDown.twentyFourHoursLabel, 1440),
		FORTYEIGHTHOUR(LimitDisplayStreamDropDown.fourtyEightHoursLabel, 2880);

		private String label;
		private Integer durationInMinutes;

		Option(String label, Integer durationInMinutes) {
			this.label = label;
			this.durationInMinutes = durationInMinutes;
		}

		Integer getDurationInMinutes() {
			return durationInMinutes;
		}

		String getLabel() {
			return label;
		}
	}

	private Option selection;

	/**
	 * Holds one action per Option, in declaration order; the entries stay null until
	 * getMenu(Control) fills them.
	 */
	private final Action[] options = new Action[Option.values().length];

	/**
	 * The button starts labelled "View all data", and the stored limit for this panel's logger is
	 * reset to 0 whenever a dropdown is created.
	 */
	public LimitDisplayStreamDropDown(RuskinChartPanel panel) {
		super(Option.values()[0].getLabel());
		setToolTipText(tooltipLabel);
		setMenuCreator(this);
		this.panel = panel;
		setLivePlotStreamGraphLimit(Option.ALLDATA.getDurationInMinutes());
	}

	private void addAction(Menu parent, Action action) {
		ActionContributionItem item = new ActionContributionItem(action);
		item.fill(parent, -1);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) { }

	@Override
	public void dispose() { }

	@Override
	public Menu getMenu(Menu parent) {
		// Returns null, so this action offers no cascading submenu form; only the control-parented
		// menu is supported.
		return null;
	}

	@Override
	public Menu getMenu(Control parent) {
		// The menu is built only once; later calls return the same instance, and the selection is
		// reset to all data only on this first build.
		if (menu == null) {
			menu = new Menu(parent);

			for (int i = 0; i < options.length; i++) {
				options[i] = new OptionAction(Option.values()[i]);
				addAction(menu, options[i]);
			}

			options[0].setChecked(true);
			selection = Option.values()[0];
			setLivePlotStreamGraphLimit(selection.getDurationInMinutes());
			setDisplayedState();
		}
		return menu;
	}

	private void setLivePlotStreamGraphLimit(int durationInMinutes) {
		RBRPreferences.setLivePlotStreamGraphLimit(this.panel.getRuskinDataset().getLoggerSerial(), durationInMinutes);
	}

	@Override
	public void run() {
		// Before the first getMenu(Control) call there is no menu, and clicking the button does
		// nothing.
		if (menu != null) {
			menu.setVisible(true);
		}
	}

	public void setDisplayedState() {
		// The text update is queued to the display thread with asyncExec, so this can be called
		// off the UI thread but the label changes later.
		Display.getDefault().asyncExec(() ->  setText(selection.getLabel()));
	}

	public void uncheckAllOptions() {
		for(Action a : options) {
			a.setChecked(false);
		}
	}

	public class OptionAction extends Action {
		Option option;

		public OptionAction(Option option) {
			super(option.getLabel(), AS_RADIO_BUTTON);
			this.option = option;
		}

		@Override
		public void run() {
			// Every option is unchecked explicitly before this one is checked, so only the chosen
			// entry shows as selected. The panel's domain and range are adjusted only after the
			// new limit is stored.
			selection = option;
			uncheckAllOptions();
			setChecked(true);
			setDisplayedState();
			setLivePlotStreamGraphLimit(selection.getDurationInMinutes());
			panel.adjustDomain();
			panel.adjustRange();
		}
	}

}
