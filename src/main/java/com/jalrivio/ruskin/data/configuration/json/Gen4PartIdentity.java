package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.arena.ArenaItem;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.PartSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.PartTemplate;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Checks that the part a Gen4 logger is configured as agrees between the
 * Salesforce record of the instrument, Arena and the product configuration.
 * <p>
 * The Arena part number, the part revision and the marketing part number are
 * compared across the identities that hold them. A disagreement refuses the
 * configuration; in developer mode it is reported as a warning instead and the
 * configuration continues.
 */
public final class Gen4PartIdentity {

    /** Looks up an item in Arena by its part number. */
    @FunctionalInterface
    public interface ArenaItemLookup {
        ArenaItem find(String partNumber) throws IOException;
    }

    /** One identity of the part and the value it holds for a compared field. */
    public record Side(String name, String value) {}

    /** A span of characters within one field value, by start offset and length. */
    public record Segment(int start, int length) {}

    /**
     * One respect in which the identities disagree, or one way in which they
     * could not be asked at all: an access failure is reported as a note
     * rather than swallowed.
     */
    public record Discrepancy(String identity, List<Side> sides, String note) {

        /**
         * A note has no identity and no sides, which is what marks it as a note rather than a
         * comparison.
         */
        static Discrepancy note(String note) {
            return new Discrepancy(null, List.of(), note);
        }

        public boolean isComparison() {
            return note == null;
        }

        /** The discrepancy written as the sentence a technician reads. */
        String sentence() {
            if (!isComparison())
                return note;
            // Each side becomes "name has value", with an empty value shown as "none", e.g. "Part
            // revision: the Salesforce record has B, Arena has none."
            return String.format("%s: %s.", identity,
                sides.stream()
                    .map(side -> String.format("%s has %s", side.name(), side.value().isEmpty() ? NONE : side.value()))
                    .collect(Collectors.joining(", ")));
        }
    }

    /** Whether the check applies to the logger: only to those newer than Gen 3. */
    public static boolean appliesTo(InstrumentDescription logger) {
        // A null logger or an unknown firmware type is treated as not Gen4, so the check is
        // skipped.
        FirmwareType firmware = logger == null ? null : logger.getFirmwareType();
        return firmware != null && firmware.isNewerThanGen3();
    }

    /**
     * Ways in which the identities in which the part exists disagree, in the
     * words the technician reads, or an empty list if they agree.
     *
     * @param sfInstrument    the Salesforce record of the logger
     * @param configuration   the product configuration
     * @param arena           the lookup that asks Arena
     */
    public static List<String> findDiscrepancies(
        SFInstrument sfInstrument,
        BomConfiguration configuration,
        ArenaItemLookup arena) {

        return findDisagreements(sfInstrument, configuration, arena).stream()
            .map(Discrepancy::sentence)
            .toList();
    }

    /**
     * The discrepancies between the identities of the part, as data. A
     * discrepancy carries every identity that was compared in it, so a row
     * reads `Arena has 2.5, the product configuration has 4`.
     */
    public static List<Discrepancy> findDisagreements(
        SFInstrument sfInstrument,
        BomConfiguration configuration,
        ArenaItemLookup arena) {

        List<Discrepancy> discrepancies = new ArrayList<>();
        // Without a Salesforce record nothing can be compared, so this single note is the whole
        // result.
        if (sfInstrument == null) {
            discrepancies.add(Discrepancy.note("The instrument has no Salesforce record."));
            return discrepancies;
        }

        // Only the schema 2 form carries a part object; any other configuration is treated as
        // declaring no part.
        PartSchema2 partObject = configuration instanceof BomConfigurationSchema2 schema2
            ? schema2.getPartObject() : null;
        PartTemplate partTemplate = partObject == null ? null : partObject.getPart();
        if (partTemplate == null)
            discrepancies.add(Discrepancy.note("The product configuration does not declare the part the instrument is built as."));

        // Arena is asked for the number recorded in Salesforce when there is one, otherwise the
        // number the configuration declares; with neither, Arena is not asked and shows as having
        // nothing.
        String partNumber = !trim(sfInstrument.getRecordedArenaPartNumber()).isEmpty()
            ? trim(sfInstrument.getRecordedArenaPartNumber())
            : partTemplate == null ? "" : trim(partTemplate.getNumber());
        ArenaItem arenaItem = null;
        boolean arenaReachable = true;
        if (!partNumber.isEmpty()) {
            try {
                arenaItem = arena.find(partNumber);
            } catch (IOException e) {
                // When Arena cannot be reached it is left out of the comparison, so its absence is
                // reported once as a note rather than as a missing value in every field.
                arenaReachable = false;
                discrepancies.add(Discrepancy.note(String.format(
                    "Arena could not be asked for part %s (%s).", partNumber, e.getMessage())));
            }
        }

        List<Side> arenaPartNumber = new ArrayList<>();
        List<Side> revision = new ArrayList<>();
        List<Side> marketingPartNumber = new ArrayList<>();

        arenaPartNumber.add(new Side("the Salesforce record", trim(sfInstrument.getRecordedArenaPartNumber())));
        revision.add(new Side("the Salesforce record", trim(sfInstrument.getPartNumberRevision())));
        marketingPartNumber.add(new Side("the Salesforce record", trim(sfInstrument.getPartNumber())));

        if (arenaReachable) {
            // A reachable Arena that has no such item still counts as a side with empty values,
            // which makes the comparison report it as absent.
            arenaPartNumber.add(new Side("Arena", arenaItem == null ? "" : trim(arenaItem.number())));
            revision.add(new Side("Arena", arenaItem == null ? "" : trim(arenaItem.revision())));
        }
        // Arena and the configuration join the marketing comparison only when they hold a value,
        // as not every part has a marketing number.
        if (arenaItem != null && !trim(arenaItem.marketingPartNumber()).isEmpty())
            marketingPartNumber.add(new Side("Arena", trim(arenaItem.marketingPartNumber())));

        if (partTemplate != null) {
            arenaPartNumber.add(new Side("the product configuration", trim(partTemplate.getNumber())));
            revision.add(new Side("the product configuration", trim(partTemplate.getRevision())));
        }
        if (partObject != null && !trim(partObject.getMarketingPartNumber()).isEmpty())
            marketingPartNumber.add(new Side("the product configuration", trim(partObject.getMarketingPartNumber())));

        compare(discrepancies, ARENA_PART_NUMBER, arenaPartNumber);
        compare(discrepancies, PART_REVISION, revision);
        compare(discrepancies, MARKETING_PART_NUMBER, marketingPartNumber);

        return discrepancies;
    }

    /**
     * Refuses a configuration whose part does not agree with the Salesforce
     * record and with Arena -- or, in developer mode, reports the disagreement
     * as a warning and does not refuse. Does nothing for the test serial
     * number and for development kits.
     */
    public static void verify(
        InstrumentDescription logger,
        SFInstrument sfInstrument,
        BomConfiguration configuration) {

        verify(logger, sfInstrument, configuration, ArenaManager::getItem);
    }

    /** Same as above, asking Arena through the given lookup. */
    public static void verify(
        InstrumentDescription logger,
        SFInstrument sfInstrument,
        BomConfiguration configuration,
        ArenaItemLookup arena) {

        verify(logger, sfInstrument, configuration, arena, RuntimeOptions.isDeveloper(),
               problem -> UserNotification.warn(DEVELOPER_WARNING_TITLE, problem));
    }

    static void verify(
        InstrumentDescription logger,
        SFInstrument sfInstrument,
        BomConfiguration configuration,
        ArenaItemLookup arena,
        boolean developerMode,
        Consumer<Gen4PartIdentityException> developerWarning) {

        // The test serial number and a configuration marked as a development kit are never
        // checked, with or without a Salesforce record.
        if (TEST_SERIAL.equals(logger.getSerialID())
            || configuration != null && configuration.isDevelopmentKit())
            return; // Gen 4 loggers that need no permanent part number

        // A development kit with a Salesforce record is not checked.
        if (sfInstrument != null && logger.isDevelopmentKit())
            return;

        List<Discrepancy> discrepancies = findDisagreements(sfInstrument, configuration, arena);
        if (discrepancies.isEmpty())
            return;

        String listing = discrepancies.stream()
            .map(Discrepancy::sentence)
            .collect(Collectors.joining("\n"));
        // INTRODUCTION holds the single %s for the serial number, so the arguments are the serial
        // number followed by the listing.
        String message = String.format(INTRODUCTION + "\n\n%s\n\n" +
            "Correct the Salesforce record, the Arena item or the product configuration, then configure the instrument again.",
            logger.getSerialID(), listing);
        // In developer mode the same exception is built but only passed to the warning, and the
        // configuration goes on.
        if (developerMode) {
            developerWarning.accept(new Gen4PartIdentityException(
                String.format(DEVELOPER_INTRODUCTION, logger.getSerialID()), discrepancies, message));
            return;
        }
        throw new Gen4PartIdentityException(
            String.format(INTRODUCTION, logger.getSerialID()), discrepancies, message);
    }

    /**
     * Every span of the field value that is missing from at least one of the
     * other non-empty values, without duplicates and ordered by offset.
     *
     * @param field   the value whose spans are returned
     * @param others  the values it is compared with
     */
    public static List<Segment> segmentsInDispute(String field, List<String> others) {

        // Empty values are skipped, so a missing identity does not mark the whole field as
        // disputed.
        return others.stream()
            .filter(other -> !other.isEmpty())
            .flatMap(other -> segmentsNotIn(field, other).stream())
            .distinct()
            .sorted(Comparator.comparingInt(Segment::start))
            .toList();
    }

    /**
     * The non-empty dash-separated segments of the field that the other value
     * does not contain, each segment of the other matching at most once.
     */
    static List<Segment> segmentsNotIn(String field, String other) {

        // The limit -1 keeps empty trailing segments, so offsets stay aligned with the text;
        // removing a matched segment means a repeated segment must appear as often in the other
        // value.
        List<String> unmatched = new ArrayList<>(Arrays.asList(other.split("-", -1)));
        List<Segment> absent = new ArrayList<>();
        int offset = 0;
        for (String segment : field.split("-", -1)) {
            if (!unmatched.remove(segment) && !segment.isEmpty())
                absent.add(new Segment(offset, segment.length()));
            // The +1 steps over the dash, e.g. in "AB-12-C" the segments start at 0, 3 and 6.
            offset += segment.length() + 1;
        }
        return absent;
    }

    private static void compare(List<Discrepancy> discrepancies, String identity, List<Side> sides) {

        if (sides.size() < 2)
            return; // a single identity has nothing to be compared with

        // A discrepancy is reported when any side is empty, even if the sides with values all
        // agree.
        boolean absent = sides.stream().anyMatch(side -> side.value().isEmpty());
        boolean conflict = sides.stream().map(Side::value).distinct().count() > 1;
        if (absent || conflict)
            discrepancies.add(new Discrepancy(identity, List.copyOf(sides), null));
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    static final String ARENA_PART_NUMBER = "Arena part number";

    static final String PART_REVISION = "Part revision";

    static final String MARKETING_PART_NUMBER = "Marketing part number";

    static final String SALESFORCE_RECORD = "the Salesforce record";

    static final String ARENA = "Arena";

    static final String PRODUCT_CONFIGURATION = "the product configuration";

    static final String INTRODUCTION = "The Salesforce record for instrument %s "
        + "does not agree with Arena and the product configuration on the part it is built as:";

    static final String DEVELOPER_INTRODUCTION = "In developer mode the configuration "
        + "continues, but the Salesforce record for instrument %s does not agree with "
        + "Arena and the product configuration on the part it is built as:";

    static final String DEVELOPER_WARNING_TITLE = "Part identity (developer mode)";

    private static final String NONE = "none";

    private static final String TEST_SERIAL = "999999";

    private Gen4PartIdentity() {
    }
}
