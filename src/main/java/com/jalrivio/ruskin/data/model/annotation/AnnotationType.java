package com.jalrivio.ruskin.data.model.annotation;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.feature.Features;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Model for annotation types.
 */
public enum AnnotationType {
    /** Type for exclusions. */
    EXCLUSION,

    /** Type for profiles */
    PROFILE,

    /** Type for increasing pressure profiles. */
    DOWNCAST,

    /** Type for decreasing pressure profiles. */
    UPCAST,

    /** Type for atmosphere segments. */
    ATMOSPHERE,

    /** Type for cell gps locations. */
    CELL_GPS,

    /** Type for gps locations. */
    GPS,

    /** Type for calibrations. */
    CALIBRATION,

    /** Type for calibration plateaus */
    CALIBRATION_PLATEAU,

    /** Type for comments. */
    COMMENT,

    CAL,
    PLATEAU,

    PAROS_PLATEAU,

    DEADWEIGHT_PROGRAM,
    PCAL_DEEP_WARM,
    PCAL_DEEP_COLD,

    /** Mensor calibration types */
    MENSOR_PROGRAM,
    MENSOR_CONTROL,
    MENSOR_STABLE,
    MENSOR_PIPE_OFF,
    MENSOR_PATM,

    KWCONTROL,
    KWSTABLE,

    TCAL_STABLE,

    /** For corrected/uncorrected files */
    CORRECTED,
    UNCORRECTED;

    /** All annotation types that represent cast profiles. */
    private static final EnumSet<AnnotationType> castTypes = EnumSet.of(UPCAST, DOWNCAST);

    /** A convenience to hold all GPS-related annotations. */
    private static final EnumSet<AnnotationType> gpsTypes = EnumSet.of(GPS, CELL_GPS);

    /** All annotation types that can be moved. */
    private static final EnumSet<AnnotationType> moveableTypes = EnumSet.of(
        EXCLUSION,
        PROFILE,
        UPCAST,
        DOWNCAST,
        COMMENT,
        GPS,
        ATMOSPHERE,
        CAL,
        CALIBRATION,
        CALIBRATION_PLATEAU,
        DEADWEIGHT_PROGRAM,
        PCAL_DEEP_WARM,
        PCAL_DEEP_COLD
    );

    /** All annotation types that can be resized. */
    private static final EnumSet<AnnotationType> resizableTypes = EnumSet.of(
        EXCLUSION,
        PROFILE,
        UPCAST,
        DOWNCAST,
        COMMENT,
        GPS,
        ATMOSPHERE,
        CAL,
        CALIBRATION,
        DEADWEIGHT_PROGRAM,
        PCAL_DEEP_WARM,
        PCAL_DEEP_COLD
    );

    /** These types have parents and do not exist on their own without them. */
    private static final EnumSet<AnnotationType> childTypes = EnumSet.of(
        UPCAST,
        DOWNCAST,
        PLATEAU,
        MENSOR_CONTROL,
        MENSOR_STABLE,
        CALIBRATION_PLATEAU
    );

    /** Annotation types that are always visible; all others are shown only in factory or developer mode. */
    private static final EnumSet<AnnotationType> alwaysVisibleTypes = EnumSet.of(
        EXCLUSION,
        PROFILE,
        UPCAST,
        DOWNCAST,
        COMMENT,
        GPS,
        ATMOSPHERE,
        CELL_GPS,
        CALIBRATION,
        CALIBRATION_PLATEAU
    );

    /** All annotation types that are considered part of the calibration group. */
    private static final EnumSet<AnnotationType> calibrationTypes = EnumSet.of(
        CAL,
        CALIBRATION_PLATEAU,
        PLATEAU,
        MENSOR_PROGRAM,
        MENSOR_CONTROL,
        MENSOR_STABLE,
        MENSOR_PATM,
        MENSOR_PIPE_OFF,
        TCAL_STABLE,
        DEADWEIGHT_PROGRAM,
        PCAL_DEEP_WARM,
        PCAL_DEEP_COLD,
        KWCONTROL,
        KWSTABLE
    );

    /** These types can be deleted on their own within the application. */
    private static final EnumSet<AnnotationType> deleteableTypes = EnumSet.of(
        EXCLUSION,
        PROFILE,
        UPCAST,
        DOWNCAST,
        COMMENT,
        GPS,
        ATMOSPHERE,
        CALIBRATION,
        CALIBRATION_PLATEAU,
        DEADWEIGHT_PROGRAM,
        MENSOR_PROGRAM,
        MENSOR_CONTROL,
        MENSOR_PATM,
        MENSOR_PIPE_OFF,
        MENSOR_STABLE,
        PCAL_DEEP_WARM,
        PCAL_DEEP_COLD,
        KWCONTROL,
        KWSTABLE,
        PAROS_PLATEAU
    );

    /** These types can be edited. */
    private static final EnumSet<AnnotationType> editableTypes = EnumSet.of(
        EXCLUSION,
        PROFILE,
        UPCAST,
        DOWNCAST,
        COMMENT,
        GPS,
        ATMOSPHERE,
        CALIBRATION,
        CALIBRATION_PLATEAU
    );

    /** These annotation types are all mapped to one another. */
    private static final Map<AnnotationType, EnumSet<AnnotationType>> profilingTypes = new HashMap<>();

    /** These types are temporary until they are edited. */
    private static final EnumSet<AnnotationType> temporaryUntilEditedTypes = EnumSet.of(
        EXCLUSION,
        COMMENT,
        GPS
    );

    /** All types that don't allow for overlapping. */
    private static final EnumSet<AnnotationType> noOverlapTypes = EnumSet.of(
        EXCLUSION,
        ATMOSPHERE,
        PROFILE,
        GPS,
        DEADWEIGHT_PROGRAM,
        PCAL_DEEP_WARM,
        PCAL_DEEP_COLD
    );

    /**
     * All types that have children that always sticky with both parents. Currently only profiles have this property.
     * When moving profiles, this indicates the profile's down and upcast children will also move with it.
     */
    private static final EnumSet<AnnotationType> hasStickyChildrenTypes = EnumSet.of(
        PROFILE
    );

    /** The annotation types here can be collapsed to simplify the annotation canvas. */
    private static final EnumSet<AnnotationType> collapsableTypes = EnumSet.of(
        EXCLUSION,
        ATMOSPHERE,
        DOWNCAST,
        UPCAST
    );

    static {
        // Profile, upcast and downcast all map to the same profiling set.
        EnumSet<AnnotationType> profileSet = EnumSet.of(PROFILE, UPCAST, DOWNCAST);
        // All three keys share one set instance. Mutating the set through one key changes it for
        // the other two.
        profilingTypes.put(PROFILE, profileSet);
        profilingTypes.put(UPCAST, profileSet);
        profilingTypes.put(DOWNCAST, profileSet);
    }

    /**
     * Lookup a given type by string transform and pattern match. The fuzzy matching is purely superficial - case is
     * ignored, and spaces, underscores and hyphens are removed.
     *
     * @param request The type to look for
     * @return The type found matching the request
     */
    public static AnnotationType lookup(final String request) {
        // This assertion runs only with assertions enabled. Without it, a null request fails on
        // the next line with a NullPointerException instead.
        assert request != null;

        // Strip request and uppercase (to account for "Calibration Plateau" requests vs "CALIBRATION_PLATEAU" original).
        String req = request.toUpperCase(Locale.ROOT).replaceAll("[ _-]", "");

        // See if req is mapped to a type
        for (AnnotationType type : AnnotationType.values()) {
            // The separators are removed from constant names too, so "Calibration Plateau",
            // "calibration-plateau" and "CALIBRATION_PLATEAU" all reduce to CALIBRATIONPLATEAU.
            // Any new constant whose stripped name equals an existing one would be unreachable,
            // because the first match in declaration order wins.
            String s = type.name().replaceAll("[ _-]", "");
            if (req.equals(s)) {
                return type;
            }
        }

        // An unknown or empty request is an error, never a null result.
        throw new IllegalArgumentException(String.format("Invalid annotation type requested: %s", request));
    }

    /** Object-level cache of this annotation's camel case form. */
    private final String camelCase = StringUtils.toCamelCase(this.name());
    
    /**
     * @return true if this annotation type can overlap with other annotations, and false otherwise
     */
    public boolean canOverlap() {
        // Types outside the no-overlap set, including every type added later, may overlap by
        // default.
        return !noOverlapTypes.contains(this);
    }

    /**
     * @return all annotations of this type from the given set.
     */
    public final List<Annotation> filter(final Collection<Annotation> set) {
        List<Annotation> annotations = new ArrayList<Annotation>();

        // A null collection gives an empty, mutable list rather than null, so callers can always
        // iterate or add to the result.
        if (set == null) {
            return annotations.stream().collect(Collectors.toList());
        }

        // The search recurses into the children of every annotation, matching or not, so nested
        // annotations are found at any depth. Results come in depth-first order, with each parent
        // before its descendants.
        for (Annotation annotation : set) {
            if (this.equals(annotation.getAnnotationType())) {
                annotations.add(annotation);
            }

            // A null child collection is allowed here because the recursive call returns an empty
            // list for null input.
            annotations.addAll(filter(annotation.getChildren()));
        }

        return annotations;
    }

    /**
     * @return the total count of annotations mapped to this type for the given set.
     */
    public final long getAnnotationCount(final Set<Annotation> set) {
        // The count includes nested children at every depth, not just the top-level members of the
        // set.
        return filter(set).size();
    }

    /** @return The set of all collapsable annotation types */
    public static Set<AnnotationType> getCollapsableTypes() {
        // This returns the same set instance that isCollapsable reads. It ignores the feature
        // flag.
        return collapsableTypes;
    }
    
    /** @return a stream over all Annotation Types */
    public static Stream<AnnotationType> stream() {
        return Stream.of(values());
    }
    
    /** @return the string stored in the database when creating a new annotation of this type. */
    public String getDatabaseType() {
        // UPCAST and DOWNCAST are both stored as "CAST", so the database value alone cannot tell
        // the two directions apart. Every other type is stored under its constant name.
        return castTypes.contains(this) ? "CAST" : this.name().toUpperCase(Locale.ENGLISH);
    }

    /**
     * @return true if the permission for calibration is granted, and false otherwise.
     */
    private boolean hasCalibrationPermission() {
        return true;
    }

    /**
     * @return true if the user has permission to delete annotations of this type, false otherwise.
     */
    public boolean hasDeletePermission() {
        return hasCalibrationPermission();
    }

    /**
     * @return true if the user has permission to edit annotations of this type, false otherwise.
     */
    public boolean hasEditPermission() {
        return hasCalibrationPermission();
    }

    /**
     * @return true if the user has permission to move annotations of this type, false otherwise.
     */
    public boolean hasMovePermission() {
        return hasCalibrationPermission();
    }

    /**
     * @return true if the user has permission to resize annotations of this type, false otherwise.
     */
    public boolean hasResizePermission() {
        return hasCalibrationPermission();
    }

    /** @return true if these annotations have sticky children, false otherwise. */
    public boolean hasStickyChildren() {
        // Only PROFILE has sticky children. Moving a profile also carries its cast children.
        return hasStickyChildrenTypes.contains(this);
    }

    /**
     * @return true if the given type is part of the calibration group.
     */
    public boolean isCalibration() {
        return calibrationTypes.contains(this);
    }

    /**
     * @return true if this type is collapsable, and the flag to allow for the collapsing of annotations is enabled, and
     *         false otherwise
     */
    public boolean isCollapsable() {
        // Both conditions are required: a type in the collapsable set still reports false while
        // the feature flag is off.
        if (Features.ANNOTATION_COLLAPSING.isEnabled() && collapsableTypes.contains(this)) {
            return true;
        }

        return false;
    }

    public boolean isDeleteable() {
        return deleteableTypes.contains(this);
    }

    /** @return true if the given type can be edited, and false otherwise. */
    public boolean isEditable() {
        return editableTypes.contains(this);
    }

    public boolean isExportable() {
        // Only profiles and comments are exported.
        return this == PROFILE || this == COMMENT;
    }

    /** @return true if the given type can be moved, and false otherwise. */
    public boolean isMoveable() {
        return moveableTypes.contains(this);
    }

    /**
     * @param other The other type to compare with
     * @return True if this type and the other type are equivalent in priority, false otherwise
     */
    public final boolean isPriorityEquivalent(final AnnotationType other) {
        // CALIBRATION and CALIBRATION_PLATEAU are never priority equivalent, not even to
        // themselves, because the calibration check is ANDed after the identity test. Every other
        // pair is equivalent only when identical, both casts, or both GPS kinds.
        return (this == other
                    || (castTypes.contains(this) && castTypes.contains(other))
                    || (gpsTypes.contains(this) && gpsTypes.contains(other)))
                && isCalibrationPriorityEquivalent(other);
    }

    /** @return true if the given type is a profiling type, and false otherwise. */
    public boolean isProfiling() {
        // Only PROFILE, UPCAST and DOWNCAST have entries, so those three are the only profiling
        // types.
        return profilingTypes.containsKey(this);
    }

    /** @return true if the given type can be resized, and false otherwise. */
    public boolean isResizable() {
        return resizableTypes.contains(this);
    }

    /** @return true if the given type of annotation can exist on its own, and is root compatible; false otherwise. */
    public boolean isRoot() {
        // The root types are exactly those not in the child set, so adding a constant makes it a
        // root unless it is also added there.
        return !childTypes.contains(this);
    }

    /** @return true if the annotation matching the given type is temporary, and false otherwise. */
    public boolean isTemporaryUntilEdited() {
        // Only EXCLUSION, COMMENT and GPS are temporary until edited.
        return temporaryUntilEditedTypes.contains(this);
    }

    /** @return true if the given annotation type is visible by default, and false otherwise. */
    public boolean isVisible() {
        // In factory or developer mode every type is visible. Otherwise only the always-visible
        // set is shown.
        return alwaysVisibleTypes.contains(this) || RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper();
    }

    /**
      * @return the title case name of this type
      */
    public final String toPrettyName() {
        // Some types are shown under a different name than their own
        switch (this) {
            // GPS and CELL_GPS share the same display name, so they cannot be told apart in the UI
            // by name alone.
            case GPS:
            case CELL_GPS:
                return "Location";
            case CALIBRATION_PLATEAU:
                // CALIBRATION_PLATEAU is displayed with PLATEAU's title, so the two types appear
                // under the same name.
                return StringUtils.toTitleCasingName(PLATEAU.name());
            default:
                return StringUtils.toTitleCasingName(name());
        }
    }

    @Override
    public final String toString() {
        // Code needing the exact constant name, such as lookup or storage, should use name()
        // rather than this value.
        return camelCase;
    }

    /**
     * Two types are not calibration priority equivalent only when both of them are calibration or calibration
     * plateau types.
     *
     * @param other The other type to compare with
     * @return True if this type and the other type are equivalent calibration types, false otherwise
     */
    private boolean isCalibrationPriorityEquivalent(final AnnotationType other) {
        // False only when both sides are CALIBRATION or CALIBRATION_PLATEAU. A calibration paired
        // with any other type passes here and is then decided by the caller's type checks.
        return (this != CALIBRATION && this != CALIBRATION_PLATEAU)
            || (other != CALIBRATION && other != CALIBRATION_PLATEAU);
    }
}
