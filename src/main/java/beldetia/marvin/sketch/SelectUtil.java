/*
 * Tracks a lasso or rectangle drag-selection in the editor and turns it into a selection. Pointer
 * positions are stored as screen coordinates multiplied by 1000 and rounded to ints. begPS or
 * begRS starts a drag. Each doS call rebuilds the temporary document tmpSel from what lies under
 * the shape. endS merges tmpSel into the editor's selection document and clears the shapes, while
 * reset drops them without merging. paintTemps1 draws the outline back in graphics coordinates,
 * and the custom serialization writes a versioned layout that leaves out tmpSel.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SelectUtil implements Cloneable, Serializable {

    private static final long serialVersionUID = 4143211204478415057L;

    // The parent editor
    private transient MolEditor medit;
    
    /**
     * Holds the atoms and objects under the current shape. doS clears and refills it on every
     * change, and endS and reset empty it.
     */
    transient MDocument tmpSel;              // The temporary selection document
    
    // Used for polygon (lasso) selection
    public transient Polygon selPoly = null; // The selection polygon
    
    // Used for rectangle selection
    public transient Rectangle selRect = null; // The selection rectangle
    /**
     * Anchor corner of a rectangle drag. doS rebuilds selRect from it and the current pointer, so
     * the user can drag in any direction. endS and reset do not clear it.
     */
    transient Point selFirst = null;           // The selection start point

    
    /**
     * medit must be non-null, because its document is needed at once to create tmpSel.
     */
    public SelectUtil(MolEditor medit) {
        this.medit = medit;
        tmpSel = MolEditor.createSelectionDoc(
                        this.medit.getDocument());
    }

    @Override
    public Object clone() {
        // The constructor creates a fresh tmpSel that is replaced at once. Both copies then fill
        // and clear one shared temporary document, while each gets its own shape objects.
        SelectUtil o = new SelectUtil(medit);
        // tmpSel is shared with the clone, not copied
        o.tmpSel = tmpSel; 
        if (selPoly != null) {
            o.selPoly = new Polygon(selPoly.xpoints, selPoly.ypoints, selPoly.npoints);
        }
        if (selRect != null) {
            o.selRect = new Rectangle(selRect.x, selRect.y, selRect.width, selRect.height);
        }
        if (selFirst != null) {
            o.selFirst = new Point(selFirst.x, selFirst.y);
        }
        return o;
    }

    
    // Starts polygon selection
    public void begPS(int state) {
        selRect = null;
        // Without Shift and with a non-empty selection, this press only runs edit0(14) to deselect
        // and starts no lasso. With Shift, a lasso starts and endS later adds its result to the
        // existing selection. selRect is cleared first so doS takes the polygon branch.
        if (  (state&InputEvent.SHIFT_MASK) == 0 && 
           !medit.getSelectionDocument().isEmpty()) {
            // deselect first:
            medit.edit0(14);
        } else {
            // add the first point:
            DPoint3 p3 = medit.getScreenPointerPos();
            // Same scaling used throughout: a pointer x of 1.2345 becomes Math.round(1234.5) =
            // 1235.
            int x = (int) Math.round(1000.0 * p3.x);
            int y = (int) Math.round(1000.0 * p3.y);
            selPoly = new Polygon();
            selPoly.addPoint(x,y);
        }
    }


    // Starts rectangle selection
    public void begRS() {
        // A rectangle starts only when no lasso is in progress. It begins as a zero-size rectangle
        // at the pointer, which contains no point.
        if (selPoly == null) { // if it has not yet started in selPoly modification
            DPoint3 p3=medit.getScreenPointerPos();
            int x = (int) Math.round(1000.0 * p3.x);
            int y = (int) Math.round(1000.0 * p3.y);
            selFirst = new Point(x,y);
            selRect = new Rectangle(selFirst.x,selFirst.y,0,0);
        }
    }
    
    // do the current step of the selection process
    public boolean doS() {
        // Returns true when the temporary selection or the containing-object state changed, that
        // is, when a repaint is needed.
        DPoint3 p3=medit.getScreenPointerPos();
        boolean ret = false;
        int x = (int) Math.round(1000.0 * p3.x);
        int y = (int) Math.round(1000.0 * p3.y);
        MDocument doc = medit.getDocument();
        MoleculeGraph tmpSelG = tmpSel.getMainMoleculeGraph();
        if (selPoly != null) { // polygon selection
            int dx = selPoly.xpoints[selPoly.npoints-1]-x;
            int dy = selPoly.ypoints[selPoly.npoints-1]-y;
            // A vertex is added only when the squared distance exceeds 100 scaled units. For
            // example, dx=6 and dy=8 give exactly 100, so no vertex is added; dx=8 and dy=8 give
            // 128, so one is.
            if (dx*dx+dy*dy > 100) { // only when moved far enough from the last point
                tmpSel.clear();
                // add the point to the polygon
                selPoly.addPoint(x,y);
                selPoly = new Polygon(selPoly.xpoints, selPoly.ypoints, selPoly.npoints);
                // A polygon with fewer than three vertices encloses nothing, so tmpSel stays empty
                // after the clear above.
                if (selPoly.npoints > 2) {
                    CTransform3D tr = medit.getPainter().getRTransformRef();
                    DPoint3 dp = new DPoint3();
                    for (int i = 0; i < doc.getObjectCount(); i++) {
                        MObject o = doc.getObject(i);
                        if (o instanceof MChemicalStruct) {
                            // Each atom of the structure's graph union is moved by the render
                            // transform and scaled like the pointer before the inside test. Atoms
                            // are collected individually, while other objects need all their
                            // points inside.
                            MoleculeGraph mg = ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion();
                            for (int j = 0; j < mg.getAtomCount(); j++) {
                                MolAtom a = mg.getAtom(j);
                                a.getLocation(dp);
                                tr.transform(dp);
                                x = (int)Math.round(1000.0*dp.x);
                                y = (int)Math.round(1000.0*dp.y);
                                if (selPoly.inside(x,y)) {
                                    tmpSelG.add(a);
                                }
                            }
                        } else {
                            if (insidePolygon(o, selPoly)) {
                                tmpSel.addObject(o);
                            }
                        }
                    }
                }
                ret = true;
            }
        } else if (selRect != null) { // rectangle selection
            int x1 = selFirst.x;
            int y1 = selFirst.y;
            // Negative extents are normalized. For example, first=(500,400) and pointer=(300,450)
            // give width -200, so x1 becomes 300, width becomes 200 and height stays 50.
            int width = x-selFirst.x;
            int height = y-selFirst.y;
            if (width < 0) {
                x1 += width;
                width = -width;
            }
            if (height < 0) {
                y1 += height;
                height = -height;
            }
            Rectangle r = new Rectangle(x1, y1, width, height);
            // Containment is recomputed only when the normalized rectangle differs from the last
            // one; otherwise this branch leaves ret false.
            if (! r.equals(selRect)) {
                tmpSel.clear();
                selRect = r;
                CTransform3D tr = medit.getPainter().getRTransformRef();
                DPoint3 dp = new DPoint3();
                for (int i = 0; i < doc.getObjectCount(); i++) {
                    MObject o = doc.getObject(i);
                    if (o instanceof MChemicalStruct) {
                        MoleculeGraph mg = ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion();
                        for (int j = 0; j < mg.getAtomCount(); j++) {
                            MolAtom a = mg.getAtom(j);
                            a.getLocation(dp);
                            tr.transform(dp);
                            x = (int)Math.round(1000.0*dp.x);
                            y = (int)Math.round(1000.0*dp.y);
                            // Rectangle.inside counts the left and top edges but not the right and
                            // bottom ones.
                            if (selRect.inside(x,y)) {
                                tmpSelG.add(a);
                            }
                        }
                    } else {
                        if (insideRectangle(o, r)) {
                            tmpSel.addObject(o);
                        }
                    }
                }
                ret = true;
            }
        }
        // Runs on every call, including calls where nothing was added to the temporary graph.
        tmpSelG.regenEdges();
        // Any object that holds the selection is released in both the document and the selection
        // document, and this alone forces a true result.
        if (doc.getObjectContainingSelection()!=null) {
            doc.setObjectContainingSelection(null);
            medit.getSelectionDocument().setObjectContainingSelection(null);
            ret = true;
        }
        return ret;
    }


    // called on MouseUp
    public void endS() {
        // The final doS makes the release position count before the merge.
        doS(); // do the final selection
        MDocument sd = medit.getSelectionDocument();
        MoleculeGraph mg = sd.getMainMoleculeGraph();
        for (int i = 0; i < tmpSel.getObjectCount(); ++i) {
            MObject obj = tmpSel.getObject(i);
            if (obj instanceof MChemicalStruct) {
                MoleculeGraph mgi = ((MChemicalStruct) obj).getMoleculeGraph();
                int mctot = mgi.getAtomCount();
                for (int j = 0; j < mctot; j++) {
                    // Every atom of each structure object held in tmpSel is passed to selectNode
                    // for the selection document's main graph.
                    MolEditor.selectNode(mgi.getAtom(j), mg);
                }
            } else {
                // The contains check keeps an object from being added twice when it was already
                // selected.
                if (!sd.contains(obj)) {
                  sd.addObject(obj);
                }
            }
        }
        medit.rationalizeSelection();
        // After the merge the temporary state is discarded so isSelecting turns false. selFirst
        // keeps its old value.
        tmpSel.clear(); // clear the intermediate selection
        selPoly = null;
        selRect = null;
    }



    /**
     * Abandons the drag without merging anything into the editor's selection.
     */
    public void reset() {
      tmpSel.clear();
      selPoly = null;
      selRect = null;
    }

    
    public void paintTemps1(Graphics g) {
        // Antialiasing is switched on only for the outline and then switched off, so later
        // painting is not affected.
        if ((selPoly != null) || (selRect != null)) {
            MolPainter mp = medit.getPainter();
            MolPainterCommon ren=mp.getCommon();
            ren.setAntialiasing(g, true);
            g.setColor(ren.getAtomHighlightColor());
            if (selPoly != null) {
                drawSel(g,selPoly, mp);
            }
            if (selRect != null) {
                drawSel(g,selRect, mp);
            }
            ren.setAntialiasing(g, false);
        }
    }


    public void prepareMolPaint() {
        // Every object's selected flag is cleared first. Objects are then flagged again only when
        // the real or the temporary selection is non-empty, so both the committed and the
        // in-progress objects are highlighted.
        medit.getDocument().selectAllObjects(false);
        MDocument sd=medit.getSelectionDocument();
        MoleculeGraph sdg = sd.getMainMoleculeGraph();
        MoleculeGraph tmpsdg = tmpSel.getMainMoleculeGraph();
        
        if (! sd.isEmpty() || ! tmpSel.isEmpty()) { 
                SelectionMolecule sdtmp = new SelectionMolecule();
                sdg.clonelesscopy(sdtmp); 
                if (medit.mouseInside || medit.isDragged()) {
                    sdtmp.fuse(tmpsdg);
                }
            sd.selectAllObjects(true);
            // HIGHLIGHT other objects too
            tmpSel.selectAllObjects(true);
        } 
    }    

    /**
     * Returns true only if every point of the object lies inside the polygon. An object with no
     * points counts as inside.
     */
    private boolean insidePolygon(MObject obj, Polygon p) {
        int pnum = obj.getPointCount();
        DPoint3 loc;
        CTransform3D tr = medit.getPainter().getRTransformRef();
        for (int i=0; i < pnum; i++) {
            loc = obj.getPoint(i).getLocation();
            tr.transform(loc);
            int x = (int) Math.round(1000.0*loc.x);
            int y = (int) Math.round(1000.0*loc.y);
            if (!p.inside(x,y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same all-points rule as insidePolygon, using Rectangle.inside edges.
     */
    private boolean insideRectangle(MObject obj, Rectangle r) {
        int pnum = obj.getPointCount();
        DPoint3 loc;
        CTransform3D tr = medit.getPainter().getRTransformRef();
        for (int i=0; i < pnum; i++) {
            loc = obj.getPoint(i).getLocation();
            tr.transform(loc);
            int x = (int) Math.round(1000.0*loc.x);
            int y = (int) Math.round(1000.0*loc.y);
            if (!r.inside(x,y)) {
                return false;
            }
        }
        return true;
    }

    public boolean isSelecting() {
        return (selRect != null) || (selPoly != null);
    }
    
    /**
     * Corners are scaled back by 0.001, moved through the inverse render transform and then
     * converted by calcGP to graphics coordinates before the four edges are drawn. For example,
     * r.x=1235 becomes 1.235.
     */
    private static void drawSel(Graphics g, Rectangle r, MolPainter mp) {
        DPoint3 p1=new DPoint3(0.001*r.x,0.001*r.y,0);
        DPoint3 p2=new DPoint3(0.001*(r.x+r.width),0.001*(r.y+r.height),0);
        CTransform3D tr= mp.getInvRTransformRef();
        tr.transform(p1);
        tr.transform(p2);
        mp.calcGP(p1);
        mp.calcGP(p2);
        drawLine(g, p1.x, p1.y, p2.x, p1.y);
        drawLine(g, p2.x, p1.y, p2.x, p2.y);
        drawLine(g, p2.x, p2.y, p1.x, p2.y);
        drawLine(g, p1.x, p2.y, p1.x, p1.y);
    }

    private static void drawSel(Graphics g, Polygon p, MolPainter mp) {
        int[] xg=new int[p.npoints];
        int[] yg=new int[p.npoints];
        double x1=0, y1=0, x2=0, y2=0;
        DPoint3 p3=new DPoint3();
        CTransform3D tr=mp.getInvRTransformRef();
        MolPainterCommon ren=mp.getCommon();
        // Runs npoints+1 times and uses i%npoints, so the last segment closes back to the first
        // vertex. Only that closing segment uses the highlight color instead of the atom highlight
        // color. A one-vertex polygon draws a zero-length line.
        for (int i=0;i<=p.npoints;i++) {
            int ord=i%p.npoints;
            p3.x=0.001*p.xpoints[ord];
            p3.y=0.001*p.ypoints[ord];
            p3.z=0.0;
            tr.transform(p3);
            mp.calcGP(p3);
            if (i==0) {
                x1=p3.x;
                y1=p3.y;
            } else {
                if (i==p.npoints) {
                    g.setColor(ren.getHighlightColor());
                }
                x2=p3.x;
                y2=p3.y;
                drawLine(g, x1, y1, x2, y2);
                x1=x2;
                y1=y2;
            }
        }
    }

    /**
     * Coordinates are rounded to ints. Any Throwable from drawLine is logged to stderr instead of
     * being thrown, so the rest of the paint still runs.
     */
    private static void drawLine(Graphics g, double x1, double y1, double x2, double y2) {
        int ixi = (int)Math.round(x1);
        int iyi = (int)Math.round(y1);
        int ixf = (int)Math.round(x2);
        int iyf = (int)Math.round(y2);
        try {
            g.drawLine(ixi,iyi,ixf,iyf);
        } catch (Throwable e) { // be verbose about this bug
            System.err.println("Graphics.drawLine bug "+x1
                    +" "+y1+" "+x2+" "+y2+" "+e.getMessage());
        }
    }    

    
    // SERIALIZATION METHODS (readObject, writeObject)
    
    
    
    /**
     * see SketchMode#writeObject()
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Layout: version byte 0, the editor, the polygon point count followed by x,y pairs (0 for
        // no polygon), then an int bitmask (1 means selRect is present, 2 means selFirst is
        // present) followed by their ints. tmpSel is not written.
        out.writeByte(0);
        
        // SERIALIZATION VERSION 0
        out.writeObject(medit);
        if (selPoly != null) {
            out.writeInt(selPoly.npoints);
            for (int i = 0; i < selPoly.npoints; i++) {
                out.writeInt(selPoly.xpoints[i]);
                out.writeInt(selPoly.ypoints[i]);
            }
        } else {
            out.writeInt(0);
        }
        int nullbits = 0;
        if (selRect != null) {
            nullbits |= 0x01;
        }
        if (selFirst != null) {
            nullbits |= 0x02;
        }
        out.writeInt(nullbits);
        if ((nullbits & 0x01) != 0) {
            out.writeInt(selRect.x);
            out.writeInt(selRect.y);
            out.writeInt(selRect.width);
            out.writeInt(selRect.height);
        }
        if ((nullbits & 0x02) != 0) {
            out.writeInt(selFirst.x);
            out.writeInt(selFirst.y);
        }
    }
    
    /**
     * see SketchMode#readObject()
     */
    private void readObject(ObjectInputStream in) 
            throws ClassNotFoundException, IOException {
        
        // Rejects any stream whose version byte is above 0.
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                    + version + ")");
        }
        
        // SERIALIZATION VERSION 0
        medit = (MolEditor) in.readObject();
        // tmpSel is recreated empty from the editor read back, so a temporary selection is not
        // restored.
        tmpSel = MolEditor.createSelectionDoc(medit.getDocument());
        int npoints = in.readInt();
        // A count of 0 restores no polygon, matching the 0 that writeObject writes for a null
        // selPoly.
        if (npoints == 0) {
            selPoly = null;
        } else {
            int[] xpoints = new int[npoints];
            int[] ypoints = new int[npoints];
            for (int i = 0; i < npoints; i++) {
                xpoints[i] = in.readInt();
                ypoints[i] = in.readInt();
            }
            selPoly = new Polygon(xpoints, ypoints, npoints);
        }
        // Fields whose bit is unset are not assigned and keep their initial null.
        int nullbits = in.readInt();
        if ((nullbits & 0x01) != 0) {
            int x, y, width, height;
            x = in.readInt();
            y = in.readInt();
            width = in.readInt();
            height = in.readInt();
            selRect = new Rectangle(x, y, width, height);
        }
        if ((nullbits & 0x02) != 0) {
            int x, y;
            x = in.readInt();
            y = in.readInt();
            selFirst = new Point(x, y);
        }
    }
}
