/*
 * Builds a vertically scrolling column of schedule cards for one instrument and keeps it in step
 * with the instrument's sampling schedules. A single schedule gets one card that is selected and
 * expanded, and that schedule is selected on the instrument. Several schedules get one card each,
 * preselected when the selected configuration lists its label. Methods marked @Subscribe handle
 * two events: reflow events resize the scroll area to the page, and settings events rebuild every
 * card, carrying over selection and expansion by label. The schedules and scheduleCards lists
 * mirror the cards built, and both are emptied and refilled on each rebuild.
 */
package com.jalrivio.ruskin.ui.gen4.schedule;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.common.events.ui.swt.FormReflowRequestedEvent;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ScrolledCompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;
import com.jalrivio.ruskin.ui.widgets.custom.card.schedule.ScheduleCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

public class ScheduleCards {

  private static final int BOTTOM_MARGIN = ScreenUtils.getWidgetScaling(15);
  private static final int CARD_SPACING = ScreenUtils.getWidgetScaling(10);

  /**
   * Each flag lets repeated events queue only one pending asyncExec task. The task clears its flag
   * when it runs.
   */
  private volatile boolean reflowScheduled = false;
  private volatile boolean rebuildScheduled = false;
  private ScrolledComposite scrolled;
  private final Composite content;
  private final Gen4ClientModel instrument;

  /**
   * Holds the schedules in card order. A settings event compares this list against the
   * instrument's to decide whether a rebuild is needed.
   */
  private final List<SamplingSchedule> schedules = new ArrayList<>();
  private final List<ScheduleCard> scheduleCards = new ArrayList<>();

  private final EventManager eventManager = new EventManager(this);

  public ScheduleCards(Composite parent, Gen4ClientModel instrument) {
    // content is created once and lives until dispose. Rebuilds replace only its children.
    this.content = RBRComposite.getWithoutMargins(parent);
    this.instrument = instrument;
    createContent(content, instrument);
  }

  @Subscribe
  public void handleFormSizeChange(FormReflowRequestedEvent e) {
    // Skips the event once the scrolled composite is disposed or unavailable.
    // adjustScrollingHeight also relies on its layout data being a GridData.
    if (!WidgetUtilities.isAccessible(scrolled)) {
      return;
    }
    if (!(scrolled.getLayoutData() instanceof GridData)) {
      return;
    }
    adjustScrollingHeight(e.getSource());
  }

  @Subscribe
  public void handleCalibrationScheduleAdded(InstrumentSettingsChangedEvent event) {
    // A rebuild already pending reads the instrument's schedules when it runs, so a later event
    // queues no second one.
    if (event.isInstrument(instrument.getSerialID()) && !rebuildScheduled
        && !schedules.equals(instrument.getSamplingSchedules())) {
      // Collectors.toMap throws IllegalStateException if two cards share a schedule label.
      Map<String, CardState> states =
          scheduleCards.stream().collect(Collectors.toMap(ScheduleCard::getScheduleLabel, Card::getState));
      schedules.clear();
      scheduleCards.clear();
      // Disposes the old scrolled composite and cards before the deferred rebuild creates new
      // ones.
      WidgetUtilities.disposeChildren(content);
      rebuildScheduled = true;
      Display.getDefault().asyncExec(() -> {
        rebuildScheduled = false;
        createContent(content, instrument);
        persistStates(states);
      });
    }
  }

  /**
   * Restore the states (selected and expanded) of the cards after the composite has been recreated
   * by the handleCalibrationScheduleAdded event.
   *
   * @param states Old states of the cards.
   */
  private void persistStates(Map<String, CardState> states) {
    for (ScheduleCard card : scheduleCards) {
      CardState previousState = states.get(card.getScheduleLabel());
      if (previousState != null) {
        // With only one card left, it is selected whatever its earlier state was.
        card.setSelected(scheduleCards.size() == 1 || previousState.isSelected());
        if (previousState.isExpanded()) {
          card.notifyExpansion();
        }
      }
    }
  }

  /**
   * Dispose of the event manager and any widgets.
   */
  public void dispose() {
    eventManager.dispose();
    // Disposing content also disposes the card widgets inside it. Each card's own dispose still
    // runs afterwards.
    Optional.ofNullable(content).ifPresent(Widget::dispose);
    scheduleCards.forEach(ScheduleCard::dispose);
  }

  public void update() {
    scheduleCards.forEach(ScheduleCard::update);
  }

  /**
   * Registers each card as a schedule listener of the instrument.
   */
  public void updateListeners() {
    scheduleCards.forEach(instrument::addScheduleListener);
  }

  private void createContent(Composite parent, Gen4ClientModel instrument) {
    Composite scrollableContent = createScrolledContent(parent);

    // Exactly one schedule takes the single-card path. Zero or several take the multi path, and
    // zero yields no cards.
    if (instrument.getNumberOfSamplingSchedules() == 1) {
      createSingleConfiguration(scrollableContent, instrument.getSamplingScheduleNames()
          .get(0));
    } else {
      createMultiScheduleConfiguration(scrollableContent, instrument.getSamplingSchedules());
    }
    scheduleCards
        .forEach(card -> card.setOnContentChange(() -> {
          scrolled.setMinSize(scrollableContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
          scrolled.requestLayout();
        }));
    scrolled.setMinSize(scrollableContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    scrolled.requestLayout();
  }

  private void createMultiScheduleConfiguration(Composite parent,
      List<SamplingSchedule> samplingSchedules) {
    for (SamplingSchedule schedule : samplingSchedules) {
      ScheduleCard scheduleCard = new ScheduleCard(parent, instrument, schedule.getLabel());
      // A card starts selected when the instrument's selected configuration lists its label. All
      // others start unselected.
      if (instrument.getSelectedConfiguration().getScheduleLabels().contains(schedule.getLabel())) {
        scheduleCard.setSelected(true);
      }
      schedules.add(schedule);
      scheduleCards.add(scheduleCard);
    }
  }

  /**
   * Creates the vertically scrolling container that holds the cards.
   */
  private Composite createScrolledContent(Composite parent) {
    scrolled = ((ScrolledCompositeBuilder) ScrolledCompositeBuilder.getBuilder(parent, SWT.V_SCROLL)
        .withBackground(parent.getBackground()))
        .withExpandHorizontal(true)
        .withExpandVertical(true)
        .build();
    Composite composite = RBRComposite.getWithoutMargins(scrolled);
    GridLayout layout = (GridLayout) composite.getLayout();
    layout.verticalSpacing = CARD_SPACING;
    scrolled.setContent(composite);

    // Recomputes the minimum size on every resize, because expanding to fill the area would
    // otherwise hide overflow from the scroll bar.
    scrolled.addListener(SWT.Resize, e -> scrolled.setMinSize(composite.computeSize(SWT.DEFAULT,
        SWT.DEFAULT)));
    return composite;
  }

  private void adjustScrollingHeight(Composite page) {
    if (reflowScheduled) {
      return;
    }
    reflowScheduled = true;
    Display.getDefault().asyncExec(() -> {
      if (!WidgetUtilities.isAccessible(scrolled)) {
        reflowScheduled = false;
        return;
      }
      int pageHeight = page.getClientArea().height;
      int pageStartY = page.toControl(0, 0).y;
      int contentStartY = content.toControl(0, 0).y;
      // toControl(0, 0) gives the negated display position. For example, with the page at display
      // y 100 and content at 250, the offset is -150. With a client height of 600 and
      // BOTTOM_MARGIN of 15, the height hint becomes 600 - 150 - 15 = 435. This fills the space
      // from the top of content down to the bottom of the page, less the margin.
      int verticalOffset = contentStartY - pageStartY;
      GridData gridData = (GridData) scrolled.getLayoutData();
      // Math.max keeps the hint at zero or above when the content starts below the page's usable
      // height.
      gridData.heightHint = Math.max(0, pageHeight + verticalOffset - BOTTOM_MARGIN);
      scrolled.requestLayout();
      reflowScheduled = false;
    });
  }

  private void createSingleConfiguration(Composite parent, String scheduleLabel) {
    ScheduleCard scheduleCard = new ScheduleCard(parent, 1, instrument, scheduleLabel);
    // Selects the only schedule on the instrument as well, so the card's selected state matches
    // the model.
    instrument.selectSamplingSchedule(scheduleLabel);
    scheduleCard.setSelected(true);
    scheduleCard.setExpanded(true);
    // Adds the expanded body right away, because this card starts expanded.
    scheduleCard.addExpandedBody();
    schedules.add(instrument.getSamplingSchedule(scheduleLabel));
    scheduleCards.add(scheduleCard);
  }
}
