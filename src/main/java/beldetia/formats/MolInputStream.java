package beldetia.formats;

import beldetia.struc.MolAtom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Expandable serial buffered input stream for reading line based molecule file formats.
 * Guesses the format of the input data from the first lines (if format isn't set manually).
 * The first lines must be kept in memory to check the data format; the bytes read for
 * the check are put back into the buffer.
 *
 * <p>The following file formats are recognized:<br>
 * <table border="1">
 * <tr><td>SD files</td><td>"sdf"</td></tr>
 * <tr><td>MDL Molfiles</td><td>"mol", "mol:V3" (or "csmol")</td></tr>
 * <tr><td>(CX)SMILES / SMARTS lines</td><td>"cxsmiles", "cxsmarts"</td></tr>
 * <tr><td>Chime strings</td><td>"chime"</td></tr>
 * <tr><td>RGroup files</td><td>"rgf" (or "csrgf")</td></tr>
 * <tr><td>MDL Reactions</td><td>"rxn", "rxn:V3" (or "csrxn")</td></tr>
 * <tr><td>MDL RDfiles (Reaction files)</td><td>"rdf"</td></tr>
 * <tr><td>MRV XML files</td><td>"mrv"</td></tr>
 * <tr><td>PDB files</td><td>"pdb"</td></tr>
 * <tr><td>Sybyl files</td><td>"sybyl"</td></tr>
 * <tr><td>Tripos Mol2 files</td><td>"sybyl2"</td></tr>
 * <tr><td>InChI</td><td>"inchi"</td></tr>
 * <tr><td>ChemDraw/JTF files</td><td>"jtf"</td></tr>
 * <tr><td>XYZ cartesian files (with element symbols)</td><td>"xyz"</td></tr>
 * <tr><td>Gaussian cube files</td><td>"cube"</td></tr>
 * <tr><td>Gzipped files</td><td>"gzip"</td></tr>
 * <tr><td>GzippedMolBase64 files</td><td>"base64:gzip"</td></tr>
 * <tr><td>Java serialized files</td><td>"beldetia.struc.Molecule"</td></tr>
 * <tr><td>Abbreviation groups file</td><td>"abbrevgroup"</td></tr>
 * </table>
 */
public class MolInputStream extends PositionedInputStream {

    // alignment flags returned by checkPositiveInteger
    private static final int LEFT_ALIGNED = 0x1;
    /**
     * Set when the field's last character is a digit; the sybyl test needs this bit, while the MDL
     * counts test accepts any bit both fields share.
     */
    private static final int RIGHT_ALIGNED = 0x2;

    /**
     * The format name chosen by the constructor or by init; chooseSMILESorSMARTS reads it, so init
     * sets it before the first line is tested.
     */
    private String fileFormat;

    /**
     * Both tables have 256 entries indexed by character code and are filled in the static block;
     * callers reject any character beyond the table.
     */
    private static final boolean[] CAN_BE_IN_BRACKETLESS_SMARTS;
    private static final boolean[] CAN_BE_IN_CHIME;


    /**
     * Passes a null format, so the format is guessed from the data.
     */
    public MolInputStream(InputStream s) throws IOException {
        this(s, null, null);
    }

    /**
     * A null format still leads to guessing.
     */
    public MolInputStream(InputStream s, String format) throws IOException {
        this(s, format, null);
    }

    /**
     * Construct an expandable serial buffered input stream for molecules from
     * any InputStream object with a given file format and encoding.
     * If no format is given, it is guessed from the first lines of the input.
     * @param s The input stream to be buffered.
     * @param format The file format, or null to guess it.
     * @param encoding The name of the character encoding.
     */
    public MolInputStream(InputStream s, String format, String encoding) throws IOException {
        super(s, 2048, encoding);
        String firstline;

        if (format == null) {
            init();
        } else {
            // A "mol" request is refined from the first line: a "$RXN" header means a reaction,
            // and "$MDL REV" with one or two spaces means an RGroup file. The "cs" prefix carries
            // over, except for a V3000 reaction, which always becomes "rxn:V3".
            if (format.equals("csmol") || format.equals("mol")) {
                firstline = readLine();
                if (firstline != null) {
                    if (firstline.startsWith("$RXN")) {
                        if (firstline.startsWith("$RXN V3000")) {
                            format = "rxn:V3";
                        } else {
                            format = format.equals("csmol") ? (format = "csrxn") : (format = "rxn");
                        }
                    } else if (firstline.startsWith("$MDL  REV") || firstline.startsWith("$MDL REV")) {
                        format = format.equals("csmol") ? (format = "csrgf") : "rgf";
                    }
                    // The peeked line is handed back with putBackLine, so reading still starts at
                    // the header.
                    putBackLine();
                }
            }
            // Any other format string is stored as given, without looking at the data.
            fileFormat = format;
        }
    }

    /**
     * Acts only while the format is still "cxsmiles" and the line passes the SMARTS test. Stereo
     * marks ('@', '/', '\') choose cxsmiles if the line is also valid SMILES, else cxsmarts.
     * Without them, it switches only when SMILES failed; for example, "C~C" passes SMARTS but
     * fails SMILES and gives cxsmarts. Once the format is "cxsmarts" the startsWith test fails, so
     * it never goes back.
     */
    private void chooseSMILESorSMARTS(String s, boolean isSM, boolean isS) {
        if (isSM && fileFormat.startsWith("cxsmiles")) {
            if (s.indexOf('@') >= 0 || s.indexOf('/') >= 0 || s.indexOf('\\') >= 0) {
                fileFormat = isS ? "cxsmiles" : "cxsmarts";
            } else if (!isS) {
                fileFormat = "cxsmarts";
            }
        }

    }

    /**
     * Guesses the format of the file by reading and analyzing the first lines of the file.
     * Recognizes these formats:
     * gzip, beldetia.struc.Molecule, base64:gzip, jtf, sdf, mol, mol:V3, csmol, rgf, rxn, rxn:V3, rdf,
     * mrv, pdb, sybyl, sybyl2, xyz, cube, cxsmiles, cxsmarts, chime, inchi, abbrevgroup.
     */
    private void init() throws IOException {
        // Records every byte consumed, terminators included, so all of them can be pushed back
        // after detection.
        ByteArrayOutputStream blines = new ByteArrayOutputStream();

        this.fileFormat = "cxsmiles"; /* default if no other format is recognized */

        // nbytes counts the bytes before the current one, so nbytes == 1 means c is the second
        // byte and prevch the first, which is what the magic-number checks need.
        int prevch = 0, c, ln = 0, nbytes = 0;
        int hashLine = 0, xyzCountLine1 = 0, pdbLine = 0, xyzCountLine2 = 0;

        // These flags start true and are ANDed per line, so they stay true only if every line
        // passed. maybe_inchi starts false and is ORed, so one InChI line is enough.
        boolean maybe_chime = true, maybe_smarts = true, maybe_smiles = true,maybe_abbrevgroup=true, maybe_cube=true;
        boolean maybe_inchi = false;
        String enc = getEncoding();

        readLoop:
        while ((c = bufincRead()) != -1) {
            blines.write(c);

            if (c == '\r' || c == '\n') {
                // The second byte of a CRLF or LFCR pair must not count as an empty line. prevch
                // is cleared so that a further terminator starts a new line; for example,
                // "\r\n\r\n" gives two lines.
                if (prevch == '\r' && c == '\n' || prevch == '\n' && c == '\r') { // Windows line feed
                    prevch = 0;
                    continue;
                }

                // lineBuf never holds terminators; the line is decoded with the stream's encoding,
                // or the platform default when none is set.
                String line = (enc != null) ? new String(lineBuf, 0, lineCurrentColumn, enc) : new String(lineBuf, 0, lineCurrentColumn);


                maybe_chime &= canBeChime(line);
                maybe_smarts &= canBeSMARTS(line);
                maybe_smiles &= canBeSMILES(line);
                maybe_abbrevgroup &= canBeAbbrevgroup(line);
                maybe_inchi |= canBeInchiLine(line);

                chooseSMILESorSMARTS(line, maybe_smarts, maybe_smiles);
                // This break and the XML one are outside the switch, so they end the read loop at
                // once, before ln is incremented.
                if (isCxSMILESLine(line)) {
                    this.fileFormat = "cxsmiles";
                    break;
                }

                if (isXmlLine(line)) {
                    this.fileFormat = "mrv";
                    break;
                }

                int linesize = line.length();
                // Reset only after the length is taken, so the next line fills lineBuf from column
                // 0.
                lineCurrentColumn = 0;

                // ln is incremented first, so case 1 is the first line. Case 7 always leaves the
                // loop, so no more than seven lines are inspected.
                switch (++ln) {
                    case 1:
                        // Base64 of data that starts with the gzip magic bytes 0x1f 0x8b always
                        // begins "H4" followed by one of 's' to 'v', whatever the third byte is.
                        if (canBeBase64(line)) {
                            if (line.length() > 2 && line.startsWith("H4")) {
                                c = (int) line.charAt(2);
                                if (c == 's' || c == 't' || c == 'u' || c == 'v') {
                                    this.fileFormat = "base64:gzip";
                                    break readLoop;
                                }
                            }
                        }
                        if (canBeJTF(line)) {
                            this.fileFormat = "jtf";
                            // This break only leaves the switch, so reading goes on and a later
                            // line, such as an MDL counts line, can still replace "jtf".
                            break;
                        }
                        if (line.length() > 0 && line.charAt(0) == '#') {
                            hashLine = 1;
                            break;
                        }

                        if (isXYZCount(line)) {
                            xyzCountLine1 = 1;
                            break;
                        }
                        if (canBePDBLine(line)) {
                            pdbLine = 1;
                            break;
                        }
                        if (isXYZLine(line)) {
                            this.fileFormat = "xyz";
                            break readLoop;
                        }
                        if (canBeSDFLine(line)) {
                            this.fileFormat = "sdf";
                            break readLoop;
                        }

                        // Sybyl header: a right-aligned integer in columns 0-3 followed by " MOL",
                        // for example "  12 MOL".
                        if (linesize >= 8 && ((checkPositiveInteger(line, 0, 4) & RIGHT_ALIGNED) != 0)
                            && line.substring(4, 8).equals(" MOL")) {
                            fileFormat = "sybyl";
                            break readLoop;
                        }
                        if (linesize >= 4 && line.startsWith("$RXN")) {
                            fileFormat = line.startsWith("$RXN V3000") ? "rxn:V3" : "rxn";
                            break readLoop;
                        }
                        if (linesize >= 8 && line.startsWith("$RDFILE ")) {
                            this.fileFormat = "rdf";
                            break readLoop;
                        }
                        if ((linesize >= 8 && line.substring(0, 8).equals("$MDL REV"))
                            || (linesize >= 9 && line.substring(0, 9).equals("$MDL  REV"))) {
                            this.fileFormat = "rgf";
                            break readLoop;
                        }
                        // Lowercased, so the Tripos tag matches in any case.
                        if (linesize >= 17 && line.substring(0, 17).toLowerCase().equals("@<tripos>molecule")) {
                            this.fileFormat = "sybyl2";
                            break readLoop;
                        }
                        break;

                    case 2:
                        if (pdbLine != 0 && canBePDBLine(line)) {
                            this.fileFormat = "pdb";
                            break readLoop;
                        }
                        if (hashLine != 0 && isXYZLine(line)) {
                            this.fileFormat = "xyz";
                            break readLoop;
                        }
                        if (isXYZCount(line)) {
                            xyzCountLine2 = 1;
                        }
                        break;
                    case 3:
                        if (xyzCountLine1 != 0 && isXYZLine(line)) {
                            this.fileFormat = "xyz";
                            break readLoop;
                        }
                        if (maybe_cube){
                            maybe_cube &= isCubeLine(line, 3);
                        }
                        break;
                    case 4:
                        if (isMDLCountsLine(line)) {
                            this.fileFormat = "mol";
                            if (line.substring(0, 3).equals("  0")) {
                                if (isMDLV3CountsLine(line)) {
                                    this.fileFormat = "mol:V3";
                                }
                                break readLoop;
                            }
                        }
                        if (hashLine != 0 && xyzCountLine2 != 0 && isXYZLine(line)) {
                            this.fileFormat = "xyz";
                            break readLoop;
                        }
                        if (maybe_cube){
                            maybe_cube &= isCubeLine(line, 3);
                        }
                        break;
                    case 5:
                        if (this.fileFormat.equals("mol")) {
                            if (line.startsWith("M  V30 ")) {
                                this.fileFormat = "mol:V3";
                                break readLoop;
                            }
                            if (line.length() == 10 || line.length() == 14) {
                                this.fileFormat = "csmol";
                            }
                            break readLoop;
                        }
                        if (maybe_cube){
                            maybe_cube &= isCubeLine(line, 3);
                        }
                        break;
                    case 6:
                        if (maybe_cube){
                            maybe_cube &= isCubeLine(line, 3);
                        }
                        // Reading continues only while the data still looks like a cube file.
                        if (maybe_cube) {
                            break;
                        }
                        break readLoop;
                    case 7:
                        if (maybe_cube){
                            // The seventh line needs four reals after the integer; only then is
                            // "cube" chosen.
                            maybe_cube &= isCubeLine(line, 4);
                            if (maybe_cube){
                                this.fileFormat= "cube";
                            }
                        }
                        break readLoop;
                    default:
                }

            } else {
                // gzip magic number
                if (nbytes == 1 && prevch == 0x1f && c == 0x8b) {
                    // The break ends detection with ln still 0 if no line was completed, so the
                    // trailing-line tests below still run; they cannot change a non-SMILES format.
                    this.fileFormat = "gzip";
                    break;
                }
                // Java serialization stream magic number
                if (nbytes == 1 && prevch == 0xac && c == 0xed) {
                    this.fileFormat = "beldetia.struc.Molecule";
                    break;
                }
                // lineBuf doubles when full, keeping the bytes already in the line.
                if (lineCurrentColumn >= lineBuf.length) {
                    byte[] newLineBuf = new byte[lineBuf.length << 1];
                    System.arraycopy(lineBuf, 0, newLineBuf, 0, lineCurrentColumn);
                    lineBuf = newLineBuf;
                }
                lineBuf[lineCurrentColumn++] = (byte) c;
            }

            prevch = c;
            nbytes++;
        }

        if (ln == 0) { /* last line doesn't end with '\n' or '\r' */
            String line = (enc != null) ? new String(lineBuf, 0, lineCurrentColumn, enc) : new String(lineBuf, 0, lineCurrentColumn);


            // Reached with a partial line after end of input, or when a break came before the line
            // was counted; that line gets the same per-line tests.
            maybe_chime &= canBeChime(line);
            maybe_smarts &= canBeSMARTS(line);
            maybe_smiles &= canBeSMILES(line);
            // TODO -- check if line is 1 token, to make sure only SMILES valid if 1 token per line
            maybe_abbrevgroup &= maybe_smiles && canBeAbbrevgroup(line);
            chooseSMILESorSMARTS(line, maybe_smarts, maybe_smiles);
        }

        byte[] bbuf = blines.toByteArray();

        // Input with no bytes at all cannot be classified.
        if (bbuf.length == 0) {
            throw new IOException("Cannot read empty molecule file");
        }

        // The buffer must hold the bytes still unread plus the pushed-back ones. For example, with
        // buf.length 2048, 2000 unread and 300 pushed back, 2300 is needed and the capacity
        // doubles to 4096.
        int newCapacity = buf.length, requiredBufferCapacity = (count - pos + bbuf.length);

        while (newCapacity < requiredBufferCapacity) {
            newCapacity <<= 1;
        }

        if (newCapacity != buf.length) {
            byte[] newBuf = new byte[newCapacity];
            System.arraycopy(buf, 0, newBuf, 0, count);
            buf = newBuf;
        }

        // put the bytes read for format detection back in front of the buffered data
        System.arraycopy(buf, pos, buf, bbuf.length, count - pos);
        // The unread bytes are shifted right first; copying bbuf first would overwrite them
        // whenever pos is less than bbuf.length. arraycopy handles the overlap.
        System.arraycopy(bbuf, 0, buf, 0, bbuf.length);

        // Runs only when no structural format matched and chooseSMILESorSMARTS left "cxsmiles", so
        // a cxsmarts choice is kept.
        if (fileFormat.equals("cxsmiles")) {
            String each_line_data_format = fileFormat;
            if (ln == 0) { // last line doesn't end with '\n' or '\r' => accept just 1 line of SMILES/chime
                // All bytes read are treated as one line, each byte turned into a char directly,
                // without the stream encoding.
                char[] chrs = new char[bbuf.length];
                for (int j = 0; j < chrs.length; j++) {
                    chrs[j] = (char) (bbuf[j] & 0xFF);
                }

                String line = String.copyValueOf(chrs,0, chrs.length);

                // One line: abbrevgroup if it qualifies; otherwise a line that fails SMARTS may
                // still be chime. If it is not chime either, maybe_smarts is cleared, which makes
                // the check below throw.
                if (maybe_smiles && canBeAbbrevgroup(line)) {
                    each_line_data_format = "abbrevgroup";
                } else if (!canBeSMARTS(line)) {
                    if (canBeChime(line)) {
                        each_line_data_format = "chime";
                    } else {
                        maybe_smarts = false;
                    }
                }
            } else {
                // Several lines: abbrevgroup comes first, then InChI, and chime only when the
                // lines did not all pass SMARTS.
                if (maybe_abbrevgroup) {
                    each_line_data_format = "abbrevgroup";
                } else if (maybe_inchi) {
                    each_line_data_format = "inchi";
                } else if (maybe_chime && !maybe_smarts) {
                    each_line_data_format = "chime";
                }
            }
            // This compares references; it is true only when no branch reassigned the variable. If
            // SMARTS also failed, nothing matched; for example, "{x}" on a line fails SMARTS,
            // chime and abbreviation, so it throws.
            if (fileFormat == each_line_data_format && !maybe_smarts) {
                throw new IOException("file format not recognized");
            }
            fileFormat = each_line_data_format;
        }

        // pos goes to 0, so the next read returns the first byte of the input.
        count = requiredBufferCapacity;
        pos = 0;
        resetFilePointer();
        setDesiredBufferSize(buf.length);
    }

    /**
     * Looks at s[pos, pos+len): LEFT_ALIGNED if the first character is a digit, RIGHT_ALIGNED if
     * the last one is. The result is 0 when neither is a digit or the trimmed field does not
     * parse. For example, "  12" gives RIGHT_ALIGNED and "1  2" gives 0. The caller must make sure
     * s has pos+len characters.
     */
    private static int checkPositiveInteger(String s, int pos, int len) {
        s = s.substring(pos, pos + len);

        char c = s.charAt(0);
        char l = s.charAt(s.length() - 1);

        int res = 0;

        if (c >= '0' && c <= '9') {
            res |= LEFT_ALIGNED;
        }
        if (l >= '0' && l <= '9') {
            res |= RIGHT_ALIGNED;
        }

        if (res == 0) {
            return 0;
        }

        s = s.trim();
        l = s.charAt(s.length() - 1);
        c = s.charAt(0);

        if (!((c >= '0' && c <= '9') || (l >= '0' && l <= '9'))) // not necessary, but for faster processing
        {
            return 0;
        }

        try {
            Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            res = 0;
        }

        return res;
    }

    private static boolean isMDLCountsLine(String s) {
        // The atom and bond count fields must share an alignment bit; "  5  4" gives 2 & 2, while
        // a left-aligned field next to a right-aligned one gives 0.
        if ((s.length() >= 6) && ((checkPositiveInteger(s, 0, 3) & checkPositiveInteger(s, 3, 3)) != 0)) {
            return true;
        }

        return false;
    }

    private static boolean isMDLV3CountsLine(String s) {
        // The V3000 marker sits in columns 34 to 38 of the counts line.
        if ((s.length() < 39) || !s.substring(34, 39).equals("V3000")) {
            return false;
        }

        return true;
    }

    /**
     * Matches an SD data header: ">  <", a name that starts with a letter and holds letters,
     * digits, '_', '.' or '-', then '>' followed by a space or the end of the line. For example,
     * ">  <NAME> (1)" passes and ">  <NAME>x" fails.
     */
    private static boolean canBeSDFLine(String s) {
        if (!s.startsWith(">  <") || !Character.isLetter(s.charAt(4))) {
            return false;
        }

        int i = 5;
        char c;
        boolean can_be_sdf_atom;

        while (i < s.length()) {
            c = s.charAt(i);

            can_be_sdf_atom = Character.isLetterOrDigit(c);
            can_be_sdf_atom |= (c == '_');
            can_be_sdf_atom |= (c == '.');
            can_be_sdf_atom |= (c == '-');

            if (can_be_sdf_atom) {
                i++;
                continue;
            } else if (c == '>') {
                break;
            } else {
                return false;
            }
        }

        if ((i < (s.length() - 1)) && (s.charAt(i + 1) != ' ')) {
            return false;
        }
        return true;
    }

    /**
     * An optional sign, then only digits with no length limit, so "+5" passes; canBeSMARTS uses it
     * to reject bare numbers.
     */
    private static boolean isInteger(String s) {
        s = s.trim();
        if (s.startsWith("-") || s.startsWith("+")) {
            s = s.substring(1);
        }
        if (s.length() == 0) {
            return false;
        }

        char c;

        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * "0" and negative counts are rejected, so only a real atom count qualifies.
     */
    private static boolean isXYZCount(String s) {
        try {
            int n = Integer.parseInt(s.trim());
            return n > 0;
        } catch (NumberFormatException ex) {
            // not a number
        }

        return false;
    }

    /**
     * Record names fill the six-column PDB record field, padded with spaces, such as "ATOM  ".
     */
    private static final String[] PDB_RECORD_TYPES =
            {
                    "HEADER",   //  Classification, deposition date, ID code
                    "OBSLTE",   // Date and ID code of superseded entries.
                    "TITLE ",  // Descriptive title of the experiment
                    "CAVEAT",   // Severe error indicator.
                    "COMPND",  // Description of macromolecular contents, chemical name
                    "SOURCE",  // Source of the macromolecule
                    "KEYWDS",  // Terms that relate to the structure of the entry
                    "EXPDTA",  // Techniques used in the determination of the structure.
                    "AUTHOR",  // Names of the people responsible for the contents of the entry
                    "REVDAT",  // Revision date, version number, modification details
                    "SPRSDE",  // Previous entries whose entry will be replaced by this one
                    "REMARK",  // Text string
                    "DBREF ",  // Cross-reference with database
                    "SEQADV",  // Conflicts between sequence database and sequence in entry
                    "SEQRES",  // Residues in the sequence
                    "MODRES",  // Modification of a residue in the sequence
                    "FTNOTE",  //  Footnote with more information about structure
                    "HET   ",  // Identifier of heterogen (non-standard) group
                    "HETNAM",  // Chemical name of heterogen (non-standard) group
                    "HETSYN",  // Synonyms of the heterogen (non-standard) group name
                    "FORMUL",  // Chemical formula of the het.group
                    "CRYST1",  // Crystallographic cell, symmetry
                    "CRYST2",
                    "CRYST3",
                    "ORIGX1",   // Transformation from orthogonal coordinates to crystal fract.
                    "ORIGX2",
                    "ORIGX3",
                    "SCALE1",   // Transformation from orthogonal coordinates to crystal coord.
                    "SCALE2",
                    "SCALE3",
                    "ATOM  ",  // Atom record
                    "SIGATM",  // Estimated standard deviation of the coordinates
                    "HETATM"   // Heterogen
            };

    /**
     * The match is exact, so callers pass the first six characters in upper case.
     */
    public static boolean canBePDBRecord(String s) {
        for (int i = 0; i < PDB_RECORD_TYPES.length; i++) {
            if (s.equals(PDB_RECORD_TYPES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upper-cased first, so lower-case records match; a MODEL line is accepted only with a
     * parsable serial number in columns 10 to 13.
     */
    private static boolean canBePDBLine(String s) {
        s = s.toUpperCase();
        if (s.length() < 6) {
            return false;
        }
        String s6 = s.substring(0, 6);

        if (canBePDBRecord(s6)) {
            return true;
        }

        if (s.startsWith("MODEL     ") && s.length() >= 14) {
            s = s.substring(10, 14).trim();
            if (s.length() > 0) {
                try {
                    int n = Integer.parseInt(s);
                    return true;
                } catch (NumberFormatException ex) {
                    // not a model number
                }
            }
        }

        return false;
    }

    /* MRV document: XML declaration or molecule element, case-insensitive */
    private static boolean isXmlLine(String line) {
        String trimmed = line.trim().toLowerCase();
        return (trimmed.startsWith("<?xml") || trimmed.startsWith("<molecule"));
    }

    /**
     * The first token must be an element symbol: its first character upper-cased plus any
     * lower-case letters after it, so "cl" becomes "Cl". A zero from MolAtom.numOf rejects the
     * line. Three reals must follow, as in "  C 0.0 1.5 -2".
     */
    private static boolean isXYZLine(String s) {
        int s0 = MolInputStream.findNonWS(s, 0);

        if (s0 < 0) {
            return false;
        }

        int s1 = s0 + 1;

        for (; s1 < s.length(); s1++) {
            char c = s.charAt(s1);
            if (c < 'a' || c > 'z') {
                break;
            }
        }

        if (s0 < s.length()) {
            if (MolAtom.numOf(s.substring(s0, s0 + 1).toUpperCase() + s.substring(s0 + 1, s1)) == 0) {
                return false;
            }

            int wp = MolInputStream.findWS(s, s1);

            return (MolInputStream.findReals(s, wp, 3) >= 0);
        }

        return false;
    }
    
    /**
     * The first token must be an integer, digits with an optional leading '-', followed by
     * realdata reals, as in " 3 0.0 0.0 0.0"; tokens after those are ignored.
     */
    private static boolean isCubeLine(String s, int realdata) {
         int s0 = MolInputStream.findNonWS(s, 0);

        if (s0 < 0) {
            return false;
        }

        int wp = MolInputStream.findWS(s, s0);
        char c = s.charAt(s0);

        if ((c=='-') || (c>='0' && c<='9')) {
            for (int i=s0+1; i<wp;i++){
                c=s.charAt(i);
                if (c<'0' || c>'9') {
                    return false;
                }
            }
        }else{
            return false;
        }

        return (MolInputStream.findReals(s, wp, realdata) >= 0);

    }


    /**
     * Parses cnt tokens after p as doubles. It returns the index just past the last one, or -1 if
     * a token is missing or not a number; anything Double.valueOf accepts, such as "1e3", counts.
     */
    private static int findReals(String row, int p, int cnt) {
        int i = p;
        double d;

        for (int cntr = 0; cntr < cnt; cntr++) {
            p = MolInputStream.findNonWS(row, i);
            if (p < 0) {
                return -1;
            }
            i = MolInputStream.findWS(row, p);
            String t = row.substring(p, i);
            try {
                d = Double.valueOf(t).doubleValue();
            } catch (NumberFormatException ex) {
                return -1;
            }
        }

        return i;
    }

    /**
     * Also stops at CR and LF, and returns row.length() when no whitespace follows.
     */
    private static int findWS(String row, int p) {
        for (int i = p; i < row.length(); i++) {
            char c = row.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                return i;
            }
        }
        return row.length();
    }

    /**
     * Skips only spaces and tabs; -1 means the rest of the row is blank.
     */
    private static int findNonWS(String row, int p) {
        for (int i = p; i < row.length(); i++) {
            char c = row.charAt(i);
            if (c != ' ' && c != '\t') {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the format of input stream.
     */
    public String getFormat() {
        // After a successful construction this is never null: either the given name or the name
        // init chose.
        return this.fileFormat;
    }


    /**
     * Checks if the input string can be base64 encoded data.
     * @return true if it can be base64 encoded data, false otherwise
     */
    public static boolean canBeBase64(String sLine) {
        // The length must be a multiple of 4, and '=' may appear only as the last character or the
        // last two. For example, "QUJD" passes and "QU=D" fails.
        if ((sLine.length() & 3) != 0) {
            return false;
        }
        for (int i = 0; i < sLine.length(); i++) {
            char c = sLine.charAt(i);
            if (c == '=') {
                if (i == sLine.length() - 1) {
                    break;
                }                
                if (i == sLine.length() - 2) {
                    return (sLine.charAt(i + 1) == '=');
                }                
                return false;
            } else if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tab-separated line: a name that starts with a letter and holds letters, digits, '+' or '-';
     * a second token that passes canBeSMILES; then at most two integers. For example,
     * "Ph\tc1ccccc1\t1" passes. StringTokenizer merges runs of tabs, so empty columns are not
     * counted.
     */
    public static boolean canBeAbbrevgroup(String sLine){
        StringTokenizer st = new StringTokenizer(sLine, "\t");
        if ( !st.hasMoreTokens()){
            return false;
        }else{
            String abbrev = st.nextToken();            
            for ( int i = 0; i < abbrev.length(); i++){
                char c = abbrev.charAt(i);
                boolean chisnotnumber = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
                if (i == 0 && !chisnotnumber){                    
                    return false; // abbreviation must start with a letter
                } else if ( !chisnotnumber && !(c >= '0' && c <= '9') && c != '-' && c != '+'){
                    return false; // abbreviation can't contain characters other than letters, numbers and +-
                }
            }
        }       
        if ( !st.hasMoreTokens() ){  // if no more string following, return false
            return false;            
        } else {
            if (!canBeSMILES(st.nextToken())){
                return false;
            }else{
                int count = 0;
                while (st.hasMoreTokens()){
                    try{
                        Integer.parseInt(st.nextToken());
                        count++;
                    }catch( NumberFormatException nfe){
                        return false;
                    }
                }
                return count <= 2;
            }
        }
    }

    /**
     * Only the first token is checked. The first '$' decides the result alone: it passes only if
     * '(' follows. Bracket atoms are removed first, so their contents are not checked, but nesting
     * or a stray ']' fails. A line with exactly two '>' is flattened into one molecule with '+'
     * turned into '.'. The rest must use table characters, with 'r' and 'l' only in Br and Cl. For
     * example, "[NH4+].Cl" reduces to ".Cl" and passes.
     */
    public static boolean canBeSMARTS(String smiles_or_smarts) {
        // cut at the first space or tab after the first character
        for (int i = 1; i < smiles_or_smarts.length(); i++) {
            final char c = smiles_or_smarts.charAt(i);
            if (c == ' ' || c == '\t') {
                smiles_or_smarts = smiles_or_smarts.substring(0, i);
                break;
            }
        }

        int ind = smiles_or_smarts.indexOf('$');
        if (ind >= 0) {  // recursive SMARTS
            return (ind < smiles_or_smarts.length() - 1 &&
                    smiles_or_smarts.charAt(ind + 1) == '(');
        }

        if (MolInputStream.isInteger(smiles_or_smarts)) {
            return false;
        }

        for (int i = 0; i < smiles_or_smarts.length(); i++) {
            char c = smiles_or_smarts.charAt(i);
            if (c == '[') {
                int i2 = smiles_or_smarts.indexOf(']', i + 1);
                int i3 = smiles_or_smarts.indexOf('[', i + 1);

                if (i2 < 0 || i3 >= 0 && i3 < i2) {
                    return false;
                }

                smiles_or_smarts = smiles_or_smarts.substring(0, i) + smiles_or_smarts.substring(i2 + 1);
                // The next character has moved into position i, so i steps back to test it.
                i--;

                continue;
            } else if (c == ']') {
                return false;
            }
        }

        int i1, i2, i3;
        i1 = smiles_or_smarts.indexOf('>');
        i2 = smiles_or_smarts.indexOf('>', i1 + 1);
        i3 = smiles_or_smarts.indexOf('>', i2 + 1);
        // Neither '>' nor '+' is in the table, so they pass only in this two-arrow reaction form,
        // as in "CC>>CO".
        if (i1 >= 0 && i2 >= 0 && i3 < 0) { /* REACTIONARROW */
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < smiles_or_smarts.length(); i++) {
                char c = smiles_or_smarts.charAt(i);

                if (c == '>') {
                    continue;
                } else if (c == '+') {
                    c = '.';
                }
                sb.append(c);
            }
            smiles_or_smarts = sb.toString();
        }

        char c;
        for (int i = 0; i < smiles_or_smarts.length(); i++) {
            c = smiles_or_smarts.charAt(i);

            if (c >= CAN_BE_IN_BRACKETLESS_SMARTS.length || !CAN_BE_IN_BRACKETLESS_SMARTS[c]) {
                return false;
            } else if ("rl".indexOf(c) >= 0) {
                if (i == 0) {
                    return false;
                }
                char c2 = smiles_or_smarts.charAt(i - 1);
                if (c2 != 'B' && c == 'r' || c2 != 'C' && c == 'l') {
                    return false;
                }
            }
        }
        return true;
    }

    /* checks the string for SMILES compatibility */
    public static boolean canBeSMILES(String smiles_or_smarts) {
        if (!canBeSMARTS(smiles_or_smarts)) {
            return false;
        }
        char c;
        for (int i = 0; i < smiles_or_smarts.length(); i++) {
            c = smiles_or_smarts.charAt(i);

            if (c == '\t' || c == ' ') {
                return true;
            } else if ("~,$&!;".indexOf(c) >= 0) {
                return false;
            }
        }

        return true;
    }

    private static boolean isCxSMILESLine(String l) {
        return (l.startsWith(" |(-:cxsmiles:empty:-)|"));
    }

    /**
     * Allows only letters, digits, '$', '^', CR and LF, as set in the static block.
     */
    public static boolean canBeChime(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= MolInputStream.CAN_BE_IN_CHIME.length || !MolInputStream.CAN_BE_IN_CHIME[c]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if a field equal to CD_STRUCTURE, in any case, appears before the first null, that is,
     * before any doubled or leading separator.
     */
    public static boolean canBeJTF(String s) {
        Vector v = null;

        v = MolInputStream.getJtfFields(s);
        if (v == null) {
            return false;
        }

        String s2;
        for (int i = 0; i < v.size(); i++) {
            s2 = (String) v.elementAt(i);
            if (s2 == null) {
                return false;
            } else if (s2.toUpperCase().equals("CD_STRUCTURE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects only the text of quoted fields, in order, and adds a null for a separator at the
     * start or one that follows another separator outside quotes; unquoted text is dropped. For
     * example, "\"A\",,\"B\"" gives "A", null, "B". It returns null for null or empty input or an
     * unclosed quote.
     */
    public static Vector getJtfFields(String s) {
        Vector vexp = new Vector();
        int i0 = 0;
        boolean dlm = false; // inside a quoted field
        boolean insep = true; // in separator run
        char rp = '\0'; // quote character of the current field

        if (s == null) {
            return null;
        }

        if (s.length() == 0) {
            return null;
        }

        for (int p = 0; p < s.length(); p++) {
            char c = s.charAt(p);

            if (!dlm && (c == '"' || c == '\'')) {  // DOUBLEQUOTE,'\''
                dlm = true;
                rp = c;
                i0 = p + 1;
            } else if (c == rp) {  // Quote
                dlm = false;
                vexp.addElement(s.substring(i0, p));
            }

            if (!dlm) {
                if (" :;,\t".indexOf(c) != -1) {
                    if (insep) {
                        vexp.addElement(null);
                    }
                    insep = true;
                } else {
                    insep = false;
                }
            }

        }

        if (dlm) {
            return null;
        }

        return vexp;
    }

    private static boolean canBeInchiLine(String s) {

        boolean res;
        try {
            // The non-short-circuit & always calls charAt(6), so lines shorter than seven
            // characters land in the catch.
            res = s.startsWith("InChI=") & s.charAt(6) >= '0' & s.charAt(6) <= '9';
        } catch (IndexOutOfBoundsException e) { // shorter than 7 chars
            res = false;
        }
        return res;
    }

    static {
        // Tables cover character codes 0 to 255. CR and LF are allowed in both, so text that still
        // has its line terminators can pass.
        final int len_allchars = 256;
        final boolean[] can_be_chime = new boolean[len_allchars];
        final boolean[] can_be_smarts = new boolean[len_allchars];

        boolean c1, c2;
        for (int i = 0; i < len_allchars; i++) {
            c1 = (i == '$' || i == '^');
            c1 |= (i >= '0' && i <= '9');
            c1 |= (i >= 'a' && i <= 'z');
            c1 |= (i >= 'A' && i <= 'Z');

            if (c1) {
                can_be_chime[i] = true;
            }
            if ("aAbBrcClnNoOpPsSIF0123456789.%\\/-=#:~!@?;()*,&".indexOf(i) >= 0) {
                can_be_smarts[i] = true;
            }

            if (i == 0x0A || i == 0x0D) {
                can_be_chime[i] = true;
                can_be_smarts[i] = true;
            }
        }

        CAN_BE_IN_CHIME = can_be_chime;
        CAN_BE_IN_BRACKETLESS_SMARTS = can_be_smarts;
    }

}
