/*
 * Lays out and draws one block of text, or a group of child PDF items, onto a PDFBox page content
 * stream. Height, width and rendering go through the same route: the text is split on newlines and
 * each line wider than the page is broken into pieces. When child items exist, they decide the
 * height and width reported for a render context. Rendering starts from the cursor in the shared
 * render context and moves it down one leading per line, so the items drawn next continue below.
 * Alignment codes, underline, font substitution and character stripping are applied line by line.
 */
package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.rcp.Activator;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

public class PdfParagraph implements PdfContent {

 // Line height is 120%
 private float fontLeading = 1.2f;
 /**
  * Used only when summing the width in getWidth(); rendering does not read it.
  */
 private float spacingBefore;
 /**
  * Added to the reported width, and passed to both cursor shift helpers once the paragraph and its
  * children are drawn.
  */
 private float spacingAfter;
 private float indentationLeft;
 /**
  * Alignment code: 1 centres each line, 2 right-aligns it, and any other value, including the
  * default 0, starts at the cursor X.
  */
 private int alignment = 0;
 private PdfFont font;
 private Border border;
    /**
     * Distance below the text baseline at which an underline is drawn, as a fraction of the font size.
     */
    private static final float UNDERLINE_POSITION = 0.15f;
    /**
     * Thickness of an underline, as a fraction of the font size.
     */
    private static final float UNDERLINE_THICKNESS = 0.05f;

 /**
  * Child items drawn after the text; when non-empty they determine the height and the
  * context-based width instead of the text.
  */
 private List<PdfContent> content = new ArrayList<>();
 /**
  * Never null: constructors turn null into an empty string, and add(String) skips null.
  */
 private String text = "";

 /**
  * When set, the cursor jumps here before drawing, and its X reduces the width a wrapped line may
  * use.
  */
 private Point2D absoluteLocation;

 public PdfParagraph() {
  this.font = PdfDocument.HELVETICA_10_NORMAL;
  this.border = Border.NONE;
 }

 public PdfParagraph(PdfContent content) {
  this();
  add(content);
 }

 public PdfParagraph(PdfContent content, int alignment) {
  this();
  add(content);
  this.alignment = alignment;
 }

 public PdfParagraph(PdfFont font) {
  // A null font falls back to the 10 point Helvetica default, as the other text constructors do.
  this.font = (font == null) ? PdfDocument.HELVETICA_10_NORMAL : font;
  this.border = Border.NONE;
 }

 public PdfParagraph(String text) {
  this();
  this.text = text != null ? text : "";
 }

 public PdfParagraph(String text, PdfFont font) {
  this.text = text != null ? text : "";
  this.font = (font == null) ? PdfDocument.HELVETICA_10_NORMAL : font;
  this.border = Border.NONE;
 }

 public PdfParagraph(String text, PdfFont font, int alignment, float spacingAfter) {
  this.text = text != null ? text : "";
  this.font = (font == null) ? PdfDocument.HELVETICA_10_NORMAL : font;
   this.alignment = alignment;
  this.spacingAfter = spacingAfter;
  this.border = Border.NONE;
 }

 public void add(PdfContent item) {
  this.content.add(item);
 }

 public void add(String text) {
  // Appends to any existing text rather than replacing it.
  if (null != text) this.text = this.text.concat(text);
 }

 /**
  * Builds a paragraph in the 14 point bold font; the section and column helpers below differ only
  * in font size and weight.
  */
 protected static PdfParagraph addSectionHeader(String text) {
  return new PdfParagraph(text, PdfDocument.HELVETICA_14_BOLD);
 }

 protected static PdfParagraph addSubSectionHeader(String text) {
  return new PdfParagraph(text, PdfDocument.HELVETICA_12_BOLD);
 }

 protected static PdfParagraph addColumnHeader(String text) {
  return new PdfParagraph(text, PdfDocument.HELVETICA_10_BOLD);
 }

  @Override
 public int getAlignment() {
  return alignment;
 }

  @Override
 public Border getBorder() {
  return this.border;
 }

  @Override
 public double getHeight(PdfRenderContext context) {
  double result = 0f;
  // Children take precedence: the text is ignored for height, and the tallest child is used.
  if (!content.isEmpty()) {
   result = content.stream().mapToDouble(c -> c.getHeight(context)).max().orElse(0.0);
  } else {
   // Wrapping uses the same page width as renderText, so the height matches the number of lines
   // drawn. For example, 3 lines at size 10 with leading 1.2 give 36.
   String[] textLines = text.split("\n");
   textLines = textWrap(textLines, context.getPageWidth(), font.getPDFont(), font.getSize());
   result = textLines.length * font.getSize() * fontLeading;
  }
  return result;
 }

 public float getLeading() {
  return fontLeading;
 }

  @Override
 public double getWidth() {
  // Result is the widest text line plus the widest child, plus the spacing before and after.
  double result = 0.0;
  String[] textLines = text.split("\n");

  for (String l : textLines) {
   result = Math.max(result, getTextWidth(font.getPDFont(), font.getSize(), l));
  }

  result += getContentWidth();
  return spacingBefore + result + spacingAfter;
 }

  @Override
 public double getWidth(PdfRenderContext ctx) {
  // Without children, this falls back to the text-based width, narrowed to float.
  if (content.isEmpty()) {
   return (float) getWidth();
  }
  return (float) content.stream().mapToDouble(c -> c.getWidth(ctx)).max().orElse(0);
 }

 @Override
 public void render(PdfRenderContext context) throws IOException {
        drawBorder(context);
        // An absolute location overrides the cursor before indentation, so an indent is added on
        // top of the fixed point.
        if (absoluteLocation != null) {
            context.getCursor().setLocation(absoluteLocation);
        }
        if (indentationLeft > 0) {
            indent(context.getCursor(), indentationLeft);
        }
        if (!text.isEmpty()) {
            // The last flag tells renderText whether to move the cursor below the last line: it
            // does so only when no children follow.
            renderText(context, text, alignment, font, content.isEmpty());
        }
        for (final PdfContent c : content) {
            // Images take the paragraph alignment before they are drawn; other children keep their
            // own.
            if (c instanceof PdfImage) {
                c.setAlignment(alignment);
            }
            c.render(context);
        }
        shiftCursorX(context, spacingAfter);
        shiftCursorY(context, spacingAfter);
    }

  @Override
 public void setAbsolutePosition(int x, int y) {
  this.absoluteLocation = new Point2D.Float(x, y);
 }

  @Override
 public void setAlignment(int alignment) {
  this.alignment = alignment;
 }

 public void setBorder(Border border) {
  this.border = border;
 }

 public void setIndentationLeft(float indentation) {
  this.indentationLeft = indentation;
 }

 public void setLeading(float fontLeading) {
  this.fontLeading = fontLeading;
 }

 public void setSpacingAfter(float spacingAfter) {
  this.spacingAfter = spacingAfter;
 }

 public void setSpacingBefore(float spacingBefore) {
  this.spacingBefore = spacingBefore;
 }

  @Override
 public String toString() {
  return "\"" + (text.isEmpty() ? content.toString() : text) + "\"";
 }

 private float centeredTextStart(float startX, float lineWidth, PDFont font, int fontSize, String text, int contentWidth) throws IOException {
  try {
     float textWidth = this.getCenteredTextWidth(text, font, fontSize);
     // Centres the line within the space left after the children's width. With lineWidth 500,
     // textWidth 100 and contentWidth 0, the result is startX + 200.
     return startX + (lineWidth - textWidth - contentWidth) / 2;
  } catch (IllegalArgumentException e) {
    // A measuring failure from the font is rethrown as an IOException that names the text.
    throw new IOException(String.format("Unsupported text : %s", text));
  }
 }

 /**
  * Width used to center a text. For decimal numbers the whole and decimal parts are padded to
  * the same digit count, so that the decimal point lands on the center.
  */
 private float getCenteredTextWidth(String text, PDFont font, int fontSize) {
   // Non-numeric text is centred on its plain measured width.
   if (!StringUtilities.isDoubleValue(text)) return getTextWidth(font, fontSize, text);

   String[] centeredText = text.split("\\.");

   // Anything that does not split into exactly one whole part and one decimal part, such as "12",
   // uses the plain width.
   if (centeredText.length != 2) return getTextWidth(font, fontSize, text);

   return getNumericDecimalCenteredWidth(centeredText[0].length(), centeredText[1].length(), font, fontSize);
 }

 /**
  * Width of a decimal number whose whole and decimal parts are both padded to the larger digit
  * count, measured with the font's average character width.
  */
 private float getNumericDecimalCenteredWidth(int wholeDigitCount, int decimalDigitCount, PDFont font, int fontSize) {
   int maxDigits = Math.max(wholeDigitCount, decimalDigitCount);
   int wholeDigitPadding = maxDigits - wholeDigitCount;
   int decimalDigitPadding = maxDigits - decimalDigitCount;
   // For "12.345": whole 2, decimal 3, max 3, whole padding 1, so the count is 3 + 1 + 3 = 7
   // characters including the point.
   int characterCount = wholeDigitCount + wholeDigitPadding + 1 + (decimalDigitCount + decimalDigitPadding);

   // Uses the font's average glyph width, not real glyph widths, so the padded digits need no
   // actual characters.
   return getTextWidth((font.getAverageFontWidth() * characterCount), fontSize);
 }

 /**
  * Draws an underline below a text, at a positional distance from an existing text and matching the
  * width of this text.
  *
  * @param contentStream the content stream
  * @param font the font used for the text
  * @param fontSize the font size
  * @param text the text to underline
  * @param startX the starting X position of the text to be underlined
  * @param startY the starting Y position of the text to be underlined
  * @throws IOException was unable to write to the contentStream
  */
 private void drawUnderline(PDPageContentStream contentStream, PDFont font, float fontSize, String text, float startX, float startY) throws IOException {
   // PDFBox string widths are in thousandths of the font size, hence the division by 1000.
   float textWidth = (font.getStringWidth(text) / 1000) * fontSize;
   // At size 10 the line sits 1.5 units below the baseline and is 0.5 units thick.
   float textY = (startY - (fontSize * UNDERLINE_POSITION));
   float thickness = (fontSize * UNDERLINE_THICKNESS);

   contentStream.setLineWidth(thickness);
   contentStream.moveTo(startX, textY);
   contentStream.lineTo(startX + textWidth, textY);
   contentStream.stroke();
 }

 private float getStartingX(float cursorX, int align, float lineWidth, PDFont font, int fontSize, String text, int contentWidth) throws IOException {
  // Right and centre alignment both subtract the children's width, so text and children share the
  // line.
  if (align == 1) return centeredTextStart(cursorX, lineWidth, font, fontSize, text, contentWidth);
  else if (align == 2) return rightAlignedTextStart(cursorX, lineWidth, font, fontSize, text, contentWidth);
  else return cursorX;
 }

 private void indent(Point2D cursor, float indentation) {
  cursor.setLocation(cursor.getX() + indentation, cursor.getY());
 }

 private void renderText(PdfRenderContext pdfRenderContext, String text, int alignment, PdfFont pdfFont, boolean contentIsEmpty) throws IOException {
        int lineNumber = 0;
        PDFont font = pdfFont.getPDFont();
        int fontSize = pdfFont.getSize();
        float leading = fontLeading * fontSize;
        PDPageContentStream contentStream = pdfRenderContext.getContentStream();
        Point2D cursor = pdfRenderContext.getCursor();
        // Carriage returns are removed first, so CRLF text splits into the same lines as LF text.
        String[] textLines = text.replaceAll("\r", "").split("\n");
        contentStream.setLeading(leading);
        // An absolute position held by the context is used once and then cleared, so later content
        // is not pinned to it.
        if (pdfRenderContext.hasAbsolutePosition()) {
            cursor.setLocation(pdfRenderContext.getAbsolutePosition());
            pdfRenderContext.setAbsolutePosition(null);
        }
        float wrapWidth = pdfRenderContext.getPageWidth();
        // Lines are wrapped against the full page width, and every later position is computed from
        // the wrapped lines.
        textLines = textWrap(textLines, wrapWidth, font, fontSize);
        for (String l : textLines) {
            float cursorX = (float) cursor.getX();
            float cursorY = (float) cursor.getY();
            float startX = getStartingX(cursorX, alignment, wrapWidth, font, fontSize, l, getContentWidth());
            // lineNumber is incremented here, inside the log call; the check below relies on it
            // already counting the current line.
            LOG.info(String.format(" {%d} Rendering text: %s - X=%f Y=%f", lineNumber++, l, startX, cursorY));
            contentStream.beginText();
            // The font may be swapped for this line only, when the line holds a character the
            // pattern in getFont matches.
            contentStream.setFont(getFont(pdfRenderContext.getPdDocument(), font, l), fontSize);
            contentStream.newLineAtOffset(startX, cursorY);
            contentStream.showText(updateToSafeText(l));
            contentStream.endText();
            if (pdfFont.isUnderline()) {
                drawUnderline(contentStream, font, fontSize, l, startX, cursorY);
            }
            // After each line except the last the cursor moves down one leading. After the last
            // line it moves only when no children follow, so children start on the last text
            // baseline.
            if (lineNumber < textLines.length || contentIsEmpty) {
                cursor.setLocation(cursorX, cursorY - leading);
            }
        }
    }

 String[] textWrap(String[] lines, float wrapWidth, PDFont font, int fontSize) {
  // The flag is true when every line already fits; in that case the original
  // array is returned unchanged and no wrapping is done.
  boolean allLinesFit = Arrays.stream(lines).allMatch(l -> getTextWidth(font, fontSize, l) <= wrapWidth);
  if (allLinesFit) {
   return lines;
  }
  List<String> result = new ArrayList<>();
  // Once any line is too wide, every line goes through wrapText; lines that already fit come back
  // as single-item lists.
  Arrays.stream(lines).forEach(l -> result.addAll(wrapText(l, wrapWidth, font, fontSize)));
  return result.toArray(new String[result.size()]);
 }

 List<String> wrapText(String input, float wrapWidth, PDFont font, int fontSize) {
  float stringWidth = getTextWidth(font, fontSize, input);
  // An absolute X shortens the usable width: wrapWidth 500 at x 100 leaves 400.
  float maxLineWidth = wrapWidth - Optional.ofNullable(absoluteLocation).map(Point2D::getX).orElse(0.0).floatValue();
  if (stringWidth <= maxLineWidth) {
   // An empty string measures zero and normally returns here, before the division by its length
   // below.
   return Arrays.asList(input);
  }
  List<String> result = new ArrayList<>();
  // Estimates characters per line from the mean glyph width. An 80 character string measuring 800
  // against a limit of 400 gives 10 per character and 40 characters per line.
  float meanWidthPerChar = stringWidth / input.length();
  int maxCharPerLine = (int) (maxLineWidth / meanWidthPerChar);

  String wrappedText = input;
  // Loops until the remainder fits, cutting at most maxCharPerLine characters each time.
  while (getTextWidth(font, fontSize, wrappedText) > maxLineWidth) {
   int breakIndex = Math.min(maxCharPerLine, wrappedText.length());
   String substring = wrappedText.substring(0, breakIndex);
   int spacePosition = substring.lastIndexOf(" ");
   // Breaks at the last space in the cut, provided it is not at index 0; the space stays at the
   // start of the remainder.
   if (spacePosition > 0) {
    result.add(substring.substring(0, spacePosition));
    wrappedText = wrappedText.substring(spacePosition);
   } else {
    // With no usable space the word is cut hard at the character limit.
    result.add(substring);
    wrappedText = wrappedText.substring(breakIndex);
   }
  }
  // The final remainder, which now fits, becomes the last line.
  result.add(wrappedText);
  return result;
 }

 private int getContentWidth() {
  // Widest child by getWidth(), truncated to int; 0 when there are no children.
  return (int) content.stream().mapToDouble(PdfContent::getWidth).max().orElse(0.0);
 }

 private PDFont getFont(PDDocument document, PDFont defaultFont, String s) {
    // Only lines containing one of the characters in this class get a substitute font; all others
    // keep the default.
    Pattern pattern = Pattern.compile("[\u2074\u2082]");
    Matcher matcher = pattern.matcher(s);
    if (matcher.find()) {
      LOG.info("Font-Helvetica unsupported character detected, switching font type ...");

       // Bold is chosen when the default font's name contains "Bold", otherwise the regular face.
       String fontResource = defaultFont.getName().contains("Bold") ? "Roboto-Bold.ttf" : "Roboto-Regular.ttf";

        try {
            InputStream fin = FileLocator.openStream(Activator.getInstance().getBundle(), new Path("resources/" + fontResource), false);
      // Loaded as a Type0 font into the document each time a matching line is drawn.
      PDFont font = PDType0Font.load(document, fin);
            LOG.info("Font type : " + font.getName() + " isEmbeded in document");
      return font;
        } catch (IOException ioException) {
            // On a load failure the error is logged and the line falls back to the default font
            // below.
            LOG.error("Could not load substitute font using FileLocator.openStream() " + ioException.getMessage());
        }
    }

  return defaultFont;
 }

 private float rightAlignedTextStart(float startX, float lineWidth, PDFont font, int fontSize, String text, int contentWidth) throws IOException {
  // Puts the line's right edge, plus the children's width, at the wrap width. With lineWidth 500,
  // textWidth 120 and contentWidth 0, the result is startX + 380.
  return startX + (lineWidth - getTextWidth(font, fontSize, text) - contentWidth);
 }
  
 private String updateToSafeText(String input) {
        String output = input.replaceAll("\n", "");
        output = output.replaceAll("\t", "");
        // Removes every Unicode category C character, such as control and format characters,
        // before showText receives the line.
        output = output.replaceAll("\\p{C}", "");

        return output;
    }
}
