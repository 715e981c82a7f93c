package com.jalrivio.ruskin.data.database;

/**
 * One translation entry for the translation database: a key, its text in one language, and, for a
 * key being added, the plugin and page it belongs to. The language column (such as translation_en)
 * is given for reading only; the writer is told the language of a whole list.
 */
public class TranslationHelper {

    private final String key;
    private final String value;
    /**
     * 0 when the entry only updates an existing key.
     */
    private final int pluginId;
    /**
     * Also 0 when the entry only updates an existing key.
     */
    private final int pageId;

    /**
     * A new key with its text, for the given plugin and page.
     *
     * @param key the key
     * @param value the text of the key in that language
     * @param language the language column, such as translation_en
     * @param pluginId the plugin the key belongs to
     * @param pageId the page the key belongs to
     */
    public TranslationHelper(String key, String value, String language, int pluginId, int pageId) {
        // The language argument is not kept, so nothing in this object can report it.
        this.key = key;
        this.value = value;
        this.pluginId = pluginId;
        this.pageId = pageId;
    }

    /**
     * The text of an existing key in one language.
     *
     * @param language the language column, such as translation_fr
     * @param key the key
     * @param value the text of the key in that language
     */
    public TranslationHelper(String language, String key, String value) {
        // Language comes first here but third in the other constructor. Both are Strings, so a
        // call with them swapped still compiles.
        this(key, value, language, 0, 0);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getPluginId() {
        return pluginId;
    }

    public int getPageId() {
        return pageId;
    }
}
