/*
 * Models a time-span annotation: an id, a start and end, a title and description, a type, a flag
 * set and a sorted set of child annotations, plus GPS and calibration values. Permission checks
 * combine the type's own permissions with the per-instance flags. Whenever the type changes, the
 * type's defaults are copied into those flags. Most setters first work out whether the value
 * really changed, then clear TEMPORARY and set DIRTY. adjustTo handles interactive moves: it
 * clamps to bounds, then shifts a fixed-width span or passes the work to the sticky or rigid child
 * handling, which may adjust children recursively.
 */
package com.jalrivio.ruskin.data.model.annotation;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jfree.data.Range;

/**
 * Ordered by start, then end, then type, then id, then identity hash, so distinct instances never
 * compare as 0.
 */
public class Annotation
implements Comparable<Annotation>
{

	/**
	 * Names the annotation's properties; no method in this class refers to it.
	 */
	public static enum Property
	{
		ID,
		START,
		END ,
		FLAGS,
		VISIBLE,
		EDITABLE,
		MOVEABLE,
		RESIZEABLE,
		DIRTY,
		ANNOTATION_TYPE,
		TITLE,
		DESCRIPTION,
		CHILDREN,
		MARKERS,
		PARENT,
		LATITUDE,
		LONGITUDE,
		SOURCE,
	}

	/**
	 * Localized text from Messages. It is the initial source name and also replaces a null name in
	 * setCalibrationReferenceSourceName.
	 */
	public static final String DEFAULT_CALIBRATION_REFERENCE_NAME
		= Messages.Annotation_DEFAULT_CALIBRATION_REFERENCE_NAME;

	/**
	 * -1 means no id has been assigned yet. The constructors mark such annotations temporary, and
	 * equals never matches them with another instance.
	 */
	private volatile int id = -1;
	private volatile long start = -1;
	private volatile long end = -1;

	private volatile String title  = "";
	private volatile String description = "";

	// Values used in annotations for location support. May not be used in all types
	private volatile double latitude = 0;
	private volatile double longitude = 0;
	/**
	 * Only printed by toString for GPS and CELL_GPS types.
	 */
	private volatile String source = "";
	// Calibration values used by calibration annotations
	private volatile double calibrationReferenceValue = 0.0d;
	private volatile String calibrationReferenceUnit = "";
	/**
	 * Defaults for calibration annotations: 100 plateau samples and channel 1.
	 */
	private volatile int calibrationPlateauSampleSize = 100;
	private volatile int calibrationChannelIndex = 1;
	/**
	 * -1 means no reference source; hasCalibrationReference needs a value above 0.
	 */
	private volatile int calibrationReferenceSourceID = -1;
	private volatile String calibrationReferenceSourceName = Annotation.DEFAULT_CALIBRATION_REFERENCE_NAME;
	/**
	 * Reported by getParentId only while no parent object is set.
	 */
	private volatile int parentId = 0;
	private volatile boolean isCollapsed = false;


	private Annotation parent = null;
	private AnnotationType  annotationType = null;
	/**
	 * Kept ordered by compareTo, which depends on each child's start and end. A child's range must
	 * therefore not change while it sits in the set; see updateChildAnnotationPosition.
	 */
	private final NavigableSet<Annotation> children = new TreeSet<>();
	/**
	 * Starting flags. setFlagsFromType, run from the constructor, overwrites MOVEABLE, RESIZEABLE,
	 * EDITABLE and DELETEABLE from the type, so VISIBLE is the one default that survives as given.
	 */
	private final EnumSet<AnnotationFlag> flags =
		EnumSet.of(AnnotationFlag.VISIBLE,
		           AnnotationFlag.MOVEABLE,
		           AnnotationFlag.RESIZEABLE,
		           AnnotationFlag.EDITABLE,
		           AnnotationFlag.DELETEABLE);


	public Annotation(int id,
	                  long start,
	                  long end,
	                  String title,
	                  String description,
	                  AnnotationType type,
	                  int parentId,
	                  boolean isCollapsed) {
		this.id = id;
		this.start = start;
		this.end = end;
		this.title = title;
		this.description = description;
		this.isCollapsed = isCollapsed;
		// The parent id is stored before any parent object exists, so setParentId cannot throw
		// here. The type must be set before setTemporary, because setTemporary reads
		// annotationType.isTemporaryUntilEdited().
		setParentId(parentId);
		setAnnotationType(type);
		setTemporary(id == -1);
	}


	public Annotation(int id,
	                  long start,
	                  long end,
	                  String title,
	                  String description,
	                  String type,
	                  int parentId)
	{
		// The type name is upper-cased with the English locale, so lookup works whatever the case
		// of the input and whatever the default locale. Collapsed defaults to false.
		this(id,
		     start,
		     end,
		     title,
		     description,
		     AnnotationType.lookup(type.toUpperCase(Locale.ENGLISH)),
		     parentId,
		     false);
	}


	public Annotation(int id,
	                  long start,
	                  long end,
	                  String title,
	                  String description,
	                  String type,
	                  int parentId,
	                  boolean isCollapsed)
	{
		this(id,
		     start,
		     end,
		     title,
		     description,
		     AnnotationType.lookup(type.toUpperCase(Locale.ENGLISH)),
		     parentId,
		     isCollapsed);
	}


	/**
	 * Adds a child and makes this annotation its parent
	 * @param annotation The child annotation to be added
	 */
	public final void addChild(Annotation annotation)
	{
		// Both sides of the link are updated. The child is not removed from the children of any
		// earlier parent.
		this.children.add(annotation);
		annotation.setParent(this);
	}

	/**
	 * Moves the span without changing its width, taking the shift from the start when the start
	 * moved and otherwise from the end. Example: span 10..30 in bounds 0..100 with e=110 requested
	 * gives dx=80 and 90..110; the end is clamped to 100, and the start then becomes 80. If the
	 * width is larger than the bounds, the start is clamped too and the span shrinks.
	 */
	private void adjustFixedWidth(boolean movingLeft,long s,long e,Range bounds)
	{
		final long width = getEnd() - getStart();
		final long dx = movingLeft? s - this.getStart() : e - this.getEnd();
		long ns = getStart() + dx;
		long ne = ns + width;
		final long lowerBound = (long) bounds.getLowerBound();
		final long upperBound = (long) bounds.getUpperBound();
		if(ns < lowerBound) {
			ns = lowerBound;
			ne = ns + width;
		}
		if(ne > upperBound) {
			ne = upperBound;
			ns = ne - width;
			if(ns < lowerBound) {
				ns = lowerBound;
			}
		}
		// Skipping an unchanged range keeps setRange from touching the dirty and temporary flags.
		if(ns != getStart() || ne != getEnd()) {
			setRange(ns, ne);
		}
	}

	public final void adjustTo(double s, double e, Range bounds) {
		// Fractional positions are rounded to the nearest long before the long overload runs.
		adjustTo(Math.round(s),Math.round(e),bounds);
	}

	public final void adjustTo(long s, long e, Range bounds)
	{
		assert s >= 0;
		assert e >= s;
		// An edge counts as moving when the requested value differs from the current one. When
		// both edges differ, the request is treated as a drag of the whole span.
		final boolean movingLeft = s != getStart();
		final boolean movingRight = e != getEnd();
		final boolean movingAll = movingLeft && movingRight;
		if(!movingLeft && !movingRight) {
			return;
		}
		// Moveable but not resizeable means the width must be kept, so the resize and child logic
		// below is skipped.
		if(isMoveable() && !isResizeable()) {
			adjustFixedWidth(movingLeft,s,e,bounds);
			return;
		}
		// Length of the requested range, before clamping to the bounds
		final long length = e - s;
		s = (long) Math.max(s, bounds.getLowerBound());
		e = (long) Math.min(e, bounds.getUpperBound());

		// In a whole-span drag that hits a bound, the other edge is pushed to keep the requested
		// length. Example: bounds 0..100 and request -10..20 give length 30, s=0, and
		// e=min(30,100)=30.
		if(movingAll) {
			if(s <= bounds.getLowerBound()) {
				e = (long) Math.min(s + length, bounds.getUpperBound());
			} else if(e >= bounds.getUpperBound()) {
				s = (long) Math.max(e - length, bounds.getLowerBound());
			}
		}
		// annotationType must be non-null here. The type decides whether children follow the
		// parent's edges or limit them.
		if(annotationType.hasStickyChildren()) {
			adjustToStickyChildren(movingAll,movingLeft,movingRight,s,e);
		} else {
			adjustToRigidChildren(movingAll,s,e);
		}
	}

	/**
	 * Children are never moved. For a resize, the parent's new edges are widened so that each
	 * child still fits. Example: a child at 20..40 and a requested parent start of 25 pull s back
	 * to 20. In a whole-span move, any child touching or passing the new edges cancels the move.
	 */
	public final void adjustToRigidChildren(boolean movingAll, long s, long e)
	{
		for(Annotation child : children) {
			if(movingAll) {
				if(child.getEnd() >= e || child.getStart() <= s) {
					return; // Not enough space
				}
			}
			if(child.getEnd() >= e) {
				e = child.getEnd();
			}
			if(child.getStart() <= s) {
				s = child.getStart();
			}
		}
		long ds = s - getStart();
		// In a whole-span move, only the shift of the start decides whether the range is applied.
		long de = movingAll? ds : e - getEnd();
		if(ds != 0 || de != 0) {
			setRange(s, e);
		}
	}

	public final void adjustToStickyChildren(boolean movingAll, boolean movingLeft,  boolean movingRight, long s, long e)
	{
		// Children touching or beyond the current end are sticky on the right, and those at or
		// before the current start are sticky on the left. These are collected before setRange
		// because they are compared with the old edges.
		List<Annotation> stickyLeftChildren = new ArrayList<>();
		List<Annotation> stickyRightChildren = new ArrayList<>();
		for(Annotation child : children) {
			if(child.getEnd() >= getEnd()) {
				stickyRightChildren.add(child);
			}
			if(child.getStart() <= getStart()) {
				stickyLeftChildren.add(child);
			}
		}
		long ds = s - getStart();
		long de = movingAll? ds : e - getEnd();
		if(ds != 0 || de != 0) {
			setRange(s, e);
			// Each child is adjusted within the parent's new range. In a whole-span move every
			// child shifts by ds. In a left resize, only the starts of sticky-left children move;
			// in a right resize, only the ends of sticky-right children move. Example: parent
			// 10..50 with child 10..20, start dragged to 15, gives ds=5 and child.adjustTo(15, 20,
			// 15..50).
			for(Annotation child : children) {

				if(movingAll) {
					child.adjustTo(child.getStart() + ds, child.getEnd() + de, getRange());
				} else if(movingLeft && ds != 0 && stickyLeftChildren.contains(child)) {
					child.adjustTo(child.getStart() + ds, child.getEnd(), getRange());
				} else if(movingRight && de != 0 && stickyRightChildren.contains(child)) {
					child.adjustTo(child.getStart(), child.getEnd() + de, getRange());
				}
			}
		}
	}

	@Override
	public final int compareTo(Annotation o)
	{

		Objects.requireNonNull(o);
		// Returning 0 for equal objects first keeps the ordering consistent with equals.
		if(this.equals(o)) {
			return 0;
		}
		int v = 0;
		v = Double.compare(getStart(), o.getStart());
		if(v != 0) {
			return v;
		}
		v = Double.compare(getEnd(), o.getEnd());
		if(v != 0) {
			return v;
		}
		// Types that are priority-equivalent tie here, and the id then decides.
		v =  this.getAnnotationType().isPriorityEquivalent(o.getAnnotationType()) ?
		     0 :
		     Integer.compare(this.getAnnotationType().ordinal(), o.getAnnotationType().ordinal());
		if(v != 0) {
			return v;
		}

		v = Integer.compare(this.getId(), o.getId());
		if(v != 0) {
			return v;
		}
		// catch all. Ordering can be odd but MUST be consistent with equals.
		// i.e. for a != b, a.compare(b) =/= 0
		return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Annotation other = (Annotation) obj;
		if(id != -1 && other.id != -1) {
			return hashCode() == other.hashCode();
		} else {
			return false;
		}
	}


	/**
	 * @return the annotationType
	 */
	public final AnnotationType getAnnotationType()
	{
		return this.annotationType;
	}


	/**
	 * @return the calibrationReferenceSourceID
	 */
	public int getCalibrationReferenceSourceID()
	{
		return calibrationReferenceSourceID;
	}


	/**
	 * @return the calibrationReferenceSourceName
	 */
	public String getCalibrationReferenceSourceName()
	{
		return this.calibrationReferenceSourceName;
	}

	/**
	 * @return the calibrationReferenceUnit
	 */
	public String getCalibrationReferenceUnit()
	{
		return calibrationReferenceUnit;
	}

	/**
	 * @return the calibrationReferenceValue
	 */
	public double getCalibrationReferenceValue()
	{
		return calibrationReferenceValue;
	}

	/**
	 * @return the channelIndex
	 */
	public int getChannelIndex()
	{
		return this.calibrationChannelIndex;
	}


	/**
	 * @return the children
	 */
	public final NavigableSet<Annotation> getChildren()
	{
		// Returns a read-only view of the live set, so later changes to the children show through
		// it.
		return Collections.unmodifiableNavigableSet(
		           children == null ? new TreeSet<Annotation>() : children
		       );
	}


	/**
	 * @return the description
	 */
	public final String getDescription()
	{
		return this.description == null ? "" : this.description;
	}


	/**
	 * @return the end
	 */
	public final long getEnd()
	{
		return end;
	}

	/**
	 * @return a copy of the flags
	 */
	public final Set<AnnotationFlag> getFlags()
	{
		// A copy, so changing the returned set leaves this annotation's flags unchanged.
		return flags == null ? EnumSet.noneOf(AnnotationFlag.class) : EnumSet.copyOf(flags);
	}

	/**
	 * @return the id
	 */
	public final int getId()
	{
		return this.id;
	}


	/**
	 * @return the latitude
	 */
	public final double getLatitude()
	{
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public final double getLongitude()
	{
		return longitude;
	}

	public String getSource() {
		return source;
	}

	/**
	 * @return the parent
	 */
	public final Annotation getParent() {
		return parent;
	}

	/**
	 * Returns the parent ID. If the parent annotation is set, returns the parent Annotation ID.
	 * @return the parent ID
	 */
	public int getParentId() {

		// A set parent object takes precedence over the stored parentId.
		if (parent == null)
		{
			return parentId;
		}
		else {
			return parent.getId();
		}
	}


	/**
	 * @return the calibrationPlateauSampleSize
	 */
	public int getPlateauSize()
	{
		return this.calibrationPlateauSampleSize;
	}



	/**
	 * @return the pretty name of the annotationType
	 */
	public final String getPrettyType()
	{

		// The type's pretty name, upper-cased with the English locale.
		return getAnnotationType().toPrettyName().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * @return start-end date range
	 */
	public ComparableDateRange getRange() {
		return new ComparableDateRange(getStart(), getEnd());
	}


	/**
	 * @return the start
	 */
	public final long getStart()
	{
		return start;
	}


	/**
	 * @return The title text of the annotation
	 */
	public final String getTitle() {
		return this.title == null ? "" : this.title;
	}


	/**
	 * @return the annotationType
	 */
	public final String getType()
	{
		// Upper-cased with the English locale, matching the form the constructors pass to
		// AnnotationType.lookup.
		return getAnnotationType().toString().toUpperCase(Locale.ENGLISH);
	}

	public final boolean hasCalibrationChannel()
	{
		return isType(AnnotationType.CALIBRATION);
	}


	public final boolean hasCalibrationReference()
	{
		// A source id of 0 or below, including the default -1, counts as no reference.
		return getCalibrationReferenceSourceID() > 0;
	}


	public final boolean hasCalibrationReferenceValue()
	{
		return isType(AnnotationType.CALIBRATION_PLATEAU);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int hashCode()
	{
		// Mutable values such as the flags, range and children are part of the hash. Setting
		// DIRTY, for example, changes it.
		return Objects.hash(
		           id,
		           annotationType,
		           start,
		           end,
		           description,
		           annotationType,
		           flags.hashCode(),
		           source,
		           latitude,
		           longitude,
		           title,
		           children.hashCode());
	}

	/**
	 * @return true iff this is a GPS annotation
	 */
	public final boolean isGps()
	{
		return isType(AnnotationType.GPS);
	}


	public final boolean hasParent()
	{
		if (this.getParent() != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * @param other Another annotation
	 * @return True iff this annotation intersects the other
	 */
	public final boolean intersects(Annotation other)
	{
		// The test uses strict comparisons, so spans that only touch do not intersect: 0..10 and
		// 10..20 give false. Null gives false.
		return other != null &&  getStart() < other.getEnd() && other.getStart() < getEnd();
	}


	public boolean isCalibration()
	{
		return annotationType.isCalibration();
	}


	/**
	 * Returns true if this annotation can be collapsed
	 */
	public final boolean isCollapsible() {
		// A zero-length annotation is never collapsible, even when the flag is set.
		return this.getFlags().contains(AnnotationFlag.COLLAPSABLE) && (getStart() != getEnd());
	}


	/**
	 * @return The collapsed state for the annotation
	 */
	public final boolean isCollapsed()
	{

		return isCollapsed;
	}


	public final boolean isDeleteable() {
		// All three must hold: the type allows deletion, the instance flag allows it, and the
		// annotation is not already deleted.
		return getAnnotationType().hasDeletePermission()
		       &&
		       getFlags().contains(AnnotationFlag.DELETEABLE)
		       &&
		       !isDeleted();
	}


	public final boolean isDeleted() {
		return getFlags().contains(AnnotationFlag.DELETED);
	}


	public final boolean isDirty() {
		return getFlags().contains(AnnotationFlag.DIRTY);
	}

	public final boolean isEditable() {
		return
		    getAnnotationType().hasEditPermission()
		    &&
		    getFlags().contains(AnnotationFlag.EDITABLE)
		    &&
		    !isDeleted();
	}


	/**
	 * @return True if and only if this annotation should be exported
	 */
	public boolean isExportable()
	{
		return getAnnotationType().isExportable();
	}



	public boolean isInteractable()
	{

		return (isMoveable()||isResizeable());
	}

	public final boolean isMoveable() {
		// A collapsed annotation cannot be moved, even when the type and flag allow it.
		return
		    getAnnotationType().hasMovePermission()
		    &&
		    getFlags().contains(AnnotationFlag.MOVEABLE)
		    &&
		    !isDeleted() && !isCollapsed;
	}



	/**
	 * Returns true if this annotation is point-like.
	 * @return true iff getStart()==getEnd() || isCollapsed()
	 */
	public boolean isPointAnnotation() {
		// A collapsed annotation counts as point-like even when its span has length.
		return getStart()==getEnd() || isCollapsed();
	}


	/**
	 * Returns true if rhs has the "same" priority as this annotation. <br>
	 */
	public boolean isPriorityEquivalent(Annotation rhs)
	{
		return this.getAnnotationType().isPriorityEquivalent(rhs.getAnnotationType());
	}


	public final boolean isResizeable()
	{
		// As with moving, a collapsed or deleted annotation cannot be resized.
		return
		    getAnnotationType().hasResizePermission()
		    &&
		    getFlags().contains(AnnotationFlag.RESIZEABLE)
		    &&
		    !isDeleted()
		    &&
		    !isCollapsed;
	}


	public final boolean isTemporary()
	{
		return getFlags().contains(AnnotationFlag.TEMPORARY);
	}


	/**
	 * @return true iff the two annotations are of the same type
	 */
	public boolean isType(Annotation rhs)
	{
		return isType(rhs.getAnnotationType());
	}


	public final boolean isType(AnnotationType t)
	{
		return getAnnotationType().equals(t);
	}


	public final boolean isVisible()
	{
		return getFlags().contains(AnnotationFlag.VISIBLE) && !isDeleted();
	}


	/**
	 * Removes a child from the collection of children
	 * @param annotation The child annotation to be removed
	 */
	public final void removeChild(Annotation annotation)
	{
		// Clears the child's parent even when the child was not in this set.
		this.children.remove(annotation);
		annotation.setParent(null);
	}


	/**
	 * @return Returns true of the annotation type requires a calibration value
	 */
	public final boolean requiresCalibrationReference() {
		return isType(AnnotationType.CALIBRATION);
	}


	/**
	 * @param t the annotationType to set
	 */
	public final void setAnnotationType(AnnotationType t)
	{
		// Setting the same type again returns early, so flags changed on the instance are not
		// reset. Otherwise the new type's defaults overwrite the moveable, resizeable, editable,
		// deleteable and collapsable flags.
		if(this.annotationType == t) {
			return;
		}
		Objects.requireNonNull(t);
		this.annotationType = t;
		setFlagsFromType();
	}


	/**
	 * @param t the annotationType to set
	 */
	public final void setAnnotationType(String t)
	{
		setAnnotationType(
		    AnnotationType.lookup(t.toUpperCase(Locale.ENGLISH))
		);
	}


	/**
	* @param i the new channel index
	*/
	public final void setCalibrationChannelIndex(int i)
	{
		// This is the pattern most setters share. A real change clears TEMPORARY and sets DIRTY;
		// an equal value leaves both as they were. DIRTY is never cleared here. Example: setting 1
		// to 1 changes nothing, while setting 1 to 2 clears TEMPORARY and sets DIRTY.
		boolean dirty = Integer.compare(this.calibrationChannelIndex, i) != 0;
		this.calibrationChannelIndex = i;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}


	/**
	 * @param size The new number of samples to use for calculating the
	 * calibration plateau
	 */
	public final void setCalibrationPlateauSize(int size) {
		boolean dirty =
		    Integer.compare(this.calibrationPlateauSampleSize, size) != 0;
		this.calibrationPlateauSampleSize = size;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}


	/**
	 * @param refSourceID
	 */
	public final void setCalibrationReferenceSource(int refSourceID)
	{
		boolean dirty=
		    Integer.compare(this.calibrationReferenceSourceID, refSourceID) != 0;
		this.calibrationReferenceSourceID = refSourceID;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty()||dirty);
	}


	public void setCalibrationReferenceSourceName(String name)
	{
		// The change is checked against the name as passed, before null is replaced by the
		// default, so passing null always counts as a change.
		boolean dirty = !this.calibrationReferenceSourceName.equals(name);
		calibrationReferenceSourceName =
		    name == null ? DEFAULT_CALIBRATION_REFERENCE_NAME : name;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}


	/**
	 * @param value
	 */
	public final void setCalibrationReferenceForDisplay(double value, String unit)
	{
		// Unlike setCalibrationReferenceValue and setCalibrationReferenceUnit, this leaves the
		// dirty and temporary flags untouched.
		assert unit != null;
		this.calibrationReferenceValue = value;
		this.calibrationReferenceUnit = unit;
	}


	/**
	 * @param unit the calibrationReferenceUnit to set
	 */
	public final void setCalibrationReferenceUnit(String unit) {
		assert unit != null;
		boolean dirty = !unit.equals(this.calibrationReferenceUnit);
		this.calibrationReferenceUnit = unit;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}


	/**
	 * @param value
	 */
	public final void setCalibrationReferenceValue(double value)
	{
		boolean dirty = Double.compare(calibrationReferenceValue, value) != 0;
		this.calibrationReferenceValue = value;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}



	public final void setChildren(final NavigableSet<Annotation> set)
	{
		Objects.requireNonNull(set);
		Objects.requireNonNull(children);
		// An equal set changes nothing, and no parent links are touched.
		if(set.equals(children)) {
			return;
		}

		// Former children left out of the new set lose their parent before the set is replaced.
		children.forEach((c) -> {
			if(!set.contains(c)) {
				c.setParent(null);
			}
		});



		set.forEach((c) -> {
			c.setParent(this);
		});

		this.children.clear();
		this.children.addAll(set);
	}


	public final void setCollapsable(boolean b)
	{
		setFlag(AnnotationFlag.COLLAPSABLE, b);
	}


	/**
	 * Sets the annotation collapsed state - has precedence over default behavior
	 * of point annotations
	 * @param b
	 */
	public final void setCollapsed(boolean b)
	{
		// The XOR is true only when the state actually changes. This setter marks the annotation
		// dirty but does not clear TEMPORARY.
		boolean dirty = b ^ isCollapsed;
		isCollapsed = b;
		setDirty(isDirty() || dirty);
	}


	public final void setDeleteable(boolean b)
	{
		setFlag(AnnotationFlag.DELETEABLE, b);
	}

	public final void setDeleted(boolean b)
	{
		// The change is computed before the flag is written, since isDeleted reads the flag.
		boolean dirty = b ^ isDeleted();
		setFlag(AnnotationFlag.DELETED, b);
		setDirty(isDirty() || dirty);
	}



	public final void setDescription(String description)
	{
		// Null-aware comparison, so a switch between null and text counts as a change.
		boolean dirty = (description == null && this.description != null) ||
		                (description != null && !description.equals(this.description));
		this.description = description;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}


	public final void setDirty(boolean b)
	{
		setFlag(AnnotationFlag.DIRTY, b);
	}

	public final void setEditable(boolean b)
	{
		setFlag(AnnotationFlag.EDITABLE, b);
	}


	public final void setFlag(AnnotationFlag f, boolean b)
	{
		Objects.requireNonNull(f);
		if(b) {
			this.flags.add(f);
		} else {
			this.flags.remove(f);
		}
	}


	/**
	 * Copies the type's defaults into the per-instance flags; permission checks also consult the
	 * type itself.
	 */
	private void setFlagsFromType()
	{
		setMoveable(annotationType.isMoveable());
		setResizeable(annotationType.isResizable());
		setEditable(annotationType.isEditable());
		setDeleteable(annotationType.isDeleteable());
		setCollapsable(annotationType.isCollapsable());
	}


	/**
	 * @param id the id to set
	 */
	public final void setId(int id)
	{
		// -1 is accepted as the unassigned marker. Changing the id does not change TEMPORARY.
		if(id < -1) {
			throw new IllegalArgumentException(
			    String.format(
			        "Attempt to set id to illegal value [%s < -1]",
			        id));
		}
		this.id = id;
	}



	public final void setLatitude(double latitude)
	{
		boolean dirty = Double.compare(this.latitude, latitude) != 0;
		this.latitude = latitude;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}


	/**
	 * @param longitude the longitude to set
	 */
	public final void setLongitude(double longitude)
	{
		boolean dirty = Double.compare(this.longitude, longitude) != 0;
		this.longitude = longitude;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}

	public void setSource(String source) {
		// Compares against the current source before storing the new value.
		boolean dirty = !this.source.equals(source);
		this.source = source;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}

	public final void setMarkers(List<Marker> markers) {

	}



	public final void setMoveable(boolean b)
	{
		setFlag(AnnotationFlag.MOVEABLE,b);
	}

	/**
	 * @param parent the parent to set
	 */
	public final void setParent(Annotation parent)
	{
		// Sets only this field. addChild, removeChild and setChildren also keep the parent's
		// children set in step.
		this.parent = parent;
	}

	/**
	 * Sets the parent ID. If the parent annotation is set, this should match the
	 * parent annotation id. If the parent annotation is not set, this sets the
	 * parent Annotation ID.
	 * @param parentId
	 */
	public void setParentId(int parentId) {
		// While a parent object is set, the id must match it; otherwise only the stored id
		// changes.
		if (parent != null && parent.getId() != parentId) {
			throw new IllegalArgumentException("Cannot set the parent id"
					+ " when parent object is set");
		}
		this.parentId = parentId;
	}

	public final void setRange(long start, long end) {
		// These checks run only when assertions are enabled.
		assert start >= 0;
		assert end >= start;
		boolean dirty = (this.start != start) || (this.end != end);
		this.start = start;
		this.end = end;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}


	public final void setResizeable(boolean b) {
		setFlag(AnnotationFlag.RESIZEABLE,b);
	}



	public final void setTemporary(boolean b)
	{
		// Only types that are temporary until edited can carry the flag. For any other type,
		// passing true still leaves it cleared.
		setFlag(AnnotationFlag.TEMPORARY, b && annotationType.isTemporaryUntilEdited());
	}




	public final void setTitle(String title) {
		assert title != null;
		boolean dirty = !title.equals(this.title);
		this.title = title;
		setTemporary(isTemporary() && !dirty);
		setDirty(isDirty() || dirty);
	}


	public final void setVisible(boolean b)
	{
		setFlag(AnnotationFlag.VISIBLE, b);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Location details appear only for GPS and CELL_GPS annotations, with latitude and
		// longitude printed to two decimals.
		return String.format(
		               "Annotation: {id = %d, type = %s, start = %d, end = %d, title = \"%s\", description = \"%s\"%s, collapsed = %s}",
		               id,
		               annotationType,
		               start,
		               end,
		               title,
		               description,
		               annotationType.equals(AnnotationType.CELL_GPS) || annotationType.equals(AnnotationType.GPS) ?
		               String.format(", source = \"%s\", latitude = %.2f, longitude = %.2f",
		                             source,
		                             latitude,
		                             longitude) : "",
		               isCollapsed
		           );
	}

	public final void updateChildAnnotationPosition(Annotation child,
	        double newPixelStart,
	        double newPixelEnd,
	        Range xAxisRange)
	{
		// The child is taken out first because its place in the TreeSet depends on its start and
		// end, which adjustTo may change. It is re-added only if it was a member, so an annotation
		// that was not a child is never put into this set.
		final boolean removed = this.children.remove(child);
		child.adjustTo(newPixelStart, newPixelEnd,xAxisRange);
		if(removed) {
			this.children.add(child);
		}

	}

	/**
	 * Returns true of this annotation overlaps some annotation in the provided set. Note that overlap is defined in terms
	 * of start and end not children.
	 * @param annotations
	 * @return
	 */
	public boolean overlapsAny(NavigableSet<Annotation> annotations) {
		final ComparableDateRange r = new ComparableDateRange( getStart(),getEnd() );
		// The annotation itself, matched by equals, is skipped, so a set that contains it does not
		// count as overlapping.
		return annotations.stream().anyMatch(a -> !a.equals(this)&&r.overlaps(a.getRange()));
	}
}
