package com.jalrivio.ruskin.database.sqlite.usage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Resource manager for diagnostics database initialisation.
 * Opens and gives access to the XML configuration file.
 * 
 * Looks in the docs folder for this XML file.
 */
public class DiagnosticsResourceManager
{
    private static final Logger LOG = Logger.getLogger(DiagnosticsResourceManager.class);
    Reader reader = null;
    Configuration configuration;
    Bundle bundle;
    Path configPath;
    String binDocs = File.separator + "docs" + File.separator;
    String configFilename = "DiagnosticsConfiguration.xml";

    /**
     * Looks up the plugin bundle by its symbolic name; the config path is relative to that
     * bundle's root, e.g. "/docs/DiagnosticsConfiguration.xml" on a system whose separator is "/".
     */
    public DiagnosticsResourceManager()
    {
        bundle = Platform.getBundle("com.jalrivio.ruskin.database.sqlite");
        configPath =new Path(binDocs + configFilename);
    }

    public Bundle getBundle()
    {
        return bundle;
    }

    /**
     * Opens a Reader for the configuration file
     * 
     * @return Reader
     */
    public Reader getReader()
    {
        // FileLocator.find returns null if the bundle holds no file at configPath.
        URL configURL = FileLocator.find(bundle, configPath, null);
        try
        {
            // toFileURL gives a plain file URL so the MyBatis Resources helper can open it as a
            // reader.
            reader=  Resources.getUrlAsReader(FileLocator.toFileURL(configURL).toString());
        }
        catch (IOException e)
        {
            // Failure is only logged; the caller gets the reader from any earlier call, or null if
            // none was opened.
            LOG.error("Error opening configuration file input stream (" + e.getMessage() + ")");
        }
        return reader;
    }
}
