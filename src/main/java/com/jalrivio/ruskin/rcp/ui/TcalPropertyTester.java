/*
 * Answers every property test with true when either the tcal or the tcal server option is set in
 * RuntimeOptions.
 */
package com.jalrivio.ruskin.rcp.ui;

import com.jalrivio.ruskin.common.RuntimeOptions;

import org.eclipse.core.expressions.PropertyTester;

public class TcalPropertyTester extends PropertyTester
{

	@Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
	{

        return RuntimeOptions.isTcal() || RuntimeOptions.isTcalServer();
	}

}
