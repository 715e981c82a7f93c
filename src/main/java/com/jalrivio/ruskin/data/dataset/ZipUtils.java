/*
 * Packs a file or a directory tree into one zip archive. zip first has generateFileList walk the
 * source depth-first to collect the absolute paths of its regular files. It then hands that list
 * to zipIt, which streams each file into the archive under a name relative to the source.
 */
package com.jalrivio.ruskin.data.dataset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipUtils
{
	private static final Logger LOG = Logger.getLogger(ZipUtils.class);

	private ZipUtils()
	{
	}

	/**
	 * Returns an empty list for null. A regular file yields just its own path, because list()
	 * returns null for it, while a directory recurses into each child. Empty directories therefore
	 * add no entries.
	 */
	public static List<String> generateFileList(final File node)
	{
		if(node == null)
		{
			return Collections.emptyList();
		}

		final List<String> fileList = new ArrayList<>();

		if(node.isFile())
		{
			fileList.add(node.getAbsolutePath());

		}

		final String[] fileNames = node.list();

		if(fileNames != null)
		{
			for(final String filename : fileNames)
			{
				fileList.addAll(generateFileList(new File(node, filename)));
			}
			return fileList;
		}

		return fileList;
	}

	public static void zip(final Path sourcePath, final Path destination) throws IOException
	{
		final List<String> files = generateFileList(sourcePath.toFile());
		zipIt(sourcePath.toFile(), files, destination.toString());
	}


	private static void zipIt(final File source, final List<String> files, final String destination)
			throws IOException
	{
		try(final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destination)))
		{

			LOG.info("Output to Zip : " + destination);

			for(final String file : files)
			{
				// A single-file source is stored under its bare name. Otherwise the source prefix
				// and the separator after it are cut: for source /data/run, the file
				// /data/run/a/b.txt becomes entry a/b.txt.
				final String relativePath = source.isFile() ? source.getName()
						: file.replace(source.getAbsolutePath(), "").substring(1);
				LOG.info("File Added : " + file);
				final ZipEntry entry = new ZipEntry(relativePath);
				zos.putNextEntry(entry);

				try(FileInputStream in = new FileInputStream(file))
				{
					int len;
					byte [] buffer = new byte[1024];

					while((len = in.read(buffer)) > 0)
					{
						zos.write(buffer, 0, len);
					}
				}

			}


			// putNextEntry closes the previous entry itself, so only the last entry needs closing
			// here.
			zos.closeEntry();
			LOG.info("Folder successfully compressed");

		}
	}
}
