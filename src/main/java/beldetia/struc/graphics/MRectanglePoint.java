/*
 * Represents one of the eight movable points of a rectangle (corners 0–3, edge midpoints 4–7) that
 * MRectangle hands out. Moving the point through setXYZ or transform rebuilds the parent's four
 * corners so the shape stays a parallelogram, then stores them with setPoints. addNotify and
 * removeNotify update the parent's internalPointPos and internalPointAddCount, and isSelectableNow
 * reads them. Equality uses only position and parent identity. Serialization stores only a version
 * byte and the position; the parent is transient.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class MRectanglePoint extends MPoint {

    private static final long serialVersionUID = -3067277054033050963L;
    private transient byte positionInRect;
    transient MRectangle parentRect;

    /**
    * <p> A list of point positions are at {@link MRectangle#getPointRef}`s doc.
    */
    public MRectanglePoint(MRectangle r, int pos, double x, double y, double z) {
        super(x, y, z);
        positionInRect = (byte)pos;
        parentRect = r;
    }
    
    public MRectanglePoint(MRectangle r, int pos, MPoint pt) {
        super(pt);
        positionInRect = (byte)pos;
        parentRect = r;
    }
    
    public MRectanglePoint(MPoint pt) {
        super(pt);
        positionInRect = 0;
        parentRect = null;
    }
    
    /**
     * The copy gets no parent, so isSelectableNow returns false for it.
     */
    protected MRectanglePoint(MRectanglePoint pt) {
        super(pt);
        positionInRect = pt.positionInRect;
        parentRect = null;
    }

    public boolean equals(Object o) {
        return (o instanceof MRectanglePoint) && 
            equals((MRectanglePoint)o);
    }
    
    /**
     * Coordinates are ignored, so a moved point still equals another point with the same position
     * in the same rectangle.
     */
    public boolean equals(MRectanglePoint pt) {
        return positionInRect == pt.positionInRect &&
                parentRect == pt.parentRect;
    }
    
    public Object clone() {
        return new MRectanglePoint(this);
    }
    
    // only one point is selectable at the same time
    // -> points are selectable only if the parent object is not selected
    public boolean isSelectableNow() {
        // While any point is added, only the point at the recorded position stays selectable.
        return parentRect != null && !parentRect.isSelected() &&
                (parentRect.internalPointAddCount == 0 ||
                parentRect.internalPointPos == positionInRect);
    }
    
    public boolean isChildOf(MObject parent) {
        return parentRect == parent;
    }
    
    // parent notification - records which point of the rectangle is in use
    
    public void addNotify() {
        parentRect.internalPointPos = positionInRect;
        parentRect.internalPointAddCount++;
    }
    
    public void removeNotify() {
        // The position resets to 0 only when the count drops to zero; with nested adds, the last
        // added position stays recorded.
        if (--parentRect.internalPointAddCount == 0) {
            parentRect.internalPointPos = 0;
        }
    }
    
    // overrides some methods for special "parallelogram" behavior

    public void setXYZ(double x, double y, double z) {
        super.setXYZ(x, y, z);
        correctOtherCorners();
    }
    
    public void transform(CTransform3D trans, int atomRefFlags) {
        super.transform(trans, atomRefFlags);
        correctOtherCorners();
    }
    
    /**
     * Builds unit vectors along edge 0→1 (dx1, dy1) and edge 3→0 (dx2, dy2). It then measures this
     * point's offset (tx, ty) from the spot it has in the current corners, projects that offset
     * onto each vector, and shifts the affected corners by those projections.
     */
    private void correctOtherCorners() {
        MRectangle rc = parentRect;
        MPoint pts[] = new MPoint[4];
        for (int i=0; i<pts.length; i++) {
            pts[i] = rc.getPoint(i);
        }
        
        // calculates base vectors
        
        double dx = pts[1].getX() - pts[0].getX();
        double dy = pts[1].getY() - pts[0].getY();
        double vlen = Math.sqrt(dx*dx + dy*dy);
        double dx1 = dx/vlen;
        double dy1 = dy/vlen;
    
        double dx2, dy2;
        dx2 = pts[0].getX() - pts[3].getX();
        dy2 = pts[0].getY() - pts[3].getY();
        vlen = Math.sqrt(dx2*dx2 + dy2*dy2);
        dx2 = dx2/vlen;
        dy2 = dy2/vlen;
    
        // transform points of other vectors relative to our translation
        double tx, ty;
        MPoint pt1, pt2;
        
        // middle-point case
        if (positionInRect >= 4) {
            // Midpoint example: position 5 uses corners 5&3=1 and 6&3=2, and the offset is
            // measured from their average.
            pt1 = pts[positionInRect & 0x3];
            pt2 = pts[(positionInRect+1) & 0x3];
            tx = getX() - (pt1.getX() + pt2.getX())/2.;
            ty = getY() - (pt1.getY() + pt2.getY())/2.;
        }
        // corner case
        else {
            tx = getX() - pts[positionInRect].getX();
            ty = getY() - pts[positionInRect].getY();
            
            // Position 0 takes neighbours 1 and 3; the swap for even positions makes pt1=pts[3]
            // and pt2=pts[1]. pt1 moves along dx1 and pt2 along dx2, and the opposite corner stays
            // put.
            pt1 = pts[(positionInRect+1) & 0x3];
            pt2 = pts[(positionInRect+3) & 0x3];
            if (0 == (positionInRect & 0x1)) {
                MPoint ptx = pt1;
                pt1 = pt2;
                pt2 = ptx;
            }
        }
    
        // calculates projections
        double dp1 = tx*dx1 + ty*dy1;
        double projx1 = dx1*dp1;
        double projy1 = dy1*dp1;
        
        double dp2 = tx*dx2 + ty*dy2;
        double projx2 = dx2*dp2;
        double projy2 = dy2*dp2;
        
        if (positionInRect < 4) {
            // The dragged corner takes this point's full coordinates, z included; the neighbours
            // keep their z.
            pts[positionInRect].setXYZ(getX(), getY(), getZ());
            pt1.setXYZ(pt1.getX() + projx1, pt1.getY() + projy1, pt1.getZ());
            pt2.setXYZ(pt2.getX() + projx2, pt2.getY() + projy2, pt2.getZ());
        }
        else {
            // middle point: both corners of its edge move by the same projection
            double projx = projx1;
            double projy = projy1;
            
            // Odd midpoints (edges 1–2 and 3–0) shift their edge along dx1; even midpoints (edges
            // 0–1 and 2–3) shift it along dx2.
            if (0 == (positionInRect & 0x1)) {
                projx = projx2;
                projy = projy2;
            }
            
            pt1.setXYZ(pt1.getX() + projx, pt1.getY() + projy, pt1.getZ());
            pt2.setXYZ(pt2.getX() + projx, pt2.getY() + projy, pt2.getZ());
        }
        rc.setPoints(pts);
    }
    
    ////////////////////////// persistence stuffs ///////////////////////////////
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Version 0 format: version byte, then the position byte; readObject rejects any higher
        // version.
        out.writeByte(0);
        out.writeByte(positionInRect);
    }
    
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize point object with future version ("
                + version + ")");
        }
        positionInRect = in.readByte();
    }
}
