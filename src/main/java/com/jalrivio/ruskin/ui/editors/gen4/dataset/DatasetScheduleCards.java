/*
 * Lays out the schedule cards for a dataset, choosing one of three layouts at construction. If a
 * "sch_all" schedule exists, each of its channel groups gets a card built from a relabelled copy
 * of it. If there is exactly one schedule, a single card is expanded in place. Otherwise each
 * schedule gets its own card. Multi-card layouts sit in a vertically scrolling composite whose
 * height hint is updated by handleFormSizeChange on FormReflowRequestedEvent, and all their cards
 * are widened to the widest one.
 */
package com.jalrivio.ruskin.ui.editors.gen4.dataset;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.swt.FormReflowRequestedEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.types.ChannelGroup;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ScrolledCompositeBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class DatasetScheduleCards
{
    private static final int BOTTOM_MARGIN = 30;
    private static final int CARD_SPACING = 10;

    /**
     * Stays null in the single-card layout, which is why handleFormSizeChange checks it with
     * WidgetUtilities.isAccessible before any use.
     */
    private ScrolledComposite scrolled;
    private final Composite content;
    private final RSKDataset dataset;
    /**
     * Only the multi-card layouts add to this list. The single card is not tracked, so update does
     * not reach it.
     */
    private final List<DatasetScheduleCard> scheduleCards = new ArrayList<>();
    /**
     * Created with this instance and released first in dispose.
     */
    private final EventManager eventManager = new EventManager(this);

    public DatasetScheduleCards(Composite parent, RSKDataset dataset)
    {
        content = RBRComposite.get(parent);
        this.dataset = dataset;

        createContent(content, dataset);
    }

    /**
     * Updates form contents height on page size change
     * 
     * @param event event containing source parent composite
     */
    @Subscribe
    public void handleFormSizeChange(FormReflowRequestedEvent event)
    {
        if (!WidgetUtilities.isAccessible(scrolled))
        {
            return;
        }

        if (!(scrolled.getLayoutData() instanceof GridData))
        {
            return;
        }

        final Composite pageComposite = event.getSource();
        final GridData gridData = (GridData) scrolled.getLayoutData();
        // For example, a 500 px client area gives a height hint of 470. This only sets the hint
        // and requests no layout.
        gridData.heightHint = pageComposite.getClientArea().height - BOTTOM_MARGIN;
    }

    public void dispose()
    {
        eventManager.dispose();
        Optional.ofNullable(content).ifPresent(Widget::dispose);
        // The cards are descendants of content, so disposing content has normally disposed them
        // already by the time this loop runs.
        scheduleCards.forEach(Widget::dispose);
    }

    public void update()
    {
        scheduleCards.forEach(Control::update);
    }

    private void createContent(Composite parent, RSKDataset dataset)
    {
        // "sch_all" is checked first, so a dataset that has it never gets the single-card layout,
        // whatever its schedule count.
        if (hasCompositeSchedule())
        {
            createMultiScheduleConfiguration(content, getCompositeSchedules());
        }
        else if (dataset.getNumberOfSchedules() == 1)
        {
            createSingleConfiguration(content, dataset.getScheduleNames().get(0));
        }
        else
        {
            createMultiScheduleConfiguration(content, dataset.getSchedules());
        }
    }

    private void createMultiScheduleConfiguration(Composite parent, List<Schedule> schedules)
    {
        // The scaled 350 value is used both as the initial height hint and as the minimum
        // scrolling height.
        final int widgetHeight = ScreenUtils.getWidgetScaling(350, 350);
        scrolled = ScrolledCompositeBuilder.getBuilder(parent, SWT.V_SCROLL)
                .withBackground(parent.getBackground())
                .withExpandHorizontal(true)
                .withExpandVertical(true)
                .withHeightHint(widgetHeight)
                .withMinimumScrollingHeight(widgetHeight)
                .build();

        final Composite composite = RBRComposite.getWithoutMargins(scrolled);
        final GridLayout layout = (GridLayout) composite.getLayout();
        layout.verticalSpacing = CARD_SPACING;

        scrolled.setContent(composite);
        // Recomputes the minimum size on every resize, so the scroll range matches the composite's
        // preferred size.
        scrolled.addListener(SWT.Resize, e ->
                scrolled.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT)));

        schedules.forEach(schedule ->
        {
            final DatasetScheduleCard scheduleCard = new DatasetScheduleCard(composite, dataset, schedule);

            // Every card starts selected, and none is given an expanded body here.
            scheduleCard.setSelected(true);

            scheduleCards.add(scheduleCard);
        });

        // Sets the scroll range once before any resize event fires, then lays out the whole tree
        // so the card bounds read below are current.
        scrolled.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scrolled.layout(true, true);

        // Keep re-layout to ensure all cards have the same size
        scrolled.requestLayout();

        // For example, widths 320, 410 and 380 give every card a minimum width of 410, followed by
        // another layout request. With no schedules the Optional is empty and nothing changes.
        scheduleCards.stream()
                .map(Control::getBounds)
                .map(r -> r.width)
                .max(Integer::compare)
                .ifPresent(maxWidth ->
                {
                    scheduleCards.forEach(card -> card.setMinimumWidth(maxWidth));
                    scrolled.requestLayout();
                });
    }

    private void createSingleConfiguration(Composite parent, String scheduleLabel)
    {
        // Uses style 1 and is placed directly in content, with no scroller, and it is expanded
        // immediately.
        final DatasetScheduleCard scheduleCard = new DatasetScheduleCard(parent, 1, dataset, scheduleLabel);
        scheduleCard.setSelected(true);
        scheduleCard.addExpandedBody();
    }

    /**
     * Construct list of schedules based on the sch_all schedule, but labelled after the channel groups of the actual
     * devices.
     *
     * @return List of Schedules
     */
    private List<Schedule> getCompositeSchedules()
    {
        // Each copy is named "sch_" plus the group label minus its first three characters, for
        // example "gr_ctd" becomes "sch_ctd". Those characters are dropped whatever they are, and
        // a label shorter than three characters throws StringIndexOutOfBoundsException. The card's
        // title is then derived from this new label.
        final Schedule schedule = dataset.getSchedule("sch_all");
        final List<ChannelGroup> groups = dataset.getChannelGroupsForSchedule(schedule);
        return groups.stream()
                .map(g ->
                {
                    final Schedule sensorSchedule = schedule.copy();
                    sensorSchedule.setLabel(
                            String.format(
                                    "%s%s",
                                    "sch_",
                                    g.getLabel().substring("gr_".length())));
                    return sensorSchedule;
                }).collect(Collectors.toList());
    }

    /**
     * Does the composite schedule, to which all actual devices link, exist in the dataset?
     *
     * @return true for yes, otherwise false
     */
    private boolean hasCompositeSchedule() 
    {
        return dataset.containsSchedule("sch_all");
    }

}
