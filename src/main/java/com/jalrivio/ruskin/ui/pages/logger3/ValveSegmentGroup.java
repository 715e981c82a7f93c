/*
 * Builds a titled group for one numbered segment of a valve schedule, holding a delay entry and an
 * interval entry, each made of a day spinner and an HH:mm time field. The constructor only sets
 * the title, layout and background; initializeWidgets must then be called once to build the two
 * inner composites and the four controls inside them. The controls are reached through the
 * getters, which return null until initializeWidgets has run.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;

public class ValveSegmentGroup extends Group
{
	private static final String		SCHEDULE_CONTROL_DELAY_TOOLTIP		= Messages.ValveControlWidget_SCHEDULE_CONTROL_DELAY_TOOLTIP;
	private static final String		SCHEDULE_CONTROL_INTERVAL_TOOLTIP	= Messages.ValveControlWidget_SCHEDULE_CONTROL_INTERVAL_TOOLTIP;
	private static final String		SCHEDULE_CONTROL_SEGMENT			= Messages.ValveControlWidget_SCHEDULE_CONTROL_SEGMENT_LABEL;
	private static final String		SEPARATOR							= " ";										//$NON-NLS-1$
	/**
	 * White on Windows only; elsewhere null, which makes SWT use the platform's default
	 * background.
	 */
	private static final Color		BACKGROUND_COLOR					= RuntimeOptions.isWindows() ? Colours.WHITE : null;
	
	/**
	 * Each composite is a two-column row holding the day spinner followed by the time field; both
	 * stay null until initializeWidgets runs.
	 */
	Composite						segmentDelayComposite;
	Composite						segmentIntervalComposite;
	Spinner							delayDays;
	CDateTime						delayHoursMinutes;
	Spinner							intervalDays;
	CDateTime						intervalHoursMinutes;

	public ValveSegmentGroup(Composite parent, int segmentNo)
	{
		super(parent, SWT.NONE);
		// Segment number 3 gives the title "<segment label> 3".
		setText(SCHEDULE_CONTROL_SEGMENT + SEPARATOR + segmentNo);
		setLayout(new GridLayout(1,false));
		 // Fills its cell and grabs extra vertical space, but not extra horizontal space.
		 setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		 this.setBackground(BACKGROUND_COLOR);
	}
	
	public Spinner getDelayDays()
	{
		return delayDays;
	}
	
	/**
	 * The setters only replace the stored reference; they create, move or dispose no widget.
	 */
	public void setDelayDays(Spinner delayDays)
	{
		this.delayDays = delayDays;
	}
	
	public CDateTime getDelayHoursMinutes()
	{
		return delayHoursMinutes;
	}
	
	public void setDelayHoursMinutes(CDateTime delayHoursMinutes)
	{
		this.delayHoursMinutes = delayHoursMinutes;
	}
	
	public Spinner getIntervalDays()
	{
		return intervalDays;
	}
	
	public void setIntervalDays(Spinner intervalDays)
	{
		this.intervalDays = intervalDays;
	}
	
	public CDateTime getIntervalHoursMinutes()
	{
		return intervalHoursMinutes;
	}
	
	public void setIntervalHoursMinutes(CDateTime intervalHoursMinutes)
	{
		this.intervalHoursMinutes = intervalHoursMinutes;
	}
	  
	private void createSegmentDelayComposite(Composite composite){
		
		// Zero margins keep the row flush inside the group's own margin.
		segmentDelayComposite = CompositeBuilder.getBuilder(composite)
				.withGL(new GridLayout(2, false))
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
				.withMarginHeight(0)
				.withMarginWidth(0)
				.withToolTip(SCHEDULE_CONTROL_DELAY_TOOLTIP)
				.withBackground(BACKGROUND_COLOR)
				.build();
		
	}
	
	private void createSegmentIntervalComposite(Composite composite)
	{
		segmentIntervalComposite = CompositeBuilder.getBuilder(composite)
				.withGL(new GridLayout(2, false))
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
				.withMarginWidth(0)
				.withMarginHeight(0)
				.withToolTip(SCHEDULE_CONTROL_INTERVAL_TOOLTIP)
				.withBackground(BACKGROUND_COLOR)
				.build();
	}
	
	/**
	 * Accepts whole days from 0 to 45000 in steps of 1, starting at the given day count.
	 */
	private void createDelayDaysSpinner(int days)
	{
		delayDays = SpinnerBuilder.getBuilder(segmentDelayComposite)
				.withMinimum(0)
				.withIncrement(1)
				.withMaximum(45000)
				.withSelection(days)
				.withToolTip(SCHEDULE_CONTROL_DELAY_TOOLTIP)
				.build();
	}
	
	private void createDelayHoursMinutesSpinner(long hoursMinutes)
	{
		// Parented to the delay composite, so createSegmentDelayComposite must already have run;
		// the long selection is shown only as hours and minutes through the HH:mm pattern.
		delayHoursMinutes = new CDateTime(segmentDelayComposite, 67108865);
		delayHoursMinutes.setSelection(hoursMinutes);
		delayHoursMinutes.setPattern("HH:mm");
		delayHoursMinutes.setToolTipText(SCHEDULE_CONTROL_DELAY_TOOLTIP);
	}
	
	private void createIntervalDaysSpinner(int days)
	{
			intervalDays = SpinnerBuilder.getBuilder(segmentIntervalComposite)
					.withMinimum(0)
					.withIncrement(1)
					.withMaximum(45000)
					.withSelection(days)
					.withToolTip(SCHEDULE_CONTROL_INTERVAL_TOOLTIP)
					.build();
	}
	
	private void createIntervalHoursMinutesSpinner(long hoursMinutes)
	{
		intervalHoursMinutes = new CDateTime(segmentIntervalComposite, 67108865);
		intervalHoursMinutes.setSelection(hoursMinutes);
		intervalHoursMinutes.setPattern("HH:mm");
		intervalHoursMinutes.setToolTipText(SCHEDULE_CONTROL_INTERVAL_TOOLTIP);
	}
	
	/**
	 * Both composites are built first because the four control builders use them as parents;
	 * within each row the day spinner is added before the time field, which fixes the column
	 * order. A second call would add another set of controls and rebind the fields to them.
	 */
	public void initializeWidgets(int delayDays, long delayHoursMinutes, int intervalDays, long intervalHoursMinutes)
	{
		createSegmentDelayComposite(this);
		createSegmentIntervalComposite(this);
		createDelayDaysSpinner(delayDays);
		createDelayHoursMinutesSpinner(delayHoursMinutes);
		createIntervalDaysSpinner(intervalDays);
		createIntervalHoursMinutesSpinner(intervalHoursMinutes);
	}
	
	/**
	 * SWT's default check throws when a widget class such as Group is subclassed outside SWT; the
	 * empty override allows this subclass.
	 */
	@Override
	protected void checkSubclass()
	{
	}
	
}
