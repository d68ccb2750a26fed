/*
 * Holds a data Sgroup's field name, field type, query code and operator, display limits, placement
 * coordinates and its data text, which is kept as a vector of lines. setData splits text on '\n'
 * into that vector, and getData joins it back. getLineOnScreen and getSubscript build display
 * strings from the lines plus tag, query operator and units. The stored x and y are either
 * absolute or offsets from the atoms' average position; setAbsoluteXY and getAbsoluteXY convert
 * through getPlacementOrigin. Every field is transient and is saved by writeObject and readObject,
 * which share one fixed field order behind a version byte.
 */
package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * <tt>Data</tt> type Sgroup objects.
 */
public class DataSgroup extends Sgroup {
    public static final int DT_UNSPEC    = 0; /* no data type was given */
    public static final int DT_FORMATTED = 1;
    public static final int DT_NUMERIC   = 2;
    public static final int DT_TEXT      = 3;

    private static final long serialVersionUID = -3132191586564122343L;

    private transient String fieldName;
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    public String getFieldName() {
        return fieldName;
    }

    private transient int fieldType;
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
    /**
     * Only "F", "T" and "N" are mapped; null or any other string leaves the current field type
     * unchanged, so it does not reset to DT_UNSPEC.
     */
    public void setFieldType(String fieldType) {
        if (fieldType != null) {
            if (fieldType.equals("F")) {
                setFieldType(DT_FORMATTED);
            } else if (fieldType.equals("T")) {
                setFieldType(DT_TEXT);
            } else if (fieldType.equals("N")) {
                setFieldType(DT_NUMERIC);
            }
        }
    }
    public int getFieldType() {
        return fieldType;
    }

    private transient String units;
    public void setUnits(String units) {
        this.units = units;
    }
    public String getUnits() {
        return units;
    }

    private transient String queryCode;
    public void setQueryCode(String queryCode) {
        this.queryCode = queryCode;
    }
    public String getQueryCode() {
        return queryCode;
    }

    private transient String queryOp;
    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }
    public String getQueryOp() {
        return queryOp;
    }

    /** x coordinate relative to Sgroup placement. */
    private transient double xCoordinate;
    public void setX(double x) {
        this.xCoordinate = x;
    }
    /** x coordinate relative to Sgroup placement. */
    public double getX() {
        return this.xCoordinate;
    }

    /** y coordinate relative to Sgroup placement. */
    private transient double yCoordinate;
    public void setY(double y) {
        this.yCoordinate = y;
    }
    /** y coordinate relative to Sgroup placement. */
    public double getY() {
        return this.yCoordinate;
    }

    /** Sets absolute screen coordinates. */
    public void setAbsoluteXY(DPoint3 point) {
        setAbsoluteXY(point.x, point.y);
    }

    /** Sets absolute screen coordinates. */
    public void setAbsoluteXY(double x, double y) {
        // Any explicit positioning marks the data as detached, whichever placement mode is used.
        dataDetached = true;
        if (absolutePlacement) {
            /* absolute placement: the coordinates are stored as given */
            this.xCoordinate = x;
            this.yCoordinate = y;
        } else {
            /* relative placement: store the offset from the placement origin */
            DPoint3 absolutePoint = new DPoint3();
            // Example of relative placement: with the origin at (1, 2), the point (4, 5) is stored
            // as the offset (3, 3).
            getPlacementOrigin(absolutePoint);
            this.xCoordinate = x - absolutePoint.x;
            this.yCoordinate = y - absolutePoint.y;
        }
    }

    /** Gets absolute screen coordinates. */
    public DPoint3 getAbsoluteXY() {
        DPoint3 absolutePoint = new DPoint3();
        // For absolute placement the origin is (0, 0), so the stored coordinates come back
        // unchanged; otherwise the offset is added back to the current atom middle, so the result
        // follows the atoms as they move.
        getPlacementOrigin(absolutePoint);
        absolutePoint.x += xCoordinate;
        absolutePoint.y += yCoordinate;
        return absolutePoint;
    }

    /**
     * Stores the placement origin in <tt>retPoint</tt>: the zero point for
     * absolute placement, the middle of the atoms otherwise.
     */
    public void getPlacementOrigin(DPoint3 retPoint) {
        if (isAbsolutePlacement()) {
            retPoint.z = 0;
            retPoint.y = 0;
            retPoint.x = 0;
        } else {
            getObjectsMiddle(retPoint);
        }
    }

    /** Computes the middle of the atoms and stores it in <tt>retPoint</tt> with <b>z=0</b>. */
    public void getObjectsMiddle(DPoint3 retPoint) {
        // Only x and y are averaged; atoms at (0, 0) and (2, 4) give (1, 2). With no atoms, the
        // point stays at the origin and the division is skipped.
        retPoint.z = 0;
        retPoint.y = 0;
        retPoint.x = 0;
        int atomCount = getAtomCount();
        for (int i = 0; i < atomCount; ++i) {
            MolAtom a = getAtom(i);
            retPoint.x += a.getX();
            retPoint.y += a.getY();
        }
        if (atomCount != 0) {
            retPoint.x /= atomCount;
            retPoint.y /= atomCount;
        }
    }

    private transient boolean dataDetached = true;
    public void setDataDetached(boolean detached) {
        this.dataDetached = detached;
    }
    public boolean isDataDetached() {
        return dataDetached;
    }

    private transient boolean unitDisplayed = false;
    public void setUnitDisplayed(boolean unitDisplayed) {
        this.unitDisplayed = unitDisplayed;
    }
    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    private transient boolean absolutePlacement = true;
    public void setAbsolutePlacement(boolean absolutePlacement) {
        this.absolutePlacement = absolutePlacement;
    }
    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    private transient int displayedChars;
    public int getDisplayedChars() {
        return displayedChars;
    }
    public void setDisplayedChars(int displayedChars) {
        this.displayedChars = displayedChars;
    }

    private transient int displayedLines;
    public int getDisplayedLines() {
        return displayedLines;
    }
    public void setDisplayedLines(int displayedLines) {
        this.displayedLines = displayedLines;
    }

    /** Character shown before an '=' sign and the value. */
    private transient char tag = ' ';
    public char getTag() {
        return tag;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }

    private transient int pos;
    public int getPos() {
        return pos;
    }
    public void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * Constructor.
     */
    public DataSgroup(Molecule parent) {
        super(parent, 10);
        // The line vector is created here because later accessors such as getDataLineCount use it
        // without a null check.
        dataLines = new Vector();
    }

    /**
     * Copy constructor.
     */
    public DataSgroup(DataSgroup org, Molecule parent, Sgroup pattern) {
        super(org, parent, pattern);
        fieldName = org.fieldName;
        fieldType = org.fieldType;
        units = org.units;
        queryCode = org.queryCode;
        queryOp = org.queryOp;
        xCoordinate = org.xCoordinate;
        yCoordinate = org.yCoordinate;
        dataDetached = org.dataDetached;
        unitDisplayed = org.unitDisplayed;
        absolutePlacement = org.absolutePlacement;
        displayedChars = org.displayedChars;
        displayedLines = org.displayedLines;
        tag = org.tag;
        pos = org.pos;
        // The line vector is copied from the original, so editing lines through
        // setDataLine or addDataLine affects only this group.
        dataLines = new Vector(org.dataLines);
    }

    public Sgroup cloneSgroup(Molecule parent, Sgroup pattern) {
        return new DataSgroup(this, parent, pattern);
    }

    public String getData() {
        return glueData(dataLines);
    }

    private String glueData(Vector v) {
        // A single line is returned as is; for several lines each is followed by '\n' and the
        // final newline is cut, so ["a", "b"] gives "a\nb".
        if (v.size() == 0) {
            return "";
        }
        if (v.size() == 1) {
            return (String)v.elementAt(0);
        }
        StringBuffer sb = new StringBuffer(v.size() * 50);
        for (int i = 0; i < v.size(); ++i) {
            sb.append((String)v.elementAt(i));
            sb.append('\n');
        }
        sb.setLength(sb.length() - 1); // remove last newline character
        return sb.toString();
    }

    public void setData(String data) {
        parseLines(data);
    }

    private void parseLines(String s) {
        // The vector may still be null when this runs from readObject, because transient fields
        // are not set up by the constructor during deserialization.
        if (dataLines == null) {
            dataLines = new Vector();
        }
        dataLines.removeAllElements();
        int i = 0;
        int j = s.indexOf('\n', i);
        while (j != -1) {
            dataLines.addElement(s.substring(i, j));
            i = j + 1;
            j = s.indexOf('\n', i);
        }
        int n = s.length();
        // The text after the last newline is always added, so a trailing newline produces a final
        // empty line and "a\n" becomes ["a", ""]. glueData turns that back into "a\n", so the two
        // methods reverse each other.
        dataLines.addElement(s.substring(i, n));
    }

    private transient Vector dataLines;
    public int getDataLineCount() {
        return dataLines.size();
    }
    public String getDataLine(int i) {
        return (String)dataLines.elementAt(i);
    }
    public void setDataLine(int i, String line) {
        dataLines.setElementAt(line, i);
    }
    public void addDataLine(String line) {
        dataLines.addElement(line);
    }

    /**
     * One buffer is reused across getLineOnScreen calls to avoid reallocating; every call clears
     * it first.
     */
    private StringBuffer sb;

    /**
     * Returns a <tt>String</tt> which represents this line of data as it
     * appears on the screen.
     */
    public String getLineOnScreen(int n) {
        if (sb == null) {
            sb = new StringBuffer(300);
        }

        int lines = getDataLineCount();
        int displayedLines = getDisplayedLines();
        boolean linesOmitted = false;
        boolean truncated = false;
        sb.setLength(0);
        // An index past the last line yields an empty string instead of an exception.
        if (getDataLineCount() <= n) {
            return sb.toString(); // no such line
        }
        sb.append(getDataLine(n));
        // A nonzero displayedLines limit lower than the line count marks lines as omitted and
        // moves the "last line" used for the final ellipsis to the limit.
        if ((displayedLines != 0) && (lines > displayedLines)) {
            linesOmitted = true;
            lines = displayedLines;
        }
        // A line longer than a nonzero displayedChars limit is cut and given "...". Example: a
        // limit of 5 turns "abcdefgh" into "abcde...".
        if ((getDisplayedChars() != 0) && (sb.length() > getDisplayedChars())) {
            sb.setLength(getDisplayedChars());
            sb.append("...");
            truncated = true;
        }
        // Only the first line gets decorations, which are inserted in front in reverse order: with
        // tag 'A' and query operator "<", "abcde..." becomes "< A=abcde...". Units are appended
        // after any truncation mark.
        if (n == 0) {
            char tag = getTag();
            if (tag != ' ') {
                sb.insert(0, '=');
                sb.insert(0, tag);
            }
            String queryOp = getQueryOp();
            if (queryOp != null) {
                sb.insert(0, ' ');
                sb.insert(0, queryOp);
            }
            String units = getUnits();
            if (isUnitDisplayed() && (units != null)) {
                sb.append(' ');
                sb.append(units);
            }
        }
        // A line that already ends in "..." from truncation does not receive a second ellipsis.
        if ((n == lines - 1) && linesOmitted && !truncated) {
            sb.append("...");
        }
        return sb.toString();
    }


    public boolean hasBrackets() {
        return true;
    }


    public String getSubscript() {
        String s;
        // Example: field name "pH" with lines ["7", "8"] gives "pH = 7...", or "pH > 7..." with
        // query operator ">".
        if (dataLines.size() == 0) {
            s = "n/a";
        } else if (dataLines.size() == 1) {
            s = (String)dataLines.elementAt(0);
        } else {
            s = dataLines.elementAt(0) + "...";
        }
        if (queryOp != null) { /* query SGroup */
            return fieldName + " " + queryOp + " " + s;
        } else { /* data SGroup */
            return fieldName + " = " + s;
        }
    }

    
    protected void transformByParent(CTransform3D tr, boolean transformCubeList) {
        DPoint3 point = new DPoint3();
        // The stored x and y, relative or absolute, are transformed as a point with z = 0; only
        // the resulting x and y are kept.
        point.x = this.getX();                       /* x coordinate */
        point.y = this.getY();                       /* y coordinate */
        point.z = 0;
        tr.transform(point);
        this.setX(point.x);
        this.setY(point.y);
    }
        
    
    /* Serialization */


    private void writeObject(ObjectOutputStream out) throws IOException {
        // The data text is written as a single string, and the fields follow in alphabetical
        // order; readObject must read them in exactly this sequence.
        out.writeByte(0); // version
        out.writeBoolean(absolutePlacement);
        out.writeObject(getData());
        out.writeBoolean(dataDetached);
        out.writeInt(displayedChars);
        out.writeInt(displayedLines);
        out.writeObject(fieldName);
        out.writeInt(fieldType);
        out.writeInt(pos);
        out.writeObject(queryCode);
        out.writeObject(queryOp);
        out.writeChar(tag);
        out.writeBoolean(unitDisplayed);
        out.writeObject(units);
        out.writeDouble(xCoordinate);
        out.writeDouble(yCoordinate);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        // Streams written with a higher version byte are rejected rather than misread.
        if (version > 0) {
            throw new IOException("Cannot deserialize data Sgroup with future version (" + version + ")");
        }
        absolutePlacement = in.readBoolean();
        // setData splits the text back into lines, and parseLines creates the vector if it is
        // missing.
        setData((String) in.readObject());
        dataDetached = in.readBoolean();
        displayedChars = in.readInt();
        displayedLines = in.readInt();
        fieldName = (String)in.readObject();
        fieldType = in.readInt();
        pos = in.readInt();
        queryCode = (String)in.readObject();
        queryOp = (String)in.readObject();
        tag = in.readChar();
        unitDisplayed = in.readBoolean();
        units = (String)in.readObject();
        xCoordinate = in.readDouble();
        yCoordinate = in.readDouble();
    }


}
