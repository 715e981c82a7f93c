/*
 * Decides whether a feature is on and manages user-entered feature codes, as static methods over
 * FeatureDao. isEnabled checks the stored all-features code first. It then checks the feature's
 * developer and factory flags against RuntimeOptions, and finally the stored code for that
 * feature. Adding a user code first validates it against the Features enum and the stored codes,
 * then passes it to FeatureDao.
 */
package com.jalrivio.ruskin.feature;

import com.jalrivio.ruskin.common.RuntimeOptions;

import java.util.List;

import org.apache.log4j.Logger;

public class FeatureService {
    /**
     * Storing this code turns on every feature through isEnabled. Features.isValidCode also
     * accepts it, although no Features constant carries it.
     */
    public static final String ALL_FEATURES = "RBR_NJORD";
    private static final Logger LOG = Logger.getLogger(FeatureService.class);

    /**
     * checks against {@link #ALL_FEATURES}, developer status, factory status, and the db.
     * 
     * @param feature A value from the {@link Features} enum
     * @return True when enabled and false otherwise.
     */
    public static boolean isEnabled(Features feature) {
        if(FeatureDao.hasFeatureCode(ALL_FEATURES)) {
            return true;
        }
        // The checks short-circuit in order, so FeatureDao.isEnabled is queried only when neither
        // runtime mode grants the feature.
        if(isDeveloperEnabled(feature) || isFactoryEnabled(feature) || FeatureDao.isEnabled(feature.getFeatureCode())) {
            return true;
        }
        return false;
    }
    
    public static void addUserFeatureCode(String code) throws FeatureException {
        validateFeatureCode(code);
        FeatureDao.addUserFeatureCode(code);
    }

    public static void reloadCache() {
        FeatureDao.loadCache();
    }
    
    private static boolean isDeveloperEnabled(Features feature) {
        if(RuntimeOptions.isDeveloper() && feature.isDeveloperEnabled()) {
            return true;
        }
        return false;
    }

    private static boolean isFactoryEnabled(Features feature) {
        if(RuntimeOptions.isFactory() && feature.isFactoryEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Rejects codes unknown to Features and codes already stored, so adding a duplicate throws
     * instead of reaching FeatureDao.
     */
    private static void validateFeatureCode(String code) throws FeatureException {
        if(!Features.isValidCode(code)) {
            throw new FeatureException(String.format("'%s' is not a valid Feature Code", code));
        }
        if(FeatureDao.hasFeatureCode(code)) {
            throw new FeatureException(String.format("'%s' is already enabled", code));
        }
    }

    public static List<String> getEnabledFeaturesString() {
        return FeatureDao.getEnabledFeaturesString();
    }

    public static List<Feature> getEnabledFeatures() {
        return FeatureDao.getEnabledFeatures();
    }

    public static List<Feature> getUserModifiableFeatures() {
        // Set when any description is filled in, so the cache is reloaded once after the loop
        // rather than once per feature.
        boolean refreshCache = false;
        for (Feature f : FeatureDao.getUserModifiableFeatures()) {
            // fill in missing descriptions in the database
            if(f.getDescription() == null || f.getDescription().equals("")) {
                try {
                    FeatureDao.updateFeatureCodeDescription(f.getCode());
                    refreshCache = true;
                } catch (FeatureException e) {
                    // A failed update is logged and skipped, so that feature is still returned
                    // with its empty description.
                    LOG.error("Failed to update feature code " + f.getCode() + " : " + e.getMessage());
                }
            }
        }
        
        if (refreshCache) {
            reloadCache();
        }

        // Fetched again so the list reflects any descriptions written above.
        return FeatureDao.getUserModifiableFeatures();
    }

}
