package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface{



    /////////////////////////////////////////////////////////////////
    //  Stopper class
    static public class Stopper {
        /**
         * T_d sums finished intervals in ms and T_0 marks when the running interval began.
         */
        long T_0=0, T_d=0;
        boolean stopped=true;
        /**
         * Does nothing while running, so repeated calls do not reset the current interval.
         */
        public void start() {if (stopped){ T_0=System.currentTimeMillis(); stopped = false;}}
        public Stopper() {start();}
        public Stopper(boolean start) {if (start) start();}
        public long laptime(){
            if (stopped) return T_d;
            else return T_d + (System.currentTimeMillis()-T_0);
        }
        public long stop() {
            if (!stopped) {stopped = true; T_d += System.currentTimeMillis()-T_0;};
            return T_d;
        }
    }
    
    
    
    //////////////////////////////////////////////////////////
    //  Jacobi Transformation class
    
    public static class JacobiTransformation {
        //  Jacobi: calculates eigenvalues and eigenvectors of m
        //  and records them in d and v (eigenvectors as columns).
        //  m is considered to be a real symmetric matrix!
        public double[][] a;
        public double[] d;
        public double[][] v;
        public int n;
        public int nrot;
        
        /**
         * Convergence limit on the sum of absolute off-diagonal entries; once it is below this,
         * the current diagonal is taken as the eigenvalues.
         */
        static final double JACOBI_EPS=0.00001;
        
    
        /**
         * Cyclic Jacobi sweeps over the upper triangle. Afterwards d holds the eigenvalues and
         * column i of v the eigenvector for d[i]. A non-square input only prints an error and
         * leaves every field null or zero.
         */
        public JacobiTransformation(Matrix m) {
            if (m.cols != m.rows) {System.err.println("ERROR - Jacobi! Non square matrix m given."); return;}
            double thresh, theta, tau, t, sm, s, h, g, c;
            int j, k, p, ip, iq, it;
            
            n = m.cols;
            a = new double[n][n];
            for (k=0;k<n;k++) for (p=0;p<n;p++) a[k][p]=m.a[k][p];
            double[] b=new double[n];
            double[] z=new double[n];
            
            v = new double[n][n];
            for (j=0;j<n;j++) v[j][j]=1.0;
            d = new double[n];
            
            // b keeps the diagonal as of the last sweep and z sums the shifts made during a sweep.
            // d is rebuilt from b + z at the end of each sweep, which limits rounding drift.
            for (ip=0; ip<n; ip++){
                b[ip] = a[ip][ip];
                d[ip] = a[ip][ip];
            }
            for (it=1; it<=50; it++){
                
                for (sm=0.0,ip=0;ip<n-1;ip++) {
                    for (iq=ip+1;iq<n;iq++){
                        sm += Math.abs(a[ip][iq]);
                    }
                }
                if (Math.abs(sm) < JACOBI_EPS) return;
                // For the first three sweeps only elements above 0.2*sm/n^2 are rotated, so the
                // big ones go first. After that every nonzero element is rotated.
                if (it < 4) thresh=0.2*sm/(n*n); else thresh=0.0;
                for (ip=0;ip<n-1;ip++) for (iq=ip+1;iq<n;iq++) {
                    g=100.0*Math.abs(a[ip][iq]);
                    // After four sweeps, an element that no longer changes either diagonal value
                    // when scaled by 100 is too small to matter and is just set to zero.
                    if (it>4 && Math.abs(d[ip])+g == Math.abs(d[ip]) && Math.abs(d[iq])+g == Math.abs(d[iq]))
                        a[ip][iq]=0.0;
                    else if (Math.abs(a[ip][iq]) > thresh){
                        h=d[iq]-d[ip];
                        // When h dwarfs the element, theta^2 could overflow, so t = a/h is used
                        // directly.
                        if (Math.abs(h)+g == Math.abs(h))
                            t=(a[ip][iq])/h;
                        else {
                            theta=0.5*h/(a[ip][iq]);
                            // Smaller root of t^2 + 2*t*theta - 1 = 0, so the rotation angle stays
                            // within pi/4.
                            t=1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
                            if (theta < 0.0) t = -t;
                        }
                        c=1.0/Math.sqrt(1.0+t*t);
                        s=t*c;
                        tau=s/(1.0+c);
                        h=t*a[ip][iq];
                        z[ip] -= h;
                        z[iq] += h;
                        d[ip] -= h;
                        d[iq] += h;
                        a[ip][iq]=0.0;
                        // The three ranges keep every touched index pair in row-less-than-column
                        // order, so only the upper triangle of a is read and written.
                        for (j=0;j<ip;j++) rotate(a,j,ip,j,iq,tau,s);
                        for (j=ip+1;j<iq;j++) rotate(a,ip,j,j,iq,tau,s);
                        for (j=iq+1;j<n;j++) rotate(a,ip,j,iq,j,tau,s);
                        // v accumulates the product of all rotations, which is what makes its
                        // columns the eigenvectors.
                        for (j=0;j<n;j++) rotate(v,j,ip,j,iq,tau,s);
                        nrot++;
                    }
                }
                for (ip=0;ip<n;ip++) {
                    b[ip] += z[ip];
                    d[ip] = b[ip];
                    z[ip] = 0.0;
                }
            }
            System.err.println("ERROR - Jacobi! Too many iterations");
        }
            
            
        void rotate(double [][]m,int i,int j, int k,int l,double tau,double s)
        {
           double g=m[i][j];
           double h=m[k][l];
           m[i][j]=g-s*(h+g*tau);
           m[k][l]=h+s*(g-h*tau);
        }
    }






    /////////////////////////////////////////////////////////////////
    //  Matrix class
    static public class Matrix {
        public double[][] a;
        public int cols, rows;
        
        /**
         * Ragged rows are padded with 0.0 up to the longest row. For example, rows of length 2 and
         * 3 give a 2x3 matrix.
         */
        public Matrix(double[][] m){
            rows = m.length;
            cols = 0;
            for (int i = 0; i < rows; ++i)
                if (m[i].length>cols) cols = m[i].length;
            a = new double[rows][cols];
            for (int i = 0; i < rows; ++i)
                for (int j = 0; j < m[i].length; ++j)
                    a[i][j]=m[i][j];
        }
    }
    



    ///////////////////////////////////////////////////
    //  multiDim
    
    /**
        contains multi-dimensional vector space.
    **/

    static public class multiDim {
        
        /**
         * Layout of s: vector v, component i is at s[v*maxDim+i], and the metric sits after the
         * last vector slot at mOffs = maxDim*maxV.
         */
        int maxDim = 0;
        int maxV = 0;
        int mOffs = 0;
        double[] s = null;
        int n = 0,    //  number of vectors
            d = 0;        //  length of the vectors
        boolean expRealloc = false;
        
        public void setExpRealloc(boolean v) {expRealloc = v;}
        
        ///////////////////////////////////////////////////
        //  realloc
        /// dimension and vector number
        void realloc(int d, int v){
            if (d<this.d) d=this.d;
            if (v<n) v=n;
            if (d>maxDim || v>maxV){
                // Old strides are read with the old maxDim before it is replaced, so the copy must
                // run before the fields are updated.
                double[] newdata = new double[d*(v+1)];
                int newOffs=d*v;
                for (int i = 0; i < this.d; ++i) {
                    newdata[newOffs+i]=s[mOffs+i];
                    for (int j = 0; j < n; ++j) newdata[i+j*d]=s[i+j*maxDim];
                }
                maxDim = d;
                maxV = v;
                s=newdata;
                mOffs=newOffs;
            }
        }
        
        
        
        ///////////////////////////////////////////////////
        //  checkSize
        void checkSize(int d, int v){     //  dimension and vector number
            // Growth: with expRealloc, needing dimension 4 when maxDim is 4 reserves (4+1)*2 = 10.
            // Without it, exactly 5. A v of -1 checks only the dimension.
            if (d >= maxDim || v >= maxV)
                realloc((d>=maxDim)?(d+1)*((expRealloc)?2:1):maxDim, (v>=maxV)?(v+1)*((expRealloc)?2:1):maxV);
            if (d >= this.d){
                // Newly added dimensions get metric weight 1.0.
                for ( int i = this.d; i <= d; ++i ) s[mOffs+i] = 1.0;
                this.d = d + 1;
            }
            if (v >= n) n=v+1;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getVcount
        public int getVcount(){
            return n;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getD
        public int getD(){
            return d;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getM (d)
        public double getM(int d){
            // Reading past the current dimension grows the space rather than failing.
            checkSize(d,-1);
            return s[mOffs+d];
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getM ()
        public double[] getM(){
            double[] res = new double[d];
            for (int i = 0; i < d; ++i)
                res[i]=s[mOffs+i];
            return res;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  putM(double[])
        public void putM(double[] m){
            checkSize(m.length-1,-1);
            for (int i = 0; i < m.length; ++i)
                s[mOffs + i] = m[i];
            // Metric entries beyond m.length are reset to 1.0.
            for (int i = m.length; i < d; ++i)
                s[mOffs + i] = 1.0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  putM(int,double)
        public void putM(int i, double m){
            checkSize(i,-1);
            s[mOffs + i] = m;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  putV(int, int, double)
        public void putV(int v, int d, double c){
            checkSize(d,v);
            s[v*maxDim+d]=c;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  putV(int, double[])
        public void putV(int v, double[] c){
            checkSize(c.length-1,v);
            for (int i = 0; i<c.length; ++i)
                s[maxDim*v+i]=c[i];
            // Components beyond c.length are zeroed, so a shorter vector does not inherit old
            // values.
            for (int i = c.length; i<d; ++i)
                s[maxDim*v+i]=0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  setZero(...)
        public void setZero(int v){
            checkSize(0,v);
            for (int i =0; i < d; ++i)
                s[maxDim*v+i] = 0.0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getV()
        public double[][] getV(){
            double[][] res = new double[n][d];
            for (int v = 0; v < n; ++v)
                for (int d = 0; d < this.d; ++d)
                    res[v][d] = s[v*maxDim+d];
            return res;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getV(int)
        public double[] getV(int v){
            double[] res = new double[d];
            // An out-of-range index gives a zero vector and never touches storage.
            if (v<n && v>=0)
                for ( int d = 0; d < this.d ; ++d)
                    res[d] = s[v*maxDim+d];
            return res;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  getV(int,int)
        public double getV(int v, int d){
            if (v<n && v>=0 && d<this.d && d>=0)
                return s[v*maxDim+d];
            else
                return 0.0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  printDebug
        public void printDebug(debugPrintout dp) {
            dp.printCoord(getV(), getM());
        }
        
        
        
        
        //  multiDim construction
        public multiDim(int v, int d){
            n = 0;
            this.d = 0;
            realloc(d,v);
        }
        public multiDim(){
            n = 0;
            d = 0;
        }
        public multiDim(double[][] v, double[] m) {
            int nv=v.length,
                nd=m.length;
            for (int i = 0; i < nv; ++i)
                if (v[i].length>nd) nd=v[i].length;
            if (nd == 0) return;
            if (nv > maxV || nd > maxDim) {
                n = 0;
                d = 0;
                realloc(nd,nv);
            }
            n = nv;
            d = nd;
            for (int i = 0; i < m.length; ++i)
                s[mOffs+i]=m[i];
            for (int i = 0; i < v.length; ++i)
                for (int j = 0; j < v[i].length; ++j)
                    s[i*maxDim+j]=v[i][j];
        }
        
        
        /**
         * Appends one dimension with metric 1.0 and returns its index. For example, d = 3 becomes
         * 4 and 3 is returned.
         */
        public int addDim(){
            checkSize(d,-1);
            return d-1;
        }
        
        
        
        public void schmidtOrthogonalize(){
        }
        
        
        
        ///////////////////////////////////////////////////
        //  doSchmidtOrthogonalisation
        
        /**
            <p>Subtracts from vector <code>v</code> its components parallel to the vectors stored
            in <code>this</code>. This is the Schmidt orthogonalisation process except that 
            no normalization is done. Also, no more than one pass is made: Schmidt orthogonalising agains the 
            vectors in <code>this</code> the vector <code>v</code> and doing the orthogonalisation process again 
            may yield vectors not orthogonal enough! If <code>this</code> was created
            by Jacobi transformation, 
            then the vectors are orthogonalised, so there is no need for another pass.</p>
            
            @returns the coefficients of <code>v</code> in the basis defined by <code>this</code>.
        **/
        public double[] doSchmidtOrthogonalisation(double[] v){
            // v is changed in place. Each projection uses the already reduced v. The coefficients
            // are only correct if the stored vectors have metric norm of magnitude 1, as
            // findBaseJacobi produces.
            double[] res = new double[n];
            for ( int i = 0; i < n; ++i ){
                double scprod=V.dotUsingMetric(  v, getV(i), getM());
                // For a vector with metric norm -1, the projection coefficient changes sign.
                if (V.dotUsingMetric(getV(i),getV(i), getM()) < 0) scprod*=-1;    // vector with negative metric norm
                res[i]=scprod;
                V.minusWriteBackToa( v, V.dot(scprod, getV(i)));
            }
            return res;
        }




        
        ///////////////////////////////////////////////////
        //  metrid
        public double metrid(double[] u){
            if (u!=null && u.length>0) return V.dotUsingMetric(u, getM());
            return 0;
        }
        
        
        
        ///////////////////////////////////////////////////
        //  norm
        public void norm(double[] u){
            if (u!=null && u.length>0){
                double l=Math.sqrt(Math.abs(metrid(u)));
                double d=0;
                // A vector of metric length at most 0.0001 is scaled by 0 and so becomes all
                // zeros.
                if (Math.abs(l) > 0.0001) d=1/l;
                for ( int i = 0; i < u.length; ++i )
                    u[i] *= d;
            }
        }

        public multiDim doJacobi(){
            return new multiDim();
        }



        /**
         * Only the vector data is cleared. Since d drops to 0, the next checkSize refills the
         * metric with 1.0 from index 0.
         */
        public void empty(){
            for ( int v = 0; v < n; ++v )
                for ( int d = 0; d < this.d; ++d )
                    s[v*maxDim+d] = 0.0;
            d = 0;
            n = 0;
        }

        
        public double[] linearCombine(double[] a){
            double[] res = new double[d];
            // Indices of a at or past n contribute nothing, because getV returns 0.0 there.
            for (int i = 0; i < a.length; ++i)
                for (int j = 0; j < res.length; ++j)
                    res[j] += a[i]*getV(i,j);

            return res;
        }

        /**
         * idl[0] is the origin, and the differences to the other idlc-1 listed vectors are
         * eigen-decomposed through their Gram matrix under the metric. With fewer than two
         * indices, res receives only the metric.
         */
        public void findBaseJacobi(multiDim res, int[] idl, int idlc){
            res.empty();
            int 	D = d;
            double[] 	v0 = getV(idl[0]),
                    	norma = getM();
            res.putM(norma);
            int idc = idlc;
            if (idc < 2) return;
            double[][] dv = new double[idc-1][D];
            for (int i = 1; i < idc; ++i)
                dv[i-1]= V.minus(getV(idl[i]), v0);
            double Nv=idc-1;
            double[][] m = new double[idc-1][idc-1];
            for (int i=0; i < Nv; ++i){
                double[] a = dv[i];
                for (int j = 0; j < Nv; ++j){
                    double[] b = dv[j];
                    m[i][j] = V.dotUsingMetric(a,b,norma);
                }
            }
            Matrix mm = new Matrix(m);
            JacobiTransformation jt = new JacobiTransformation(mm);
            double[] ev = jt.d;
            double[][] evs = jt.v;
            int Nzero = 0;
            // Nzero counts the eigenvalues treated as nonzero; it is not read afterwards.
            for (int i = 0; i < Nv; ++i ) if (Math.abs(ev[i]) > 0.0001) ++Nzero;
            int bc = 0;
            for (int i = 0; i < Nv; ++i){
                // Each retained eigenvector gives base = sum_j evs[j][i]*dv[j], whose metric
                // square is ev[i]. Scaling by 1/sqrt(|ev[i]|) makes its magnitude 1. Three
                // collinear points therefore yield a single base vector.
                if (Math.abs(ev[i]) > 0.0001) {
                    double[] base = new double[D];
                    for (int j = 0; j < Nv; ++j)
                        base = V.plus(base, V.dot(evs[j][i], dv[j]));
                    res.putV(bc++,V.dot(1/Math.sqrt(Math.abs(ev[i])), base));
                }
            }
        }
        
        public double[][] findBaseJacobi(int[] idl){
            // Room for idl.length+2 vectors and maxDim+2 dimensions.
            multiDim t = new multiDim(idl.length+2,maxDim+2);
            findBaseJacobi(t,idl,idl.length);
            return t.getV();
        }





        /**
         * null counts as zero. Each component is compared against 0.0001.
         */
        static public boolean isZero(double[] vec) {
            if (vec!=null)
                for (int i = 0; i < vec.length; ++i )
                    if (Math.abs(vec[i]) > 0.0001) return false;
            return true;
        }
    }
    
    


    /////////////////////////////////////////////////////////////////
    //  subSpace class
    static public class subSpace {
        public multiDim nodes = null, base = null, ortho = null;
        public int[] nindex = null;
        public int n = 0;

        void init(){
            nodes = new multiDim();
            base = new multiDim();
            nindex = new int[100];
        }

        public subSpace() {
            init();
        }

        /**
         * With a null argument all fields stay null, and the other methods call init when they
         * need to.
         */
        public subSpace(multiDim md) {
            if (md != null){
                nodes = md;
                base = new multiDim(md.maxV, md.maxDim);
                nindex = new int[md.maxV];
            }
        }
        void setBase(multiDim md){
            base = md;
        }
        public void empty(){
            if (base == null )            init();
            n = 0;
            base.empty();
        }
        public void sync(multiDim md){
            empty();
            n = 0;
            nodes = md;
        }
        public void adminInsert(int v){
            if (nindex == null)            init();
            // Capacity grows to 10 + 2*length, for example from 100 to 210.
            if (n==nindex.length){
                int[] t=new int[10+nindex.length*2];
                for (int i = 0; i < n; ++i) t[i]=nindex[i];
                nindex = t;
            }
            nindex[n++]=v;
        }
        public void doJacobi(){
            if (nodes==null)            init();
            nodes.findBaseJacobi(base, nindex, n);
        }
        /**
         * The whole base is recomputed from all inserted indices on every call.
         */
        public void addJacobi(int v){
            adminInsert(v);
            doJacobi();
        }
        public void generateOrthogonalSubspace(){
            if ( base != null ){
                if (ortho == null){
                    int od=0, od2=0;
                    if ( nodes != null ) {
                        od = nodes.maxV;
                        od2 = nodes.maxDim;
                    } else {
                        od = base.maxV;
                        od2 = base.maxDim;
                    }
                    ortho = new multiDim(od, od2);
                } else ortho.empty();
                ortho.putM(base.getM());
                /*  Each unit vector is Schmidt-orthogonalised against the base; the non-zero results
                    are normalised and kept unless they are parallel or antiparallel to one already kept.
                */
                int om = 0;
                double[] a = new double[base.d];
                // Unit vector i minus its projections on the base. Survivors that have
                // non-negligible metric length span the complement of the base.
                for (int i = 0; i < base.d; ++i){
                    V.setZero(a);
                    a[i] = 1;
                    base.doSchmidtOrthogonalisation(a);
                    if (Math.abs(base.metrid(a))>0.0001){
                        base.norm(a);
                        boolean exists = false;
                        for (int j = 0; j < om && !exists; ++j){
                            // A candidate equal to a kept vector, or to its negation, is dropped.
                            if (multiDim.isZero(V.minus(a, ortho.getV(j))))      exists = true;
                            else if (multiDim.isZero(V.plus(a,ortho.getV(j))))   exists = true;
                        }
                        if (!exists) {
                           // putV copies the values, so reusing a on the next pass leaves the
                           // stored vector unchanged.
                           ortho.putV(om++, a);
                        }
                    }
                }
            }
        }

    }

}
