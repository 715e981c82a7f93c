/*
 * A plain region tagged as a comment; its name and description carry the text, and it adds no
 * state of its own.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

public class CommentRegion extends Region {

	public CommentRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.COMMENT);
	}

}
