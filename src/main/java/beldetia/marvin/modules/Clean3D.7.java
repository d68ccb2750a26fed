package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

/**
 * DOOPTIMIZE and KILLOVERDIM control clipping in rearrangeSystem. molfrag must be set before the
 * parity and hybridization methods run.
 */
public class Clean3D extends MarvinModule implements CallbackIface {
    boolean DOOPTIMIZE=true;
    boolean KILLOVERDIM=false; 
   
    SelectionMolecule molfrag;
    
    Clean3D.debugPrintout debug = new Clean3D.debugPrintout();

    /**
     * Returns false only when the proposed move gives the center a parity different from the one
     * stored in its atom flags.
     */
    boolean chkWayToGo(double[][] coord, double[] selected,int action, double[] forward, double[] sideways, int[] neighborlist, int[][] Dkmx, int[][] neighbors) {
        debug.println("Enter chkWayToGo");
        boolean ccode = true;
        
        int natoms = neighborlist.length+1;
        int[] tmparr = new int[natoms + 1];
        double[][] adjusted_coord = new double[natoms][3];
        int center = 0;
        debug.println("Number of atoms: "+natoms);
        // Only the case of three neighbors plus the action atom is checked. Any other count
        // returns true.
        if (natoms == 4) {
            tmparr[0] = neighborlist[0];
            tmparr[1] = neighborlist[1];
            tmparr[2] = neighborlist[2];
            tmparr[3] = action;
            tmparr[4] = -1;
            boolean center_found=false;
            adjusted_coord[0] = coord[tmparr[0]];
            adjusted_coord[1] = coord[tmparr[1]];
            adjusted_coord[2] = coord[tmparr[2]];
            // Slot 3 holds the proposed position of the action atom.
            adjusted_coord[3] = V.plus(forward, sideways);
            // The center is the atom whose Dkmx entries to all three others are non-negative. If
            // none qualifies, center stays 0.
            for(int i=0;i<natoms && !center_found;i++){
                boolean tmcc=true;
                for(int j=0;j<natoms;j++){
                    if (i!=j)
                        tmcc=(tmcc && Dkmx[ tmparr[i] ][ tmparr[j]] >= 0 );
                }
                center_found=tmcc;
               if (center_found) center=i;
            }
            if (center_found) debug.println("Center for parity check found: " + tmparr[center]);
            // move the center atom to the last position
            final int tmi =tmparr[center];
            tmparr[center] = tmparr[natoms-1];
            tmparr[natoms-1] = tmi;
            double[] tmpc = adjusted_coord[center];
            adjusted_coord[center] = adjusted_coord[natoms-1];
            adjusted_coord[natoms-1] = tmpc;
            // The fourth ligand is filled in only when the center has exactly four neighbors. If
            // several neighbors are absent from the list, the last one wins; otherwise the slot
            // keeps -1.
            if (neighbors[tmi].length == 4) {
                for (int i = 0; i < neighbors[tmi].length; i++) {
                    boolean tccc=false;
                    for(int j=0;j<natoms-1;j++){
                        tccc= (tccc || (neighbors[tmi][i]==tmparr[j]));
                    }
                    if (!tccc) tmparr[natoms] = neighbors[tmi][i];
                }
            }
            debug.print(" (");
            for(int i=0;i<natoms-1;i++){
                debug.print(" "+tmparr[i]);
            }
            debug.println(" ) - ( " + tmparr[natoms - 1] + " - "+tmparr[natoms]+ " )");
            int parity = getParity(molfrag.getAtom(tmi));
            
            // Only codes 16 (ODD) and 32 (EVEN) are checked. Any other parity leaves ccode true.
            if (parity == 16 || parity == 32) {
                debug.println("Desired parity: " + (parity == 16 ? "ODD" : "EVEN"));
                // True when the triple product of the first three neighbor positions, taken
                // relative to the center, is positive.
                boolean wn_even = (0 < V.dot(V.minus(
                adjusted_coord[2], tmpc), V.vectProd(V.minus(
                adjusted_coord[0], 
                tmpc), 
                V.minus(adjusted_coord[1], 
                tmpc)) 
                ));
                
                debug.println("Starting parity: " + (!wn_even  ? "ODD" : "EVEN"));
                int chk_parity = chkParity(
                    wn_even,
                    tmparr[natoms],
                    new int[]{
                        tmparr[0], tmparr[1], tmparr[2]}
                );
                ccode = parity == chk_parity;
                 debug.println("Actual parity: " + (chk_parity==16 ? "ODD" : "EVEN"));
            } else {
                debug.println("Desired parity: " + parity);
            }
        }
        return ccode;
    }
    
  /**
   * Keeps only the bits of mask 0x70 from the atom flags; chkWayToGo compares the result with 16
   * and 32.
   */
  static int getParity(MolAtom ma) {
      return ma.getFlags() & 0x70;
  }                  
    
    
    /**
     * Scans all allocated bits, so it counts the same bits as BitSet.cardinality().
     */
    public static int cardinality(BitSet bs) {
        int count = 0;
        for (int i = 0; i < bs.size(); i++) {
            count += bs.get(i) ? 1 : 0;
        }
        return count;
    }

    /**
     * Set bit indices in ascending order.
     */
    public static int[] collectSets(BitSet bx) {
        int[] rv = new int[cardinality(bx)];
        int marker = 0;
        for (int i = 0; i < bx.size(); i++) {
            if (bx.get(i)) {
                rv[marker++] = i;
            }
        }
        return rv;
    }

  /**
   * Returns 32 or 16 depending on the final flag, and 64 when two ligands are equal. Missing (-1)
   * and implicit-hydrogen ligands rank last.
   */
  int chkParity(boolean purly_rotate, int newaid, int[] base_ids) {
    int ccode = -1;
    final int error_retcode = 64;
    final int max_vals = 4;
    int[] src_vals = new int[]{
         base_ids[0], base_ids[1], base_ids[2], newaid};
              
    // missing atoms and implicit hydrogens rank last
    for (int i=0; i<max_vals;i++)
        
        if (src_vals[i]==-1) src_vals[i] = Integer.MAX_VALUE;
        
        else if (molfrag.getAtom(src_vals[i]).getAtno()==1 && 
                molfrag.getAtom(src_vals[i]).getMassno() == 0){
            src_vals[i] = Integer.MAX_VALUE;
        }
    
    int[] height = new int[]{
            0, 0, 0, 0};
    for (int i=0; i<max_vals; i++){
            for (int j=0; j<max_vals;j++){
                if (i!=j) {
                    // Equal ligand values give error code 64, which never equals 16 or 32. Two
                    // missing or implicit-hydrogen ligands both map to Integer.MAX_VALUE, so they
                    // also hit this branch.
                    if (src_vals[i]==src_vals[j])
                        return error_retcode;
                    // height[i] counts how many ligands are smaller than ligand i, so it is that
                    // ligand's rank from 0 to 3.
                    if (src_vals[i]>src_vals[j])
                        ++height[i];
                };
            };
    };
    // Each swap exchanges two ranks and flips purly_rotate, so the flag ends up toggled once per
    // transposition. For example, ranks {1,0,2,3} need one swap and flip it once, while {1,2,0,3}
    // need two and leave it unchanged.
    for (int j=0;j<max_vals-1;j++){
        if (height[j]!=j)
            for (int i=j+1;i<max_vals;i++){
                if (height[i]==j) {
                    purly_rotate = !purly_rotate;
                    int tmpvar = height[j];
                    height[j] = height[i];
                    height[i] = tmpvar;
                }
            }
    }
    if (purly_rotate) ccode = 32;
    else ccode = 16;
  return ccode;
    }
    
    
    /**
     * input[0] holds the points and input[1][0] the metric diagonal. Points are re-expressed
     * around their centroid in an eigenvalue-ordered basis, and on any failed check the same input
     * object comes back.
     */
    double[][][] rearrangeSystem(final double[][][] input, int[] ln_r, int[] ln_c){
        final double[][] new_bases = input[0];
        final double[] metrics = input[1][0];
        final int s1 = metrics.length;
        
        final int xn = new_bases.length;
        // Fewer than two points cannot define a direction, so the input is returned as is.
        if (xn < 2) return input;
        double[] center = new double[s1];
                
        for (int i = 0; i < xn; i++) {
            center = V.plus(new_bases[i], center);
        }
        center = V.dot(1.0/xn, center);
       
        
        double[][] directed = new double[xn][s1];
        for (int i=0;i<xn;i++) directed[i] = V.minus(new_bases[i], center);
        
        double[][] dotprod = new double[xn][xn];
        final double N=xn;
        for (int i = 0; i < N; i++) {
            double[] tmp = directed[i];
            for (int j = 0; j < N; j++) {
                double[] tmpv = directed[j];
                dotprod[i][j] = V.dotUsingMetric(tmp, tmpv, metrics);
            }
        }
        
        Clean3D.Matrix m = new Clean3D.Matrix(dotprod);
        
        Clean3D.JacobiTransformation jt = new Clean3D.JacobiTransformation(m);
        double [] ev = jt.d;
        double[][] ev_vectors = jt.v;
        
        final double EV_THRESHOLD = 0.0001;
        int ev_above_threshold = 0;
        
        for (int i = 0; i<N; i++)
            if (Math.abs(ev[i]) > EV_THRESHOLD) ev_above_threshold++;
        final int ev_bases = ev_above_threshold;
        double[][] ev_vector_base = new double[ev_bases][s1];
        int[] ev_sort = new int[ev_bases];
        int[] evs = new int[ev_bases];
        int starter = 0;
        for(int i=0;i<N;i++) 
            if (Math.abs(ev[i]) > EV_THRESHOLD) {
                double[] evx = new double[s1];
                for (int j=0;j<N;j++){
                    evx=V.plus(evx, V.dot(ev_vectors[j][i], directed[j]));
                }
                ev_vector_base[starter] = evx;
                ev_sort[starter] = starter;
                evs[starter] = i;
                // The combined vector must reproduce its eigenvalue under the metric within
                // 0.0001. On any such mismatch the input is returned unchanged.
                if (Math.abs(
                        V.dotUsingMetric(ev_vector_base[starter],metrics) - ev[i] ) > EV_THRESHOLD){
                        return input;
                };

                // After scaling by 1/sqrt(|eigenvalue|), each base vector has a metric norm of +1
                // or -1, keeping the sign of the eigenvalue.
                ev_vector_base[starter] = V.dot(
                        1/Math.sqrt(Math.abs(ev[i]) ),
                        ev_vector_base[starter]
                );
                starter++;
            }
    
        

        if (!orthogonalityCheck(ev_vector_base, metrics)) return input;
        // sort the base vectors by decreasing eigenvalue
        boolean sorting=true;
        while (sorting){
            sorting = false;
            for (int i=0;i<starter-1;i++){
                if (ev[evs[ev_sort[i]]] < ev[evs[ev_sort[i+1]]]){
                    int tmpvar = ev_sort[i];
                    ev_sort[i]=ev_sort[i+1];
                    ev_sort[i+1]=tmpvar;
                    sorting=true;
                }
            }
        }
        for (int i=0;i<starter-1;i++){
                if (ev[evs[ev_sort[i]]] < ev[evs[ev_sort[i+1]]]){
                    return input;
                }
            };
    
            
        final int MAX_DIMS = 3;    
        int evgtzero = 0;
        for (int i = 0; i<starter; i++) if (ev[evs[ev_sort[i]]]>0.0) evgtzero++;
        // With fewer than three positive eigenvalues the basis is padded up to three. So the
        // result always has at least three columns, which the clipping at the end relies on.
        int contraction = (MAX_DIMS - evgtzero > 0) ? MAX_DIMS - evgtzero : 0; 
        
        // positive directions first, padded with zero vectors up to three, then the rest
        {
            double[][] base = ev_vector_base;
            ev_vector_base = new double[base.length + contraction][s1];
            int tmpi=0;
            int tmpk=0;
            for (;tmpi<evgtzero;tmpi++) ev_vector_base[tmpk++]=base[ev_sort[tmpi]];
            // The copied slots come from the tail of the freshly allocated array, which the third
            // loop has not filled yet, so they are all-zero vectors. For example, 2 positive and 2
            // negative eigenvalues give length 5: positive, positive, zero, negative, negative.
            for (int extra=evgtzero;extra<MAX_DIMS;extra++) ev_vector_base[tmpk++]=ev_vector_base[starter+extra-evgtzero];
            for (;tmpi<starter;tmpi++) ev_vector_base[tmpk++]=base[ev_sort[tmpi]];
        }
        double [][] new_core_base=ev_vector_base;
        final int rbase_len=new_core_base.length;
        double[][] new_core_coef = new double[xn][rbase_len];
        
        double[] new_core_norm = new double[rbase_len];
        double[][][] retv = new double[2][][];
        retv[0] = new_core_coef;
        retv[1] = new double[][]{new_core_norm};
        final int v_count = rbase_len;
        
        for (int i=0; i<v_count;i++){
            new_core_norm[i]=V.dotUsingMetric(new_core_base[i],metrics);
            // Normalized vectors have a metric norm near +1 or -1, so only the zero padding falls
            // below 0.5. Setting it to 1.0 avoids dividing by zero, and those coefficients come
            // out as 0.
            if (Math.abs(new_core_norm[i])<0.5) new_core_norm[i] = 1.0;
        }

        for (int i=0; i<xn; i++){
            double[] remainder = V.minus(new_bases[i],center);
            for(int j=0;j<v_count;j++){
                double coef=V.dotUsingMetric(remainder, new_core_base[j], metrics)/new_core_norm[j];
                new_core_coef[i][j]=coef;
                remainder=V.minus(remainder, V.dot(coef, new_core_base[j]));
            }
            // Each point must be fully expressed in the new basis. A leftover above 0.0001 aborts
            // and returns the input.
            if (Math.abs(V.dotUsingMetric(remainder, metrics)) > 0.0001) return input;
        }
       
        for (int i=0;i<xn;i++)
            for (int j=0; j<xn; j++){
                double difforiginal = V.dotUsingMetric(V.minus(new_bases[i], new_bases[j]), metrics);
                // new_core_norm acts as the metric for the new coefficients. Every pairwise
                // squared distance must be preserved within 0.0001, or the input is returned.
                double diffccoefs = V.dotUsingMetric(V.minus(new_core_coef[i], new_core_coef[j]), new_core_norm);
                if (Math.abs(difforiginal-diffccoefs)>0.0001){
                    debug.reportError( "ERROR - Jacobi based rearrangement - final distance squares mismatch");
                    return input;
                }
            }
       
        // With the default flags this block is skipped. Only when DOOPTIMIZE is off or KILLOVERDIM
        // is on are all columns beyond the first three dropped.
        if (!DOOPTIMIZE || KILLOVERDIM) {
            debug.println("WARNING! KILL OVER-3 DIMENSIONS!");
            debug.incLevel(" System before clipping:");
            debug.printCoordEnchanced(retv[0], retv[1][0], ln_r , ln_c );
            debug.decLevel();
            int dims=3;
            double[][] get_new_core_coef = new double[xn][dims];
            double[] get_new_core_norm = new double[dims];
            double[][][] ccresult = new double[2][][];
            ccresult[0] = get_new_core_coef;
            ccresult[1] = new double[][]{get_new_core_norm};
            for (int i = 0; i < dims; i++) {
                get_new_core_norm[i] = new_core_norm[i];
                for (int j = 0; j < xn; j++) {
                    get_new_core_coef[j][i] = new_core_coef[j][i];
                }
            }
            retv = ccresult;
        }
        return retv;
    }

    boolean orthogonalityCheck(double[][] tm1,double[][] tm2, double[] metrics){
        for (int i=0;i<tm1.length;i++){
            for (int j=0;j<tm2.length;j++){
                double tmpd = V.dotUsingMetric(tm1[i], tm2[j], metrics);
                if (Math.abs(tmpd)>0.0001) return false;
            }
        }
        return true;
    }
    
    /**
     * Checks each distinct pair once; the two-set overload checks every cross pair.
     */
    boolean orthogonalityCheck(double[][] tm1, double[] metrics){
        for (int i=0;i<tm1.length;i++){
            for (int j=i+1;j<tm1.length;j++){
                double tmpd = V.dotUsingMetric(tm1[i], tm1[j], metrics);
                if (Math.abs(tmpd)>0.0001) return false;
            }
        }
        return true;
    }
    
    
    
    
    /**
     * conds must not be empty, because conds[0] is read before the length check. Failure yields an
     * array of length 0.
     */
    double[][] findBaseJacobi(double[][] coord, double[] metric, int[] conds ){
        final int s1 = metric.length;
        double[] refv = coord[conds[0]];
       
        final int xn = conds.length;
        if (xn < 2) return new double[0][0];
        double[][] directed= new double[xn-1][s1];
        for (int i=1;i<xn;i++) directed[i-1] = V.minus(coord[conds[i]], refv);
        double[][] dotprod = new double[xn-1][xn-1];
        final double N=xn-1;
        for (int i = 0; i < N; i++) {
            double[] tmp = directed[i];
            for (int j = 0; j < N; j++) {
                double[] tmpv = directed[j];
                dotprod[i][j] = V.dotUsingMetric(tmp, tmpv, metric);
            }
        }
        Clean3D.Matrix m = new Clean3D.Matrix(dotprod);
        
        Clean3D.JacobiTransformation jt = new Clean3D.JacobiTransformation(m);
        double [] ev = jt.d;
        double[][] ev_vectors = jt.v;
        int ev_above_threshold = 0;
        for (int i = 0; i<N; i++)
            if (Math.abs(ev[i]) > 0.0001) ev_above_threshold++;
        double[][] ev_vector_base = new double[ev_above_threshold][s1];
        int starter = 0;
        for(int i=0;i<N;i++) 
            if (Math.abs(ev[i]) > 0.0001) {
                double[] evx = new double[s1];
                for (int j=0;j<N;j++){
                    evx=V.plus(evx, V.dot(ev_vectors[j][i], directed[j]));
                }
                ev_vector_base[starter] = evx;
                if (Math.abs(
                        V.dotUsingMetric(ev_vector_base[starter],metric) - ev[i] ) > 0.0001){
                        debug.reportError(
                                "ERROR: Jacobi based basis generation failed - combined vector length mismatch.");
                        return new double[0][s1];
                };
                ev_vector_base[starter] = V.dot(
                        1/Math.sqrt(Math.abs(ev[i]) ),
                        ev_vector_base[starter]
                );
                
                starter++;
            }
        for (int i=0; i<starter; i++) for (int j=i+1; j<starter; j++)
            if (Math.abs(V.dotUsingMetric(ev_vector_base[i], ev_vector_base[j], metric)) > 0.0001){
                    debug.reportError(
                        "ERROR: Jacobi based basis generation failed - basis set not orthogonal.");
                    return new double[0][s1];
            }
        
        return ev_vector_base;
    }
    
    double[][] findBase(double[][] coord, double[] metric, int[] conds){
        final int s1 = metric.length;
        double[][] new_bases = new double[0][s1];
        double[] refv = coord[conds[0]];
        for (int i=1; i<conds.length;i++){
            double[] tmpv = V.minus( coord[conds[i]], refv );
            for (int sub=0; sub<1; sub++){
                double[] reduced=new double[s1];
                if (sub==0)for (int j=0;j<s1;j++) reduced[j]=tmpv[j];
                else for (int j=0;j<s1; j++)
                    reduced[j]= (metric[j]<0) ? tmpv[j] : 0;
                // Gram-Schmidt step against the bases found so far
                for (int j=0; j<new_bases.length; j++){
                   double[] tmp_v = new_bases[j];
                   reduced=V.minus(reduced, V.dot(
                           V.dotUsingMetric(reduced, tmp_v, metric)/
                           V.dotUsingMetric(tmp_v, tmp_v, metric) , tmp_v));
                }
                double tmpd = V.dotUsingMetric(reduced, reduced, metric);
                // Vectors whose squared metric norm is at most 0.0001 are treated as dependent and
                // dropped. The rest are scaled to a norm of magnitude 1.
                if (Math.abs(tmpd) > 0.0001) {
                    reduced = V.dot( 1/Math.sqrt(Math.abs(tmpd)) , reduced);
                    double[][] newbsum = new double[new_bases.length+1][s1];
                    for (int j=0;j<new_bases.length;j++)
                        newbsum[j]=new_bases[j];
                    newbsum[new_bases.length]=reduced;
                    new_bases=newbsum;
                }
            }
        }
       
        return new_bases;
    }
    
    /**
     * This method only reports and changes nothing. Zero entries in dists mark unconstrained
     * pairs, and those pairs are warned about when closer than a squared distance of 0.9999.
     */
    void checkDistances(double[][] dists, double[][] coord, double[] metrics){
        
        debug.println("Complete. Now checking the max deviation from original distsq. matrix:");
        double maxdiff=0;
        int sx=coord.length;
        for (int kxt=0;kxt<sx;kxt++){
            for (int kyt=kxt+1;kyt<sx;kyt++){
                if (dists[kxt][kyt]!=0.0){
                    double[] ln=V.minus(coord[kxt], coord[kyt]);
                    double mx=Math.abs(V.dotUsingMetric(ln,ln,metrics)-dists[kxt][kyt]);
                    maxdiff = ( mx > maxdiff ? mx : maxdiff);
                }
            }
        }
        debug.println("Maximal deviation from the original matrix: "+maxdiff);
        if (maxdiff>0.00000001){
            for (int kxt=0;kxt<sx;kxt++){
                for (int kyt=kxt+1;kyt<sx;kyt++){
                    if (dists[kxt][kyt]!=0.0){
                        double[] ln=V.minus(coord[kxt], coord[kyt]);
                        if (Math.abs(V.dotUsingMetric(ln,ln,metrics)-dists[kxt][kyt])==maxdiff) 
                            debug.println("   Beetween nodes: "+kxt +" "+kyt);
                    }
                }
            }
        }
        for (int i=0; i<sx; i++) for (int j=i+1;j<sx;j++){
            if (dists[i][j]==0){
                double[] ln=V.minus(coord[i], coord[j]);
                double dsq=V.dotUsingMetric(ln,ln,metrics);
                if (dsq<0.9999){
                    debug.println("Metrid too low for "+i+" - "+j+" diff is "+dsq);
                }
            }
        }
        
        
    }
    
    
    
    
    
    /**
     * Keeps m symmetric.
     */
    void setDistance(double[][] m, int i, int j, double value){
        m[i][j] = value;
        m[j][i] = value;
    }
    
   /**
    * Uses a 0.0001 tolerance, whereas getConnectedNodes treats any exact non-zero entry as a
    * connection.
    */
   public static boolean isConnected(double m[][], int i, int j) {
        return Math.abs(m[i][j]) > 0.0001;
    }
    
     /**
      * Reads column node and includes node itself when the diagonal entry is non-zero.
      */
     public int[] getConnectedNodes(double[][] m, final int node) {
        int[] ret = null;
        int c = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i][node] != 0) {
                c++;
            }
        }
        ret = new int[c];
        c = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i][node] != 0) {
                ret[c] = i;
                c++;
            }
        }
        return ret;
    }
    /**
     * Only nodes with processed[i] == 1 are returned, nearest first by dist[i][node].
     */
    public int[] getConnectedProcessedNodes(double[][] m, int[] processed, int node, double[][] dist) {
        int[] ret = null;
        double[] tmpda=null;
        int c = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i][node] != 0 && processed[i]==1) {
                c++;
            }
        }
        ret = new int[c];
        tmpda=new double[c];
        c = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i][node] != 0 && processed[i] == 1) {
                ret[c] = i;
                tmpda[c]=dist[i][node];
                c++;
            }
        }
        // bubble sort by increasing distance to the node
        boolean sorted=true;
        int topi=tmpda.length-1;
        while(sorted){
            sorted = false;
            for (int i=0;i<topi;i++){
                // The strict comparison keeps the input order for equal distances.
                if (tmpda[i]>tmpda[i+1]){
                    int tmpai=ret[i];
                    ret[i]=ret[i+1];
                    ret[i+1]=tmpai;
                    sorted = true;
                    double tmpd = tmpda[i];
                    tmpda[i]=tmpda[i+1];
                    tmpda[i+1]=tmpd;
                }
            }
         topi--;
        };
        
        return ret;
    }
   
    /**
     * NaN passes through unchanged.
     */
    double clipMinus(double v) {
        return v < 0.0 ? 0.0 : v;
    }
   
    static double sqr(final double d){
        return d*d;
    }
    static double deg2rad(final double d){
        return d*Math.PI/180.0;
    }
   void printHybrydizationStates(SelectionMolecule mol){
     debug.incLevel("Hybridization states");
     // The bound comes from molfrag but atoms are read from mol, so mol needs at least as many
     // atoms. Output numbers are 1-based, and codes other than 0, 2, 3 and 4 print nothing.
     int farad_stopper=molfrag.getNodeCount();
            for (int i = 0; i < farad_stopper; i++) {
                int hybr = mol.getAtom(i).getHybridizationState();
                String outs = "" + (i + 1) + " atom hybr ";
                if (hybr == 0) {
                    debug.println(outs + " unknown ");
                } else if (hybr == 2) {
                    debug.println(outs + " sp1 ");
                } else if (hybr == 3) {
                    debug.println(outs + " sp2 ");
                } else if (hybr == 4) {
                    debug.println(outs + " sp3 ");
                }
            }
     debug.decLevel();
 }
   
    
    /**
     * Rows shorter than the longest are zero-padded, and values are copied out of src.
     */
    public static class Matrix {
        public int rows;
        public int cols;
        public double[][] a;

        public Matrix(double[][] src) {
            rows = src.length;
            int max_cols = 0;
            for (int i = 0; i < rows; i++) {
                if (src[i].length > max_cols) {
                    max_cols = src[i].length;
                }
            }
            cols = max_cols;
            a = new double[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < src[i].length; j++) {
                    a[i][j] = src[i][j];
                }
            }
        }
    }
}
