package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {
  
  boolean DOPARTIALOPT = true;
  boolean DOREARRANGE = true;
  int PSEQGENSTRAT = 1;
  boolean preoptAnytime = true;
  int OPT_TO_USE = 48;
  boolean NEWREFINE = false;
  SelectionMolecule molfrag;
  boolean OPT_DREIDING_MINKOWSKI = false;
  boolean MERGETOBUILDMOL = false;
  
  public static double MINEXT = 0.01;
  
  public static ProgressObserver po = null;
  public static int postep = 0;
  
  debugPrintout debug = new debugPrintout();
  
  double[][][] makeCoords(double[][] dist0,double flag[][],BitSet[] bitVector,int[][] btab,int[][] ctab,SelectionMolecule molecule) {
    debug.setLevel(0);
    debug.println("makeCoords() invoked.");
    // dist0 is packed upper-triangular: dist0[i][j] is the squared distance of pair (i, i+j+1), so
    // n atoms need n-1 rows. Example: dist0[1][0] is pair 1-2.
    int numbOfAtoms=dist0.length+1;
    double[][] dist;
    double[][] dflag;
    dist = new double[numbOfAtoms][numbOfAtoms];
    dflag = new double[numbOfAtoms][numbOfAtoms];
    debug.println("Total nodes: "+numbOfAtoms);    
    for(int i=0;i<dist0.length;i++) {
      for(int j=0;j<dist0[i].length;j++) {
        // A zero entry means no constraint; dist and dflag stay 0 for that pair.
        if(dist0[i][j]!=0) {
          setDistance(dist,i,i+j+1,dist0[i][j]);
          dflag[i][i+j+1]=flag[i][j];
          dflag[i+j+1][i]=flag[i][j];
        }
      }
    }
    debug.incLevel("Given distance square matrix");
    debug.printMatrix(dist);
    debug.decLevel();
    debug.incLevel("Given distance square matrix flags");
    debug.printMatrix(dflag);
    debug.decLevel();
    
    multiDim actMultiDim;
    int[] g;     
    actMultiDim=new multiDim(numbOfAtoms,3*numbOfAtoms);
    actMultiDim.addDim();
    actMultiDim.n=numbOfAtoms;
    new subSpace(actMultiDim);
    // g[x] is -1 until node x is placed, then 1.
    g=new int[numbOfAtoms];
    for(int i=0;i<g.length;i++) {
      g[i]=-1;
    }
    coordGen pseqgen;
    pseqgen=new coordGen(molecule,dist,dflag,actMultiDim,g);
    // Only 0 and 1 select a sequence strategy.
    switch(PSEQGENSTRAT){
      case 0:{
        pseqgen.generateSequenceBasic(bitVector);
        break;
      }
      case 1:{
        pseqgen.generateSequence3();
        break;
      }
    }
    int[] pseq=pseqgen.stepToNode;
    // rpseq[x] < i means node x was placed before step i.
    int[] rpseq=pseqgen.nodeToStep;
    boolean[] partialOptFlag=pseqgen.partialFlag;

    if(numbOfAtoms>0) {
      actMultiDim.setZero(pseq[0]);
      g[pseq[0]]=1;
      debug.incLevel("STEP 0 Place node #"+pseq[0]);
      debug.printVector(actMultiDim.getV(pseq[0]));
      debug.decLevel();
      if(MERGETOBUILDMOL)dumpMolecule(actMultiDim,rpseq,0,molecule);
    }

    if(numbOfAtoms>1) {
      // The second node goes on axis 0 at sqrt|d2|, and the axis metric takes the sign of d2 so
      // the signed squared distance is kept. Example: d2=-4 gives coordinate 2 with metric -1.
      actMultiDim.putV(pseq[1],0,Math.sqrt(Math.abs(dist[pseq[0]][pseq[1]])));
      g[pseq[1]]=1;
      actMultiDim.putM(0,dist[pseq[0]][pseq[1]]>0?1.0:-1.0);
      debug.incLevel("STEP 1 Place node #"+pseq[1]);
      debug.printVector(actMultiDim.getV(pseq[1]));
      debug.decLevel();
      if(MERGETOBUILDMOL)dumpMolecule(actMultiDim,rpseq,1,molecule);
    }

    int cntIn;
    double[][] subXres;
    int opt=0;
    for(int i=2;i<numbOfAtoms;i++) {

      int actNode=pseq[i];
      debug.setLevel(0);
      debug.incLevel("STEP "+i+" Place node #"+actNode);
      int[] nb;
      nb=getNeighbours(actNode,i,dist,ctab,rpseq);
      debug.incLevel("Connected and processed nodes");
      debug.printVector(nb);
      debug.decLevel();
      boolean billPlace=false;
      // The parity-preserving path only applies when there are exactly three processed neighbours,
      // or more than three with flag >= 2 on the fourth.
      if(((nb.length>3)&&(dflag[actNode][nb[3]]>=2))||(nb.length==3)) {
        if(getParity(molecule.getAtom(nb[0]))!=0) {
          cntIn=0;
          int[] nb2;
          nb2=new int[3];
          // Slot 0 is kept for nb[0], so the first two already-placed bonded neighbours of nb[0]
          // go into slots 1 and 2. The neighbour list is replaced only if exactly two such atoms
          // exist.
          for(int j=0;j<ctab[nb[0]].length;j++) {
            if(rpseq[ctab[nb[0]][j]]<i) {
              cntIn++;
              if(cntIn<=2) {
                nb2[cntIn]=ctab[nb[0]][j];
              }
            }
          }
          if(cntIn==2) {
            nb2[0]=nb[0];
            nb=nb2;
            debug.incLevel("New connected and processed nodes for chkParity");
            debug.printVector(nb);
            debug.decLevel();
            // In this mode checkPlace is skipped below, so every in-space candidate counts as
            // clear unless chkWayToGo rejects it.
            billPlace=true;
          }
        }
      }
      

      
      // Init for the processed parts
      boolean refine=false;
      double[] subX;
      double[][] subXT;
      int[] subXpointer=new int[nb.length];
      for(int j=0;j<subXpointer.length;j++)subXpointer[j]=0;
      subX=actMultiDim.getV(nb[0]);
      // subX starts on the first neighbour; range2 is the squared distance still to be covered
      // from subX.
      double range2=dist[nb[0]][actNode]; // Distance square of the point to be placed
      // First processed neighbor is placed to the origin subspace:
      subXpointer[0]=1;
      debug.incLevel("Xi placed to its first neighbour (#"+nb[0]+")");
      debug.printVector(subX);
      debug.decLevel();
      
      subXres=new double[0][0];
      for(int k=1;k<nb.length;k++) {
        int actNb=nb[k];
        debug.setLevel(1);
        debug.incLevel("Look for neighbor #"+actNb);
        debug.incLevel("coordinates");
        debug.printVector(actMultiDim.getV(actNb));
        debug.decLevel();
        double h2=dist[actNode][actNb];
        double h2orig=h2;
        // Distance square between substitues...
        debug.println("d2ij: "+formatNumber(h2)+" d2res: "+formatNumber(range2));
        cntIn=0;
        // Calculate the actual optimal vector
        for(int h=0;h<k;h++) {
          if(subXpointer[h]==1)cntIn++;
        }
        int[] subXi=new int[cntIn];
        cntIn=0;
        for(int h=0;h<k;h++) {
          if(subXpointer[h]==1) {
            subXi[cntIn++]=nb[h];
          }
        }
        subXT=actMultiDim.findBaseJacobi(subXi);
        debug.incLevel("Generate sub base");
        debug.println("Neighbour index for base generation:");
        debug.printVector(subXi);
        debug.println("Processed neighbors sub-space:");
        debug.printCoord(subXT,actMultiDim.getM());
        debug.decLevel();
        // Eliminate wrong dir.
        double[] dir=V.minus(actMultiDim.getV(actNb),subX);
        // Removes from dir its components along the already-fitted subspace. h2 loses the same
        // squared amount, so it stays a squared distance measured in the remaining orthogonal
        // part.
        for(int h=0;h<subXT.length;h++) {
          double s=V.dotUsingMetric(subXT[h],dir,actMultiDim.getM());
          dir=V.minus(dir,V.dot(s/V.dotUsingMetric(subXT[h],subXT[h],actMultiDim.getM()),subXT[h]));
          h2-=s*s/V.dotUsingMetric(subXT[h],subXT[h],actMultiDim.getM());
        }
        debug.incLevel("Orthogonal candidate");
        debug.println("length: "+formatNumber(V.dotUsingMetric(dir,actMultiDim.getM())));
        debug.println("d2res:  "+formatNumber(range2));
        debug.printVector(actMultiDim.getM());
        debug.printVector(dir);
        debug.decLevel();
        
        debug.println("Orthogonal candidate check.");
        boolean wrGrt=false;
        double[] leftSide=actMultiDim.getV(nb[0]);
        for(int f=1;f<k;f++) {
          if(subXpointer[f]==1) {
            double rightSide=V.dotUsingMetric(V.minus(actMultiDim.getV(nb[f]),leftSide),dir,actMultiDim.getM());
            // Tolerance 1e-4 on the metric dot product; beyond it dir is treated as unusable.
            if(Math.abs(rightSide)>0.0001) {
              debug.incLevel("Orthogonality error!");
              debug.reportError("ORTHOGONAL CANDIDATE NOT ORTHOGONAL");
              debug.println("TO "+nb[0]+"-"+nb[f]);
              debug.println("Scalar prod:"+debugPrintout.formatNumber(rightSide));
              debug.println("Overlap matrix:");
              double[][] olm;
              olm=new double[subXT.length][subXT.length];
              for(int c=0;c<subXT.length;c++) {
                for(int r=0;r<subXT.length;r++) {
                  olm[c][r]=V.dotUsingMetric(subXT[c],subXT[r],actMultiDim.getM());
                }
              }
              debug.printMatrix(olm);
              wrGrt=true;
              debug.printHR();
              multiDim md2;
              int[] nb2;
              int cnt=0;
              for(int a=0;a<k;a++)if(subXpointer[a]==1)cnt++;
              nb2=new int[cnt+1];
              cntIn=0;
              for(int a=0;a<k;a++)if(subXpointer[a]==1) {
                nb2[cntIn++]=nb[a];
              }
              nb2[cntIn]=actNb;
              
              double[][] subXt2;
              subXt2=findBaseJacobi(actMultiDim.getV(),actMultiDim.getM(),nb2);
              debug.println("Generate sub base");
              debug.println("Neighbour index for base generation:");
              debug.printVector(nb2);
              debug.println("sub-space:");
              debug.printCoord(subXt2,actMultiDim.getM());
              
              
              debug.printHR();
              md2=new multiDim(subXt2,actMultiDim.getM());
              multiDim ortoMat;
              ortoMat=new multiDim(nb2.length-1,subXt2.length);
              for(int a=0;a<subXt2.length;a++) {
                ortoMat.putM(a,V.dotUsingMetric(subXt2[a],actMultiDim.getM()));
              }
              double[] dw;
              for(int a=1;a<nb2.length;a++) {
                debug.println(nb2[0]+" -> "+nb2[a]);
                dw=md2.doSchmidtOrthogonalisation(V.minus(actMultiDim.getV(nb2[a]),actMultiDim.getV(nb2[0])));
                debug.printVector(dw);
                ortoMat.putV(a-1,dw);
              }
              debug.printHR();
              ortoMat.printDebug(this.debug);
              debug.decLevel();
            }
          }
        }
        // With dir zeroed, w is 0, so this neighbour either already matches or is marked for
        // refinement.
        if(wrGrt) {
          V.setZero(dir);
          h2=h2orig;
        }
        
        
        {
          double w=V.dotUsingMetric(dir,dir,actMultiDim.getM());
          if(Math.abs(w)>0.2) {
            // Trilateration along dir: with x = subX + t*dir + r and r orthogonal to dir,
            // |x-subX|^2 = range2 and |x-actNb|^2 = h2 give t = (range2-h2+w)/(2w), and what is
            // left for r is range2 - w*t^2. Example: w=1, range2=1, h2=1 gives t=0.5 and a new
            // range2 of 0.75.
            double t=(range2-h2+w)/(2*w);
            subX=V.plus(subX,V.dot(t,dir));
            subXpointer[k]=1;
            range2=range2-w*t*t;
            debug.incLevel(" Xi after movement");
            debug.printVector(subX);
            debug.decLevel();
            actMultiDim.putV(actNode,subX);
          } else {
            // Pointer values: 0 not yet used, 1 satisfied by the current position, 2 unsatisfied
            // and left to the refinement step.
            if(Math.abs(h2-range2)<0.01){
              debug.println("d2ij == d2res, done for this node");
              subXpointer[k]=1;
            }
            else {
              subXpointer[k]=2;
              refine=true;
              debug.println("ROUND1 failed, need to refine.");
              debug.println("d2ij="+formatNumber(h2)+" d2res="+formatNumber(range2)+" d2ij-d2res="+(h2-range2));
            }
          }
        }
        if(k==nb.length-1) {
          debug.setLevel(1);
          debug.printHR();
          debug.incLevel("Looking for dist. mismatch");
          debug.println(" d2res:"+formatNumber(range2));
          for(int a=0;a<nb.length;a++) {
            if(subXpointer[a]==1) {
              double w=V.dotUsingMetric(V.minus(actMultiDim.getV(nb[a]),subX),actMultiDim.getM())+range2;
              if(Math.abs(w-dist[actNode][nb[a]])>0.01) {
                debug.reportError("Metrid for node #"+nb[a]+" (from actual #"+actNode+") doesnt match. Actual:"+formatNumber(w)+" Required: "+formatNumber(dist[actNode][nb[a]]));
              }
            }
          }
          debug.decLevel();
          debug.printHR();
          debug.incLevel("Looking for low metrides");
          debug.println("d2res: "+formatNumber(range2));
          for(int a=0;a<numbOfAtoms;a++) {
            if(a!=actNode) {
              if(!isConnected(dist,a,actNode)) {
                if(g[a]==1) {
                  double w=V.dotUsingMetric(V.minus(actMultiDim.getV(a),subX),actMultiDim.getM())+range2;
                  if(w<1) {
                    // A placed node that is not bonded to actNode but would sit closer than
                    // squared distance 1 gets that distance forced to 1. It is appended to nb with
                    // pointer 0, which makes the k loop run on and fit it too. The check repeats
                    // once k reaches the new last index.
                    debug.println("Metrid for node #"+a+" (from actual #"+actNode+") would be "+formatNumber(w)+". Set it to "+1.0);
                    setDistance(dist,a,actNode,1.0);
                    int[] nb2,subXpointer2;
                    nb2=new int[nb.length+1];
                    subXpointer2=new int[subXpointer.length+1];
                    for(int c=0;c<nb.length;c++) {
                      nb2[c]=nb[c];
                      subXpointer2[c]=subXpointer[c];
                    }
                    nb2[nb.length]=a;
                    nb=nb2;
                    subXpointer=subXpointer2;
                  }
                }
              }
            }
          }
          debug.decLevel();
          debug.printHR();           
        }
      }

      debug.println("Finalize placement");
      debug.incLevel("Coordinates and metric for the system");
      debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
      debug.decLevel();
      double w;
      if(!refine) {
        // A residual below MINEXT counts as zero and the current position is accepted.
        if(Math.abs(range2)<MINEXT){
          g[actNode]=1;
          debug.println("Placement done, no need to refine");
        }else{
          debug.incLevel("Try to find an in-space dir.");
          boolean foundIS;
          double[] actV=new double[1];
          foundIS=false;
          coordGen pgen;
          pgen=new coordGen(molecule,dist,dflag,actMultiDim,g);
          debug.println("Generating in-space orthogonals");
          pgen.findInSpaceOrthogonals(nb,subXpointer);
          debug.println("Subspace base:");
          pgen.subSp.base.printDebug(this.debug);
          debug.println("In-space orthogonals:");
          pgen.subSp.ortho.printDebug(this.debug);
          debug.incLevel("Subspace dot orthogonals");
          for(int u=0;u<pgen.subSp.base.n;u++){
            for(int v=0;v<pgen.subSp.ortho.n;v++){
              debug.println(u+" "+v+" "+V.dotUsingMetric(pgen.subSp.base.getV(u),pgen.subSp.ortho.getV(v),actMultiDim.getM()));
            }
          }
          debug.decLevel();
          // Error flags for both directions along each in-space orthogonal
          int t2[]=new int[2*pgen.subSp.ortho.n];
          for(int u=0;u<pgen.subSp.ortho.n;u++){
            actV=V.plus(subX,V.dot(Math.sqrt(Math.abs(range2)),pgen.subSp.ortho.getV(u)));
            if(billPlace==false)t2[2*u]=pgen.checkPlace(actV,actNode); else {
              t2[2*u]=0;
              debug.println("Special parity preserving mode.");
            }
            if(!chkWayToGo(actMultiDim.getV(),actMultiDim.getM(),actNode,subX,pgen.subSp.ortho.getV(u),pgen.getNindex(),pgen.m.getBtab(),pgen.m.getCtab())){
              t2[2*u]|=16;
            }            
            actV=V.minus(subX,V.dot(Math.sqrt(Math.abs(range2)),pgen.subSp.ortho.getV(u)));
            if(billPlace==false)t2[2*u+1]=pgen.checkPlace(actV,actNode);else {
              t2[2*u+1]=0;
              debug.println("Special parity preserving mode.");
            }
            if(!chkWayToGo(actMultiDim.getV(),actMultiDim.getM(),actNode,subX,V.minus(pgen.subSp.ortho.getV(u)),pgen.getNindex(),pgen.m.getBtab(),pgen.m.getCtab())){
              t2[2*u+1]|=16;
            }            
          }
          debug.println("Error flag array:");
          debug.printVector(t2);
          // No break here, so the last usable candidate is the one kept.
          for(int u=0;u<t2.length;u++){
            if(t2[u]==0){
              if(u%2==0){
                actV=V.plus(subX,V.dot(Math.sqrt(Math.abs(range2)),pgen.subSp.ortho.getV(u/2)));
                foundIS=true;
              }else{
                actV=V.minus(subX,V.dot(Math.sqrt(Math.abs(range2)),pgen.subSp.ortho.getV(u/2)));
                foundIS=true;
              }
            }
          }
          if(foundIS){
            
            debug.println("Found in-space orthogonal:");
            debug.printVector(actV);
          }
          debug.decLevel();
          if(foundIS) {
            actMultiDim.putV(actNode,actV);
            g[actNode]=1;
            debug.println("Found proper orthogonal way without opening new dim for d2res = "+formatNumber(range2));
          } else {
            // No usable in-space direction, so a new axis is opened with the sign of range2,
            // giving signed squared length range2.
            int nDim=actMultiDim.addDim();
            actMultiDim.putM(nDim,range2<0?-1.0:1.0);
            actV=new double[actMultiDim.d];
            actV[nDim]=Math.sqrt(Math.abs(range2));
            cntIn=0;
            for(int f=0;f<nb.length;f++) {
              if(subXpointer[f]==1)cntIn++;
            }
            int[] wi=new int[cntIn];
            cntIn=0;
            for(int f=0;f<nb.length;f++) {
              if(subXpointer[f]==1) {
                wi[cntIn++]=nb[f];
              }
            }
            int cntIn2=0;
            for(int f=0;f<nb.length;f++) {
              if(subXpointer[f]==1)cntIn2++;
            }
            int[] wi2=new int[cntIn2];
            cntIn2=0;
            for(int f=0;f<nb.length;f++) {
              if(subXpointer[f]==1) {
                wi2[cntIn2++]=nb[f];
              }
            }
            double[] wsubX=actMultiDim.getV(actNode);
            // The new axis is walked in the direction chkWayToGo accepts, otherwise in the
            // opposite one.
            if(chkWayToGo(actMultiDim.getV(),actMultiDim.getM(),actNode,wsubX,actV,wi2,btab,ctab)) {
              actMultiDim.putV(actNode,V.plus(actMultiDim.getV(actNode),actV));
            } else {
              actMultiDim.putV(actNode,V.minus(actMultiDim.getV(actNode),actV));
            }
            g[actNode]=1;
            debug.println("Open 1 new dimension for d2res = "+formatNumber(range2));
          }
        }
      }else{
        if(NEWREFINE) {
          debug.incLevel("New refinement");
          debug.println("d2res = "+formatNumber(range2));
          debug.println("Neighbor flag array:");
          debug.printVector(subXpointer);
          double[] rba=new double[nb.length];
          for(int c=0;c<nb.length;c++)if(subXpointer[c]==2){
            w=dist[actNode][nb[c]];
            w-=V.dotUsingMetric(V.minus(actMultiDim.getV(actNode),actMultiDim.getV(nb[c])),actMultiDim.getM());
            w-=range2;
            rba[c]=w;
          }
          w=0;
          for(int c=0;c<nb.length;c++)w+=sqr(rba[c]);
          w+=sqr(range2);
          w=Math.sqrt(Math.sqrt(w));
          // Opening two dimensions for reciever
          double u1=w/2+range2/(2*w),u2=w/2-range2/(2*w);
          int d1=actMultiDim.addDim();
          int d2=actMultiDim.addDim();
          actMultiDim.putM(d1,1.0);
          actMultiDim.putM(d2,-1.0);
          actMultiDim.putV(actNode,d1,u1);
          actMultiDim.putV(actNode,d2,u2);
          for(int c=0;c<nb.length;c++)if(subXpointer[c]==2){
            // The neighbour at (-s, s) adds 2*s*w = rba[c] to its squared distance from actNode,
            // which closes its residual exactly. This relies on d1 and d2 being new, so every
            // other node is still 0 there.
            double s=rba[c]/(2*w);
            actMultiDim.putV(nb[c],d1,-s);
            actMultiDim.putV(nb[c],d2, s);
            debug.println("Refined neighbour node #"+nb[c]+" with coordinates "+formatNumber(s));
            subXpointer[c]=1;
          }
          g[actNode]=1;
          debug.decLevel();
          debug.incLevel("Looking for dist. mismatch");
          debug.println(" d2res:"+formatNumber(range2));
          for(int a=0;a<nb.length;a++)if(subXpointer[a]==1){
            w=V.dotUsingMetric(V.minus(actMultiDim.getV(nb[a]),actMultiDim.getV(actNode)),actMultiDim.getM());
            if(Math.abs(w-dist[actNode][nb[a]])>0.01) {
              debug.reportError("Metrid for node #"+nb[a]+" (from actual #"+actNode+") doesnt match. Actual:"+formatNumber(w)+" Required: "+formatNumber(dist[actNode][nb[a]]));
            }
          }
          debug.decLevel();
        } else if(Math.abs(range2)>1.0){
          debug.incLevel("Open 2 new dimensions");
          debug.println("d2res = "+formatNumber(range2));
          int d1=actMultiDim.addDim();
          int d2=actMultiDim.addDim();
          double u=Math.sqrt(Math.abs(range2));
          double sg=range2<0?-1:1;
          actMultiDim.putV(actNode,d1,u);
          // Both metric entries must be set before the loop below, because the distance computed
          // there has to include the range2 contributed by d1 already.
          actMultiDim.putM(d1,sg);
          actMultiDim.putM(d2,-sg);
          // nb[0] always has pointer 1, so starting at c=1 loses nothing.
          for(int c=1;c<nb.length;c++)if(subXpointer[c]==2){
            double s=dist[actNode][nb[c]];
            s=V.dotUsingMetric(V.minus(actMultiDim.getV(actNode),actMultiDim.getV(nb[c])),actMultiDim.getM())-s;
            // The neighbour at (s, s) in d1/d2 adds sg*(u-s)^2 - sg*s^2 = range2 - 2*sg*u*s. With
            // this s the pair ends up at exactly the required squared distance.
            s=s/(2*sg*u);
            actMultiDim.putV(nb[c],d1,s);
            actMultiDim.putV(nb[c],d2,s);
            debug.println("Refined neighbour node #"+nb[c]+" with coordinates "+formatNumber(s));
            subXpointer[c]=1;
          }
          g[actNode]=1;
          debug.decLevel();
        }else{
          // Open 3 new dims to have full refine:
          debug.incLevel("open 3 new dimension");
          debug.println("d2res = "+formatNumber(range2)+" and the refinement ");
          int d1=actMultiDim.addDim();
          int d2=actMultiDim.addDim();
          int d3=actMultiDim.addDim();
          // (2+err)^2 - (2-err)^2 = 8*err = range2 under metrics +1/-1. Example: range2=0.4 gives
          // 2.05^2 - 1.95^2 = 0.4. This branch only runs for |range2| <= 1, so 2-err stays at
          // least 3.75 and the division below cannot hit zero.
          double err=range2/8;
          actMultiDim.putV(actNode,d1,2+err);
          actMultiDim.putV(actNode,d2,2-err);
          actMultiDim.putM(d1,1.0);
          actMultiDim.putM(d2,-1.0);
          actMultiDim.putM(d3,1.0);
          for(int c=1;c<nb.length;c++)if(subXpointer[c]==2){
            double s=dist[actNode][nb[c]];
            s-=V.dotUsingMetric(V.minus(actMultiDim.getV(actNode),actMultiDim.getV(nb[c])),actMultiDim.getM());
            // The equal offsets in d2 (metric -1) and d3 (metric +1) add 2*s*(2-err) to the
            // squared distance, so this s makes it match dist exactly.
            s=s/(2*actMultiDim.getV(actNode,d2));
            actMultiDim.putV(nb[c],d2,s);
            actMultiDim.putV(nb[c],d3,s);
            debug.println("Refined neighbour node #"+nb[c]+" with coordinates "+formatNumber(s));
            subXpointer[c]=1;
          }
          g[actNode]=1;
          debug.decLevel();
        }
      }
      if(debug.doCheck(2)) {
        debug.incLevel("Looking for distance mismatches:");
        for(int w1=0;w1<nb.length;w1++) {
          w=V.dotUsingMetric(V.minus(actMultiDim.getV(nb[w1]),actMultiDim.getV(actNode)),actMultiDim.getM());
          if(Math.abs(w-dist[actNode][nb[w1]])>0.01) {
            debug.println("ERROR! Metrid for node #"+nb[w1]+" (from actual #"+actNode+") doesnt match. Actual:"+formatNumber(w)+
                " Required: "+formatNumber(dist[actNode][nb[w1]])+" difference="+(w-dist[actNode][nb[w1]]));
          }
        }
        debug.decLevel();
      }
      debug.incLevel("Coordinates and metric for the system");
      debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
      debug.decLevel();

      
      // Partial optimization runs only once the system has grown beyond three dimensions.
      if(DOPARTIALOPT&&(actMultiDim.d>3)&&(partialOptFlag[actNode]||preoptAnytime)) {
        debug.incLevel("Doing partial optimization");
        if(opt==0) {
          double[][][] workX=new double[2][1][1];
          workX[0]=actMultiDim.getV();
          workX[1][0]=actMultiDim.getM();
          if(DOREARRANGE) {
            debug.incLevel("Call Jacobi rearrangement");
            debug.println("Invoke Jacobi based system rearrangement.");
            workX=rearrangeSystem(workX,pseq,g);
            debug.printCoordEnchanced(workX[0],workX[1][0],pseq,g);
            debug.decLevel();
            actMultiDim=new multiDim(workX[0],workX[1][0]);
          }
        }

        debug.println("Invoke optimization");
        double[][] work=new double[1][0];
        double[][] mdi2=actMultiDim.getV();
        work[0]=actMultiDim.getM();
        
        debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
        debug.printHR();
        debug.printHR();
        partialOptimizatioToRedD(molfrag,mdi2,work,dist0,flag,bitVector,g,work[0].length,3);
        // The system is rebuilt from the arrays handed to the call, so whatever it writes into
        // them becomes the new coordinates and metric.
        actMultiDim=new multiDim(mdi2,work[0]);
        debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
        debug.decLevel();
      }


      if(MERGETOBUILDMOL)dumpMolecule(actMultiDim,rpseq,i,molecule);
      if(this.po!=null){
        // po and postep are static, so the progress count is shared by all instances.
        this.po.setProgressValue(++this.postep);
      }
    }
    
    debug.decLevel();
    if(debug.doCheck(1)) {
      checkDistances(dist,actMultiDim.getV(),actMultiDim.getM());
      double[][] distSqrRT=new double[numbOfAtoms][numbOfAtoms];
      for(int i=0;i<numbOfAtoms;i++) {
        for(int j=0;j<numbOfAtoms;j++) {
          double w=V.dotUsingMetric(V.minus(actMultiDim.getV(i),actMultiDim.getV(j)),actMultiDim.getM());
          // Signed square root, so negative squared distances stay visible.
          distSqrRT[i][j]=(w<0?-1:1)*Math.sqrt(Math.abs(w));
        }
      }
      debug.incLevel("Recalculated distance square square root mx:");
      debug.printMatrix(distSqrRT);
      debug.decLevel();
    }
    debug.incLevel("Coordinates and metric for the system:");
    debug.printCoordEnchanced(actMultiDim.getV(),actMultiDim.getM(),pseq,g);
    debug.decLevel();
    // Result layout: [0] is the coordinate rows, [1][0] is the metric vector.
    double[][][] workX = new double[2][1][1];
    workX[0]=actMultiDim.getV();
    workX[1][0]=actMultiDim.getM();
    // With partial optimization on, rearrangement already ran inside the loop.
    if(DOREARRANGE&&(!DOPARTIALOPT)) {
      debug.println("Invoke Jacobi based system rearrangement.");
      workX=rearrangeSystem(workX,pseq,g);
      debug.incLevel("Rearranged system:");
      debug.printCoordEnchanced(workX[0],workX[1][0],pseq,g);
      debug.decLevel();
      if(OPT_DREIDING_MINKOWSKI) {
        debug.incLevel("Optimize system");
        myMolecule mol1=new myMolecule(molecule,debug.willPrint?debug:null);
        debug.incLevel("Given molecule:");
        mol1.printout(debug);
        debug.decLevel();

        FuseCommandSequence stPA;
        stPA=new FuseCommandSequence(mol1,debug,3);
        if(debug.willPrint){
          debug.incLevel("Generated sequence:");
          stPA.printout(debug);
          debug.decLevel();
        }
        FragmentStore fragStr;
        fragStr=new FragmentStore(stPA,1);
        FragmentOptimizer fOp;
        fOp=new FragmentOptimizer(fragStr,mol1.a-2,null,null);
        fOp.setStoreMultiDim(actMultiDim,true,actMultiDim.d);
        
        debug.incLevel("Fragment optimizer:");
        fOp.printout(debug);
        debug.decLevel();
        Opt3D.MMOptimization mmo;
        mmo=new Opt3D.MMOptimization(fOp,debug);
        Optimization optimizer;
        optimizer=new Optimization(mmo);
        optimizer.GradOpt(OPT_TO_USE);
        debug.decLevel();
      }
    }
    if(debug.doCheck(1)) {
      checkDistances(dist,workX[0],workX[1][0]);
    }
    return workX;
  }
  
}
