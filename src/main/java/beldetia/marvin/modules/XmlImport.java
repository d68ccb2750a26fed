/*
 * Provides a line-based XML tokenizer and tag reader for subclasses that parse XML formats from a
 * PositionedInputStream. nextToken0 splits the current line into raw tokens, and nextToken joins a
 * quoted string into one token. readNextTag, readTagProperties, readClosing and readData read tags
 * and text on top of these. All of them share one cursor (the current line with a newline
 * appended, its file offset and a column), so they must be called in document order after
 * initImport. Tag file offsets are recorded so callers can locate each tag in the stream.
 */
package beldetia.marvin.modules;

import beldetia.formats.PositionedInputStream;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public abstract class XmlImport {

    protected PositionedInputStream inputStream;

    /**
     * The line being tokenized, with a "\n" appended so that the end of the line also ends its
     * last token; null before the first read.
     */
    private String currentLine;
    /**
     * Stream offset of the first character of currentLine; adding a column to it gives a file
     * position.
     */
    private long currentLineFilePos;
    private int currentColumn;
    private boolean afterHeader;
    private boolean tagClosing;
    private boolean tagSingle;
    /**
     * While true, nextToken0 returns '=' as a token of its own; elsewhere '=' is a plain token
     * character.
     */
    private boolean readingTagProperties;
    private long currentTagFilePos;

    private Properties tagProperties = new Properties();
    /**
     * Offset of the first character of the token that nextToken0 most recently began.
     */
    private long lastTokenStartPos;
    // characters that are not part of a plain token
    private static final boolean[] needsCDATA = new boolean[256];

    static {
        // Letters, digits and the listed punctuation join tokens. Every other code from 0 to 255
        // is a delimiter, including whitespace, '"', '>', ';' and all codes 128 to 255. Codes
        // above 255 are never looked up, so they join tokens.
        for (int i = 0; i < 256; i++) {
            if ((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z') || (i >= '0' && i <= '9') ||
                "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(i) >= 0) {
                continue;
            }
            needsCDATA[i] = true;
        }
    }

    /**
     * Must run before any reading method; tag flags and tagProperties keep their old values until
     * the next tag is read.
     */
    protected void initImport(PositionedInputStream istream) {
        this.inputStream = istream;
        this.currentLine = null;
        this.currentLineFilePos = 0;
        this.currentColumn = 0;
        this.lastTokenStartPos = 0;
        this.afterHeader = false;
    }

    protected String getTagProperty(String name) {
        String value = getTagPropertyEscaped(name);
        return value != null ? unescapeString(value) : null;
    }

    /**
     * @return the escaped value of the attribute
     */
    protected String getTagPropertyEscaped(String name) {
        return tagProperties.getProperty(name);
    }

    /**
     * Reads the stored, still-escaped value after dropping one leading '+'. A missing or
     * unparsable value gives null either way: "+12" gives 12, "1.5" gives null.
     */
    protected Integer getTagPropertyAsInteger(String name) {
        String value = getTagPropertyEscaped(name);
        if (value != null) {
            try {
                if (value.startsWith("+")) {
                    value = value.substring(1);
                }
                return Integer.valueOf(value);
            } catch (NumberFormatException nfe) {
                // skip
            }
        }
        return null;
    }

    protected void addTagProperties(Properties ht) {
        for (Enumeration e = tagProperties.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            ht.put(key, unescapeString(tagProperties.getProperty(key)));
        }
    }

    /**
     * For a start tag this is the offset of its '<'. After readNextTag returns an end tag, it is
     * the first non-whitespace character after the '>' on that line; after readClosing, it is just
     * past the '>'.
     */
    protected long getCurrentTagFilePos() {
        return currentTagFilePos;
    }

    protected boolean isTagClosing() {
        return tagClosing;
    }

    protected boolean isTagSingle() {
        return tagSingle;
    }

    /**
     * Skip the whole tag
     */
    protected void skipTag(String tag) throws IOException {
        // Call after readNextTag has returned tag as an open start tag. Nested open tags are
        // skipped by recursion, and self-closing ones, which report both closing and single, are
        // ignored. An end tag with another name, or end of file, throws IOException.
        String tag1;
        while ((tag1 = readNextTag()) != null) {
            if (!isTagClosing()) {
                skipTag(tag1);
                // recursion
            } else if (!isTagSingle()) {
                if (tag1.equals(tag)) {
                    break;
                } else {
                    throw new IOException("unexpected tag closing");
                }
            } // else skip
        }
        if (tag1 == null) {
            throw new IOException("unexpected end of file");
        }
    }

    /**
     * @return null, if no more tags
     */
    protected String readNextTag() throws IOException {
        String s;
        while ((s = nextToken()) != null) {
            // In the declaration '=' is not a delimiter, so `encoding="UTF-8"` arrives as
            // "encoding=" followed by the quoted value as one token, which is passed to
            // setEncoding before later lines are read.
            if (!afterHeader && s.equals("<?xml")) {
                // <?xml version="1.0" encoding="UTF-8"?>
                while ((s = nextToken()) != null) {
                    if (s.equalsIgnoreCase("encoding=")) {
                        if ((s = nextToken()) != null) {
                            // encoding specified
                            inputStream.setEncoding(s);
                        } else {
                            break;
                        }
                    }
                    if (s.equals(">")) {
                        break;
                    }
                }
                afterHeader = true;
            } else if (s.startsWith("<!--")) { // comments
                while ((s = nextToken()) != null) {
                    if (s.equals("-->")) {
                        break;
                    }
                }
            } else if (s.startsWith("<!")) { // <!DOCTYPE blabla>
                while ((s = nextToken()) != null) {
                    if (s.equals(">")) {
                        break;
                    }
                }
            } else if (s.startsWith("</")) { // '</':
                tagClosing = true;
                tagSingle = false;
                if (!nextToken().equals(">")) {
                    throw new IOException("'>' expected");
                }
                currentTagFilePos = currentLineFilePos + currentLine.length(); // end of the line, if
                // only whitespace follows
                for (int i = currentColumn; i < currentLine.length(); i++) {
                    char c = currentLine.charAt(i);
                    if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                        currentTagFilePos = currentLineFilePos + i;
                        break;
                    }
                }
                return s.substring(2);
            } else if (s.startsWith("<")) {
                currentTagFilePos = lastTokenStartPos;
                String tag = s.substring(1);
                // '/' is a token character, so "<br/>" arrives as "<br/" and is marked single
                // here. "<br />" instead yields a separate "/>" that makes readTagProperties
                // return false.
                boolean single = tag.endsWith("/");
                if (single) {
                    tag = tag.substring(0, tag.length() - 1);
                }
                boolean open = readTagProperties(tag) && !single;
                tagClosing = !open;
                tagSingle = !open;
                return tag;
            }
        }

        return null;
    }

    /**
     * @return true, if the start tag ends with '>'; false for '/>' or end of file
     */
    protected boolean readTagProperties(String tag) throws IOException {
        String s;
        tagProperties.clear();
        // Makes name=value split into three tokens; the finally block resets it even when a syntax
        // error is thrown.
        readingTagProperties = true;

        try {
            // Each pass reads a name, "=" and a value, which is either a quoted string without its
            // quotes or one bare token, stored with entities still escaped. A repeated name keeps
            // its last value.
            while ((s = nextToken()) != null && !s.equals(">")) {
                if (s.equals("/>")) {
                    readingTagProperties = false;
                    return false;
                }
                String property = s;
                if (!nextToken().equals("=")) {
                    throw new IOException("Bad <" + tag + " " + property + "=...> syntax" + ", = missing");
                }
                s = nextToken();
                if (s == null) {
                    throw new IOException("Bad <" + tag + " " + property + "=...> syntax" + ", value missing");
                }
                tagProperties.put(property, s);
            }
        } finally {
            readingTagProperties = false;
        }

        return (s != null);
    }

    /**
     * Unlike readNextTag, this skips nothing: the very next tokens must be "</tag" and ">". The
     * '>' is consumed before the name is checked, so the recorded position is just past it.
     */
    protected void readClosing(String tag) throws IOException {
        String s;
        if ((s = nextToken()) == null) {
            throw new IOException("Premature end of file");
        }
        if (s.startsWith("</")) {
            readKet(tag);
            if (s.equals("</" + tag)) {
                currentTagFilePos = currentLineFilePos + currentColumn;
            } else {
                throw new IOException("Bad <" + tag + "> closing " + s + ">");
            }
        } else {
            throw new IOException("Closing tag expected for <" + tag + ">, not " + s);
        }
    }

    protected void readKet(String tag) throws IOException {
        String s;
        if ((s = nextToken()) == null) {
            throw new IOException("Premature end of file");
        }
        if (!s.equals(">")) {
            throw new IOException("Bad <" + tag + "> closing");
        }
    }

    protected String readData() throws IOException {
        String data;
        // A '<' at the cursor that does not open CDATA means the element has no text, so "" is
        // returned without consuming anything; for "<a></a>" the cursor after the first '>' sits
        // on "</a>".
        if (currentColumn < currentLine.length() &&
            currentLine.charAt(currentColumn) == '<' &&
            (currentLine.length() < currentColumn + 9 ||
            !currentLine.substring(currentColumn, currentColumn + 9).equals("<![CDATA["))) {
            return "";
        }
        // Otherwise the text is one token as split by nextToken, or the raw content of a CDATA
        // section, which may span lines.
        if ((data = nextToken()).equals("<![CDATA[")) {
            data = readCdata();
        }
        return EncodingUtil.unescape(data);
    }

    /**
     * Used for lexical analysis. Skips whitespace and returns quoted strings
     * as a single token.
     *
     * @return null if EOF reached
     */
    protected String nextToken() throws IOException {
        String token;

        // Empty strings from nextToken0 are skipped. A quoted string is gathered piece by piece,
        // across lines if needed, and returned without its quotes, so "" as a value gives an empty
        // token rather than being skipped.
        while ((token = nextToken0(false)) != null) {
            if (token.equals("\"")) {
                StringBuffer sb = new StringBuffer();
                while ((token = nextToken0(true)) != null) {
                    if (token.equals("\"")) {
                        break;
                    }
                    sb.append(token);
                }
                return sb.toString();
            }
            if (token.length() != 0) {
                return token;
            }
        }

        return null;
    }

    /**
     * Returns the next raw token and reads a new line once the column passes the end. It returns
     * null only at end of file; an empty string means the line ran out before any token character.
     */
    private String nextToken0(boolean withinString) throws IOException {
        if (currentLine == null || currentColumn >= currentLine.length()) {
            currentLine = null;
            currentColumn = 0;
            currentLineFilePos = inputStream.getFilePointer();
            if ((currentLine = inputStream.readLine()) == null) {
                return null;
            }
            currentLine += "\n";
        }

        StringBuffer sb = new StringBuffer();

        while (currentColumn < currentLine.length()) {
            char c = currentLine.charAt(currentColumn);
            currentColumn++;
            // Inside quotes every character except '"' is kept, whitespace included; a '"' ends
            // the piece and is returned alone on the next call.
            if (withinString) {
                if (c == '"') {
                    if (sb.length() == 0) {
                        lastTokenStartPos = currentLineFilePos + (currentColumn - 1);
                        return "\"";
                    }
                    currentColumn--;
                    return sb.toString();
                }
                if (sb.length() == 0) {
                    lastTokenStartPos = currentLineFilePos + (currentColumn - 1);
                }
                // An entity such as "&amp;" is copied whole up to the next ';' on the line, so its
                // ';' is not split off as a delimiter; if no ';' follows, only '&' is kept.
                if (c == '&') { // &xyz;
                    int semicolumnIdx = currentLine.indexOf(';', currentColumn);
                    if (semicolumnIdx >= currentColumn) {
                        // has rest
                        sb.append(currentLine.substring(currentColumn - 1, semicolumnIdx + 1));
                        currentColumn = semicolumnIdx + 1;
                    } else {
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            } else {
                if (c == '&') { // &xzy;
                    int semicolumnIdx = currentLine.indexOf(';', currentColumn);
                    if (semicolumnIdx >= currentColumn) {
                        // has rest
                        sb.append(currentLine.substring(currentColumn - 1, semicolumnIdx + 1));
                        currentColumn = semicolumnIdx + 1;
                    } else {
                        sb.append(c);
                    }
                } else if (c == '<') { // '<'
                    // A '<' followed by "![CDATA[" returns the marker and leaves the cursor on the
                    // section's first character for readCdata. Any other '<' may only begin a
                    // token, so it joins the name after it, as in "<atom" or "</atom".
                    String s = currentLine;
                    int idx = currentColumn;
                    if (s.length() > idx + 7 &&
                        s.charAt(idx + 0) == '!' && s.charAt(idx + 1) == '[' &&
                        s.charAt(idx + 2) == 'C' && s.charAt(idx + 3) == 'D' &&
                        s.charAt(idx + 4) == 'A' && s.charAt(idx + 5) == 'T' &&
                        s.charAt(idx + 6) == 'A' && s.charAt(idx + 7) == '[') {
                        // CDATA tag
                        currentColumn += 8;
                        return "<![CDATA[";
                    } else if (sb.length() == 0) {
                        lastTokenStartPos = currentLineFilePos + (currentColumn - 1);
                        sb.append(c);
                    } else {
                        currentColumn--;
                        return sb.toString();
                    }
                } else if (c == '>' && sb.toString().endsWith("--")) {
                    // "-->" alone is returned as one token. For "x-->", "x" is returned and the
                    // cursor moves back three places, so the next call returns "-->".
                    if (sb.length() == 2) {
                        sb.append(c);
                    } else {
                        currentColumn -= 3;
                        return sb.toString().substring(0, sb.length() - 2);
                    }
                    return sb.toString();
                } else if (c == '>' && sb.length() == 1 && sb.charAt(0) == '/') {
                    sb.append(c);
                    return sb.toString();
                } else if ((c < 256 && needsCDATA[c]) || c == '=' && readingTagProperties) {
                    // Space, tab and newline end a token and are dropped. Any other delimiter is
                    // returned alone, first being pushed back if a token is in progress.
                    if (" \t\n".indexOf(c) >= 0) {
                        if (sb.length() != 0) {
                            return sb.toString();
                        }
                    } else {
                        if (sb.length() == 0) {
                            lastTokenStartPos = currentLineFilePos + (currentColumn - 1);
                            return String.valueOf(c);
                        }
                        currentColumn--;
                        return sb.toString();
                    }
                } else {
                    if (sb.length() == 0) {
                        lastTokenStartPos = currentLineFilePos + (currentColumn - 1);
                    }
                    sb.append(c);
                }
            }
        }

        return sb.toString();
    }

    private static final Properties xmlEscapedChars;

    static {
        xmlEscapedChars = new Properties();
        xmlEscapedChars.put("&gt;", ">");
        xmlEscapedChars.put("&lt;", "<");
        xmlEscapedChars.put("&amp;", "&");
    }

    /**
     * Decodes decimal "&#n;" references and the three named entities. Otherwise, for example a '&'
     * with no later ';' or "&#x41;", which Integer.parseInt rejects, the '&' is kept as written
     * and scanning goes on with the next character. "a&amp;b" gives "a&b".
     */
    protected static String unescapeString(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                int end = s.indexOf(';', i + 1);
                if (end >= 0) {
                    // "&#65;" gives (char) 65.
                    if (s.charAt(i + 1) == '#') {
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i + 2, end)));
                            i = end;
                        } catch (NumberFormatException ex) {
                            sb.append(c);
                        }
                    } else {
                        String key = s.substring(i, end + 1);
                        String value = xmlEscapedChars.getProperty(key);
                        if (value != null) {
                            sb.append(value);
                            // Moves i to the ';' so the loop's i++ lands after the entity: for
                            // "&lt;", 4 - 1 = 3.
                            i += key.length() - value.length();
                        } else {
                            sb.append(c);
                        }
                    }
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Starts just after "<![CDATA[" and copies text verbatim, newlines included, up to "]]>",
     * reading further lines as needed; end of file returns what was collected.
     */
    private String readCdata() throws IOException {
        StringBuffer sb = new StringBuffer();
        outer:
        while (true) {
            int idx = currentLine.indexOf("]]>", currentColumn);
            if (idx >= 0) {
                sb.append(currentLine.substring(currentColumn, idx));
                currentColumn = idx + 3;
                // A "]]>" inside the data can be written split: "a]]>]]&gt;<![CDATA[b]]>" gives
                // "a]]>b".
                while (currentLine.length() >= currentColumn + 6 &&
                        currentLine.substring(currentColumn, currentColumn + 6).equals("]]&gt;")) {
                    sb.append("]]>");
                    currentColumn += 6;
                    if (currentLine.length() >= currentColumn + 9 &&
                        currentLine.substring(currentColumn, currentColumn + 9).equals("<![CDATA[")) {
                        // <![CDATA[ after ]]&gt;
                        currentColumn += 9;
                        continue outer;
                    }
                }
                return sb.toString();
            }
            sb.append(currentLine.substring(currentColumn));
            currentLineFilePos = inputStream.getFilePointer();
            if ((currentLine = inputStream.readLine()) == null) {
                return sb.toString(); // EOF reached
            }
            currentLine += "\n";
            currentColumn = 0;
        }
    }
}
