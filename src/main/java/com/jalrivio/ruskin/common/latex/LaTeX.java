package com.jalrivio.ruskin.common.latex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Renders the LaTeX math that certificate equations are written in to images. The subset handled is
 * what the equations use: letters (italic), digits and operators, groups {@code {...}}, subscripts
 * and superscripts ({@code _x}, {@code ^{...}}), {@code \mathrm}/{@code \text} (upright),
 * Greek letters and common symbols ({@code \mu}, {@code \cdot}, ...) and spacing commands
 * ({@code \ }, {@code \,}, {@code \quad}, ...). Anything else makes the input invalid.
 */
public final class LaTeX {

	private static final Logger LOG = Logger.getLogger(LaTeX.class);

	/** Size of sub- and superscripts relative to their base. */
	private static final float SCRIPT_SCALE = 0.7f;

	/**
	 * The two sets must stay disjoint: parseCommand tests UPRIGHT_COMMANDS to pick the style, so a
	 * name listed in both would render upright.
	 */
	private static final Set<String> UPRIGHT_COMMANDS = Set.of("mathrm", "text", "textrm", "rm", "operatorname");
	private static final Set<String> ITALIC_COMMANDS = Set.of("mathit", "textit");

	/** Spacing commands, in em. */
	private static final Map<String, Float> SPACES = Map.of(" ", 1f / 3f, ",", 3f / 18f, ":", 4f / 18f,
			">", 4f / 18f, ";", 5f / 18f, "!", -3f / 18f, "quad", 1f, "qquad", 2f);

	/** Escaped characters printed as themselves. */
	private static final Set<String> ESCAPED = Set.of("{", "}", "%", "$", "&", "#", "_");

	/**
	 * Every value is one character, so the contains() tests in symbol() act as membership tests;
	 * Map.ofEntries rejects a duplicate command with IllegalArgumentException at class load.
	 */
	private static final Map<String, String> SYMBOLS = Map.ofEntries(
			Map.entry("alpha", "\u03B1"), Map.entry("beta", "\u03B2"), Map.entry("gamma", "\u03B3"),
			Map.entry("delta", "\u03B4"), Map.entry("epsilon", "\u03B5"), Map.entry("zeta", "\u03B6"),
			Map.entry("eta", "\u03B7"), Map.entry("theta", "\u03B8"), Map.entry("kappa", "\u03BA"),
			Map.entry("lambda", "\u03BB"), Map.entry("mu", "\u03BC"), Map.entry("nu", "\u03BD"),
			Map.entry("xi", "\u03BE"), Map.entry("pi", "\u03C0"), Map.entry("rho", "\u03C1"),
			Map.entry("sigma", "\u03C3"), Map.entry("tau", "\u03C4"), Map.entry("phi", "\u03C6"),
			Map.entry("chi", "\u03C7"), Map.entry("psi", "\u03C8"), Map.entry("omega", "\u03C9"),
			Map.entry("Gamma", "\u0393"), Map.entry("Delta", "\u0394"), Map.entry("Theta", "\u0398"),
			Map.entry("Lambda", "\u039B"), Map.entry("Pi", "\u03A0"), Map.entry("Sigma", "\u03A3"),
			Map.entry("Phi", "\u03A6"), Map.entry("Psi", "\u03A8"), Map.entry("Omega", "\u03A9"),
			Map.entry("cdot", "\u00B7"), Map.entry("times", "\u00D7"), Map.entry("div", "\u00F7"),
			Map.entry("pm", "\u00B1"), Map.entry("mp", "\u2213"), Map.entry("le", "\u2264"),
			Map.entry("leq", "\u2264"), Map.entry("ge", "\u2265"), Map.entry("geq", "\u2265"),
			Map.entry("ne", "\u2260"), Map.entry("neq", "\u2260"), Map.entry("approx", "\u2248"),
			Map.entry("sim", "\u223C"), Map.entry("infty", "\u221E"), Map.entry("partial", "\u2202"),
			Map.entry("circ", "\u2218"), Map.entry("degree", "\u00B0"));

	/** Symbols that get the spacing of a relation (thick) or of a binary operator (medium). */
	private static final String RELATIONS = "=<>\u2264\u2265\u2260\u2248\u223C";
	/**
	 * parseAtom passes an input hyphen on as U+2212, so the minus sign is the entry that gives a
	 * typed '-' its operator spacing.
	 */
	private static final String BINARY_OPERATORS = "+-*\u00B7\u00D7\u00F7\u00B1\u2213\u2212";

	private LaTeX() {
	}

	/**
	 * @return whether {@code latex} is non-empty and only uses what {@link #getEquation} renders
	 */
	public static boolean isValidLaTeX(String latex) {
		if (latex == null || latex.isBlank()) {
			return false;
		}
		try {
			// Without a render context only the grammar is checked and no metrics are taken, so
			// the size passed has no effect on the result.
			new Parser(latex, null).parseAll(12f);
			return true;
		} catch (IllegalArgumentException e) {
			LOG.debug("Invalid LaTeX '" + latex + "': " + e.getMessage());
			return false;
		}
	}

	/**
	 * Renders an equation, black on a transparent background.
	 *
	 * @param latex    the equation (see {@link #isValidLaTeX(String)})
	 * @param fontSize the size of the main text, in pixels
	 * @return the image, sized to the equation plus a small margin
	 * @throws IllegalArgumentException if the equation is not valid
	 */
	public static BufferedImage getEquation(String latex, int fontSize) {
		// A 1x1 image with the same hints as the final one, so text is measured with the render
		// context it will later be drawn with.
		final BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D scratchGraphics = createGraphics(scratch);
		final Box box;
		try {
			box = new Parser(latex, scratchGraphics.getFontRenderContext()).parseAll(fontSize);
		} finally {
			// Disposed even when parsing throws; the IllegalArgumentException then reaches the
			// caller unchanged and no image is made.
			scratchGraphics.dispose();
		}

		// E.g. fontSize 20 gives a 2 px margin on every side, so a box 50 wide and 24 tall makes a
		// 54x28 image.
		final float margin = fontSize * 0.1f;
		// BufferedImage throws on a zero or negative size, which fontSize 0 with an empty equation
		// would give; 1 is the floor.
		final int width = Math.max(1, (int) Math.ceil(box.width + 2 * margin));
		final int height = Math.max(1, (int) Math.ceil(box.ascent + box.descent + 2 * margin));
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = createGraphics(image);
		try {
			g.setColor(Color.BLACK);
			// y is the baseline: the top margin plus the tallest ascent puts the highest glyph
			// just inside the margin.
			box.draw(g, margin, margin + box.ascent);
		} finally {
			g.dispose();
		}
		return image;
	}

	private static Graphics2D createGraphics(BufferedImage image) {
		final Graphics2D g = image.createGraphics();
		// Both the scratch and the final image get these hints; if they differed, measured and
		// drawn widths would disagree. Fractional metrics keep the sub-pixel advances that RowBox
		// adds up.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		return g;
	}

	/**
	 * Parses the equation and lays it out in one pass. Without a render context (validation only)
	 * the boxes have no size.
	 */
	private static final class Parser {
		private final String source;
		private final FontRenderContext frc;
		/**
		 * Index of the next unread character; every parse method leaves it just past what it
		 * consumed.
		 */
		private int pos;

		Parser(String source, FontRenderContext frc) {
			this.source = source;
			this.frc = frc;
		}

		Box parseAll(float size) {
			final Box row = parseRow(size, false);
			// parseRow stops at any '}', so one left over at top level never had an opening brace.
			if (pos < source.length()) {
				throw new IllegalArgumentException("unmatched '}' at " + pos);
			}
			return row;
		}

		/** Parses atoms up to the end of the source or an unconsumed '}'. */
		private Box parseRow(float size, boolean upright) {
			final List<Box> boxes = new ArrayList<>();
			// Each pass consumes at least one character: parseAtom advances, except on '_' or '^',
			// which parseScripts then consumes, so the loop always ends.
			while (pos < source.length() && source.charAt(pos) != '}') {
				Box atom = parseAtom(size, upright);
				atom = parseScripts(atom, size, upright);
				boxes.add(atom);
			}
			return new RowBox(boxes);
		}

		private Box parseScripts(Box base, float size, boolean upright) {
			Box sub = null;
			Box sup = null;
			// Both scripts may follow in either order, as in x_1^2 or x^2_1, but each may appear
			// only once.
			while (pos < source.length() && (source.charAt(pos) == '_' || source.charAt(pos) == '^')) {
				final char marker = source.charAt(pos++);
				// A script needs its argument in the same row, so "x^" and "{x^}" are both
				// invalid.
				if (pos >= source.length() || source.charAt(pos) == '}') {
					throw new IllegalArgumentException("missing argument for '" + marker + "' at " + pos);
				}
				// One atom only: x^10 raises just the 1, and x^{10} raises both digits. Scripts
				// are 0.7 of their base, e.g. 20 px gives 14 px, and a script inside a braced
				// script 9.8 px.
				final Box script = parseAtom(size * SCRIPT_SCALE, upright);
				if (marker == '_') {
					if (sub != null) {
						throw new IllegalArgumentException("double subscript at " + pos);
					}
					sub = script;
				} else {
					if (sup != null) {
						throw new IllegalArgumentException("double superscript at " + pos);
					}
					sup = script;
				}
			}
			// The ScriptBox gets the base size, not the script size, because the script offsets
			// are measured against the base.
			return (sub == null && sup == null) ? base : new ScriptBox(base, sub, sup, size);
		}

		private Box parseAtom(float size, boolean upright) {
			final char c = source.charAt(pos);
			// A group may be empty: "{}" gives a zero-width row, which can serve as a script base.
			if (c == '{') {
				pos++;
				final Box group = parseRow(size, upright);
				expectClosingBrace();
				return group;
			}
			if (c == '\\') {
				pos++;
				return parseCommand(size, upright);
			}
			if (c == '_' || c == '^') {
				// A script with nothing before it attaches to an empty base.
				return new RowBox(List.of());
			}
			pos++;
			if (Character.isWhitespace(c)) {
				// Spaces are ignored in math mode, but kept in upright text.
				return upright ? new SpaceBox(size / 3f) : new RowBox(List.of());
			}
			// Letters are italic unless in upright text; digits, operators and punctuation are
			// always upright. The hyphen becomes a real minus sign.
			return symbol(c == '-' ? "\u2212" : String.valueOf(c), size, upright || !Character.isLetter(c));
		}

		private Box parseCommand(float size, boolean upright) {
			// A lone trailing backslash has no command to name.
			if (pos >= source.length()) {
				throw new IllegalArgumentException("'\\' at end of input");
			}
			final int start = pos;
			// Control word: a run of letters, so \mu2 is \mu followed by 2. Control symbol:
			// exactly one non-letter character, e.g. \, or \{.
			if (Character.isLetter(source.charAt(pos))) {
				while (pos < source.length() && Character.isLetter(source.charAt(pos))) {
					pos++;
				}
			} else {
				pos++;
			}
			final String command = source.substring(start, pos);

			if (UPRIGHT_COMMANDS.contains(command) || ITALIC_COMMANDS.contains(command)) {
				// Whitespace before the argument is skipped, so "\mathrm {kg}" works like
				// "\mathrm{kg}".
				skipWhitespace();
				if (pos >= source.length() || source.charAt(pos) == '}') {
					throw new IllegalArgumentException("missing argument for \\" + command);
				}
				// The style covers this one atom and nests: \mathit inside \mathrm turns letters
				// italic again.
				return parseAtom(size, UPRIGHT_COMMANDS.contains(command));
			}
			if (SPACES.containsKey(command)) {
				// E.g. at 20 px \quad is 20 px wide and \, is 20 * 3/18, about 3.3 px; \! has
				// negative width and pulls the next box left.
				return new SpaceBox(SPACES.get(command) * size);
			}
			if (ESCAPED.contains(command)) {
				// Printed upright; none of these characters gets relation or operator spacing.
				return symbol(command, size, true);
			}
			if (SYMBOLS.containsKey(command)) {
				if (Character.isLetter(command.charAt(0))) {
					// A space after a control word only ends the word.
					skipWhitespace();
				}
				return symbol(SYMBOLS.get(command), size, true);
			}
			throw new IllegalArgumentException("unsupported command \\" + command);
		}

		private void expectClosingBrace() {
			if (pos >= source.length() || source.charAt(pos) != '}') {
				throw new IllegalArgumentException("missing '}'");
			}
			pos++;
		}

		private void skipWhitespace() {
			while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
				pos++;
			}
		}

		/** A character in the given style, with the spacing TeX gives relations and operators. */
		private Box symbol(String text, float size, boolean upright) {
			// The int size 1 is only a seed: deriveFont(float) allows fractional sizes such as 8.4
			// for a script of 12.
			final Box box = new TextBox(text, new Font(Font.SERIF, upright ? Font.PLAIN : Font.ITALIC, 1).deriveFont(size), frc);
			final float space;
			if (RELATIONS.contains(text)) {
				// At size 18 a relation gets 5 px on each side and a binary operator 4 px, the
				// same widths as \; and \:.
				space = size * 5f / 18f;
			} else if (BINARY_OPERATORS.contains(text)) {
				space = size * 4f / 18f;
			} else {
				return box;
			}
			return new RowBox(List.of(new SpaceBox(space), box, new SpaceBox(space)));
		}
	}

	/** A laid-out piece of the equation, drawn with its baseline at y. */
	private abstract static class Box {
		/**
		 * All three stay zero when the parser runs without a render context.
		 */
		float width;
		float ascent;
		float descent;

		abstract void draw(Graphics2D g, float x, float y);
	}

	private static final class TextBox extends Box {
		private final String text;
		private final Font font;

		TextBox(String text, Font font, FontRenderContext frc) {
			this.text = text;
			this.font = font;
			if (frc != null) {
				// Ascent and descent come from the font's line metrics, not the glyph outline, so
				// all characters in one font report the same height.
				final LineMetrics metrics = font.getLineMetrics(text, frc);
				this.width = (float) font.getStringBounds(text, frc).getWidth();
				this.ascent = metrics.getAscent();
				this.descent = metrics.getDescent();
				if (font.isItalic()) {
					// Room for the slant of the last letter.
					this.width += font.getSize2D() * 0.05f;
				}
			}
		}

		@Override
		void draw(Graphics2D g, float x, float y) {
			g.setFont(font);
			g.drawString(text, x, y);
		}
	}

	private static final class SpaceBox extends Box {
		SpaceBox(float width) {
			this.width = width;
		}

		@Override
		void draw(Graphics2D g, float x, float y) {
			// Nothing to draw.
		}
	}

	private static final class RowBox extends Box {
		private final List<Box> boxes;

		RowBox(List<Box> boxes) {
			this.boxes = boxes;
			// An empty row has zero width, ascent and descent.
			for (final Box box : boxes) {
				width += box.width;
				ascent = Math.max(ascent, box.ascent);
				descent = Math.max(descent, box.descent);
			}
		}

		@Override
		void draw(Graphics2D g, float x, float y) {
			float position = x;
			for (final Box box : boxes) {
				box.draw(g, position, y);
				position += box.width;
			}
		}
	}

	private static final class ScriptBox extends Box {
		private final Box base;
		private final Box sub;
		private final Box sup;
		private final float subShift;
		private final float supShift;

		ScriptBox(Box base, Box sub, Box sup, float size) {
			this.base = base;
			this.sub = sub;
			this.sup = sup;
			// At size 20 the superscript baseline sits 8.4 px above the base's and the subscript
			// baseline 4.4 px below it.
			this.supShift = size * 0.42f;
			this.subShift = size * 0.22f;
			// Sub and sup are stacked in one column, so the wider of the two sets the width; 0.05
			// em of extra room follows them.
			final float scriptWidth = Math.max(sub == null ? 0 : sub.width, sup == null ? 0 : sup.width);
			this.width = base.width + scriptWidth + size * 0.05f;
			this.ascent = Math.max(base.ascent, sup == null ? 0 : sup.ascent + supShift);
			this.descent = Math.max(base.descent, sub == null ? 0 : sub.descent + subShift);
		}

		@Override
		void draw(Graphics2D g, float x, float y) {
			base.draw(g, x, y);
			if (sup != null) {
				// Both scripts start right after the base; y grows downward, so raising means
				// subtracting.
				sup.draw(g, x + base.width, y - supShift);
			}
			if (sub != null) {
				sub.draw(g, x + base.width, y + subShift);
			}
		}
	}
}
