/*
 * One up or down cast inside a profile, whose edits are bounded by the profile and by its sibling
 * cast. Each adjust method clips the requested shift to the profile's bounds, applies it through
 * Region, then keeps the two casts from overlapping. getSibling reaches the other cast through the
 * profile, so the profile must be set before any adjust or swap call.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

public class CastRegion extends Region {

	public static final String CAST_TYPE_UP = "UP";
	public static final String CAST_TYPE_DOWN = "DOWN";

	/**
	 * Sticky means left starts first and its end reaches to within one tick of right's start or
	 * past it, e.g. 0..9 and 10..20 are sticky since 9 + 1 >= 10.
	 */
	private static boolean areCastsStickyInOrder(CastRegion left, CastRegion right) {
		return (left != null && right != null) && (left.getEnd() + 1 >= right.getStart())
				&& (left.getStart() < right.getStart());
	}

	private ProfileRegion profile = null;

	private String castType = "";
	private int profileId = -1;
	private boolean swapped = false;

	public CastRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.CAST);
	}

	@Override
	public void adjustLeft(long value) {
		CastRegion adjacentCast = getSibling();
		boolean leftSibling = hasStickyLeftSibling();

		long adjustValue = value;
		// A start moved before the profile's start is pulled back to it, e.g. start 100, profile
		// start 90, value -20 becomes -10.
		if (getProfile() != null && getProfile().getStart() > getStart() + value) {
			adjustValue = getProfile().getStart() - getStart();
		}

		super.adjustLeft(adjustValue);

		boolean rightSibling = hasStickyLeftSibling();
		// A null sibling is never sticky, so adjacentCast is non-null here; both casts get the
		// shared edge, which is at least one tick past the sibling's start.
		if (leftSibling || rightSibling) {
			long start = Math.max(getStart(), adjacentCast.getStart() + 1);
			adjacentCast.setEnd(start);
			setStart(start);
		}
	}

	@Override
	public void adjustRight(long value) {
		CastRegion adjacentCast = getSibling();
		boolean leftSibling = hasStickyRightSibling();

		long adjustedValue = value;
		if (getProfile() != null && getProfile().getEnd() < getEnd() + value) {
			adjustedValue = getProfile().getEnd() - getEnd();
		}
		super.adjustRight(adjustedValue);

		boolean rightSibling = hasStickyRightSibling();
		// The shared edge is capped one tick before the sibling's end and written to both casts.
		if (leftSibling || rightSibling) {
			long end = Math.min(adjacentCast.getEnd() - 1, getEnd());
			adjacentCast.setStart(end);
			setEnd(end);
		}
	}

	@Override
	public void adjustTime(long value) {
		final CastRegion adjacentRegion = getSibling();

		long realValue = value;
		// Keeps the cast inside the profile, e.g. end 50, profile end 60, value 15 becomes 10.
		if (realValue > 0 && getEnd() + value > getProfile().getEnd()) {
			realValue = getProfile().getEnd() - getEnd();
		}

		if (realValue < 0 && getStart() + value < getProfile().getStart()) {
			realValue = getProfile().getStart() - getStart();
		}

		// With a sibling, the limit is recomputed from the requested value and replaces the
		// profile clip: a move toward a sibling on the left stops at its end, and a move toward
		// one on the right stops at its start.
		if (adjacentRegion != null) {
			final boolean siblingLeftOf = getStart() > adjacentRegion.getStart();
			if (siblingLeftOf && value < 0) {
				realValue = Math.max(value, adjacentRegion.getEnd() - getStart());
			} else if (!siblingLeftOf && value > 0) {
				realValue = Math.min(value, adjacentRegion.getStart() - getEnd());
			}
		}

		super.adjustTime(realValue);
	}

	public final String getCastType() {
		return this.castType == null ? "" : this.castType;
	}

	public final ProfileRegion getProfile() {
		return this.profile;
	}

	public final int getProfileId() {
		return this.profileId;
	}

	public final CastRegion getSibling() {
		return isUpCast() ? getProfile().getDownCast() : getProfile().getUpCast();
	}

	private boolean hasStickyLeftSibling() {
		return areCastsStickyInOrder(getSibling(), this);
	}

	private boolean hasStickyRightSibling() {
		return areCastsStickyInOrder(this, getSibling());
	}

	private boolean isCastTypeDown() {
		return getCastType().contains(CAST_TYPE_DOWN);
	}

	private boolean isCastTypeUp() {
		return getCastType().contains(CAST_TYPE_UP);
	}

	public final boolean isDownCast() {
		if ((getProfile() != null && getProfile().getDownCast() == this) || isCastTypeDown()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isParental() {
		return false;
	}

	public final boolean isSwapped() {
		return swapped;
	}

	public final boolean isUpCast() {
		if ((getProfile() != null && getProfile().getUpCast() == this) || isCastTypeUp()) {
			return true;
		}

		return false;
	}

	public final void setCastType(String value) {
		this.castType = value == null ? "" : value;
	}

	public final void setProfile(ProfileRegion value) {
		this.profile = value;
	}

	public final void setProfileId(int value) {
		this.profileId = value;
	}

	public final void setSwapped(boolean value) {
		this.swapped = value;
	}

	/**
	 * Exchanges the profile's up and down slots, rewrites both type strings to match and marks
	 * only this cast swapped.
	 */
	public final void swapWithSibling() {
		final CastRegion sibling = getSibling();
		String self = CAST_TYPE_DOWN;
		String other = CAST_TYPE_UP;
		if (isUpCast()) {
			getProfile().setDownCast(this);
			getProfile().setUpCast(sibling);
		} else {
			getProfile().setUpCast(this);
			getProfile().setDownCast(sibling);

			self = CAST_TYPE_UP;
			other = CAST_TYPE_DOWN;
		}

		setCastType(self);

		if (sibling != null) {
			sibling.setCastType(other);
		}

		setSwapped(true);
	}
}
