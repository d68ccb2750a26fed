package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface
{
	public static Tracer cltracer = null;
	debugPrintout debug = new debugPrintout();

	/**
	 * A wish (geometric constraint) on a bond length, a bond angle or a torsion.
	 */
	public static class WishListItem {
		public static final int T_BLEN  =1;
		public static final int T_BANGL =2;
		public static final int T_TORSION=3;
		
		public static final int 
			PT_CISTRANS=-1;
			public static final int PT_FORCHAIN=-2;
			public static final int PT_SP2SP3=-3;
			public static final int PT_FORSMALLRING=-4;
			public static final int PT_CIS=-5;
			public static final int PT_TRANS=-6;
			
			public static final int PT_CISSPAN=-9;
			public static final int PT_TRANSSPAN=-10;
		public static final int PT_SSP2SP2_30_180 =-11;

			public static final int PT_FORAROMATICRING=-7;
			public static final int PT_FORSMALLAROMATICRING=-8;

		public int type = -1;
		public int priority=0;
		/**
		 * the indices of the atoms in the wish (constraint).
		 */
		public int[] atoms=null;
		/**
		 * The atom is the one to be placed.
		 */
		public static final int A_TOPLACE   = 1;
		/**
		 * The atom is already in the fragment.
		 */
		public static final int A_INFRAG    = 2;
		/**
		 * The atom is not placed.
		 */
		public static final int A_NONPLACED = 3;
		/**
		 * Just like <B>atoms</B> but it holds the placement state (A_*) of each atom
		 */
		
		public int[] coordinfo=null;
		/**
		 * The wished value(s): a bond length, a bond angle or the torsion choices (degrees)
		 */
		public double[] d=null;
	
		/**
		 * Bond length wish: atoms[0] is to be placed, and atoms[1] is already in the fragment.
		 */
		public WishListItem( int at1,int at2, double angle ) {
			this.type=T_BLEN;
			this.atoms=new int[2];
			this.atoms[0]=at1;
			this.atoms[1]=at2;
			
			coordinfo=new int[2];
			coordinfo[0]=A_TOPLACE;
			coordinfo[1]=A_INFRAG;
			d=new double[1];
			d[0]=angle;
		}			
		/**
		 * Angle wish with the end atom to place. The middle atom counts as in the fragment only
		 * when is3fixed.
		 */
		public WishListItem( int at1,int at2,int at3, boolean is3fixed, double angle ) {
			this.type=T_BANGL;
			this.atoms=new int[3];
			this.atoms[0]=at1;
			this.atoms[1]=at2;
			this.atoms[2]=at3;
			
			coordinfo=new int[3];
			coordinfo[0]=A_TOPLACE;
			coordinfo[1]=is3fixed ? A_INFRAG : A_NONPLACED;
			coordinfo[2]=A_INFRAG;
			d=new double[1];
			d[0]=angle;
		}			
		/**
		 * Angle wish whose middle atom is to be placed, with both ends in the fragment.
		 */
		public WishListItem( int at1,int at2,int at3, double angle ) {
			this.type=T_BANGL;
			this.atoms=new int[3];
			this.atoms[0]=at1;
			this.atoms[1]=at2;
			this.atoms[2]=at3;
			
			coordinfo=new int[3];
			coordinfo[0]=A_INFRAG;
			coordinfo[1]=A_TOPLACE;
			coordinfo[2]=A_INFRAG;
			d=new double[1];
			d[0]=angle;
		}
		void initTorsionAtoms(
			int at1, int at2, int at3, int at4,
			int t1 , int c1 , int c2 , int t4
		) {
			this.type=T_TORSION;
			this.atoms=new int[4];
			this.atoms[0]=at1;
			this.atoms[1]=at2;
			this.atoms[2]=at3;
			this.atoms[3]=at4;
			
			coordinfo=new int[4];
			coordinfo[0]=t1;
			coordinfo[1]=c1;
			coordinfo[2]=c2;
			coordinfo[3]=t4;
		}
		void initTorsionData(double initVal) {
			d = new double[1];
			d[0] = initVal;
		}
		/**
		 * A positive value is the number of choices; those entries stay 0.0 until set. PT_* codes
		 * are negative so they cannot clash with counts. Zero or an unknown code leaves d as it
		 * was.
		 */
		void initTorsionData(int designated) {
			if( designated > 0 ) {
				//-- number of choices - values are set later
				d = new double[designated];
			} else {
				switch( designated ) {
					case PT_SSP2SP2_30_180:
						d = new double[3];
						d[0] = 30.0;
						d[1] = 150.0;
						d[2] = 180;
						break;
					case PT_TRANSSPAN:
						d = new double[2];
						d[0] = 180;
						d[1] = 165;
						break;
					case PT_CISSPAN:
						d= new double[2];
						d[0] = 0;
						d[1] = 15;
						break;
					case PT_FORSMALLAROMATICRING:
						d = new double[1];
						d[0] = 0.0;
						break;
					case PT_FORAROMATICRING:
						d = new double[4];
						d[0] = 0.0;
						d[1] = 30;
						d[2] = 150;
						d[3] = 180;
						break;
					case PT_TRANS:
						d = new double[1];
						d[0] = 180.0;
						break;
					case PT_CIS:
						d = new double[1];
						d[0] = 0.0;
						break;
					case PT_FORSMALLRING:
						d = new double[3];
						d[0] = 0.0;
						d[1] = 60.0;
						d[2] = 180.0;
						break;
					case PT_SP2SP3:
						d = new double[7];
						d[0] = 0.0;
						d[1] = 30.0;
						d[2] = 60.0;
						d[3] = 90.0;
						d[4] = 120.0;
						d[5] = 150.0;
						d[6] = 180.0;
						break;
					case PT_FORCHAIN:
						d = new double[2];
						d[0] = 60.0;
						d[1] = 180.0;
						break;
					case PT_CISTRANS:
						d = new double[2];
						d[0] = 0.0;
						d[1] = 180.0;
						break;
					default:
						break;
				}
			}
		}
			
		/**
		 * Torsion wish with the second atom to be placed, the others in the fragment
		 */
		public WishListItem( int at1,int at2,int at3,int at4, double angle ) {
			initTorsionAtoms( at1,at2,at3,at4,
				A_INFRAG,A_TOPLACE,A_INFRAG,A_INFRAG );
			initTorsionData(angle);
		}
		/**
		 * Torsion wish with the second atom to be placed and the torsion choices
		 * given by a PT_* type or by their number
		 */
		public WishListItem( int at1,int at2,int at3,int at4, int ptype ) {
			initTorsionAtoms( at1,at2,at3,at4,
				A_INFRAG,A_TOPLACE,A_INFRAG,A_INFRAG );
			initTorsionData( ptype );
		}
		/**
		 * Torsion wish with the first atom to be placed and a single torsion value
		 */
		public WishListItem( int at1,int at2,int at3,int at4,
			boolean is3fixed, boolean is4fixed, double angle
		) {
			initTorsionAtoms( at1,at2,at3,at4,
				A_TOPLACE,
					is3fixed ? A_INFRAG : A_NONPLACED,
					is4fixed ? A_INFRAG : A_NONPLACED,
				A_INFRAG);
			initTorsionData(angle);
		}
		/**
		 * Torsion wish with the first atom to be placed and the torsion choices
		 * given by a PT_* type or by their number
		 */
		public WishListItem( int at1,int at2,int at3,int at4,
			boolean is3fixed, boolean is4fixed, int ptype
		) {
			initTorsionAtoms( at1,at2,at3,at4,
				A_TOPLACE,
					is3fixed ? A_INFRAG : A_NONPLACED,
					is4fixed ? A_INFRAG : A_NONPLACED,
				A_INFRAG);
			initTorsionData( ptype );
		}
		public int getTargetAtom() {
			// Returns -1 when there are no atoms. Otherwise it is always the last atom.
			return ( atoms==null || atoms.length==0 ) ? -1 : atoms[atoms.length-1];
		}
		public int getConnectedAtom() {
			// For a bond wish this is also the target atom.
			return atoms[1];
		}
		public int getChoiceCount() {
			return this.d.length;
		}
		
		//-----------------------------------
		// Internal functions
		// ---------------------------------
		
		/**
		 * Bond angle at pt2 in degrees.
		 */
		public static double calcBondAngle( double[] pt1, double[] pt2, double[] pt3 ) {
			double d12=Math.sqrt( Math.abs(V.dot(V.minus(pt1,pt2))) );
			double d23=Math.sqrt( Math.abs(V.dot(V.minus(pt2,pt3))) );
			double d13=Math.sqrt( Math.abs(V.dot(V.minus(pt1,pt3))) );		

			// Law of cosines on the three side lengths.
			return Math.acos( (d12*d12+d23*d23-d13*d13) /
				( (2*d12*d23) ) ) * 180.0/Math.PI;
		}
		
		/**
		 * Signed dihedral angle a-b-c-d in degrees.
		 */
		public static double calcDihedralAngle( double[] a, double[] b,
			double[] c, double[] d )
		{
			double[] b_a = V.minus(b,a);
			double[] c_b = V.minus(c,b);
			double[] d_c = V.minus(d,c);
			
			// 0.: calculate normal vectors and their lengths
			double[] aa = V.vectProd(b_a,c_b);
			double   l1 = Math.sqrt( Math.abs(V.dot(aa)) );
			double[] a1 = V.vectProd(c_b,d_c);
			double   l2 = Math.sqrt( Math.abs(V.dot(a1)) );
			double cof = V.dot(aa,a1) / (l1 * l2);
			
			// 1.: cosine value angle
			cof = Math.acos(Math.max(-1,Math.min(1,cof))) * (180.0) / Math.PI;
			
			// 2.: get sign of torsion angle
			if( V.dot(c_b,V.vectProd(aa,a1)) > 0 ) cof = -cof;
			return cof;
		}

		/**
		 * ((b-a) x (c-a)) * (d-a)
		 */
		public static double calcGeneralParity(double[] a, double[] b, double[] c, double[] d) {
			double[] v1 = V.minus(b,a);
			double[] v2 = V.minus(c,a);
			
			// Signed triple product. Its sign tells which side of the plane a-b-c holds d, and it
			// is zero when the four points are coplanar.
			double	 v3 = V.dot( V.vectProd(v1,v2), V.minus(d,a) );
			return v3;
		}

		/**
		 * 1-4 distance from the bond lengths l1, l2, l3, the bond angles f1, f2
		 * and the torsion d (angles in degrees).
		 */
		public static double calcTorsion14MD( double l1, double l2, double l3, double f1, double f2, double d ) {
			double l1_2 = l1*l1;
			double l2_2 = l2*l2;
			double l3_2 = l3*l3;
			double l13_2= l1_2+l2_2 - 2*l1*l2*Math.cos( deg2rad(f1) );
			double l24_2= l2_2+l3_2 - 2*l2*l3*Math.cos( deg2rad(f2) );
			// Same construction as the torsion branch of getDistanceM, from given lengths and
			// angles only. A torsion of 0 puts atoms 1 and 4 on the same side (cis).
			double p1   = (l13_2-l1_2-l2_2) / (2*l2);
			double p2   = (l24_2-l3_2-l2_2) / (2*l2);
			double h1	= Math.sqrt(l1_2 - sqr(p1));
			double h2	= Math.sqrt(l3_2 - sqr(p2));
			double x13  = p1 + l2 + p2;
			double y3   = h2 * Math.sin(deg2rad(d));
			double z3   = h2 * Math.cos(deg2rad(d)) - h1;
			return Math.sqrt( sqr(x13) + sqr(y3) + sqr(z3) );
		}	
		
		/**
		 * Squared distance between the end atoms of the wish for the choice
		 * bestPosIndex, measured with the given metric.
		 */
		public double getDistanceM
			(int bestPosIndex, multiDim mdTuple, double[] reLayToPlace,
			 myMolecule act, double[] metrix, int[] fragment_of)
		{
			debugPrintout debug=null;
			// Extensive debug output only when the shared tracer asks for it.
			if( Clean3D.cltracer != null && Clean3D.cltracer.doExtensiveDebug ) debug=Clean3D.cltracer.getDebug();

			// Clamps the choice index into the range 0 to d.length-1, so an index past either end
			// picks the first or last choice.
			if( bestPosIndex < 0                ) bestPosIndex = 0;
			if( bestPosIndex >= this.d.length   ) bestPosIndex = this.d.length - 1;
			
			StereoCriteriaList.coordinateQuery cq     = null;
			
			if( fragment_of!=null && mdTuple!=null ) {
				// The anonymous class reads fragment_of and mdTuple, so these parameters must stay
				// effectively final. An atom counts as placed only when fragment_of is not -1.
				cq = new StereoCriteriaList.coordinateQuery() {
					public boolean isPlaced( int i ) {return fragment_of[i]!=-1;}
					public double[] get( int i ) 
									{ return isPlaced(i) ? mdTuple.getV(i):null;	}};
			}
			
			if( type==T_BLEN ) { //----------------------------------------
				// Bond wishes store the length, so the squared distance is the square of the wish
				// itself, e.g. 1.54 gives 2.3716.
				return sqr(d[bestPosIndex]);
			} else
			if( type==T_BANGL ) { //----------------------------------------
				double bl1;
				double bl2 = 1.54;
				{
					int n1 = 0;
					if( reLayToPlace==null )
						bl1 = act.getBlen( atoms[0], atoms[1] );
					else{
						double[] p11=null,p12=null;
						if( coordinfo[0]==A_TOPLACE)       p11=reLayToPlace;
						if( coordinfo[0]==A_INFRAG  )      p11=mdTuple.getV(atoms[0]);
						//--------------------------------
						if( coordinfo[1]==A_TOPLACE)       p12=reLayToPlace;
						if( coordinfo[1]==A_INFRAG  )      p12=mdTuple.getV(atoms[1]);

						double tmpd = V.dotUsingMetric( V.minus(p11,p12) , metrix );
						// Only reported. A negative value makes the following Math.sqrt return
						// NaN.
						if( tmpd<0 )
							System.err.println("Negative metrid error in wish->metrid conversion!");
						
						bl1 = Math.sqrt(tmpd);
					}
				}
				
					{
						int n2 = 0;
						if( reLayToPlace==null ) {
							if( this.coordinfo[1]==A_INFRAG)  {
									double tmpd = V.dotUsingMetric
										( V.minus( mdTuple.getV(atoms[1]),mdTuple.getV(atoms[2]) ) , metrix );
									if( tmpd<0 )
										System.err.println("Negative metrid error in wish->metrid conversion!");
									
									 bl2 = Math.sqrt( tmpd );
							} else
								bl2 = act.getBlen( atoms[1], atoms[2] );
						} else {
							double[] p11=null,p12=null;
							if( coordinfo[1]==A_TOPLACE)  p11=reLayToPlace;	else
							if( coordinfo[1]==A_INFRAG  )  p11=mdTuple.getV(this.atoms[0]);
							
							if( coordinfo[2]==A_TOPLACE)  p12=reLayToPlace;	else
							if( coordinfo[2]==A_INFRAG  ) p12=mdTuple.getV(this.atoms[1]);

							double tmpd = V.dotUsingMetric( V.minus(p11,p12) , metrix );
							if( tmpd<0 )
								System.err.println("Negative metrid error in wish->metrid conversion!");
							
							bl2= Math.sqrt( tmpd );
						}
					}
					double fi = act.getBangl( atoms[0], atoms[1], atoms[2], cq );
					if( debug != null ) {
						debug.println( "Bond angle" );
						debug.println("bl1="+bl1);
						debug.println("bl2="+bl2);
						debug.println("fi="+fi);
					}
					
					// Law of cosines gives the squared 1-3 distance. Example: 1.54, 1.54 and
					// 109.47 degrees give 6.324, a distance of 2.515.
					return sqr( bl1 ) + sqr( bl2 ) - 2 * bl1 * bl2 * Math.cos( deg2rad(fi) );
			} else
			if( type==T_TORSION ) { //------------------------------------
				double bl12 = act.getBlen( atoms[0], atoms[1] );
				double l12_2 = sqr(bl12);
				double l23_2 = sqr( 1.54 );
				double l23;
					double tmp;
					if( coordinfo[1]==A_INFRAG && coordinfo[2]==A_INFRAG ) {
						tmp = V.dotUsingMetric(
							V.minus( mdTuple.getV(atoms[1]), mdTuple.getV(atoms[2]) ),
							metrix);
						l23_2= tmp;
						l23  = Math.sqrt(tmp);
					} else
					{
						l23   = act.getBlen( atoms[1], atoms[2] );
						l23_2 = sqr(l23);
					}
					double l34_2 = sqr( 1.54 );
					double l34;
						if( coordinfo[2]==A_INFRAG  ) {
							tmp   = V.dotUsingMetric(
								V.minus( mdTuple.getV(atoms[2]), mdTuple.getV(atoms[3]) ),
								metrix);
							l34_2 = tmp;
							l34   = Math.sqrt(tmp);
						} else					{
							l34   = act.getBlen( atoms[2], atoms[3] );
							l34_2 = sqr(l34);
						}
				double f1 = act.getBangl( atoms[0], atoms[1], atoms[2] );
				// squared 1-3 distance
				double l13_2 = sqr( bl12 ) + sqr( l23 ) - 2 * bl12 * l23 * Math.cos( deg2rad(f1) );
				// squared 2-4 distance
				double l24_2;
				// With atom 2 in the fragment, the 2-4 distance is measured with the metric;
				// otherwise it comes from the bond lengths and the 2-3-4 angle.
				if( coordinfo[1]==A_INFRAG ) {
					l24_2 = V.dotUsingMetric(
						V.minus( mdTuple.getV(atoms[1]), mdTuple.getV(atoms[3]) ),
						metrix);
				} else {
					l24_2 = l23_2 + l34_2 - 2 * l23 * l34
						* Math.cos( deg2rad( act.getBangl( atoms[1], atoms[2], atoms[3] ) ) );
				}
				// Atoms 2 and 3 lie on the x axis. p1 and p2 are how far atoms 1 and 4 project
				// beyond that bond, and h1 and h2 are their distances from the axis.
				double p1 = (l13_2-l12_2-l23_2)/(2*l23);
				double p2 = (l24_2-l34_2-l23_2)/(2*l23);
				double h1 = Math.sqrt( l12_2 - sqr(p1) );
				double h2 = Math.sqrt( l34_2 - sqr(p2) );

				double x13 = p1 + l23 + p2;
				double y3  = h2 * Math.sin( deg2rad( this.d[bestPosIndex] ) );
				double z3  = h2 * Math.cos( deg2rad( this.d[bestPosIndex] ) ) - h1;
				
				// Squared 1-4 distance from the torsion choice. Example with all three bonds 1.54
				// and both angles 109.47: x13 = 2.567, h1 = h2 = 1.452, so 0 degrees gives 2.567
				// and 180 degrees gives 3.876 as the distance.
				return sqr( x13 ) + sqr( y3 ) + sqr( z3 );
			}
			// Any type other than T_BLEN, T_BANGL or T_TORSION gives 0.
			return 0;
		}
		
		public String getType() {
			if( type == T_BLEN )
				return "Bond length";
			if( type == T_BANGL )
				return "Bond angle";
			if( type == T_TORSION )
				return "Torsion";
			return "UNKNOWN or UNDEFINED";
		}
		
		public void printout( debugPrintout dpo ) {
			dpo.println( "Priotity: "+priority );
			// Writes an HTML table. Needs atoms, coordinfo and d to be non-null.
			dpo.print("<TABLE BORDER = 1 ><TR><TD><B>Type:</B></TD><TD colspan=2>");
			dpo.print(getType());
			dpo.print("</TD></TR>");
			
			dpo.print("<TR><TD rowspan="+atoms.length+
				"><B>Atoms:</B></TD><TD>");
			for( int ii=0; ii<atoms.length; ++ii ) {
				if( ii!=0 )
					dpo.print("<TR><TD>");

				dpo.print(""+atoms[ii]+"</TD><TD>");
				if( coordinfo[ii] == A_INFRAG )
					dpo.print("INFRAG");
				if( coordinfo[ii] == A_NONPLACED )
					dpo.print("NONPLACED");
				if( coordinfo[ii] == A_TOPLACE )
					dpo.print("TOPLACE");
				dpo.print("</TD></TR>");
			}
			dpo.print("</TD></TR>");
			
			
			dpo.print("<TR><TD><B>Data(s):</B></TD><TD colspan=2>");
			
			for( int ii=0; ii<d.length; ++ii ) {
				dpo.print(""+d[ii]+" ");
			}
			
			dpo.print("</TD></TR></TABLE>");
			dpo.println();
		}

	}
	//public static class WishListItem


	public static class WishList {
		myList			wl = null;  // of wishes
		myList pwl = null;  // of participant wishes
		myMolecule		mol;
		debugPrintout	debug;
		int			atomNo = 0;
		int			fragNo = 0;
		FragmentStore				frag = null;

		/**
		 * Picks the target atom of the bond length wishes with the most placed
		 * neighbors and moves the wishes connected to it to the front of the list
		 */
		public void groupByTarget( debugPrintout dbg, FragmentAtomFuseStore fas ) {			

			if( dbg != null ) {
				dbg.printBC("Group wishes by target");
				dbg.println("Find best target");
			}
			int             best_id = -1;
			int       		best_c  = -1;

			for( int wv=0; wv < this.getSize(); ++wv ) {
				WishListItem itm = this.getWish(wv);

				if( itm.type==WishListItem.T_BLEN ) {
					if( dbg != null ){
						dbg.println("Check wish:");
						itm.printout( dbg );
					}
					
					// For a bond wish the target is the fragment-side atom (atoms[1]), not the
					// atom being placed.
					int	item_id = itm.getTargetAtom();
					int c = 0;
					// The count is checked after every neighbor, so an atom with no neighbors is
					// never chosen. A later atom wins only with strictly more placed neighbors, so
					// ties go to the first one found.
					for( int bt = 0; bt<mol.ctab[item_id].length; bt++ ) {
						int m = mol.ctab[item_id][bt];
						if( fas.atomToFragmentA[m] != -1 ) c++;
						if( best_id == -1 || c>best_c )
						{ best_id=item_id;
						  best_c =c; 
							if( dbg != null )
								dbg.println("New target: "+best_id+" with placed neighbors: "+c);
						}
					}
				}
			}

			int bound  = 0;
			int target = 0;

			// Two-pointer partition that moves wishes whose connected atom is best_id to the
			// front. The rest may change order. If there are no bond wishes, best_id stays -1 and
			// nothing moves.
			while( bound < this.getSize() && this.getWish(bound).getConnectedAtom() == best_id )
				bound++;
			for( target = bound; target < this.getSize() && this.getWish(target).getConnectedAtom() != best_id; target++ ) {}
			
			while( bound < this.getSize() && target < this.getSize() ) {
				//-- swap, find new bound and target and go on
				this.wl.swap( target, bound);
				bound += 1;
				while( bound < this.getSize() && this.getWish(bound).getConnectedAtom() == best_id  )
					bound++;
				for( target = bound; target < this.getSize() && this.getWish(target).getConnectedAtom() != best_id; target++ ) {}
			}
		}

	/**
	 * Collects the wishes relating atom atomNo_ to fragment fragNo_
	 */
	public WishList( myMolecule mol_, int atomNo_, int fragNo_, FragmentStore frag, debugPrintout debug) {
		this.mol = mol_;
		this.atomNo = atomNo_;
		this.fragNo = fragNo_;
		this.frag   = frag;
		if( debug!=null ) {
			// Debug output is kept only when it will actually print, so every later null check
			// also covers a silent printer.
			if( debug.willPrint )
				this.debug  = debug;
		}
	
		wl  = new myList( 20);
		// Bond wishes go in first, so they come before angle and torsion wishes in the list.
		saveBonds ();
		saveAngles();
		saveTorsions();
	}

	
	public void saveParticipants() {
		if( debug != null )
			debug.printBC( "Save participant wishes" );
		// Starts a new participant list each call, replacing any earlier one.
		this.pwl = new myList(20);
		saveParticipantAngles();
		saveParticipantTorsions();
	}
	
	void saveBonds() {
		if( debug != null )
			debug.printBC(
				"Look for bonds between "
				+atomNo
				+" - fragment # "
				+fragNo
			);
	
		for( int bond = 0; bond<mol.ctab[atomNo].length; ++bond ) {
			int qm = mol.ctab[atomNo][bond];
			
			// Only neighbors that are in fragment fragNo produce a wish. Its length is the current
			// bond length in mol.
			if( frag.fcmd[qm] != fragNo ) continue;
			WishListItem wish = new WishListItem(
				atomNo,qm,mol.getBlen(atomNo,qm));
			wl.add(wish);
			if( debug != null )
				wish.printout( debug );
		}
	}

		void printoutPermutationTable( int[] perm, int[] permCode, int batchSize,
			int mask2D, int div2D, int mask1D, debugPrintout dpo )
		{
			if( dpo != null && dpo.willPrint ) {
				dpo.Tstart();
				dpo.Trow();
				dpo.TprintBC( 1, 7, "Permutation table " );
				dpo.Trow();
				dpo.TprintBC( 2, 1, "NO" );
				dpo.TprintBC( 2, 1, "P" );
				dpo.TprintBC( 2, 1, "Bat" );
				dpo.TprintBC( 2, "2D" );
				dpo.TprintBC( 2, "1D" );
				dpo.Trow();
				dpo.TprintBC( "value" );
				dpo.TprintBC( "bits" );
				dpo.TprintBC( "value" );
				dpo.TprintBC( "bits" );
				for( int ii=0; ii<perm.length; ++ii ) {
					dpo.Trow();
					dpo.TprintBC( ""+ii );
					dpo.TprintBC( ""+permCode[ii] );
					// Batch number is the integer quotient, e.g. code 7 with batch size 3 is batch
					// 2.
					dpo.Tprint( ""+(permCode[ii]/batchSize) );
					// The 2D field is the masked code shifted down by div2D. Set bits are listed
					// highest first, e.g. 5 prints "2 0 ".
					int val2D = (permCode[ii] & mask2D) / div2D;
					dpo.Tprint( ""+val2D );
					// indices of the set bits, highest first
					String bits2D = "";
					int bit2D = 0;
					for( ; val2D != 0; val2D /= 2 ) {
						if( (val2D & 1) != 0 )
							bits2D = bit2D+" "+bits2D;
						bit2D++;
					}
					dpo.Tprint( bits2D );
					int val1D = permCode[ii] & mask1D;
					dpo.Tprint( ""+val1D );
					String bits1D = "";
					int bit1D = 0;
					for( ; val1D != 0; val1D /= 2 ) {
						if( (val1D & 1) != 0 )
							bits1D = bit1D+" "+bits1D;
						bit1D++;
					}
					dpo.Tprint( bits1D );
				}
				dpo.Tstop();
			}
		}

		/**
		 * Whether a wish links at1 and at2 as its first and target atoms
		 */
		public boolean isDefinedFor( int at1, int at2 ) {
			for( int wv=0; wv < getSize(); ++wv ) {
				WishListItem wish = getWish(wv);
				// Matches in either direction, comparing the first atom with the target atom. For
				// a bond wish these are its two ends.
				if( at2 == wish.getTargetAtom() && at1 == wish.atoms[0]
					|| at1 == wish.getTargetAtom() && at2 == wish.atoms[0] )
					return true;
			}
			return false;
		}
	}
	//	public class WishList
}
