/*
 * Names the two pressure channels a regime can use and converts each one to and from its integer
 * index, logger text and UI text. Text lookups ignore case, since both maps are keyed by
 * lowercased text and filled once at class initialization.
 */
package com.jalrivio.ruskin.data.schedule.regimes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum RegimesChannel
{
    ABSOLUTE("absolute", "Absolute pressure (measured)", 0),
    SEA("seapressure", "Sea pressure (derived)", 1);

    private static final Map<String, RegimesChannel> loggerTextToRegimeChannel = new HashMap<>();
    private static final Map<String, RegimesChannel> uiTextToRegimeChannel = new HashMap<>();

    static
    {
        // Locale.ENGLISH keeps keys independent of the default locale, matching the lowercasing in
        // getChannel(String).
        for (RegimesChannel c : values())
        {
            loggerTextToRegimeChannel.put(c.loggerText.toLowerCase(Locale.ENGLISH), c);
            uiTextToRegimeChannel.put(c.uiText.toLowerCase(Locale.ENGLISH), c);
        }
    }

    public static RegimesChannel getChannel(int index)
    {
        for (RegimesChannel condition : values())
        {
            if (condition.getIndex() == index)
            {
                return condition;
            }
        }
        return null;
    }

    public static RegimesChannel getChannel(final String testText)
    {
        final String text = testText.toLowerCase(Locale.ENGLISH);
        // Logger text wins over UI text; "SeaPressure" becomes "seapressure" and finds SEA. Null
        // input throws NullPointerException at toLowerCase; unmatched text gives null.
        return loggerTextToRegimeChannel.getOrDefault(text, uiTextToRegimeChannel.getOrDefault(text, null));
    }

    private final String loggerText;
    private final String uiText;
    private final int index;

    RegimesChannel(String loggerText, String uiText, int index)
    {
        this.loggerText = loggerText;
        this.uiText = uiText;
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public String getLoggerText()
    {
        return loggerText;
    }

    public String getUIText()
    {
        return uiText;
    }
}
