/*
 * Keeps the features table in SQLite and a static in-memory map of its rows, which is filled when
 * the class loads. Every query method reads only the map; lookups upper-case the argument, while
 * map keys are the codes exactly as stored, so only stored upper-case codes can be found. The
 * write methods upper-case the code, change one table, commit, and wrap any database failure in
 * FeatureException. Of the writers, only addRbrFeatureCode reloads the map, so after any other
 * write the map keeps the old values until loadCache runs again.
 */
package com.jalrivio.ruskin.feature;

import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class FeatureDao extends RuskinDao
{
    // The Log4j logger object for the class
    private static final Logger LOG = Logger.getLogger(FeatureDao.class);

    /**
     * Keys are the code column text as read; a row whose code contains lower case can never be
     * matched by the upper-cased lookups below.
     */
    private static final Map<String, Feature> cache = new HashMap<>();

    /**
     * The first use of any member of the class triggers a database read.
     */
    static
    {
        loadCache();
    }

    public static boolean hasFeatureCode(String featureCode)
    {
        // Null is treated as unknown; any other code is upper-cased, so "feat1" is looked up as
        // "FEAT1".
        if (featureCode == null) return false;

        return cache.containsKey(featureCode.toUpperCase(Locale.ROOT));
    }

    public static boolean isRbrEnabled(String featureCode)
    {
        if (featureCode == null) return false;

        // True only when the code is cached and its rbr flag is set; an unknown code gives false.
        if (cache.containsKey(featureCode.toUpperCase(Locale.ROOT)) && cache.get(featureCode.toUpperCase(Locale.ROOT)).isRbrEnabled()) return true;

        return false;
    }

    public static boolean isEnabled(final String feature)
    {
        // True when either flag is set: a cached code with rbr false and user true gives true, and
        // an uncached code fails both checks and gives false.
        if (!isRbrEnabled(feature) && !isUserEnabled(feature)) return false;

        return true;
    }

    public static String getAllFeatureCodes()
    {
        // Joins the cached codes with commas in the map's iteration order, which a HashMap does
        // not define.
        return String.join(",", cache.keySet());
    }

    /**
     * Clearing first means rows deleted since the last load disappear from the map; if the query
     * fails part way, the map keeps only the rows read so far and the error is only logged.
     */
    static void loadCache()
    {
        cache.clear();

        final String sql = "SELECT id, code, user_timestamp, rbr_enabled, rbr_timestamp, description, user_enabled FROM features";
        try (final Connection connection = getSession().getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql);
             final ResultSet rs = statement.executeQuery())
        {
            while (rs.next())
            {
                // Reads the code by position; column 2 in the SELECT list is code.
                final String code = rs.getString(2);

                final Feature feature = new Feature(rs.getInt("id"), code, rs.getString("user_timestamp"), rs.getBoolean("rbr_enabled"),
                        rs.getString("rbr_timestamp"), rs.getString("description"), rs.getBoolean("user_enabled"));

                // If two rows share a code, the later row replaces the earlier one in the map.
                cache.put(code, feature);
            }
        }
        catch (SQLException | DatabaseException e)
        {
            LOG.error("Failed to retrieve feature names: " + e.getMessage());
        }

        logUserFeatures(cache);
        logRbrFeatures(cache);
    }

    private static void logUserFeatures(Map<String, Feature> cache)
    {
        // A feature that has both flags set is logged only by logRbrFeatures, so each code appears
        // at most once across the two log methods.
        cache.values().stream().filter(f -> f.isUserEnabled() && !f.isRbrEnabled()).forEach(f -> LOG.info("User Enabled Feature: " + f.getCode()));
    }

    private static void logRbrFeatures(Map<String, Feature> cache)
    {
        cache.values().stream().filter(f -> f.isRbrEnabled()).forEach(f -> LOG.info("RBR Enabled Feature: " + f.getCode()));
    }

    /**
     * Add new feature code to the table.
     *
     * @param featureCode to add
     * @throws FeatureException if the code is empty or the database fails
     */
    public static void addUserFeatureCode(final String featureCode) throws FeatureException
    {
        // Rejects null and empty codes before any database work is done.
        if (featureCode == null || featureCode.isEmpty()) throw new FeatureException("Empty Feature Code");

        final String description = getFeatureDescription(featureCode);
        final String sql = "INSERT INTO features (code, rbr_timestamp, user_enabled, description) values (?, ?, true, ?)";

        try (final Connection connection = getSession().getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, featureCode.toUpperCase(Locale.ROOT));
            // The rbr_timestamp is set to 0; rbr_enabled is not in the column list, so the row
            // gets that column's default value.
            statement.setInt(2, 0);
            statement.setString(3, description);

            final int updated = statement.executeUpdate();
            connection.commit();

            // When the row count is not 1 nothing is logged, and the map is not reloaded, so the
            // new code stays unseen by the query methods until the next load.
            if (updated == 1)
            {
                LOG.info("Added user feature code: " + featureCode.toUpperCase(Locale.ROOT));
            }
        }
        catch (SQLException | DatabaseException e)
        {
            LOG.error("Failed to save user feature code " + featureCode + " : " + e.getMessage());

            throw new FeatureException("Database error for " + featureCode, e);
        }
    }

    public static void addRbrFeatureCode(final Feature feature) throws FeatureException
    {
        // Only a feature with a non-empty code gets as far as the database.
        if (feature == null || feature.getCode().isEmpty()) throw new FeatureException("Empty Feature Code");

        final String description = getFeatureDescription(feature.getCode());
        final String sql = "INSERT INTO features (code, rbr_enabled, user_enabled, user_timestamp, description) values (?, true, false, ?, ?)";

        try (final Connection connection = getSession().getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, feature.getCode().toUpperCase(Locale.ROOT));
            // The user_timestamp is stored as the text "0" because the user has not changed the
            // setting yet.
            statement.setString(2, "0");
            statement.setString(3, description);

            final int updated = statement.executeUpdate();
            connection.commit();

            if (updated == 1)
            {
                LOG.info("Added RBR feature code: " + feature.getCode().toUpperCase(Locale.ROOT));

                // The reload makes hasFeatureCode find the new code at once, which the enabled
                // pass in the client depends on.
                loadCache();
            }
        }
        catch (SQLException | DatabaseException e)
        {
            LOG.error("Failed to save RBR feature code " + feature.getCode() + " : " + e.getMessage());

            throw new FeatureException("Database error for " + feature.getCode(), e);
        }
    }

    public static void removeRbrFeatureCode(final Feature feature) throws FeatureException
    {
        if (feature == null || feature.getCode().isEmpty()) throw new FeatureException("Empty Feature Code");

        // Deletes by upper-cased code whatever the row's flags are.
        final String sql = "DELETE FROM features WHERE code=?";

        try (final Connection connection = getSession().getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, feature.getCode().toUpperCase(Locale.ROOT));

            final int updated = statement.executeUpdate();
            connection.commit();

            // The map is not reloaded here, so hasFeatureCode still reports the removed code until
            // the next load.
            if (updated == 1)
            {
                LOG.info("Removed feature code: " + feature.getCode().toUpperCase(Locale.ROOT));
            }
        }
        catch (SQLException | DatabaseException e)
        {
            LOG.error("Failed to remove feature code " + feature.getCode() + " : " + e.getMessage());

            throw new FeatureException("Database error for " + feature.getCode(), e);
        }
    }

    public static void updateRBRFeatureCode(final Feature feature) throws FeatureException
    {
        if (feature == null || feature.getCode().isEmpty()) throw new FeatureException("Empty Feature Code");

        // Sets the rbr flag, clears the user flag and stamps rbr_timestamp with SQLite's local
        // current time; the map is not reloaded, so isRbrEnabled keeps returning false for this
        // code until the next load.
        final String sql = "UPDATE features SET rbr_Timestamp = datetime('now','localtime'), rbr_enabled = true, user_enabled=false WHERE code = ?";

        try (final Connection connection = getSession().getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, feature.getCode().toUpperCase(Locale.ROOT));

            final int updated = statement.executeUpdate();
            connection.commit();

            if (updated == 1)
            {
                LOG.info("Added feature code: " + feature.getCode().toUpperCase(Locale.ROOT));
            }
        }
        catch (SQLException | DatabaseException e)
        {
            LOG.error("Failed to save feature code " + feature.getCode() + " : " + e.getMessage());

            throw new FeatureException("Database error for " + feature.getCode(), e);
        }
    }

    public static void updateUserFeatureCode(final Feature feature) throws FeatureException
    {
        if (feature == null || feature.getCode().isEmpty()) throw new FeatureException("Empty Feature Code");

        // Writes the caller's user flag along with a fresh local timestamp and leaves the rbr flag
        // untouched.
        final String sql = "UPDATE features SET user_Timestamp = datetime('now','localtime'), user_enabled = ? WHERE code = ?";

        try (final Connection connection = getSession().getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql))
        {
            // The value comes from the Feature passed in, so a caller toggles a feature by calling
            // setUserEnabled on it and then passing it here.
            statement.setBoolean(1, feature.isUserEnabled());
            statement.setString(2, feature.getCode().toUpperCase(Locale.ROOT));

            final int updated = statement.executeUpdate();
            connection.commit();

            if (updated == 1)
            {
                LOG.info("Updated feature code: " + feature.getCode().toUpperCase(Locale.ROOT) + ", isUserEnabled=" + feature.isUserEnabled());
            }
        }
        catch (SQLException | DatabaseException e)
        {
            LOG.error("Failed to save feature code " + feature.getCode() + " : " + e.getMessage());

            throw new FeatureException("Database error for " + feature.getCode(), e);
        }
    }

    public static void updateFeatureCodeDescription(final String featureCode) throws FeatureException
    {
        if (featureCode == null || featureCode.isEmpty()) throw new FeatureException("Empty Feature Code");

        // Fetches a new description for the code and writes it over the stored one.
        final String description = getFeatureDescription(featureCode);
        final String sql = "UPDATE features SET description = ? WHERE code = ?";

        try (final Connection connection = getSession().getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, description);
            statement.setString(2, featureCode.toUpperCase(Locale.ROOT));

            final int updated = statement.executeUpdate();
            connection.commit();

            // A code with no row updates 0 rows, which is logged as an error but does not throw.
            if (updated == 1)
            {
                LOG.info("Updated user feature code: " + featureCode.toUpperCase(Locale.ROOT));
            }
            else
            {
                LOG.error("An error has occurred updating user code: " + featureCode.toUpperCase(Locale.ROOT));
            }

        }
        catch (SQLException | DatabaseException e)
        {
            LOG.error("Failed to update feature code " + featureCode + " : " + e.getMessage());

            throw new FeatureException("Database error for " + featureCode, e);
        }
    }

    public static boolean isUserEnabled(String featureCode)
    {
        // Unlike hasFeatureCode and isRbrEnabled, an empty code returns false here before any map
        // lookup.
        if (StringUtils.isNullOrEmpty(featureCode)) return false;

        if (cache.containsKey(featureCode.toUpperCase(Locale.ROOT)) && cache.get(featureCode.toUpperCase(Locale.ROOT)).isUserEnabled()) return true;

        return false;
    }

    public static List<String> getEnabledFeaturesString()
    {
        // Returns the codes of cached features with at least one flag set.
        return cache.values().stream().filter(f -> f.isRbrEnabled() || f.isUserEnabled()).map(Feature::getCode).collect(Collectors.toList());
    }

    public static List<Feature> getEnabledFeatures()
    {
        // Returns every cached feature whatever its flags; the list is new, but its elements are
        // the same objects as in the map, so a setter call on one changes the cached entry.
        return new ArrayList<>(cache.values());
    }

    public static List<Feature> getUserModifiableFeatures()
    {
        // Returns only features whose rbr flag is off, since an rbr-enabled feature is governed by
        // the service.
        return cache.values().stream().filter(f -> !f.isRbrEnabled()).collect(Collectors.toList());
    }

    public static String getFeatureDescription(final String code)
    {
        // The description comes from the Features lookup for the code, not from the table.
        return Features.findFeature(code).getDescription();
    }
}
