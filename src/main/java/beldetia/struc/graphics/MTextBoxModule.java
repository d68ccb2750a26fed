package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;

/**
 * Contains layout and editing functions for MTextBox.
 */
class MTextBoxModule {

    /**
     * Splits the text of the given MTextBox into word-sized chunks so that
     * none of the lines is wider than the box's current width in pixels
     * (word-sized chunks may exceed that width, but they are not split
     * further).
     */
    static void wrap(MTextBox label, int row1, FontMetrics fm) {
        String text = label.getText();
        int row0 = row1;
        int linePos1 = -1;
        String suffix1 = null;

        // Scans from row1 and keeps row0 as the start of the line being measured; each pass
        // measures the whole text from row0 through pos, so the work grows with line length.
        for (int pos = row1; pos < text.length(); pos++) {
            char c = text.charAt(pos);
            String suffix0 = text.substring(row0, pos + 1);

            // A newline always ends the line and is kept as part of it, so a line ends with "\n"
            // except possibly the last one.
            if (c == '\n') {
                label.addLine(suffix0, row0, fm);
                row1 = pos + 1;
                suffix1 = null;
            } else if (fm.stringWidth(suffix0) > label.currentWidth) { // we have exceeded line width
                // When the overflowing character is a blank, the line ends just after it and the
                // blank stays on the line, so it does not start the next line.
                if (c == ' ' || c == '\t') { // line is one character too wide, no need for replacements
                    label.addLine(suffix0, row0, fm);
                    row1 = pos + 1;
                    suffix1 = null;
                } else if (suffix1 != null) { // we have passed the last space character in this line
                    label.addLine(suffix1, row0, fm);
                    row1 = linePos1;
                    suffix1 = null;
                } else { // we have not passed a space character in this line yet
                    label.addLine(text.substring(row0, pos), row0, fm);
                    row1 = pos;
                }
            } else { // line is not too wide yet
                if ((c == ' ' || c == '\t')) {
                    // Only blanks after the first character of the line are break points, which
                    // stops an empty line from being emitted when a line starts with a blank.
                    if (pos > row0) { // a space at the very start of the line is not a break point
                        linePos1 = pos + 1;
                        suffix1 = suffix0;
                    }
                }
            }
            // row1 only moves when a line is emitted, so row0 stays fixed while the current line
            // grows.
            label.setRowAndColumn0(row1);
            row0 = row1;
        }

        // Whatever follows the last break becomes the final line; when the text ends exactly at a
        // break, no empty line is added.
        if (row1 < text.length()) {
            label.addLine(text.substring(row1), row1, fm);
        }
    }


    /**
     * Adds a (not-null) string to the cursor position, or replaces the
     * currently selected text with it.
     */
    static void addString(MTextBox label, String s) {
        String text = label.getText();
        int cursorPos = label.cursorPosition;

        int selectionStartPos = label.getSelectionStartPos();
        int selectionEndPos = label.getSelectionEndPos();

        // With a selection, the typed string replaces the whole range and the cursor lands right
        // after the inserted text.
        if (label.hasSelection()) {
            label.setText(text.substring(0, selectionStartPos) + s + text.substring(selectionEndPos));
            label.cursorPosition = selectionStartPos + s.length();
            label.unselectContents();
        } else {
            String text1;
            // When the cursor is at the end, the text is appended without splitting it.
            if (cursorPos == text.length()) {
                text1 = text + s;
            } else {
                text1 = text.substring(0, cursorPos) + s + text.substring(cursorPos);
            }
            label.setText(text1);
            label.cursorPosition += s.length();
        }
        // The text changed, so the box height is marked for recalculation.
        label.autoHeight = true;
    }


    /**
     * Calls <tt>deleteChar()</tt> if there is any selection, deletes the
     * character before the cursor position if not.
     */
    static void deleteCharBackwards(MTextBox label) {
        int cursorPos = label.cursorPosition;
        if (label.hasSelection()) {
            deleteChar(label);
            label.autoHeight = true;
        } else if (cursorPos > 0) {
            String text = label.getText();
            label.setText(text.substring(0, cursorPos - 1)
                          + text.substring(cursorPos));
            label.cursorPosition--;
            label.autoHeight = true;
        }
    }


    /**
     * Deletes the selected string or the character that is pointed by
     * the cursor position.
     */
    static void deleteChar(MTextBox label) {
        String text = label.getText();
        int cursorPos = label.cursorPosition;
        int selectionStartPos = label.getSelectionStartPos();
        int selectionEndPos = label.getSelectionEndPos();
        if (label.hasSelection()) {
            label.setText(text.substring(0, selectionStartPos)
                          + text.substring(selectionEndPos));
            // The selection start is read again after setText, while the selection still exists,
            // and before unselectContents clears it.
            label.cursorPosition = label.getSelectionStartPos();
            label.unselectContents();
            label.autoHeight = true;
        } else if (cursorPos < text.length()) {
            String text1 = text.substring(0, cursorPos);
            // The tail after the deleted character is added only if one exists; at the last
            // character the text just gets shorter.
            if (cursorPos + 1 < text.length()) {
                text1 += text.substring(cursorPos + 1);
            }
            label.setText(text1);
            label.autoHeight = true;
        }
    }


    /**
     * Moves the cursor position (and current line index) to a previous line,
     * trying to preserve the column number. If we have fewer characters on
     * the line we are moving to than the current column number, the column
     * number is decreased.
     */
    static void cursorUp(MTextBox label, boolean shiftPressed) {
        int currentColumn = label.cursorColumn;
        if (label.cursorRow > 0) {
            label.cursorRow--;
            String line = label.getLine(label.cursorRow);
            // cursorPosition minus the column gives the start of the line the cursor left. Because
            // of the newline, this is one past the end of the new line.
            int newCursorPosition = label.cursorPosition - currentColumn;
            int newColumn = line.length();
            // A trailing newline cannot hold the cursor, so the usable column count is one less.
            if (line.endsWith("\n")) {
                newColumn--;
            }
            if (currentColumn > newColumn) {
                label.cursorColumn = newColumn;
                // Moves the cursor one position back from the old line start, which lands on the
                // trailing newline or blank of the line above.
                newCursorPosition--;
            } else {
                // Example: a line of length 10 and column 3 gives oldLineStart - 7, the fourth
                // character of the line above.
                newCursorPosition -= line.length() - currentColumn;
            }
            label.setCursorPos(newCursorPosition, shiftPressed);
        }
    }


    /**
     * Moves the cursor position (and current line index) to the next line,
     * trying to preserve the column number. If we have fewer characters on
     * the line we are moving to than the current column number, the column
     * number is decreased.
     */
    static void cursorDown(MTextBox label, boolean shiftPressed) {
        int currentColumn = label.cursorColumn;
        if (label.cursorRow < label.getLineCount() - 1) {
            String line = label.getLine(label.cursorRow);
            label.cursorRow++;
            // The old position plus the rest of the current line gives the start of the next line.
            // For example, position 12, column 2 and a line length of 8 give 18.
            int newCursorPosition = label.cursorPosition + line.length() - currentColumn;
            line = label.getLine(label.cursorRow);
            int newColumn = line.length();

            if (line.endsWith("\n")) {
                newColumn--;
            }
            if (currentColumn > newColumn) {
                currentColumn = newColumn;
                label.cursorColumn = newColumn;
            }
            newCursorPosition += currentColumn;
            label.setCursorPos(newCursorPosition, shiftPressed);
        }
    }


    /**
     * Determines a character position (counting from the string's beginning)
     * corresponding to the specified point. Takes rotation into
     * account. If <i>allowOutside</i> is set to <i>true</i>, the returned
     * character position is always valid, e.g., if the specified point is
     * to the left of the string, then the first character of the line is
     * returned. If <i>allowOutside</i> is set to <i>false</i> and the point
     * is not in the string's bounding box, -1 is returned.
     */
    static int determinePosition(MTextBox label, DPoint3 point, boolean allowOutside) {
        int width = label.currentWidth;
        int height = label.currentHeight;
        FontMetrics fm = label.currentFontMetrics;

        // determine rotation and scaling coefficients
        DPoint3 p0 = label.getPoint(0).getLocation();
        DPoint3 p1 = label.getPoint(1).getLocation();
        // The result of this call is not used. Only the corners at indexes 0, 1 and 3 are needed
        // to set up the box's axes.
        label.getPoint(2).getLocation();
        DPoint3 p3 = label.getPoint(3).getLocation();
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        double dz = p1.z - p0.z;
        double lx = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A degenerate box with a zero-length edge cannot be mapped to text coordinates.
        if (lx == 0) {
            return -1;
        }
        double ux = dx / lx;
        double uy = dy / lx;
        double uz = dz / lx;
        dx = p3.x - p0.x;
        dy = p3.y - p0.y;
        dz = p3.z - p0.z;
        double ly = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (ly == 0) {
            return -1;
        }
        double vx = dx / ly;
        double vy = dy / ly;
        double vz = dz / ly;

        // project onto the unit vectors u and v
        double px = ux * (point.x - p0.x) + uy * (point.y - p0.y) + uz * (point.z - p0.z);
        double py = vx * (point.x - p0.x) + vy * (point.y - p0.y) + vz * (point.z - p0.z);

        // transform to coordinate system
        // spanned by parallelogram vectors u' and v'
        // (length of these vectors equal the string's width and height)
        double dot = ux * vx + uy * vy + uz * vz;
        double px1 = (px - dot * py) / (1 - dot * dot);
        double py1 = (py - dot * px) / (1 - dot * dot);


        // Scales the axis fraction to pixels. For example, px1 / lx = 0.5 with a width of 200
        // gives x = 100.
        int x = (int) Math.round(width * (px1 / lx));
        int y = (int) Math.round(height * (py1 / ly));
        if (!allowOutside && (x < 0 || x >= width || y < 0 || y >= height)) {
            /* if we do not allow point (x, y) been outside of the string's bounding box */
            return -1;
        }

        // Once the bounds check is done, the lookup always clamps, so with allowOutside the result
        // never falls out of range.
        return determinePosition0(label, x, y, true, fm);
    }

    /**
     * Calculates the string position corresponding to (or just after) the
     * given pixel coordinates.
     *
     *   If alwaysReturn is set to false, the method returns -1 if the given
     * row is out of range or x is negative. If alwaysReturn is set to true:
     *   - if x is negative, the position of the line's first character is
     *     returned;
     *   - if x is past the end of the line, the position after the line's
     *     last visible character is returned;
     *   - if the row is negative, the first line is used;
     *   - if the row is larger than the number of lines, the last line is
     *     used.
     */
    private static int determinePosition0(MTextBox label, int x, int y, boolean alwaysReturn, FontMetrics fm) {
        // Each line's pixel height is taken to be ascent plus descent, with no leading between
        // lines.
        int lineIndex = y / (fm.getAscent() + fm.getDescent());
        int lineCount = label.getLineCount();

        if (lineCount == 0) {
            return -1;
        }

        if (lineIndex < 0) {
            if (alwaysReturn) {
                lineIndex = 0;
            } else {
                return -1;
            }
        }
        if (lineIndex >= lineCount) {
            if (alwaysReturn) {
                lineIndex = lineCount - 1;
            } else {
                return -1;
            }
        }

        // at this point (x, y) is both row and column-wise valid 

        String line = label.getLine(lineIndex);
        // Drops one trailing blank or newline, so a click past the end of a line does not place
        // the cursor after the invisible character.
        if (line.endsWith(" ") || line.endsWith("\n")) {
            line = line.substring(0, line.length() - 1); // we don't want the location after the invisible character
        }

        int charPos = label.getLinePosition(lineIndex);
        if (x < 0) {
            return alwaysReturn ? charPos : -1;
        }

        int charWidth0 = 0;
        // Measures each prefix, so a character covers pixels from charWidth0 up to but not
        // including charWidth1. A point on the boundary belongs to the next character.
        for (int i = 1; i <= line.length(); i++) {
            int charWidth1 = fm.stringWidth(line.substring(0, i));
            // x falls on the i-th character of the line
            if (x >= charWidth0 && x < charWidth1) {
                return charPos + i - 1;
            }
            charWidth0 = charWidth1;
        }

        return charPos + line.length();
    }
}
