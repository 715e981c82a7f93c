/*
 * Wraps firmware text in a fixed HTML page made of a shared styled header, a body picked by the
 * input, and a closing tail. getJsonStringAsHTML shows text as is by escaping line breaks and
 * spaces by hand, while getNotesStringAsHTML renders it as markdown; both give an empty body for
 * null and an italic placeholder for blank input.
 */
package com.jalrivio.ruskin.firmware;

import com.petebevin.markdown.MarkdownProcessor;

/**
 * Converts firmware release notes and metadata into HTML documents.
 */
public class FirmwareMarkdownAsHTML
{
    /**
     * Fragments are joined with no newlines, so the tabs only pad the output and the styles set a
     * 10pt base font.
     */
    private static final String HTML_PREPEND = "<!DOCTYPE html>"
            + "<html>"
            + "\t<head>"
            + "\t\t<meta name='Content-Type' content='text/html; charset=UTF-8' />"
            + "\t\t<title>Release Notes</title>"
            + "\t\t<style type='text/css'>"
            + "\t\tbody {"
            + "\t\t\tfont: normal 10pt 'Arial', sans-serif;"
            + "\t\t}"
            + "\t\th1, h2"
            + "\t\t{"
            + "\t\t\tmargin: 0 0 .5em 0;"
            + "\t\t}"
            + "\t\th3, h4, h5, h6"
            + "\t\t{"
            + "\t\t\tmargin: 0 0 1em 0;"
            + "\t\t}"
            + "\t\th1 {"
            + "\t\t\tfont-size: 150%;"
            + "\t\t}"
            + "\t\th2 {"
            + "\t\t\tfont-size: 130%;"
            + "\t\t}"
            + "\t\th3 {"
            + "\t\t\tfont-size: 120%;"
            + "\t\t}"
            + "\t\th4 {"
            + "\t\t\tfont-size: 110%;"
            + "\t\t}"
            + "\t\th5, h6"
            + "\t\t{"
            + "\t\t\tfont-size: 100%;"
            + "\t\t}"
            + "\t\t</style>"
            + "\t</head>"
            + "<body>";
    private static final String METADATA_DEFAULT = "File does not contain any metadata";
    private static final String HTML_POSTPEND = "</body>" + "</html>";

    /**
     * Gives the header, the default sentence with each space turned into &nbsp;, then the tail.
     */
    public static String getJsonStringAsHTML()
    {
        return getJsonStringAsHTML(METADATA_DEFAULT);
    }

    /**
     * For input " a\nb", the body becomes "&nbsp;a<br>b": the replacements run before trim, so a
     * leading space survives as &nbsp; and trim strips only other whitespace.
     */
    public static String getJsonStringAsHTML(final String metadata)
    {
        String fwNotes = HTML_PREPEND;

        // Null gets an empty body, unlike blank text, which gets the placeholder.
        if (metadata == null)
        {
            fwNotes += HTML_POSTPEND;
            return fwNotes;
        }
        else if (metadata.trim().equals(""))
        {
            fwNotes += "<p style='font-style: italic;'>No notes for this release.</p>";
        }
        else
        {
            // Use some simple cleanup to account for not having a markdown processor
            fwNotes += metadata.replace("\n", "<br>").replace(" ", "&nbsp;").trim();
        }

        fwNotes += HTML_POSTPEND;
        return fwNotes;
    }

    public static String getNotesStringAsHTML(final String notes)
    {
        String fwNotes = HTML_PREPEND;

        if (notes == null)
        {
            fwNotes += HTML_POSTPEND;
            return fwNotes;
        }
        else if (notes.trim().equals(""))
        {
            fwNotes += "<p style='font-style: italic;'>No notes for this release.</p>";
        }
        else
        {
            // Use markdown processor and convert to HTML
            MarkdownProcessor m = new MarkdownProcessor();
            // A new processor is built on each call, so nothing is shared between calls.
            fwNotes += m.markdown(notes);
        }

        fwNotes += HTML_POSTPEND;
        return fwNotes;
    }
}
