package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {
  // minimal metric of the orthogonal candidate to treat it as nonsingular
  public static double OPT_CP_MINORTHOCANDIDATE = 0.2;
  // epsilon defines how high can be the residual distance to accept the structure
  public static double OPT_CP_EPS = 0.0001;
  // set to true to stop the triangulation after one torsion wish has been processed
  public static boolean OPT_CP_ONETORSION = true;
  // never choose a torsion wish to process, if the structure is already determined
  // by the processed bond lengths and angles
  public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
  public static Tracer cltracer = null;

  // this object supposed to hold the geometrical data at a given state of an atom assembly
  public static class FragmentAtomFuseItem {
    int storeID = -1; // id in the nodeStore
    int confNo = -1; // base fragment
    int dim = 0;
    double[] coord = null;
    multiDim base = null; // orthogonal vector basis
    double d2res = 0; 	// scalar defect of placement
    int nextWish = 0; 	// which wish to process next
    int nextChoice = 0; // which choice has been taken (if there are more)
    int reTry = -1; // -1, or the wishNo which must be processed again with another choice
    int reTryChoice = 0; // if reTry has been set, this should be the first choice to take
    int wlSize = 0;
    int[][] choicelog = null;
    int wishTypeToProcess = -1;
    boolean toRefine = false; // this item - because of too much uncertain parameters - must be refined
    protected boolean ready = false;
    boolean checkProximity3D = false; // the source conformer should be checked for 3D proximity at the end
    int state = 0;

    /**
     * storeID and state are not copied, so the clone stays at -1 until it is added to the store.
     * Choicelog always has two rows and is copied row by row.
     */
    public FragmentAtomFuseItem cloneWithChoice(int choice) {
      FragmentAtomFuseItem result = new FragmentAtomFuseItem(this.confNo, this.wlSize);
      if (base != null) {
        if (result.base == null) {
          result.base = new multiDim(base.maxV, base.maxDim);
        }
        result.base.putM(base.getM());
        for (int i = 0; i< base.n; i++)
          result.base.putV(i, base.getV(i));
      }

      // coord is reallocated only when it is shorter. A longer array from the constructor keeps
      // its trailing entries.
      if (result.coord.length < coord.length)
        result.coord = new double[coord.length];
      for (int i=0; i<coord.length; i++)
        result.coord[i] = coord[i];

      result.dim = dim;
      result.d2res = d2res;
      result.nextWish = nextWish;
      result.ready = ready;
      result.toRefine = toRefine;
      result.reTry = reTry;
      result.wishTypeToProcess = wishTypeToProcess;
      result.checkProximity3D = checkProximity3D;
      if (result.choicelog[0].length != this.choicelog[0].length)
        result.choicelog = new int[2][this.choicelog[0].length];
      for (int m=0; m<2; m++)
        for (int i=0; i<this.choicelog[0].length;i++)
          result.choicelog[m][i] = choicelog[m][i];
      result.nextChoice = nextChoice;
      result.reTryChoice = reTryChoice;
      result.setChoice(choice);
      return result;
    }

    public void doTriangulation(WishList wl, FragmentAtomFuseStore store, debugPrintout debug) {
      int lastStep = 0; // 1: init, 2: atom moved or accepted, 3: refine required
      MolAppletRecorder recorder = null;
      if (debug != null && debug.willPrint)
        recorder = new MolAppletRecorder("Triangulation steps", "Triangulation steps");
      while (true) {
        // debug is used here without a null check, so it must never be null. recorder exists only
        // when willPrint is true and is used only under that flag.
        debug.printB("Triangulation entry");
        if (ready) {
          debug.println("Atom ready, break.");
          break;
        }
        if (base.n == 2) {
          debug.println("Atom is ready for mres+/-, break.");
          break;
        }
        if (toRefine) {
          debug.println("Refine required, break");
          break;
        }
        if (!hasMoreWishes()) {
          debug.println("No more wishes, break.");
          break;
        }
        // wishTypeToProcess reaches 3 or more only after a torsion wish has been taken.
        if (Clean3D.OPT_CP_ONETORSION && wishTypeToProcess >= 3) {
          debug.println("One torsion processed, break.");
          break;
        }
        // Torsions are skipped once the residual is within OPT_CP_EPS, or once the base holds
        // max(3,d)-1 vectors (2 for d=3, 3 for d=4).
        if (Clean3D.OPT_CP_NOTORSIONIFDETERMINED
                && (Math.abs(d2res) < Clean3D.OPT_CP_EPS || Math.max(3, base.d) - 1 <= base.n)
                && wl.getWish(getWishNoToProcess()).type == 3
                && wl.getWish(getWishNoToProcess()).type == 3) {
          debug.println("Structure determined, bond angles processed, break.");
          break;
        }
        if (debug != null && debug.willPrint) {
          debug.printHR();
          debug.incLevel("Atom state:");
          printOut(debug);
          debug.decLevel();
        }
        int wishNo = getWishNoToProcess();
        WishListItem wish = wl.getWish(wishNo);
        if (debug != null && debug.willPrint) {
          debug.print("<TABLE border=1><TR><TD colspan=2><CENTER><B>Current Wish</B></CENTER></TD></TR>");
          debug.print("<TR><TD>No:</TD><TD>"+wishNo+"</TD></TR>");
          debug.print("<TR><TD>Choice:</TD><TD>"+getChoice()+"</TD></TR>");
          debug.print("<TR><TD>Type:</TD><TD>"+wish.getType()+"</TD></TR>");
          debug.print("<TR><TD>Data:</TD><TD>"+debugPrintout.formatNumber(wish.d[getChoice()])+"</TD></TR>");
          debug.print("</TABLE>");
          debug.incLevel("wish");
          wish.printout(debug);
          debug.decLevel();
        }
        // store the other choices of this wish as new variants
        if (wish.d.length-1 > getChoice()) {
          debug.incLevel("More choices (append)");
          if (store.maxVariants > store.getSize()) {
            FragmentAtomFuseItem variant = cloneWithChoice(getChoice()+1);
            store.nodes.add(variant);
            variant.storeID = store.nodes.items-1;
            variant.printOut(debug);
          } else
            debug.println("Maximum place variant limit reached, no append");
          debug.decLevel();
        }
        // The first wish seeds the atom at its neighbor wish.atoms[1]. It also loads the fragment
        // metric and starts the residual from the wish's own distance metric.
        if (nextWish == 0) {
          // first wish: start from the neighbor atom
          setCoordinates(store.frags.getCoordinate(confNo, wish.atoms[1]));
          base.putM(store.getFragmentMetric(this));
          setD2res(wish.getDistanceM(0, null, null, null, null, null));
          setWishType(wish.type);
          incWish(wish.type);
          lastStep = 1;
          if (debug != null && debug.willPrint) {
            debug.println("Init (neighbor:"+wish.atoms[1]+")");
            debug.incLevel("Atom state after init");
            printOut(debug);
            debug.decLevel();
            store.writeFusingConformerApplet(debug, this, null, ""+store.atomNo, "Atom state", null, null, recorder);
          }
          continue;
        }
        if (!ready) {
          debug.println("Triangulation step");
          int targetAtom = wish.getTargetAtom();
          if (debug != null && debug.willPrint)
            debug.println("target atom: "+targetAtom);
          if (debug != null && debug.willPrint && Clean3D.cltracer != null) {
            Clean3D.cltracer.doExtensiveDebug = true;
            debug.incLevel("Calculating required metrid");
          }
          double mReq = store.getDistanceM(wish, nextChoice, this);
          if (debug != null && debug.willPrint) {
            if (Clean3D.cltracer != null) {
              Clean3D.cltracer.doExtensiveDebug = false;
              debug.decLevel();
            }
            debug.println("Required metrid: "+debugPrintout.formatNumber(mReq));
          }
          debug.incLevel("Orthogonalisation");
          double[] ortho = V.minus(store.frags.getCoordinate(confNo, targetAtom), getCoordinates());
          if (debug != null && debug.willPrint) {
            debug.println("Initial orthogonal candidate (c_jno - c):");
            debug.printVector(ortho);
          }
          double mPres = 0;
          debug.println("<CENTER><B>Schmidt orthogonalisation</B></CENTER>");
          for (int i=0; i<base.n; i++) {
            double[] v = base.getV(i);
            double dX = V.dotUsingMetric(v, ortho, base.getM());
            double baseM = V.dotUsingMetric(v, base.getM());
            // For base vectors normalized to a metric of +1 or -1, multiplying by baseM gives the
            // same result as dividing by it. mPres collects the metric of the part of the
            // candidate already covered by the base.
            mPres += Clean3D.sqr(dX)*baseM;
            V.minusWriteBackToa(ortho, V.dot(baseM*dX, v));
            if (debug != null && debug.willPrint) {
              debug.println("<B>Process base vector "+i+"</B>");
              debug.println("baseM<sub>i</sub>="+debugPrintout.formatNumber(baseM));
              debug.println("dX<sub>i</sub>="+debugPrintout.formatNumber(dX));
              debug.println("M<sub>pres</sub>="+debugPrintout.formatNumber(mPres));
              debug.println("base_i:");
              debug.printVector(v);
              debug.println("new orthogonal candidate:");
              debug.printVector(ortho);
            }
          }
          if (debug != null && debug.willPrint) {
            debug.println("Orthogonal candidate after orthogonalisaton:");
            debug.printVector(ortho);
            debug.println("Backcheck orthogonality");
            for (int i=0; i<base.n; i++) {
              double dX = V.dotUsingMetric(base.getV(i), ortho, base.getM());
              debug.println("<B>Process base vector "+i+"</B>");
              debug.println("dX<sub>i</sub>="+debugPrintout.formatNumber(dX));
              if (Math.abs(dX) > 0.0001)
                System.err.println("Warning! Orthogonalisation mismatch!");
            }
          }
          double mOrtho = V.dotUsingMetric(ortho, base.getM());
          if (debug != null && debug.willPrint)
            debug.println("M_ortho = "+debugPrintout.formatNumber(mOrtho));
          debug.decLevel();
          // Below this threshold the candidate is treated as singular, because dividing by mOrtho
          // would give a huge scale.
          if (Math.abs(mOrtho) > Clean3D.OPT_CP_MINORTHOCANDIDATE) {
            debug.println("nonsingular ortho");
            // move the atom along the orthogonal candidate to fulfil the required metric
            double scale = (d2res - mReq + mPres + mOrtho)/(2.0*mOrtho);
            V.minusWriteBackToa(coord, V.dot(-scale, ortho));
            d2res -= mOrtho*Clean3D.sqr(scale);
            // The new base vector is scaled by 1/sqrt(|mOrtho|), so its own metric is +1 or -1. It
            // is stored at the next free index base.n.
            base.putV(base.n, V.dot(1.0/Math.sqrt(Math.abs(mOrtho)), ortho));
            incWish(wish.type);
            lastStep = 2;
            if (debug != null && debug.willPrint) {
              debug.println("Atom moved.");
              debug.print("<TABLE border=1><TR><TD colspan=2><B><CENTER>Triangulation parameters</CENTER></B></TD></TR>");
              debug.print("<TR><TD><B><CENTER>Data</CENTER></B></TD><TD><B><CENTER>Value</CENTER></B></TD></TR>");
              debug.println("<TR><TD>prev. M<SUB>res</SUB>:</TD><TD>"+
                      debugPrintout.formatNumber(d2res + mOrtho*Clean3D.sqr(scale))+"</TD></TR>");
              debug.println("<TR><TD>M<SUB>ortho</SUB>:</TD><TD>"+debugPrintout.formatNumber(mOrtho)+"</TD></TR>");
              debug.println("<TR><TD>M<SUB>pres</SUB>:</TD><TD>"+debugPrintout.formatNumber(mPres)+"</TD></TR>");
              debug.println("<TR><TD>M<SUB>req</SUB>:</TD><TD>"+debugPrintout.formatNumber(mReq)+"</TD></TR>");
              debug.println("<TR><TD>Scale f:</TD><TD>"+debugPrintout.formatNumber(scale)+"</TD></TR>");
              debug.println("<TR><TD>M<SUB>res</SUB>:</TD><TD>"+debugPrintout.formatNumber(d2res)+"</TD></TR>");
              debug.println("</TABLE>");
              debug.incLevel("Atom state after move");
              printOut(debug);
              debug.decLevel();
              store.writeFusingConformerApplet(debug, this, null, ""+store.atomNo, "Atom state", null, null, recorder);
              debug.printB("Invoke proximity backcheck");
              // The proximity check runs only while debug printing. Bit 2 of its result reports a
              // failed placement.
              BitSet nd2 = new BitSet(store.fragmentAtomList.length);
              int proximity = store.proximityCheck(this, null, d2res, wl, null, null, nd2, null, debug);
              debug.println("   results: "+proximity);
              if ((proximity & 2) != 0)
                System.err.println("Triangulation failed!");
            }
            continue;
          }
          debug.println("Singular orthogonal candidate");
          // With a singular candidate, the wish is accepted without moving only if the residual
          // already matches. Otherwise the item is flagged for refinement, and the loop leaves on
          // its next pass.
          if (Math.abs(d2res - mReq - mPres) < Clean3D.OPT_CP_EPS) {
            incWish(wish.type);
            lastStep = 2;
            continue;
          }
          toRefine = true;
          lastStep = 3;
        }
      }
      // state 2 marks a finished triangulation.
      state = 2;
      debug.printHR();
      debug.println("<B>Look for required wishes</B>");
      debug.println("There can be requires wishes");
      int required = 0;
      // Every bond-length wish, and every bond-angle wish once a type of 2 or more was reached, is
      // marked processed. This way calcRMSDs also measures those it did not place.
      for (int i=0; i<wl.getSize(); i++) {
        int type = wl.getWish(i).type;
        boolean needed = false;
        switch (type) {
          case 1:
            needed = true;
            debug.println("Needed: BLEN");
            break;
          case 2:
            if (wishTypeToProcess >= 2) {
              needed = true;
              debug.println("Needed: BANGL");
            }
            break;
          default:
            break;
        }
        if (needed && !isWishProcessed(i))
          incWish(0, i, 0);
      }
      if (debug != null && debug.willPrint) {
        debug.printHR();
        debug.println("<B>Triangulation finished</B>");
        debug.incLevel("Atom state:");
        printOut(debug);
        debug.decLevel();
        store.writeFusingConformerApplet(debug, this, null, ""+store.atomNo, "Atom state", null, null, recorder);
        recorder.placeButtonApplet(debug);
      }
    }

    // rmsd[0]: bond length RMSD, rmsd[1]: bond angle RMSD; returns their sum
    public double calcRMSDs(WishList wl, FragmentStore frags, double[] rmsd) {
      // Only processed wishes count. Types other than 1 and 2 are ignored, and a category with no
      // wishes yields 0.
      int processed = getProcessedWishes();
      int[] count = new int[2];
      rmsd[0] = 0;
      rmsd[1] = 0;
      for (int i=0; i<processed; i++) {
        WishListItem wish = wl.getWish(getProcessedWish(i));
        double[] c = getCoordinates();
        Object neighbor1 = null;
        Object neighbor2 = null;
        double value = 0;
        switch (wish.type) {
          case 1: {
            double dsqr = V.dot(V.minus(c, frags.getCoordinate(confNo, wish.atoms[1])));
            rmsd[0] += Clean3D.sqr(Math.sqrt(dsqr) - wish.d[getChoice(i)]);
            count[0]++;
            break;
          }
          case 2: {
            double angle = WishListItem.calcBondAngle(c,
                    frags.getCoordinate(confNo, wish.atoms[1]),
                    frags.getCoordinate(confNo, wish.atoms[2]));
            // The angle difference is wrapped into [-180, 180], so a raw difference of 350 counts
            // as -10.
            double diff = wish.d[getChoice(i)] - angle;
            while (diff > 180.0)
              diff -= 360.0;
            while (diff < -180.0)
              diff += 360.0;
            rmsd[1] += Clean3D.sqr(diff);
            count[1]++;
            break;
          }
          default:
            break;
        }
      }
      for (int i=0; i<2; i++) {
        if (count[i] != 0)
          rmsd[i] = Math.sqrt(rmsd[i]/count[i]);
        else
          rmsd[i] = 0;
      }
      // The two RMSDs are added in their own units, without weighting.
      return rmsd[0] + rmsd[1];
    }

    // place the atom at +/- the residual distance along an orthogonal direction, the mirrored variant is stored
    public void placeMresInSpace(FragmentAtomFuseStore store, debugPrintout debug) {
      // This applies only when exactly two base vectors exist and a positive residual is left. If
      // the subspace has no orthogonal vector, nothing is moved.
      if (base.n == 2 && d2res > 0.0001) {
        debug.printB("+/- place");
        subSpace space = new subSpace(null);
        space.setBase(base);
        space.generateOrthogonalSubspace();
        if (space.ortho.n != 0) {
          if (debug != null && debug.willPrint) {
            debug.println("In-space orthogonals:");
            space.ortho.printDebug(debug);
          }
          double mres = Math.sqrt(Math.abs(d2res));
          double[] v = space.ortho.getV(0);
          base.putV(2, v);
          // The mirror is cloned after the orthogonal direction is stored, so both copies share
          // the same third base vector. This item moves by +mres and the mirror by -mres.
          FragmentAtomFuseItem mirror = cloneWithChoice(0);
          coord = V.plus(coord, V.dot(mres, v));
          mirror.coord = V.plus(mirror.coord, V.dot(-mres, v));
          // If the store is full, the mirrored placement is discarded.
          if (store.maxVariants > store.getSize()) {
            store.nodes.add(mirror);
            mirror.storeID = store.nodes.items-1;
          }
        }
      } else if (d2res <= 0.0001)
        debug.println("Atom is fine, d2res is too small to do anything.");
    }
  }
}
