package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import java.io.Serializable;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface 
{
    /**
     * The minimum metric distance a non-wish fragment atom may have from the center before it
     * counts as too close.
     */
    static double OPT_CP_MINMET = 2.0;

    public static class FragmentAtomFuseItem
    {
	int storeID = -1;
	int confNo  = -1;
	int dim = 0;

	double d2res = 0.0;

	void doNewDPlacement(FragmentAtomFuseStore S, WishList WL, debugPrintout dP){
	    dP.printBC("Try new Dim placement");
	    FragmentAtomFuseItem fitem = this;

	    dP.printBC("<CENTER><B>Proximity check</B></CENTER>");

	    BitSet mismatches = 
		new BitSet(S.fragmentAtomList.length );
    
	    BitSet proximities = 
		new BitSet(S.fragmentAtomList.length );
    
	    double diffs[] =  
		new double[S.fragmentAtomList.length ];

	    // A null reference coordinate makes the check use fitem's own coordinate. Debug output is
	    // passed on only when printing is enabled.
	    int px = S.proximityCheck( fitem, null, fitem.d2res,
				       WL, null,
				       proximities, mismatches,
				       diffs, dP.willPrint?dP:null);

	    if(dP != null && dP.willPrint){
		dP.incLevel("Proximity check: " + px );

		dP.print("<TABLE border=1>");
		dP.print("<TR><TD><B>FragAtom</B></TD><TD><B>Atom</B></TD><TD>"+
			 "<B>Mismatch</B></TD><TD><B>Proximity</B></TD><TD>"+
			 "<B>Metrid corr.</B></TD></TR>");
		for(int i=0; i<S.fragmentAtomList.length; i++){
		    dP.println("<TR><TD>"+i+"</TD><TD>"+S.fragmentAtomList[i]+"</TD><TD>"+
			       mismatches.get(i) + "</TD><TD>"+proximities.get(i)+"</TD><TD>"+diffs[i]);
		}
		dP.print("</TABLE>");

		dP.decLevel();
	    }

	    multiDim MD = new multiDim(S.fragmentAtomList.length, 2);

	    double[] cR = new double[2];

	    // Zero means every wish is met and no atom is too close, so one parameter is enough. Any
	    // set bit switches to the two-parameter placement.
	    if( px == 0 ){	
		FragmentAtomFuseStore.mPlace1D(fitem.d2res, S.fragmentAtomList.length,
			   diffs, MD, cR);
	
		if(dP != null && dP.willPrint){
		    dP.incLevel("Invoked 1D placement");
		    dP.println("<CENTER><B>Place parameters:</B></CENTER>");
		    dP.println("d2res="+fitem.d2res);

		    dP.println("<CENTER><B>Place results:</B></CENTER>");
		    dP.println("New atom coordinates:");
		    dP.printVector( cR );
		    dP.println("New coordinates to concatenate:");
		    MD.printDebug(dP);
		    dP.decLevel();
		}

		// Only the 1D path passes dim == 2 to finalizeAtom; the 2D path below always passes false.
		FragmentAtomFinalItem fini = S.finalizeAtom(fitem.storeID, MD, cR, fitem.dim == 2 );

		if( dP!= null && dP.willPrint ){
		    dP.incLevel("Final item:");
		    fini.printout( dP );
		    dP.decLevel();
		    dP.println("Atom placement done.");
		}
	  
	    }else{
		// 2D+ placement
		dP.incLevel("Invoke 2D placement");
		FragmentAtomFuseStore.mPlace2D(fitem.d2res, S.fragmentAtomList.length,
			   diffs, MD, cR);

		dP.println("<CENTER><B>Place parameters:</B></CENTER>");
		dP.println("d2res="+fitem.d2res);
		dP.println("<CENTER><B>Place results:</B></CENTER>");
		dP.println("New atom coordinates:");
		dP.printVector( cR );
		dP.println("New coordinates to concatenate:");
		MD.printDebug(dP);
	    
		dP.println("<CENTER><B>Check concatenated coordinates</B></CENTER>");
		dP.println("M<sub>res</sub> placed: " + debugPrintout.formatNumber(MD.metrid( cR )));
	    
		dP.Tstart();
		dP.Trow();
		dP.TprintBC("Atom");
		dP.TprintBC("New dM");
		dP.TprintBC("Desired");
		dP.TprintBC("diff");
		for(int i=0; i<MD.n; i++){
		    dP.Trow();
		    // Compares the metric of the placed atom's offset from each concatenated row with the
		    // desired value from the proximity check.
		    double v = MD.metrid( V.minus( cR, MD.getV(i) ) );
		    dP.Tprint(""+i);
		    dP.Tprint(""+debugPrintout.formatNumber(v));
		    dP.Tprint(""+debugPrintout.formatNumber(diffs[i]));
		    dP.Tprint(""+debugPrintout.formatNumber(v-diffs[i]));
		}
		dP.Tstop();
		dP.decLevel();

		FragmentAtomFinalItem fini = 
		    S.finalizeAtom(fitem.storeID, MD, cR, false);
	    
		if( dP!= null && dP.willPrint ){
		    dP.incLevel("Final item:");
		    fini.printout( dP );
		    dP.decLevel();
		}

	    }
	}

	public static class RICTdescList {
	    RICTdescItem it[] = null;
	    int valids = 0;

	    void printout( debugPrintout dP ){
		dP.Tstart();
		RICTdescItem.printoutHeaderRow(dP);
		for(int i=0; i<valids; i++){
		    it[i].printoutRow(i,dP);
		}
		dP.Tstop();
	    }

	    RICTdescList( FragmentAtomFuseStore S ){
		int i;

		// The first pass counts the items that are not ready, to size the array. valids is then
		// reset and reused as the fill index in the second pass.
		for(i=0; i<S.getSize(); i++)
		    if( !S.get(i).getReady() ) valids++;

		it = new RICTdescItem[valids];

		valids = 0;

		for(i=0; i<S.getSize(); i++){
		    FragmentAtomFuseItem fi = S.get(i);
		    if( !fi.getReady() )
			it[valids++] = new RICTdescItem(i, fi);
		}
	    }

	    void fillRMSDs( FragmentAtomFuseStore S,
			    WishList WL,
			    FragmentStore FS ){
		int i;
		for(i=0; i<valids; i++){ 
		    double[] dr = new double[2];
		    S.get(it[i].a).calcRMSDs( WL, FS, dr);
		    it[i].RMSD0 = dr[0];
		    it[i].RMSD1 = dr[1];
		}
		for(i=0; i<valids; i++){
		    it[i].RMSD0p = 0;
		    it[i].RMSD1p = 0;
		    for(int j=0; j<valids; j++){
			if( i == j ) continue;
			// Each rank counts the other items whose RMSD is less than or equal to this one's, so
			// ties raise both ranks. For RMSD0 values 1.0, 2.0, 2.0 the ranks are 0, 2, 2.
			if( it[j].RMSD0 <= it[i].RMSD0 ) it[i].RMSD0p++;
			if( it[j].RMSD1 <= it[i].RMSD1 ) it[i].RMSD1p++;
		    }
		}
	    }

	    void sortByRMSD(){
		if( valids > 1 ){
		    // Sorts ascending by RMSD0, with ties broken by RMSD1. The comparator and swap act on
		    // 'it' directly, so only the first 'valids' entries are ordered.
		    Optimization.quickSort(0, valids-1, new Optimization.Sortable(){
			public boolean isGreater( int i, int j) {
			    return
				it[i].RMSD0 > it[j].RMSD0
				||
				( it[i].RMSD0 == it[j].RMSD0
				  &&
				  it[i].RMSD1 > it[j].RMSD1);
			}
			public void swap( int i, int j){
			    RICTdescItem ii = it[i];
			    it[i] = it[j];
			    it[j] = ii;
			}
		    });
		}
	    }

	    /**
	     * Relies on sortByRMSD having run first, so it[0] holds the lowest RMSD0. Keeps only the
	     * leading items within 1.0 of that best value.
	     */
	    void clipByRMSD(){
		if( valids > 1 ){
		    // Example: RMSD0 values 0.5, 1.2, 1.6 give fe = 1.5, so valids becomes 2. The negated
		    // test also stops at a NaN.
		    double fe = it[0].RMSD0 + 1.0;
		    int i;
		    for(i=0; i<valids; i++){
			if( !(it[i].RMSD0 < fe) ) break;
		    }
		    valids = i;
		}
	    }
	}

	public static class RICTdescItem implements Serializable {
	    int a=-1;
	    int tc=-1;
	    public double RMSD0=-1;
	    public double RMSD1=-1;
	    int RMSD0p=-1;
	    int RMSD1p=-1;
	    public int steps = -1;

	    static void printoutHeaderRow(debugPrintout dP){
		dP.Trow();
		dP.TprintBC("#"); 
		dP.TprintBC("atom");
		dP.TprintBC("conf");
		dP.TprintBC("RMSD0"); 
		dP.TprintBC("RMSD1"); 
		dP.TprintBC("RMSD0pos"); 
		dP.TprintBC("RMSD1pos"); 
		dP.TprintBC("RICT steps");
	    }
	
	    void printoutRow(int no, debugPrintout dP){
		dP.Trow();
		dP.TprintBC(""+no);
		dP.Tprint(""+a);
		dP.Tprint(""+tc);
		dP.Tprint(""+debugPrintout.formatNumber(RMSD0));
		dP.Tprint(""+debugPrintout.formatNumber(RMSD1));
		dP.Tprint(""+RMSD0p);
		dP.Tprint(""+RMSD1p);
		dP.Tprint(""+steps);
	    }

	    RICTdescItem( int a, FragmentAtomFuseItem fi){
		this.a = a;
		tc = fi.confNo;
	    }
	}
    }

    public static class FragmentAtomFuseStore {
	FragmentStore frags = null;
	FuseCommandSequence seq = null;
	WishList wl = null;
	int[] fragmentAtomList = null;
	int[] atomToFragmentA = null;
	int[] finalCoordArrayAtoms = null;
	int conformers = 0;
	int atomNo;
	int fragNo;

	int maxVariants = 0;

	/*
	  Every fragment conformer is represented in the 'nodes' list
	  (see initStore()).
	*/

	myList nodes = null;
	myList finals = null;

	public double getDistanceM( WishListItem w, int choice, FragmentAtomFuseItem fi ){
	    return w.getDistanceM( choice, frags.coords[fi.confNo], null, frags.seq.mol,
				   frags.getMetric( fi.confNo, w.getTargetAtom() ), atomToFragmentA );
	}

	public double[] getFragmentMetric( FragmentAtomFuseItem fi ){
	    return frags.getMetric( fi.confNo, fragmentAtomList[0]);
	}

	public double[] getAtomCoord( int A, FragmentAtomFuseItem fi ){
	    // Returns null for atoms outside the fragment. Otherwise the length is the stored
	    // dimension of that atom in this conformer.
	    if( atomToFragmentA[A] < 0 ) return null;

	    double[] cco = new double[0 + frags.dims[fi.confNo][A]];
	    for(int d=0; d<frags.dims[fi.confNo][A]; d++)
		cco[d] = frags.coords[fi.confNo].getV(A,d);

	    return cco;
	}

	/*
	  Proximity check for a coordinate set described by the reference
	  coordinate (center) and the processed wishes of the item.

	  Every fragment atom not involved in a processed wish has its
	  metrical distance from the center (plus d2res) compared to
	  OPT_CP_MINMET.

	  Return value is a bitwise 'OR' combination of:
	  1 - an atom is too close, 2 - a wish is not met, 4 - severe overlap.

	  The 'mc' results vector receives the metric corrections.
	*/

	int proximityCheck( FragmentAtomFuseItem op, 
			   double[] refCoord, /* the main atom coordinate */
			   double d2res, /* the interpolation parameter */
			   WishList WL,
			   BitSet setWFA,
			   BitSet bProx /* atom array only */,
			   BitSet bMism /* atom array only */,
			   double[] mc,
			   debugPrintout dP ){

	    if( dP != null ){
		dP.incLevel("Proximity check invoked");
		dP.printBC("Proximity check");
	    }

	    // With no reference coordinate given, the item's own coordinate is the center.
	    if( refCoord == null ) refCoord = op.coord;

	    if( bProx != null )
		for(int i=0; i<fragmentAtomList.length; i++)
		    bProx.clear(i);

	    if( bMism != null )
		for(int i=0; i<fragmentAtomList.length; i++)
		    bMism.clear(i);

	    if( mc != null){
		if( mc.length < fragmentAtomList.length ) 
		    System.err.println("CONSISTENCY: mc vector too sort.");
		for(int i=0; i<fragmentAtomList.length; i++)
		    mc[i] = 0.0;
	    }

	    int res = 0;

	    if( setWFA == null ){
		setWFA = new BitSet(fragmentAtomList.length);
	    }else{
		for(int i=0; i<fragmentAtomList.length; i++)
		    setWFA.clear(i);
	    }

	    if( dP != null ) dP.printBC("Fill and check metrid set pattern");

	    int WLitems = op.getProcessedWishes();

	    for(int k=0; k<WLitems; k++){
		WishListItem w;
	  
		int WNo = op.getProcessedWish(k);

		if( WNo < 0 ) System.err.println("CONSISTENCY: WN<0 in proximity check.");

		w = WL.getWish( WNo );
	  
		if( w == null ) System.err.println("CONSISTENCY: w == null in proximity check.");
      
		int A = w.getTargetAtom();

		if( A < 0 || A >= atomToFragmentA.length )
		    System.err.println("CONSISTENCY: target atom out of range.");  

		int t = atomToFragmentA[A];

		if( t < 0 ) System.err.println("CONSISTENCY: target atom is not in the fragment!");

		// Marks the fragment atom as wish-bound, which excludes it from the proximity loop below.
		// A caller-supplied setWFA is cleared first and returns this pattern.
		setWFA.set( t );
		double Mreq = getDistanceM( w, op.getChoice(k), op );

		double mpr = d2res + V.dotUsingMetric( V.minus( getAtomCoord( A, op ),
							 refCoord),
					       op.base.getM() );

		if( mc!= null ) mc[t] = Mreq - mpr;

		// A wish counts as met when required and present metric agree within 0.0001. mc then holds
		// the signed difference Mreq - mpr for that fragment atom.
		if( Math.abs(Mreq - mpr) > 0.0001 ){
		    // wish mismatch
		    res |= 2;
		    if( bMism != null ) bMism.set(t);
		}

		if( dP != null ){
		    dP.Tstart();
		    dP.Trow(); dP.TprintBC( 3, "Processed wish:" );
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("#");
		    dP.Tprint(""+k);
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("Target atom");
		    dP.Tprint(""+A);
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("Fragment atom");
		    dP.Tprint(""+t);
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("Mreq");
		    dP.Tprint(""+Mreq);
		    dP.Trow(); dP.Tprint(""); dP.TprintBC("Mpres");
		    dP.Tprint(""+mpr);
		    dP.Tstop();
		    dP.println("");
		}
	    }


	    if( dP != null ){
		dP.printBC("Check proximity");
	    }

	    for(int i=0; i<fragmentAtomList.length; i++){
		if( !setWFA.get(i) ){
		    double astate = V.dotUsingMetric( V.minus( getAtomCoord( fragmentAtomList[i], op ),
							     refCoord),
						  op.base.getM() ) + d2res;

		    // Only fragment atoms not targeted by a processed wish reach this test. Example:
		    // astate 1.5 against the 2.0 threshold sets bit 1 and a correction of 0.5.
		    if(astate < OPT_CP_MINMET){
			// atom too close
			res |= 1;
			if(mc != null) mc[i] = OPT_CP_MINMET - astate;
			if( bProx != null ) bProx.set(i);
	    
			// a severe overlap is only possible for an atom
			// that is already too close, so it is checked here

			if( astate < 0.0001 )
			    res |= 4;
		    }
		}
	    }
    
	    if( dP != null ){
		dP.decLevel();
	    }
    
	    return res;
	}

	public FragmentAtomFuseStore( FragmentStore FS,
				      FuseCommandSequence SEQ,
				      WishList WL,
				      int atom, int cNo, int MAXV ){
	    nodes = new myList( MAXV );
	    finals = new myList( MAXV );
	    frags = FS;
	    seq = SEQ;
	    wl = WL;
	    atomNo = atom;
	    fragNo = cNo;
	    maxVariants = MAXV;

	    fragmentAtomList = seq.getAtomsForCommand( fragNo );
	    atomToFragmentA = seq.getAtomsToFragAtomsTable( fragmentAtomList );
	    // The conformer count is taken from the first fragment atom. An empty atom list leaves it
	    // at 0, so initStore adds no nodes.
	    if( fragmentAtomList.length > 0 )
		conformers = frags.confs[fragmentAtomList[0]];
	}	


	void initStore(){
	    for(int i=0; i<conformers; i++){
		FragmentAtomFuseItem f = new FragmentAtomFuseItem( i, wl.getSize() );
		nodes.add( f );
		// storeID is the item's index in 'nodes', which finalizeAtom receives.
		f.storeID = nodes.items - 1;
	    }
	}

	int[] getFinalCoordArrayAtoms(){
	    if( finalCoordArrayAtoms != null )
		return finalCoordArrayAtoms;

	    // Row order is the fragment atoms followed by atomNo, which matches getFinalCoordArray.
	    // The array is built once and cached.
	    int[] r = new int[ fragmentAtomList.length + 1 ];

	    for(int i=0; i<r.length - 1; i++)
		r[i] = fragmentAtomList[i];
	    r[ r.length - 1 ] = atomNo;
	    return finalCoordArrayAtoms = r;
	}

	void fillMoleculeFragmentCoordinates( FragmentAtomFinalItem fi, int direction, myMolecule M){
	    int[] as = getFinalCoordArrayAtoms();

	    for(int i=0; i<as.length; i++){
		int p = atomToFragmentA[as[i]];

		double[] ac = null;

		// Atoms with no fragment index are placed from the final atom coordinate.
		if( p < 0 ){
		    ac = getFinalAtomCoord( fi, direction );
		}else{
		    ac = getFinalFragmentCoord( fi, direction, p );
		}

		// At most three components are copied, and missing ones are zero-filled. Example: a 2D
		// coordinate becomes (x, y, 0), and a 4D one loses its fourth component.
		for(int d=0; d<3 && d<ac.length; d++)
		    M.coord[i][d] = ac[d];
		for(int d=ac.length; d < 3; d++)
		    M.coord[i][d] = 0.0;
	    }
	}

	double[][] getFinalCoordArray( FragmentAtomFinalItem fi, int direction){
	    double[][] ca = new double[ fragmentAtomList.length + 1 ][getFinalAtomDim(fi)];

	    for(int i=0; i<fragmentAtomList.length; i++)
	    V.copyV( ca[i], getFinalFragmentCoord( fi, direction, i ) );

	    V.copyV( ca[ ca.length - 1 ], getFinalAtomCoord( fi, direction ) );

	    return ca;
	}

	double[][] getFinalCoordArray3D( FragmentAtomFinalItem fi, int direction){
	    double[][] ca = new double[ fragmentAtomList.length + 1 ][3];

	    for(int i=0; i<fragmentAtomList.length; i++)
	    V.copyV( ca[i], getFinalFragmentCoord( fi, direction, i ) );

	    double[] x = getFinalAtomCoord( fi, direction );

	    if( x.length != 3 ) System.err.println("Non3D structure"); 
	    V.copyV( ca[ ca.length - 1 ], x );

	    return ca;
	}

	double getFinalMetridSum( FragmentAtomFinalItem fi, int direction ){
	    double[] FM = getFinalMetric( fi );
	    double[][] ca = getFinalCoordArray( fi, direction );

	    double sum = 0.0;
 
	    // Each unordered pair is summed once. Example: three fragment atoms plus the placed atom
	    // give 4 points and 6 pairs.
	    for(int i=0; i<ca.length; i++)
		for(int j=i+1; j<ca.length; j++)
		    sum += V.dotUsingMetric(
					    V.minus(ca[i],ca[j]), FM);

	    return sum;
	}

	int getFinalSize(){ return finals.size(); }
	int getSize(){ return nodes.size(); }

	FragmentAtomFinalItem getFinal( int c ){
	    return (FragmentAtomFinalItem)finals.get(c);
	}

	FragmentAtomFinalItem getLastFinal(){
	    return  getFinal( getFinalSize() - 1 );
	}

	public int getFuseSystemRealDim( FragmentAtomFuseItem fi ){
	    int sdim = -1;
	    // Index -1 stands for the item's own coordinates, and the rest are the fragment atoms. The
	    // result is one more than the highest index of a nonzero component. Example: (1,2,0) and
	    // (0,0,0) give 2, and all-zero input gives 1.
	    for(int i=-1; i<fragmentAtomList.length; i++){
		double[] av = null;
		if( i == -1 ){
		    av = fi.getCoordinates();
		}else av = frags.getCoordinate( fi.confNo, fragmentAtomList[i] );
		int fs = 0;
		for(int d=0; d<av.length; d++){if( av[d] != 0 ) fs = d;}
		if( fs > sdim ) sdim = fs;
	    }
	    return sdim + 1;
	}

	// final item states: 1 constant, 2 fitted, 3 and 4 extra dimensions
	// (4 mirrored for direction 1), 5 optimized coordinates
	double[] getFinalAtomCoord( FragmentAtomFinalItem ffi, int direction ){
	    FragmentAtomFuseItem fi = get( ffi.no );
	    int astate = ffi.state;

	    switch(astate){
	    case 1:
		return fi.getCoordinates();

	    case 2:
		return V.plus( fi.getCoordinates(),
			       ffi.orthoBase.linearCombine( ffi.orthoC.getV( direction )));

	    case 3:
	    case 4: {
		double[] av = new double[ fi.dim + ffi.extrac.d ];
		double[] rv = fi.getCoordinates();
		for(int k=0; k< fi.dim; k++)
		    av[k] = rv[k];
      
		for(int k=0; k< ffi.extrac.d; k++)
		    av[fi.dim + k] = 
			((astate == 4 && direction == 1)?-1:1) *
			ffi.extraAtomC[k];

		return av;
	    }
	    case 5:{
		// In state 5 the last optimized row belongs to the placed atom. Fragment atom p reads row
		// p.
		return ffi.optimizedC[ ffi.optimizedC.length - 1 ];
	    }
	    // An unknown state yields null here, and -1 from getFinalAtomDim.
	    default:
		return null;
	    }
	}

	int getFinalAtomDim( FragmentAtomFinalItem ffi ){
	    FragmentAtomFuseItem fi = get( ffi.no );
	    int astate = ffi.state;

	    switch(astate){
	    case 1:
	    case 2:
		return fi.dim;

	    case 3:
	    case 4:
		return fi.dim + ffi.extrac.d;

	    case 5:
		return ffi.optimizedM.length;

	    default:
		return -1;
	    }
	}

	double[] getFinalFragmentCoord( FragmentAtomFinalItem ffi, int direction, int p ){
	    FragmentAtomFuseItem fi = get( ffi.no );
	    int astate = ffi.state;

	    switch(astate){
	    case 1:
	    case 2:
		return frags.getCoordinate( fi.confNo, fragmentAtomList[p]);

	    case 3:
	    case 4:{
		double[] av = new double[ fi.dim + ffi.extrac.d ];
		double[] rv = frags.coords[ fi.confNo ].getV( fragmentAtomList[p]);
		for(int k=0; k< fi.dim; k++)
		    av[k] = rv[k];
      
		for(int k=0; k< ffi.extrac.d; k++)
		    av[fi.dim + k] = 
			((astate == 4 && direction == 1)?-1:1) *  
			ffi.extrac.getV(p,k);

		return av;
	    }
      
	    case 5:
		return ffi.optimizedC[ p ];
	    default:
		return null;
	    }
	}

	/**
	 * Same as the overload above, but the base components come from CR instead of the stored
	 * conformer. They are cut to fi.dim.
	 */
	double[] getFinalFragmentCoord( FragmentAtomFinalItem ffi, 
					int direction, 
					int p, 
					multiDim CR ){
	    FragmentAtomFuseItem fi = get( ffi.no );
	    int astate = ffi.state;

	    switch(astate){
	    case 1:
	    case 2:{
		double[] av = new double[ fi.dim ];
		double[] rv = CR.getV( p );
		for(int k=0; k< fi.dim; k++)
		    av[k] = rv[k];
		return av;
	    }
      
	    case 3:
	    case 4:{
		double[] av = new double[ fi.dim + ffi.extrac.d ];
		double[] rv = CR.getV( p );
		for(int k=0; k< fi.dim; k++)
		    av[k] = rv[k];
      
		for(int k=0; k< ffi.extrac.d; k++)
		    av[fi.dim + k] = 
			((astate == 4 && direction == 1)?-1:1) * 
			ffi.extrac.getV(p,k);

		return av;
	    }
      
	    case 5:
		return ffi.optimizedC[ p ];
	    default:
		return null;
	    }
	}
    }
}
