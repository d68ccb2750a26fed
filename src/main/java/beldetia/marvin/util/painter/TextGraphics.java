/*
 * Parses a marked-up label into segments with style flags and then measures, paints or clears
 * them. The constructor splits the text once into pairs of a String and an Integer flag set:
 * underscore for subscript, caret for superscript, \italic for italic, and newlines for line
 * breaks. draw walks those pairs in one of four modes: INIT only measures, DRAW paints, CLEAR
 * clears each box through the painter, and CLEARSEL fills it. A shared selectInfo array links the
 * two: the constructor turns a character position into a segment and offset, and draw turns those
 * into a pixel offset and width.
 */
package beldetia.marvin.util.painter;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

public class TextGraphics {
	public static final int INIT = 0;
	public static final int DRAW = 1;
	public static final int CLEAR = 2;
	public static final int CLEARSEL = 3;

	//java 1.2 handles properly transformed text
	public static final boolean JAVA12_TEXT_SCALING;

	static {
		System.getProperty("java.version");
		JAVA12_TEXT_SCALING = false;
	}

	/**
	 * Even indices hold a segment String and the following odd index its flags: 1 subscript, 2
	 * superscript, 4 italic, plus 16 for a line break after the segment or 48 for a blank-line
	 * break.
	 */
	private Vector<Object> data;

	private static final boolean[] DESCENT_IMPORTANT;

	static {
		String ch = "fgjpq()";
		DESCENT_IMPORTANT = new boolean[256];
		for (int i = 0; i < ch.length(); i++) {
			DESCENT_IMPORTANT[ch.charAt(i)] = true;
		}
	}

	public TextGraphics(String text, int[] selectInfo) {
		int length = text.length();
		char[] buf = new char[length];
		char ch;
		int style = 0;
		int index = 0;
		int braceLevel = 0;
		Vector<Object> data = new Vector<Object>();

		for (int i = 0; i < length; ++i) {
			ch = text.charAt(i);
			if (ch == '\n') {
				int nl;
				// Two newlines in a row become one break flagged 48 and the second is skipped; a
				// single one is flagged 16, ORed into the style of the segment it ends.
				if (i < text.length() - 1 && text.charAt(i + 1) == '\n') {
					nl = 48;
					++i;
				} else {
					nl = 16;
				}
				data.addElement(new String(buf, 0, index));
				data.addElement(new Integer(style | nl));
				index = 0;
			} else {
				if (style == 0) {
					if (ch == '_') {
						style = 1;
					}
					if (ch == '^') {
						style = 2;
					}
					// \italic is seven characters: i moves six here and the loop increment skips
					// the last.
					if (ch == '\\' && text.substring(i).startsWith("\\italic")) {
						style = 4;
						i += 6;
					}
					if (style != 0) {
						if (index > 0) {
							data.addElement(new String(buf, 0, index));
							data.addElement(new Integer(0));
						}
						index = 0;
						continue;
					}
				} else if (ch == '{') {
					++braceLevel;
					continue;
				} else if (ch == '}') {
					if (--braceLevel == 0) {
						data.addElement(new String(buf, 0, index));
						data.addElement(new Integer(style));
						index = 0;
						style = 0;
					}
					continue;
				}
				// Records the selection start selectInfo[0] as the index its segment String will
				// get in data and the offset within that segment.
				if (selectInfo != null && i == selectInfo[0]) { // start of selection
					selectInfo[3] = data.size();
					selectInfo[4] = index;
				}
				buf[index++] = ch;
				// Example: in "CH_{3}" the '_' flushes "CH", the braces collect "3" and '}' emits
				// it with style 1; in "H_2O" the '2' is emitted alone and "O" starts a plain
				// segment.
				if (style != 0 && braceLevel == 0) {
					//brace-less modifiers advance only one character
					data.addElement(new String(buf, 0, index));
					data.addElement(new Integer(style));
					index = 0;
					style = 0;
				}
			}
		}
		if (index > 0) {
			data.addElement(new String(buf, 0, index));
			data.addElement(new Integer(style));
		}
		this.data = data;
	}

	public int draw(int mode, int x, int y, Graphics g, MolPainterCommon painter,
					double scale, Font mainFont, FontMetrics mainFM, Font italicFont,
					FontMetrics italicFM, Font modFont, FontMetrics modFM, int[] selectInfo) {
		// Sub- and superscripts sit half the scaled modifier-font ascent below or above the
		// baseline.
		int shift = (int)Math.round(scale * (double)modFM.getAscent() / 2.0d);
		int yLast = y;
		int lastWidth = 0;
		int wMax = 0;
		int height = 0;

		int subWidth = 0;
		// Running x offsets for main text (0), subscripts (1) and superscripts (2), indexed by
		// style & 3, so a subscript and a superscript after the same text start at the same x.
		int [] toPoxAdd = new int[3];
		toPoxAdd[2] = 0;
		toPoxAdd[1] = 0;
		toPoxAdd[0] = 0;

		boolean tab = false;

		String s;
		int style;
		Font f;
		FontMetrics fm;

		for (int i = 0; i < data.size(); i += 2) {
			tab = false;
			s = (String)data.elementAt(i);
			// In modes other than INIT a leading tab moves all offsets to selectInfo[5], so
			// selectInfo must then be non-null.
			if (s.length() > 0 && s.charAt(0) == '\t') {
				s = s.substring(1);
				if (mode == INIT) {
					tab = true;
				} else {
					toPoxAdd[2] = selectInfo[5];
					toPoxAdd[1] = selectInfo[5];
					toPoxAdd[0] = selectInfo[5];
				}
			}
			style = (Integer)data.elementAt(i + 1);
			int yo;
			if ((style & 3) != 0) {
				f = modFont;
				fm = modFM;
				yo = style == 2 ? y - shift : y + shift;
				if (yo > yLast) {
					yLast = yo;
				}
			} else if ((style & 4) != 0) {
				f = italicFont;
				fm = italicFM;
				yo = y;
			} else {
				f = mainFont;
				fm = mainFM;
				yo = y;
			}

			lastWidth = (int)Math.round(scale * (double)fm.stringWidth(s));

			int oIndex = (style & 3);
			if (lastWidth > 0) {
				if (mode == CLEAR || mode == CLEARSEL) {
					/*
					 * Only take the actual ascent of the string as height if
					 * the string contains only characters that are 'short' in
					 * the sense that their baseline is their bottom.
					 *
					 * Otherwise use full ascent + full descent of the font.
					 */
					int h = (int)Math.round(scale * (double)fm.getAscent());
					for (int j = 0; j < s.length(); ++j) {
						char ch = s.charAt(j);
						if (ch < DESCENT_IMPORTANT.length && DESCENT_IMPORTANT[ch]) {
							h += (int)Math.round(scale * (double)fm.getDescent());
							break;
						}
					}
					int yCor = yo - (int)Math.round(scale * (double)fm.getAscent());
					if (mode == CLEAR) {
						painter.clearRect(g, x + toPoxAdd[oIndex], yCor, lastWidth, h);
					} else {
						g.fillRect(x + toPoxAdd[oIndex], yCor, lastWidth, h);
					}
				} else if (mode == DRAW) {
					g.setFont(f);
					drawString(g, s, x + toPoxAdd[oIndex], yo, scale);
				}
			}
			// Computed before the offsets advance, so toPoxAdd still holds this segment's start.
			if (selectInfo != null && i == selectInfo[3]) { //start of selection
				int s1 = selectInfo[4];
				int s2 = s1 + selectInfo[1];
				if (s2 > s.length()) {
					s2 = s.length();
				}
				if (s1 > 0) {
					// Pixel offset from the line start and width of the selection, with s2 clamped
					// to the segment end.
					selectInfo[5] = toPoxAdd[oIndex] + (int)Math.round(scale * (double)fm.stringWidth(s.substring(0, s1)));
					selectInfo[6] = (int)Math.round(scale * (double)fm.stringWidth(s.substring(s1, s2)));
				} else {
					selectInfo[5] = toPoxAdd[0];
					selectInfo[6] = (s2 < s.length() ? (int)Math.round(scale * (double)fm.stringWidth(s.substring(0, s2))) : lastWidth);
				}
			}
			// Example: after "CH" 20 px wide all offsets are 20; a subscript 5 px wide makes [1]
			// 25 and [0] 25; a superscript 6 px wide then makes [2] 26 and [0] 26, so main text
			// resumes past the wider one.
			if (oIndex == 0) {
				toPoxAdd[0] += lastWidth;
				toPoxAdd[2] = toPoxAdd[0];
				toPoxAdd[1] = toPoxAdd[0];
			} else {
				toPoxAdd[oIndex] += lastWidth;
				toPoxAdd[0] = (toPoxAdd[1] > toPoxAdd[2] ? toPoxAdd[1] : toPoxAdd[2]);
			}
            
			if (toPoxAdd[0] > wMax) {
				wMax = toPoxAdd[0];
			}

			if (tab && toPoxAdd[0] > subWidth) {
				subWidth = toPoxAdd[0];
			}

			// Bit 16 moves down one scaled main-font ascent and bit 32 adds the descent, so 48
			// leaves a taller gap.
			if ((style & 0x30) != 0) {
				int h = (int)Math.round(scale * (double)mainFM.getAscent());
				if ((style & 32) != 0) {
					h += (int)Math.round(scale * (double)mainFM.getDescent());
				}
				y += h;
				yLast = y;
				height += h;
				toPoxAdd[2] = 0;
				toPoxAdd[1] = 0;
				toPoxAdd[0] = 0;
			}
		}
		if (mode == INIT && selectInfo != null) {
			subWidth += selectInfo[5]; // include tab offset
			if (subWidth > wMax) {
				wMax = subWidth;
			}
		}
		// width in the low bits, accumulated line height in the high bits
		return wMax | height << 16;
	}

	public static final void drawString(Graphics g, String str, double x, double y, double scale) {
		// The value from setAffineTransform is handed back to setTransform after drawing; in the
		// other branch scale is not applied.
		if (JAVA12_TEXT_SCALING) { //text is handled properly by java2d
			Object oaffine = GraphicsUtil.setAffineTransform(g, x, y, scale, 0.0d, 0.0d, scale);
			GraphicsUtil.drawString(g, null, str, x, y);
			GraphicsUtil.setTransform(g, oaffine);
		} else {
			GraphicsUtil.drawString(g, null, str, x, y);
		}
	}
}
