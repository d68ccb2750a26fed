/*
 * Parses one line of SMILES or SMARTS text into a Molecule graph, with atoms, bonds, query
 * properties, tetrahedral parity and double bond stereo. initMolImport reads the option letters.
 * readMol reads a line and resets per-line state. It then scans for reaction arrows and hands
 * reactions to SmilesImportX; otherwise it sizes the stereo bookkeeping with initStereo and runs
 * readMol0. readMol0 is a state machine driven by the NEXTSTATES table that dispatches to
 * readSymbolAndAddAtom, readSmartsAtom, readRingNumber and addAtom. These calls share mutable
 * instance fields (current atom, bond type, ring-closure slots, branch stack, atomFlags, chirality
 * entries, double bond modifiers), so one instance parses one string at a time. After the scan,
 * readMol0 fixes bond types, parity, valences, aromaticity and cis/trans flags.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

public class SmilesImport implements MolImportIface, CallbackIface, StereoConstants {
   /**
    * Set only by the 's' option; every readMol(String, Molecule) call starts querySmarts from this
    * value.
    */
   private boolean smartsImport = false;
   /**
    * Per-line flag that starts from smartsImport and is raised by initReac and by query-only
    * syntax in bonds and bracket atoms; once true it selects the "smarts" format name and the
    * query post-processing in readMol0.
    */
   private boolean querySmarts = false;
   private static final int QAROMATIC = 1;
   private static final int QALIPHATIC = 2;
   private static final int QAROMALIPH = 3;
   private static final int ANYATOM = 112;
   private static final int CHIRALITY_TETRAHEDRAL = 1;
   private static final int CHIRALITY_ALLENELIKE = 2;
   private static final int CHIRALITY_SQUAREPLANAR = 3;
   private static final int CHIRALITY_TRIGONALBIPYRAMIDAL = 4;
   private static final int CHIRALITY_OCTAHEDRAL = 5;
   /**
    * Indexed by character: one-letter element symbols from the static block, the lower-case
    * aromatic letters, and '#' mapped to 112 so readSmartsAtom's '#' branch is reached through
    * this table.
    */
   private static final int[] ATNO_ARRAY = new int[128];
   private static final int ATNO_ARRAY2_SIZE = 1508;
   /**
    * Two-letter symbols keyed by (first - 'A') + (second - 'a') * 26; for "Cl" that is 2 + 11 * 26
    * = 288. The size bounds every lookup made with that formula.
    */
   private static final int[] ATNO_ARRAY2 = new int[1508];
   /**
    * Holds -1 for characters that are not bonds, otherwise the bond order code; '/' and '\' count
    * as single (1), while '~' and '@' give 0.
    */
   private static final int[] BOND_TYPE_ARRAY = new int[128];
   /**
    * Maps SMARTS property letters to codes 201 to 215, which the switch in readSmartsAtom turns
    * into query properties; 0 means the letter is unknown and the bracket becomes a query string.
    */
   private static final int[] QUERY_PROPERTY_ARRAY = new int[128];
   private static final boolean[] IS_AROMATIC = new boolean[128];
   private static final boolean[] IS_QUERY_ONLY = new boolean[128];
   private static final boolean[] IS_OPERATOR = new boolean[128];
   /**
    * Scratch list of atomic numbers collected inside one bracket atom and handed to setList when
    * it holds more than one entry.
    */
   private final int[] atomList = new int[256];
   /**
    * State numbers; readMol0 and the transition table compare against these literal values rather
    * than the names.
    */
   private static final int S_START = 0;
   private static final int S_SYMBOL = 1;
   private static final int S_BOND = 2;
   private static final int S_NUMBER = 3;
   private static final int S_OPENSQUARE = 4;
   private static final int S_CLOSESQUARE = 5;
   private static final int S_BEGINBRANCH = 6;
   private static final int S_ENDBRANCH = 7;
   private static final int S_END = 8;
   /**
    * Token types are the column indexes of the transitions table in the static block.
    */
   private static final int T_SYMBOL = 0;
   private static final int T_BOND = 1;
   private static final int T_NUMBER = 2;
   private static final int T_OPENSQUARE = 3;
   private static final int T_CLOSESQUARE = 4;
   private static final int T_BEGINBRANCH = 5;
   private static final int T_ENDBRANCH = 6;
   private static final int T_END = 7;
   /**
    * NEXTSTATES[ch][state] gives the next parser state for an ASCII character; -1 is a syntax
    * error and 8 ends the current component.
    */
   private static final int[][] NEXTSTATES = new int[128][8];
   /**
    * All -1, copied into ringNodeIndexes and ringNodePosInBranch at the start of readMol0 so that
    * every ring number 0 to 99 starts unopened.
    */
   private static final int[] RING_NODE_INDEXES_INI = new int[100];
   private MolInputStream istream;
   private String[] fieldNames;
   /**
    * Index of the blank or tab that follows the structure, 0 when there is none; a nonzero value
    * makes readMol read trailing fields.
    */
   int fieldBeginIndex;
   private Vector fieldValues = new Vector<>();
   /**
    * For each open ring number: the opening atom index plus the branch depth shifted left by
    * BRANCH_BYPASS, or -1 when closed. Atom 5 opened at depth 2 is stored as 5 + (2 << 10) = 2053.
    */
   private int[] ringNodeIndexes = new int[100];
   /**
    * Extracts the atom index from a ringNodeIndexes value; the decode is exact only while the
    * index is below 1024.
    */
   private static int NODEIDX_MASK = 1023;
   private static int BRANCH_MASK = 1048576 - SmilesImport.NODEIDX_MASK + 1;
   private static int BRANCH_BYPASS = 10;
   /**
    * Atoms already read in the current branch when the ring opened, or -1 at top level;
    * readRingNumber uses it to reject closures between neighbours.
    */
   private int[] ringNodePosInBranch = new int[100];
   /**
    * Bond type and query text written before the opening ring digit, reused when the closing digit
    * has no explicit bond of its own.
    */
   private int[] ringBonds = new int[100];
   private String[] queryBondStrings = new String[100];
   /**
    * Atom each '(' branches from; ')' pops it back as the current atom. Its depth is fixed at
    * 1024.
    */
   private int[] branchStack = new int[1024];
   private int branchStackPointer = 0;
   private int atomCount;
   /**
    * Last atom read; -1 at the start and after '.', so the next atom gets no bond.
    */
   private int currentAtomIndex;
   /**
    * Order of the next bond; reset to 1 after each atom and ring digit, and set to 0 when a query
    * bond string is pending.
    */
   private int currentBondType;
   /**
    * Copy of the input followed by a '\n' sentinel, so lookahead one past the end meets an end
    * token.
    */
   private char[] smilesBuffer = new char[1024];
   private static final int AROM_MASK = 3;
   boolean isSmartsAtom = false;
   private static final int SMARTSATOM_MASK = 4;
   /**
    * Per-atom flags: the low two bits hold aromaticity (1 aromatic, 2 aliphatic, 3 either, as in
    * QAROMATIC to QAROMALIPH), and bit 4 (SMARTSATOM_MASK) marks bracket atoms. addAtom grows the
    * array.
    */
   private int[] atomFlags = new int[1024];
   /**
    * Indexes of query bonds written with an explicit bond symbol; setBondTypes leaves their types
    * alone. initStereo resets it to null for each line.
    */
   private BitSet explicitBond;
   private boolean[] ringBondIsExplicit = new boolean[100];
   private boolean currentBondIsExplicit = false;
   /**
    * Set by initStereo when the line contains '@'; enables the chiral neighbour bookkeeping.
    */
   private boolean parityCheckAllowed = false;
   /**
    * Set by initStereo when the line contains '/' or '\'; enables the double bond modifier
    * bookkeeping.
    */
   private boolean stereo2CheckAllowed = false;
   private boolean thisAtomIsChiral;
   private boolean hasChiralAtom;
   /**
    * Bits for the atom being read: 1 for '@@', 2 for '?', 4 for an implicit H. addChiEntry copies
    * them into an entry.
    */
   private int chiralFlags = 0;
   private int nextChiralCenter = 0;
   /**
    * One entry per chiral center, in the layout described at addChiEntry; initStereo sizes it to
    * the number of '@' runs.
    */
   private int[][] chiralNeighbours;
   /**
    * True while the newest double bond modifier still waits for the atom on the far side of its
    * '/' or '\' bond.
    */
   private boolean lastBondIsDBSM;
   private int nextStereo2Modifier = 0;
   /**
    * Entries {atom before the mark, far atom or ring number, flags}. Flag bit 2 is set for '/', 4
    * for '?', 1 once the entry is complete, 8 while it waits on a ring number, and 32 when a ring
    * closure completed it.
    */
   private int[][] doubleBondStereoModifiers;
   private String queryBondString = null;
   /**
    * Set by checkUpDownBond so that the next bond is created as a QueryBond that keeps its numeric
    * type.
    */
   private boolean possibleQueryBond = false;
   /**
    * Positions of the first and second '>' (-1 when absent); reactionIndex3 is the first blank or
    * tab, else the line length.
    */
   int reactionIndex1;
   int reactionIndex2;
   int reactionIndex3;
   /**
    * Added to componentLevel when a component group opens and increased after each group closes,
    * so that groups get distinct levels. For "(C).(N)", C gets level 1 and N gets level 2.
    */
   private int nextComponentLevel = 1;
   /**
    * Nonzero inside a component group; the value is stored as the "c" query property of every atom
    * read there.
    */
   private int componentLevel = 0;
   private boolean upDownInQuery = false;
   /**
    * For each input character, the index of the bond written there; allocated only when the line
    * contains '/' or '\'.
    */
   private int[] smilesBondIndex = null;
   private int bondPosition;
   /**
    * Set by the 'd' option; selects the mode argument passed to setQuerystr for bracket atoms kept
    * as raw query text.
    */
   private boolean daylightCompatibility = false;
   private CallbackIface SmaAtQuery = null;

   public void initMolImport(MolInputStream istream, String options) throws IOException {
      this.fieldNames = null;
      // Options are letters: 'f' followed by a name up to the next comma adds a field name, 's'
      // forces SMARTS, 'd' sets Daylight compatibility, and anything else throws. For "fID,fName"
      // the names are ID and Name; in "fIDs" the whole "IDs" is one name.
      if (options != null && options.length() != 0) {
         Vector names = new Vector();

         for(int pos = 0; pos < options.length(); ++pos) {
            char option = options.charAt(pos);
            if (option == 'f') {
               ++pos;
               int end = options.indexOf(44, pos);
               if (end < 0) {
                  end = options.length();
               }

               // An empty name after 'f' adds nothing, and the next character is then read as
               // another option letter.
               if (end > pos) {
                  names.addElement(options.substring(pos, end));
                  pos = end;
               }
            } else if (option == 's') {
               this.smartsImport = true;
            } else {
               if (option != 'd') {
                  throw new IOException(options.substring(pos) + ": " + "unknown SMILES import option");
               }

               this.daylightCompatibility = true;
            }
         }

         if (names.size() != 0) {
            // fieldNames stays null when no field was named; readMol then stores fields as
            // field_0, field_1 and so on.
            names.copyInto(this.fieldNames = new String[names.size()]);
         }
      }

      this.istream = istream;
   }

   public boolean readMol(Molecule mol) throws IOException {
      // The start position is recorded even when the line is null, but the end position only after
      // a successful read.
      long startPosition = this.istream.getFilePointer();
      boolean read = this.readMol(this.istream.readLine(), mol);
      mol.setStartPosition(startPosition);
      if (read) {
         mol.setEndPosition(this.istream.getFilePointer());
      }

      return read;
   }

   public Molecule createMol() {
      return new RgMolecule();
   }

   public boolean skipToNext() {
      return true;
   }

   /**
    * Returns false only for a null line, which readMol(Molecule) gets at end of input. Otherwise
    * it parses the line and attaches any trailing fields as properties.
    */
   public boolean readMol(String line, Molecule mol) throws IOException {
      if (line == null) {
         return false;
      } else {
         // Per-line state must be reset here, because the same instance parses every line of a
         // stream.
         this.querySmarts = this.smartsImport;
         this.componentLevel = 0;
         this.nextComponentLevel = 1;
         mol.clearForImport(this.querySmarts ? "smarts" : "smiles");
         // Must run before the branch below: it sets reactionIndex2 and may raise querySmarts from
         // query characters.
         this.initReac(line);

         boolean success = false;
         try {
            // A second '>' marks a reaction, which SmilesImportX parses; otherwise initStereo
            // sizes the stereo arrays that readMol0 fills.
            if (this.reactionIndex2 >= 0) {
               success = this.readReac(line, mol);
            } else {
               this.initStereo(line);
               success = this.readMol0(line, mol);
            }
         } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException(e + " at string " + line);
         }

         if (this.fieldBeginIndex != 0) {
            String[] fields = this.readFieldsAndExtStereo(this.fieldBeginIndex, line, this.fieldValues, mol);
            if (this.fieldNames != null) {
               // With names given, only min(names, fields) values are stored; two names and three
               // fields give two properties.
               int count = this.fieldNames.length < fields.length ? this.fieldNames.length : fields.length;

               for(int k = 0; k < count; ++k) {
                  mol.setProperty(this.fieldNames[k], fields[k]);
               }
            } else {
               for(int k = 0; k < fields.length; ++k) {
                  if (k == 0 && mol instanceof Molecule) {
                     mol.setName(fields[k]);
                  }

                  mol.setProperty("field_" + k, fields[k]);
               }
            }
         }

         // Set after parsing, so query syntax found during the scan also yields "smarts".
         mol.setInputFormat(this.querySmarts ? "smarts" : "smiles");
         return success;
      }
   }

   /**
    * Parses one non-reaction line. It walks the buffer with the NEXTSTATES machine, building atoms
    * and bonds in order. It then runs the post passes for ring closures, bond types, parity,
    * valence, aromaticity and double bond stereo. Returns true or throws IOException.
    */
   boolean readMol0(String s, Molecule mol) throws IOException {
      this.hasChiralAtom = false;
      this.upDownInQuery = false;
      mol.setStartPosition(0L);
      // SMILES carries no coordinates, so the molecule is marked zero-dimensional.
      mol.setDim(0);
      System.arraycopy(RING_NODE_INDEXES_INI, 0, this.ringNodeIndexes, 0, RING_NODE_INDEXES_INI.length);
      System.arraycopy(RING_NODE_INDEXES_INI, 0, this.ringNodePosInBranch, 0, RING_NODE_INDEXES_INI.length);
      int pos = 0;
      this.branchStackPointer = 0;
      int state = 0;
      this.atomCount = 0;
      this.currentAtomIndex = -1;
      int length = s.length();
      // Grown with slack; the extra cell holds the sentinel.
      if (this.smilesBuffer.length < length + 1) {
         this.smilesBuffer = new char[length + 16];
      }

      s.getChars(0, length, this.smilesBuffer, 0);
      this.smilesBuffer[length] = '\n';
      boolean branchOpened = false;
      boolean branchClosed = false;
      // At top level the counter starts far below zero, so it cannot equal 0 or 1 in
      // readRingNumber's neighbour test until a branch resets it.
      int atomsInBranch = Integer.MIN_VALUE;
      int branchRoot = -1;
      boolean prevAtomChiral = false;
      this.fieldBeginIndex = 0;

      while(state >= 0 && state != 8) {
         char c = pos < length ? this.smilesBuffer[pos] : '\n';
         if (state == 0 && c == '(') {
            // a leading parenthesis is either a branch or a component group
            int closeIndex = -1;
            int depth = 1;

            for(int k = pos + 1; k < length; ++k) {
               if (this.smilesBuffer[k] == '(') {
                  ++depth;
               } else if (this.smilesBuffer[k] == ')' && --depth == 0) {
                  closeIndex = k;
                  break;
               }
            }

            ++closeIndex;
            char after = closeIndex < length ? this.smilesBuffer[closeIndex] : '\n';
            // The character after the matching ')' decides. If it continues the chain, the
            // parenthesis is a branch from atom 0. If it is followed by '.', a blank or the end,
            // it encloses a component group and componentLevel rises.
            int nextState = NEXTSTATES[after][7];
            if (nextState != -1 && nextState != 8) {
               this.branchStack[this.branchStackPointer++] = 0;
               branchRoot = 0;
               branchOpened = true;
               atomsInBranch = 0;
            } else {
               this.componentLevel += this.nextComponentLevel;
            }

            ++pos;
            continue;
         }

         state = NEXTSTATES[c][state];
         if (state == 1) {
            pos = this.readSymbolAndAddAtom(pos, c, mol, length);
            // An atom directly after a branch opens or closes, or after a chiral atom, may be the
            // next neighbour of an open chiral center.
            if (this.parityCheckAllowed) {
               boolean linked = branchClosed || prevAtomChiral;
               if (branchOpened || linked) {
                  this.devChiEntry(branchOpened, linked);
               }
            }

            // The atom completes a pending '/' or '\' bond as its far end.
            if (this.stereo2CheckAllowed && this.lastBondIsDBSM) {
               this.finalizeLastDoubleBond(this.currentAtomIndex);
            }

            prevAtomChiral = false;
            ++atomsInBranch;
            branchOpened = false;
            branchClosed = false;
            this.currentBondType = 1;
            this.currentBondIsExplicit = false;
            continue;
         }

         // Bracket atom: the matching ']' is found by counting nested '[' before readSmartsAtom
         // parses the contents.
         if (state == 4) {
            int closeIndex = -1;
            int depth = 1;

            for(int k = pos + 1; k < length; ++k) {
               if (this.smilesBuffer[k] == '[') {
                  ++depth;
               } else if (this.smilesBuffer[k] == ']' && --depth == 0) {
                  closeIndex = k;
                  break;
               }
            }

            if (closeIndex >= 0) {
               this.isSmartsAtom = true;
               // The slot is taken with atomic number 0; readSmartsAtom fills it in and returns
               // the aromaticity that addAtom stores in atomFlags.
               MolAtom atom = mol.reuseAtom(0, this.atomCount);
               int prevAtom = this.addAtom(mol, this.readSmartsAtom(pos + 1, closeIndex, atom, s));
               if (this.parityCheckAllowed) {
                  boolean linked = branchClosed || prevAtomChiral;
                  if (branchOpened || linked) {
                     this.devChiEntry(branchOpened, linked);
                  }

                  // thisAtomIsChiral is set by getChiSyms during readSmartsAtom, so only bracket
                  // atoms become chiral centers.
                  if (this.thisAtomIsChiral) {
                     this.addChiEntry(prevAtom, atom);
                     prevAtomChiral = true;
                  } else {
                     prevAtomChiral = false;
                  }
               }

               if (this.stereo2CheckAllowed && this.lastBondIsDBSM) {
                  this.finalizeLastDoubleBond(this.currentAtomIndex);
               }

               // pos is left on ']' so that the next pass reads it as the close-bracket token
               // (state 5), which is consumed by the common increment at the loop end.
               pos = closeIndex;
               ++atomsInBranch;
               branchOpened = false;
               branchClosed = false;
               this.currentBondType = 1;
               this.currentBondIsExplicit = false;
               continue;
            }

            throw new IOException("Unmatched square bracket in SMILES/SMARTS string: " + s);
         }

         // A ring digit or '%nn' closes or opens a ring at the current atom.
         if (state == 3) {
            pos = this.readRingNumber(pos, c, mol, atomsInBranch, branchRoot, length, s);
            this.currentBondType = 1;
            this.currentBondIsExplicit = false;
            continue;
         }

         if (state == 6) {
            // The branch root is pushed so that ')' can make it the current atom again.
            this.branchStack[this.branchStackPointer++] = this.currentAtomIndex;
            branchRoot = this.currentAtomIndex;
            branchOpened = true;
            atomsInBranch = 0;
            ++pos;
            continue;
         }

         if (state == 7) {
            // With no open branch, ')' can only close a component group; outside a group it is an
            // error.
            if (this.branchStackPointer == 0) {
               if (this.componentLevel == 0) {
                  throw new IOException("Unmatched closing branch bracket in SMILES string at character " + (pos + 1) + " " + s);
               }

               this.componentLevel -= this.nextComponentLevel;
               ++this.nextComponentLevel;
               ++pos;
               continue;
            }

            // Popping restores the branch root, so the next atom bonds to it.
            this.currentAtomIndex = this.branchStack[--this.branchStackPointer];
            branchRoot = this.currentAtomIndex;
            branchClosed = true;
            atomsInBranch = 0;
            ++pos;
            continue;
         }

         // Bond token: every following bond or operator character is taken greedily, and the
         // combination is then classified by its length.
         if (state == 2) {
            this.currentBondType = BOND_TYPE_ARRAY[c];
            int bondLength = 0;
            char next;

            do {
               ++bondLength;
               next = this.smilesBuffer[pos + bondLength];
            } while(pos < length && (next == '!' || next == '-' || next == '=' || next == '#' || next == ':' || next == '~' || next == '/' || next == '\\' || next == '@' || next == '?' || next == ',' || next == ';' || next == '&'));

            // A leading '!' negates the bond. "!@" gives the 1024 flag, and "!@" followed by a
            // plain bond character gives that type with 1024. Anything else is kept as a query
            // bond string.
            if (c == '!') {
               if (bondLength == 2 && this.smilesBuffer[pos + 1] == '@') {
                  this.currentBondType = 1024;
               } else if (bondLength == 3 && this.smilesBuffer[pos + 1] == '@') {
                  char bondChar = this.smilesBuffer[pos + 2];
                  int type = BOND_TYPE_ARRAY[bondChar];
                  if (type >= 0 && bondChar != '\\' && bondChar != '/') {
                     this.currentBondType = type | 1024;
                  } else {
                     this.queryBondString = new String(this.smilesBuffer, pos, bondLength);
                  }
               } else {
                  this.queryBondString = new String(this.smilesBuffer, pos, bondLength);
               }

               this.currentBondIsExplicit = true;
               this.querySmarts = true;
            } else if (bondLength == 1) {
               if (c == '@') {
                  this.currentBondType = 512;
                  this.querySmarts = true;
               } else if (this.stereo2CheckAllowed) {
                  this.lastBondIsDBSM = this.checkUpDownBond(c, this.doubleBondStereoModifiers, this.smilesBuffer, pos);
               }

               if (this.currentBondType < 1 || this.currentBondType > 4) {
                  this.querySmarts = true;
               }

               this.currentBondIsExplicit = true;
            } else if (bondLength == 2) {
               char bondChar = this.smilesBuffer[pos + 1];
               if (c == '@' && BOND_TYPE_ARRAY[bondChar] >= 0) {
                  if (this.stereo2CheckAllowed) {
                     this.lastBondIsDBSM = this.checkUpDownBond(bondChar, this.doubleBondStereoModifiers, this.smilesBuffer, pos);
                  }

                  this.currentBondType = BOND_TYPE_ARRAY[bondChar] | 512;
               } else if (this.currentBondType > 1 && bondChar == '@') {
                  this.currentBondType |= 512;
               } else if (this.currentBondType == 1 && bondChar == '?') {
                  if (this.stereo2CheckAllowed) {
                     this.lastBondIsDBSM = this.checkUpDownBond(c, this.doubleBondStereoModifiers, this.smilesBuffer, pos);
                  }
               } else {
                  this.queryBondString = new String(this.smilesBuffer, pos, bondLength);
               }

               this.currentBondIsExplicit = true;
               this.querySmarts = true;
            } else if (bondLength == 3) {
               if (this.smilesBuffer[pos + 1] == ',') {
                  char bondChar = this.smilesBuffer[pos + 2];
                  int type = BOND_TYPE_ARRAY[bondChar];
                  if (this.currentBondType == 1 && type == 2) {
                     if (this.stereo2CheckAllowed) {
                        this.lastBondIsDBSM = this.checkUpDownBond(c, this.doubleBondStereoModifiers, this.smilesBuffer, pos);
                     }

                     this.currentBondType = 5;
                  } else if (this.currentBondType == 2 && type == 1) {
                     if (this.stereo2CheckAllowed) {
                        this.lastBondIsDBSM = this.checkUpDownBond(bondChar, this.doubleBondStereoModifiers, this.smilesBuffer, pos);
                     }

                     this.currentBondType = 5;
                  } else if (this.currentBondType == 1 && type == 4) {
                     if (this.stereo2CheckAllowed) {
                        this.lastBondIsDBSM = this.checkUpDownBond(c, this.doubleBondStereoModifiers, this.smilesBuffer, pos);
                     }

                     this.currentBondType = 6;
                  } else if (this.currentBondType == 4 && type == 1) {
                     if (this.stereo2CheckAllowed) {
                        this.lastBondIsDBSM = this.checkUpDownBond(bondChar, this.doubleBondStereoModifiers, this.smilesBuffer, pos);
                     }

                     this.currentBondType = 6;
                  } else if (this.currentBondType == 2 && type == 4 || this.currentBondType == 4 && type == 2) {
                     this.currentBondType = 7;
                  } else {
                     this.queryBondString = new String(this.smilesBuffer, pos, bondLength);
                  }
               } else {
                  this.queryBondString = new String(this.smilesBuffer, pos, bondLength);
               }

               this.currentBondIsExplicit = true;
               this.querySmarts = true;
            } else {
               // Four or more characters are always kept as a query bond string.
               this.queryBondString = new String(this.smilesBuffer, pos, bondLength);
               this.querySmarts = true;
            }

            pos += bondLength;
            // A query string sets the bond type to 0. If it contains '/' or '\', a modifier is
            // recorded with the direction of the first one, and upDownInQuery later triggers
            // setupQueryStringsForCT.
            if (this.queryBondString != null) {
               int upDown;
               if ((upDown = checkUpDownBondInQueryString(this.queryBondString)) != -1) {
                  this.upDownInQuery = true;
                  int[] modifier = new int[]{this.currentAtomIndex, -1, upDown};
                  this.doubleBondStereoModifiers[this.nextStereo2Modifier++] = modifier;
                  this.lastBondIsDBSM = true;
               }

               this.currentBondType = 0;
            }

            // Position of the last bond character; addAtom and readRingNumber map it to the new
            // bond in smilesBondIndex.
            this.bondPosition = pos - 1;
            continue;
         }

         // End token: '.', blank, tab, CR, LF or '{'. Before any atom, a leading '.' is skipped,
         // and any other end token is accepted only if the whole line is blank.
         if (state == 8) {
            if (this.atomCount == 0) {
               if (c == '.') {
                  ++pos;
                  state = 0;
                  continue;
               }

               int nonBlank = 0;

               for(int k = 0; k < s.length(); ++k) {
                  char ch = s.charAt(k);
                  if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                     ++nonBlank;
                  }
               }

               if (nonBlank != 0) {
                  throw new IOException("SMILES string contains no atoms");
               }
            }

            // '.' starts a new component whose first atom gets no bond to the previous one.
            if (c == '.') {
               ++pos;
               state = 0;
               this.currentAtomIndex = -1;
               continue;
            }

            // A blank or tab marks where trailing fields begin; CR, LF and '{' end the structure
            // without fields.
            if (c == ' ' || c == '\t') {
               this.fieldBeginIndex = pos;
            }
            continue;
         }

         if (state == -1) {
            throw new IOException("Error parsing SMILES string '" + s + "' at character " + (pos + 1) + " ('" + c + "')");
         }

         // Tokens not handled above, such as ']', advance one character here.
         ++pos;
      }

      // Branches or ring numbers still open at the end are errors.
      if (state >= 0 && this.branchStackPointer > 0) {
         throw new IOException("Unmatched brackets in SMILES string " + s);
      } else {
         for(int ringNumber = 0; state >= 0 && ringNumber < 100; ++ringNumber) {
            if (this.ringNodeIndexes[ringNumber] != -1) {
               throw new IOException("Unmatched ring closure number " + ringNumber + " in SMILES string " + s);
            }
         }

         // Trims the molecule to the atoms actually read, dropping leftovers from reused slots.
         mol.endReuse(this.atomCount);
         mol.setEndPosition(mol.getStartPosition() + s.length());
         // For queries, atoms on SSSR rings are collected so that setBondTypes can make ring bonds
         // between aromatic atoms aromatic.
         if (this.querySmarts) {
            BitSet ringAtoms = new BitSet();
            int[][] sssr = mol.getSSSR();

            for(int r = 0; r < sssr.length; ++r) {
               int[] ring = sssr[r];

               for(int k = 0; k < ring.length; ++k) {
                  ringAtoms.set(ring[k]);
               }
            }

            setBondTypes(mol, ringAtoms, this.atomFlags, this.explicitBond);
         }

         // Parity needs every neighbour in place, so it runs only after the whole string is read.
         if (this.parityCheckAllowed) {
            this.paritySmi2Mol(mol, s);
         }

         boolean hasAnyAtom = false;

         for(int atomIndex = 0; atomIndex < mol.getAtomCount(); ++atomIndex) {
            MolAtom atom = mol.getAtom(atomIndex);
            int atno = atom.getAtno();
            if (atno == 112) {
               hasAnyAtom = true;
            }

            boolean hasQuery = atom.getQuerystr() != null || atno == 238;
            // Plain atoms get flag 8 and a valence check that derives implicit H. Bracket atoms
            // always get flag 8, and in SMILES mode their written H count is kept.
            if ((this.atomFlags[atomIndex] & 4) == 0) {
               if (!this.querySmarts) {
                  atom.setFlags(8, 8);
                  atom.valenceCheck();
               }
            } else {
               atom.setFlags(8, 8);
               if (!this.querySmarts) {
                  int implicitHcount = atom.getImplicitHcount();
                  int valence = atom.getValence();
                  if (atno == 1) {
                     atom.setFlags(8, 8);
                  }

                  // A bracket atom with no bonds, H, charge or noble gas status gets valence
                  // property 0; otherwise a shortfall of one or two is stored as a radical.
                  if (valence == 0 && implicitHcount == 0 && atom.getCharge() == 0 && !atom.isNobleGas()) {
                     atom.setValenceProp(0);
                  } else {
                     int radical;
                     if ((radical = radicalNumber(atom)) != 0) {
                        atom.setRadical(radical);
                     } else {
                        atom.setImplicitHcount(0);
                        atom.valenceCheck();
                        // When recomputed implicit H differs from the written count, the count is
                        // restored. The valence property is set first, except for aromatic atoms
                        // with atomic number 5 to 7 or 15.
                        if (implicitHcount != atom.getImplicitHcount()) {
                           if ((atno <= 4 || atno >= 8) && atno != 15 || (this.atomFlags[atomIndex] & 3) != 1) {
                              atom.setValenceProp(valence);
                           }

                           atom.setImplicitHcount(implicitHcount);
                        }
                     }
                  }
               }
            }

            // Atoms without query text: aromatic atoms get query aromaticity 0 when they have an
            // aromatic bond and 1 when they have none.
            if (!hasQuery) {
               if ((this.atomFlags[atomIndex] & 3) == 1 && hasAromaticBond(atom)) {
                  atom.setQueryAromaticity(0);
               } else if ((this.atomFlags[atomIndex] & 3) == 1 && !hasAromaticBond(atom)) {
                  atom.setQueryAromaticity(1);
               } else if (this.querySmarts) {
                  int queryAromaticity = atom.getQueryAromaticity();
                  int oxState = MolAtom.numoxstatesOf(atno & 127) > 0 ? Math.abs(MolAtom.oxstateOf(atno, 0)) : 4;
                  int twiceSumBonds = atom.twicesumbonds(true, false);
                  // In queries, an unconstrained atom without aromatic bonds becomes aliphatic (2)
                  // if its doubled bond sum is below 4 with oxidation magnitude above 1, or if it
                  // has a bond of type 6. The oxidation magnitude defaults to 4 when unknown.
                  if (queryAromaticity == 0 && !hasAromaticBond(atom) && atno != 112 && atno != 113 && atno != 238 && (twiceSumBonds < 4 && oxState > 1 || hasSingleOrAromBond(atom))) {
                     atom.setQueryAromaticity(2);
                  } else if (queryAromaticity == 3 && atom.getEdgeCount() < 2) {
                     atom.setQueryAromaticity(0);
                  } else if (atno != 112 && queryAromaticity == 2 && !hasAromaticBond(atom) && atom.twicesumbonds(true, false) > 2) {
                     atom.setQueryAromaticity(0);
                  }
               }
            }
         }

         if (!this.querySmarts && hasAnyAtom) {
            // any-atoms in rings of aromatic atoms make the whole ring aromatic
            int[][] btab = null;

            for(int atomIndex = 0; atomIndex < mol.getAtomCount(); ++atomIndex) {
               MolAtom atom = mol.getAtom(atomIndex);
               int atno = atom.getAtno();
               if (atno == 112 && hasAromaticLigand(atom, mol, this.atomFlags)) {
                  int[][] sssr = mol.getSSSR();

                  for(int r = 0; r < sssr.length; ++r) {
                     int[] ring = sssr[r];
                     boolean aromaticRing = true;

                     for(int k = 0; k < ring.length; ++k) {
                        int member = ring[k];
                        if (mol.getAtom(member).getAtno() != 112 && (this.atomFlags[member] & 3) != 1) {
                           aromaticRing = false;
                           break;
                        }
                     }

                     if (aromaticRing) {
                        // The bond table is built once and reused for every ring.
                        btab = btab == null ? mol.getBtab() : btab;
                        int prev = ring[0];

                        for(int k = 1; k < ring.length; ++k) {
                           int member = ring[k];
                           mol.getBond(btab[prev][member]).setType(4);
                           prev = member;
                        }

                        // The ring is closed by the bond between its last and first members.
                        mol.getBond(btab[ring[0]][ring[ring.length - 1]]).setType(4);
                        int flags = this.atomFlags[atomIndex];
                        // The any-atom gets aromatic flag bits, so correctAromaticSystems treats
                        // it as part of the aromatic ring.
                        this.atomFlags[atomIndex] = flags & -4 | 1;
                     }
                  }
               }
            }
         }

         // Double bond stereo needs every bond to exist, so it runs after parsing.
         if (this.stereo2CheckAllowed) {
            this.finalizeDoubleBondStereo(mol);
         }

         correctAromaticSystems(mol, this.atomFlags, this.querySmarts);
         if (this.upDownInQuery) {
            setupQueryStringsForCT(mol, s, this.smilesBondIndex);
         }

         if (this.hasChiralAtom) {
            mol.setAbsStereo(true);
            // Unsupported chirality only produces a warning; the parse still succeeds.
            if (hasNotSupportedChirality(this.chiralNeighbours, mol)) {
               System.err.println("Not supported chirality type in SMILES: " + s);
            }
         }

         return true;
      }
   }

   /**
    * Reads an atom outside brackets, which is a one-letter symbol, "Cl", "Br", 'A', 'a' or '*'. It
    * takes an atom slot, adds it through addAtom with its aromaticity, and returns the position
    * after the symbol.
    */
   private int readSymbolAndAddAtom(int pos, char c, Molecule mol, int length) throws IOException {
      int aromaticity = 0;
      // two-character key: (first << 7) + second
      int pair = pos < length - 1 ? (c << 7) + this.smilesBuffer[pos + 1] : 0;
      int atno;
      if (pair == 8684) {
         // "Cl"
         atno = 17;
         pos += 2;
      } else if (pair == 8562) {
         // "Br"
         atno = 35;
         pos += 2;
      } else if ((atno = ATNO_ARRAY[c]) != 0) {
         aromaticity = IS_AROMATIC[c] ? 1 : 0;
         ++pos;
      } else if (c == 65) {
         atno = 112;
         aromaticity = 2;
         this.querySmarts = true;
         ++pos;
      } else if (c == 97) {
         atno = 112;
         aromaticity = 1;
         this.querySmarts = true;
         ++pos;
      } else {
         if (c != 42) {
            throw new IOException("Unrecognized element type " + "\"" + String.valueOf(c) + "\"");
         }

         atno = 112;
         aromaticity = 3;
         ++pos;
      }

      // The slot must exist before addAtom, which looks the new atom up by atomCount.
      mol.reuseAtom(atno, this.atomCount);
      if (this.componentLevel > 0) {
         mol.getAtom(this.atomCount).setQProp("c", this.componentLevel);
      }

      if (atno == 112 && aromaticity > 0 && this.querySmarts) {
         mol.getAtom(this.atomCount).setQueryAromaticity(aromaticity);
      }

      this.addAtom(mol, aromaticity);
      return pos;
   }

   /**
    * Handles a ring number at the current atom. The first occurrence opens the ring and stores the
    * atom, depth and bond; the second closes it with a bond and also updates chirality and double
    * bond stereo entries. Returns the position after the number.
    */
   private int readRingNumber(int pos, char c, Molecule mol, int atomsInBranch, int branchRoot, int length, String s) throws IOException {
      int ringNumber;
      // '%' takes two digits: "%12" gives 10 * 1 + 2 = 12 and advances three characters.
      if (c == '%') {
         ringNumber = 10 * (this.smilesBuffer[pos + 1] - 48) + this.smilesBuffer[pos + 2] - 48;
         pos += 3;
      } else {
         ringNumber = c - 48;
         ++pos;
      }

      // If the slot already holds this atom at this depth, as in "C11", the number is reopened
      // instead of bonding the atom to itself.
      boolean sameAtom = this.ringNodeIndexes[ringNumber] == this.currentAtomIndex + (this.branchStackPointer << BRANCH_BYPASS);
      if (this.ringNodeIndexes[ringNumber] != -1 && !sameAtom) {
         int openAtom = this.ringNodeIndexes[ringNumber] & NODEIDX_MASK;
         int openBranch = (this.ringNodeIndexes[ringNumber] & BRANCH_MASK) >> BRANCH_BYPASS;
         int currentAtom = this.currentAtomIndex;
         // Rejects a closure that would duplicate an existing bond. In "C1(C1)" the branch's first
         // atom closes back to its root; in "C(C1)1" the root closes right after the branch
         // returns. Both throw.
         if (atomsInBranch == 1 && branchRoot == openAtom && openBranch + 1 == this.branchStackPointer || atomsInBranch == 0 && this.ringNodePosInBranch[ringNumber] == 1 && openBranch - 1 == this.branchStackPointer) {
            throw new IOException("Ring (" + ringNumber + ") formed from two" + " neighboring atoms at smiles " + s);
         }

         MolAtom first = mol.getAtom(openAtom);
         MolAtom second = mol.getAtom(currentAtom);
         // Bond type priority: an explicit bond at the closing digit, then an explicit bond at the
         // opening digit with its query text, then aromatic (4) when both ends are aromatic, else
         // the default single.
         int bondType = this.currentBondType;
         if (this.currentBondIsExplicit) {
            bondType = this.currentBondType;
         } else if (this.ringBondIsExplicit[ringNumber]) {
            bondType = this.ringBonds[ringNumber];
            this.queryBondString = this.queryBondStrings[ringNumber];
            this.queryBondStrings[ringNumber] = null;
         } else if ((this.atomFlags[openAtom] & 3) == 1 && (this.atomFlags[currentAtom] & 3) == 1) {
            first.setQueryAromaticity(0);
            second.setQueryAromaticity(0);
            bondType = 4;
         }

         this.currentBondIsExplicit = this.currentBondIsExplicit || this.ringBondIsExplicit[ringNumber];
         MolBond bond;
         // A QueryBond is made when query text is pending or an up/down mark was just read.
         if (this.queryBondString == null && !this.possibleQueryBond) {
            bond = new MolBond(first, second, bondType);
         } else {
            bond = new QueryBond(first, second, this.queryBondString);
            if (this.possibleQueryBond) {
               bond.setType(bondType);
               this.possibleQueryBond = false;
            }
         }

         mol.add(bond);
         if (this.querySmarts && this.currentBondIsExplicit) {
            int bondIndex = mol.indexOf(bond);
            if (this.explicitBond == null) {
               this.explicitBond = new BitSet();
            }

            this.explicitBond.set(bondIndex);
            if (this.smilesBondIndex != null) {
               if (this.queryBondString != null) {
                  // A query string spans several characters, so every one of them up to
                  // bondPosition is mapped to the new bond.
                  for(int k = 0; k < this.queryBondString.length(); ++k) {
                     this.smilesBondIndex[this.bondPosition - k] = bondIndex;
                  }
               } else {
                  this.smilesBondIndex[this.bondPosition] = bondIndex;
               }
            }
         }

         this.queryBondString = null;

         if (this.parityCheckAllowed) {
            // replace the ring placeholder of the opening chiral center
            for(int center = 0; center < this.nextChiralCenter; ++center) {
               int[] entry = this.chiralNeighbours[center];
               // The opening atom's chiral entry holds -ringNumber as a placeholder, which is now
               // replaced by the closing atom.
               if (entry[4] == openAtom) {
                  for(int n = 0; n < entry[7]; ++n) {
                     if (entry[n] == -ringNumber) {
                        entry[n] = currentAtom;
                        break;
                     }
                  }

                  if (entry[7] >= entry[6]) {
                     entry[5] |= 8;
                  }
                  break;
               }
            }

            int open;
            // Finds the newest incomplete chiral entry; if it belongs to the closing atom, the
            // opener becomes its next neighbour.
            for(open = this.nextChiralCenter - 1; open >= 0 && (this.chiralNeighbours[open][5] & 8) == 8; --open) {
            }

            if (open >= 0) {
               int[] entry = this.chiralNeighbours[open];
               if (entry[4] == currentAtom) {
                  entry[entry[7]++] = openAtom;
                  if (entry[7] >= entry[6]) {
                     entry[5] |= 8;
                  }
               }
            }
         }

         this.ringNodeIndexes[ringNumber] = -1;
         this.ringBondIsExplicit[ringNumber] = false;
         if (this.stereo2CheckAllowed) {
            // With no mark right before this digit, a modifier waiting on this ring number (bit 8)
            // now gets the closing atom as its far end.
            if (!this.lastBondIsDBSM) {
               int[] modifier = null;
               int found = -1;

               for(int k = 0; k < this.nextStereo2Modifier; ++k) {
                  modifier = this.doubleBondStereoModifiers[k];
                  if ((modifier[2] & 8) != 0 && modifier[1] == ringNumber) {
                     found = k;
                     break;
                  }
               }

               if (found != -1) {
                  modifier[1] = currentAtom;
                  modifier[2] |= 1;
               }

               return pos;
            }

            // The mark was written just before the closing digit, so its far end is the opening
            // atom; bit 32 records that a ring closure completed it.
            int[] modifier = this.doubleBondStereoModifiers[this.nextStereo2Modifier - 1];
            modifier[1] = openAtom;
            modifier[2] |= 1;
            modifier[2] |= 32;
            this.lastBondIsDBSM = false;
         }
      } else {
         this.ringNodeIndexes[ringNumber] = this.currentAtomIndex + (this.branchStackPointer << BRANCH_BYPASS);
         // Position inside the branch at opening, or -1 at top level, used by the neighbour test
         // when the ring closes.
         this.ringNodePosInBranch[ringNumber] = this.branchStackPointer > 0 ? atomsInBranch : -1;
         this.ringBonds[ringNumber] = this.currentBondType;
         this.queryBondStrings[ringNumber] = this.queryBondString != null ? new String(this.queryBondString) : null;
         this.ringBondIsExplicit[ringNumber] = this.currentBondIsExplicit;
         // An open chiral center at this atom reserves the next neighbour slot with -ringNumber
         // until the ring closes.
         if (this.parityCheckAllowed && this.nextChiralCenter > 0) {
            int[] entry = this.chiralNeighbours[this.nextChiralCenter - 1];
            if (entry[4] == this.currentAtomIndex && entry[7] < entry[6]) {
               entry[entry[7]++] = -ringNumber;
            }
         }

         // A mark just before the opening digit waits (bit 8) for the ring number to close.
         if (this.stereo2CheckAllowed && this.lastBondIsDBSM) {
            int[] modifier = this.doubleBondStereoModifiers[this.nextStereo2Modifier - 1];
            modifier[1] = ringNumber;
            modifier[2] |= 8;
            this.lastBondIsDBSM = false;
         }
      }

      return pos;
   }

   /**
    * Keeps an aromatic bond whose two ends each have exactly three aromatic bonds only if the bond
    * lies on an SSSR ring of all-aromatic atoms. Otherwise the type becomes 6 in queries and
    * single in SMILES. In "c1ccccc1c1ccccc1" the link bond is aromatic after addAtom, is on no
    * ring, and becomes single.
    */
   private static void correctAromaticSystems(Molecule mol, int[] atomFlags, boolean query) {
      boolean ringsFound = false;
      boolean[] aromaticRingBonds = null;
      int bondCount = mol.getBondCount();

      for(int b = 0; b < bondCount; ++b) {
         MolBond bond = mol.getBond(b);
         if (bond.getType() == 4) {
            CNode node1 = bond.getNode1();
            mol.indexOf(node1);
            boolean aromBondCount3 = isAromBondCount3(node1);
            CNode node2 = bond.getNode2();
            mol.indexOf(node2);
            if (aromBondCount3 && isAromBondCount3(node2)) {
               // Rings are computed only once, on the first bond that needs them.
               if (!ringsFound) {
                  ringsFound = true;
                  aromaticRingBonds = new boolean[bondCount];
                  int[][] btab = mol.getBtab();
                  findAromRings(mol.getSSSR(), btab, atomFlags, aromaticRingBonds);
               }

               if (!aromaticRingBonds[b]) {
                  if (query) {
                     bond.setType(6);
                  } else {
                     bond.setType(1);
                  }
               }
            }
         }
      }

   }

   /**
    * Marks the bonds of every ring whose atoms are all flagged aromatic; the result is always
    * true.
    */
   private static boolean findAromRings(int[][] rings, int[][] btab, int[] atomFlags, boolean[] aromaticRingBonds) {
      for(int r = 0; r < rings.length; ++r) {
         int[] ring = rings[r];
         int size = ring.length;
         int aromaticCount = 0;

         for(int k = 0; k < size; ++k) {
            if ((atomFlags[ring[k]] & 3) == 1) {
               ++aromaticCount;
            }
         }

         if (aromaticCount == size) {
            for(int k = 0; k < size; ++k) {
               int from = ring[k];
               int to = ring[(k + 1) % size];
               aromaticRingBonds[btab[from][to]] = true;
            }
         }
      }

      return true;
   }

   /**
    * True only for a node with exactly three bonds, all aromatic.
    */
   private static boolean isAromBondCount3(CNode node) {
      if (node.getEdgeCount() != 3) {
         return false;
      } else {
         for(int k = 0; k < 3; ++k) {
            if (((MolBond)node.getEdge(k)).getType() != 4) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Type 6 is the code readMol0 gives to "-,:" and that setBondTypes gives to bonds between
    * aromatic or either atoms.
    */
   private static boolean hasSingleOrAromBond(MolAtom atom) {
      for(int k = 0; k < atom.getEdgeCount(); ++k) {
         if (atom.getBond(k).getType() == 6) {
            return true;
         }
      }

      return false;
   }

   private static boolean hasAromaticBond(MolAtom atom) {
      for(int k = 0; k < atom.getEdgeCount(); ++k) {
         if (atom.getBond(k).getType() == 4) {
            return true;
         }
      }

      return false;
   }

   /**
    * "readSmiles" parses a string into a new Molecule and returns null on a null line or a parse
    * error. "readSmartsAtom" parses bracketed atom text into a new atom and throws
    * IllegalArgumentException on failure. Both share this instance's parse state; any other name
    * returns null.
    */
   public Object callback(String name, Object arg) {
      if (name.equals("readSmiles")) {
         Molecule mol = new Molecule();

         try {
            if (!this.readMol((String)arg, mol)) {
               return null;
            } else {
               return mol;
            }
         } catch (IOException e) {
            return null;
         }
      } else if (name.equals("readSmartsAtom")) {
         String smarts = (String)arg;
         MolAtom atom = new MolAtom(6);
         if (this.readSmartsAtom(smarts, atom)) {
            return atom;
         } else {
            throw new IllegalArgumentException("Cannot read SMARTS string \"" + smarts + "\"");
         }
      } else {
         return null;
      }
   }

   /**
    * Registers the atom just read and bonds it to the current atom.
    * Returns the index of the previous current atom.
    */
   private int addAtom(Molecule mol, int aromaticity) {
      int prevAtomIndex = this.currentAtomIndex;
      int newIndex = this.atomCount;
      ++this.atomCount;
      // Grows with 256 spare entries so that long strings do not reallocate on every atom.
      if (this.atomFlags.length < newIndex + 1) {
         int[] grown = new int[newIndex + 256];
         System.arraycopy(this.atomFlags, 0, grown, 0, this.atomFlags.length);
         this.atomFlags = grown;
      }

      // Aromaticity fills the low bits and bracket atoms add bit 4; isSmartsAtom is consumed here
      // so the next plain atom does not inherit it.
      int flags = 0 | aromaticity;
      int smartsFlag = this.isSmartsAtom ? 4 : 0;
      this.atomFlags[newIndex] = flags | smartsFlag;
      this.isSmartsAtom = false;
      // The first atom of a component has no predecessor and gets no bond.
      if (this.currentAtomIndex >= 0) {
         int bondType = this.currentBondType;
         // Double bonds carry bits 32 and 64 on top of the type.
         if (bondType == 2) {
            bondType = bondType | 64 | 32;
         }

         MolAtom atom = mol.getAtom(newIndex);
         MolAtom prevAtom = mol.getAtom(this.currentAtomIndex);
         MolBond bond;
         if (this.queryBondString == null && !this.possibleQueryBond) {
            // In SMILES, an implicit bond between two aromatic atoms becomes aromatic (4), so "cc"
            // yields one aromatic bond. In queries it stays single for setBondTypes to decide.
            if (!this.querySmarts && bondType == 1 && !this.currentBondIsExplicit && aromaticity == 1 && (this.atomFlags[this.currentAtomIndex] & 3) == 1) {
               bondType = 4;
               atom.setQueryAromaticity(0);
               prevAtom.setQueryAromaticity(0);
            }

            bond = new MolBond(prevAtom, atom, bondType);
         } else {
            bond = new QueryBond(prevAtom, atom, this.queryBondString);
            if (this.possibleQueryBond) {
               // The mask 1543 is 1024 + 512 + 7: it writes the type bits and the ring flags onto
               // the QueryBond.
               bond.setFlags(bondType, 1543);
               this.possibleQueryBond = false;
            }
         }

         mol.add(bond);
         if (this.currentBondIsExplicit && this.querySmarts) {
            int bondIndex = mol.indexOf(bond);
            if (this.explicitBond == null) {
               this.explicitBond = new BitSet();
            }

            this.explicitBond.set(bondIndex);
            if (this.smilesBondIndex != null) {
               if (this.queryBondString != null) {
                  for(int k = 0; k < this.queryBondString.length(); ++k) {
                     this.smilesBondIndex[this.bondPosition - k] = bondIndex;
                  }
               } else {
                  this.smilesBondIndex[this.bondPosition] = bondIndex;
               }
            }

            // An explicit aromatic bond between atoms without query text marks whichever end is
            // not flagged aromatic as aliphatic (2), the code 'A' also sets.
            boolean noQueryStrings = atom.getQuerystr() == null && prevAtom.getQuerystr() == null;
            if (noQueryStrings && bondType == 4) {
               if ((this.atomFlags[newIndex] & 3) == 0) {
                  atom.setQueryAromaticity(2);
               }

               if ((this.atomFlags[this.currentAtomIndex] & 3) == 0) {
                  prevAtom.setQueryAromaticity(2);
               }
            }
         }

         this.queryBondString = null;
      }

      this.currentAtomIndex = newIndex;
      return prevAtomIndex;
   }

   /**
    * Parses a bracket atom between start and end (exclusive) as primitives joined by ',', '&', ';'
    * or nothing. It handles mass, element, H count, charge, chirality, map number and properties.
    * On any unsupported construct, the whole bracket is kept as query text. Returns the
    * aromaticity code for atomFlags.
    */
   private int readSmartsAtom(int start, int end, MolAtom atom, String s) throws IOException {
      int aromaticity = 0;
      int listAromaticity = -1;
      int explicitH = -1;
      char prevOperator = ',';
      boolean isList = false;
      boolean error = false;
      boolean hOnly = false;
      boolean anyAtom = false;
      boolean hasAnd = false;
      boolean genericSet = false;
      int listSize = 0;
      int pos = start;
      char ch = this.smilesBuffer[pos];
      int massEnd = -1;
      // Leading digits are the mass number; massEnd marks where an 'H' means the element hydrogen,
      // so "[2H]" is deuterium-style hydrogen with mass 2.
      if (ch >= '1' && ch <= '9') {
         int massno = 0;

         do {
            massno = 10 * massno + (ch - 48);
            ch = this.smilesBuffer[++pos];
         } while(ch >= '0' && ch <= '9');

         atom.setMassno(massno);
         massEnd = pos;
      }

      char operator = ' ';

      do {
         char c = this.smilesBuffer[pos];
         if (IS_OPERATOR[c]) {
            operator = c;
            if (++pos >= end) {
               break;
            }

            // ',' builds an atom list, which is allowed only while every earlier operator was ','.
            // The atom gets the list placeholder number 110.
            if (c == ',') {
               this.querySmarts = true;
               if (prevOperator != ',') {
                  error = true;
                  break;
               }

               isList = true;
               listAromaticity = aromaticity;
               atom.setAtno(110);
            } else if (c == '&') {
               hasAnd = true;
               if (isList) {
                  error = true;
                  break;
               }
            } else if (c == ';') {
               this.querySmarts = true;
            }

            c = this.smilesBuffer[pos];
            // After ':' digits give the atom map, so "[CH3:12]" gets map 12.
            if (operator == ':' && c >= '0' && c <= '9') {
               int map = 0;

               do {
                  map = 10 * map + (c - 48);
                  c = this.smilesBuffer[++pos];
               } while(c >= '0' && c <= '9');

               atom.setAtomMap(map);
               continue;
            }

            prevOperator = operator;
         }

         // Negated primitives are not modelled; the whole bracket becomes query text.
         if (c == '!') {
            error = true;
            break;
         }

         int twoLetterIndex = c - 65 + (this.smilesBuffer[pos + 1] - 97) * 26;
         int atno;
         // A two-letter symbol is used only when no digit follows it and the operator is not ';'
         // or '&'.
         if (twoLetterIndex > 0 && twoLetterIndex < 1508 && (atno = ATNO_ARRAY2[twoLetterIndex]) != 0 && (pos + 2 < end && (this.smilesBuffer[pos + 2] < '0' || this.smilesBuffer[pos + 2] > '9') || pos + 2 >= end) && operator != ';' && operator != '&') {
            aromaticity = c >= 'a' && c <= 'z' ? 1 : 0;
            if (this.parityCheckAllowed) {
               pos = this.getChiSyms(pos + 2, s);
            } else {
               pos += 2;
            }
         } else if ((atno = ATNO_ARRAY[c]) > 0) {
            if (atno == 112) {
               anyAtom = true;
            }

            boolean atStart = pos == start;
            // 'H' after an element is an H count: "[CH3]" reads 3 and sets the implicit H count.
            // In query mode, or after an explicit '&' or ';', it rewinds and becomes the "H" query
            // property.
            if (c == 'H' && pos != massEnd && operator != ',') {
               int hStart = pos;
               int hEnd = pos + 1;
               int hCount = 0;

               for(; hEnd < end; ++hEnd) {
                  char digit = this.smilesBuffer[hEnd];
                  if (digit < '0' || digit > '9') {
                     break;
                  }

                  hCount = 10 * hCount + (digit - 48);
               }

               if (hEnd == pos + 1) {
                  hCount = 1;
               }

               pos = hEnd - 1;
               if (!atStart) {
                  if (operator == '&' && hasAnd || operator == ';' || this.querySmarts) {
                     pos = hStart;
                     atno = 200;
                  } else {
                     explicitH = hCount;
                  }
               } else if (hStart < hEnd - 1) {
                  pos = hStart;
                  atno = 200;
                  prevOperator = '&';
               } else {
                  hOnly = true;
               }
            } else if (c == 'H') {
               if (pos != massEnd) {
                  error = true;
                  break;
               }

               hOnly = true;
            } else {
               // An element after a leading hydrogen, as in "[HC]", is rejected.
               if (hOnly) {
                  error = true;
                  break;
               }

               aromaticity = IS_AROMATIC[c] ? 1 : 0;
            }

            // '#' with digits gives the atomic number, so "[#7]" gives 7 with aromaticity 3; "#0"
            // or no digits is an error.
            if (c == '#') {
               int atomicNumber = 0;

               for(char digit = this.smilesBuffer[++pos]; digit >= '0' && digit <= '9'; digit = this.smilesBuffer[++pos]) {
                  atomicNumber = 10 * atomicNumber + (digit - 48);
               }

               if (atomicNumber == 0) {
                  error = true;
                  break;
               }

               atno = atomicNumber;
               --pos;
               aromaticity = 3;
               this.querySmarts = true;
            }

            ++pos;
            if (this.parityCheckAllowed) {
               pos = this.getChiSyms(pos, s);
            }
         } else if (c != 'a' && c != 'A' || pos != start) {
            if (c == '*' && pos == start) {
               atno = 112;
               atom.setAtno(112);
               ++pos;
            } else if (c == '+' || c == '-') {
               int charge = c == '+' ? 1 : -1;
               int chargeEnd = pos + 1;
               int chargeValue = 0;

               while(chargeEnd < end) {
                  char digit = this.smilesBuffer[chargeEnd];
                  if (digit > '0' && digit <= '9') {
                     chargeValue = 10 * chargeValue + (digit - 48);
                     ++chargeEnd;
                     continue;
                  }

                  if (digit == '0') {
                     error = true;
                  }
                  break;
               }

               if (chargeEnd == pos + 1) {
                  ++chargeValue;

                  for(; chargeEnd < end; ++chargeEnd) {
                     char sign = this.smilesBuffer[chargeEnd];
                     if (sign != '+' && sign != '-') {
                        break;
                     }

                     ++chargeValue;
                  }
               }

               if (chargeEnd > pos + 1) {
                  charge *= chargeValue;
                  pos = chargeEnd - 1;
               }

               atno = 199;
               atom.setCharge(charge);
               prevOperator = '&';
               ++pos;
            } else {
               // Other letters are looked up in QUERY_PROPERTY_ARRAY; an unknown one is an error.
               if ((atno = QUERY_PROPERTY_ARRAY[c]) == 0) {
                  error = true;
                  break;
               }

               prevOperator = '&';
               ++pos;
            }
         } else {
            aromaticity = c == 'a' ? 1 : 2;
            atno = 112;
            atom.setAtno(112);
            ++pos;
            this.querySmarts = true;
         }

         // Digits after a primitive are its value, or -1 when absent; the property switch then
         // applies its default.
         int value = 0;
         int valueEnd;
         for(valueEnd = pos; valueEnd < end; ++valueEnd) {
            char digit = this.smilesBuffer[valueEnd];
            if (digit < '0' || digit > '9') {
               break;
            }

            value = 10 * value + (digit - 48);
         }

         if (valueEnd != pos) {
            pos = valueEnd;
         } else {
            value = -1;
         }

         // Charge and property codes make the atom an any-atom once, if no element was seen, so
         // "[+]" is any atom with charge +1.
         if (atno >= 109 && atno != 112 && atno != 117) {
            if (listSize == 0 && !genericSet) {
               atom.setAtno(112);
               genericSet = true;
            }
         } else if (!isList) {
            // Outside a list, an element sets the atom number, but hydrogen never replaces an
            // element already set.
            if (atno != 1 || atom.getAtno() <= 0) {
               atom.setAtno(atno);
               if (aromaticity > 0) {
                  atom.setQueryAromaticity(aromaticity);
               }

               this.atomList[listSize++] = atno;
            }
         } else {
            // In a list every member must have the same aromaticity and any-atoms are refused:
            // "[C,N]" gives the list 6, 7, while "[C,n]" becomes query text.
            this.atomList[listSize++] = atno;
            if (!isList) {
               error = true;
               break;
            }

            if (anyAtom) {
               error = true;
               break;
            }

            if (listAromaticity >= 0 && aromaticity != listAromaticity) {
               error = true;
               break;
            }

            atom.setQueryAromaticity(aromaticity);
         }

         // Property codes from 200 up cannot appear in lists, and after a bare hydrogen only the H
         // count code is allowed.
         if (atno >= 200) {
            if (isList) {
               error = true;
               break;
            }

            if (atno != 200 && hOnly) {
               error = true;
               break;
            }

            switch(atno) {
               case 200:
                  // Missing values default to 1, except ring properties "R" and "r", which default
                  // to 256.
                  atom.setQProp("H", value >= 0 ? value : 1);
                  this.querySmarts = true;
                  break;
               case 201:
                  atom.setValenceProp(value >= 0 ? value : 1);
                  break;
               case 202:
                  atom.setQProp("X", value >= 0 ? value : 1);
                  this.querySmarts = true;
                  break;
               case 203:
                  atom.setQProp("R", value >= 0 ? value : 256);
                  this.querySmarts = true;
                  break;
               case 204:
                  atom.setQProp("r", value >= 0 ? value : 256);
                  this.querySmarts = true;
                  break;
               case 205:
                  atom.setQueryAromaticity(2);
                  aromaticity = 2;
                  this.querySmarts = true;
                  break;
               case 206:
                  atom.setQueryAromaticity(1);
                  aromaticity = 1;
                  this.querySmarts = true;
                  break;
               case 214:
                  atom.setQProp("h", value >= 0 ? value : 1);
                  this.querySmarts = true;
                  break;
               case 215:
                  atom.setQProp("D", value >= 0 ? value : 1);
                  this.querySmarts = true;
                  break;
               default:
                  break;
            }
         }

         if (isList) {
            listAromaticity = aromaticity;
         }

         // Primitives written side by side are joined by an implicit '&'.
         operator = '&';
      } while(pos < end);

      // A plain H count is valid only in SMILES mode; in query mode it forces query text.
      if (explicitH >= 0) {
         if (this.querySmarts) {
            error = true;
         } else {
            atom.setImplicitHcount(explicitH);
         }
      }

      if (error) {
         // keep the whole bracket expression as a query string
         this.querySmarts = true;
         // The stored text includes both brackets, from start - 1 through end.
         String query = new String(this.smilesBuffer, start - 1, end - start + 2);
         atom.setAtno(112);
         atom.setMassno(0);
         atom.clear();
         if (this.daylightCompatibility) {
            atom.setQuerystr(query, 1);
         } else {
            atom.setQuerystr(query, 0);
         }

         aromaticity = atom.getQueryAromaticity();
      } else if (isList && listSize > 1) {
         atom.setList(this.atomList, listSize);
      }

      if (this.componentLevel > 0) {
         atom.setQProp("c", this.componentLevel);
      }

      return aromaticity;
   }

   private int getChiSyms(int pos, String s) {
      if (this.smilesBuffer[pos] != '@') {
         return pos;
      } else {
         this.thisAtomIsChiral = true;
         this.hasChiralAtom = true;
         int chiralityClass = 1;
         this.chiralFlags = 0;
         char next1 = this.smilesBuffer[pos + 1];
         char next2 = this.smilesBuffer[pos + 2];
         if (next1 == 'T' && next2 == 'H') {
            chiralityClass = 1;
            pos += 2;
         } else if (next1 == 'A' && next2 == 'L') {
            chiralityClass = 2;
            pos += 2;
         } else if (next1 == 'S' && next2 == 'P') {
            chiralityClass = 3;
            pos += 2;
         } else if (next1 == 'T' && next2 == 'B') {
            chiralityClass = 4;
            pos += 2;
         } else if (next1 == 'O' && next2 == 'H') {
            chiralityClass = 5;
            pos += 2;
         }

         boolean hasDigits = false;
         int chirality = 0;
         char ch = this.smilesBuffer[++pos];

         while(ch >= '0' && ch <= '9') {
            chirality = 10 * chirality + (ch - 48);
            ch = this.smilesBuffer[++pos];
            hasDigits = true;
         }

         if (!hasDigits) {
            if (ch == '@') {
               chirality = 2;
               ++pos;
            } else {
               chirality = 1;
            }
         }

         // Other classes or numbers print a warning and leave the atom non-chiral, though
         // hasChiralAtom stays set.
         if (chirality <= 2 && chirality >= 1 && chiralityClass == 1) {
            this.chiralFlags = chirality - 1;
         } else {
            System.err.println("Not supported chirality type in SMILES: " + s);
            this.thisAtomIsChiral = false;
         }

         if (this.smilesBuffer[pos] == '?') {
            this.chiralFlags |= 2;
            ++pos;
            this.querySmarts = true;
         }

         if (this.smilesBuffer[pos] == 'H') {
            this.chiralFlags |= 4;
            ++pos;
         }

         return pos;
      }
   }

   /**
    * Entry layout: 0-3 neighbours, 4 center atom, 5 flags, 6 expected neighbour count,
    * 7 filled neighbour count, 8 branch level.
    */
   private void addChiEntry(int prevAtom, MolAtom atom) {
      int atno = atom.getAtno();
      // A nitrogen center expects three neighbours and always sets bit 4, so one slot counts as
      // taken, like an implicit H.
      if (atno == 7) {
         this.chiralFlags |= 4;
      }

      int[] entry = new int[]{-9999, -9999, -9999, -9999, this.currentAtomIndex, this.chiralFlags, atno == 7 ? 3 : 4, 0, this.branchStackPointer};
      // A center that is not the first atom of its component gets its chain predecessor as the
      // first neighbour. An implicit H written after it then sits at slot 1, which bit 16 records.
      if (prevAtom >= 0) {
         entry[0] = prevAtom;
         entry[7] = 1;
         if ((this.chiralFlags & 4) != 0) {
            entry[5] |= 16;
         }
      }

      // The implicit H takes a counted slot but keeps the -9999 value. With predecessor 3,
      // "[C@@H]" gives {3, -9999, ...} with 2 slots filled.
      if ((this.chiralFlags & 4) != 0) {
         ++entry[7];
      }

      this.chiralNeighbours[this.nextChiralCenter++] = entry;
      this.thisAtomIsChiral = false;
      this.chiralFlags = 0;
   }

   /**
    * Adds the current atom as a neighbour of the newest incomplete chiral entry. After '(' the
    * search stops at that entry and adds only if it is the branch root one level up. After ')' or
    * a chiral atom it adds to an entry at the same depth with free slots.
    */
   private void devChiEntry(boolean branchOpened, boolean linked) {
      for(int center = this.nextChiralCenter - 1; center >= 0; --center) {
         int[] entry = this.chiralNeighbours[center];
         if ((entry[5] & 8) == 0) {
            boolean added = false;
            if (branchOpened) {
               if (entry[8] == this.branchStackPointer - 1 && entry[4] == this.branchStack[this.branchStackPointer - 1]) {
                  entry[entry[7]++] = this.currentAtomIndex;
               }

               added = true;
            } else if (linked && entry[8] == this.branchStackPointer && entry[7] < entry[6]) {
               entry[entry[7]++] = this.currentAtomIndex;
               added = true;
            }

            if (added) {
               if (entry[7] >= entry[6]) {
                  entry[5] |= 8;
               }
               return;
            }
         }
      }

   }

   /**
    * Turns each complete entry into a parity flag; entries missing neighbours print a warning and
    * get 0. The flag is written into the bits of mask 112 (16 + 32 + 64).
    */
   private void paritySmi2Mol(Molecule mol, String s) throws IOException {
      for(int center = 0; center < this.nextChiralCenter; ++center) {
         int[] entry = this.chiralNeighbours[center];
         // The valence check runs first so that implicit H is known for the atom.
         mol.getAtom(entry[4]).valenceCheck();
         int parity;
         if ((entry[5] & 8) != 0) {
            parity = 0;
            // '@@' swaps slots 2 and 3, turning the order into the '@' sense.
            if ((entry[5] & 1) != 0) {
               int tmp = entry[3];
               entry[3] = entry[2];
               entry[2] = tmp;
            }

            // The H is the implicit one (slot 1 when bit 16 is set, else slot 0) or an explicit
            // hydrogen neighbour of mass 0; two hydrogens leave parity 0.
            int hCount = (entry[5] & 4) >> 2;
            int hPos = hCount == 0 ? -1 : ((entry[5] & 16) != 0 ? 1 : 0);
            int maxPos = -1;
            int maxIndex = -1;

            for(int k = 0; k < entry[6]; ++k) {
               int neighbour = entry[k];
               MolAtom atom;
               if (neighbour >= 0 && (atom = mol.getAtom(neighbour)).getAtno() == 1 && atom.getMassno() == 0) {
                  if (++hCount > 1) {
                     break;
                  }

                  hPos = k;
               }

               if (neighbour > maxIndex) {
                  maxPos = k;
                  maxIndex = neighbour;
               }
            }

            if (hCount <= 1) {
               int frontPos = hCount == 1 ? hPos : maxPos;
               // The H, or else the highest-index neighbour, moves to slot 0, and the other two of
               // slots 1 to 3 are swapped; two swaps keep the permutation's sense.
               if (frontPos != 0) {
                  int tmp = entry[0];
                  entry[0] = entry[frontPos];
                  entry[frontPos] = tmp;
                  int a = frontPos == 1 ? 2 : 1;
                  int b = 6 - frontPos - a;
                  tmp = entry[a];
                  entry[a] = entry[b];
                  entry[b] = tmp;
               }

               // Parity is 16 when slots 1 to 3, read cyclically from their smallest index,
               // ascend, and 32 otherwise: {2, 5, 4} gives 32, while {5, 2, 4} gives 16.
               parity = 16;
               int n1 = entry[1];
               int n2 = entry[2];
               int n3 = entry[3];
               int min = Math.min(Math.min(n1, n2), n3);
               int minPos = n1 == min ? 1 : (n2 == min ? 2 : 3);
               if (minPos == 1 && n2 > n3 || minPos == 2 && n3 > n1 || minPos == 3 && n1 > n2) {
                  parity = 32;
               }
            }

            if ((entry[5] & 2) != 0) {
               parity |= 64;
            }
         } else {
            System.err.println("WARNING: Chiral center has wrong connectivity at atom " + (entry[4] + 1) + " in smiles: " + s + "\n" + "The chirality is ignored.");
            parity = 0;
         }

         mol.getAtom(entry[4]).setFlags(parity, 112);
      }

   }

   /**
    * Completes the newest modifier with the atom after its marked bond.
    */
   private void finalizeLastDoubleBond(int atomIndex) {
      int last = this.nextStereo2Modifier - 1;
      int[] modifier = this.doubleBondStereoModifiers[last];
      modifier[1] = atomIndex;
      modifier[2] |= 1;
      this.lastBondIsDBSM = false;
   }

   /**
    * For each double bond, it finds on each end a neighbour joined by a marked bond and compares
    * their directions: equal gives 32, different gives 64. It flips for ligand order and ring
    * closures, and adds 128 for '?'. Double bonds without a mark on the first end, or with no
    * match on the second, get 96.
    */
   private void finalizeDoubleBondStereo(Molecule mol) {
      int bondCount = mol.getBondCount();

      for(int b = 0; b < bondCount; ++b) {
         MolBond bond = mol.getBond(b);
         if (bond.getType() == 2) {
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int ligand1 = -1;
            int index1 = mol.indexOf(atom1);
            int index2 = mol.indexOf(atom2);
            int ligand2 = -1;
            int mod1 = -1;
            int mod2 = -1;
            boolean ringClosure1 = false;
            boolean ringClosure2 = false;

            for(int k = 0; k < atom1.getEdgeCount(); ++k) {
               int ligand = mol.indexOf(atom1.getLigand(k));
               if ((mod1 = this.dbMod(ligand, index1)) != -1) {
                  ligand1 = ligand;
                  ringClosure1 = (mod1 & 32) != 0;
                  break;
               }
            }

            if (mod1 != -1) {
               for(int k = 0; k < atom2.getEdgeCount(); ++k) {
                  int ligand = mol.indexOf(atom2.getLigand(k));
                  if ((mod2 = this.dbMod(ligand, index2)) != -1) {
                     ligand2 = ligand;
                     ringClosure2 = (mod2 & 32) != 0;
                     break;
                  }
               }
            }

            if (mod1 != -1 && mod2 != -1) {
               // For "F/C=C/F" with atoms 0 to 3, both marks are '/', so the flag is 32 and no
               // flip applies, since ligand 0 lies below atom 1.
               int flags = 0 | ((mod1 & 2) == (mod2 & 2) ? 32 : 64);
               if (ligand1 > index1 && !ringClosure1) {
                  flags = flags == 32 ? 64 : 32;
               }

               if (ligand1 < index1 && ringClosure1) {
                  flags = flags == 32 ? 64 : 32;
               }

               if (index2 < ligand2 && ringClosure2) {
                  flags = flags == 32 ? 64 : 32;
               }

               if (((mod1 | mod2) & 4) != 0) {
                  flags |= 128;
               }

               bond.setStereo2Flags(mol.getAtom(ligand1), mol.getAtom(ligand2), flags);
            } else {
               bond.setStereo2Flags((MolAtom)null, (MolAtom)null, 96);
            }
         }
      }

   }

   /**
    * Returns the flags of the first modifier linking the two atoms in either order, or -1.
    */
   private int dbMod(int atomA, int atomB) {
      int notFound = -1;

      for(int k = 0; k < this.nextStereo2Modifier; ++k) {
         int[] modifier = this.doubleBondStereoModifiers[k];
         int from = modifier[0];
         int to = modifier[1];
         if (from == atomA && to == atomB || from == atomB && to == atomA) {
            return modifier[2];
         }
      }

      return notFound;
   }

   /**
    * Records the first two '>' positions and stops at the first blank or tab. '#' inside brackets,
    * or ',', '&', ';', '!' outside them, switch on query mode. "CC>>CO" gives 2 and 3.
    */
   private void initReac(String s) {
      this.reactionIndex1 = -1;
      this.reactionIndex2 = -1;
      this.reactionIndex3 = s.length();
      boolean inBracket = false;

      for(int pos = 0; pos < s.length(); ++pos) {
         char c = s.charAt(pos);
         if (c == '>') {
            if (this.reactionIndex1 < 0) {
               this.reactionIndex1 = pos;
            } else if (this.reactionIndex2 < 0) {
               this.reactionIndex2 = pos;
            }
         } else if (c != ' ' && c != '\t') {
            if (c == '[') {
               inBracket = true;
            } else if (c == ']') {
               inBracket = false;
            } else if (inBracket) {
               if (c == '#') {
                  this.querySmarts = true;
               }
            } else if (c == ',' || c == '&' || c == ';' || c == '!') {
               this.querySmarts = true;
            }
         } else {
            this.reactionIndex3 = pos;
            break;
         }
      }

   }

   /**
    * Counts '@' runs (so "@@" is one center) and '/' or '\' characters to size the chirality and
    * modifier arrays. Characters in trailing fields are counted too, which can only oversize them.
    * Returns whether any stereo mark exists.
    */
   boolean initStereo(String s) {
      int length = s.length();
      int chiralCount = 0;
      int upDownCount = 0;
      int maxDepth = 0;
      int depth = 0;

      for(int pos = 0; pos < length; ++pos) {
         char c = s.charAt(pos);
         if (c == '@') {
            ++chiralCount;

            do {
               if (++pos >= length) {
                  break;
               }
            } while(s.charAt(pos) == '@');

            --pos;
         } else if (c == '(') {
            ++depth;
            maxDepth = depth > maxDepth ? depth : maxDepth;
         } else if (c == ')') {
            --depth;
         } else if (c == '\\' || c == '/') {
            ++upDownCount;
         }
      }

      this.parityCheckAllowed = false;
      this.stereo2CheckAllowed = false;
      this.explicitBond = null;
      this.chiralNeighbours = (int[][])null;
      this.doubleBondStereoModifiers = (int[][])null;
      if (chiralCount <= 0 && upDownCount <= 0) {
         this.smilesBondIndex = null;
         return false;
      } else {
         if (chiralCount > 0) {
            this.parityCheckAllowed = true;
            this.chiralNeighbours = new int[chiralCount][];
            this.nextChiralCenter = 0;
            this.thisAtomIsChiral = false;
         }

         if (upDownCount > 0) {
            this.stereo2CheckAllowed = true;
            this.doubleBondStereoModifiers = new int[upDownCount][];
            this.nextStereo2Modifier = 0;
            this.lastBondIsDBSM = false;
            this.smilesBondIndex = new int[length];
         } else {
            this.smilesBondIndex = null;
         }

         return true;
      }
   }

   /**
    * Reassigns only implicit single bonds in queries. Both ends aromatic or "either" (an any-atom
    * without aromaticity bits counts as either) give 6. Both ends aromatic and on SSSR rings give
    * 4. Only the low three type bits are replaced.
    */
   private static boolean setBondTypes(Molecule mol, BitSet ringAtoms, int[] atomFlags, BitSet explicitBonds) {
      for(int b = 0; b < mol.getBondCount(); ++b) {
         MolBond bond = mol.getBond(b);
         int type = bond.getType();
         MolAtom atom1 = bond.getAtom1();
         MolAtom atom2 = bond.getAtom2();
         int index1 = mol.indexOf(atom1);
         int index2 = mol.indexOf(atom2);
         int aromaticity1 = atomFlags[index1] & 3;
         int aromaticity2 = atomFlags[index2] & 3;
         boolean inRing1 = ringAtoms != null ? ringAtoms.get(index1) : false;
         boolean inRing2 = ringAtoms != null ? ringAtoms.get(index2) : false;
         if (type == 1 && (explicitBonds == null || !explicitBonds.get(b))) {
            boolean anyAromaticity1 = aromaticity1 == 3 || (atom1.getAtno() == 238 || atom1.getAtno() == 112) && aromaticity1 == 0;
            boolean anyAromaticity2 = aromaticity2 == 3 || (atom2.getAtno() == 238 || atom2.getAtno() == 112) && aromaticity2 == 0;
            if ((aromaticity1 == 1 || anyAromaticity1) && (aromaticity2 == 1 || anyAromaticity2)) {
               type = 6;
            }

            if (inRing1 && inRing2 && aromaticity1 == 1 && aromaticity2 == 1) {
               type = 4;
            }

            bond.setFlags(bond.getFlags() & -8 | type);
         }
      }

      return true;
   }

   /**
    * Reactions are parsed by SmilesImportX, which uses this instance's state.
    */
   private boolean readReac(String s, Molecule mol) throws IOException {
      return SmilesImportX.readReac(this, s, mol);
   }

   public String[] readFieldsAndExtStereo(int start, String s, Vector values, Molecule mol) throws IOException {
      return SmilesImportX.readFieldsAndExtStereo(this, start, s, values, mol);
   }

   /**
    * Returns the first '|', blank or tab at or after start, or the length when there is none.
    */
   int readExtendedFeatures(int start, String s, Molecule mol) throws IOException {
      int length = s.length();

      for(int pos = start; pos < length; ++pos) {
         char c = s.charAt(pos);
         if (c == '|' | c == ' ' | c == '\t') {
            return pos;
         }
      }

      return length;
   }

   /**
    * The first '/' or '\' decides: 2 for '/', 0 for '\'; -1 when there is none or the string is
    * null.
    */
   static int checkUpDownBondInQueryString(String query) {
      for(int pos = 0; query != null && pos < query.length(); ++pos) {
         char c = query.charAt(pos);
         if (c == '/' || c == '\\') {
            return c == '/' ? 2 : 0;
         }
      }

      return -1;
   }

   static void setupQueryStringsForCT(MoleculeGraph graph, String s, int[] bondIndexes) {
      SmilesImportX.setupQueryStringsForCT(graph, s, bondIndexes);
   }

   /**
    * For '/' or '\' it appends a modifier from the current atom with its far end unknown (-1),
    * direction 2 or 0, and bit 4 when '?' follows. It returns false for any other character.
    */
   boolean checkUpDownBond(char c, int[][] modifiers, char[] buffer, int pos) {
      int direction = c == '/' ? 2 : (c == '\\' ? 0 : -1);
      if (direction >= 0) {
         if (buffer.length > pos + 1 && buffer[pos + 1] == '?') {
            direction |= 4;
            this.querySmarts = true;
         }

         int[] modifier = new int[]{this.currentAtomIndex, -1, direction};
         modifiers[this.nextStereo2Modifier++] = modifier;
         this.possibleQueryBond = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Atoms that already carry parity bits get 0. For the admitted atomic numbers, the shortfall is
    * |oxidation state| - valence - |charge|: 4 - 3 - 0 gives radical 1, and a shortfall of 2 gives
    * 2.
    */
   static int radicalNumber(MolAtom atom) {
      if ((atom.getFlags() & 112) != 0) {
         return 0;
      } else {
         int atno = atom.getAtno();
         if ((atno <= 20 || atno >= 31) && (atno <= 38 || atno >= 49) && (atno <= 56 || atno >= 81) && atno <= 88 && atno != 2 && atno != 10 && atno != 18 && atno != 36 && atno != 54 && atno != 86) {
            int missing = Math.abs(MolAtom.oxstateOf(atno, 0)) - atom.getValence() - Math.abs(atom.getCharge());
            return missing == 1 ? 1 : (missing == 2 ? 2 : 0);
         } else {
            return 0;
         }
      }
   }

   static boolean hasAromaticLigand(MolAtom atom, MoleculeGraph graph, int[] atomFlags) {
      for(int k = 0; k < atom.getBondCount(); ++k) {
         if ((atomFlags[graph.indexOf(atom.getLigand(k))] & 3) == 1) {
            return true;
         }
      }

      return false;
   }

   /**
    * The string must include both brackets; contents are parsed in query mode, and any IOException
    * yields false.
    */
   private boolean readSmartsAtom(String s, MolAtom atom) {
      int length = s.length();
      if (this.smilesBuffer.length < length + 1) {
         this.smilesBuffer = new char[length + 16];
      }

      s.getChars(0, length, this.smilesBuffer, 0);

      try {
         this.querySmarts = true;
         this.readSmartsAtom(1, length - 1, atom, s);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Reports centers with more than four bonds; entries the chiral count reserved but never filled
    * are null and skipped.
    */
   private static boolean hasNotSupportedChirality(int[][] entries, MoleculeGraph graph) {
      if (entries == null) {
         return false;
      } else {
         for(int k = 0; k < entries.length; ++k) {
            if (entries[k] != null && graph.getAtom(entries[k][4]).getBondCount() > 4) {
               return true;
            }
         }

         return false;
      }
   }

   static {
      for(int i = 0; i < BOND_TYPE_ARRAY.length; ++i) {
         BOND_TYPE_ARRAY[i] = -1;
      }

      for(int i = 0; i < RING_NODE_INDEXES_INI.length; ++i) {
         RING_NODE_INDEXES_INI[i] = -1;
      }

      // Symbols of atomic numbers 1 to 109 go into the one-letter or two-letter table by length.
      for(int atno = 1; atno < 110; ++atno) {
         String symbol = MolAtom.symbolOf(atno);
         if (symbol.length() == 1) {
            ATNO_ARRAY[symbol.charAt(0)] = atno;
         } else {
            ATNO_ARRAY2[symbol.charAt(0) - 65 + (symbol.charAt(1) - 97) * 26] = atno;
         }
      }

      // The lower-case letters b, c, n, o, p and s are marked aromatic.
      ATNO_ARRAY[98] = 5;
      IS_AROMATIC[98] = true;
      ATNO_ARRAY[99] = 6;
      IS_AROMATIC[99] = true;
      ATNO_ARRAY[110] = 7;
      IS_AROMATIC[110] = true;
      ATNO_ARRAY[111] = 8;
      IS_AROMATIC[111] = true;
      ATNO_ARRAY[112] = 15;
      IS_AROMATIC[112] = true;
      ATNO_ARRAY[115] = 16;
      IS_AROMATIC[115] = true;
      ATNO_ARRAY[35] = 112;
      ATNO_ARRAY2[258] = 14;
      ATNO_ARRAY2[500] = 33;
      ATNO_ARRAY2[154] = 34;
      ATNO_ARRAY2[155] = 52;
      // Bond characters: '-' 1, '=' 2, '#' 3, ':' 4, '~' 0, '/' and '\' 1, '@' 0.
      BOND_TYPE_ARRAY[45] = 1;
      BOND_TYPE_ARRAY[61] = 2;
      BOND_TYPE_ARRAY[35] = 3;
      BOND_TYPE_ARRAY[58] = 4;
      BOND_TYPE_ARRAY[126] = 0;
      BOND_TYPE_ARRAY[47] = 1;
      BOND_TYPE_ARRAY[92] = 1;
      BOND_TYPE_ARRAY[64] = 0;
      // Property letters v, X, D, h, R, r, A and a map to the codes handled by readSmartsAtom's
      // switch.
      QUERY_PROPERTY_ARRAY[118] = 201;
      QUERY_PROPERTY_ARRAY[88] = 202;
      QUERY_PROPERTY_ARRAY[68] = 215;
      QUERY_PROPERTY_ARRAY[104] = 214;
      QUERY_PROPERTY_ARRAY[82] = 203;
      QUERY_PROPERTY_ARRAY[114] = 204;
      QUERY_PROPERTY_ARRAY[65] = 205;
      QUERY_PROPERTY_ARRAY[97] = 206;
      IS_OPERATOR[59] = true;
      IS_OPERATOR[44] = true;
      IS_OPERATOR[38] = true;
      IS_OPERATOR[58] = true;
      IS_QUERY_ONLY[33] = true;
      IS_QUERY_ONLY[59] = true;
      IS_QUERY_ONLY[44] = true;
      IS_QUERY_ONLY[38] = true;
      IS_QUERY_ONLY[48] = true;
      IS_QUERY_ONLY[49] = true;
      IS_QUERY_ONLY[36] = true;
      // transitions[state][token type]
      int[][] transitions = new int[][]{{1, -1, -1, 4, -1, -1, -1, 8}, {1, 2, 3, 4, -1, 6, 7, 8}, {1, -1, 3, 4, -1, -1, -1, -1}, {1, 2, 3, 4, -1, 6, 7, 8}, {5, -1, -1, -1, 5, -1, -1, -1}, {1, 2, 3, 4, -1, 6, 7, 8}, {1, 2, -1, 4, -1, 6, -1, -1}, {1, 2, 3, 4, -1, 6, 7, 8}};

      // Each ASCII character is classed as end, symbol (letters and '*'), bond, ring number
      // (digits and '%'), bracket or parenthesis; any other character maps to -1.
      for(int ch = 0; ch < 128; ++ch) {
         for(int state = 0; state < 8; ++state) {
            if (". \n\r\t{".indexOf(ch) >= 0) {
               NEXTSTATES[ch][state] = transitions[state][7];
            } else if (ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90 || ch == 42) {
               NEXTSTATES[ch][state] = transitions[state][0];
            } else if ("~-=#:/\\@!".indexOf(ch) >= 0) {
               NEXTSTATES[ch][state] = transitions[state][1];
            } else if ((ch < 48 || ch > 57) && ch != 37) {
               if (ch == 91) {
                  NEXTSTATES[ch][state] = transitions[state][3];
               } else if (ch == 93) {
                  NEXTSTATES[ch][state] = transitions[state][4];
               } else if (ch == 40) {
                  NEXTSTATES[ch][state] = transitions[state][5];
               } else if (ch == 41) {
                  NEXTSTATES[ch][state] = transitions[state][6];
               } else {
                  NEXTSTATES[ch][state] = -1;
               }
            } else {
               NEXTSTATES[ch][state] = transitions[state][2];
            }
         }
      }
   }
}
