/*
 * Provides a sketch mode that draws a new bond or rewrites an existing one, using the template
 * bond it holds. A press on a pointed bond copies or cycles that bond's type and stereo flags and
 * then saves history. A press anywhere else starts a two-atom fragment with begB. Drags update
 * that fragment with doB, and a release finishes it with endB or turns it into a branch. The
 * fields incType and wasDoubleBeforeClick carry state across repeated clicks on one bond, and
 * pointerMove clears both.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BondSM extends SketchMode implements StereoConstants{
	private static final long serialVersionUID = 6282033706405196916L;
	/**
	 * Template bond whose flags set what a click applies. It is transient, so writeObject and
	 * readObject store it by hand.
	 */
	transient private MolBond bond;
	transient private DPoint3 origin = new DPoint3(0,0,0);
	/**
	 * Set after a click while the tool's type is 1, so the next click on the same bond raises its
	 * order instead of resetting it.
	 */
	private boolean incType = false;
	private boolean wasDoubleBeforeClick = false;   // Use the value from setting before click, not the updated one, which is the side effect of the click

	public BondSM(MolEditor editor, int type){
		super(editor);
		bond = new MolBond(null, null, type);
	}
	public BondSM(MolEditor editor, MolBond bond){
		super(editor);
		this.bond = bond;
	}

	public int getType(){
		return bond.getType();
	}

	public void setType(int type){
		bond.setType(type);
	}

    @Override
	public boolean containedObjectEquals(final SketchMode sm) {
        // Compares the template bond by reference, so a clone holding a copied bond does not count
        // as equal.
        return sm != null && sm instanceof BondSM && ((BondSM) sm).bond == this.bond;
    }

	/**
	 * Copies the bond and origin but not the click-cycle flags, which start false in the clone.
	 */
	public Object clone(){
		MolBond newb = (MolBond)bond.clone();
		BondSM nm = new BondSM(getEditor(), newb);
		nm.origin = (DPoint3)origin.clone();
		return nm;
	}

	/**
	 * Builds a fresh molecule from the template flags each time, then places it at the stored
	 * origin.
	 */
	public Molecule getMol(){
		Molecule mol = createBondMol(bond.getFlags());
		mol.moveTo(origin);
		return mol;
	}

	public void moveTo(DPoint3 loc){
		origin = (DPoint3)loc.clone();
	}

	public static Molecule createBondMol(int bondFlags){
		// The two atoms sit 0.77 either side of zero on x, giving a bond of length 1.54 centred on
		// the origin.
		MolAtom a1 = new MolAtom(-0.77,0);
		MolAtom a2 = new MolAtom(0.77,0);
		return createBondMol(bondFlags, a1, a2);
	}

    public static Molecule createBondMol(final int bondFlags, final MolAtom a1, final MolAtom a2){
		MolBond b = new MolBond(a1,a2, bondFlags);
		Molecule m = new Molecule(null,b);
		m.add(a1); m.add(a2);
		return m;
	}

	@Override
    public boolean canPointToAtom(){
		return true;
	}

    @Override
	public boolean canPointToBond(){
		return true;
	}

    @Override
	public boolean canPointToSgroup(){
		return true;
	}

    @Override
	public void hilitJoins(MolJoin mj, MolPainter mp, MoleculeGraph cmol, MoleculeGraph moveatoms, double scale, Graphics g){
       mj.hilitJoins(mp, cmol, moveatoms, scale, g);
    }

    @Override
	public int buttonDown(boolean shift, int clicks){
		MolEditor mme = getEditor();
		if(mme.isMoveModePersistent()) return 0;

		int res = 0;
        boolean historize = false;

        Molecule mol = mme.getMol();
        // Called for its effect only, since the result is discarded.
        mme.getSelectionMolecule();
		mme.setMoveMode(0, false); //switch off Move mode anyway !

		MDocument curfrag = mme.getCurfrag();
		// An empty current fragment means no bond drag is in progress, so this press either edits
		// the pointed bond or starts a new one.
		if(curfrag.isEmpty()){
			synchronized(mol.getLock()){
                mme.edit0(14);
				PointedObject po = mme.getPointedObject();
				MolBond hitBond =
					po != null && po instanceof BondPO? ((BondPO)po).getBond() : null;
				if(hitBond != null){
                    historize = true;
					int myMode = bond.getFlags();
					int myBondType = myMode & 7;
					int myBondStereo = myMode & 0x1f8;
					int myStereoDir = myMode & 0x600;
					int myWedge = myMode & 0x100;
					int herMode = hitBond.getFlags();
					int herBondType = herMode & 7;
					int herBondStereo = herMode & 0x1f8;
					int herWedge =  herMode & 0x1f8;
					int herStereoDir = herMode & 0x600;
					int herUp = herMode & 0x100;

					// A nonzero stereo part in the tool's flags selects wedge handling, which
					// takes priority over the stereo-direction and plain-type branches.
					if(myBondStereo != 0){  //if wedge button pressed
						if(myWedge == 0){
							if(herBondType == myBondType && herBondStereo == myBondStereo && herWedge != 0){
								/* same bond type and same wedge direction, swap it: */
								hitBond.swap();
							} else {
								/* different bond type or wedge, set wedge */
                                hitBond.setType(myBondType);
								hitBond.setFlags(myMode, 248);
							}
						} else {    //odd/even drawing
							if(myBondType != 1){    //change odd/even of given type
								herMode = myMode & ~7 | myBondType;
							}
							if(herUp != 0){
								hitBond.setFlags(herMode &~ myWedge);
							} else {
								hitBond.setFlags(herMode | myWedge);
							}
						}
					} else if (myStereoDir != 0) {
						// same stereo direction clears it, otherwise the tool's direction is set
						hitBond.setFlags(herStereoDir == myStereoDir ? 0 : myStereoDir, 1536);
						if (myBondType != 1){
							hitBond.setType(myBondType);
						}
					} else {                                            //clear stereo mask  + change type
						// Cycling the order with a type-1 tool on a plain single bond: the first
						// click gives 2 and sets incType, and the next gives 3. A bond of type 3
						// falls outside the range and drops to the else branch, which resets it to
						// 1.
						if ( (incType || herBondType == myBondType) && (herBondType >= 1 && herBondType < 3) && herBondStereo == 0 ) {
							/* same bond type and clear mask: try increase bond type and clear wedge */
                            hitBond.setFlags(0, 504);
							// When the bond started as double, the first click set it to 1 and set
							// this flag. The second click then jumps from 1 to 3, so the sequence
							// runs 2, then 1, then 3.
							if(wasDoubleBeforeClick && herBondType == 1) {
                               // the bond was double before the first click: go on to triple
                               herBondType = 3;
							   wasDoubleBeforeClick = false;
							} else {
								herBondType++;
							}
							hitBond.setType(herBondType);
						} else {
                            if(myBondType == 1 && herBondType == 2 && !incType) {
                                 // I intend to switch 2->1 but it will be set to 3 soon !
                                 // ->remember 2 in this variable which is for 2->3 switch
                                 wasDoubleBeforeClick = true;
                            }
							// For tool types 1 and 6, the 0x100 bit is cleared, so no stereo bit
							// is carried over from the hit bond.
							if(myBondType == 1 || myBondType == 6){
								herUp = 0;
							}
							hitBond.setFlags(herUp, 504);
                            hitBond.setType(myBondType);
						}
					}
					if(myBondType == 1) incType = true;
                    mme.ungroupSgroupOf(hitBond);
					res = 2;
				} else {
					DPoint3 loc = mme.getPointerPos();
					MolAtom at1 = new MolAtom(0, loc.x, loc.y, loc.z);
					MolAtom at2 = new MolAtom(0, loc.x, loc.y, loc.z);
					MolAtom galapoint =
					po != null && po instanceof AtomPO?
							((AtomPO)po).getAtom() : null;
					// A new bond is started on empty space or on an atom that MolJoin allows to
					// bond. Otherwise the press does nothing.
					if(galapoint == null || MolJoin.canBeBound(galapoint)) {
                        mme.begB(at1,at2);
                    }
				}
			}
		} else {
            // A press while a fragment is active tries to finish it. Returning 2 reports that the
            // molecule changed.
            if(mme.endB()) res = 2;
		}
        if(historize) mme.historize();

		return res;
	}

    @Override
    public int buttonUp(int clicks, boolean shift){
		MolEditor mme = getEditor();
		MDocument curfrag = mme.getCurfrag();
		if(!curfrag.isEmpty()){ //means dragging active
			double dx;
			double dy;
            // The distance is measured in screen coordinates from the fragment's first atom to the
            // pointer, under the molecule lock.
            synchronized(mme.getMol().getLock()){
                MoleculeGraph cf = curfrag.getMainMoleculeGraph();
                MolBond b = cf.getBond(0);
                DPoint3 loc1 = b.getAtom1().getLocation();
                loc1 = mme.getScreenFromMolPos(loc1);
                DPoint3 loc = mme.getPointerPos();
                dx = loc.x - loc1.x;
                dy = loc.y - loc1.y;
            }
            // With a stick distance of 20, dst is 30.8. A drag then finishes the bond only when
            // dx²+dy² is above about 948.6. Because && binds tighter than ||, endB runs only when
            // nothing is pointed or that drag test passes.
            double dst = mme.getStickdst()*1.54;
			// finish the bond if nothing is pointed or it was dragged far enough
			if((mme.getPointedObject() == null || mme.isDragged()
				&& dx*dx+dy*dy > dst*dst) && mme.endB()) {
				mme.dragged = false;
				return 2;
			}
			PointedObject po = mme.getPointedObject();
			// A click on an atom without dragging branches from that atom instead of finishing the
			// bond.
			if(po != null && po instanceof AtomPO && !mme.isDragged()){
				mme.branch(((AtomPO)po).getAtom());
			}
		}

		mme.dragged = false;
		return 0;
	}

    @Override
    public boolean pointerMove(int clicks){
		MolEditor mme = getEditor();
		MDocument curfrag = mme.getCurfrag();
		// Any pointer move ends a click series, so the next click on a bond starts fresh.
		mme.pntAB(false);
		if(curfrag.getMainMoleculeGraph().isBond()) mme.doB();
		incType = false;
		wasDoubleBeforeClick = false;
		return true;
	}
    @Override
	public boolean pointerDrag(int clicks){
		MolEditor mme = getEditor();
		MoleculeGraph cf = mme.getCurfrag().getMainMoleculeGraph();
		// Only a fragment of exactly two atoms and one bond, as built by begB, is updated.
		if (cf.getAtomCount() != 2 || cf.getBondCount() != 1) {
			return false;
		}
		return mme.doB();
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// The leading byte is a format version, and readObject rejects any value above 0. The
		// click-cycle flags are not written, so they come back false.
		oos.writeByte(0);
		oos.writeObject(bond);
		oos.writeDouble(origin.x);
		oos.writeDouble(origin.y);
		oos.writeDouble(origin.z);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		byte version = ois.readByte();
		if(version > 0) throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
		bond = (MolBond)ois.readObject();
		double x = ois.readDouble();
		double y = ois.readDouble();
		double z = ois.readDouble();
		// Origin is rebuilt from three doubles, because the transient field keeps no serialized
		// value.
		origin = new DPoint3(x,y,z);
	}
}
