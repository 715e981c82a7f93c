package com.jalrivio.ruskin.common.validation;

/**
 * Interface contract for validators.
 *
 * @param <T> type of the validated element
 */
public interface Validator<T>
{
	/**
	 * <p>Run a validation check on the candidate element <code>t</code> and return a {@link Status}. Only unrecoverable
	 * errors can throw exceptions in Java, hence the type safety check will not be applied in this method and further
	 * validations would depend on the implementation.</p>
	 *
	 * @param t not {@code null}.
	 * @return the validation {@link Status}.
	 */
	Status validate(T t);
}
