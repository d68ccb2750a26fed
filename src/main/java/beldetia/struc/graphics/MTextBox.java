package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Class defining a rectangle filled with text.
 *
 */
public class MTextBox extends MRectangle {

    private static final long serialVersionUID = -4901482378108459733L;

    private static final Font FONT_DEFAULT;
    private static final int FONT_DEFAULT_SIZE = 12;

    static {
        String s = System.getProperty("java.version");
        String os = System.getProperty("os.name");
        String vendor = System.getProperty("java.vendor");
        boolean netscape = vendor.equals("Netscape Communications Corporation");
        // Runtimes matched here get the family name "Helvetica"; all others get the logical
        // "SansSerif" family.
        String family = (s.startsWith("1.0")
                         || netscape && s.equals("1.1.2")
                         || netscape && s.equals("1.1.5") && os.equals("Mac OS")) ?
                "Helvetica" : "SansSerif";
        FONT_DEFAULT = new Font(family, Font.PLAIN, FONT_DEFAULT_SIZE);
    }

    /**
     * Every field is transient; writeObject and readObject carry the persistent state.
     */
    private transient String text;

    private transient Font font = FONT_DEFAULT;

    private transient double fontSize;

    transient int cursorRow;
    transient int cursorColumn;
    transient int cursorPosition;

    /**
     * Selection ends are stored unordered: the start is the anchor and the end follows the cursor.
     */
    private transient int selectionStartPosition;

    private transient int selectionEndPosition;

    /**
     * Parallel to wrappedLinePositions: row i's text and that row's offset in text. Both are
     * rebuilt by wrap on each paint.
     */
    private transient Vector wrappedLines;

    private transient Vector wrappedLinePositions;

    private transient int selectionStartRow;
    private transient int selectionStartColumn;

    private transient int selectionEndRow;
    private transient int selectionEndColumn;

    private transient int minimumHeight;
    transient int currentWidth;
    transient int currentHeight;
    transient FontMetrics currentFontMetrics;

    private transient boolean minimumHeightSet;
    private transient boolean autoSize;
    /**
     * One-shot request, cleared by the next paint after the height is refitted.
     */
    transient boolean autoHeight;

    public MTextBox() {
        text = "";
        fontSize = FONT_DEFAULT_SIZE;
        cursorPosition = 0;
                cursorRow = 0;
                cursorColumn = 0;
                selectionStartPosition = 0;
        selectionStartRow = 0;
        selectionStartColumn = 0;
        selectionEndPosition = 0;
        selectionEndRow = 0;
        selectionEndColumn = 0;

                wrappedLines = new Vector();
                wrappedLinePositions = new Vector();
    }

    /**
     * The copy gets its own line vectors, so wrapping one box does not change the other's rows.
     * minimumHeight, currentWidth, currentHeight, autoSize and autoHeight are not copied and start
     * at their defaults.
     */
    protected MTextBox(MTextBox other) {
        super(other);
        // this.font is immutable
        text = other.text;
        font = other.font;
        fontSize = other.fontSize;
        cursorRow = other.cursorRow;
        cursorColumn = other.cursorColumn;
        cursorPosition = other.cursorPosition;
        selectionStartPosition = other.selectionStartPosition;
        selectionStartRow = other.selectionStartRow;
        selectionStartColumn = other.selectionStartColumn;
        selectionEndPosition = other.selectionEndPosition;
        selectionEndRow = other.selectionEndRow;
        selectionEndColumn = other.selectionEndColumn;
        wrappedLines = (Vector) other.wrappedLines.clone();
        wrappedLinePositions = (Vector) other.wrappedLinePositions.clone();
    }

    /**
     * Constructs and returns a copy of this object.
     * @return a copy of this object
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        return new MTextBox(this);
    }

    /**
     * Gets the text contained in this rectangle.
     * @return the text contained in this rectangle
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text contained in this rectangle.
     * @param text the text contained in this rectangle
     */
    public void setText(String text) {
        // Cursor and selection positions are left unchanged, so callers keep them within the new
        // text; getSelectedString uses them as substring bounds.
        this.text = text;
    }

    /**
     * Line data is valid only after wrap, which paint runs each time.
     */
    int getLineCount() {
        return wrappedLines.size();
    }

    String getLine(int row) {
        return (String) wrappedLines.elementAt(row);
    }

    int getLinePosition(int row) {
        return ((Integer) wrappedLinePositions.elementAt(row)).intValue();
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    /**
     * Determines whether the object is empty.
     * @return <code>true</code>, if the object is empty;
     * <code>false</code>, otherwise
     * @see beldetia.struc.graphics.MGraphicsObject#isEmpty()
     */
    public boolean isEmpty() {
        // Whitespace-only text counts as empty.
        return text.trim().length() == 0;
    }

    /**
     * Adds the attribute keys used for character data.
     * @param keys a <code>Vector</code> to add the attribute keys to
     * @see beldetia.struc.graphics.MRectangle#addCdataAttributeKeys
    (java.util.Vector)
     */
    public void addCdataAttributeKeys(Vector keys) {
        keys.addElement("text");
    }

    /**
     * Returns the value of the attribute with the specified key.
     * @param key attribute key
     * @return the value of the attribute with the specified key
     * @see beldetia.struc.graphics.MRectangle#getAttribute(java.lang.String)
     */
    public String getAttribute(String key) {
        String value = super.getAttribute(key);
        if (value != null) {
            // the attribute is handled by MRectangle
            return value;
        } else if (key.equals("text")) {
            // Escaped here and unescaped in setAttribute, so the text round-trips through the
            // attribute.
            return EncodingUtil.escape(text);
        } else if (key.equals("fontSize")) {
            return String.valueOf(fontSize);
        } else {
            // unknown attribute
            return null;
        }
    }

    /**
     * Sets the value of the attribute with the specified key.
     * @param key attribute key
     * @param value attribute value
     * @see beldetia.struc.graphics.MRectangle#setAttribute(java.lang.String,
    java.lang.String)
     */
    public void setAttribute(String key, String value) {
        if (key.equals("text")) {
            text = EncodingUtil.unescape(value);
        } else if (key.equals("fontSize")) {
            // A value that is not a number throws NumberFormatException.
            fontSize = Double.valueOf(value).doubleValue();
        } else {
            // unknown attribute
            super.setAttribute(key, value);
        }
    }

    /**
     * Determines whether a string contained in this text box has been selected,
     * and thus the selection can be copied or deleted.
     * @return <code>true</code>, if there is a selection;
     * <code>false</code>, otherwise
     */
    public boolean hasSelection() {
        // Equal ends mean no selection, wherever they lie.
        return selectionEndPosition != selectionStartPosition;
    }

    /**
     * Gets the string selected by the user.
     * @return the string selected by the user; <code>null</code> if there is no
     * selection
     */
    public String getSelectedString() {
        if (hasSelection()) {
            return text.substring(getSelectionStartPos(), getSelectionEndPos());
        } else {
            return null;
        }
    }

    /**
     * Backspace has been pressed: delete the letter before the cursor or the
     * selection if there is any.
     */
    public void deleteCharBackward() {
        MTextBoxModule.deleteCharBackwards(this);
    }

    /**
     * Delete has been pressed: delete the letter after the cursor or the
     * selection if there is any.
     */
    public void deleteChar() {
        MTextBoxModule.deleteChar(this);
    }

    /**
     * A character has been typed: add it after the cursor.
     * @param c a character
     */
    public void addChar(char c) {
        addString(String.valueOf(c));
    }

    /**
     * A string has been pasted: add it after the cursor.
     * @param s a string
     */
    public void addString(String s) {
        MTextBoxModule.addString(this, s);
    }

    /**
     * Gets the position of the text before which the cursor is located.
     * @return the position of the text before which the cursor is located
     */
    public int getCursorPos() {
        return cursorPosition;
    }

    /**
     * Sets the position of the text before which the cursor is located.
     * @param pos the position of the text before which the cursor is located
     * @param shiftPressed <code>true</code>, if the shift key has been pressed;
     * <code>false</code>, otherwise
     */
    public void setCursorPos(int pos, boolean shiftPressed) {
        // The selection anchor is set to the old cursor only when no selection exists yet; later
        // shift moves change only the other end. Example: with the cursor at 3, shift to 7 gives
        // 3..7; shift again to 1 keeps anchor 3 with end 1, reported as 1..3.
        if (shiftPressed) {
            if (!hasSelection()) {
                selectionStartPosition = cursorPosition;
            }
            selectionEndPosition = pos;
        } else {
            // Without shift, any selection is dropped.
            unselectContents();
        }
        this.cursorPosition = pos;
    }

    /**
     * Up arrow has been pressed: move the cursor up.
     * @param shiftPressed <code>true</code>, if the shift key has been pressed;
     * <code>false</code>, otherwise
     */
    public void cursorUp(boolean shiftPressed) {
        MTextBoxModule.cursorUp(this, shiftPressed);
    }

    /**
     * Down arrow has been pressed: move the cursor down.
     * @param shiftPressed <code>true</code>, if the shift key has been pressed;
     * <code>false</code>, otherwise
     */
    public void cursorDown(boolean shiftPressed) {
        MTextBoxModule.cursorDown(this, shiftPressed);
    }

    /**
     * Gets the position of the text before which the user's selection begins.
     * @return the position of the text before which the user's selection
     * begins
     */
    public int getSelectionStartPos() {
        // The stored ends are unordered, since the anchor may lie after the moving end; this
        // returns the smaller one.
        return selectionStartPosition < selectionEndPosition
        ? selectionStartPosition : selectionEndPosition;
    }

    /**
     * Gets the position of the text after which the user's selection ends.
     * @return the position of the text after which the user's selection ends
     */
    public int getSelectionEndPos() {
        return selectionStartPosition < selectionEndPosition
        ? selectionEndPosition : selectionStartPosition;
    }

    /**
     * Modifies the points bounding this rectangle.
     * @param points four points that define a rectangle
     * @see beldetia.struc.graphics.MRectangle#setPoints(beldetia.struc.MPoint[])
     */
    public void setPoints(MPoint[] points) {
        super.setPoints(points);
        // New bounds invalidate the recorded minimum height, so the next paint without auto height
        // records it again.
        minimumHeightSet = false;
    }

    /**
     * Determines whether color is an attribute of this graphics object.
     * @return <code>true</code>
     */
    public boolean hasColor() {
        return true;
    }

    /**
     * Determines whether background color is an attribute of this graphics
     * object.
     * @return <code>true</code>
     */
    public boolean hasBackground() {
        return true;
    }

    /**
     * Determines whether font face is an attribute of this graphics object.
     * @return <code>true</code>
     */
    public boolean hasFace() {
        return true;
    }

    /**
     * Transforms this object according to a coordinate transform.
     * @see beldetia.struc.graphics.MRectangle#transform
    (beldetia.struc.CTransform3D, int)
     */
    public void transform(CTransform3D transform, int options) {
        super.transform(transform, options);
        double scale = transform.getScale();
        // Font size follows the transform scale, and each call multiplies again: 12 scaled twice
        // by 2 becomes 48.
        fontSize *= scale;
    }

    /**
     * Paints this text box.
     * @param g a 2D graphics context
     * @param transform a coordinate transform
     * @param options drawing options
     * @param color color of drawing
     * @param background background color of drawing, or <code>null</code> if
     * transparent
     * @param cursorColor color of the cursor, or <code>null</code> if no cursor
     * is to be drawn
     * @see beldetia.struc.graphics.MRectangle#paint
(java.awt.Graphics, beldetia.struc.CTransform3D, int,
    java.awt.Color, java.awt.Color, java.awt.Color)
     */
    public void paint(Graphics g, CTransform3D transform, int options,
            Color color, Color background, Color cursorColor) {
        // Example: the default size 12 gives f = 0.616 * 12 / 144, about 0.0513.
        double f = 0.6160000000000001*fontSize/144;

        // Obtain the boundaries of the text box.
        MPoint p1 = getPoint(0);
        MPoint p2 = getPoint(1);
        MPoint p3 = getPoint(2);
        MPoint p4 = getPoint(3);
        DPoint3 x = p1.getLocation();
        DPoint3 y = p2.getLocation();
        DPoint3 z = p3.getLocation();
        DPoint3 w = p4.getLocation();

        // Transform these points according to the specified transform.
        // and drawing options
        transform.transform(x);
        transform.transform(y);
        transform.transform(z);
        transform.transform(w);

        // Calculate a transform vector from a local coordinate system to
        // sceen coordinates.
        double length1 = Math.sqrt((y.x - x.x) * (y.x - x.x) + (y.y - x.y) *
                                     (y.y - x.y) +
                                     (y.z - x.z) * (y.z - x.z));
        double length2 = Math.sqrt((w.x - x.x) * (w.x - x.x) + (w.y - x.y) *
                                     (w.y - x.y) +
                                     (w.z - x.z) * (w.z - x.z));
        double length3 = Math.sqrt((z.x - y.x) * (z.x - y.x) + (z.y - y.y) *
                                     (z.y - y.y) +
                                     (z.z - y.z) * (z.z - y.z));


        // t0..t2 is the unit vector along the top edge, t3..t5 along the left edge, and t6..t8
        // along the right edge. Each keeps the screen-axis default set here when its edge is
        // degenerate.
        double t2 = 0.;
        double t3 = 0.;
        double t4 = 1.;

        double t0 = 1.;
        double t1 = 0.;
        double t5 = 0.;

        double t6 = 0.;
        double t7 = 1.;
        double t8 = 0.;


        // scale1 converts font units into screen units. An edge shorter than a tenth of a font
        // unit keeps the default axis vector, so there is no division by a near-zero length.
        double scale1 = Math.abs(transform.getScale() * f);
        double len1 = 0.1 * scale1;
        if (length1 > len1) {
            t0 = (y.x - x.x) / length1;
            t1 = (y.y - x.y) / length1;
            t2 = (y.z - x.z) / length1;
        }
        if (length2 > len1) {
            t3 = (w.x - x.x) / length2;
            t4 = (w.y - x.y) / length2;
            t5 = (w.z - x.z) / length2;
        }
        if (length3 > len1) {
            t6 = (z.x - y.x) / length3;
            t7 = (z.y - y.y) / length3;
            t8 = (z.z - y.z) / length3;
        }


        Object oldtr = GraphicsUtil.setAffineTransform(g,
                x.x, x.y, t0 * scale1, t1 * scale1, t3 * scale1, t4 * scale1);

        // Height measured in the screen plane only.
        currentHeight = (int) Math.round(Math.sqrt((w.x - x.x) * (w.x - x.x)
                + (w.y - x.y) * (w.y - x.y)) / scale1);

        // Change to the predefined font.
        Font oldf = g.getFont();
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        currentFontMetrics = fm;
        int ascent = fm.getAscent();
        int descent = fm.getDescent();

        // Wrap the text and determine the box height.
        wrap(fm, x, y, scale1);
        // Empty text still reserves one row of height.
        int lc = getLineCount();
        if (lc == 0) {
            lc = 1;
        }
        // Example: 3 rows with ascent 10 and descent 3 give rh = 39.
        int rh = lc * (ascent + descent);

        if (autoHeight || autoSize) {
            // Parsed as (rh != currentHeight && rh >= minimumHeight) || autoSize. With autoHeight
            // alone, the box is refitted only when the text height changed and does not drop below
            // the recorded minimum height. With autoSize it is always refitted.
            if (rh != currentHeight && rh >= minimumHeight || autoSize) {
                DPoint3 ur = y;
                if (autoSize) {
                    // With autoSize the right edge is rebuilt from the top-left corner along the
                    // top-edge direction, using the widest row found by wrap.
                    ur = new DPoint3(x);
                    ur.x += t0*currentWidth*scale1;
                    ur.y += t1*currentWidth*scale1;
                    ur.z += t2*currentWidth*scale1;
                }
                DPoint3 lr = new DPoint3(ur);
                DPoint3 ul = new DPoint3(x);

                currentHeight = rh;
                double h = rh * scale1;
                lr.x += t6*h;
                lr.y += t7*h;
                lr.z += t8*h;
                ul.x += t3*h;
                ul.y += t4*h;
                ul.z += t5*h;

                // The new corners were built in screen space, so the inverse of the paint
                // transform maps them back to model coordinates before they are stored.
                CTransform3D y1 = new CTransform3D(transform);
                y1.invert();
                y1.transform(ur);
                y1.transform(lr);
                y1.transform(ul);
                MPoint[] m1 = new MPoint[4];
                m1[0] = p1;
                m1[1] = new MPoint(ur);
                m1[2] = new MPoint(lr);
                m1[3] = new MPoint(ul);
                // Calls the superclass directly, so minimumHeightSet is not cleared as this
                // class's setPoints would do. The first corner p1 stays unchanged.
                super.setPoints(m1);
            }
            // autoHeight is a one-shot request and is consumed by this paint.
            autoHeight = false;
        } else if (!minimumHeightSet) {
            minimumHeight = currentHeight;
            minimumHeightSet = true;
        }

        // Restored before the superclass paints the frame, which sets its own transform; the text
        // transform is applied again afterwards.
        GraphicsUtil.setTransform(g, oldtr);

        // Draw the text box frame, background and selected marks.
        super.paint(g, transform, options, color, background, cursorColor);

        Object old = GraphicsUtil.setClip(g, getClipObject(transform));
        GraphicsUtil.setAffineTransform(g,
                x.x, x.y, t0 * scale1, t1 * scale1, t3 * scale1, t4 * scale1);

        double tx = x.x;
        double ty = x.y + ascent;
        int lineOffset;
        int charOffset;
        int lh = ascent + descent;
        Color oldColor = g.getColor();

        if (color != null) {
            g.setColor(color);
        }
        Color bg = getBackground();
        if (bg == null) {
            // With a transparent background, selected text is drawn in the bitwise inverse of the
            // current color. Color(int) ignores the alpha byte, so black 0xFF000000 becomes opaque
            // white.
            bg = new Color(~g.getColor().getRGB());
        }

        for (int row = 0; row < getLineCount(); row++) {
            lineOffset = lh * row;
            // Rows that start at or below the box's bottom are not drawn.
            if (lineOffset >= currentHeight) {
                break;
            }
            String s = getLine(row);
            if (s.endsWith("\n")) {
                s = s.substring(0, s.length() - 1);
            }
            ty = x.y + ascent + lineOffset;

            // no selection
            if (!hasSelection()) {
                GraphicsUtil.drawString(g, null, s, tx, ty);
                continue;
            }

            // Draw the selection with inverted colors.
            if (row > selectionStartRow && row < selectionEndRow) {
                g.setColor(bg);
                GraphicsUtil.drawString(g, color, s, tx, ty);
                g.setColor(color);
            } else {
                if (row == selectionStartRow) {
                    charOffset = selectionStartColumn;
                    GraphicsUtil.drawString(g, null,
                            s.substring(0, charOffset), tx, ty);
                    g.setColor(bg);
                    // The end column is used on this row only when it fits the stripped row;
                    // otherwise the selection runs to the end of the row.
                    if (selectionEndRow == selectionStartRow
                            && selectionEndColumn <= s.length()) {
                        charOffset = selectionEndColumn;
                        drawString(g, color, s.substring(0, charOffset),
                                selectionStartColumn,tx,ty);
                        g.setColor(color);
                        drawString(g, null, s, charOffset,tx,ty);
                    } else {
                        drawString(g, color, s,
                                selectionStartColumn,tx,ty);
                        g.setColor(color);
                    }
                } else {
                    if (row == selectionEndRow) {
                        charOffset = selectionEndColumn;
                        g.setColor(bg);
                        GraphicsUtil.drawString(g, color,
                                s.substring(0, charOffset), tx, ty);
                        g.setColor(color);
                        drawString(g, null, s, charOffset,tx,ty);
                    } else {
                        GraphicsUtil.drawString(g, null, s, tx, ty);
                    }
                }
            }
        }

        // Draw the text cursor (option bit 2).
        if ((options & 2) != 0) {
            drawCursor(g, x, fm, cursorColor);
        }

        GraphicsUtil.setTransform(g, oldtr);
        GraphicsUtil.setClip(g, old);
        g.setColor(oldColor);
        g.setFont(oldf);
    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    /**
     * Removes the selection from the text.
     */
    public void unselectContents() {
        super.unselectContents();
        selectionStartPosition = 0;
        selectionEndPosition = 0;
    }

    private static void drawString(Graphics g, Color bg, String text,
            int offset, double x, double y) {
        FontMetrics fm = g.getFontMetrics();
        // offset must not exceed the text length. The skipped prefix is measured with the graphics
        // context's current font.
        if (offset > 0) {
            double w = fm.stringWidth(text.substring(0, offset));
            GraphicsUtil.drawString(g, bg, text.substring(offset),x + w,y);
        } else {
            GraphicsUtil.drawString(g, bg, text,x,y);
        }
    }

    /**
     * Draws the cursor.
     * @param g a 2D graphics context
     * @param x origin of the text box
     * @param fm font metrics
     * @param cursorColor color of drawing the cursor; <code>null</code>, if
     * XOR-mode is used
     */
    private void drawCursor(Graphics g, DPoint3 x, FontMetrics fm,
            Color cursorColor) {
        // The cursor is drawn when a cursor color is given, or when the box is selected and empty
        // even without one.
        if (cursorColor != null || (isSelected() && isEmpty())) {
            if (cursorPosition >= 0) {
                int i = 0;

                // Find the X coordinate of the cursor within the current row.
                if (cursorColumn > 0 && cursorRow < getLineCount()) {
                    String s = getLine(cursorRow);
                    if (s.endsWith("\n")) {
                        s = s.substring(0, s.length()-1);
                    }
                    i = fm.stringWidth(s.substring(0, cursorColumn));
                }

                int ascent = fm.getAscent();
                // Here scale1 is the integer line height, not the scale factor used in paint.
                int scale1 = ascent + fm.getDescent();
                int j = scale1 * cursorRow;
                int k = (int) Math.round(x.x) + i;
                int l = (int) Math.round(x.y) + ascent + j;

                // Draw the cursor on the screen.
                g.drawLine(k,l + fm.getDescent(),k,l - ascent);
            }
        }
    }

    /**
     * Performs wrapping for every line according to the width defined by
     * <code>(x, y)</code>, and determines the current width.
     * @param fm font metrics
     * @param x first bounding point
     * @param y second bounding point
     * @param scale1 scale factor
     */
    private void wrap(FontMetrics fm, DPoint3 x, DPoint3 y, double scale1) {
        double fx = y.x - x.x;
        double fy = y.y - x.y;
        double fz = y.z - x.z;
        if (autoSize) {
            currentWidth = 0;
        } else {
            // Width is in font units: the screen length of the top edge divided by scale1. With
            // autoSize it starts at 0 and grows to the widest unwrapped row.
            currentWidth = (int) Math.round(Math.sqrt(fx*fx + fy*fy + fz*fz)/
                    scale1);
        }

        wrappedLines.removeAllElements();
        wrappedLinePositions.removeAllElements();
        int startOffset = 0;
        boolean tooWide = false;
        // Splits on newlines, and each row keeps its trailing newline. When a row is wider than
        // the box and autoSize is off, splitting stops and everything from startOffset on is
        // wrapped by MTextBoxModule.wrap.
        for (int i = 0; i < text.length() && !tooWide; i++) {
            if (text.charAt(i) == '\n') {
                int width = fm.stringWidth(text.substring(startOffset, i));
                if (width > currentWidth && !autoSize) {
                    tooWide = true;
                } else {
                    if (width > currentWidth) {
                        currentWidth = width;
                    }
                    addLine(text.substring(startOffset, i + 1), startOffset,
                            fm);
                    startOffset = i + 1;
                    // Places any cursor or selection end that sits exactly at the start of the
                    // next row; the following addLine call may refine it.
                    setRowAndColumn0(startOffset);
                }
            }
        }
        if (!tooWide) {
            String s = text.substring(startOffset);
            if (s.length() != 0) {
                int width = fm.stringWidth(s);
                if (width > currentWidth && !autoSize) {
                    tooWide = true;
                } else {
                    if (width > currentWidth) {
                        currentWidth = width;
                    }
                    addLine(s, startOffset, fm);
                }
            }
        }
        if (tooWide) {
            MTextBoxModule.wrap(this, startOffset, fm);
        }
        // A trailing newline yields an extra empty row at offset text.length(), so a cursor at the
        // very end has a row to sit on. Example: "ab\n" gives rows "ab\n" at 0 and "" at 3.
        if (text.endsWith("\n")) {
            addLine("", text.length(), fm);
        }
    }

    void setRowAndColumn0(int position) {
        int currentRow = getLineCount();
        if (cursorPosition == position) {
            cursorRow = currentRow;
                cursorColumn = 0;
        }
        if (getSelectionStartPos() == position) {
            selectionStartRow = currentRow;
            selectionStartColumn = 0;
        }
        if (getSelectionEndPos() == position) {
            selectionEndRow = currentRow;
            selectionEndColumn = 0;
        }
    }

    void addLine(String s, int lineOffset, FontMetrics fm) {
        int currentRow = getLineCount();
        // A position equal to the row's end offset also matches this row. If that row ends in a
        // newline, the position moves to column 0 of the next row. Example: row "ab\n" at offset 0
        // with the cursor at 3 gives row + 1, column 0.
        if (cursorPosition >= lineOffset
                && cursorPosition <= lineOffset + s.length()) {
            cursorRow = currentRow;
            cursorColumn = cursorPosition - lineOffset;
            if (cursorColumn == s.length() && s.endsWith("\n")) {
                cursorColumn = 0;
                cursorRow++;
            }
        }
        // Row and column come from the normalized selection start, so selectionStartRow and
        // selectionStartColumn always refer to the smaller of the two selection positions.
        if (getSelectionStartPos() >= lineOffset
                && getSelectionStartPos() <= lineOffset + s.length()) {
            selectionStartRow = currentRow;
            selectionStartColumn = getSelectionStartPos()-lineOffset;
            if (selectionStartColumn == s.length() && s.endsWith("\n")) {
                selectionStartColumn = 0;
                selectionStartRow++;
            }
        }
        if (getSelectionEndPos() >= lineOffset
                && getSelectionEndPos() <= lineOffset + s.length()) {
            selectionEndRow = currentRow;
            selectionEndColumn = getSelectionEndPos()-lineOffset;
            if (selectionEndColumn == s.length() && s.endsWith("\n")) {
                selectionEndColumn = 0;
                selectionEndRow++;
            }
        }
        wrappedLines.addElement(s);
        // Both vectors grow together so row indices match.
        wrappedLinePositions.addElement(new Integer(lineOffset));
    }

    /**
     * Determines the position of the cursor after the mouse is clicked within
     * the bounding box.
     * @param x location of the click
     * @param shiftPressed <code>true</code>, if the shift key has been pressed;
     * false, otherwise
     * @return position of the cursor
     */
    public int determinePosition(DPoint3 x, boolean shiftPressed) {
        return MTextBoxModule.determinePosition(this, x, shiftPressed);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Written in this order: revision byte, font, text, fontSize, cursor, selection start,
        // selection end, and flags with bit 0 for autoSize. readObject must read them in the same
        // order.
        out.writeByte(1); // revision 1
        out.writeObject(font);
        out.writeObject(text);
        out.writeDouble(fontSize);
        out.writeInt(cursorPosition);
        out.writeInt(selectionStartPosition);
        out.writeInt(selectionEndPosition);
        int flags = 0;
        if (autoSize) {
            flags |= 1;
        }
        out.writeInt(flags);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException,
            IOException {
        int revision = in.readByte();
        // Newer revisions are rejected. Revision 0 streams carry no fontSize, so the default size
        // is used for them.
        if (revision > 1) {
            throw new IOException("Cannot deserialize text object with future "
                    + "version (" + revision + ")");
        }

        font = (Font) in.readObject();
        text = (String) in.readObject();
        if (revision > 0) {
            fontSize = in.readDouble();
        } else {
            fontSize = FONT_DEFAULT_SIZE;
        }
        cursorPosition = in.readInt();
        selectionStartPosition = in.readInt();
        selectionEndPosition = in.readInt();
        autoSize = (in.readInt() & 1) != 0;

        // Wrap data is not stored. The vectors are recreated empty, and rows and columns are
        // recomputed on the next paint.
        wrappedLines = new Vector();
        wrappedLinePositions = new Vector();
    }
}
