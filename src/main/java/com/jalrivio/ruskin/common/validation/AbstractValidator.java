package com.jalrivio.ruskin.common.validation;

import com.jalrivio.ruskin.common.Severity;

public abstract class AbstractValidator<T> implements Validator<T>
{
	/**
	 * Holds the highest non-critical status seen so far; null until a subclass sets it, and
	 * updateStatus treats null as "no status yet".
	 */
	private Status currentStatus;

	protected Status getCurrentStatus()
	{
		return currentStatus;
	}

	protected void setCurrentStatus(Status currentStatus)
	{
		this.currentStatus = currentStatus;
	}

	/**
	 * Update the current validation {@link Status} with the highest severity encountered so far. If a new critical
	 * status {@link StatusException} will be thrown, short-circuiting further validation,
	 *
	 * @param status status update
	 * @throws StatusException if the status update has critical severity
	 */
	protected void updateStatus(Status status) throws StatusException
	{
		updateStatus(status.getMessage(), status.getSeverity());
	}

	/**
	 * Update the current validation {@link Status} with the highest severity encountered so far. If a new critical
	 * status {@link StatusException} will be thrown, short-circuiting further validation,
	 *
	 * @param message  {@link Status} message
	 * @param severity {@link Status} severity
	 * @throws StatusException if the status update has critical severity
	 */
	protected void updateStatus(String message, Severity severity) throws StatusException
	{
		// Short-circuit next validation checks if the current status is critical
		if (severity.isCritical())
		{
			// Critical statuses are never stored; the exception carries them to the caller so
			// remaining checks are skipped.
			throw new StatusException(message, severity);
		}
		else
		{
			// Ignore updates where the current severity is higher than the candidate update
			if (getCurrentStatus() == null || getCurrentStatus().getSeverityLevel() <= severity.getLevel())
			{
				setCurrentStatus(new Status(message, severity));
			}
		}
	}
}
