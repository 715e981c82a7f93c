package com.jalrivio.ruskin.common.validation;

import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.data.logger2.commandset.Command;
import com.jalrivio.ruskin.data.logger2.commandset.Values;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every check reports CRITICAL, so validate returns either the first failure found or the NONE
 * status set at the start.
 */
public abstract class NamingConstraintsValidator extends AbstractValidator<String>
{
	private final static List<String> COMMAND_NAMES = Command.getAll();
	private final static List<String> PROTECTED_KEYWORDS = Values.getAll();

	/**
	 * <p>Return a string representing a regex.</p>
	 *
	 * @return regex.
	 */
	protected abstract String getInvalidSpecialCharactersRegex();

	/**
	 * <p>Validate a list of names to the naming constraints set by the logger os.</p>
	 *
	 * @param names not {@code null}.
	 * @return the validation status.
	 */
	public Status validate(List<String> names)
	{
		Objects.requireNonNull(names, "names cannot be null");
		// Reset before each run because the validator instance keeps state between calls; without
		// it a previous result would leak into this one.
		setCurrentStatus(new Status("", Severity.NONE));

		try
		{
			// Duplicates are checked across the whole list before any per-name check, so a
			// duplicate is reported even if a later name has another fault.
			checkNoDuplicates(names);

			for (String name : names)
			{
				checkNameLength(name);
				checkNotCommandString(name);
				checkNotCriticalParameterKeyword(name);
				checkNotContainingInvalidSpecialCharacters(name);
			}
		}
		catch (final StatusException statusException)
		{
			// Only the first failing check is reported, because updateStatus throws on critical
			// severity.
			return statusException.getStatus();
		}
		return getCurrentStatus();
	}

	/**
	 * <p>Validate a name to the naming constraints set by the logger os.</p>
	 *
	 * @param name not {@code null}.
	 * @return the validation status.
	 */
	@Override
	public Status validate(String name)
	{
		// List.of rejects a null element, so a null name fails with NullPointerException here
		// rather than a Status.
		return validate(List.of(name));
	}

	private void checkNameLength(String name) throws StatusException
	{
		// Names of 32 characters or more are rejected; exactly 31 passes.
		if (name.length() > 31)
		{
			updateStatus(String.format(Messages.NamingConstraintsValidator_NAMING_CONSTRAINTS_LENGTH, name), Severity.CRITICAL);
		}
	}

	private void checkNoDuplicates(List<String> names) throws StatusException
	{
		final Set<String> uniqueNames = new HashSet<>();

		for (String name : names)
		{
			// Comparison is case-sensitive here, unlike the command and keyword checks, so "Temp"
			// and "temp" are not duplicates.
			if (!uniqueNames.add(name))
			{
				updateStatus(String.format(Messages.NamingConstraintsValidator_NAMING_CONSTRAINTS_DUPLICATE, name), Severity.CRITICAL);
			}
		}
	}

	private void checkNotCommandString(String name) throws StatusException
	{
		for (String command : COMMAND_NAMES)
		{
			if (name.equalsIgnoreCase(command))
			{
				updateStatus(String.format(Messages.NamingConstraintsValidator_NAMING_CONSTRAINTS_COMMAND_KEYWORD, name, command), Severity.CRITICAL);
			}
		}
	}

	private void checkNotContainingInvalidSpecialCharacters(String name) throws StatusException
	{
		// The pattern is recompiled for every name.
		final Pattern pattern = Pattern.compile(getInvalidSpecialCharactersRegex());
		final Matcher matcher = pattern.matcher(name);

		// Reports only the first offending character found, via matcher.group().
		if (matcher.find())
		{
			updateStatus(String.format(Messages.NamingConstraintsValidator_NAMING_CONSTRAINTS_CHARACTER, name, matcher.group()), Severity.CRITICAL);
		}
	}

	/**
	 * Check if a parameter name is a keyword that already exists in the logger like deployment.
	 *
	 * @param name parameter name string.
	 * @throws StatusException throws if the parameter name is a keyword.
	 */
	private void checkNotCriticalParameterKeyword(String name) throws StatusException
	{
		for (String keyword : PROTECTED_KEYWORDS)
		{
			if (name.equalsIgnoreCase(keyword))
			{
				// Reuses the command keyword message for protected keywords.
				updateStatus(String.format(Messages.NamingConstraintsValidator_NAMING_CONSTRAINTS_COMMAND_KEYWORD, name, keyword), Severity.CRITICAL);
			}
		}
	}
}
