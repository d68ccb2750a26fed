package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Polygon;

class MPolylineModule {
	
	
	/**
	 * Calculates the distance of the polyline from the specified point.
	 * @return the minimum of distances of the endpoints and the lines
	 * connecting them.
	 */
	static double distanceFrom(MPolyline p, double x, double y, 
			CTransform3D transform) {
		double distance = Double.MAX_VALUE;
		double arcAngle = p.getArcAngle();
        int flags = p.getFlags();

        int pcount = p.getPointCount();

        /*
		 * Are we near any of the segments?
		 */
		DPoint3 p1 = new DPoint3();
		DPoint3 p2 = new DPoint3();
        
        /* Start at the second point for an open polygonal chain */
        int i = ((flags & MPolyline.CLOSED_FLAG) == 0) ? 1 : 0;
        for (; i < pcount; ++i) {
			MPoint pt1 = p.getPoint((i+pcount-1)%pcount);
			MPoint pt2 = p.getPoint(i);

			DPoint3 dp1 = pt1.getLocation();
			DPoint3 dp2 = pt2.getLocation();
            
            p1.set(dp1);
            p2.set(dp2);

			if (transform != null) {
				transform.transform(p1);
				transform.transform(p2);
			}

            DPoint3 arcc = null;
            DPoint3 tarcc = null;
            if (arcAngle != 0.0) {
                // The arc center comes from the untransformed points and is transformed
                // separately, so the arc follows the transform.
                arcc = MPolyline.getArcCenter(dp1, dp2, -arcAngle);
                tarcc = new DPoint3(arcc);
                if (transform != null) {
                    transform.transform(tarcc); 
                }                
            }

            double dist;
            double x1 = x - p1.x;
            double y1 = y - p1.y;
            double x2 = x - p2.x;
            double y2 = y - p2.y;
            double xv = p2.x - p1.x;
            double yv = p2.y - p1.y;
            double vlen = Math.sqrt(xv*xv + yv*yv);
            double nvx = xv / vlen;
            double nvy = yv / vlen;
            double d1 = x1*nvx + y1*nvy;
            double d2 = x2*nvx + y2*nvy;

            // Projection before point 1 or past point 2 means the nearest spot is that endpoint.
            if (d1 < 0) {
                /* Distance of point 1 */
                dist = Math.sqrt(x1*x1 + y1*y1); 
            }
            else if (d2 > 0) {
                /* Distance of point 2 */
                dist = Math.sqrt(x2*x2 + y2*y2);
            }
            else if (arcc != null) {
                 /* Distance of the arc */
                double arcr = MPolyline.getArcRadius(dp1, dp2, -arcAngle);   
                double xc = x - tarcc.x;
                double yc = y - tarcc.y;
                double dst = Math.sqrt(xc*xc + yc*yc);
                // Inside the span, the arc distance is how far the point lies from the circle's
                // radius.
                dist = Math.abs(arcr - dst);
            }
            else {
                /* Distance of the segment */
                dist = Math.abs(x1*(-nvy) + y1*nvx);
            }
            if (dist < distance) {
				distance = dist;
			}
		}

        if (p.hasFace()) {
            int[] xnum = new int[pcount];
            int[] ynum = new int[pcount];
            for (i = 0; i < pcount; ++i) {
                DPoint3 dp = p.getPoint(i).getLocation();
                if (transform != null) {
                    transform.transform(dp);
                }
                // Coordinates are scaled by 1000 and rounded because the AWT Polygon works in
                // integers; e.g. 1.2345 becomes 1235.
                xnum[i] = (int)Math.round(dp.x * 1000d);
                ynum[i] = (int)Math.round(dp.y * 1000d);
			}
            Polygon plg = new Polygon(xnum, ynum, xnum.length);
            // A point inside a filled face counts as distance zero.
            if (plg.inside((int)Math.round(x * 1000d), (int)Math.round(y * 1000d))) {
                distance  = 0.0;
			}
		}

        return distance;
    }


    /**
     * Moves the head / tail point by the specified distance.
	 * @param p polyline
     * @param shift the distance to move the end point by
     * @param end <code>MPolyline.HEAD</code> moves the head point, 
     * otherwise the tail point is moved
     * @return the number of degrees turned in case of curved arrow
     */
    static double shiftEndPoint(MPolyline p, double shift,
                              DPoint3 p1, DPoint3 p2,
                              DPoint3 h1, DPoint3 h2, int end,
							  DPoint3 hp1, DPoint3 hp2) {


		double arcAngle = p.getArcAngle();
        if (arcAngle != 0.0) {
			double f = arcAngle*Math.PI / 180.0;
            DPoint3 arcc = MPolyline.getArcCenter(p1, p2, arcAngle);
            /* Calculate the related angle on the arrow */
            double arcr = arcc.distance(p1);
            // The shift is turned into an angle on the arc, e.g. shift 0.5 on radius 2 gives 0.25
            // radians, with the sign following the arc direction.
            double angle = (f < 0.0) ? -shift / arcr : shift / arcr;
            double a = angle;
            if (end == MPolyline.HEAD) {
                /* Rotate the head point backwards along the arc */
                MPolyline.rotate(arcc, -a, h2);
                a = -a;
            }
            else {
                /* Rotate the tail point forwards along the arc */
                MPolyline.rotate(arcc, a, h1);
            }

            // The extra points move with the end point unless they are the same objects as h1 or
            // h2, which are already moved.
            if ((hp1 != null) && (hp1 != h2) && (hp1 != h1)) {
                MPolyline.rotate(arcc, a, hp1);
            }
            if ((hp2 != null) && (hp2 != h2) && (hp2 != h1)) {
                MPolyline.rotate(arcc, a, hp2);
            }
            // Returns degrees; a straight line returns 0.
            return (angle * 180.0 / Math.PI);
        }
        else {
			double len = p1.distance(p2);
			// Unit direction from p1 to p2; coincident points give zero length and NaN.
			double dx = (p2.x-p1.x)/len;
			double dy = (p2.y-p1.y)/len;
			double dz = (p2.z-p1.z)/len;

			double x2 = dx*shift;
			double y2 = dy*shift;
			double z2 = dz*shift;

			if (end == MPolyline.HEAD) {
				h2.x -= x2;
				h2.y -= y2;
				h2.z -= z2;

				// Negating keeps the extra points shifting by the same amount as the head.
				x2 = -x2;
				y2 = -y2;
				z2 = -z2;
			}
			else {
				h1.x += x2;
				h1.y += y2;
				h1.z += z2;
			}

            if ((hp1 != null) && (hp1 != h2) && (hp1 != h1)) {
                hp1.x += x2;
                hp1.y += y2;
                hp1.z += z2;
            }
            if ((hp2 != null) && (hp2 != h2) && (hp2 != h1)) {
                hp2.x += x2;
                hp2.y += y2;
                hp2.z += z2;
            }
        }
        return 0.0;
    }

}
