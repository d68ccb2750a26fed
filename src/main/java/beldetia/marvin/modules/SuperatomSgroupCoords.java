package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

/**
 * Lays out a superatom S-group when it is contracted to one atom or expanded back to its
 * substructure; the "setMol", "setSgroupGraph" and "setSgroupBonds" commands must come before
 * "contract" or "expand", since both read all three fields.
 */
public class SuperatomSgroupCoords implements CallbackIface{

    private MoleculeGraph molecule = null;  //the molecule in which we are working
    private MolBond[] sgroupBonds = null;   //the bonds linking this superatom to the rest of the molecule
    private MoleculeGraph sgroupGraph = null;   //the substructure corresponding to this superatom sgroup

    public Object callback(String cmd, Object info){
        if(cmd.equals("setMol")){
            molecule = (MoleculeGraph)info;
        }
        else if(cmd.equals("setSgroupGraph")){
            sgroupGraph = (MoleculeGraph)info;
        }
        else if(cmd.equals("setSgroupBonds")){
            sgroupBonds = (MolBond[])info;
        }
        else if(cmd.equals("contract")){
            contract(((SuperatomSgroup)info).getSuperAtom());
        }
        else if(cmd.equals("expand")){
            expand(((SuperatomSgroup)info).getSuperAtom());
        }
        return null;
    }

    private void contract(SgroupAtom sgroupAtom){

        if(sgroupBonds.length==1){  //place the superatom at the end of its only bond
            sgroupAtom.setLocation(sgroupAtom.getSgroup().getAttachAtoms()[0].getLocation());
        }
        else{
            //Place the superatom at the center of the attached atoms if there are at least two
            //or at the fragment center.
            if(sgroupBonds.length==0)   //no bonds to the rest of the molecule
                sgroupAtom.setLocation(sgroupGraph.calcCenter());
            else{
                SuperatomSgroup sgroup = sgroupAtom.getSgroup();
                double x=0,y=0,z=0;
                int n=sgroupBonds.length;
                MolAtom[] attachAtoms = sgroup.getAttachAtoms();
                // Assumes the attach atoms line up with sgroupBonds, at least n of them; averages
                // their positions, e.g. (0,0,0) and (2,0,0) give (1,0,0).
                for(int i=0;i<n;i++){
                    DPoint3 p = attachAtoms[i].getLocation();
                    x+=p.x;
                    y+=p.y;
                    z+=p.z;
                }
                sgroupAtom.setXYZ(x/n,y/n,z/n);
            }

            //Translate the parts of the molecule that are unconnected to each other.
            Vector unconnectedBonds = translateUnconnectedParts(sgroupAtom);

            //Pair the bonds that lead into the same fragment and move that
            //  fragment to a good position next to the superatom.
            int[] fragIds = molecule.getFragIds();
            // Walks backwards so removing the pair at i and jIx (jIx < i) leaves the indices still
            // to be visited valid; i-- skips the slot that the second removal shifted down.
            for(int i=unconnectedBonds.size()-1;i>=0;i--){
                MolBond bi = (MolBond)unconnectedBonds.elementAt(i);
                CNode li = bi.getOtherNode(sgroupAtom);
                int fragIdi = fragIds[molecule.indexOf(li)];
                MolBond bj = null;
                int j = 1;
                int jIx = -1;
                for(int k=i-1;k>=0;k--){
                    MolBond bk = (MolBond)unconnectedBonds.elementAt(k);
                    CNode lk = bk.getOtherNode(sgroupAtom);
                    int fragIdk = fragIds[molecule.indexOf(lk)];
                    if(fragIdi==fragIdk){
                        bj=bk;
                        jIx=k;
                        j++;
                    }
                }
                // Only a fragment reached by exactly two bonds is repositioned; fragments reached
                // by three or more bonds are left where they are.
                if(j==2){ //contract the two bonds
                    contract2ConnectedAtoms(sgroupAtom,bi,bj);
                    unconnectedBonds.removeElementAt(i);
                    unconnectedBonds.removeElementAt(jIx);
                    i--;
                }
            }
        }
    }

    /**
     * Collects the bonds whose outside atoms share a fragment with another bond's outside atom;
     * every other bond leads into its own fragment, which is shifted so its outer atom ends up
     * 1.54 from the superatom. Returns the shared-fragment bonds.
     */
    private Vector translateUnconnectedParts(SgroupAtom sgroupAtom){
        int[] fragIds = molecule.getFragIds();

        Vector unconnectedBonds = new Vector();

        for(int i=0;i<sgroupBonds.length;i++){
            MolBond bi = sgroupBonds[i];
            CNode li = bi.getOtherNode(getAtomInSgroup(bi,sgroupAtom));
            int fragIdi = fragIds[molecule.indexOf(li)];
            for(int j=i+1;j<sgroupBonds.length;j++){
                MolBond bj = sgroupBonds[j];
                CNode lj = bj.getOtherNode(getAtomInSgroup(bj,sgroupAtom));
                int fragIdj = fragIds[molecule.indexOf(lj)];
                if(fragIdi==fragIdj){
                    if(!unconnectedBonds.contains(bi))
                        unconnectedBonds.addElement(bi);
                    if(!unconnectedBonds.contains(bj))
                        unconnectedBonds.addElement(bj);
                }
            }
        }

        // Skips the shifting when every bond leads into a shared fragment; with no bonds the sizes
        // are equal, so sgroupBonds[0] is never read.
        if(unconnectedBonds.size()!=sgroupBonds.length){

            //Move each fragment that is attached by a single bond so that the
            //  bond gets the length 1.54 measured from the superatom position.
            DPoint3 sgroupPos = sgroupAtom.getLocation();
            MolAtom li = getAtomInSgroup(sgroupBonds[0],sgroupAtom);
            MolAtom lj = (MolAtom)sgroupBonds[0].getOtherNode(li);
            molecule.indexOf(lj);
            lj.getLocation();
            CTransform3D t = new CTransform3D();
            for(int i = 0;i<sgroupBonds.length;i++){
                MolBond bi = sgroupBonds[i];
                if(!unconnectedBonds.contains(bi)){
                    li = getAtomInSgroup(bi,sgroupAtom);
                    lj = (MolAtom)bi.getOtherNode(li);
                    molecule.indexOf(lj);
                    DPoint3 p1 = li.getLocation();
                    DPoint3 p2 = lj.getLocation();
                    SelectionMolecule member = new SelectionMolecule();
                    molecule.findFrag(molecule.indexOf(lj),member);
                    double dx = p2.x-sgroupPos.x;
                    double dy = p2.y-sgroupPos.y;
                    double dz = p2.z-sgroupPos.z;
                    double d = Math.sqrt(dx*dx+dy*dy+dz*dz);
                    double desiredLength = 1.54;
                    // Scale factor for the superatom-to-outer-atom vector: at d = 0.77 the vector
                    // is doubled to 1.54. d = 0 gives an infinite factor.
                    double lengthenBy = desiredLength/d-1;
                    // Also carries the fragment by p1 - sgroupPos, the offset of the inside atom
                    // from the superatom, so the bond is measured from where the inside atom will
                    // sit.
                    t.setTranslation((p1.x-sgroupPos.x)+lengthenBy*(p2.x-sgroupPos.x),(p1.y-sgroupPos.y)+lengthenBy*(p2.y-sgroupPos.y),(p1.z-sgroupPos.z)+lengthenBy*(p2.z-sgroupPos.z));
                    member.transform(t);
                }
            }
        }

        return unconnectedBonds;
    }

    /**
     * Tries four positions for the fragment reached by two bonds and keeps the one with the lowest
     * calcBadness; the fragment is moved once, at the end.
     */
    private void contract2ConnectedAtoms(SgroupAtom sgroupAtom, MolBond bond1, MolBond bond2){

        MolAtom[] sgroupAttachAtoms = sgroupAtom.getSgroup().getAttachAtoms();
        MolAtom sgroupAttachAtom1 = sgroupAttachAtoms[sgroupAtom.indexOf(bond1)];
        MolAtom sgroupAttachAtom2 = sgroupAttachAtoms[sgroupAtom.indexOf(bond2)];

        MolAtom atom1 = bond1.getOtherAtom(sgroupAtom);
        MolAtom atom2 = bond2.getOtherAtom(sgroupAtom);

        //we will move this sub-molecule
        SelectionMolecule subMolecule = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(atom1),subMolecule);

        DPoint3 p1 = sgroupAttachAtom1.getLocation();
        DPoint3 p2 = sgroupAttachAtom2.getLocation();
        DPoint3 sgroupPos = sgroupAtom.getLocation();

        //1) move superatom to the average of the two attach atoms
        DPoint3 midPos = new DPoint3((p1.x+p2.x)/2,(p1.y+p2.y)/2,(p1.z+p2.z)/2);
        DPoint3 delta = minus(sgroupPos,midPos);
        double bestBadness = tryNewPosition(delta,subMolecule,sgroupAtom);
        DPoint3 bestPos = midPos;

        //2) move superatom to the average of the connected atoms
        atom1.getLocation(p1);
        atom2.getLocation(p2);

        double dx=p2.x-p1.x;
        double dy=p2.y-p1.y;
        double dz=p2.z-p1.z;
        double d = Math.sqrt(dx*dx+dy*dy+dz*dz);  //the length of the connecting edge between atom1 and atom2

        DPoint3 midPos1 = new DPoint3((p1.x+p2.x)/2,(p1.y+p2.y)/2,(p1.z+p2.z)/2);
        delta = minus(sgroupPos,midPos1);
        double badness = tryNewPosition(delta,subMolecule,sgroupAtom);
        if(badness<bestBadness){
            bestBadness = badness;
            bestPos = midPos1;
        }

        //try these two new positions which have the superatom position at a distance of 1.54 from
        //  both connected atoms

        //unit vector perpendicular to the connecting atoms in the xy plane
        double dxy = Math.sqrt(dx*dx+dy*dy);
        // The perpendicular to atom1-atom2 in the xy plane; if the two atoms share x and y, dxy is
        // 0 and these become NaN.
        double sin=-dy/dxy;
        double cos=dx/dxy;
        // Apex of an isosceles triangle with legs 1.54: the height is sqrt(1.54² - (d/2)²), e.g. d
        // = 2.0 gives about 1.18. Only possible while d/2 < 1.54.
        if(d/2<1.54&&dxy>0){
            d = Math.sqrt(1.54*1.54-d*d/4);

            //1) put it on the left side
            DPoint3 toPos = new DPoint3(midPos1.x+sin*d,midPos1.y+cos*d,midPos1.z);
            delta = minus(sgroupPos,toPos);
            badness = tryNewPosition(delta,subMolecule,sgroupAtom);
            if(badness<bestBadness){
                bestBadness = badness;
                bestPos = toPos;
            }

            //2) put it on the right side
            toPos = new DPoint3(midPos1.x-sin*d,midPos1.y-cos*d,midPos1.z);
            delta = minus(sgroupPos,toPos);
            badness = tryNewPosition(delta,subMolecule,sgroupAtom);
            if(badness<bestBadness){
                bestBadness = badness;
                bestPos = toPos;
            }
        }

        //Move the fragment to the best position.
        CTransform3D t = new CTransform3D();
        t.setTranslation((sgroupPos.x-bestPos.x),(sgroupPos.y-bestPos.y),(sgroupPos.z-bestPos.z));
        subMolecule.transform(t);
    }

    /**
     * Moves the fragment by delta, scores the result and moves it back, so the molecule is left as
     * it was found.
     */
    private double tryNewPosition(DPoint3 delta, SelectionMolecule subMolecule, SgroupAtom sgroupAtom){
        CTransform3D t = new CTransform3D();
        //move in the new location
        t.setTranslation(delta.x,delta.y,delta.z);
        subMolecule.transform(t);

        //Evaluate the badness of this new position.
        double badness = calcBadness(sgroupAtom);

        //Move it back.
        t.setTranslation(-delta.x,-delta.y,-delta.z);
        subMolecule.transform(t);

        return badness;
    }

    /**
     * With a single bond the substructure is snapped onto the superatom and turned so the bond
     * points into the widest free angle; otherwise it is centred on the superatom.
     */
    private void expand(SgroupAtom sgroupAtom){

        if(sgroupBonds.length==1){
            MolAtom li = getAtomInSgroup(sgroupBonds[0],sgroupAtom);

            //1. translate the fragment so that the moved li snaps to the position of the superatom
            DPoint3 atom1Pos = li.getLocation();
            DPoint3 atom2Pos = sgroupAtom.getLocation();
            CTransform3D t = new CTransform3D();
            t.setTranslation((atom2Pos.x-atom1Pos.x),(atom2Pos.y-atom1Pos.y),(atom2Pos.z-atom1Pos.z));
            sgroupGraph.transform(t);
            // Updates the local copy to the snapped place, so it can serve as the rotation centre
            // without reading the location again.
            atom1Pos.x=atom2Pos.x;
            atom1Pos.y=atom2Pos.y;
            atom1Pos.z=atom2Pos.z;

            //2. rotate around li so that the bond is most likely free
            MolAtom lj = (MolAtom)sgroupBonds[0].getOtherNode(li);
            double lijAngle = atom1Pos.angle2D(lj.getX(),lj.getY());
            double[] regionOffTaken = MolPainter.getLargestBondAngle2D(li);
            double lijdesiredAngle = regionOffTaken[0]+(regionOffTaken[1]/2);
            // A lone bond leaves no real gap to bisect, so the angle is pushed a further 60
            // degrees.
            if(li.getBondCount()==1)
                lijdesiredAngle+=Math.PI/3;
            t.setIdentity();
            t.setRotation(0,0,1,(lijAngle-lijdesiredAngle));
            t.setRotationCenter(atom1Pos);
            sgroupGraph.transform(t);
        }
        else{
            //translate the fragment to the new superatom position
            DPoint3 center = sgroupGraph.calcCenter();
            DPoint3 atomPos = sgroupAtom.getLocation();
            double dx=atomPos.x-center.x;
            double dy=atomPos.y-center.y;
            double dz=atomPos.z-center.z;
            CTransform3D t = new CTransform3D();
            t.setTranslation(dx,dy,dz);
            sgroupGraph.transform(t);

            // With two links, turns the substructure so the line between its two inside atoms runs
            // parallel to the line between the outside neighbours.
            if ( sgroupBonds.length == 2 ){
                MolAtom li = getAtomInSgroup(sgroupBonds[0],sgroupAtom);
                MolAtom lj = getAtomInSgroup(sgroupBonds[1],sgroupAtom);
                MolAtom ni = (MolAtom)sgroupBonds[0].getOtherNode(li);
                MolAtom nj = (MolAtom)sgroupBonds[1].getOtherNode(lj);

                DPoint3 liPos = li.getLocation();

                double ninj = ni.getLocation().angle2D(nj.getX(),nj.getY());
                double lilj = liPos.angle2D(lj.getX(),lj.getY());
                t.setIdentity();
                t.setRotation(0,0,1,(ninj-lilj));
                t.setRotationCenter(atomPos);
                sgroupGraph.transform(t);
            }

            //Move the fragments attached by a single bond next to the superatom.
            Vector unconnectedBonds = translateUnconnectedParts(sgroupAtom);


            //Group the unconnected pieces together into pairs and move
            //  them in a nice fashion.
            int[] fragIds = molecule.getFragIds();
            for(int i=unconnectedBonds.size()-1;i>=0;i--){
                MolBond bi = (MolBond)unconnectedBonds.elementAt(i);
                MolAtom ai1 = bi.getAtom1();
                MolAtom ai2 = bi.getAtom2();
                // Puts the inside atom in ai1 and the outside one in ai2, whichever end of the
                // bond each is.
                if(sgroupGraph.contains(ai2)){
                    MolAtom tmp = ai2;
                    ai2=ai1;
                    ai1=tmp;
                }
                int fragId = fragIds[molecule.indexOf(ai2)];
                MolAtom ai3 = null;
                MolBond bj = null;
                int j = 1;  //number of bonds leading into the same fragment as bi
                int jIx = -1;   //where is bj in unconnectedBonds vector
                for(int k=i-1;k>=0;k--){
                    MolBond bk = (MolBond)unconnectedBonds.elementAt(k);
                    MolAtom ak1 = bk.getAtom1();
                    MolAtom ak2 = bk.getAtom2();
                    if(sgroupGraph.contains(ak2)){
                        MolAtom tmp = ak2;
                        ak2=ak1;
                        ak1=tmp;
                    }
                    int fragIdj = fragIds[molecule.indexOf(ak2)];
                    if(fragId==fragIdj){
                        bj=bk;
                        jIx=k;
                        j++;
                        ai3 = ak1;
                    }
                }
                if(j==2){ //expand the two bonds
                    expand2ConnectedAtoms(ai1,bi,ai3,bj);
                    unconnectedBonds.removeElementAt(i);
                    unconnectedBonds.removeElementAt(jIx);
                    i--;
                }
            }
        }
    }


    /**
     * Solves in the xy plane for a shift of the fragment holding btmAtom1 that gives both bonds
     * their desired length (the intersection of two circles), then keeps whichever of no shift or
     * the two solutions scores lowest.
     */
    private void expand2ConnectedAtoms(MolAtom atom1, MolBond bond1, MolAtom atom2, MolBond bond2){

        //Translate the fragment attached by the two bonds in the xy plane so that
        //  both bonds get their desired length.

        MolAtom btmAtom1 = bond1.getOtherAtom(atom1);
        MolAtom btmAtom2 = bond2.getOtherAtom(atom2);

        DPoint3 atom1Pos = atom1.getLocation();
        DPoint3 atom2Pos = atom2.getLocation();
        DPoint3 btmAtom1Pos = btmAtom1.getLocation();
        DPoint3 btmAtom2Pos = btmAtom2.getLocation();

        double dx1 = btmAtom1Pos.x - atom1Pos.x;
        double dy1 = btmAtom1Pos.y - atom1Pos.y;
        double dz1 = btmAtom1Pos.z - atom1Pos.z;
        double dx2 = btmAtom2Pos.x - atom2Pos.x;
        double dy2 = btmAtom2Pos.y - atom2Pos.y;
        double dz2 = btmAtom2Pos.z - atom2Pos.z;
        double l12 = dx1*dx1+dy1*dy1+dz1*dz1;
        double l22 = dx2*dx2+dy2*dy2+dz2*dz2;
        double desiredLength1 = molecule.getDesiredLength(bond1);
        double desiredLength2 = molecule.getDesiredLength(bond2);
        double A = desiredLength1*desiredLength1-desiredLength2*desiredLength2-l12+l22;
        double B = 2*(dx1-dx2);
        double C = 2*(dy1-dy2);
        double a = C*C*(desiredLength1*desiredLength1-l12)-A*A-2*C*A*dy1;
        double b = (2*(A*B-C*C*dx1+B*C*dy1));
        double c = -B*B-C*C;
        double discr = b*b-4*a*c;
        double eps = 2.3716e-12;

        SelectionMolecule subMolecule = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(btmAtom1),subMolecule);

        //badness of leaving the fragment where it is
        DPoint3 delta = new DPoint3(0,0,0);
        double bestBadness = tryNewPosition(delta,subMolecule,null);
        DPoint3 bestDelta = delta;

        //find the two translations where both bonds have their desired length
        if(discr>=eps*eps*eps&&Math.abs(c)>eps){
            discr = Math.sqrt(discr);
            double x1,x2;
            x1 = (-b-discr)/(2*c);
            delta = new DPoint3(x1,(A-B*x1)/C,0);
            double badness = tryNewPosition(delta,subMolecule,null);
            if(badness<bestBadness){
                bestBadness = badness;
                bestDelta = delta;
            }
            x2 = (-b+discr)/(2*c);
            delta = new DPoint3(x2,(A-B*x2)/C,0);
            badness = tryNewPosition(delta,subMolecule,null);
            if(badness<bestBadness){
                bestBadness = badness;
                bestDelta = delta;
            }
            //move in the best position
            CTransform3D t = new CTransform3D();
            t.setTranslation(bestDelta.x,bestDelta.y,bestDelta.z);
            subMolecule.transform(t);
        }
    }

    /**
     * Simple energy function: bonded atom pairs are penalized for deviating
     * from the desired bond length, non-bonded pairs for being close to each other.
     */
    private double calcBadness(SgroupAtom sgroupAtom){

        DPoint3 atom1Pos = new DPoint3();
        DPoint3 atom2Pos = new DPoint3();
        double cost = 0;

        Vector atoms = new Vector();
        for(int i=0;i<molecule.getAtomCount();i++)
            atoms.addElement(molecule.getAtom(i));

        if(sgroupAtom!=null&&!atoms.contains(sgroupAtom))
            atoms.addElement(sgroupAtom);

        for(int i=0;i<atoms.size();i++){
            MolAtom atomi = (MolAtom)atoms.elementAt(i);
            atomi.getLocation(atom1Pos);
            for(int j=i+1;j<atoms.size();j++){
                MolAtom atomj = (MolAtom)atoms.elementAt(j);
                atomj.getLocation(atom2Pos);
                double dx = atom2Pos.x-atom1Pos.x;
                double dy = atom2Pos.y-atom1Pos.y;
                double dz = atom2Pos.z-atom1Pos.z;
                double dst = dx*dx+dy*dy+dz*dz;
                MolBond bond = null;
                for(int b=0;b<atomi.getEdgeCount()&&bond==null;b++){
                    CEdge bi = atomi.getEdge(b);
                    if(bi.getNode1()==atomj||bi.getNode2()==atomj)
                        bond = (MolBond)bi;
                }
                // Bonds to the superatom need not be among the atom's edges, so sgroupBonds is
                // searched as well.
                for(int b=0;b<sgroupBonds.length&&bond==null;b++){
                    MolBond bi = sgroupBonds[b];
                    CNode n1 = bi.getNode1();
                    CNode n2 = bi.getNode2();
                    if((n1==atomi&&n2==atomj)||(n1==atomj&&n2==atomi))
                        bond = bi;
                }
                if(bond!=null){
                    double dlen = molecule.getDesiredLength(bond);
                    dlen *= dlen;
                    if(dst<dlen)
                        cost += 1-dst/dlen;
                    else
                        cost += 1-dlen/dst;
                }
                else{
                    double dlen = 1.54*1.54;
                    // A non-bonded pair closer than 1.54 costs between 1 and 2, so it always costs
                    // more than any farther pair, which costs below 1.
                    if(dst<dlen)
                        cost += 2-dst/dlen;
                    else
                        cost += dlen/dst;
                }
            }
        }
        return cost;
    }

    /**
     * Return the atom in the sgroup graph.
     */
    private MolAtom getAtomInSgroup(MolBond bond,SgroupAtom sgroupAtom){
        MolAtom li = bond.getAtom1();
        MolAtom lj = bond.getAtom2();
        if(li==sgroupAtom||lj==sgroupAtom)
            return sgroupAtom;
        else if(sgroupGraph.contains(li))
            return li;
        else if(sgroupGraph.contains(lj))
            return lj;
        // Null when neither end is the superatom or in the substructure; callers use the result
        // without checking.
        return null;
    }

    private static DPoint3 minus(DPoint3 p1, DPoint3 p2){
        return new DPoint3(p1.x-p2.x,p1.y-p2.y,p1.z-p2.z);
    }

}
