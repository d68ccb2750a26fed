package beldetia.marvin.modules;

import beldetia.formats.PositionedInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Provides information about standard amino acids and nucleic acids,
 * and the atoms they consist of.
 * 
 * Each residue is described by a molecule containing atoms and bonds between the atoms. 
 * In addition for each atom a unique identifier (a small integer) is assigned. 
 * If an atom label occurs in several residues, it has the same atom identifier in each residue.
 * 
 * Residue atoms are handled by index within the residue molecule;
 * the index of an atom can be looked up from its label.
 * 
 * Amino acids are numbered from 0 to 21, nucleic acids from 22 to 27,
 * and modified residues from 28.
 */
public class PDBResidues {
    
    /**
     * Three letter code for the unknown residue.
     */
    public static final String UNKNOWN_RESIDUE = "UNK";
    
    /**
     * Integer code for the unknown residue.
     */
    public static final int UNKNOWN_RESIDUE_TYPE_ID = -1;
    
    /**
     * Structure and names of the nucleotides.
     * The syntax of the string, for each residue:
     * abbreviation
     * full name
     * one letter code
     * # of atoms, hydrogens, bonds
     * list atom names, hydrogen names
     * list bonds, first neighbors
     */    
    private static final String NUCLEIC_ACIDS = "A Adenosine A 23 17 42 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N6 N7 N9 O1P O2* O2P O3P O3* O4* O5* P : 1H5* 1H6 2HOP 3HOP 2H5* H1* H2 H2* 1H2* 2H2* H3* H4* H5T 2H6 H8 H3T 2HO* : O4* C2* N9 H1* , N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 H5T , O5* 1H5* 2H5* , N6 =N1 , N9 =N7 H8 ,  ,  , 1H6 2H6 ,  ,  , =P , 2HO* , P 2HOP , P 3HOP , H3T ,  , P . C Cytidine C 21 17 39 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 N4 O1P O2 O2* O2P O3P O3* O4* O5* P : 1H4 1H5* 2HOP 3HOP 2H4 2H5* H1* H2* 1H2* 2H2* H3* H4* H5 H5T H6 H3T 2HO* : O4* C2* N1 H1* , N1 =O2 N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , =N3 N4 C5 , C5* O4* H4* , =C6 H5 H5T , O5* 1H5* 2H5* , N1 H6 ,  ,  , 1H4 2H4 , =P ,  , 2HO* , P 2HOP , P 3HOP , H3T ,  , P . G Guanosine G 24 16 46 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N2 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* O6 P : 1H2 1H5* 2HOP 3HOP 2H5* H1 H1* H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* 2H2 : O4* C2* N9 H1* , N1 N2 =N3 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 , 1H2 2H2 ,  ,  ,  , =P , 2HO* , P 2HOP , H3T , P 3HOP ,  , P . I Inosine I 23 15 40 : C1* C2 C2* C3* C4 C4* C5 C5* C6 C8 N1 N3 N7 N9 O1P O2* O2P O3* O3P O4* O5* O6 P : 1H5* 2HOP 3HOP 2H5* H1 H1* H2 H2* 1H2* 2H2* H3* H4* H8 H3T 2HO* : O4* C2* N9 H1* , N1 =N3 H2 , C3* O2* H2* 1H2* 2H2* , C4* O3* H3* , N9 =C5 N3 , C5* O4* H4* , N7 C6 , O5* 1H5* 2H5* , =O6 N1 , N9 =N7 H8 , H1 ,  ,  ,  , =P , 2HO* , P 2HOP , H3T , P 3HOP ,  , P . T Thymidine T 21 16 37 : C1* C2 C2* C3* C4 C4* C5 C5* C5M C6 N1 N3 O1P O2 O2P O3* O3P O4 O4* O5* P : 1H2* 1H5* 1H5M 2H5M 2HOP 3HOP 2H5* H1* H3 H3* H4* H6 H3T 2H2 2H2* 3H5M : O4* C2* N1 H1* , N1 =O2 N3 , C3* 1H2* 2H2* , C4* O3* H3* , N3 =O4 C5 , C5* O4* H4* , C5M =C6 , O5* 1H5* 2H5* , 1H5M 2H5M 3H5M , N1 H6 ,  , H3 , =P ,  , P 2HOP , H3T , P 3HOP ,  ,  , P . U Uridine U 21 13 35 : C1* C2 C2* C3* C4 C4* C5 C5* C6 N1 N3 O1P O2 O2* O2P O3* O3P O4 O4* O5* P : 1H5* 2HOP 3HOP 2H5* H1* H3 H3* H4* H5 H6 H3T H2* 2HO* : O4* C2* N1 H1* , N1 =O2 N3 , C3* O2* H2* , C4* O3* H3* , N3 =O4 C5 , C5* O4* H4* , =C6 H5 , O5* 1H5* 2H5* , N1 H6 ,  , H3 , =P ,  , 2HO* , P 2HOP , H3T , P 3HOP ,  ,  , P . ";
    /**
     * Structure and names of the amino acids.
     * The syntax of the string, for each residue:
     * three letter code
     * full name
     * one letter code
     * # of atoms, hydrogens, bonds
     * list atom names, hydrogen names
     * list bonds, first neighbors
     */
    private static final String AMINO_ACIDS = "ALA Alanine A 5 5 11 : C CA N O CB : H HA 1HB 2HB 3HB : =O CA , CB N HA , H ,  , 1HB 2HB 3HB . ARG Arginine R 11 13 24 : C CA N O CB CG CD CZ NE NH1 NH2 : H HA 1HB 2HB 1HG 2HG 1HD 2HD HE 1HH1 2HH1 1HH2 2HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , NE 1HD 2HD , NE -NH1 =NH2 , HE , 1HH1 2HH1 , 1HH2 2HH2 . ASN Asparagine N 8 6 14 : C CA N O CB CG OD1 ND2 : H HA 1HB 2HB 1HD2 2HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =OD1 -ND2 ,  , 1HD2 2HD2 . ASP Aspartic_acid D 8 6 14 : C CA N O CB CG OD1 OD2 : H HA 1HB 2HB HD1 HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =OD1 OD2 , HD1 , HD2 . ASX ASP/ASN_ambiguous B 8 5 13 : C CA N O CB CG AD1 AD2 : H HA 1HB 2HB HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =AD1 AD2 ,  , HD2 . CYS Cystein C 6 5 11 : C CA N O CB SG : H HA 1HB 2HB HG : =O CA , CB N HA , H ,  , SG 1HB 2HB , HG . GLN Glutamine Q 9 8 17 : C CA N O CB CG CD OE1 NE2 : H HA 1HB 2HB 1HG 2HG 1HE2 2HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -NE2 ,  , 1HE2 2HE2 . GLU Glutamic_acid E 9 7 16 : C CA N O CB CG CD OE1 OE2 : H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =OE1 -OE2 ,  , HE2 . GLX GLN/GLU_ambiguous Z 9 7 17 : C CA N O CB CG CD AE1 AE2 : H HA 1HB 2HB 1HG 2HG HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , =AE1 -AE2 ,  , HE2 . GLY Glycine G 4 3 6 : C CA N O : H 1HA 2HA : =O CA , N 1HA 2HA , H . HIS Histidine H 10 8 19 : C CA N O CB CG ND1 CE1 CD2 NE2 : H HA 1HB 2HB HD1 HD2 HE1 HE2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , ND1 =CD2 , =CE1 HD1 , NE2 HE1 , NE2 HD2 , HE2 . ILE Isoleucine I 8 11 19 : C CA N O CB CG1 CG2 CD1 : H HA HB 1HG1 2HG1 1HG2 2HG2 3HG2 1HD1 2HD1 3HD1 : =O CA , CB N HA , H ,  , CG1 CG2 HB , CD1 1HG1 2HG1 , 1HG2 2HG2 3HG2 , 1HD1 2HD1 3HD1 . LEU Leucine L 8 11 19 : C CA N O CB CG CD1 CD2 : H HA 1HB 2HB HG 1HD1 2HD1 3HD1 1HD2 2HD2 3HD2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD1 CD2 HG , 1HD1 2HD1 3HD1 , 1HD2 2HD2 3HD2 . LYS Lysine K 9 13 22 : C CA N O CB CG CD CE NZ : H HA 1HB 2HB 1HG 2HG 1HD 2HD 1HE 2HE 1HZ 2HZ 3HZ : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , CE 1HD 2HD , NZ 1HE 2HE , 1HZ 2HZ 3HZ . MET Methionine M 8 9 16 : C CA N O CB CG SD CE : H HA 1HB 2HB 1HG 2HG 1HE 2HE 3HE : =O CA , CB N HA , H ,  , CG 1HB 2HB , SD 1HG 2HG , CE , 1HE 2HE 3HE . PHE Phenylalanine F 11 9 21 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ : H HA 1HB 2HB HD1 HD2 HE1 HE2 HZ : =O CA , CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , =CE1 HD1 , -CE2 HD2 , CZ HE1 , =CZ HE2 , HZ . PRO Proline P 7 8 16 : C CA N O CB CG CD : H HA 1HB 2HB 1HG 2HG 1HD 2HD : =O CA , CB N HA , H ,  , CG 1HB 2HB , CD 1HG 2HG , N 1HD 2HD . SER Serine S 6 5 10 : C CA N O CB OG : H HA 1HB 2HB HG : =O CA , CB N HA , H ,  , OG 1HB 2HB , HG . THR Threonine T 7 7 14 : C CA N O CB CG2 OG1 : H HA HB HG1 1HG2 2HG2 3HG2 : =O CA , CB N HA , H ,  , CG2 OG1 HB , 1HG2 2HG2 3HG2 , HG1 . TRP Tryptophan W 14 10 23 : C CA N O CB CG CD1 CD2 CE2 CE3 CZ2 CZ3 CH2 NE1 : H HA 1HB 2HB HD1 HE1 HE3 HZ2 HZ3 HH2 : =O CA , CB N HA , H ,  , CG 1HB 2HB , =CD1 -CD2 , NE1 HD1 , =CE2 -CE3 , CZ2 NE1 , =CZ3 HE3 , =CH2 HZ2 , CH2 HZ3 , HH2 , HE1 . TYR Tyrosine Y 12 9 20 : C CA N O CB CG CD1 CD2 CE1 CE2 CZ OH : H HA 1HB 2HB HD1 HD2 HE1 HE2 HH : =O CA , CB N HA , H ,  , CG 1HB 2HB , -CD1 =CD2 , =CE1 HD1 , CE2 HD2 , CZ HE1 , =CZ HE2 , -OH , HH . VAL Valine V 7 9 16 : C CA N O CB CG1 CG2 : H HA HB 1HG1 2HG1 3HG1 1HG2 2HG2 3HG2 : =O CA , CB N HA , H ,  , CG1 CG2 HB , 1HG1 2HG1 3HG1 , 1HG2 2HG2 3HG2 . ";
    
    /**
     * The number of the nucleic acids.
     */
    private static final int NUCLEIC_ACID_COUNT = 6;
    /**
     * The number of standard amino acids
     */
    private static final int AMINO_ACID_COUNT = 22;
    /**
     * The maximal number of supported modified residues.
     */
    public static final int MAX_MODRES_COUNT = 100;
    /**
     * Structures of the residues.
     */
    private static Molecule residues[] = null;
    /**
     * Partial charges for each atom of each residue
     * [0..21]: standard amino acids
     * [22..27]: standard nucleic acids
     */
    private static float partialCharge[][] = null;
    /**
     * Hash table: residue abbreviations (as recognized in the PDB format) and integer codes.
     */
    private static Hashtable residueAbbrevToResidueTypeId = new Hashtable();

    /**
     * Hash table: atom labels of the residues with their integer codes.
     */
    private static Hashtable residueAtomLabelToResidueAtomId = new Hashtable();
    /**
     * Hash table: full residue atom labels.
     */
    private static Hashtable fullResidueAtomLabelToResidueAtomId = null;
    /**
     * Within the residue molecules atoms are handled by index.
     * The array below makes it possible going from the atom label -> atomIndex
     * through the residue index (residueType).
     */
    private static Hashtable residueAtomLabelToAtomIndex[] = new Hashtable[128];
    /**
     * Stores the atomIndex of the polymer atoms for the nucleic acids.
     */
    private static int nucleicAcidPolymerAtomIndex[][] = new int[NUCLEIC_ACID_COUNT][2];
    /**
     * Stores the atomIndex of the polymer atoms for the modified residues.
     */
    private static int modifiedResiduePolymerAtomIndex[][] = new int[MAX_MODRES_COUNT][2];
    /**
     * The three letter name of a standard residue.
     */
    private static String abbrev = new String();

    /**
     * Full name of a standard reside.
     */
    private static String name = new String();

    /**
     * One letter code of an amino acid or nucleic acid.
     */
    private static String syn = new String();

    /**
     * Number of heavy atoms in a residue.
     */
    private static int nAtoms = 0;

    /**
     * Number of hydrogen atoms in a residue.
     */
    private static int nHydrogens = 0;

    /**
     * Number of bonds in a molecule.
     */
    private static int nBonds = 0;

    /**
     * Tokenizes the textual description of a residue, at each nextToken provides the next piece of information about the residue.
     */
    private static Tokenizer tokenizer = null;
    
    
    static {

        residues = new Molecule[128];

        initializeAminoAcids();
        initializeNucleicAcids();

    }

    /**
     * Checks whether a residue is an amino acid.
     */
    public static boolean isAminoAcid(String abbreviation) {

        Integer code = ((Integer) residueAbbrevToResidueTypeId.get(abbreviation));
        return code != null && code.intValue() < AMINO_ACID_COUNT;

    }

    /**
     * Checks whether a residue is an nucleic acid.
     */
    public static boolean isNucleicAcid(String abbreviation) {

        Integer code = ((Integer) residueAbbrevToResidueTypeId.get(abbreviation));
        // Nucleic acids occupy ids 22..27, between the amino acids and the modified residues.
        return code != null && code.intValue() >= AMINO_ACID_COUNT && code.intValue() < AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT;

    }

    /**
     * Checks whether a residue is a standard residue.
     */
    public static boolean isStandardResidue(String abbreviation) {

        return residueAbbrevToResidueTypeId.containsKey(abbreviation);

    }

    /**
     * Checks whether a residue is a modified residue (using the three letter code).
     */
    public static boolean isModRes(String abbreviation) {

        Integer code = ((Integer) residueAbbrevToResidueTypeId.get(abbreviation));
        return (code != null && code.intValue() >= AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT);

    }

    /**
     * Checks whether a residue is a modified residue (using the integer identifier).
     */
    public static boolean isModRes(int residueTypeId) {

        // Any id from 28 upward counts as modified. There is no upper bound check against
        // registered residues.
        return (residueTypeId >= AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT);

    }

    /**
     * Gets the integer code of a residue from the three letter abbreviation.
     */
    public static int getResidueTypeId(String abbreviation) {

        Integer code = ((Integer) residueAbbrevToResidueTypeId.get(abbreviation));
        // An unknown abbreviation gives -1, the same value as UNKNOWN_RESIDUE_TYPE_ID.
        return code != null ? code.intValue() : -1;

    }

    /**
     * Gets the name of a residue.
     */
    public static String getResidueName(int residueType) {

        return residues[residueType].getName();

    }

    /**
     * Find the atomIndex of an atom from a residue.
     * residueType - integer code of a residue,
     * atomLabel - label of the residue atom.
     * @return the index of the atom within the residue molecule.
     * If the atom is not a member of a residue then -1 is returned.
     */
    public static int getResidueAtomIndex(int residueType, String atomLabel) {

        Integer atomIndex = (Integer) residueAtomLabelToAtomIndex[residueType].get(atomLabel);
        if (atomIndex != null) return atomIndex;
        return -1;

    }

    /**
     * How many atoms has a residue.
     */
    public static int getResidueAtomCount(int residueType) {

        return residues[residueType].getAtomCount();

    }

    /**
     * How many heavy atoms has a residue.
     */
    public static int getResidueHeavyAtomCount(int residueType) {

        Molecule residue = residues[residueType];
        return residue.getAtomCount() - residue.getExplicitHcount();

    }

    /**
     * How many hydrogen atoms has a residue.
     */
    public static int getResidueHydrogenCount(int residueType) {

        return residues[residueType].getExplicitHcount();

    }

    /**
     * Gets the Molecule object containing the residue atoms and atom neighbor connections.
     */
    public static Molecule getResidue(int residueType) {

        return residues[residueType];

    }

    /**
     * What kind of element is the atomIndex-th atom of the residue: nitrogen...
     */
    public static int getResidueAtomType(int residueType, int atomIndex) {

        return residues[residueType].getAtom(atomIndex).getAtno();

    }

    /**
     * Gets the long uniq name of the atomIndex-th atom.
     */
    public static String getResidueAtomName(int atomIndex, int residueOrdinal, char chainId, int residueType) {

        Molecule residue = residues[residueType];

        // The result has the form label, residue name, ordinal and chain, for example "CA
        // ALA-12A".
        return residue.getAtom(atomIndex).getExtraLabel() + " " + residue.getName() + "-" + residueOrdinal + chainId;

    }

    /**
     * Is the atomIndex-th atom of the residue a hydrogen or not (based on the position of the hydrogen atoms: the last ones).
     */
    public static boolean isHydrogen(int residueType, int atomIndex) {

        Molecule residue = residues[residueType];
        // This relies on hydrogens being added after all heavy atoms. For ALA (5 heavy atoms, 5
        // hydrogens), indices 5..9 are hydrogens.
        return atomIndex >= residue.getAtomCount() - residue.getExplicitHcount();

    }

    /**
     * Gets the atomic number of a polymer atom. For amino acid residues it is 1: C, 2: N; for nucleic acids 1: O3*, 2: P.
     */
    public static int getPolymerAtomType(int residueType, int polymerAtomIndex) {

        if (residueType < AMINO_ACID_COUNT) {
            // Polymer atom 1 of an amino acid is C (6) and any other value gives N (7).
            return polymerAtomIndex == 1 ? 6 : 7;
        } else if (residueType < AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT) {
            // The polymerAtomIndex argument is 1-based (1 or 2), so 1 is subtracted to index the
            // two stored slots.
            return residues[residueType].getAtom(nucleicAcidPolymerAtomIndex[residueType - AMINO_ACID_COUNT][polymerAtomIndex - 1]).getAtno();
        } else {
            return residues[residueType].getAtom(modifiedResiduePolymerAtomIndex[residueType - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][polymerAtomIndex - 1]).getAtno();
        }

    }

    /**
     * Gets the atomIndex of a polymer atom (1 or 2) of the residue.
     */
    public static int getPolymerAtomIndex(int residueType, int polymerAtomIndex) {

        if (residueType < AMINO_ACID_COUNT) {
            // In every amino acid definition the atom order starts "C CA N", so C is index 0 and N
            // is index 2.
            return polymerAtomIndex == 1 ? 0 : 2;
        } else if (residueType < AMINO_ACID_COUNT + NUCLEIC_ACID_COUNT) {
            return nucleicAcidPolymerAtomIndex[residueType - AMINO_ACID_COUNT][polymerAtomIndex - 1];
        } else {
            return modifiedResiduePolymerAtomIndex[residueType - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][polymerAtomIndex - 1];
        }

    }

    /**
     * Gets the atomIndex of the neighboring residue atom on which we stick the first polymer atom.
     */
    public static int getPolymerAtomNeighborIndex(int residueType) {
        // The index is CA (1) for amino acids. For every nucleic acid it is C3* (3), because each
        // list starts "C1* C2 C2* C3*".
        return residueType < AMINO_ACID_COUNT ? 1 : 3;
    }

    /**
     * How many hydrogens has the atomIndex-th atom.
     */
    public static int getHydrogenCountOfAtom(int residueType, int atomIndex) {

        return residues[residueType].getAtom(atomIndex).getExplicitHcount();

    }

    /**
     * Gets the atomIndex of the residueOrdinal-th hydrogen of the atomIndex-th atom.
     */
    public static int getHydrogenIndex(int residueType, int atomIndex, int residueOrdinal) {

        Molecule residue = residues[residueType];
        MolAtom resAtom = residue.getAtom(atomIndex);
        int heavyHydrogenCount = resAtom.getExplicitHcount();
        for (int i = 0; i < resAtom.getBondCount(); i++) {
            MolAtom bondedAtom = resAtom.getBond(i).getAtom1();
            MolAtom bondedToAtom = resAtom.getBond(i).getAtom2();
            // The bond stores its two ends in either order, so the atom that is not resAtom is
            // taken as the neighbour.
            MolAtom otherAtom = residue.indexOf(resAtom) == residue.indexOf(bondedAtom) ? bondedToAtom : bondedAtom;
            if (otherAtom.getAtno() == 1) {
                // az atom fuggo hidrogen
                if (residueOrdinal == 0 || heavyHydrogenCount <= residueOrdinal) {
                    return residue.indexOf(otherAtom);
                } else {
                    residueOrdinal--;
                }
            }
        }
        return -1;

    }

    /**
     * Gets the long name of the residueOrdinal-th hydrogen of the atomIndex-th atom.
     */
    public static String getHydrogenOfAtom(int residueType, int atomIndex, int residueOrdinal) {

        Molecule residue = residues[residueType];
        MolAtom resAtom = residue.getAtom(atomIndex);
        int heavyHydrogenCount = resAtom.getExplicitHcount();
        for (int i = 0; i < resAtom.getBondCount(); i++) {
            MolAtom bondedAtom = resAtom.getBond(i).getAtom1();
            MolAtom bondedToAtom = resAtom.getBond(i).getAtom2();
            MolAtom otherAtom = residue.indexOf(resAtom) == residue.indexOf(bondedAtom) ? bondedToAtom : bondedAtom;
            if (otherAtom.getAtno() == 1) {
                // az atom fuggo hidrogen
                if (residueOrdinal == 0 || heavyHydrogenCount <= residueOrdinal) {
                    return otherAtom.getExtraLabel();
                } else {
                    residueOrdinal--;
                }
            }
        }
        return null;

    }

    /**
     * Gets the partial charge of the atomIndex-th heavy atom.
     * Only the heavy atom charge is queried and the hydrogen charges are not included!
     * @return 0, if there is no data.
     */
    public static float getPartialAtomCharge(int residueType, int atomIndex) {

        // The charges are read at the first call. The method returns 0 when the residue had no
        // charge line, or when the index is past the array.
        if (partialCharge == null) readPartialCharges();
        if (partialCharge[residueType] == null || partialCharge[residueType].length <= atomIndex) return 0;
        return partialCharge[residueType][atomIndex];

    }

    /**
     * Gets the partial charge of the atomIndex-th heavy atom plus its bonded hydrogens.
     * @return 0, if there is no data.
     */
    public static float getCummulatedPartialAtomCharge(int residueType, int atomIndex) {

        if (partialCharge == null) readPartialCharges();
        if (partialCharge[residueType] == null || partialCharge[residueType].length <= atomIndex) return 0;
        float sum = partialCharge[residueType][atomIndex];
        Molecule residue = residues[residueType];
        MolAtom resAtom = residue.getAtom(atomIndex);
        int heavyHydrogenCount = resAtom.getExplicitHcount();
        for (int i = 0; i < resAtom.getBondCount(); i++) {
            MolAtom bondedAtom = resAtom.getBond(i).getAtom1();
            MolAtom bondedToAtom = resAtom.getBond(i).getAtom2();
            MolAtom otherAtom = residue.indexOf(resAtom) == residue.indexOf(bondedAtom) ? bondedToAtom : bondedAtom;
            if (otherAtom.getAtno() == 1) {
                // az atom fuggo hidrogen
                sum += partialCharge[residueType][residue.indexOf(otherAtom)];
            }
        }
        return sum;

    }

    /**
     * When a modified residue is added and we do not have its structure, creates a residue and sets up its name.
     * Then the bonds and the atoms must be added to the Molecule called <code>residue</code>.
     * @param modRes a string containing the three letter code for the modified residue.
     * @return the internal code number of the residue
     */
    public static int addModRes(String modRes) {

        if (!residueAbbrevToResidueTypeId.containsKey(modRes)) {
            // a new residue.
            int residueType = residueAbbrevToResidueTypeId.size();
            residueAbbrevToResidueTypeId.put(modRes, new Integer(residueType));
            residueAtomLabelToAtomIndex[residueType] = new Hashtable();
            residues[residueType] = new Molecule();
            residues[residueType].setName(modRes);
            return residueType;
        }
        return ((Integer) residueAbbrevToResidueTypeId.get(modRes)).intValue();

    }

    /**
     * When a modified residue is added and we do not have its structure, creates a residue, 
     * then sets its full name. Returns with its code number.
     * @param modRes the three letter abbreviation of the modified residue.
     * @param modResName the full name of the modified residue.
     * @return the internal code number of the residue
     */
    public static int addModResName(String modRes, String modResName) {

        if (!residueAbbrevToResidueTypeId.containsKey(modRes)) {
            addModRes(modRes);
        }
        int id = ((Integer) residueAbbrevToResidueTypeId.get(modRes)).intValue();
        // This overwrites the name set by addModRes, which was the abbreviation.
        residues[id].setName(modResName);
        return id;

    }

    /**
     * Adds an atom to a modified residue, creating the residue if needed.
     * @param modRes the three letter abbreviation of the modified residue.
     * @param resAtomLabel the unique name of the residue atom.
     * @param elementSymbol the symbol of the element.
     * @return the atomIndex of the atom in the residue molecule, or -1 if an atom with this label was already added.
     */
    public static int addModResAtom(String modRes, String resAtomLabel, String elementSymbol) {

        if (!residueAbbrevToResidueTypeId.containsKey(modRes)) {
            addModRes(modRes);
        }
        int residueType = ((Integer) residueAbbrevToResidueTypeId.get(modRes)).intValue();
        Molecule residue = residues[residueType];
        // A label that is already present is not added again, and the method returns -1 instead of
        // its index.
        int atomIndex = findModResAtom(residue, residueType, resAtomLabel);

        if (atomIndex == -1) {
            // The whole element symbol gives the atomic number. The full label, not a stripped
            // one, becomes the shared atom id key.
            MolAtom newAtom = createAtom(PeriodicSystem.getAtomicNumber(elementSymbol), resAtomLabel, residueType);
            residue.add(newAtom);
            atomIndex = residue.indexOf(newAtom);
            residueAtomLabelToAtomIndex[residueType].put(resAtomLabel, new Integer(atomIndex));
            // Only atoms labelled exactly "C" or "N" fill the polymer slots of a modified residue.
            // Slot 0 takes C and slot 1 takes N. A slot stays 0 when no such atom is added.
            if (resAtomLabel.equals("C")) {
                modifiedResiduePolymerAtomIndex[residueType - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][0] = atomIndex;
            }
            if (resAtomLabel.equals("N")) {
                modifiedResiduePolymerAtomIndex[residueType - AMINO_ACID_COUNT - NUCLEIC_ACID_COUNT][1] = atomIndex;
            }
            return atomIndex;
        }
        return -1;

    }

    /**
     * Adds a bond between two atoms of a modified residue.
     * @param modRes the three letter abbreviation of the modified residue.
     * @param pdbAtom1 the atomIndex of the first atom, created using the addModResAtom method.
     * @param pdbAtom2 the atomIndex of the second atom, created using the addModResAtom method.
     */
    public static void addModResBond(String modRes, int pdbAtom1, int pdbAtom2) {

        // The residue must already be registered through addModRes, addModResName or
        // addModResAtom, or the unboxing of a missing entry fails.
        int residueType = ((Integer) residueAbbrevToResidueTypeId.get(modRes)).intValue();
        Molecule residue = residues[residueType];
        // Bonds whose indices are at or beyond the current atom count are silently ignored,
        // because their atoms have not been added yet.
        if (residue == null || pdbAtom1 >= residue.getAtomCount() || pdbAtom2 >= residue.getAtomCount()) return; // nem adtuk hozza az atomokat ( atomIndex-eket )
        MolAtom atom1 = residue.getAtom(pdbAtom1);
        MolAtom atom2 = residue.getAtom(pdbAtom2);
        residue.add(new MolBond(atom1, atom2));

    }

    /**
     * Find a residue atom by its label.
     * @return the atomIndex of the atom in the residue molecule, or -1 if the atom is not yet assigned in the residue.
     */
    private static int findModResAtom(Molecule residue, int residueType, String resAtomLabel) {

        Integer val = (Integer) residueAtomLabelToAtomIndex[residueType].get(resAtomLabel);
        if (val == null) return -1;
        return val.intValue();
    }

    /**
     * Called when all modified residues are added; does nothing.
     */
    public static void completeModifiedResidues() {

    }

    /**
     * Read all the standard amino acid residues.
     */
    private static void initializeAminoAcids() {

        tokenizer = new Tokenizer(AMINO_ACIDS);

        for (int i = 0; i < AMINO_ACID_COUNT; i++) { // all the amino acid residues
            // a macro molekula definialasat implementalo Tokenizer kezeli a reszleteket.
            fullResidueAtomLabelToResidueAtomId = new Hashtable();
            residues[i] = buildResidue(residueAbbrevToResidueTypeId);
            residueAtomLabelToAtomIndex[i] = fullResidueAtomLabelToResidueAtomId;
        }

    }

    /**
     * Read all the standard nucleic acid residues.
     */
    private static void initializeNucleicAcids() {

        tokenizer = new Tokenizer(NUCLEIC_ACIDS);

        for (int i = 0; i < NUCLEIC_ACID_COUNT; i++) { // all nucleic acid residues
            // a macro molekula definialasat implementalo Tokenizer kezeli a reszleteket.
            fullResidueAtomLabelToResidueAtomId = new Hashtable();
            Molecule residue = buildResidue(residueAbbrevToResidueTypeId);
            residues[AMINO_ACID_COUNT + i] = residue;
            residueAtomLabelToAtomIndex[AMINO_ACID_COUNT + i] = fullResidueAtomLabelToResidueAtomId;

            // Every nucleic acid definition lists P as its last heavy atom, so this is slot 2
            // (index 1) of the polymer atoms.
            nucleicAcidPolymerAtomIndex[i][1] = residue.getAtomCount() - residue.getExplicitHcount() - 1; // the last heavy atom (P)
            // Slot 1 (index 0) is O3*, the other end of the backbone link. Its position differs
            // between nucleotides, so it is found by label.
            nucleicAcidPolymerAtomIndex[i][0] = findO3(residue);
        }

    }

    /**
     * In nucleic acids we find the O3* atomIndex to determine the polymerAtomIndex.
     */
    private static int findO3(Molecule residue) {

        // This is a linear search on the full label. If O3* is missing, asser throws during class
        // initialization.
        for (int i = 0; i < residue.getAtomCount(); i++)
            if (residue.getAtom(i).getExtraLabel().equals("O3*")) return i;
        asser(false);
        return -1;

    }

    /**
     * Builds the residueType residue molecule from its definition.
     */
    private static Molecule buildResidue(Hashtable residueTypeToHetidx) {

        readHeader();
        // The id is the number of abbreviations registered so far. Residues therefore get
        // consecutive ids in the order they appear in AMINO_ACIDS and then NUCLEIC_ACIDS.
        int residueType = residueTypeToHetidx.size();
        residueTypeToHetidx.put(abbrev, new Integer(residueType));

        Molecule residues = new Molecule(null, nAtoms + nHydrogens, nBonds);
        residues.setName(abbrev);

        addAtoms(residues, residueType);
        addBonds(residues);

        return residues;

    }

    /**
     * Reads in the residue specific header information.
     */
    private static void readHeader() {

        abbrev = tokenizer.nextToken();
        name = tokenizer.nextToken();
        syn = tokenizer.nextToken();
        nAtoms = Integer.parseInt(tokenizer.nextToken());
        nHydrogens = Integer.parseInt(tokenizer.nextToken());
        nBonds = Integer.parseInt(tokenizer.nextToken());
        // This consumes the ":" that separates the header from the heavy atom list.
        tokenizer.nextToken();

    }

    /**
     * Adds the atoms into a standard residue.
     */
    private static void addAtoms(Molecule residue, int residueType) {

        // All heavy atoms are added before any hydrogen. isHydrogen and getResidueHeavyAtomCount
        // depend on hydrogens being the last atoms of each residue.
        for (int i = 0; i < nAtoms; i++) {
            MolAtom atom = readAtom(residueType);
            residue.add(atom);
            // readAtom has just read the label token, so getToken returns the full label, such as
            // "CA" or "OD1". This label is the key of the per-residue label-to-index table.
            String extraName = tokenizer.getToken();
            fullResidueAtomLabelToResidueAtomId.put(extraName, new Integer(residue.indexOf(atom)));
        }
        asser(tokenizer.nextToken().equals(":"));

        for (int i = 0; i < nHydrogens; i++) {
            MolAtom atom = readHydrogen(residueType);
            residue.add(atom);
            String token = tokenizer.getToken();
            fullResidueAtomLabelToResidueAtomId.put(token, new Integer(residue.indexOf(atom)));
        }
        asser(tokenizer.nextToken().equals(":"));

    }

    /**
     * Adds the bonds into a standard residue.
     */
    private static void addBonds(Molecule residue) {

        // The i-th comma-separated group lists the neighbours of the i-th heavy atom. An empty
        // group such as " ,  , " gives that atom no further bonds. Each bond is listed only once,
        // from the atom that comes first in the list.
        for (int i = 0; i < nAtoms; i++) {
            // If the "." ending the residue is reached before nAtoms groups have been read, the
            // remaining heavy atoms have no group of their own.
            if (tokenizer.getToken().equals(".")) break;

            // readBond consumes the "," or "." that ends the group and then returns null, which
            // ends the inner loop.
            for (MolBond bond = readBond(residue, i); bond != null; bond = readBond(residue, i))
                residue.add(bond);

        }
        // The bond list must end on "."; otherwise the header counts and the text disagree.
        asser(tokenizer.getToken().equals("."));

    }

    /**
     * Reads a residue heavy atom from the input stream.
     */
    private static MolAtom readAtom(int residueType) {

        String name = tokenizer.nextToken();
        asser(!name.equals(":"));

        // The first letter of the label gives the element. 'A' is mapped to oxygen, which covers
        // the AD1, AD2, AE1 and AE2 atoms of ASX and GLX.
        int atno = getAtomType(name.charAt(0));
        asser(atno != -1);
        // The shared residue atom id is keyed on the label without its element letter. "CA"
        // becomes "A" and "OD1" becomes "D1". The backbone labels "C", "N" and "O" become "", and
        // "" never gets an id.
        MolAtom atom = createAtom(atno, name.substring(1), residueType);
        atom.setExtraLabel(name);

        return atom;

    }

    /**
     * Gives back the atomic number on ASCI value of element symbol.
     */
    private static int getAtomType(char type) {

        switch (type) {
        case 'A':
            return 8;
        case 'C':
            return 6;
        case 'N':
            return 7;
        case 'O':
            return 8;
        case 'P':
            return 15;
        case 'S':
            return 16;
        }
        return -1;

    }

    /**
     * Reads a residue hydrogen from the input stream.
     */
    private static MolAtom readHydrogen(int residueType) {

        String name = tokenizer.nextToken();
        asser(!name.equals(":"));
        // A leading digit 1..3 numbers hydrogens on the same parent. "1HB" gives number 1 and key
        // "1B", while "HA" gives number 0 and key "A". A lone "H" gives "", which gets no id.
        int number = name.charAt(0) == 'H' ? 0 : name.charAt(0) - '0';
        asser(0 <= number && number <= 3);
        // A digit must be followed by 'H'.
        asser(number == 0 || number != 0 && name.charAt(1) == 'H');
        MolAtom hydrogen = createAtom(1, (number == 0 ? "" : Integer.toString(number)) + name.substring(number == 0 ? 1 : 2), residueType);

        hydrogen.setExtraLabel(name);

        return hydrogen;

    }

    /**
     * Reads a residue atom bond from the input stream.
     */
    private static MolBond readBond(Molecule residue, int fromAtom) {

        String bondedTo = tokenizer.nextToken();
        if (bondedTo.equals(",") || bondedTo.equals(".")) return null;

        // a leading '-' or '=' gives the bond order
        String label = bondedTo;
        // A leading '-' marks a single bond and '=' a double bond. A bare label is also a single
        // bond. "=O" bonds to O with order 2.
        if (bondedTo.charAt(0) == '-' || bondedTo.charAt(0) == '=') label = bondedTo.substring(1);
        // Every atom of the residue is already in the label table, because all atoms are added
        // before any bond. An unknown label makes get return null and the unboxing fails.
        int toAtom = ((Integer) fullResidueAtomLabelToResidueAtomId.get(label)).intValue();
        int order = bondedTo.charAt(0) == '-' ? 1 : bondedTo.charAt(0) == '=' ? 2 : 1;

        return new MolBond(residue.getAtom(fromAtom), residue.getAtom(toAtom), order);

    }

    /**
     * Creates an atom for the residue definition.
     */
    private static MolAtom createAtom(int atomicNumber, String residueAtomLabel, int residueType) {

        MolAtom atom = new MolAtom(atomicNumber);

        // Ids start at 1 and are shared across all residues. The first time a key appears it gets
        // the next number, so a key that occurs in several residues maps to one id.
        extendResidueAtomLabels(residueAtomLabel);
        Integer residueAtomId = (Integer) residueAtomLabelToResidueAtomId.get(residueAtomLabel);
        // Atoms whose key is empty keep the default residue atom id.
        if (residueAtomId != null) atom.setResidueAtomId(residueAtomId.intValue());

        atom.setResidueType(residueType);

        return atom;

    }

    /**
     * Adds a new residue atom Label.
     */
    private static void extendResidueAtomLabels(String residueAtomLabel) {

        if (residueAtomLabel.length() > 0 && !residueAtomLabelToResidueAtomId.containsKey(residueAtomLabel)) {
            // size()+1 gives 1 to the first key, 2 to the second and so on.
            Integer residueAtomId = new Integer(residueAtomLabelToResidueAtomId.size() + 1);
            residueAtomLabelToResidueAtomId.put(residueAtomLabel, residueAtomId);
        }

    }

    /**
     * Reads the partial charges of the standard residue atoms from the Residues.txt resource.
     * Each standard residue gets a float[] entry and the atoms with their partial charges.
     */
    public static void readPartialCharges() {

        // There is one slot per possible residue type. A slot stays null until a charge line names
        // an atom of that residue.
        partialCharge = new float[residues.length][];

        try {
            // The Class object is looked up once and cached in pdbResiduesClass.
            InputStream inputStream = Environment.getResourceAsStream(pdbResiduesClass == null ? (pdbResiduesClass = classForName("beldetia.marvin.modules.PDBResidues")) : pdbResiduesClass,
                                                                      "/beldetia/Residues.txt");
            PositionedInputStream pis = new PositionedInputStream(inputStream);
            String line = pis.readLine();

            while (line != null) {
                // Lines beginning with '!' are comments. The other lines are fixed-column: columns
                // 0-2 hold the atom label, 4-6 the residue code and 20-27 the charge.
                if (line.charAt(0) != '!') { // nem komment
                    addAtomPartialCharge(line.substring(0, 3), line.substring(4, 7), Float.valueOf(line.substring(20, 28)).floatValue());
                }
                line = pis.readLine();
            }
            pis.close();
        } catch (FileNotFoundException f) {
            f.printStackTrace();
            System.err.println("File Residues.txt is not found or is not readable.");
        } catch (IOException i) {
            System.err.println("File Residues.txt is not readable.");
        }

    }

    /**
     * During the parsing of the Residue.txt file this function adds the atom partial charge into the partialCharge array with its residue type.
     */
    private static void addAtomPartialCharge(String atomLabel, String residue, float charge) {

        int residueType = PDBResidues.getResidueTypeId(residue);
        // Lines for residues that are not registered are skipped, except for the wildcard "***".
        if (residueType == -1 && !residue.equals("***")) {
            // ha nem szabvany maradek, es a *** zjelzi, hogy minden maradekre.
            return;
        }

        if (residueType == -1) { // az *** mutatja, hogy minden maradekra azonos partialis tolxis.
            // The wildcard applies the charge to the amino acids only, type ids 0..21, not to the
            // nucleic acids.
            for (residueType = 0; residueType < AMINO_ACID_COUNT; residueType++)
                setAtomPartialCharge(residueType, atomLabel, charge);

        } else {
            setAtomPartialCharge(residueType, atomLabel, charge);
        }

    }

    /**
     * During the parsing of the Residue.txt file this function assigns the atom partial charge.
     */
    private static void setAtomPartialCharge(int residueType, String atomName, float charge) {

        Molecule residue = PDBResidues.getResidue(residueType);
        // The 3-column label field may be padded with spaces, so "CA " is looked up as "CA".
        if(atomName.endsWith(" "))   atomName=atomName.trim();
        int atomIndex = PDBResidues.getResidueAtomIndex(residueType, atomName);

        // Labels that do not exist in this residue are ignored.
        if (atomIndex == -1) return; // ilyen maradek atom nincs

        if (partialCharge[residueType] == null) { // az elso ilyen atom
            // The array is allocated at the first matching atom. Atoms that never get a line keep
            // a charge of 0.
            partialCharge[residueType] = new float[residue.getAtomCount()];
        }
        partialCharge[residueType][atomIndex] = charge;

    }

    /**
     * Failures throw an unchecked RuntimeException. During static initialization this makes the
     * class unusable.
     */
    private static void asser(boolean condition) {
        if (!condition) {
            throw new RuntimeException("Assertion failed");
        }
    }

    static Class pdbResiduesClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Tokenize the textual description of a residue
     */
    private static class Tokenizer extends StringTokenizer {

        /**
         * Last token read from the text.
         */
        private String currentToken = null;

        /**
         * Creates a tokenizer.
         */
        public Tokenizer(String text) {
            // Tokens are split on whitespace only, so ",", ":" and "." must stand apart from
            // labels, as they do in the residue strings.
            super(text);
        }

        /**
         * Gets the next token from the text.
         */
        public String nextToken() {
            // Each read is remembered so that getToken can return the same token again without
            // advancing.
            return currentToken = super.nextToken();
        }

        /**
         * Return the last token.
         */
        public String getToken() {
            return currentToken;
        }

    }

}
