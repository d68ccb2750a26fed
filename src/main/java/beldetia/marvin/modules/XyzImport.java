/*
 * Reads molecules from XYZ text, where each record is an atom count line, a name line and one line
 * per atom with an element symbol and x, y, z coordinates. readMol pulls lines through readLine,
 * which shares currentLine, currentColumn and a running lineCount with the word readers readws,
 * findWordEnd, readAtno, readInteger and readCoordinate. initMolImport must run first to set the
 * stream and a BondsFromCoords parser configured from the option string. Each completed molecule
 * is then passed to that parser's calc.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

public class XyzImport implements MolImportIface {
    protected MolInputStream istream;

    /**
     * Never reset per molecule, so error messages count lines from the start of the stream.
     */
    private int lineCount;
    private String currentLine;
    private int currentColumn;
    protected BondsFromCoords bondsFromCoords;

    // initial options are _here_
    public void initMolImport(MolInputStream istream, String options) throws IOException {
        this.istream = istream;
        bondsFromCoords = new BondsFromCoords();
        bondsFromCoords.initParser();
        if (options != null) {
            // parseOption returns the index after an option it recognizes at i; an unchanged index
            // means that character is skipped, so the loop always advances.
            for (int i = 0; i < options.length(); ) {
                options.charAt(i);
                int j = bondsFromCoords.parseOption(options, i);
                if (j != i) {
                    i = j;
                } else {
                    i++;
                }
            }
        }
    }

    public boolean readMol(Molecule mol) throws IOException {
        try {
            mol.setStartPosition(istream.getFilePointer());


            // skip comment lines
            String line;
            // Lines starting with '#' after trimming are skipped. An empty line also ends the loop
            // and then makes readMol return false.
            do {
                if ((line = readLine()) == null) {
                    return false;
                }
                line = line.trim();
            } while (line.length() != 0 && line.charAt(0) == '#');

            int numOfAtoms = -1;
            String s = "";
            if (line.length() > 0) {
                // currentLine is still the untrimmed count line at column 0, so the count is its
                // first word and any text after it is ignored.
                numOfAtoms = readInteger();
                if (numOfAtoms < 0) {
                    throw new IOException("Atom count is negative: " + numOfAtoms);
                }

                // read molname
                if ((line = readLine()) == null) {
                    throw new IOException("Cannot read molecule name line in XYZ file");
                }
                // The name is the trimmed text before the first tab: "water\tfrom db" gives
                // "water".
                int i = line.indexOf('\t');
                if (i < 0) {
                    i = line.length();
                }

                s = line.substring(0, i).trim();
                // read first atom
                line = (numOfAtoms > 0) ? readLine() : null;

                mol.clearForImport("xyz");
                mol.setName(s);
                mol.setDim(3);

                int idx = 0;
                String[] symbol = new String[1];

                while (line != null) {
                    int atno = readAtno(symbol);
                    double x = readCoordinate();
                    double y = readCoordinate();
                    double z = readCoordinate();

                    MolAtom atom = mol.reuseAtom(atno, idx);
                    atom.setMassnoIfKnown(symbol[0]);

                    atom.setXYZ(x, y, z);

                    // Stops after the last expected atom, so the next record's count line is left
                    // unread; a count of 0 reads no atom lines.
                    if (idx >= numOfAtoms - 1 && numOfAtoms >= 0) {
                        line = null;
                    } else {
                        // read next atom
                        line = readLine();
                    }
                    idx++;
                }

                if (numOfAtoms >= 0 && numOfAtoms != idx) {
                    throw new IOException(lineCount + ": file truncated, only " + idx + " atoms be read from " + numOfAtoms);
                }
                mol.endReuse(idx);

                mol.setEndPosition(istream.getFilePointer());
            } else {
                return false;
            }

            bondsFromCoords.calc(mol);

        } catch (NumberFormatException e) {
            // Any NumberFormatException not already converted by the word readers becomes an
            // IOException with the running line count.
            throw new IOException(lineCount + ": error in line");
        }

        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }

    public boolean skipToNext() {
        return false;
    }

    protected void readws() {
        for (String s = this.currentLine; this.currentColumn < s.length(); this.currentColumn++) {
            char c = s.charAt(this.currentColumn);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return;
            }
        }
    }

    protected int findWordEnd() {
        String s = this.currentLine;
        int i;
        for (i = this.currentColumn; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                return i;
            }
        }

        return i;
    }

    /**
     * Consumes one word and returns its element number, treating 0 from MolAtom.numOf as no match.
     * It tries the first letter upper-cased plus at most one following character as written, then
     * the first letter plus the rest of the word lower-cased, then, for words longer than one
     * character, the first letter alone. For "FE" it tries "FE", "Fe" and then "F". symbol[0] gets
     * the last form tried; an empty word gives 0 and null.
     */
    private int readAtno(String[] symbol) {
        readws();
        String s = currentLine;
        int idx = currentColumn;
        int end = findWordEnd();
        if (idx < end) {
            String a = s.substring(idx, idx + 1).toUpperCase();

            int last = (end > idx + 2) ? idx + 2 : end;
            String b = a + s.substring(idx + 1, last);

            int atno = MolAtom.numOf(b);
            symbol[0] = b;

            if (atno == 0) { // try again with uppercase:lowercase
                symbol[0] = b = a + s.substring(idx + 1, end).toLowerCase();
                atno = MolAtom.numOf(b);
            }
            if (atno == 0 && last == idx + 2) { // try with only one character
                symbol[0] = a;
                atno = MolAtom.numOf(a);
            }
            currentColumn = end;
            return atno;
        } else {
            symbol[0] = null;
            return 0;
        }
    }

    /**
     * @throws IOException if the number is missing or invalid
     */
    protected int readInteger() throws IOException {
        // The whole word must parse, so "3." or "3a" throws rather than giving 3.
        readws();
        int idx = currentColumn;
        int end = findWordEnd();
        if (idx < end) {
            try {
                String s = currentLine.substring(idx, end);
                currentColumn = end;
                return Integer.valueOf(s).intValue();
            } catch (java.lang.NumberFormatException e) {
                throw new IOException("line " + String.valueOf(lineCount) + ": cannot read an integer");
            }
        } else {
            throw new IOException("line " + String.valueOf(lineCount) + ": integer missing");
        }
    }

    protected double readCoordinate() throws IOException {
        return readCoordinate(false);
    }

    /**
     * With nextLine true, a line with no word left is replaced once by the next line; otherwise a
     * missing word throws.
     */
    protected double readCoordinate(boolean nextLine) throws IOException {
        readws();
        int idx = currentColumn;
        int end = findWordEnd();
        if (idx < end) {
            try {
                String s = currentLine.substring(idx, end);
                currentColumn = end;
                return Double.valueOf(s).doubleValue();
            } catch (java.lang.NumberFormatException e) {
                throw new IOException("line " + String.valueOf(lineCount) + ": cannot read a coordinate");
            }
        } else if (nextLine && (readLine() != null)) {
            return readCoordinate(false);
        } else {
            throw new IOException("line " + String.valueOf(lineCount) + ": coordinate missing");
        }
    }

    protected String readLine() throws IOException {
        lineCount++;
        currentColumn = 0;
        currentLine = istream.readLine();
        return currentLine;
    }
}
