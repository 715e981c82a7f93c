package com.jalrivio.ruskin.common.validation;

import com.jalrivio.ruskin.common.Severity;

import java.util.Objects;

/**
 * Simple value object representing a validation status consisting of a severity level and a message. See
 * {@link Severity} for more details about status severity.
 * <p>
 * <em>N.B.</em>: {@link #getSeverityLevel()} can be used to rank and compare two severity levels (interface contract
 * with {@link Severity#getLevel()} is ensured).
 * </p>
 *
 */
public final class Status
{
	private final String message;
	private final Severity severity;

	/**
	 * Both fields are required; an empty message is allowed and is what a NONE status starts with.
	 */
	public Status(String message, Severity severity)
	{
		this.message = Objects.requireNonNull(message, "Status message cannot be null");
		this.severity = Objects.requireNonNull(severity, "Status severity cannot be null");
	}

	public String getMessage()
	{
		return message;
	}

	public Severity getSeverity()
	{
		return severity;
	}

	public int getSeverityLevel()
	{
		return severity.getLevel();
	}

	public boolean isCritical()
	{
		return severity.isCritical();
	}

	public boolean isInfo()
	{
		return severity.isInfo();
	}

	public boolean isNoOp()
	{
		return severity.isNoOp();
	}

	public boolean isWarning()
	{
		return severity.isWarning();
	}
}
