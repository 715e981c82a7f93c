/*
 * A card that lays out the deployment controls for a gen4 instrument. It always has a schedule
 * section, adds a power section when the instrument supports multiple schedules, and adds a
 * calibration-format check for factory-role users. update and dispose are passed to whichever
 * sections were built.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;

public class DeploymentScheduleCard extends Card {
	
	private ScheduleComposite scheduleComposite;
	private PowerComposite powerComposite;
	private CalibrationDeploymentComposite calibrationDeploymentComposite;

	public DeploymentScheduleCard(Composite parent, Gen4ClientModel instrument)
	{
		super(parent);
		create(this, instrument);
	}

	/**
	 * The constructor calls this with the card itself as parent. A second call would build a new
	 * set of sections and replace the references to the old ones.
	 */
	public void create(Composite parent, Gen4ClientModel instrument) {

		scheduleComposite = new ScheduleComposite(parent, instrument);
		
		// Without multi-schedule support powerComposite stays null, so later calls reach it only
		// through Optional.
		if(instrument.supportsMultiSchedule()) {
			powerComposite = new PowerComposite(parent, instrument);
		}
		
		// Built only with the factory role, which matches the role check that
		// CalibrationDeploymentComposite makes in its own constructor.
		if(RuntimeOptions.hasFactoryRole()) {
			calibrationDeploymentComposite = new CalibrationDeploymentComposite(parent, instrument);
		}
	}

	@Override
	public void dispose() {
		Optional.ofNullable(scheduleComposite).ifPresent(ScheduleComposite::dispose);
		Optional.ofNullable(powerComposite).ifPresent(PowerComposite::dispose);
	}

	@Override
	public void update() {
		Optional.ofNullable(scheduleComposite).ifPresent(ScheduleComposite::update);
		Optional.ofNullable(powerComposite).ifPresent(PowerComposite::update);
		Optional.ofNullable(calibrationDeploymentComposite).ifPresent(CalibrationDeploymentComposite::update);
	}

}
