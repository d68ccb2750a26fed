/*
 * Runs molecule-editing actions picked by name: it adds explicit hydrogens, turns hydrogens back
 * into implicit counts, and adds or removes lone pairs. Every action works on the graph union of
 * the given molecule graph. When that graph is a SelectionMolecule, each atom or bond added or
 * removed is mirrored in the atom's parent graph. Hydrogens are placed with the 2D or 3D
 * branch-coordinate helpers. In 2D, parities are saved before the change and restored after the
 * new atoms are cleaned. A GUI-contracted root molecule is expanded for the edit and contracted
 * again afterwards.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;

import java.util.Vector;

public class Hydrogenize implements CallbackIface, StereoConstants {
	/**
	 * Expects data to be an Object[] whose first element is the graph to edit; "rm" also reads an
	 * Integer hydrogen type from the second element. The lone-pair actions pass 111 as the atom
	 * number. Known actions return the edited graph, and unknown ones return null.
	 */
	public Object callback(String action, Object data) {

		Object[] arr = (Object[])data;
		MoleculeGraph mol = (MoleculeGraph)arr[0];
		
		Molecule rootMol = getMolecule(mol);
        if (rootMol != null) {
            if (rootMol.isGUIContracted()) {
                rootMol.setGUIContracted(false);
            } else {
                // Clearing the reference means the finally block re-contracts only a molecule that
                // this call expanded itself.
                rootMol = null;
            }
        }
        try {
            if (action.equals("add")) {
                if (mol.getDim() == 2) {
                    addHTo(mol);
                } else {
                    addTo(mol, 1);
                }
                return mol;
            } else if (action.equals("rm")) {
                implicitizeHydrogens(mol, (Integer)arr[1]);
                return mol;
            } else if (action.equals("addLP")) {
                addTo(mol, 111);
                return mol;   
            } else if (action.equals("rmLP")) {
                removeFrom(mol, 111);
                return mol;
            }
            return null;
        } finally {
            if (rootMol != null) {
                rootMol.setGUIContracted(true);
            }
        }
	}
	
	/**
	 * Keeps the parities of the atoms that existed before hydrogens are added, because the partial
	 * clean moves atoms. The saved array is padded with zeros for the new atoms. For example, 5
	 * atoms plus 3 hydrogens give a parity array of length 8 whose last 3 entries are 0.
	 */
	private void addHTo(MoleculeGraph mol){
		MoleculeGraph sel = mol.getGraphUnion();
		int sn = sel.getAtomArray().length;
		int[] ndx = new int[sn];
		int[] par = new int[sn];

		for (int i = 0; i < sn; i++) {
			ndx[i] = i;
			par[i] = sel.getParity(i);
		}
		addTo(sel, 1);

		int[] parx = new int[sel.getAtomCount()];
		System.arraycopy(par, 0, parx, 0, sn);
		sel.partialClean(2, ndx, null);
		sel.setParity(parx);

	}
	
	/**
	 * Adds atoms of the given atom number to every atom of another element. For hydrogen the count
	 * comes from the implicit H count. For lone pairs it comes from the LonePairCounter module,
	 * one entry per atom in atom-array order.
	 */
	private void addTo(MoleculeGraph mol, int atno) {
	    MoleculeGraph sel = mol.getGraphUnion();
		MolAtom[] atom = sel.getAtomArray();
        int[][] ctab = sel.getCtab();
		int dim = sel.getDim();
		boolean atch = (
            dim == 2 ||
            dim == 3
        );
		int[] hc;
		if (atno == 1) {
    		hc = new int[atom.length]; 
            for (int i = 0; i < hc.length; i++) {
            	hc[i] = atom[i].getImplicitHcount();
                if (hc[i] == 0) {
	                // With no stored implicit count, the count is valence minus the bond-order
	                // sum. For valence 4 and two single bonds, twicesumbonds gives 4, so the count
	                // is 4 - 4/2 = 2.
	                hc[i] = atom[i].getValenceProp()-atom[i].twicesumbonds(true, false)/2;
                }
            }
		} else {
            hc = callLonePairCounter(sel);
        }
		for (int i = 0; i < atom.length; i++) {
            MolAtom a = atom[i];
            int at = a.getAtno();
            if (at == atno) {
                continue;
            }
            a.valenceCheck();
            int hcc = hc[i];
            // The test reduces to hydrogen with a count of zero or less. For lone pairs such
            // counts fall through, but the loops and hydr3d then add nothing.
            if (atno == 1 && hcc <= 0 && atno != 111) {
                continue;
            }
			if (atch) {
                double bond = sel.getDesiredLength(at, 1, 1);
				if (dim == 2) {
                    // 2D hydrogens are added without coordinates because addHTo cleans them into
                    // place afterwards, while 2D lone pairs are positioned directly.
                    if (atno == 1) {
    					for (int h = 1; h <= hcc; h++) {
						    addH(a, new MolAtom(atno), sel);
    					}
                    } else  {
                        hydr2d(atno, sel, a, hcc, bond, ctab[i]);
                    }
				} else {
					hydr3d(atno, sel, a, hcc, bond);
				}
			} else {
				// Graphs that are neither 2D nor 3D get the new atoms without coordinates.
				for (int h = 0; h < hcc; h++) {
                    addH(a, new MolAtom(atno), sel);
				}
			}
            if (atno == 1) {
                // Explicit hydrogens now stand for the implicit ones, so the count is zeroed to
                // keep them from being counted twice.
                a.setImplicitHcount(0);
            }
            a.valenceCheck();
		}
	}

    /**
     * Loads the counter module by name and returns its per-atom counts, or null when the module
     * cannot be loaded.
     */
    private static int[] callLonePairCounter(MoleculeGraph mol) {
        CallbackIface counter =
            (CallbackIface)MarvinModule.load("LonePairCounter", null);
        if (counter != null) {
            return (int[])counter.callback("getLonePairCount", mol);
        }
        return null;

    }

	/**
	 * When the graph is a selection with another parent, the new atom and bond go into that parent
	 * as well, so both graphs stay in step. The new atom then joins the smallest Sgroup that holds
	 * its parent atom.
	 */
	private static void addH(MolAtom parent, MolAtom child, MoleculeGraph mol) {
		MolBond bond = new MolBond(parent, child);
        if (mol instanceof SelectionMolecule) {
            MoleculeGraph rootMol = (MoleculeGraph)parent.getParent();
            if (rootMol != mol) {
                rootMol.add(child);
                rootMol.add(bond);
            }
        }
		mol.add(child);
		mol.add(bond);

        Molecule m = getMolecule(mol, parent);
        if (m != null) {
            Sgroup minsg = m.findSmallestSgroupContaining(parent);
            if (minsg != null) {
                m.setSgroupParent(child, minsg, true);
            }
        }
	}

    /**
     * Returns the graph itself if it is a Molecule, otherwise the first atom parent that is one.
     * It returns null when there is none, including for an empty graph.
     */
    private static Molecule getMolecule(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            return (Molecule)mol;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getParent() instanceof Molecule) {
                return (Molecule)a.getParent();
            }
        }
        return null;
    }
    
    private static Molecule getMolecule(MoleculeGraph mol, MolAtom a) {
        if (mol instanceof Molecule) {
            return (Molecule)mol;
        }
        if (a.getParent() instanceof Molecule) {
            return (Molecule)a.getParent();
        }
        return null;
    }
    
	/**
	 * Walks the atoms backwards so that removing index i does not shift any index still to be
	 * visited. Each removed atom's parity is cut out of par, which keeps the parities lined up
	 * with the atoms that remain. For example, removing 2 of 6 atoms leaves a parity array of
	 * length 4.
	 */
	private static void implicitizeHydrogens(MoleculeGraph mol, int hType) {
		MoleculeGraph sel = mol.getGraphUnion();
		MolAtom[] atom = sel.getAtomArray();
		int[] par = new int[atom.length];

        for (int i = 0; i < par.length; i++) {
            par[i] = sel.getParity(i);
        }
		int flags = -3;
        int removeCount = 0;
		for (int i = atom.length - 1; i >= 0; --i) {
			MolAtom a = atom[i];
			if (a.isImplicitizableH(hType)) {
				if (a.getBondCount() > 0) {
					MolAtom param = (MolAtom)a.getLigand(0);
					MolBond b = a.getBond(0);

                    // if this H is a cis/trans reference atom of a neighbouring
                    // double bond, flip that bond's cis/trans flag
                    MolBond hadBond = null;
                    // Only a neighbour with three bonds can carry another bond with cis/trans
                    // flags. The search stops at the first bond with flag 32 or 64 whose far atom
                    // has at least two bonds.
                    if (param.getEdgeCount() == 3) {
                        for (int j = 0; j < param.getEdgeCount() && hadBond == null; ++j) {
                            MolBond nb = param.getBond(j);
                            if (nb != b) {
                                int ctFlags = nb.getFlags() & 0xe0;
                                int ct = ctFlags & 0x60;
                                MolAtom other = nb.getOtherAtom(param);
                                if ((ct == 64 || ct == 32) && other.getEdgeCount() >= 2) {
                                    hadBond = nb;
                                    MolAtom ct1 = nb.getCTAtom1();
                                    MolAtom ct4 = nb.getCTAtom4();
                                    if (ct1 == a || ct4 == a) {
                                        // XOR with 0x60 swaps 32 and 64 and keeps the 0x80 bit, so
                                        // 32 becomes 64.
                                        hadBond.setStereo2Flags(ct1, ct4, ctFlags ^ 0x60);
                                    }
                                }
                            }
                        }
                    }

					int hc = param.getImplicitHcount();

					removeNode(sel, i, flags);
					// The neighbour's implicit count is read before the removal and then raised by
					// one, so the hydrogen stays counted.
					param.setImplicitHcount(hc + 1);
				} else {
                    removeNode(sel, i, flags);
				}

				System.arraycopy(par, i + 1, par, i, par.length - 1 - i);
                
                removeCount++;
			}
		}
        int[] pp = new int[atom.length - removeCount];
        System.arraycopy(par, 0, pp, 0, pp.length);
		sel.setParity(pp);
	}
    
    /**
     * For a selection, the atom's edges are first dropped from the selection and the atom is
     * removed from its parent graph. After that it is removed from the selection by index.
     */
    private static void removeNode(MoleculeGraph sel, int idx, int flags) {
        if (sel instanceof SelectionMolecule) {
            MolAtom a = sel.getAtom(idx);
            MoleculeGraph rootMol = (MoleculeGraph)a.getParent();
            for (int i = a.getEdgeCount() - 1; i >= 0; --i) {
                sel.removeEdge(a.getEdge(i));
            }
            rootMol.removeNode(a, flags);
        }
        sel.removeNode(idx, flags);
    }

	/**
	 * Removes every atom of the given number, going backwards through the atom array. Neighbours
	 * of other elements are collected, with repeats, so their valence can be checked once at the
	 * end. Only hydrogen removal raises the implicit count, and only on the first ligand.
	 */
	private void removeFrom(MoleculeGraph mol, int atno) {
		MolAtom[] atom = mol.getGraphUnion().getAtomArray();
		Vector v = null;
		for (int i = atom.length - 1; i >= 0; --i) {
			MolAtom a = atom[i];
			if (a.getAtno() != atno) {
				continue;
			}
			for (int j = 0; j < a.getEdgeCount(); ++j) {
				MolAtom param = (MolAtom)a.getLigand(j);
				if (param.getAtno() != atno) {
					if (v == null) {
						v = new Vector(a.getEdgeCount());
					}
					v.addElement(param);
				}
			}
			if (a.getEdgeCount() > 0) {
				MolAtom param = (MolAtom)a.getLigand(0);
				int hc = param.getImplicitHcount();
	
				removeH(a, mol);

				if (atno == 1) {
					param.setImplicitHcount(hc + 1);
				}
			} else {
				removeH(a, mol);
			}
		}
		if (v != null) {
			mol.valenceCheck(v);
		}
	}

	/**
	 * Removes the atom from its parent graph too when the graph is a selection.
	 */
	private static void removeH(MolAtom h, MoleculeGraph mol) {
        if (mol instanceof SelectionMolecule) {
            MoleculeGraph rootMol = (MoleculeGraph)h.getParent();
            rootMol.removeNode(h);
        }
        mol.removeNode(h);
	}
	
	// actual hydrogenation methods

	private static void hydr2d(int atno, MoleculeGraph sel, MolAtom a, int hc, double bond, int[] neigh) {
		// branchAngles2d supplies a start angle and a step, and the i-th new atom lies at start +
		// i*step. With {0, π/2} and two atoms, the angles are π/2 and π, at the desired bond
		// length, keeping the parent's z.
		double[] rad = AtomBranchCoords.branchAngles2d(a, hc);
		for (int i = 1; i <= hc; i++) {
            double r = rad[0] + i * rad[1];
			double x = a.getX() + bond * Math.cos(r);
			double y = a.getY() + bond * Math.sin(r);
			double z = a.getZ();
			addH(a, new MolAtom(atno, x, y, z), sel);
		}
	}

    /**
     * Limits the total to four bonds; for example, 3 existing bonds and 2 requested give 1. With
     * one existing bond and one new atom, three positions are asked for and only the first is
     * used.
     */
    public static void hydr3d(int atno, MoleculeGraph sel, MolAtom a, int hc, double bond) {
		int orig = a.getEdgeCount();
		if (orig + hc > 4) {
			hc = 4 - orig;
		}
        if (hc < 1) {
            return;
        }
        DPoint3[] c;
        c = AtomBranchCoords.branchCoords3d(a, orig == 1 && hc == 1 ? 3 : hc, bond);
		for (int i = 0; i < hc; i++) {
			addH(a, new MolAtom(atno, c[i].x, c[i].y, c[i].z), sel);
		}
	}

	// signed triple product of the three neighbour vectors, using the
	// bond stereo as the third coordinate
	private static double rotation(
            MolAtom a, int[] neigh, double x0, double y0, double sign,
            MoleculeGraph sel) {
		double x1 = sel.getAtom(neigh[0]).getX() - x0;
		double y1 = sel.getAtom(neigh[0]).getY() - y0;
		double z1 = 0.;
		double x2 = sel.getAtom(neigh[1]).getX() - x0;
		double y2 = sel.getAtom(neigh[1]).getY() - y0;
		double z2 = 0.;
		double x3 = sel.getAtom(neigh[2]).getX() - x0;
		double y3 = sel.getAtom(neigh[2]).getY() - y0;
		double z3 = 0.;
        int stereo;
        stereo = a.getBond(0).getStereo1(a);
		// Each z term starts at -sign; a bond stereo of 8 adds 1 and 16 subtracts 1, so sign 0
		// with stereo 8 gives +1.
		double sign1 = -sign;
		if (stereo != 0) {
			if (stereo == 8) {
				sign1 += 1;
			} else if (stereo == 16) {
				sign1 -= 1;
			}
		}
        stereo = a.getBond(1).getStereo1(a);
		double sign2 = -sign;
		if (stereo != 0) {
			if (stereo == 8) {
				sign2 += 1;
			} else if (stereo == 16) {
				sign2 -= 1;
			}
		}
        stereo = a.getBond(2).getStereo1(a);
		double sign3 = -sign;
		if (stereo != 0) {
			if (stereo == 8) {
				sign3 += 1;
			} else if (stereo == 16) {
				sign3 -= 1;
			}
		}
		return (y1*sign2 - sign1*y2)*x3 + (sign1*x2 - x1*sign2)*y3 + (x1*y2 - y1*x2)*sign3;
	}
}
