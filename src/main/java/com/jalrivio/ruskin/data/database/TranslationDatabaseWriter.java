package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.common.credentials.TranslationCredentials;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Connects with TCAL database to read and write keys and translations
 */
public class TranslationDatabaseWriter
{
    private static final Logger LOG = Logger.getLogger(TranslationDatabaseWriter.class);

    /**
     * Used as the JDBC connectTimeout, so an unreachable endpoint fails after about one second
     * instead of blocking class loading.
     */
    private static final int TIMEOUT_IN_MS = 1000;

    /**
     * Plugin and page rows are cached as id/name pairs; fields stay private, so callers outside
     * this class reach them only through the lookup methods.
     */
    public static class Plugin
    {
        private final int id;
        private final String name;

        private Plugin(int id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    private static List<Plugin> allPlugins = new ArrayList<>();

    public static class Page
    {
        private final int id;
        private final String name;

        private Page(int id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    private static List<Page> allPages = new ArrayList<>();

    /**
     * Both caches are filled once, when the class loads, and never refreshed, so plugins or pages
     * added to the database later are not seen until restart. A failed connection leaves them
     * empty.
     */
    static
    {
        allPlugins = getPlugins();
        allPages = getPages();
    }

    /**
     * opens database connection with database specified in TranslationCredentials
     *
     * @return open connection with the database, or null if the connection could not be made
     * @throws SQLException declared for callers; connection errors are logged instead
     */
    protected static Connection openConnection() throws SQLException
    {
        try
        {
            // The endpoint is wrapped into a MySQL URL with a trailing slash so the database name
            // from the credentials can be appended directly.
            final String server = String.format("jdbc:mysql://%s/", RBRPreferences.getTcalDbEndpoint());
            TranslationCredentials credentials = new TranslationCredentials(server);
            // rewriteBatchedStatements lets the driver send the batched inserts and updates below
            // as multi-row statements rather than one round trip per row.
            final String url = credentials.getServer() + credentials.getDb()
                    + "?connectTimeout=" + TIMEOUT_IN_MS + "&rewriteBatchedStatements=true";
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            return DriverManager.getConnection(url, credentials.getUser(), credentials.getPass());
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | SQLException sqlException)
        {
            // Any failure yields null rather than an exception; callers that call prepareStatement
            // on the result will then throw a NullPointerException, which their SQLException
            // handlers do not catch.
            LOG.error(sqlException.getMessage());
            return null;
        }
    }

    /**
     * Quotes a column name for use in a MySQL statement, escaping embedded backticks
     *
     * @param identifier column name to quote
     * @return quoted column name
     */
    private static String quoteIdentifier(String identifier)
    {
        // Doubling backticks keeps a language code containing one from ending the quoted column
        // name early, e.g. a`b becomes `a``b`.
        return "`" + identifier.replace("`", "``") + "`";
    }

    /**
     * Returns corresponding plugin id to the plugin name
     *
     * @param pluginName of the plugin to write the key/translation
     * @return id of the plugin
     */
    public static int getPluginID(String pluginName)
    {
        // Linear scan over the cached list; names are compared exactly and case-sensitively.
        for (TranslationDatabaseWriter.Plugin p : allPlugins)
        {
            if (p.name.equals(pluginName))
            {
                return p.id;
            }
        }
        // 0 means no plugin with that name was cached, including when the cache is empty because
        // loading failed.
        return 0;
    }

    /**
     * Returns the names of all plugins
     *
     * @return list of plugin names
     */
    public static List<String> getPluginNames()
    {
        List<String> pluginNames = new ArrayList<>();
        for (TranslationDatabaseWriter.Plugin p : allPlugins)
        {
            pluginNames.add(p.name);
        }

        return pluginNames;
    }

    /**
     * Returns list of all plugins within the TCAL database
     *
     * @return list of all plugins
     */
    public static List<Plugin> getPlugins()
    {
        List<Plugin> plugins = new ArrayList<>();
        Connection connection = null;
        PreparedStatement statement = null;
        try
        {
            connection = openConnection();
            if (connection == null)
            {
                return plugins;
            }
            String sql = "SELECT `pluginId`, `name` FROM `plugin`";
            statement = connection.prepareStatement(sql);
            ResultSet rs = statement.executeQuery();

            while (rs.next())
            {
                // Rows with an empty name are dropped so every cached entry has a usable name; a
                // null name would throw here instead.
                if (rs.getString("name").isEmpty())
                {
                    continue;
                }
                plugins.add(new Plugin(rs.getInt("pluginId"),
                        rs.getString("name")));
            }
        } catch (SQLException e)
        {
            LOG.error(e.getMessage());
        } finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            } catch (SQLException e)
            {
                LOG.error(e.getMessage());
            }
        }
        // On a query error the rows read so far are still returned, so the list may be partial.
        return plugins;
    }

    /**
     * Returns corresponding page id to the page name
     *
     * @param pageName of the page to write the key/translation
     * @return id of the page
     */
    public static int getPageID(String pageName)
    {
        for (Page p : allPages)
        {
            if (p.name.equals(pageName))
            {
                return p.id;
            }
        }
        // 0 means no page with that name was cached.
        return 0;
    }

    /**
     * Returns the names of all pages
     *
     * @return list of page names
     */
    public static List<String> getPageNames()
    {
        List<String> pageNames = new ArrayList<>();
        for (Page p : allPages)
        {
            pageNames.add(p.name);
        }

        return pageNames;
    }

    /**
     * Returns list of all pages within the TCAL database
     *
     * @return list of all pages
     */
    public static List<Page> getPages()
    {
        List<Page> pages = new ArrayList<>();
        Connection connection = null;
        PreparedStatement statement = null;
        try
        {
            connection = openConnection();
            if (connection == null)
            {
                return pages;
            }
            String sql = "SELECT `pageId`, `name` FROM `page`";
            statement = connection.prepareStatement(sql);
            ResultSet rs = statement.executeQuery();

            while (rs.next())
            {
                // Same rule as for plugins: empty names are skipped.
                if (rs.getString("name").isEmpty())
                {
                    continue;
                }
                pages.add(new Page(rs.getInt("pageId"),
                        rs.getString("name")));
            }
        } catch (SQLException e)
        {
            LOG.error(e.getMessage());
        } finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            } catch (SQLException e)
            {
                LOG.error(e.getMessage());
            }
        }
        return pages;
    }

    /**
     * Method gets translations for a certain page and a certain language
     *
     * @param languageCode of the translation to be read
     * @param pluginId     of the plugin with the translation
     * @param pageId       of the page with the translation
     * @return map of translations for the given language
     */
    public static Map<String, String> getTranslations(String languageCode, int pluginId, int pageId)
    {
        // A TreeMap keeps keys sorted, matching the ORDER BY, and a repeated keyValue keeps only
        // its last translation.
        Map<String, String> translations = new TreeMap<>();

        // The language code selects a column, e.g. "de" reads column translation_de; an unknown
        // code makes the query fail and returns an empty map.
        String language = "translation_" + languageCode;
        Connection connection = null;
        PreparedStatement statement = null;
        try
        {
            connection = openConnection();
            // A column name cannot be a bound parameter, so it is formatted in and quoted; the
            // page and plugin ids are bound normally.
            String sql = String.format("SELECT `keyValue`, %s FROM translation WHERE `pageId`=? AND `pluginId`=? ORDER BY `keyValue`", quoteIdentifier(language));
            statement = connection.prepareStatement(sql);
            statement.setInt(1, pageId);
            statement.setInt(2, pluginId);
            ResultSet rs = statement.executeQuery();

            while (rs.next())
            {
                // Keys with a null or empty translation in this language are left out, so a
                // missing entry means untranslated.
                if (rs.getString(language) != null && !rs.getString(language).isEmpty())
                {
                    translations.put(rs.getString("keyValue"), rs.getString(language));
                }
            }
        } catch (SQLException e)
        {
            LOG.error(e.getMessage());
        } finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            } catch (SQLException e)
            {
                LOG.error(e.getMessage());
            }
        }
        return translations;
    }

    /**
     * Inserts a key and the plugin/page combination to the TCAL database
     *
     * @param keyString to insert
     * @param pluginID  of the plugin to insert key
     * @param pageID    of the page to insert key
     */
    public static void insertKey(String keyString, int pluginID, int pageID)
    {
        Connection connection = null;
        PreparedStatement prepStmt = null;
        // Only the key and its plugin/page are written; the translation columns are filled later
        // by the update methods.
        final String insertString = "INSERT INTO translation(`pluginId`, `pageId`, `keyValue`) VALUES(?,?,?)";
        try
        {
            connection = openConnection();
            prepStmt = connection.prepareStatement(insertString);
            prepStmt.setInt(1, pluginID);
            prepStmt.setInt(2, pageID);
            prepStmt.setString(3, keyString);
            prepStmt.executeUpdate();
            LOG.debug(String.format("Inserted : %s", keyString));
        } catch (SQLException e)
        {
            LOG.error(e.getMessage());
        } finally
        {
            try
            {
                if (prepStmt != null)
                {
                    prepStmt.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            } catch (SQLException e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Inserts a key list and the plugin/page combination to the TCAL database
     *
     * @param translationKeys are the list of keys to be inserted
     */
    public static void insertKeys(List<TranslationHelper> translationKeys)
    {
        // An empty list returns before any connection is opened.
        if (translationKeys.isEmpty())
        {
            return;
        }
        Connection connection = null;
        PreparedStatement prepStmt = null;
        try
        {
            connection = openConnection();
            final String insertString = "INSERT INTO translation(`pluginId`, `pageId`, `keyValue`) VALUES(?,?,?)";
            prepStmt = connection.prepareStatement(insertString);
            // Auto-commit is off so the whole batch is committed together; on failure no rollback
            // is issued and the connection is simply closed.
            connection.setAutoCommit(false);
            for (TranslationHelper translationHelper : translationKeys)
            {
                prepStmt.setInt(1, translationHelper.getPluginId());
                prepStmt.setInt(2, translationHelper.getPageId());
                prepStmt.setString(3, translationHelper.getKey());
                // Logged when the row is queued, before the batch actually runs.
                LOG.debug(String.format("Inserted : %s", translationHelper.getKey()));
                prepStmt.addBatch();
            }
            prepStmt.executeBatch();
            connection.commit();
        } catch (SQLException e)
        {
            LOG.error(e.getMessage());
        } finally
        {
            try
            {
                if (prepStmt != null)
                {
                    prepStmt.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            } catch (SQLException e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Updates the TCAL database with the new translation for a given key
     *
     * @param translation  to update
     * @param key          to update translation
     * @param languageCode of the translation
     */
    public static void updateTranslation(String translation, String key, String languageCode)
    {
        // The column is derived the same way as in getTranslations, e.g. "fr" becomes
        // translation_fr.
        String language = "translation_" + languageCode;
        Connection connection = null;
        PreparedStatement prepStmt = null;
        try
        {
            connection = openConnection();
            // The update matches on keyValue alone, so the same key is updated on every plugin and
            // page that has it.
            String sql = String.format("UPDATE translation SET %s=? WHERE `keyValue`=?", quoteIdentifier(language));
            prepStmt = connection.prepareStatement(sql);
            prepStmt.setString(1, translation);
            prepStmt.setString(2, key);
            prepStmt.executeUpdate();
        } catch (SQLException e)
        {
            LOG.error(e.getMessage());
        } finally
        {
            try
            {
                if (prepStmt != null)
                {
                    prepStmt.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            } catch (SQLException e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Updates the TCAL database with the new translations
     *
     * @param translations are the list of translations to be updated
     * @param languageCode of the new translations
     */
    public static void updateTranslations(List<TranslationHelper> translations, String languageCode)
    {
        // An empty list opens no connection.
        if (translations.isEmpty())
        {
            return;
        }
        String language = "translation_" + languageCode;
        Connection connection = null;
        PreparedStatement prepStmt = null;
        try
        {
            connection = openConnection();
            String sql = String.format("UPDATE translation SET %s=? WHERE `keyValue`=?", quoteIdentifier(language));
            prepStmt = connection.prepareStatement(sql);
            // Autocommit is turned off after preparing the statement and before batching, so all
            // updates commit in one transaction.
            connection.setAutoCommit(false);
            for (TranslationHelper translationHelper : translations)
            {
                // Every entry is written to the one language column given by languageCode.
                prepStmt.setString(1, translationHelper.getValue());
                prepStmt.setString(2, translationHelper.getKey());
                prepStmt.addBatch();
            }
            prepStmt.executeBatch();
            connection.commit();

        } catch (SQLException e)
        {
            LOG.error(e.getMessage());
        } finally
        {
            try
            {
                if (prepStmt != null)
                {
                    prepStmt.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            } catch (SQLException e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

}
