/*
 * Answers every property test with the developer flag from RuntimeOptions, ignoring the receiver,
 * property, arguments and expected value.
 */
package com.jalrivio.ruskin.rcp.ui;

import com.jalrivio.ruskin.common.RuntimeOptions;

import org.eclipse.core.expressions.PropertyTester;

public class DeveloperPropertyTester extends PropertyTester
{

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
    {

        return RuntimeOptions.isDeveloper();
    }

}
