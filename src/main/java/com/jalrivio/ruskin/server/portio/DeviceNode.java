package com.jalrivio.ruskin.server.portio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Tracks the identity of the device file behind a serial port path. The
 * file key of the path is captured at construction time and compared with
 * the current one on each check, so a device file that was re-created
 * (e.g. after a USB replug) can be detected.
 */
final class DeviceNode
{
	private final String path;
	private final Object openedKey;

	DeviceNode( final String path, final Object openedKey )
	{
		this.path = path;
		this.openedKey = openedKey;
	}

	/**
	 * Returns {@code true} if the path now points at a different
	 * filesystem object than what was captured at construction time.
	 * Returns {@code false} if no key was captured, if the current key
	 * cannot be read, or if the path still points at the same object.
	 */
	boolean isReplaced()
	{
		// Without a key captured at open, a replacement can never be detected.
		if( openedKey == null )
		{
			return false;
		}
		final Object currentKey = readKey( path );
		// An unreadable current key, for example while the device node is absent mid-replug,
		// counts as not replaced.
		return currentKey != null && !openedKey.equals( currentKey );
	}

	/**
	 * Capture the current key along with the path. The returned node is
	 * never {@code null}, whether or not the path exists.
	 */
	static DeviceNode of( final String path )
	{
		return new DeviceNode( path, readKey( path ) );
	}

	/**
	 * Returns null on any failure or on filesystems without file keys, which turns detection off
	 * rather than throwing.
	 */
	private static Object readKey( final String path )
	{
		if( path == null )
		{
			return null;
		}
		try
		{
			return Files.readAttributes( Path.of( path ), BasicFileAttributes.class ).fileKey();
		}
		catch( final IOException | InvalidPathException | UnsupportedOperationException | SecurityException e )
		{
			return null;
		}
	}
}
