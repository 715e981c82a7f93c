package com.jalrivio.ruskin.data.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void timeStringUsesTheCalendarYearAtTheYearEnd() {
        // 2024-12-30T00:00:00Z falls in week 1 of the week-based year 2025.
        assertEquals("2024-12-30 00:00:00", StringUtils.getTimeString(1735516800000L));
    }

    @Test
    void repeatedSeparatorsAreSkipped() {
        // The doubled underscore must give neither an empty word nor an extra space.
        assertEquals("Foo Bar", StringUtils.toTitleCasingName("foo__bar"));
        assertEquals("fooBar", StringUtils.toCamelCase("foo__bar"));
    }
}
