/*
 * Maps a channel to fluorescence certificate settings by sensor wavelength: title, reference
 * standard, reference solution name, and an optional range override and note. get tests each
 * constant's wavelength against the channel and returns a profile only when exactly one matches.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public enum FdomCertificateProfile {

    QSE_365_450(
            "fDOM",
            365,
            null,
            ReferenceStandardEquipment.THERMO_FISHER_SCIENTIFIC_QUININE,
            "Quinine Solution",
            null
    ),
    QSE_310_520(
            "fDOM (310/520nm)",
            520,
            null,
            ReferenceStandardEquipment.THERMO_FISHER_SCIENTIFIC_QUININE,
            "Quinine Solution",
            null
    ),
    QSE_310_390(
            "fDOM (310/390nm)",
            390,
            5000F,
            ReferenceStandardEquipment.MILLIPORE_SIGMA_SODIUM_SALICYLATE,
            "Sodium Salicylate Solution",
            "Sodium Salicylate is scaled to Quinine Sulphate Equivalents fluorescence with a scale factor of 13. The scale factor is determined experimentally at RBR."
    ),
    TRPE_275_350(
            "fDOM (275nm)",
            275,
            null,
            ReferenceStandardEquipment.MILLIPORE_SIGMA_TRYPTOPHAN,
            "Tryptophan Solution",
            null
    );

    /**
     * Zero matches and several matches both give an empty result, so a channel that reports two
     * profile wavelengths gets no profile rather than the first one found.
     */
    public static Optional<FdomCertificateProfile> get(final L2RuskinChannel channel) {

        final List<FdomCertificateProfile> matches = new ArrayList<>();

        for (final FdomCertificateProfile profile : FdomCertificateProfile.values()) {
            if (channel.isSensorWavelength(profile.wavelength)) {
                matches.add(profile);
            }
        }

        return matches.size() == 1 ? Optional.of(matches.get(0)) : Optional.empty();
    }

    private final String title;
    /**
     * Used only by get for matching; no getter exposes it.
     */
    private final int wavelength;
    /**
     * Null unless the profile sets an override, and only QSE_310_390 does; getRangeOverride wraps
     * it in an Optional.
     */
    private final Float rangeOverride;
    private final ReferenceStandardEquipment standard;
    private final String referenceType;
    /**
     * Null in every profile except QSE_310_390; getNote exposes it as an Optional.
     */
    private final String note;

    private FdomCertificateProfile(final String title, final int wavelength,
            final Float rangeOverride,
            final ReferenceStandardEquipment standard, final String referenceType,
            final String note) {
        this.title = title;
        this.wavelength = wavelength;
        this.rangeOverride = rangeOverride;
        this.standard = standard;
        this.referenceType = referenceType;
        this.note = note;
    }

    public String getTitle() {
        return title;
    }

    public Optional<Float> getRangeOverride() {
        return Optional.ofNullable(rangeOverride);
    }

    public ReferenceStandardEquipment getStandard() {
        return standard;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public Optional<String> getNote() {
        return Optional.ofNullable(note);
    }
}
