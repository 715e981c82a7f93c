/*
 * Three mouse interaction modes: zoom, pan and cursor.
 */
package com.jalrivio.ruskin.ui.scrolling;

public enum MouseMode {
	// 鼠标模式：缩放、平移、游标
	ZOOM, PAN, CURSOR;
}
