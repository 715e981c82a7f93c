package com.jalrivio.ruskin.data.logger2.deployment;

/**
 * Enum that describes the version number for L2 deployments.
 * 
 *
 */
public enum DeploymentVersion
{
    V_1_0_0("1.0.0"),

    /**
     * Uses the no-argument constructor, so its components are 0.0.0.
     */
    UNKNOWN;

    /*
     * Current deployment Version
     */
    public static final DeploymentVersion CURRENTVERSION = DeploymentVersion.V_1_0_0;

    /**
     * Given a string that matches the M.m.r format, will return the
     * corresponding DeploymentVersion enum
     * 
     * @param version
     *            string of type M.m.r where M,m,r are ints
     * @return DeploymentVersion containing the given version or Unknown otherwise
     * @throws NumberFormatException - version is not of the correct format(M.m.r)
     */
    public static DeploymentVersion getDBVersion(String version)
    {
        String[] parts = version.split("\\.");
        if (parts.length != 3)
        {
            throw new NumberFormatException ("Version is not of the correct format(M.m.r)");
        }
        Integer major = Integer.parseInt(parts[0]);
        Integer minor = Integer.parseInt(parts[1]);
        Integer rev = Integer.parseInt(parts[2]);

        // Check each version to find one that matches. If the version does not
        // match any known versions return unknown
        for (DeploymentVersion db : DeploymentVersion.values())
        {

            if (db.getMajor().equals(major) && db.getMinor().equals(minor) && db.getRevision().equals(rev))
            {
                return db;
            }
        }
        return DeploymentVersion.UNKNOWN;

    }

    private Integer major;
    private Integer minor;
    private Integer rev;

    /*
     * Used only to handle the UNKNOWN case; all components are zero
     */
    private DeploymentVersion ()
    {
    	this.major = 0;
        this.minor = 0;
        this.rev = 0;
    }
    
    /*
     *  Number components for schema version
     */
    private DeploymentVersion(String version)
    {
        String[] parts = version.split("\\.");
        if (parts.length != 3)
        {
            throw new NumberFormatException ("Version is not of the correct format(M.m.r)");
        }
        this.major = Integer.parseInt(parts[0]);
        this.minor = Integer.parseInt(parts[1]);
        this.rev = Integer.parseInt(parts[2]);
    }

    /*
     * Return true if the DeploymentVersion is the same as this instance
     */
    public Boolean equals(DeploymentVersion version)
    {
        if (major.equals (version.getMajor ()) && minor.equals (version.getMinor ()) && rev.equals (version.getRevision ()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /*
     * Returns the current version specified in the class
     */
    public DeploymentVersion getCurrentVersion ()
    {
        return CURRENTVERSION;
    }

    /*
     * Return the major component of the version
     */
    public Integer getMajor()
    {
        return major;
    }

    /*
     * Return the minor component of the version
     */
    public Integer getMinor()
    {
        return minor;
    }

    // Return the revision component of the version
    public Integer getRevision()
    {
        return rev;
    }

    /*
     * Return true if this instance is an earlier version than the given
     * version. Returns False if both versions are identical
     */
    public Boolean isEarlierVersion(DeploymentVersion version)
    {
        if (major < version.getMajor())
        {
            return true;
        }
        if ((major.equals (version.getMajor())) && (minor < version.getMinor()))
        {
            return true;
        }
        if ((major.equals (version.getMajor())) && (minor.equals (version.getMinor())) && (rev < version.getRevision()))
        {
            return true;
        }

        return false;
    }

    /*
     * Returns a string representation of the version
     */
    public String toString()
    {
        return major + "." + minor + "." + rev;
    }
}
