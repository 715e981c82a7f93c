/*
 * Clears two caches in one command, first the Salesforce manager's cache and then the Arena
 * manager's cache, with no feedback to the user.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.database.SalesforceManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SalesforceFlushCacheHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		SalesforceManager.flushCache();
		ArenaManager.clearCache();

		return null;
	}
}
