/*
 * Callback that scrollable objects invoke, in registration order, after their visible range or
 * state changes.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;

import java.util.EventListener;

public interface DisplayChangeListener extends EventListener {
	/**
	 * 数据显示发生变化时调用
	 *
	 * @param event
	 */
	void displayChanged(DisplayChangeEvent event);
}
