package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PDBReader {

	
	/**
	 * Possible hydrogenization modes, see {@link #setHydrogenize(int)}.
	 * <TABLE BORDER="0" CELLSPACING="0" CELLPADDING="3" ALIGN="CENTER" WIDTH="90%">
	 * <TR>
	 *		<TD ALIGN="CENTER">Constant</TD>
	 * </TR>
	 * <TR>
	 *		<TD ALIGN="CENTER">HYDROGENIZE_NO</TD>
	 * </TR>
	 * <TR>
	 *		<TD ALIGN="CENTER">HYDROGENIZE_LIGAND</TD>
	 * </TR>
	 * <TR>
	 *		<TD ALIGN="CENTER">HYDROGENIZE_ALL</TD>
	 * </TR>
	 * <TR>
	 *		<TD ALIGN="CENTER">HYDROGENIZE_OPT</TD>
	 * </TR>
	 * </TABLE>
	 */
	public static final int HYDROGENIZE_NO = 0;
	public static final int HYDROGENIZE_LIGAND = 1;
	public static final int HYDROGENIZE_ALL = 3;
	public static final int HYDROGENIZE_OPT = 7;
	
	public static final int ADD_LP = 32;

	/**
	 * Each record is NAME:kind[:col]:M|O:pass1:pass2. The kind is S, M, G or O, with a trailing C
	 * plus a 1-based continuation column for continued records; M/O marks it mandatory or
	 * optional; the +/- flags say whether it is processed in pass 1 and pass 2. Order matters: the
	 * index becomes the record type id, and the consistency check treats ids below the highest
	 * seen as already passed.
	 */
	private static final String PDB_RECORD_TYPES =
    "HEADER:S:M:+:+:OBSLTE:SC:10:O:-:-:" +
    "TITLE:SC:10:M:-:-:" +
    "CAVEAT:SC:10:O:-:-:" +
    "COMPND:SC:10:M:+:+:" +
    "SOURCE:SC:10:M:-:-:" +
    "KEYWDS:SC:10:M:-:-:" +
    "EXPDTA:SC:10:M:-:-:" +
    "AUTHOR:SC:10:M:-:-:" +
    "REVDAT:M:M:-:-:" +
    "SPRSDE:SC:10:O:-:-:" +
    "JRNL:O:O:-:-:" +
    "REMARK:O:O:-:-:" +
    "DBREF:M:O:-:+:" +
    "SEQADV:M:O:-:-:" +
    "SEQRES:M:O:+:+:" +
    "MODRES:M:O:+:+:" +
    "FTNOTE:MC:10:O:-:-:" +
    "HET:M:O:+:+:" +
    "HETNAM:MC:10:O:+:+:" + 
    "HETSYN:M:O:-:-:" +
    "FORMUL:MC:18:O:-:+:" + 
    "HELIX:M:O:-:+:" +
    "SHEET:M:O:-:+:" +
    "TURN:M:O:-:+:" +
    "SSBOND:M:O:-:-:" +
    "LINK:M:O:-:-:" +
    "HYDBND:M:O:-:-:" +
    "SLTBRG:M:O:-:-:" +
    "CISPEP:M:O:-:-:" +
    "SITE:M:O:-:-:" +
    "CRYST1:S:M:-:-:" +
    "ORIGX1:S:M:-:-:" +
    "ORIGX2:S:M:-:-:" +
    "ORIGX3:S:M:-:-:" +
    "SCALE1:S:M:-:-:" +
    "SCALE2:S:M:-:-:" +
    "SCALE3:S:M:-:-:" +
    "MTRIX1:M:O:-:-:" +
    "MTRIX2:M:O:-:-:" +
    "MTRIX3:M:O:-:-:" + 
    "TVECT:M:O:-:-:" +
    "MODEL:G:O:-:+:" +
    "ATOM:M:O:+:+:" +
    "SIGATM:M:O:-:-:" +
    "ANISOU:M:O:-:-:" + 
    "SIGUIJ:M:O:-:-:" +
    "TER:G:O:+:+:" +
    "HETATM:M:O:+:+:" +
    "ENDMDL:G:O:-:+:" +
    "CONECT:M:O:+:+:" +
    "MASTER:S:M:-:-:" +
    "END:S:M:+:+:";

  /**
   * Must be at least the number of entries in the record table, otherwise the static initializer
   * overruns pdbRecordTypes.
   */
  private static final int PDB_RECORD_TYPE_COUNT = 53;

	private static final  String NL = System.getProperty("line.separator");
	
	private boolean consistencyCheck = false;
    
	private boolean verbose = false;

	private boolean suppressErrors = true;
	
	private boolean headerProcessed = false; // for autodetecting PDB format

    private int[] fixedHydrogenCount = new int[100];
	
	private static PDBRecordType[] pdbRecordTypes = new PDBRecordType[PDB_RECORD_TYPE_COUNT];
	private static Hashtable pdbRecordTypeNameToId = new Hashtable();

    private boolean noChainDefinition = true;
    
	private Hashtable chains = new Hashtable();
	private int[] residueCountPerChain = null;
	private int[] atomCountPerChain = null;

	private Hashtable heteroGroups = new Hashtable();
	private int[] atomCountPerHeteroGroup = null;

	private boolean endOfCurrentMolecule = false;

	private char lastChainId = ' ';
	private int lastResSeqNo = 0;
	private String lastResName = null;
	private char lastICode = ' ';

	private Hashtable modresSerialToIndex = new Hashtable();
	private Hashtable modresSerialToResTypeId = new Hashtable();

	private Line line = null;

	private int pass = 0;

	private boolean inOldFormat = false;

	//////////////////////////
	///////// stuff needed here only
	private String idCode = null;
	private char nextChainId = 'A';
	private boolean firstATOM = true;

	private int recordTypeId = -1;
	private int lastRecordTypeId = -1;
	private int maxRecordTypeId = -1;


	private 	int continuation;
	private int lastContinuation;


	//////////////////////

	private MacroMolecule mm ;
	private boolean named = false;

	private int hydrogenizeMode = HYDROGENIZE_NO;
	private boolean fixBonds = true;
	private boolean fixBondTypes = false;

	//======================== Line class

	private class Line {
		MolInputStream stream;
		
		private char[] line = new char[80];
      private String lineAsString = null;
		private int lineLen = 0;
		private int lineCount = 0;
      
		private int type = -1;
		private int tokenPos = -1;
		private String tokenTerm = null;

		/**
		 * Constructs a new <code>Line</code> class instance.
		 * @param stream input stream
		 */
		public Line(MolInputStream stream) {
			this.stream = stream;
			// The whole stream is marked with no read limit so read() can rewind to the start of a
			// molecule for the second pass.
			this.stream.mark(Integer.MAX_VALUE);
		}

		/**
		 * Resets the input stream.
		 * @throws IOException if an I/O error occured.
		 */
		public void reset() throws IOException {
			stream.reset();
			lineCount = 0;
		}

		/**
		 * Resets the input stream and skipping n bytes.
		 * @param n the number of bytes to be skipped.
		 * @throws IOException if an I/O error occured.
		 */
		public void reset(long n) throws IOException {
			stream.reset();
			stream.skip(n);
			lineCount = 0;
		}
		
		/** Read next line.
		 *  @return 0 OK else 1 EOF or 2 unallowed line.
		 */
		public int read() throws IOException {
			tokenPos = -1;
			tokenTerm = null;
         
         lineAsString = stream.readLine();
         if (lineAsString == null) return 1;
                  
         lineCount++;

 		   lineLen = lineAsString.length();
         if (lineLen >= line.length)
            line = new char[lineLen + 1];
         lineAsString.getChars(0, lineLen, line, 0);
			
				if (lineAsString.length() < 6)
					lineAsString = lineAsString.concat("      ");
			
			// Record type is keyed by the first six columns, and the table pads names to six with
			// spaces, so "END" matches "END   ". Lines shorter than six were padded just above so
			// substring(0, 6) cannot throw.
			Integer typeInt = (Integer)pdbRecordTypeNameToId.get(lineAsString.substring(0, 6));
			if (typeInt == null)
					return 2;
				type = typeInt.intValue();
         
			return 0;
		}

		/**
		 * Returns the type of the current line.
		 */
		public int getType() {
			return type;
		}

		/**
		 * Returns the continiation index of the current line.
		 */
		public int getContinuation(int pos) {
			// Reads a right-aligned one or two digit number ending at pos, for example "12" at
			// pos-1..pos gives 12. pos must be at least 1.
			if (line[pos] == ' ')
				return 1;

			if (line[pos-1] == ' ')
				return line[pos] - '0';

			return 10 * (line[pos-1] - '0') + line[pos] - '0';
		}

		/**
		 * Compares a string with the current line starting at pos position.
		 * @return The position after the compared characters if equal, -1 otherwise.
		 */
		public int strCompare(String str, int pos) {
			while (pos < lineLen && line[pos] == ' ')
				pos++;
			if (pos == lineLen)
				return -1;

			int i;
			for (i = 0; i < str.length() && pos + i < lineLen; i++)
				if (line[pos+i] != str.charAt(i))
					return -1;

			return pos+i;
		}

		/**
		 * Gets an integer number starting at position pos and the number is terminated with
		 * char term or the integer number is ended. 
		 * @return The integer number if number exists, or -1 otherwise.
		 */
		public int getInt(int pos, char term) {
			char c;
			// Skips to the first digit or minus sign. The number stops at a non-digit or at term,
			// and -1 is also returned for an absent number, so a real -1 cannot be told apart.
			while (pos < lineLen && ((c = line[pos]) < '0' || c > '9') && c != '-')
				pos++;
			if (pos == lineLen)
				return -1;

			int res = 0;
			int m = 1;
			if ((c = line[pos]) == '-') {
				m = -1;
				c = line[++pos];
			}

			while (pos != lineLen && '0' <= c && c <= '9' && c != term) {
				res = res * 10 + (c - '0');
				c = line[++pos];
			}

			return m * res;
		}

		/**
		 * Gets an integer number starting at position first and ending at position last.
		 * @return The integer number if number exists, or -1 otherwise.
		 */
		public int getInt(int first, int last) {
			char c;
			while (first < lineLen && first <= last && line[first] == ' ')
				first++;
			if (first == lineLen || first > last)
				return -1;

			int res = 0;
			int m = 1;
			if ((c = line[first]) == '-') {
				m = -1;
				c = line[++first];
			}

			// The last index is inclusive. The read past the final digit relies on the buffer
			// being one char longer than the line.
			while ('0' <= c && c <= '9' && first <= last) {
				res = res * 10 + (c - '0');
				c = line[++first];
			}

			return m * res;
		}

		/**
		 * Gets a string starting at position pos and the string is ended 
		 * with char term or the string is ended.
		 * The returned string doesn't containe the white spaces.
		 * @return the string starting at position pos without white spaces.
		 */
		public String getString(int pos, char term) {
			if (pos >= lineLen)
				return null;

			int i;
			// Searches from the line end for the last term character, so text runs up to the last
			// occurrence of term, not the first. With '\0' the search fails and the rest of the
			// line is returned.
			for (i = lineLen - 1; i >= 0 && line[i] != term; i--);
			if (i == -1)
				return substring(pos);
			else
				return substring(pos, i);
		}

		/**
		 * Gets a string starting at position first and ending at position last.
		 * The returned string doesn't containe the white spaces.
		 * @return the string starting at position first and ending at position last 
		 * without white spaces. 
		 */
		public String getString(int first, int last) {
			if (first >= lineLen)
				return null;

			return last >= lineLen ? substring(first) : substring(first, last + 1);
		}

		/**
		 * Gets a string starting at position first and ending at position last.
		 * The returned string containes the white spaces.
		 * @return The string starting at position first and ending at position last.
		 */
		public String getStringNoStrip(int first, int last) {
			if (first >= lineLen)
				return null;

			return last >= lineLen ? new String(line, first, lineLen - first) :
				new String(line, first, last + 1 - first);
		}

		/** Extracts a substring from line.
		 *  @return The substring without white spaces if exists, null otherwice.
		 */
		private String substring(int first, int last) {
			while (first < lineLen && first <= last && line[first] == ' ')
				first++;
			// Trims leading and trailing spaces. last is exclusive here, unlike the public
			// getString(first, last) which passes last + 1.
			while (last <= lineLen && last > first && line[last - 1] == ' ')
				last--;

			return first == lineLen || first > last ? null : new String(line, first, last - first);
		}

		/** Extracts a substring from line.
		 *  @return The substring without white spaces if exists, null otherwice.
		 */
		private String substring(int first) {
			return substring(first, lineLen);
		}

		public String getToken(int first, String sep) {
			tokenPos = first - 1;
			tokenTerm = sep;
			return getToken();
		}

		public String getToken() {
			tokenPos++;
			while (tokenPos < lineLen && line[tokenPos] == ' ')
				tokenPos++;
			if (tokenPos == lineLen)
			    return null;

			int first = tokenPos;
			while (tokenPos < lineLen && tokenTerm.indexOf(line[tokenPos]) == -1)
				tokenPos++;

			// A token not followed by a separator yields null, so the final token on a line is
			// returned only if a separator follows it.
			return tokenPos == lineLen ? null : new String(line, first, tokenPos - first);
		}

		/**
		 * Continues a tokenization started by getToken(first, sep), bounded by the inclusive
		 * column last. A last beyond the line is bounded by the line end.
		 */
		public String getToken(int last) {
			if (last >= lineLen)
				last = lineLen - 1;

			tokenPos++;
			while (tokenPos <= last && line[tokenPos] == ' ')
				tokenPos++;
			if (tokenPos > last)
				return null;

			int first = tokenPos;
			while (tokenPos <= last && tokenTerm.indexOf(line[tokenPos]) == -1)
				tokenPos++;

			return tokenPos - 1 > last ? null : new String(line, first, tokenPos - first);
		}

		/**
		 * 
		 * @return The char at position pos.
		 */
		public char getChar(int pos) {
			return line[pos];
		}

		/**
		 * Gets a float number starting at position first and ending at position last.
		 * @return The float number if number exists, or 0 otherwise.
		 */
		public float getFloat(int first, int last) {
			char c;
			while (first < lineLen && first <= last && line[first] == ' ')
				first++;
			if (first == lineLen || first > last)
				return 0;

			float res = 0;
			int m = 1;
			if ((c = line[first]) == '-') {
				m = -1;
				c = line[++first];
			}

			int d = -1;
			// Digits are accumulated ignoring the point, then divided by 10 per fractional digit,
			// for example "-1.068" gives 1068 / 1000 * -1 = -1.068. Without a point d stays -1, so
			// the result's sign is flipped.
			while (first < lineLen && first <= last) {
				if ((c = line[first]) == '.') {
					d = 1;
				} else if ('0' <= c && c <= '9') {
					res = res * 10 + (c - '0');
					if (d != -1)
						d *= 10;
				}
				first++;
			}

			return m * res / d;
		}
	} // Line

	//======================== PDBRecordTypes class

	private static class PDBRecordType {
		private static final int SINGLE = 1;
		private static final int MULTIPLE = 1 << 1;
		private static final int CONTINUED = 1 << 2;
		private static final int GROUPING = 1 << 3;
		private static final int OTHER = 1 << 4;
		private static final int MANDATORY = 1 << 5;
		private static final int FIRST_PASS = 1 << 6;
		private static final int SECOND_PASS = 1 << 7;

		public char[] type = new char[7];
		public String typeAsString = null;
     public String processMethodName = null;
		public int properties = 0;
		private int continuationAt = -1;

		public PDBRecordType(StringTokenizer st) {
			typeAsString = st.nextToken();
			typeAsString.getChars(0, typeAsString.length(), type, 0);
         processMethodName = "process" + typeAsString;
			while (typeAsString.length() < 6)
				typeAsString += " ";

			String prop = st.nextToken();
			boolean canBeContinued = false;
			switch (prop.charAt(0)) {
			case 'S':
				properties |= SINGLE;
				canBeContinued = true;
				break;
			case 'M':
				properties |= MULTIPLE;
				canBeContinued = true;
				break;
			case 'G':
				properties |= GROUPING;
				break;
			case 'O':
				properties |= OTHER;
				break;
			default:
				asser(false);
			}
			// Only S and M kinds accept a C suffix, and the table is checked with asser at class
			// load, so a malformed entry fails class initialization.
			if (canBeContinued && prop.length() == 2) {
				asser(prop.charAt(1) == 'C');
				properties |= CONTINUED;
				continuationAt = Integer.parseInt(st.nextToken()) - 1;
			}

			prop = st.nextToken();
			asser(prop.length() == 1 && (prop.charAt(0) == 'M' || prop.charAt(0) == 'O'));
			properties |= prop.charAt(0) == 'M' ? MANDATORY : 0;

			prop = st.nextToken();
			asser(prop.length() == 1 && (prop.charAt(0) == '-' || prop.charAt(0) == '+'));
			properties |= prop.charAt(0) == '+' ? FIRST_PASS : 0;

			prop = st.nextToken();
			asser(prop.length() == 1 && (prop.charAt(0) == '-' || prop.charAt(0) == '+'));
			properties |= prop.charAt(0) == '+' ? SECOND_PASS : 0;
		}

		public String getType() {
			return typeAsString;
		}

		public boolean single() {
			return (properties & SINGLE) != 0;
		}

		public boolean multiple() {
			return (properties & MULTIPLE) != 0;
		}

		public boolean continued() {
			return (properties & CONTINUED) != 0;
		}

		public boolean grouping() {
			return (properties & GROUPING) != 0;
		}

		public boolean other() {
			return (properties & OTHER) != 0;
		}

		public boolean mandatory() {
			return (properties & MANDATORY) != 0;
		}

		public boolean inPass(int pass) {
			return pass == 1 ? (properties & PDBRecordType.FIRST_PASS) != 0 :
							(properties & PDBRecordType.SECOND_PASS) != 0;
		}

		public int continuationAt() {
			return continuationAt;
		}

		void dump() {
			System.out.print(type + ":");
			System.out.print(((properties & SINGLE) != 0) ? "S" : "");
			System.out.print(((properties & MULTIPLE) != 0) ? "M" : "");
			System.out.print(((properties & CONTINUED) != 0) ? "C" : "");
			System.out.print(((properties & GROUPING) != 0) ? "G" : "");
			System.out.print(((properties & OTHER) != 0) ? "O" : "");
			System.out.print(((properties & MANDATORY) != 0) ? ":M:" : ":O:");
			System.out.print(((properties & FIRST_PASS) != 0) ? "+:" : "-:");
			System.out.println(((properties & SECOND_PASS) != 0) ? "+:" : "-:");
		}
	} // PDBRecordType

	static {
		StringTokenizer st = new StringTokenizer(PDB_RECORD_TYPES, ":");
		for (int i = 0; st.hasMoreTokens(); i++) {
			pdbRecordTypes[i] = new PDBRecordType(st);
			pdbRecordTypeNameToId.put(pdbRecordTypes[i].typeAsString, new Integer(i));
		}
	}

	public static boolean isPDBRecord(String z) {
		return pdbRecordTypeNameToId.containsKey(z);
	}


	
	/**
	 * Constructs a new <code>PDBReader</code> class instance.
	 */
	public PDBReader() {
		line = null;
	}

	/**
	 * Sets the input stream.
	 * @param in MMDB file input stream.
	 */
	public void setInput(MolInputStream in) {
		line = new Line(in);
	}
	
	/**
	 * Sets hydrogenize mode.
	 * @param mode Hydrogenization mode, can be HYDROGENIZE_NO (default),
	 * HYDROGENIZE_LIGAND, HYDROGENIZE_ALL and HYDROGENIZE_OPT.
	 */
	public void setHydrogenize(int mode) {
		hydrogenizeMode = mode;
		// Any hydrogenization forces bond fixing, since mm.end() is called only when fixBonds is
		// set.
		if (hydrogenizeMode != PDBReader.HYDROGENIZE_NO)
			fixBonds = true;
	}
	
	/**
	 * Determines whether bond types will be fixed for the read molecule.
	 * @param b If true, bond types will be fixed.
	 */
	public void setFixBondTypes(boolean b) {
		fixBondTypes = b;
	}

	/**
	 * Skip PDB lines until next END record.
	 * @return false if an I/O error occurred, true otherwise.
	 */
	public boolean skipToNext() {
	    try {
			int r;
		    // Reads up to and including the next END record, so reading goes on with the line
		    // after END.
		    while((r = line.read()) != 1 && (r == 2 || !pdbRecordTypes[line.getType()].getType().trim().equals("END")))
				;
			
			return true;

		} catch (IOException exc) {
			return false;
		}
	}

	/**
	 * Reads all of the actual molecule from input file stream.
	 * @return The new molecule graph, or null if there are no more records.
	 * @throws IOException if an input error occured.
	 */
	public MacroMolecule read() throws IOException, MacroMolecule.BadMoleculeException {
		// Remembered so that pass 2 can rewind to exactly where this molecule started and re-read
		// the same lines.
		long fp = getFilePointer();

		chains = new Hashtable();
		heteroGroups = new Hashtable();
		residueCountPerChain = null;
		atomCountPerChain = null;
		atomCountPerHeteroGroup = null;
		named = false;
		noChainDefinition = true;
		nextChainId = 'A';
		firstATOM = true;

		// Pass 1: collect chains, hetero groups, modified residues and atom counts
		pass = 1;
		endOfCurrentMolecule = false;
		if (!readPass())
			return null;

		// With no HEADER record the file is read as old-format, which makes element symbols be
		// derived from the atom name.
		if (!headerProcessed)
			inOldFormat = true;

		// Pass2: get coordinates (ATOM and HETATM), build all properties and sqeuence info
		pass = 2;
		endOfCurrentMolecule = false;
		// The per-molecule counters set in pass 1 are reset here because TER and SEQRES change
		// nextChainId during pass 1 too.
		line.reset(fp);
      nextChainId = 'A';
      firstATOM = true;
		// Built only after pass 1, because it takes the chain and hetero-group tables and the
		// per-chain and per-group counts that pass 1 collected.
		mm = new MacroMolecule(chains, residueCountPerChain, atomCountPerChain, heteroGroups, atomCountPerHeteroGroup);
		readPass();
		// Without an END record pass 2 stops at end of input, and END processing is run here so
		// bonds and hydrogens are still finalized.
		if (!endOfCurrentMolecule)
			processEND();

		return mm;
	}

	public void convert(MacroMolecule mm, Molecule m) {
		m.clearForImport("pdb");
      mm.toMolecule(m);
	}

	public long getFilePointer() {
		return line.stream.getFilePointer();
	}

   /**
	 * @return true if at least one known record was read.
	 */
	private boolean readPass() throws IOException {
		boolean hadRecord = false;

		while (!endOfCurrentMolecule) {
			int r = line.read();
			if (r == 1)
				break;
         
			if (r == 2) {
				if (verbose)
					System.err.println("PDB Error: " + line.lineAsString +
					   				" in line " + line.lineCount + " is ignored.");
				continue;
			}
			
			hadRecord = true;

			recordTypeId = line.getType();
			if (pdbRecordTypes[recordTypeId].continued()) {
				// Continuation column is 0-based: for example "COMPND:SC:10" gives continuationAt
				// 9, and a blank there means continuation 1.
				continuation = line.getContinuation(pdbRecordTypes[recordTypeId].continuationAt());
			}

			checkConsistency();
			try {
				processRecord();
				
			} catch (MacroMolecule.BadMoleculeException exc) {
				if (verbose)
					System.err.println("PDB Error: " + exc.getMessage());
				if (!suppressErrors)
					throw new IOException(exc.getMessage());
			}

			lastRecordTypeId = recordTypeId;
         lastContinuation = continuation;
			if (lastRecordTypeId > maxRecordTypeId)
				maxRecordTypeId = lastRecordTypeId;
		}

		return hadRecord;
	}

	/**
	 * Determines which processXXX method to invoke.
	 */
	private void processRecord() throws MacroMolecule.BadMoleculeException {
		
		// Records flagged '-' for the current pass are skipped here, for example ATOM and TER run
		// in both passes, while HETNAM's work is done only in pass 2.
		if (!pdbRecordTypes[recordTypeId].inPass(pass))
			return;
		
		try {
			// Dispatch is by name: the record "XXXX" calls the public no-argument method
			// processXXXX found by reflection, so renaming or narrowing a processXXXX method
			// silently disables that record.
			getClass().getMethod(pdbRecordTypes[recordTypeId].processMethodName, (Class[]) null).invoke(this, (Object []) null);

		} catch (NoSuchMethodException exc) {
			exc.printStackTrace();
			System.err.println("Internal error in PdbImport.java. \n" +
				   			"Current record: " + pdbRecordTypes[recordTypeId].processMethodName);

		} catch (IllegalAccessException exc) {
			exc.printStackTrace();
			System.err.println("Internal error in PdbImport.java.\n" +
							"Current record: " + pdbRecordTypes[recordTypeId].processMethodName);

		} catch (InvocationTargetException exc) {
			Throwable cause = exc.getTargetException();
			if (cause instanceof MacroMolecule.BadMoleculeException)
				throw (MacroMolecule.BadMoleculeException) cause;
			if (cause instanceof IOException) {
				if (verbose)
					System.err.println("PDB Error: " + cause.getMessage());
				if (suppressErrors)
					return;
			}
			exc.printStackTrace();
			throw new RuntimeException("Internal error  in PdbImport, caused by " + exc.getMessage() +
							"\nCurrent record: " + pdbRecordTypes[recordTypeId].processMethodName);
		}
	}

	////////////////////////////////////

	public void processHEADER() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//HEADER    HYDROLASE(SERINE PROTEINASE)            15-SEP-83   1LDH      1LDH
		
		idCode = line.getString(62, 65);

		// Old-format files repeat the ID code in columns 73-76, so an ID code there, or no ID code
		// at all, selects old-format parsing.
		inOldFormat = idCode == null || idCode.equals(line.getStringNoStrip(72, 75));

		headerProcessed = true;
	}

	////////////////////////////////////

	public void processCOMPND() throws IOException, MacroMolecule.BadMoleculeException {
    switch (pass) {
      case 1 : processCOMPND1(); break;
      case 2 : processCOMPND2(); break;
     }
	}

	public void processCOMPND1() throws IOException, MacroMolecule.BadMoleculeException {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//COMPND    CHAIN: A,B
		
		final String tag = "CHAIN:";

		int pos;
		if ((pos = line.strCompare(tag, 10)) != -1) 
			for(String s = line.getToken(pos + 1, ",; "); s != null && s.length() > 0; s = line.getToken()) {
				// Chain ids are single characters; a literal "NULL" stands for the blank chain id.
				// Ids are numbered in first-seen order.
				Character chainCh = new Character(s.equalsIgnoreCase("null") ? ' ' : s.charAt(0));
				chains.put(chainCh, new Integer(chains.size()));
			}
	}
	public void processCOMPND2() throws IOException, MacroMolecule.BadMoleculeException {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//COMPND   2 MOLECULE: BRAIN FABPV125 MUTATED BY INCORPORATION OF 198-199GLY;
		//COMPND   3 CHAIN: A; ENGINEERED: YES

		int pos;
		if ((pos = line.strCompare("MOL_ID:", 10)) != -1) {
			mm.addMolId(line.getInt(pos + 1, ';'));

		} else {
			// only the first molecule name is kept
			if (!named) {
				if ((pos = line.strCompare("MOLECULE:", 10)) != -1) {
					mm.addMolName(line.getString(pos + 1, ';'));

				} else
					mm.addMolName(line.getString(10, 71));
				named = true;
			}
		   
			String s;
			if ((pos = line.strCompare("CHAIN:", 10)) != -1) {
				noChainDefinition = false;
				for(s = line.getToken(pos + 1, ",; "); s != null && s.length() > 0; s = line.getToken())
					mm.addChain(s.equalsIgnoreCase("null") ? ' ' : s.charAt(0));
				
			}
		}
	}

	////////////////////////////////////

	public void processDBREF() throws  MacroMolecule.BadMoleculeException {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//DBREF  1CPA A    1   307  PDB    1CPA     1CPA             1    307             

		final int seqPos = 14;

		char ch = line.getChar(12);
		// A blank chain id is taken as the current implicit chain, which TER advances.
		if (ch == ' ')
			ch = nextChainId;
      
		guessNumberOfChainsIfNeeded(ch);
		int b = line.getInt(seqPos, seqPos + 3);
		int e = line.getInt(seqPos + 6, seqPos + 9);

		mm.addSeqNoRange(ch, b, e);
	}

	
	////////////////////////////////////

	public void processSEQRES() throws IOException, MacroMolecule.BadMoleculeException {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//SEQRES   1 B  222  MET GLU LEU ILE ARG ILE ARG ALA ALA CYS ARG LEU LEU GLU      
		//SEQRES   2 B  222  PRO ASP THR LEY GLN ARG LEU VAL ARG THR CLP PHE PRO ALA      
		//SEQRES   3 B  222  ALA GLU ALA TRP ALA GLN ASP LEU PHE VAL PRO VAL MET ASN      
		//SEQRES   4 B  222  CLP ASP PRO ALA ASP VAL ASP ASN SER HIS GLU ALA SER GLY      
		//SEQRES   5 B  222  THR LEU LEU ARG ALA MET LEU HET HEM GLN ALA ALA GLY GLU      
		//SEQRES   6 B  222  TYR LEP VAL VAL LYS HET NH2 ARG LEU ASP GLY THR THR TRP      
		//SEQRES   7 B  222  LYS PHE PRO VAL ASP GLY VAL HET CYS ALA ASN ASN PRO ASN      

		final int tCOL = 8;
		final int idCOL = 11;
		final int typeCOL = 13;
		final int typesBEG = 19;
		final int typesEND = 69;
		char chainId = line.getChar(idCOL);
		int tn = line.getInt(tCOL, tCOL + 1);
		int seqNo = typesBEG;
   
		// The first SEQRES line of a chain restarts implicit chain lettering at 'A'.
		if (tn == 1)
			nextChainId = 'A';

		if (chainId == ' ')
			chainId = nextChainId;

		if (pass == 1) {
			guessNumberOfChainsIfNeeded(chainId);
         return;
      }

		String s = line.getToken(seqNo, " ");
		if (tn == 1) {
			mm.addSeqres(chainId, line.getInt(typeCOL, typeCOL + 3), s);
		}

		// Residues are read until a known hetero group name appears or the line ends. Unknown
		// residue names are registered as modified residues so each gets a type id.
		while (s != null && !heteroGroups.containsKey(s)) {
			int k = PDBResidues.getResidueTypeId(s);
			if (k == -1) {
				k = PDBResidues.addModRes(s);
			}
			mm.addSeqres(k);
         s = line.getToken(typesEND);
      }
	}
   
	////////////////////////////////////

	public void processMODRES() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//MODRES 1CPA CLP A   56  SER  ACYLATED CATALYTIC SERINE                          
		final int resnamPos = 12;
		final int stdresPos = 24;
		final int commPos = 29;
		final int commEndPos = 69;
   
		if (pass == 1) {
			String s1  = line.getString(resnamPos, resnamPos + 2);
			String s2  = line.getString(stdresPos, stdresPos + 2);
			String s3  = line.getString(commPos, commEndPos);
   
			if (PDBResidues.isStandardResidue(s2))
				PDBResidues.addModResName(s1, s2);		
		}
	}

	////////////////////////////////////

	public void processHET() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//HET    HEM  B 888       1                                                    
		//HET    NH2  A  15       2                                                    

		final int typePos = 7;

		String s = line.getString(typePos, typePos + 2);
		switch (pass) {
		case 1:
			if (!heteroGroups.containsKey(s)) {
				heteroGroups.put(s, new Integer(heteroGroups.size()));
			}
			break;
		case 2:
			char chainId = line.getChar(12);
			int serno = line.getInt(13, 16);
			char icode = line.getChar(17);
			int nhet = line.getInt(20, 24);
			mm.addHet(s, chainId, serno, icode, nhet);

		} // switch
	}

	////////////////////////////////////

	public void processHETNAM() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//HETNAM     2CP L-GLUTAMIC ACID 5-PHOSPHATE                                  
		//HETNAM     3CP                                                              
		//HETNAM     NO 2-AMINOMALONIC ACID                                           
		//HETNAM     WO BENZOYL-GLY-ARG-P-NITRANILIDE                                 

		final int idCol = 11;
		final int textCol = 15;

		String id = line.getString(idCol, idCol + 2);
		String text = line.getString(textCol, '\0');
		if (pass == 2) {
			mm.addHetNam(id, text);
		}
	}

	////////////////////////////////////

	public void processFORMUL() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//FORMUL  21  HOH   *23(H2 O1)                                                 
		//FORMUL  22  DOD   *10(H2 O1)                                                 

		final int resnamPos = 12;
		final int hetPos = 18;

		String resname = line.getString(resnamPos, resnamPos + 2);
		// Only water given as "*count(...)" is counted, for example "*23(H2 O1)" adds 23 waters.
		if (line.getChar(hetPos) != '*' || !resname.equals("HOH"))
			return;

		String num = line.getToken(hetPos + 1, "(");
		mm.addWater(Integer.parseInt(num));
	}

	////////////////////////////////////

	public void processHELIX() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//HELIX    1  HA GLY A   86  GLY A   94  1                                   9    

		processSecondaryStructure(MacroMolecule.HELIX, 19, 21, 33);
	}

	////////////////////////////////////

	public void processSHEET() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//SHEET    1   A 5 THR A 107  ARG A 110  0                                        

		processSecondaryStructure(MacroMolecule.SHEET, 21, 22, 33);
	}

	////////////////////////////////////

	public void processTURN() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//TURN     1 S1A GLY A  16  GLN A  19                                              

		processSecondaryStructure(MacroMolecule.TURN, 19, 20, 31);
	}

	/**
	 * Passes the residue range of a HELIX, SHEET or TURN record to the molecule. The insertion
	 * code follows each 4-column sequence number; the range lies within the initial chain.
	 */
	private void processSecondaryStructure(int type, int chainPos, int initSeqPos, int endSeqPos) {
		char chainId = line.getChar(chainPos);
		// A blank chain id is taken as the current implicit chain, as for DBREF.
		if (chainId == ' ')
			chainId = nextChainId;
		mm.addSecondaryStructure(type, chainId, line.getInt(initSeqPos, initSeqPos + 3), line.getChar(initSeqPos + 4),
			line.getInt(endSeqPos, endSeqPos + 3), line.getChar(endSeqPos + 4));
	}

	////////////////////////////////////
   
	public void processENDMDL() throws IOException, MacroMolecule.BadMoleculeException {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//ENDMDL

		mm.endModel();
	}

	private static void asser(boolean b) {
		if (!b)
			throw new RuntimeException("Assertion failed.");
		}

  public void processMODEL() throws IOException, MacroMolecule.BadMoleculeException {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//MODEL        1

		final int serialPos = 10;

		int modelIndex = line.getInt(serialPos, serialPos + 3);
		if (modelIndex <= 0)
			throw new IOException("PDB Error: Bad model serial number in line " + line.lineCount + ".");

		mm.beginModel(modelIndex);
	}

	////////////////////////////////////
   
	public void processATOM() throws MacroMolecule.BadMoleculeException {
		processATOM(false);
	}

	////////////////////////////////////
   
	public void processHETATM() throws MacroMolecule.BadMoleculeException {
		processATOM(true);
	}

	////////////////////////////////////
   
	public void processATOM(boolean hetflag) throws MacroMolecule.BadMoleculeException {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//ATOM      7  CB  SER     1       3.346   2.352  -1.068  1.00 14.45           
		//ATOM      8  OG  SER     1       3.701   1.236  -0.301  1.00 14.55           

		final int serialPos = 6;
		final int namePos = 12;
		final int altlocPos = 16;
		final int resnamPos = 17;
		final int chainPos = 21;
		final int resnoPos = 22;
		final int icodePos = 26;
		final int xPos = 30;
		final int yPos = 38;
		final int zPos = 46;
		final int chargePos = 78;
		final int elementPos = 76;

		final int nameLen = 15 - namePos + 1;
		final int resnamLen = 19 - resnamPos + 1;

		if (firstATOM) {
			nextChainId = 'A';
			firstATOM = false;
		}

		int serial = line.getInt(serialPos, serialPos + 4);
		
		String name = line.getString(namePos, namePos + nameLen - 1);
		// Terminal oxygen atoms named with XT are dropped in both passes, so pass-1 counts and
		// pass-2 atoms stay in step.
		if(name.endsWith("XT"))
			return;
		
		char altloc = line.getChar(altlocPos);

		String resnam = line.getStringNoStrip(resnamPos, resnamPos + resnamLen - 1);
		// A blank or UNK residue name is counted as a hetero group in pass 1 rather than a
		// standard residue. A blank name keeps its three spaces as the group key.
		boolean resBad = resnam.equals("   ") || resnam.equals("UNK");
		
		if (!resnam.equals("   "))
			resnam = resnam.trim();
		char chainId = line.getChar(chainPos);
		int seqNo = line.getInt(resnoPos, resnoPos + 3);
		if (chainId == ' ' && !hetflag)
			chainId = nextChainId;
		char iCode = line.getChar(icodePos);
		float x = line.getFloat(xPos, xPos + 7);
		float y = line.getFloat(yPos, yPos + 7);
		float z = line.getFloat(zPos, zPos + 7);
		String element = line.getString(elementPos, elementPos + 1);
		String charge = line.getString(chargePos, chargePos + 1);
		// Element columns 77-78 are trusted only in new-format files. Otherwise the element is
		// derived from the 4-character padded atom name, so the padding must be kept.
		if (inOldFormat || element == null) {
			element = getElementSymbol(line.getStringNoStrip(namePos, namePos + nameLen - 1));
			charge = null;
		}
		// Hydrogen names in standard residues are mapped to the residue template's names. The
		// per-atom hydrogen counters restart at each new residue.
		if (pass == 2 && couldBeHydrogen(element) && PDBResidues.isStandardResidue(resnam) && !PDBResidues.isModRes(resnam)) {
			if (isNewResidue(chainId, seqNo, resnam, iCode)) {
				updateLastResidueProperties(chainId, seqNo, resnam, iCode);
				for (int i = 0; i < fixedHydrogenCount.length; i++)
					fixedHydrogenCount[i] = 0;
			}
			name = fixNonStandardHydrogen(resnam, name, x, y, z);
      }
		int icharge = 0;
		if (charge != null) {
			// Charge is digit then sign, for example "2-" gives -2. A blank digit gives 0.
			icharge = charge.charAt(0) == ' ' ? 0 : charge.charAt(0) - '0';
			if (icharge != 0)
				icharge *= charge.charAt(1) == '-' ? -1 : 1;
		}

    // the element field may hold a symbol the periodic system does not know
    if(PeriodicSystem.getAtomicNumber(element) == -1)
			element = getElementSymbol(element);

        switch (pass) {
		case 1:
			if (!hetflag && !resBad)
				processATOM1(chainId, resnam, seqNo, iCode);
			else 
				processHETATM1(resnam, name, element, serial, chainId, seqNo);
			break;
		case 2:
			mm.addAtom(serial, name, altloc, resnam, chainId, seqNo, iCode, x, y, z, element, icharge, hetflag);
			break;
		}
	}

	private boolean couldBeHydrogen(String element) {
		char ch = element.charAt(0);
		if (ch == 'H')
			return true;
		// Treats names like "1H" or "2HB" as hydrogen. A one-character element that is not 'H'
		// would throw here.
		return ('0' <= ch && ch <= '9' && element.charAt(1) == 'H');
	}


	private String fixNonStandardHydrogen(String resname, String atmname, float x, float y, float z) {
		int resTypeId;
		resTypeId = PDBResidues.getResidueTypeId(resname);
		
		if (PDBResidues.getResidueAtomIndex(resTypeId, atmname) != -1)
			return atmname;

		int parentIdx = mm.findParentAtom(x, y, z);
		// Grows to at least parentIdx + 1 and otherwise doubles, for example length 100 and index
		// 150 give 200, keeping earlier counts.
		if (parentIdx >= fixedHydrogenCount.length) {
			int[] newArr = new int[Math.max(parentIdx + 1, fixedHydrogenCount.length * 2)];
			System.arraycopy(fixedHydrogenCount, 0, newArr, 0, fixedHydrogenCount.length);
			fixedHydrogenCount = newArr;
		}
		
		// Each call gives the parent atom's next unused hydrogen name, because the count is
		// post-incremented.
		return PDBResidues.getHydrogenOfAtom(resTypeId, parentIdx, fixedHydrogenCount[parentIdx]++);
	}

	////////////////////////////////////
   
	public void processATOM1(char chainId, String resName, int resSeqNo, char icode) throws MacroMolecule.BadMoleculeException {
		allocAtomCountArrays(chainId);

		// allocAtomCountArrays has just ensured this chain has an index, so the lookup never
		// returns null.
		int chainIdx = ((Integer)chains.get(new Character(chainId))).intValue();

		if (isNewResidue(chainId, resSeqNo, resName, icode)) {
			residueCountPerChain[chainIdx]++;
			int resTypeId = PDBResidues.getResidueTypeId(resName);
			// Per-chain atom capacity comes from the residue template size, not the number of ATOM
			// lines read.
			atomCountPerChain[chainIdx] += PDBResidues.getResidueAtomCount(resTypeId); 
			updateLastResidueProperties(chainId, resSeqNo, resName, icode);
		}
	}
   
	////////////////////////////////////

	private void allocAtomCountArrays(char chainId) {
		Character chCh = new Character(chainId);
		if (!chains.containsKey(chCh))
			chains.put(chCh, new Integer(chains.size()));

		int newSize = chains.size();

		if (residueCountPerChain == null) {
			residueCountPerChain = new int[newSize];
			atomCountPerChain = new int[newSize];
		}
		// Both arrays grow together and always have the same length, one slot per chain index.
		if (residueCountPerChain.length < newSize) {
			int[] newArr = new int[newSize];
			System.arraycopy(atomCountPerChain, 0, newArr, 0, atomCountPerChain.length);
			atomCountPerChain = newArr;

			newArr = new int[newSize];
			System.arraycopy(residueCountPerChain, 0, newArr, 0, residueCountPerChain.length);
			residueCountPerChain = newArr;
		}
	}

	////////////////////////////////////
   
	private boolean isNewResidue(char chainId, int resSeqNo, String resName, char icode) {
		// A residue is identified by chain, sequence number, name and insertion code together.
		// lastResName must already be set before the first call.
		return 
			lastChainId != chainId
			|| lastResSeqNo != resSeqNo
			|| !lastResName.equals(resName)
			|| lastICode != icode;		
	}

	////////////////////////////////////
   
	private void updateLastResidueProperties(char chainId, int resSeqNo, String resName, char icode) {
		this.lastChainId = chainId;
		this.lastResSeqNo = resSeqNo;
		this.lastResName = resName;
		this.lastICode = icode;
	}
   
	////////////////////////////////////

	public void processHETATM1(String resName, String name, String element, int serial, char chainId, int resSeqNo) throws MacroMolecule.BadMoleculeException {
		if (!heteroGroups.containsKey(resName))
        heteroGroups.put(resName, new Integer(heteroGroups.size()));

    allocateAtomCountPerHeteroGroup();
		
		int sgidx = ((Integer)heteroGroups.get(resName)).intValue();
		atomCountPerHeteroGroup[sgidx]++;
		lastChainId = chainId;
	}

	////////////////////////////////////
   
	private void allocateAtomCountPerHeteroGroup() {
		if (atomCountPerHeteroGroup == null)
			atomCountPerHeteroGroup = new int[heteroGroups.size() * 2];
	
		if (atomCountPerHeteroGroup.length < heteroGroups.size()) {
			int[] newArr = new int[atomCountPerHeteroGroup.length * 2];
			System.arraycopy(atomCountPerHeteroGroup, 0, newArr, 0, atomCountPerHeteroGroup.length);
			atomCountPerHeteroGroup = newArr;
		}
	}

	////////////////////////////////////

	private String getElementSymbol(String name) {
		if (name.length() == 0)
			return name;

		// In a padded name such as " HB2", column 2 'H' is read as hydrogen. A name shorter than
		// two characters throws.
		if (name.charAt(1) == 'H') {
			return name.substring(1, 1 + 1);
		}

		if (name.charAt(0) != ' ') {
			String s = findElementWithPrefix(name);
			if (s != null)
				return s;
		}
		// A name starting in column 1 means a two-letter element, for example "FE  " gives "FE".
		// Otherwise the element is the single letter in column 2.
		return name.charAt(0) != ' ' ? name.substring(0, 0 + 2) : name.substring(1, 1 + 1); 

	}

	private String findElementWithPrefix(String name) {
		int i;
      // Tries an exact match on elements 1 to 109 first, then a prefix match on the name without
      // its first character.
      for (i = 1; i < 110; i++)
			if (name.equals(PeriodicSystem.getSymbol(i)))
				return PeriodicSystem.getSymbol(i);
         
      name = name.substring(1);
      for (i = 1; i < 110; i++)
			if (name.startsWith(PeriodicSystem.getSymbol(i)))
				return PeriodicSystem.getSymbol(i);
         
      return null;
	}

	////////////////////////////////////

	public void processTER() {
	   //     10        20        30        40        50        60        70        
	   //2345678901234567890123456789012345678901234567890123456789012345678901234567    
	   //TER     150      GLN A  16                                                      
	
      if (pass == 2)
			mm.addTer();
		// Runs in both passes, so implicit chain letters advance the same way each time and pass-2
		// ids match the chains counted in pass 1.
		nextChainId++;
	}
   
	////////////////////////////////////
   
	public void processCONECT() throws MacroMolecule.BadMoleculeException {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//CONECT   10   40

		final int iat1Pos = 6;
		final int iat2Pos = 11;
		final int iat3Pos = 16;
		final int iat4Pos = 21;
		final int iat5Pos = 26;

		int a[] = new int[5];

		a[0] = line.getInt(iat1Pos, iat1Pos + 4);
		a[1] = line.getInt(iat2Pos, iat2Pos + 4);
		a[2] = line.getInt(iat3Pos, iat3Pos + 4);
		a[3] = line.getInt(iat4Pos, iat4Pos + 4);
		a[4] = line.getInt(iat5Pos, iat5Pos + 4);
		if (pass == 1) {
			Integer i1 = new Integer(a[0]);
			// In pass 1 only bonds from serials recorded for modified residues are kept, as
			// template bonds. In pass 2 all five columns go to the molecule, with -1 for empty
			// fields.
			Integer index = (Integer)modresSerialToIndex.get(i1);
			String s = (String)modresSerialToResTypeId.get(i1);
			if (s != null)
				for (int i = 1; i < 5; i++) {
					Integer i2 = (Integer)modresSerialToIndex.get(new Integer(a[i]));
					if (i2 != null)
						PDBResidues.addModResBond(s, index, i2);
				}

		} else
			mm.addBond(a);
	}

	////////////////////////////////////
   
	public void processEND() {
		//     10        20        30        40        50        60        70        
		//2345678901234567890123456789012345678901234567890123456789012345678901234567    
		//END
      
		if (pass == 1)
			PDBResidues.completeModifiedResidues();
		else
			if (fixBonds)
				mm.end(hydrogenizeMode, fixBondTypes);
		 
      endOfCurrentMolecule = true;
	}
	
	////////////////////////////////////////////////////////////////////////////

	private void checkConsistency() throws IOException {
		if (!consistencyCheck) 
			return;

		// message starts as null, so any appended text begins with "null". Only a non-null message
		// is reported.
		String message = null;

		if (recordTypeId == lastRecordTypeId) {
			if (pdbRecordTypes[recordTypeId].single() && !pdbRecordTypes[recordTypeId].continued())
				message += "Inconsistent PDB file, error in line " + line.lineCount + ": " + pdbRecordTypes[lastRecordTypeId].type +
							" should be single no continued." + NL;

			if (pdbRecordTypes[recordTypeId].continued() && continuation != 1 &&
						continuation != lastContinuation + 1)
				message += "Inconsistent PDB file, error in line " + line.lineCount + ": " + "wrong continuation." + NL;
		}

		// Any mandatory record type between the highest id seen so far and the current one was
		// skipped.
		for (int i = maxRecordTypeId + 1; i < recordTypeId; i++) {
			if (pdbRecordTypes[i].mandatory()) 
				message += "Inconsistent PDB file, error in line " + line.lineCount + ": " +
							"Mandatory record type " + pdbRecordTypes[i].typeAsString + " is missing." + NL;
		}

		if (message != null) {
			if (!suppressErrors)
				throw new IOException(message);
			if (verbose)
				System.err.println(message);
		}
	}

   private void guessNumberOfChainsIfNeeded(char chainId) {
   	// Chains are guessed from DBREF and SEQRES only in pass 1, and only until a COMPND CHAIN list
   	// has been processed.
   	if (pass == 1 && noChainDefinition) {
			Character cid = new Character(chainId);
			if (!chains.containsKey(cid))
				chains.put(cid, new Integer(chains.size()));
      }
   }

	void dump() {
		mm.dump();
	}
}	// PDBReader
