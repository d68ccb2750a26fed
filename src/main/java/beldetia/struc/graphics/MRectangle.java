package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
* Rectangle whose corner and edge midpoints are accessible (movable, selectable).
* Movement of any of these points keeps the shape a <b>parallelogram</b>.
*/
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 2948229815278089239L;

    transient byte internalPointPos = 0;
    transient int internalPointAddCount = 0;

    /**
    * Creates a new MRectangle with default values.
    */
    public MRectangle() {
        // Both corners start at the origin, so the shape is degenerate until setCorners is called
        // with distinct points.
        this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), null, null);
    }

    /**
    * Creates a new MRectangle with the specified values.
    */
    public MRectangle(MPoint pt1, MPoint pt2, Color lineColor,
            Color fillColor) {
        super(true, lineColor, fillColor);
        // Corners are built only after super has set up the closed polyline, since setCorners
        // replaces its point list.
        setCorners(pt1, pt2);
    }

    /**
     * Clone constructor
     */
    protected MRectangle(MRectangle line) {
        super(line);
    }

    //////////////////////////////////// own methods ///////////////////////////
    
    /**
    * Sets the corners of the rectangle
    * (please refer to {@link #getPointRef} for a list of point indexes)
    */
    public void setCorners(MPoint pt1, MPoint pt2) {
        MPoint corners[] = new MPoint[4];
        // The two derived corners take the mean z of the given corners, so a tilted diagonal still
        // yields a flat quadrilateral.
        double cz = (pt1.getZ() + pt2.getZ())/2.;
        
        // Corners run 0, 1, 2, 3 around the outline; pt1 and pt2 end up as diagonal corners 0 and
        // 2.
        corners[0] = new MPoint(pt1);
        corners[1] = new MPoint(pt2.getX(), pt1.getY(), cz);
        corners[2] = new MPoint(pt2);
        corners[3] = new MPoint(pt1.getX(), pt2.getY(), cz);
        
        setPoints(corners);
    }
    
    /////////////////////////////////// overrides //////////////////////////////
    
    /**
     * Returns a copy made by the clone constructor.
     */
    public Object clone() {
        return new MRectangle(this);
    }
    
    //////////////////////////// children and parents /////////////////////////
    
    public void removeChild(MObject child) {
        // intentionally does nothing: the points cannot be removed
    }
    
    //////////////////////////// point ref stuffs!!! ///////////////////////////
    
    /**
    * Returns the number of "active" points.<p>
    * For <code>MRectangle</code> these are the four corners and the
    * four edge midpoints.
    */
    public int getPointRefCount() {
        return 8;
    }
    
    /**
    * <ul>
    * <li>0 ... 3: corners of the rectangle</li>
    * <li>4: point between 1. and 2.</li>
    * <li>5: point between 2. and 3.</li>
    * <li>6: point between 3. and 4.</li>
    * <li>7: point between 4. and 1.</li>
    * </ul>
    */
    public MPoint getPointRef(int idx) {
        double x, y, z;
        // Indexes 4 to 7 are edge midpoints: idx & 3 and (idx+1) & 3 pick the edge's corners, e.g.
        // 7 gives corners 3 and 0.
        if (idx < 4) {
            MPoint pt = super.getPointRef(idx);
            x = pt.getX();
            y = pt.getY();
            z = pt.getZ();
        }
        else {
            MPoint pt1 = super.getPointRef(idx & 0x3);
            MPoint pt2 = super.getPointRef((idx+1) & 0x3);
            x = (pt1.getX() + pt2.getX())/2.;
            y = (pt1.getY() + pt2.getY())/2.;
            z = (pt1.getZ() + pt2.getZ())/2.;
        }
        
        // A fresh point is returned on each call; moving it reshapes this rectangle through
        // MRectanglePoint rather than through the stored corners.
        MPoint pt = new MRectanglePoint(this, idx, x, y, z);
        // The point currently in use, as recorded by addNotify, is reported as selected.
        if (internalPointAddCount != 0 && internalPointPos == idx) {
            pt.setSelected(true);
        }
        return pt;
    }

    //////////////////////// render support ////////////////////////////////////
    
    protected final Object getClipObject(CTransform3D trans) {
        DPoint3 pts[] = new DPoint3[4];
        for (int i=0; i<pts.length; i++) {
            pts[i] = super.getPointRef(i).getLocation();
            trans.transform(pts[i]);
        }
        
        double dx, dy, d, dnx, dny;
        
        // Each diagonal is lengthened by one unit at both ends, so the clip area covers the
        // outline's edge pixels. Coincident opposite corners make d zero and the offsets NaN.
        dx = pts[0].x - pts[2].x;
        dy = pts[0].y - pts[2].y;
        d = Math.sqrt(dx*dx + dy*dy);
        dnx = dx/d;
        dny = dy/d;
        
        pts[0].x += dnx;
        pts[0].y += dny;
        pts[2].x -= dnx;
        pts[2].y -= dny;
        
        dx = pts[1].x - pts[3].x;
        dy = pts[1].y - pts[3].y;
        d = Math.sqrt(dx*dx + dy*dy);
        dnx = dx/d;
        dny = dy/d;
        
        pts[1].x += dnx;
        pts[1].y += dny;
        pts[3].x -= dnx;
        pts[3].y -= dny;
        
        int xs[] = new int[pts.length];
        int ys[] = new int[pts.length];
        
        for (int i=0; i<pts.length; i++) {
            xs[i] = (int)Math.round(pts[i].x);
            ys[i] = (int)Math.round(pts[i].y);
        }
    
        // With an axis-aligned result a Rectangle is returned; width and height get +1 so the far
        // edge pixel is included, e.g. x 2 to 5 gives width 4.
        if (xs[0] == xs[3] && xs[1] == xs[2] &&
            ys[0] == ys[1] && ys[2] == ys[3]) {
            
            int x = Math.min(xs[0], xs[1]);
            int y = Math.min(ys[0], ys[2]);
            int xm = Math.max(xs[0], xs[1]);
            int ym = Math.max(ys[0], ys[2]);
            
            return new Rectangle(x, y, xm-x+1, ym-y+1);
        }
        return new Polygon(xs, ys, xs.length);
    } 
    
    //////////////////////// persistence ///////////////////////////////////////
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the version byte and the point-use state are written; all other state is left to
        // the superclass.
        out.writeByte(0);
        out.writeByte(internalPointPos);
        out.writeInt(internalPointAddCount);
    }
    
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        // Version 0 is the only layout known here, so any higher value is rejected.
        if (version > 0) {
            throw new IOException("Cannot deserialize rectangle object with future version ("
                + version + ")");
        }
        
        internalPointPos = in.readByte();
        internalPointAddCount = in.readInt();
    }
}
