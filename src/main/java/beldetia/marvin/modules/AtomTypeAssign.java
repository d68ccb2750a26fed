/*
 * Assigns a type label to every atom of a molecule, using its element, its neighbour count, how
 * many terminal oxygens it carries, its 3D bond angles and its bond lengths; getType(index) reads
 * the result. The constructor runs five passes in a fixed order, and each pass reads the labels
 * left by the ones before it. The passes are: first typing by element and geometry; one-neighbour
 * atoms by their partner and bond length; re-checking two-neighbour C and N flagged in redo;
 * turning C2 into C3 when no neighbour needs a double bond; and a final pass for N3+/Npl, C+ with
 * Ng+, and carboxylate O-.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class AtomTypeAssign
{
	// bond angle thresholds in radians
	private static final double SP3MAX = 1.9896753472735356;  
	private static final double SPMIN = 2.792526803190927;
	private static final double MAY_BE_SP2 = 2.129301687433082;
		
	/**
	 * One label per atom, indexed in m.getAtom(i) order.
	 */
	private String[] types;
	/**
	 * True for H, C, N, O, P and S; only these atoms get geometry-based types in the first pass.
	 */
	private boolean[] isorg;
	/**
	 * Re-check codes for the third pass: 1 marks a two-neighbour C typed C3 by angle, 2 a
	 * two-neighbour N typed N3, 3 a two-neighbour C typed C2, and 0 means no re-check; the second
	 * pass resets a partner to 0.
	 */
	private int[] redo;
	Molecule mol;
	 

    public AtomTypeAssign(Molecule m)
    {
    	String t;
    	
		int natoms = m.getNodeCount();
		types = new String[natoms];
		mol = m;
		isorg = new boolean[natoms];
		redo = new int[natoms];
		
		for (int i=0;i<natoms;i++) {
			MolAtom a = m.getAtom(i);
			int neigh = a.getBondCount();
			int atno = a.getAtno();
			// Query atoms get X and keep isorg false.
			if (a.isQuery()) {
				t = "X";
				types[i] = t;
			}
			else {				
				t = a.getSymbol();
				isorg[i] = ((atno == 1) || (atno>=6 && atno<=8) || (atno == 15) || (atno == 16));
				// Counts oxygen ligands whose only heavy neighbour is this atom; for example, a
				// carboxylate carbon gives 2.
				int oxys = countFreeOx(m,i);
				
				if (atno == 1) {
					t = "H";
					if (neigh == 1) {
						MolAtom as = (MolAtom)a.getLigand(0);
						if (as.getAtno() == 6) {
							t = "HC";
						}
					}
				}
				else if (isorg[i]) {
					// P with two terminal O becomes Pac and with one becomes Pox; an oxygen with
					// four neighbours keeps its element symbol.
					if (neigh == 4) {
						switch (atno) {
						case 6: 
							t = "C3";
							break;
						case 7:
							t = "N3+";
							if (oxys >= 1) t = "Nox";
							break;
						case 8:
							break;
						case 15:
							t = "P3+";
							if (oxys >= 2) t = "Pac";
							else if (oxys == 1) t = "Pox";
							break;
						case 16:
							t = "S";
							if (oxys >= 3) t = "Sac";
							else if (oxys >= 1) t = "Sox"; 
							break;
						case 5:
							t = "B";
							if (oxys >= 3) t = "Bac";
							else if (oxys >= 1) t = "Box";
							break;
						}						
					}
					else if (neigh == 3) {
						MolBond b1 = a.getBond(0);
						MolBond b2 = a.getBond(1);
						MolBond b3 = a.getBond(2);
						double a12 = bondAngle(a,b1,b2);
						double a13 = bondAngle(a,b1,b3);
						double a23 = bondAngle(a,b2,b3);
						// A planar centre averages wider angles than a tetrahedral one, so only a
						// small average gives sp3.
						double avang = (a12+a13+a23)/3.0;
						boolean sp3 = (avang < SP3MAX);

						switch (atno) {
						case 6:
							t= "C2";
							if (sp3) t = "C3";
							else if (oxys >= 2) t = "Cac";
							break;
						case 7:
							t= "Npl";
							if (sp3) t = "N3";
							else if (oxys >= 2) t = "Ntr";
							break;
						case 5:
							t = "B";
							if (oxys >= 1) t = "Box";
							break;
						case 16:
							t = "S3+";
							if (oxys >= 1) t = "Sox";
							break;
						}
					}
					else if (neigh == 2) {
						
						MolBond b1 = a.getBond(0);
						MolBond b2 = a.getBond(1);
						double ang = bondAngle(a,b1,b2);
						
						// An angle at or below SP3MAX gives C3/N3, an angle up to SPMIN gives
						// C2/Npl, and a wider angle gives C1/N1.
						boolean sp3 = (ang <= SP3MAX);  
						boolean sp = (ang <= SPMIN);
						boolean mayb2 = (ang < MAY_BE_SP2);

						switch (atno) {
						case 6:
							if (sp3) {
								t = "C3";
								redo[i] = 1;
							}
							else if (sp) {
								t = "C2";
								redo[i] = 3;
							}
							else
								t = "C1";
							break;
						case 7:
							if (sp3) {
								t = "N3";
								redo[i] = 2;
							}
							else if (sp) 
								t = "Npl";
							else
								t = "N1";
							break;
						case 8:
							t= "O3";
							break;
						case 16:
							t= "S3";
							break;
						}
					}
				}
			
				// Atoms matched by no case keep their element symbol, and the second pass looks
				// for exactly that bare symbol.
				types[i] = t;
			}
		}
		
			// Only one-neighbour atoms still labelled with a bare symbol (C, N, O, S) are typed
			// here, from the partner's label and the bond length; the partner's label may be
			// rewritten too.
			for (int i=0;i<natoms;i++) {
				MolAtom a = m.getAtom(i);
				int neigh = a.getBondCount();
				int atno = a.getAtno();
					
				if (neigh == 1) {
					MolBond b = a.getBond(0);
					double blen = b.getLength();
					MolAtom a2 = b.getOtherAtom(a);
					int natno2 = a2.getAtno();
					int j = m.indexOf(a2);
					String t1 = types[i];
					String t2 = types[j];
					switch (atno) {
					case 6:
						if ("C".equals(t1)) {
						    // A partner typed C1 with a bond of at most 1.22 gives a triple-bonded
						    // end; otherwise a carbon partner within 1.41 gives C2.
						    if (t2.startsWith("C1") && blen <= 1.22)
								t1 = "C1";
						    else if (natno2 == 6 && blen <= 1.41)
								t1 = "C2";  
							else t1 = "C3";   
						}
						
						// This check sits outside the "C" test, so it overwrites t1; for example,
						// a 1.30 bond to N gives C2.
						if (natno2 == 7) {
							if (blen <= 1.37)
								t1 = "C2";
							else 
								t1 = "C3";
						}
						
						break;
					case 7:
						if ("N".equals(t1)) {
							if (t2.startsWith("C1") && blen <= 1.20)
								t1 = "N1"; 
							else if ((t2.startsWith("C2") || t2.startsWith("C3")) && blen > 1.38)
								t1 = "N3";
							else if ((t2.startsWith("N3")) && blen > 1.43)
								t1 = "N3";
							else if ((t2.startsWith("Npl")) && blen > 1.41)
								t1 = "N3";
							else
								t1 = "Npl";
						}
						break;
					case 8:
						if ("O".equals(t1)) {
							// This is a substring test on the list: an acid-centre partner makes
							// the oxygen O-, and an oxidized N/P/S partner makes it O2.
							if ("Cac Pac Sac Ntr".indexOf(t2)!=-1) {
								t1 = "O-";
							}
							else if ("Nox Pox Sox".indexOf(t2)!=-1) {
								t1 = "O2";
							}
							else if (natno2 == 6 && blen <= 1.30) {
								t1 = "O2";  
								// The partner is forced to C2, and clearing redo keeps the third
								// pass from retyping it.
								redo[j] = 0;
								t2 = "C2";  
							}
							else if ("As".equals(t2) && blen <= 1.685) {
								t1 = "O2";  
							}
							else t1 = "O3";
						}
						break;
					case 16:
						if ("S".equals(t1)) {
							if (natno2 == 15) {
								t1 = "S2";
							}
							else if (natno2 == 6 && blen <= 1.76) {
								t1 = "S2";
								redo[j] = 0;
								t2 = "C2"; 
							}
							else if ("As".equals(t2) && blen <= 2.11) {
								t1 = "S2";
							}
							else t1 = "S3";
						}
						break;
					}

					// Both labels are stored at once, so atoms later in this loop see the
					// partner's new type.
					types[i] = t1;
					types[j] = t2;
				}
			}
			
			for (int i=0;i<natoms;i++) {
				MolAtom a = m.getAtom(i);
				int neigh = a.getBondCount();
				int anumber = a.getAtno();
				
				t = types[i];
			
				switch (redo[i]) {
				// The long-bond loop runs second, so it wins: bonds of 1.40 and 1.54 to carbon
				// first give C2, then C3.
				case 1:
					for (int j=0;j<neigh;j++) {
						MolBond b = a.getBond(j);
						MolAtom a2 = b.getOtherAtom(a);
						int natno2 = a2.getAtno();
						double bl = b.getLength();
						if ((bl <= 1.42 && natno2 == 6) || (bl <= 1.41 && natno2 == 7)) {
							t = "C2";
						}
					}
					for (int j=0;j<neigh;j++) {
						MolBond b = a.getBond(j);
						MolAtom a2 = b.getOtherAtom(a);
						int natno2 = a2.getAtno();
						double bl = b.getLength();
						if ((bl > 1.53 && natno2 == 6) || (bl > 1.46 && natno2 == 7) || (bl > 1.44 && natno2 == 8)) {
							t = "C3";
						}
					}
					break;
				case 2:
					for (int j=0;j<neigh;j++) {
						MolBond b = a.getBond(j);
						MolAtom a2 = b.getOtherAtom(a);
						int natno2 = a2.getAtno();
						double bl = b.getLength();
						// A short bond to C or N makes an angular N3 planar.
						if ((bl <= 1.38 && natno2 == 6) || (bl <= 1.32 && natno2 == 7)) {
							t = "Npl";
						}
					}
					break;
				// A short bond gives C2 and skips the long-bond scan; if neither scan matches, the
				// angle-based C2 stays.
				case 3:
					boolean found = false;
					for (int j=0;j<neigh;j++) {
						MolBond b = a.getBond(j);
						MolAtom a2 = b.getOtherAtom(a);
						int natno2 = a2.getAtno();
						double bl = b.getLength();
						if ((bl <= 1.42 && natno2 == 6) || (bl <= 1.41 && natno2 == 7)) {
							t = "C2";
							found = true;
						}
					}
					if (!found) {
						for (int j=0;j<neigh;j++) {
							MolBond b = a.getBond(j);
							MolAtom a2 = b.getOtherAtom(a);
							int natno2 = a2.getAtno();
							double bl = b.getLength();
							if ((bl > 1.53 && natno2 == 6) || (bl > 1.46 && natno2 == 7) || (bl > 1.44 && natno2 == 8) || (bl > 1.45 && natno2 == 6 && !found)) {
								t = "C3";
								found = true;
							}
						}
					}
					break;
				}

				types[i] = t;
			}
		
			// A C2 atom whose every neighbour label appears in the two list strings becomes C3;
			// one neighbour outside the lists keeps it C2. Changes are visible to later atoms in
			// this same loop.
			for (int i=0;i<natoms;i++) {
				if ("C2".equals(types[i])) {
					boolean notc = false;
					MolAtom a = m.getAtom(i);
					int neigh = a.getBondCount();
					int anumber = a.getAtno();
					for (int j=0;j<neigh;j++) {
						MolBond b = a.getBond(j);
						MolAtom a2 = b.getOtherAtom(a);
						int natno2 = a2.getAtno();
						int k = m.indexOf(a2);
						if ("C3 DC HC N3 N3+ O3".indexOf(types[k])==-1 
								&& "Pac Sac Sox C1 S3 Cac".indexOf(types[k])==-1)
							notc = true;
					}
					
					if (!notc) {
						types[i] = "C3";
					}
				}
			}
		
				for (int i=0;i<natoms;i++) {
					MolAtom a = m.getAtom(i);
					int neigh = a.getBondCount();
					int anumber = a.getAtno();
					
					boolean cplus1 = true;
					boolean cplus2 = true;
					
					t = types[i];
					if ("N3".equals(t)) {
						for (int j=0;j<neigh;j++) {
							MolAtom lig = (MolAtom)a.getLigand(j);
							int k = lig.getAtno();
							int l = m.indexOf(lig);
							String lt = types[l];
							// Appending a space means the label must end where a list word ends; a
							// two-neighbour N3 next to such a group becomes Npl and stops
							// scanning.
							if (neigh == 2 && "Car C2 Sox Sac Pac So2 ".indexOf(lt+" ")!=-1) {
								cplus2 = false;
								t = "Npl";
								break;
							}
							// N3 becomes N3+ only when every ligand is C3 or hydrogen; for
							// example, three C3 ligands give N3+.
							if (!"C3".equals(lt) && !(k==1)) {
									cplus2 = false;
							}
						} 
						if (cplus2)
							t = "N3+"; 
						
					} 
					else if ("C2".equals(t)) {
						int countnplus = 0;
						for (int j=0;j<neigh;j++) {
							MolAtom lig = (MolAtom)a.getLigand(j);
							int k = m.indexOf(lig);
							String lt = types[k];
							
							if ("Npl N2 Ng+ ".indexOf(lt+" ")!=-1)
								countnplus++;
						} 
						
						// Exactly three ligands labelled Npl/N2/Ng+ turn the carbon into C+ and
						// relabel all its ligands Ng+.
						if (countnplus == 3) {
							t = "C+";
							for (int j=0;j<neigh;j++) {
								MolAtom lig = (MolAtom)a.getLigand(j);
								int k = m.indexOf(lig);
								
								types[k] = "Ng+";
							} 
						}
					}
					else if ("Cac".equals(t)) {
						for (int j=0;j<neigh;j++) {
							MolAtom lig = (MolAtom)a.getLigand(j);
							int k = m.indexOf(lig);
							String lt = types[k];
							// An oxygen ligand with a single heavy neighbour (this carbon) becomes
							// O-.
							if (lt.startsWith("O")) {
								int hcount = countHeavy(lig);
								if (hcount == 1) 
									types[k] = "O-";
							}
						} 
					}
				
					types[i] = t;
				}
				
    }


	/**
	 * Counts ligands with atomic number above 1, so hydrogens are ignored.
	 */
	private int countHeavy(MolAtom a) {
		int heavy = 0;
		for (int i=a.getBondCount()-1;i>=0;i--) {
			MolAtom oth = (MolAtom)a.getLigand(i);
			int others = oth.getAtno();
			if (others > 1) heavy++;
		}
		return heavy;
	}


    private int countFreeOx(Molecule m, int i) {
    	int c=0;
		MolAtom a = m.getAtom(i);
		int neigh = a.getBondCount();
		for (int j=0;j<neigh;j++) {
			MolAtom lig = (MolAtom)a.getLigand(j);
				if (lig.getAtno() == 8) {
					int hcount = countHeavy(lig);
					if (hcount == 1) c++;
				}
		}
	
		return c;
	}



	/**
	 * The index follows the molecule's atom order.
	 */
	public String getType(int i) {
		return types[i];
	}


    /**
     * Returns the angle at a between the two bonds, as the acos of the coordinate dot product
     * divided by the product of the stored bond lengths.
     */
    private double bondAngle(MolAtom a, MolBond b1, MolBond b2) {
        double blsq = b1.getLength() * b2.getLength();
        // If the product of the bond lengths is near zero, the angle is taken as straight rather
        // than dividing by almost nothing.
        if (blsq<5e-8)
            return Math.PI;

        MolAtom a1 = b1.getOtherAtom(a);
        MolAtom a2 = b2.getOtherAtom(a);
        double dprod = (
            (a1.getX()-a.getX())*(a2.getX()-a.getX()) +
            (a1.getY()-a.getY())*(a2.getY()-a.getY()) +
            (a1.getZ()-a.getZ())*(a2.getZ()-a.getZ()))/blsq;
        // A cosine at or below -0.99995, including rounding below -1, returns PI so acos is not
        // given that value.
        if (dprod<= -0.99995) 
        	return Math.PI;
        return Math.acos(dprod);
    }
    
}
