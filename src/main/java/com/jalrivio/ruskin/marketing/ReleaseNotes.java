package com.jalrivio.ruskin.marketing;

/**
 * Chooses which bundled release notes file the intro page shows.
 */
public final class ReleaseNotes {

	final static String CUSTOMER_FILE_NAME = "notes_2_0.html";
    final static String INTERNAL_FILE_NAME = "notes_internal.html";

	private ReleaseNotes() {
        // Don't permit utility class to be instantiated
    }
	
	/**
	 * @return the current release notes file based on role
	 */
	public static String getFileName(final boolean inFactoryMode) {
        //If in factory support mode then show internal version release notes
        return (inFactoryMode) ?  ReleaseNotes.INTERNAL_FILE_NAME : ReleaseNotes.CUSTOMER_FILE_NAME;
	}
	

}
