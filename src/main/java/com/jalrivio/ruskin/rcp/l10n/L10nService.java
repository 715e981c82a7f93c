/*
 * Reads, escapes, exports and merges Java properties files that hold UI translations, one per
 * language. loadAllProperties scans two OSGi bundles and yields a language-to-Properties map,
 * which exportMissingTranslations takes to write the keys that some language lacks.
 * importTranslations works on files directly: it parses an import file, merges its lines into a
 * target file in key order, and rewrites the target. The merge uses a set of line helpers:
 * extractKey, separatorIndex, normalizeLine and the find/replace/insert routines.
 */
package com.jalrivio.ruskin.rcp.l10n;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
public final class L10nService {

    /**
     * Lowercase hex, four digits wide, so one UTF-16 unit gives one six-character escape.
     */
    private static final String UNICODE_FORMAT = "\\u%04x";

    private L10nService() {
    }

    public static String escapeNonAscii(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length() * 2);
        int i = 0;
        while (i < input.length()) {
            int cp = input.codePointAt(i);
            if (cp < 128) {
                sb.append((char) cp);
            } else {
                if (Character.isBmpCodePoint(cp)) {
                    sb.append(String.format(UNICODE_FORMAT, cp));
                } else {
                    char[] surrogates = Character.toChars(cp);
                    sb.append(String.format(UNICODE_FORMAT, (int) surrogates[0]));
                    sb.append(String.format(UNICODE_FORMAT, (int) surrogates[1]));
                }
            }
            // Advances two chars past a surrogate pair so the low surrogate is not read again by
            // itself.
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * The rcp bundle is loaded second, so for a language present in both bundles its whole
     * Properties object replaces the common one rather than being merged with it.
     */
    public static Map<String, Properties> loadAllProperties() throws IOException {
        Map<String, Properties> map = new HashMap<>();
        Bundle common = FrameworkUtil.getBundle(com.jalrivio.ruskin.common.l10n.Messages.class);
        Bundle rcp = FrameworkUtil.getBundle(Messages.class);
        loadBundleProperties(common, map);
        loadBundleProperties(rcp, map);
        return map;
    }

    /**
     * Gathers every English key that at least one other language lacks, writes them with their
     * English values to messages.properties, and writes each language's existing non-blank values
     * for those keys to messages_<lang>.properties. Returns the count written per file, with "en"
     * first; an empty map means nothing is missing and no file is written.
     */
    public static Map<String, Integer> exportMissingTranslations(
        Map<String, Properties> allProps, File outputDir) throws IOException {
        Properties english = allProps.get("en");
        if (english == null) {
            throw new IOException("English base properties not found.");
        }
        // Only English keys are checked, so keys found only in other languages are never exported.
        Set<String> allKeys = english.stringPropertyNames();

        Set<String> missingKeys = new HashSet<>();
        for (String lang : allProps.keySet()) {
            if ("en".equals(lang)) continue;
            Properties langProps = allProps.get(lang);
            for (String key : allKeys) {
                // A null entry for a language counts every English key as missing.
                if (langProps == null || !langProps.containsKey(key)) {
                    missingKeys.add(key);
                }
            }
        }

        if (missingKeys.isEmpty()) {
            return new LinkedHashMap<>();
        }

        Map<String, Integer> exportCounts = new LinkedHashMap<>();

        Properties englishExport = new Properties();
        for (String key : missingKeys) {
            englishExport.setProperty(key, english.getProperty(key, ""));
        }
        if (!englishExport.isEmpty()) {
            File outFile = new File(outputDir, "messages.properties");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(outFile),
                    StandardCharsets.UTF_8)) {
                englishExport.store(writer, "Base translation file (union of missing keys)");
            }
            exportCounts.put("en", englishExport.size());
        }

        for (String lang : allProps.keySet()) {
            if ("en".equals(lang)) continue;
            Properties langProps = allProps.get(lang);
            if (langProps == null) continue;

            Properties toExport = new Properties();
            for (String key : missingKeys) {
                if (langProps.containsKey(key)) {
                    String value = langProps.getProperty(key);
                    // Blank translations are dropped, so they show up in the export as still
                    // missing.
                    if (value != null && !value.isBlank()) {
                        toExport.setProperty(key, value);
                    }
                }
            }

            // A language with no usable values for the missing keys gets no file and no entry in
            // the result.
            if (!toExport.isEmpty()) {
                File outFile = new File(outputDir,
                        String.format("messages_%s.properties", lang));
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(outFile),
                        StandardCharsets.UTF_8)) {
                    toExport.store(writer, "Existing translations for missing-key set");
                }
                exportCounts.put(lang, toExport.size());
            }
        }

        return exportCounts;
    }

    /**
     * Merges every key=value line from importFile into targetFile. New keys are inserted at a
     * sorted position, changed lines are replaced, and identical ones are reported as skipped. The
     * target is created if absent and always rewritten in full as UTF-8.
     */
    public static ImportResult importTranslations(File importFile, File targetFile)
        throws IOException {
        Map<String, String> importNormalized = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(importFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String key = extractKey(line);
                if (key == null || key.isEmpty()) continue;
                // A key seen again overwrites the earlier value but keeps its first position in
                // the map.
                importNormalized.put(key, normalizeLine(line));
            }
        }

        List<String> targetLines = new ArrayList<>();
        if (targetFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(targetFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    targetLines.add(line);
                }
            }
        }

        Set<String> existingKeys = new HashSet<>();
        for (String line : targetLines) {
            String key = extractKey(line);
            // Comments and blank lines give a null key and are kept only as text.
            if (key != null) existingKeys.add(key);
        }

        int insertedCount = 0;
        int updatedCount = 0;
        List<String> skippedKeys = new ArrayList<>();

        for (Map.Entry<String, String> entry : importNormalized.entrySet()) {
            String key = entry.getKey();
            String normalizedLine = entry.getValue();

            if (!existingKeys.contains(key)) {
                int insertPos = findInsertPosition(targetLines, key);
                targetLines.add(insertPos, normalizedLine);
                // Recording the key means a later import entry with the same key is compared, not
                // inserted twice.
                existingKeys.add(key);
                insertedCount++;
            } else {
                String currentLine = findRawLineForKey(targetLines, key);
                // Compares against the raw target line, so "key = value" and "key=value" count as
                // different and the target gets the normalized form.
                if (!normalizedLine.equals(currentLine)) {
                    replaceLineForKey(targetLines, key, normalizedLine);
                    updatedCount++;
                } else {
                    skippedKeys.add(key);
                }
            }
        }

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(targetFile), StandardCharsets.UTF_8))) {
            for (String line : targetLines) {
                writer.write(line);
                // newLine writes the platform line separator, so line endings of the rewritten
                // file follow the running system.
                writer.newLine();
            }
        }

        return new ImportResult(insertedCount, updatedCount, skippedKeys);
    }

    private static void loadBundleProperties(Bundle bundle, Map<String, Properties> map)
        throws IOException {
        // Recursive search from the bundle root for every messages*.properties file.
        Enumeration<URL> entries = bundle.findEntries("/", "messages*.properties", true);
        if (entries == null) return;
        while (entries.hasMoreElements()) {
            URL url = entries.nextElement();
            String fileName = new File(url.getPath()).getName();
            String lang = "en";
            // The language is everything between the first underscore and the last dot:
            // "messages_pt_BR.properties" gives "pt_BR", and "messages.properties" falls back to
            // "en".
            int underscore = fileName.indexOf('_');
            int dot = fileName.lastIndexOf('.');
            if (underscore > 0) {
                lang = fileName.substring(underscore + 1, dot);
            }
            Properties props = new Properties();
            try (InputStreamReader reader = new InputStreamReader(
                    url.openStream(), StandardCharsets.UTF_8)) {
                props.load(reader);
            }
            map.put(lang, props);
        }
    }

    /**
     * Returns null for blank lines, '#' or '!' comments and lines with neither '=' nor ':'.
     * Otherwise the trimmed text before the separator, which may be empty for a line like "=x".
     */
    private static String extractKey(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
        }
        int sep = separatorIndex(trimmed);
        if (sep < 0) return null;
        return trimmed.substring(0, sep).trim();
    }

    private static int separatorIndex(String trimmed) {
        int eqIdx = trimmed.indexOf('=');
        int colonIdx = trimmed.indexOf(':');
        if (eqIdx < 0 && colonIdx < 0) return -1;
        if (eqIdx < 0) return colonIdx;
        if (colonIdx < 0) return eqIdx;
        // The earlier separator wins: "a:b=c" splits at ':' giving key "a".
        return Math.min(eqIdx, colonIdx);
    }

    private static String normalizeLine(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return line;
        }
        int sep = separatorIndex(trimmed);
        if (sep < 0) return line;
        String key = trimmed.substring(0, sep).trim();
        String value = trimmed.substring(sep + 1).trim();
        return key + "=" + escapeNonAscii(value);
    }

    /**
     * Finds the first line with the key, the same line that replaceLineForKey changes, so the
     * compare and the replace act on one line.
     */
    private static String findRawLineForKey(List<String> lines, String key) {
        for (String line : lines) {
            if (key.equals(extractKey(line))) return line;
        }
        return null;
    }

    private static void replaceLineForKey(List<String> lines, String key, String newLine) {
        for (int i = 0; i < lines.size(); i++) {
            if (key.equals(extractKey(lines.get(i)))) {
                lines.set(i, newLine);
                return;
            }
        }
    }

    // Returns the index before the first key that sorts after newKey; appends otherwise.
    private static int findInsertPosition(List<String> lines, String newKey) {
        // Tracks the previous key seen; with sorted keys a and c, inserting b returns the index of
        // c because a <= b < c.
        String lastKey = null;
        for (int i = 0; i < lines.size(); i++) {
            String key = extractKey(lines.get(i));
            if (key == null) continue;
            if (newKey.compareTo(key) < 0 && (lastKey == null || lastKey.compareTo(newKey) <= 0)) {
                return i;
            }
            lastKey = key;
        }
        return lines.size();
    }
}
