/*
 * A profile region that owns up to one up cast and one down cast and keeps them inside its own
 * span. Edge moves are clamped so the profile cannot shrink past its casts. A cast whose edge
 * matches the moved edge moves along with it, and any cast left sticking out is trimmed
 * afterwards. Whole-profile shifts move both casts by the same amount.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

public class ProfileRegion extends Region {

	private CastRegion downCast = null;
	private CastRegion upCast = null;

	public ProfileRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.PROFILE);
	}

	private void adjustCastTime(long value, CastRegion cast) {
		if (cast != null) {
			cast.setStart(cast.getStart() + value);
			cast.setEnd(cast.getEnd() + value);
		}
	}

	/**
	 * Trims a cast to lie within the profile; a null cast is ignored.
	 */
	private void adjustChild(CastRegion cast) {
		if (cast == null) {
			return;
		}

		if (cast.getStart() < getStart()) {
			cast.setStart(getStart());
		}

		if (cast.getEnd() > getEnd()) {
			cast.setEnd(getEnd());
		}
	}

	private void adjustChildren() {
		adjustChild(getUpCast());
		adjustChild(getDownCast());
	}

	@Override
	public void adjustLeft(long value) {
		// The start may go no further right than one tick before the earliest cast end, e.g. start
		// 0 with casts ending at 40 and 55 cuts a value of 50 to 39.
		long maxValue = getMaximumAdjustLeftValue();

		long adjustedValue = value;
		if (getStart() + value > maxValue) {
			adjustedValue = maxValue - getStart();
		}

		// Found before the profile moves, since afterwards the starts no longer match; when both
		// casts share the edge only the up cast is returned.
		final Region sticky = getStickyLeftEdgeCast();

		super.adjustLeft(adjustedValue);
		if (sticky != null) {
			sticky.adjustLeft(adjustedValue);
		}

		adjustChildren();
	}

	@Override
	public void adjustRight(long value) {
		// Mirror of adjustLeft: the end may not go left of one tick after the latest cast start.
		long minValue = getMinimumAdjustRightValue();

		long adjustedValue = value;
		if (getEnd() + value < minValue) {
			adjustedValue = minValue - getEnd();
		}

		final Region sticky = getStickyRightEdgeCast();

		super.adjustRight(adjustedValue);
		if (sticky != null) {
			sticky.adjustRight(adjustedValue);
		}

		adjustChildren();
	}

	@Override
	public void adjustTime(long value) {
		super.adjustTime(value);

		adjustCastTime(value, getUpCast());
		adjustCastTime(value, getDownCast());
	}

	public final CastRegion getDownCast() {
		return this.downCast;
	}

	private long getMaximumAdjustLeftValue() {
		Region up = getUpCast();
		Region down = getDownCast();

		// Without a cast, the limit falls back to one tick inside the profile's own end.
		long upEnd = up == null ? getEnd() - 1 : up.getEnd() - 1;
		long downEnd = down == null ? getEnd() - 1 : down.getEnd() - 1;

		return Math.min(upEnd, downEnd);
	}

	private long getMinimumAdjustRightValue() {
		Region up = getUpCast();
		Region down = getDownCast();

		long upStart = up == null ? getStart() + 1 : up.getStart() + 1;
		long downStart = down == null ? getStart() + 1 : down.getStart() + 1;

		return Math.max(upStart, downStart);
	}

	private CastRegion getStickyLeftEdgeCast() {
		if (hasStickyLeftEdge(getUpCast())) {
			return getUpCast();
		} else if (hasStickyLeftEdge(getDownCast())) {
			return getDownCast();
		}

		return null;
	}

	private CastRegion getStickyRightEdgeCast() {
		if (hasStickyRightEdge(getUpCast())) {
			return getUpCast();
		} else if (hasStickyRightEdge(getDownCast())) {
			return getDownCast();
		}

		return null;
	}

	public final CastRegion getUpCast() {
		return this.upCast;
	}

	private boolean hasStickyLeftEdge(CastRegion cast) {
		return cast != null && cast.getStart() == getStart();
	}

	private boolean hasStickyRightEdge(CastRegion cast) {
		return cast != null && cast.getEnd() == getEnd();
	}

	public final void setDownCast(CastRegion value) {
		this.downCast = value;
	}

	public final void setUpCast(CastRegion value) {
		this.upCast = value;
	}

	public final void swapCasts() {
		final CastRegion upCast = getUpCast();
		final CastRegion downCast = getDownCast();
		setUpCast(downCast);
		setDownCast(upCast);
	}
}
