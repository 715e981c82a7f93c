package com.jalrivio.ruskin.common;

/**
 * An interface that organizes common container string keys between the various
 * container models in this package
 */
public interface IContainerKeys {

	public static final String NO_CONTAINER = "NO_CONTAINER";
	public static final String MLM = "MLM";
	/**
	 * The key value is RS485 although the constant is named RS458.
	 */
	public static final String RS458 = "RS485";
}
