/*
 * Keeps plugin properties files and a translation database in step, in both directions, through
 * static calls to TranslationDatabaseWriter. updateTranslationKeys sends keys from each plugin's
 * plugin.properties and from the messages.properties in the first l10n directory under its src
 * folder that are not yet stored for English. updateTranslations sends every entry of one
 * language's files. retrieveTranslations goes the other way: it writes each plugin's database
 * translations into its files, adding file entries for languages that have no file yet. All three
 * find plugin folders by cutting the working directory just before the first "com.jalrivio.ruskin"
 * and listing the directory that is left. Database pages are looked up by the names "plugin" and
 * "messages", which are also the base names of the files.
 */
package com.jalrivio.ruskin.data;

import com.jalrivio.ruskin.data.database.TranslationDatabaseWriter;
import com.jalrivio.ruskin.data.database.TranslationHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * 
 * Synchronises the plugins' language files and their translatable content with the translation database,
 * and writes the translations from the database back to the files.
 *
 */
public class TranslationSite {

    /** Logger. */
    private static final Logger LOG = Logger.getLogger( TranslationSite.class );
    
    /** Constants */
    
    /** Plugin file. */
    private static final String PLUGIN_PROPERTIES = "plugin.properties";
    
    /** Messages file. */
    private static final String MESSAGES_PROPERTIES = "messages.properties";
    
    /** The name of the directory containing plugins. All plugins have this in their prefix. */
    private static final String RUSKIN_PLUGIN_PATH = "com.jalrivio.ruskin";
    
    /** The name of the directory containing plugins. All plugins have this in their prefix. */
    private static final String RUSKIN_PLUGIN_PATH_WITH_DOT = "com.jalrivio.ruskin.";
    
    /** Information required to find and use properties files */
    private static final String PROPERTIES_EXTENSION = ".properties";
    /**
     * Joined with a language code and the extension to name a language file, for example
     * "messages_" + "fr" + ".properties" gives "messages_fr.properties".
     */
    private static final String PLUGIN_PREFIX = "plugin_";
    private static final String MESSAGES_PREFIX = "messages_";
    
    /** Languages */
    private static final String ENGLISH = "en";
    /**
     * Two-letter codes as they appear in file names; English alone uses the base files without a
     * suffix.
     */
    private static final String FRENCH = "fr";
    private static final String SPANISH = "es";
    private static final String CHINESE = "zh";
    private static final String POLISH = "pl";
    private static final String KOREAN = "ko";
    private static final String GERMAN = "de";
    private static final String RUSSIAN = "ru";
    private static final String JAPANESE = "ja";
    
    /** Supported languages. */
    private static final List<String> languages = Arrays.asList( ENGLISH, FRENCH, SPANISH, CHINESE, POLISH, KOREAN, GERMAN, RUSSIAN, JAPANESE );
    
    /** Names & path. */
    private static final String EMPTY = "";
    /**
     * PLUGIN and MESSAGES serve both as database page names and as file base names, so "plugin" +
     * ".properties" is the English plugin file.
     */
    private static final String PLUGIN = "plugin";
    private static final String PLUGINS = "plugins";
    private static final String NAME = "name";
    private static final String PAGE = "page";
    private static final String SOURCE = "src";
    private static final String MESSAGES = "messages";
    /**
     * Read once when the class loads, so a later change to user.dir has no effect on the plugin
     * search.
     */
    private static final String DIRECTORY = System.getProperty( "user.dir" );
    
    /**
     * 
     * @param args - not used at the moment.
     * @throws Exception
     */
    public static void main( final String[] args ) throws Exception {
        
        // Only sets up log4j's basic console configuration; none of the synchronisation methods
        // run from here.
        BasicConfigurator.configure();
        
    }
    
    /**
     * Constructor.
     */
    private TranslationSite() {
        
        
        
    }
    
    /**
     * This method searches the input directory recursively for the first "l10n" directory
     * and returns the files it contains.
     * 
     * @param p_directory - the directory to scan for indexable files.
     * @return all the files in the first l10n directory found, or null if there is none.
     */
    private static File[] findMessageFileDirectoryFiles( final File p_directory ) {
        
        // A non-directory is logged and yields null, the same result as a tree without an l10n
        // directory.
        if ( p_directory.isDirectory() == false ) {
            
            LOG.error( p_directory.getName() + " is not a directory" );
            return null;
            
        }
        
        // listFiles gives null when the directory cannot be read, and that case also ends in null.
        final File[] files = p_directory.listFiles();
        if ( files == null ) {
            
            return null;
            
        }

        // Depth-first search in listFiles order: each subdirectory is checked by name and then
        // searched before its later siblings, so the first l10n met wins.
        for ( final File file : files ) {
            
            if ( file.isDirectory() ) {
                
                if ( file.getName().equals( "l10n" ) ) {
                    
                    return file.listFiles();
                    
                }
                
                // Recur into subdirectory
                final File[] recursiveResult = findMessageFileDirectoryFiles( file );
                // Null from a subtree only means nothing was found there, so the search goes on
                // with the next sibling.
                if ( recursiveResult != null ) {
                    
                    return recursiveResult;
                    
                }
                
            }
        }
        
        // Plain files are never examined, so a directory holding only files ends here.
        return null;
        
    }
    
    /**
     * For each plugin known to the database, this method finds its messages and plugin properties files,
     * adds entries for missing language files, and writes the database translations of the given languages to them.
     * 
     * @param _languages the languages to write
     */
    public static void retrieveTranslations( final List<String> _languages) {
        
        /**
         * Part 0: Call getPageNames + getPluginNames database functions.
         */
        
        TranslationDatabaseWriter.getPageNames();
        // The plugin names come from the database, not from disk, so a plugin folder unknown to
        // the database is never written.
        final List<String> plugins = TranslationDatabaseWriter.getPluginNames();
        
        /**
         * Part 1: List all plugins.
         */
        
        final String pluginsDir = DIRECTORY.substring(0, DIRECTORY.indexOf(RUSKIN_PLUGIN_PATH));
        // The plugin folders are listed from the working directory cut just before the first
        // "com.jalrivio.ruskin"; that name must appear in the working directory or substring
        // throws.
        final File plugin = new File( pluginsDir );
        // The listing of the directory above the plugin folders, searched again for each plugin
        // name.
        final File[] pluginFolder = plugin.listFiles();
        
        // messages and file are reset for each plugin, so a plugin with no matching folder writes
        // nothing.
        for ( final String pluginName : plugins ) {
            
            File[] messages = null;
            File[] file = null;
            for ( final File folder : pluginFolder ) {
                
                // Exact name match: plugin "abc" needs a folder named "com.jalrivio.ruskin.abc".
                if ( folder.isDirectory() && folder.getName().equals( RUSKIN_PLUGIN_PATH_WITH_DOT + pluginName ) ) {
                
                    // The plugin folder's own entries; the else branch below handles a folder that
                    // cannot be listed.
                    final File[] fileInSrc = folder.listFiles();
                    
                    if ( fileInSrc != null ) {
                        
                        for ( final File file2 : fileInSrc ) {
                            
                            // An entry named src that is a plain file reaches the search below,
                            // which logs an error and returns null.
                            if ( file2.getName().equals( SOURCE ) ) {
                                
                                // The files of the first l10n directory under src, or null when
                                // there is none.
                                messages = findMessageFileDirectoryFiles( file2 );
                                
                                /**
                                 * Check if messages translations are present, and put missing ones in files.
                                 */
                                
                                boolean foundLang = false;
                                    
                                    // When messages is null the loop stops at once, so no language
                                    // entries are added.
                                    for ( final String language : _languages ) {
                                        
                                        foundLang = false;
                                        
                                        if ( messages == null ) {
                                            
                                            break;
                                            
                                        }
                                        
                                        for ( final File messageFile : messages ) {
                                            
                                            // English is never counted as found, so for "en" an
                                            // entry "messages_en.properties" is added, yet
                                            // writeTranslationsToFiles matches only
                                            // "messages.properties" for English.
                                            if ( messageFile.isFile() && language.equals( ENGLISH ) == false ) {
                                                
                                                if ( messageFile.getName().equals( MESSAGES_PREFIX + language + PROPERTIES_EXTENSION ) ) {
                                                    
                                                    foundLang = true;
                                                    break;
                                                    
                                                }
                                                
                                            }
                                            
                                        }
                                        
                                        // foundLang is reset for each language, so only a language
                                        // without its own file gets a new entry.
                                        if ( foundLang == false ) {
                                            
                                            // The first entry whose path contains
                                            // "messages.properties" serves as a template, for
                                            // example ".../l10n/messages.properties" with "fr"
                                            // gives ".../l10n/messages_fr.properties"; without one
                                            // no entry is added.
                                            for ( int i = 0; i < messages.length; i++ ) {
                                                
                                                if ( messages[i].getPath().contains( MESSAGES_PROPERTIES ) ) {
                                                    
                                                    final File temp = new File( messages[i].getPath().replace( MESSAGES_PROPERTIES, MESSAGES_PREFIX + language + PROPERTIES_EXTENSION ) );
                                                    // The new entry goes to the front of a copy one
                                                    // element longer; it need not exist on disk, and the
                                                    // writer creates it later.
                                                    final File[] temp2 = new File[messages.length + 1];
                                                    
                                                    temp2[0] = temp;
                                                    
                                                    for ( int j = 0; j < messages.length; j++ ) {
                                                        
                                                        temp2[j + 1] = messages[j];
                                                        
                                                    }
                                                    
                                                    // Added entries do not exist on disk and fail
                                                    // isFile, so a language listed twice gets two
                                                    // entries and its file is written twice.
                                                    messages = temp2;
                                                    break;
                                                    
                                                }
                                                
                                            }
                                            
                                        }
                                    
                                }
                            
                            }
                            
                        }
                        
                        // The plugin folder listed again, at its top level, where
                        // plugin.properties is searched for.
                        file = folder.listFiles();
                        
                        /**
                         * Check if plugin translations are present, and put missing ones in files.
                         */
                        
                        boolean foundLanguages = false;
                        
                        for ( final String language : _languages ) {
                            
                            foundLanguages = false;
                            
                            // The same check as for messages: only a non-English
                            // plugin_<code>.properties that already exists counts as found.
                            for ( final File pluginFile : file ) {
                                
                                if ( pluginFile.isFile() && language.equals( ENGLISH ) == false ) {
                                    
                                    if ( pluginFile.getName().equals( PLUGIN_PREFIX + language + PROPERTIES_EXTENSION ) ) {
                                        
                                        foundLanguages = true;
                                        break;
                                        
                                    }
                                    
                                }
                                
                            }
                            
                            if ( foundLanguages == false ) {
                                
                                // Same template rule, for example ".../plugin.properties" with
                                // "de" gives ".../plugin_de.properties".
                                for ( int i = 0; i < file.length; i++ ) {
                                    
                                    if ( file[i].getPath().contains( PLUGIN_PROPERTIES ) ) {
                                        
                                        final File temp = new File( file[i].getPath().replace( PLUGIN_PROPERTIES, PLUGIN_PREFIX + language + PROPERTIES_EXTENSION ) );
                                        final File[] temp2 = new File[file.length + 1];
                                        
                                        temp2[0] = temp;
                                        
                                        for ( int j = 0; j < file.length; j++ ) {
                                            
                                            temp2[j + 1] = file[j];
                                            
                                        }
                                        
                                        file = temp2;
                                        break;
                                        
                                    }
                                    
                                }
                            }
                            
                        }
                        
                        // Only the first matching folder is used for a plugin name.
                        break;
                        
                    } else {
                        
                        // Reached when the matched folder cannot be listed; messages and file stay
                        // null.
                        LOG.warn( String.format( "The %s abstract pathname does not denote a directory, or an I/O error occurred.", folder ) );
                        
                    }
                }
            }
            
            /**
             * Finally, write translations!
             */

            for ( final String language : _languages ) {
            
                // Each language writes both pages in turn; a page whose files were not found is
                // skipped.
                if ( messages != null && messages.length > 0 ) {
                    
                    writeTranslationsToFiles( pluginName, language, messages, MESSAGES );
                    
                }

                if ( file != null && file.length > 0 ) {
                    
                    writeTranslationsToFiles( pluginName, language, file, PLUGIN );
                    
                }

            }
            
        }

        // Reached after all plugins, even when none of them had a folder.
        LOG.debug( "Finished" );
        
    }
    
    /**
     * Adds the keys of the file that are not yet in the database, with their English values.
     * Does nothing unless both ids are non-zero.
     * 
     * @param _file the properties file to read
     * @param _pageId
     * @param _pluginId
     * @throws IOException 
     */
    private static void updateKeysFromFile( final File _file, final int _pageId, final int _pluginId ) throws IOException {
        
        // If either id is zero the file is not opened and nothing is sent.
        if ( _pluginId != 0 && _pageId != 0 ) {
        
        // The stream is closed by try-with-resources, also when a database call throws.
        try ( FileInputStream file = new FileInputStream( _file ) ) {
        
        final Properties translationProperties = new Properties();
        translationProperties.load( file );
        
        // An empty file ends here before any database lookup.
        if ( translationProperties.size() == 0 ) {
            
            return;
            
        }
        
        final List<TranslationHelper> allKeys = new ArrayList<TranslationHelper>();
        // The stored English translations of this plugin and page; only their keys are used, to
        // skip keys already present.
        final Map<String, String> key = TranslationDatabaseWriter.getTranslations( ENGLISH, _pluginId, _pageId );
        
        for ( final Entry<Object, Object> translation : translationProperties.entrySet() ) {
            
            final String translationKey = (String) translation.getKey();
            final String translationValue = (String) translation.getValue();
            
            // Existing keys are left out, so English values already in the database are not
            // replaced from the file.
            if ( key.containsKey( translationKey ) == false ) {
                
                allKeys.add( new TranslationHelper( translationKey, translationValue, "translation_" + ENGLISH, _pluginId, _pageId ) );
                
            }
            
        }
        
        /**
         * Store the new keys and their English values in the database.
         */
        
        TranslationDatabaseWriter.insertKeys( allKeys );
        // The keys are inserted first, then their English values are stored; both calls run even
        // when every key already exists and allKeys is empty.
        TranslationDatabaseWriter.updateTranslations( allKeys, ENGLISH );
        
        }
        
        }
        
    }
    
    /**
     * Stores all translations of the file in the database for the given language.
     * 
     * @param _file the properties file to read
     * @param _language
     * @throws IOException 
     */
    private static void updateTranslation( final File _file, final String _language ) throws IOException {
    
        // Unlike updateKeysFromFile, this sends every entry of the file without comparing with the
        // database.
        try ( FileInputStream file = new FileInputStream( _file ) ) {

            final Properties translationProperties = new Properties();
            translationProperties.load( file );
            
            // An empty file sends nothing.
            if ( translationProperties.size() == 0 ) {
                
                return;
                
            }
            
            final List<TranslationHelper> allKeys = new ArrayList<TranslationHelper>();
            
            for ( final Entry<Object, Object> translation : translationProperties.entrySet() ) {
                
                final String translationKey = (String) translation.getKey();
                final String translationValue = (String) translation.getValue();
                
                // This form carries no plugin or page id, only the column name, the key and the
                // value.
                allKeys.add( new TranslationHelper( "translation_" + _language, translationKey, translationValue) );
                
            }
            
            // One call for the whole file after all entries are gathered.
            TranslationDatabaseWriter.updateTranslations( allKeys, _language );

        }
    
    }
    
    /**
     * Adds the keys found in every plugin's plugin.properties and messages.properties files to the database.
     */
    public static void updateTranslationKeys() {
        
        LOG.debug( "--UPDATING TRANSLATION KEYS: STARTED" );
        
        // For a working directory "/w/com.jalrivio.ruskin.core" this gives "/w/", whose entries
        // are the candidate plugin folders.
        final String pluginsDir = DIRECTORY.substring(0, DIRECTORY.indexOf(RUSKIN_PLUGIN_PATH));
        final File plugin = new File( pluginsDir );
        final File[] pluginFolder = plugin.listFiles();
        
        // An unreadable directory stops the whole run with a warning.
        if ( pluginFolder == null ) {
            
            LOG.warn( String.format( "Cancelling updating translation keys. The %s abstract pathname does not denote a directory, or an I/O error occurred.", plugin ) );
            return;
            
        }
        
        for ( final File folder : pluginFolder ) {
            
            // A contains match, looser than retrieveTranslations' exact name match, so any folder
            // with the prefix anywhere in its name qualifies.
            if ( folder.isDirectory() && folder.getName().contains( RUSKIN_PLUGIN_PATH ) ) {
            
                LOG.debug( folder.getName() );
                
                // The plugin name is the folder name with the dotted prefix removed, for example
                // "com.jalrivio.ruskin.abc" becomes "abc".
                final String pluginName = folder.getName().replace( RUSKIN_PLUGIN_PATH_WITH_DOT, EMPTY );
                LOG.debug( pluginName );
                
                final File[] fileInSrc = folder.listFiles();
                if ( fileInSrc != null ) {
                    
                for ( final File file : fileInSrc ) {
                    
                if ( file.isFile() && file.getName().equals( PLUGIN_PROPERTIES ) ) {
                    
                    LOG.debug( "FOUND: " + file.getName() );
                    
                    // Plugin and page ids are looked up again for each file found.
                    final int pluginId = TranslationDatabaseWriter.getPluginID( folder.getName().replace( RUSKIN_PLUGIN_PATH_WITH_DOT, EMPTY ) );
                    final int pageId = TranslationDatabaseWriter.getPageID( PLUGIN );
                    
                    try {
                        
                        updateKeysFromFile( file, pageId, pluginId );
                        
                    } catch ( final IOException e ) {
                        
                        // A read failure is logged and the scan goes on with the next file.
                        LOG.error( e.getMessage() );
                        
                    }
                    
                } else if ( file.isDirectory() && file.getName().equals( SOURCE ) ) {
                    
                    // messages.properties is looked for only in the first l10n directory found
                    // under src.
                    final File[] l10DirectoryFile = findMessageFileDirectoryFiles( file );
                    if ( l10DirectoryFile != null ) {
                    
                    for ( final File l10file : l10DirectoryFile ) {
                        
                    // Only the English base file adds keys; language variants are skipped here.
                    if ( l10file.isFile() && l10file.getName().equals( MESSAGES_PROPERTIES ) ) {
                        
                        LOG.debug( "FOUND: " + l10file.getName() );
                        
                        final int pluginId = TranslationDatabaseWriter.getPluginID( folder.getName().replace( RUSKIN_PLUGIN_PATH_WITH_DOT, EMPTY ) );
                        final int pageId = TranslationDatabaseWriter.getPageID( MESSAGES );
                        
                        try {
                            
                            updateKeysFromFile( l10file, pageId, pluginId );
                            
                        } catch ( final IOException e ) {
                            
                            LOG.error( e.getMessage() );
                            
                        }
                        
                    }
                        
                    }
                    
                    }
                    
                }
                
                }
                
                } else {
                    
                    // Reached when a matching plugin folder cannot be listed.
                    LOG.warn( String.format( "The %s abstract pathname does not denote a directory, or an I/O error occurred.", folder ) );
                    
                }
                
            }
            
        }
        
        LOG.debug( "--UPDATING TRANSLATION KEYS: FINISHED" );
        
    }
    
    /**
     * Stores the translations of every plugin's properties files for the given language in the database.
     * 
     * @param _languageCode
     */
    public static void updateTranslations( final String _languageCode ) {
        
        LOG.debug( "--UPDATING TRANSLATION VALUES FOR " + _languageCode + ": STARTED" );
        
        // The same directory cut and listing as in updateTranslationKeys.
        final String pluginsDir = DIRECTORY.substring(0, DIRECTORY.indexOf(RUSKIN_PLUGIN_PATH));
        final File plugin = new File( pluginsDir );
        final File[] pluginFolder = plugin.listFiles();
        
        if ( pluginFolder == null ) {
            
            LOG.warn( String.format( "Cancelling updating translations: The %s abstract pathname does not denote a directory, or an I/O error occurred. ", plugin ) );
            return;
            
        }
        
        for ( final File folder : pluginFolder ) {
            
            if ( folder.isDirectory() && folder.getName().contains( RUSKIN_PLUGIN_PATH ) ) {
            
                LOG.debug( folder.getName() );
                
                final String pluginName = folder.getName().replace( RUSKIN_PLUGIN_PATH_WITH_DOT, EMPTY );
                LOG.debug( pluginName );
                
                final File[] fileInSrc = folder.listFiles();
                if ( fileInSrc != null ) {
                    
                for ( final File file : fileInSrc ) {
                    
                // English reads the base plugin.properties and any other code reads
                // plugin_<code>.properties, for example "de" gives "plugin_de.properties"; a
                // plugin_en.properties file is never read.
                if ( file.isFile() && ( ( _languageCode.equals( ENGLISH ) && file.getName().equals( PLUGIN_PROPERTIES ) )
                        || ( _languageCode.equals( ENGLISH ) == false && file.getName().equals( PLUGIN_PREFIX + _languageCode + PROPERTIES_EXTENSION ) ) ) ) {
                    
                    LOG.debug( "FOUND: " + file.getName() );
                    
                    try {
                        
                        updateTranslation( file, _languageCode );

                    } catch ( final IOException e ) {
                        
                        // Logged only; the other files of the plugin are still processed.
                        LOG.error( e.getMessage() );
                        
                    }
                    
                } else if ( file.isDirectory() && file.getName().equals( SOURCE ) ) {
                    
                    final File[] l10DirectoryFile = findMessageFileDirectoryFiles( file );
                    if ( l10DirectoryFile != null ) {
                    
                    for ( final File l10file : l10DirectoryFile ) {
                        
                    // The same choice of file for the messages page, for example "fr" gives
                    // "messages_fr.properties".
                    if ( l10file.isFile() && ( ( _languageCode.equals( ENGLISH ) && l10file.getName().equals( MESSAGES_PROPERTIES ) )
                            || ( _languageCode.equals( ENGLISH ) == false && l10file.getName().equals( MESSAGES_PREFIX + _languageCode + PROPERTIES_EXTENSION ) ) ) ) {
                        
                        LOG.debug( "FOUND: " + l10file.getName() );
                        
                        try {
                            
                            updateTranslation( l10file, _languageCode );

                        } catch ( final IOException e ) {
                            
                            LOG.error( e.getMessage() );
                            
                        }
                        
                    }
                        
                    }
                    
                    }
                    
                }
                
                }
                
                } else {
                    
                    // Reached when a matching plugin folder cannot be listed.
                    LOG.warn( String.format( "The %s abstract pathname does not denote a directory, or an I/O error occurred.", folder ) );
                    
                }
                
            }
            
        }
        
        LOG.debug( "--UPDATING TRANSLATION VALUES FOR " + _languageCode + ": FINISHED" );
        
    }
    
    /**
     * Writes the database translations of a plugin page for a language to the matching file among the input files.
     * Files without any translations are deleted on exit.
     * @param _name the plugin name
     * @param _language language
     * @param _items the candidate files
     * @param _pageName the page name, which is also the base name of the properties file
     */
    private static void writeTranslationsToFiles( final String _name, final String _language, final File[] _items, final String _pageName ) {
        
        // Both ids are looked up once per call and shared by every candidate file.
        final int pluginId = TranslationDatabaseWriter.getPluginID( _name );
        final int pageId = TranslationDatabaseWriter.getPageID( _pageName );
        
        for ( final File file : _items ) {
            
            // Entries added by retrieveTranslations that are not on disk pass this test, since
            // only existing directories fail it.
            if ( file.isDirectory() == false ) {
                
                // For page "messages" and language "fr" only "messages_fr.properties" matches, and
                // for English only "messages.properties".
                if ( ( _language.equals( ENGLISH ) && file.getName().equals( _pageName + PROPERTIES_EXTENSION ) ) || ( _language.equals( ENGLISH ) == false && file.getName().equals( _pageName + "_" + _language + PROPERTIES_EXTENSION ) ) ) {
                    
                    try {
                        
                        LOG.debug( _name + ": " + file.getName() );
                        
                        /**
                         * Get key value pairs, write them to file.
                         */
                        
                        final Map<String, String> translations = TranslationDatabaseWriter.getTranslations( _language, pluginId, pageId );
                
                        // deleteOnExit only marks the file: its old content stays until the JVM
                        // exits normally.
                        if ( translations.isEmpty() ) {
                            
                            file.deleteOnExit();
                            
                        } else {
                            
                            // Writing replaces any earlier content of the file.
                            writeTranslationToFile( translations, file );
                            
                        }
                        
                    } catch ( final IOException e ) {

                        // The exception itself is not logged, only the file name.
                        LOG.error( "Failed writing to " + file );

                    }

                }
                
            }
            
        }

    }

    /**
     * Writes the non-empty translations as key=value lines, escaping line breaks and non-ASCII characters.
     * 
     * @param translations
     * @param file
     * @throws IOException 
     */
    private static void writeTranslationToFile( final Map<String, String> translations, final File file ) throws IOException {
        
        // FileWriter creates the file if needed and truncates an existing one; after escaping,
        // every value holds only ASCII characters.
        try ( final BufferedWriter fileWriter = new BufferedWriter( new FileWriter( file, StandardCharsets.UTF_8 ) ) ) {
                    
        // Lines appear in the map's iteration order.
        for ( final Entry<String, String> translation : translations.entrySet() ) {
            
            final String key = translation.getKey();
            final String value = translation.getValue();

            // A null or empty value writes no line, so its key is absent from the file.
            if ( value != null && value.length() != 0 ) {

                final StringBuilder converter = new StringBuilder( value.length() );
                for ( final char character : value.toCharArray() ) {

                    // Line breaks are written as two-character escapes so each entry stays on one
                    // line.
                    if (character == '\n') {

                        converter.append("\\n");

                    } else if (character == '\r') {

                        converter.append("\\r");

                    } else if (character > 127) {

                        converter.append("\\u");
                        converter.append(String.format("%04x", (int) character));

                    } else {
                        converter.append(character);
                    }

                }

                // The key is written unescaped, followed by "=" and the escaped value.
                fileWriter.write( key + "=" + converter + "\n" );

            }
            
        }

        }
        
    }
    
}
