/*
 * Gives enums a string key, their upper-cased constant name. valueOf looks constants up
 * case-insensitively, and display forms are derived from the name.
 */
package com.jalrivio.ruskin.common.utils;

import java.text.Collator;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface EnumKey<T extends Enum<T>> {

	/*
	 * Try and avoid using these constants. It's simpler to either use the actual characters or
	 * the corresponding StringUtilities constants and methods.
	 */

	public static final String CHARACTER_POWER2 = "\u00B2";
	public static final String CHARACTER_POWER3 = "\u00B3";
	public static final String CHARACTER_POWER4 = "\u2074";
	
	public static <E extends Enum<E> & EnumKey<E>> E valueOf(Class<E> enumType, String key) {
		
		// Upper-casing with Locale.ROOT matches the key format from toKey, so "temp" finds TEMP
		// regardless of the default locale.
		String keyUpperCase = (key == null) ? null : key.toUpperCase(Locale.ROOT);
		
		for (E constant : enumType.getEnumConstants()) {
			if (constant.equals(keyUpperCase)) {
				return constant;
			}
		}
		
		// Failed to find matching constant, throw exception:
		throw new IllegalArgumentException(
				"Attempted to load a constant of type " + enumType.getName() + 
				" with an unknown key of [" + key + "]");
	}
	
	public default int compareTo(String key){
		Collator collator = Collator.getInstance(Locale.ROOT);
        collator.setStrength(Collator.NO_DECOMPOSITION);
		// Comparison goes through a root-locale Collator, not String.compareTo, and equals treats
		// a zero result as a match.
		return collator.compare(toKey(), key);
	}
	
	public default boolean equals(String key){
		if(compareTo(key) == 0){
			return true;
		} else {
			return false;
		}
	}
	
	public default String toCamelCase(){
		String camel = toPrettyName().replaceAll(" ", "");
		return camel.substring(0, 1).toLowerCase(Locale.ROOT) + camel.substring(1); 
	}
	
	public default String toKey(){
		return ((Enum<?>)this).name().toUpperCase(Locale.ROOT);
	}
	
	public default String toPrettyName(){
		// Splits the name on every non-alphanumeric character and capitalises each word, so
		// SALINITY_RATIO gives "Salinity Ratio". toCamelCase then strips spaces to give
		// "salinityRatio".
		return Stream.of(((Enum<?>)this).name().split("[^a-zA-Z0-9]"))
				.map(enumString -> enumString.substring(0, 1).toUpperCase(Locale.ROOT) + enumString.substring(1).toLowerCase(Locale.ROOT) + " ")
				.collect(Collectors.joining())
				.trim();	
	}
}
