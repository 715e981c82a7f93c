/*
 * Gives enums an integer code that constants are compared and looked up by, with getCode supplied
 * by each enum.
 */
package com.jalrivio.ruskin.common.utils;

public interface EnumCode<T extends Enum<T>> {
	
	public static <E extends Enum<E> & EnumCode<E>> E valueOf(Class<E> enumType, final int code) {

		for (E constant : enumType.getEnumConstants()) {
			// Resolves to the int overload of equals, comparing getCode() numerically; an
			// unmatched code is reported in hex.
			if (constant.equals(code)) {
				return constant;
			}
		}

		// Failed to find matching constant, throw exception:
		throw new IllegalArgumentException(
				"Attempted to load a constant of type " + enumType.getName() +
				" with an unknown code of [" + Integer.toHexString(code) + "]");
	}

	public default int compareTo(int code){
		return Integer.compare(getCode(), code);
	}
	
	public default boolean equals(int code){
		if(compareTo(code) == 0){
			return true;
		} else {
			return false;
		}
	}
	
	public int getCode();
}
