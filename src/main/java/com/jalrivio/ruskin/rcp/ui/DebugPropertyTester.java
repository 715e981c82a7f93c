/*
 * Answers every property test with the debug flag from RuntimeOptions, whatever the receiver,
 * property or arguments.
 */
package com.jalrivio.ruskin.rcp.ui;

import com.jalrivio.ruskin.common.RuntimeOptions;

import org.eclipse.core.expressions.PropertyTester;

public class DebugPropertyTester extends PropertyTester
{

	@Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
	{

        return RuntimeOptions.isDebug();
	}

}
