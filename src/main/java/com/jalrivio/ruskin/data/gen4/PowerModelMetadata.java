package com.jalrivio.ruskin.data.gen4;

/**
 * Metadata element in JSON power model definition.
 *
 */
public class PowerModelMetadata {

	/** Version of the mapping format / schema */
	private String schemaVersion;

	/** Date the power model was released. */
	private String releaseDate;

	/**
	 * No-argument constructor, as required by Jackson.
	 */
	public PowerModelMetadata() {
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param schemaVersion Version of the power model schema.
	 * @param releaseDate The release date of the model.  
	 */
	public PowerModelMetadata(String schemaVersion, String releaseDate) {
		// Both values are kept as the strings given, with no parsing or checking.
		this.schemaVersion = schemaVersion;
		this.releaseDate = releaseDate;
	}

	/**
	 * Return Version of the mapping format.
	 * 
	 * @return The schema version.
	 */
	public String getSchemaVersion() {
		return schemaVersion;
	}

	/**
	 * Set version of the mapping format.
	 * 
	 * @param schemaVersion The schema version.
	 */
	public void setSchemaVersion(String schemaVersion) {
		// Jackson fills this field through this setter when it uses the no-argument constructor.
		this.schemaVersion = schemaVersion;
	}

	/**
	 * Return power model release date.
	 * 
	 * @return The release date.
	 */
	public String getReleaseDate() {
		return releaseDate;
	}

	/**
	 * Set the plain power model release date.
	 * 
	 * @param releaseDate The release date.
	 */
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}
	
	@Override
	public String toString() {
		// Either value shows as "null" when it is unset.
		return String.format("PowerModelMetadata [schemaVersion=%s, releaseDate=%s]", schemaVersion, releaseDate);
	}
}
