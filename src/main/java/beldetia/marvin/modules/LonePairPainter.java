/*
 * Draws electron dots and the charge label around one atom of a 2D molecule picture: lone pairs as
 * two small dots and radical electrons as single dots. paint computes the screen directions of the
 * atom's bonds and sorts them. It then places each electron position in turn in the widest free
 * gap, appending every chosen direction so later positions avoid it. When the implicit H label is
 * considered, a second direction list also holds the label direction. modfunc unpacks a generic
 * argument array into paint, and the charge text is drawn last.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Font;
import java.awt.Graphics;

/**
 * This module is used to draw unpaired electrons and lone pairs of electrons
 * at the preferred positions at atoms.
 *
 *
 */
public class LonePairPainter extends MarvinModule {


    /**
     * Creates a new LonePairPainter instance.
     *
     */
    public LonePairPainter() {
        super();
    }

    /**
     * Paints the lone pairs at an atom.
     *
     * arg[0] = graphics
     * arg[1] = tranform
     * arg[2] = atom
     * arg[3] = tranformed atom location
     * arg[4] = atom height (Double)
     * arg[5] = #lone pairs (Integer)
     * arg[6] = whether the implicit H label direction is taken into account (Boolean)
     * arg[7] = font of the charge (Font)
     */
    public Object modfunc(Object arg) {
        // Each element is cast to the type listed above, so a wrong type throws ClassCastException
        // and a null in slots 4 to 6 throws NullPointerException during unboxing.
        Object args[] = (Object[])arg;

        paint((Graphics)args[0],
              (CTransform3D)args[1],
              (MolAtom)args[2],
              (DPoint3)args[3],
              ((Double)args[4]).doubleValue(),
              ((Integer)args[5]).intValue(),
              ((Boolean)args[6]).booleanValue(),
              (Font)args[7]);

        return null;
    }

    /**
     * Set once when the class loads and used by getChargeString only for a charge of exactly -1.
     */
    private static char NEGATIVE_CHARGE_CHAR;
    
	static {
		String java_version = System.getProperty("java.version");
		String os_name=System.getProperty("os.name");
		// A plain hyphen is chosen on Windows when java.version starts with "1.3.1", and an en
		// dash otherwise.
		boolean isJDK131 = os_name.startsWith("Windows") && java_version.startsWith("1.3.1");
		if (isJDK131) {
			NEGATIVE_CHARGE_CHAR = '-';
		} else {
			NEGATIVE_CHARGE_CHAR = '\u2013';
		}
	}
	
    /**
     * Paints @nlp lone pairs on the atom @atom.
     *
     * @param graphics the destination graphics.
     * @param transform the transformation matrix from the model coordinate
     *  system to the drawing coordinate system.
     * @param atom the atom in question.
     * @param location the transformed location of the atom.
     * @param height the atom height.
     * @param nlp the number of lonepairs to be painted.
     * @param paintCharge if <code>true</code>, the direction of the implicit
     *  hydrogen label is also taken into account when placing the lone pairs.
     * @param font the font object to draw the charge.
     */
    public void paint(Graphics graphics,
                      CTransform3D transform,
                      MolAtom atom,
                      DPoint3 location,
                      double height,
                      int nlp,
                      boolean paintCharge,
                      Font font) {

        int sz = atom.getBondCount();

        // indices records which bond each angle belongs to, and sortAngles reorders both arrays
        // together.
        int[] indices = new int[sz];
        for (int i = 0;i < sz;i++) {
            indices[i] = i;
        }
        double[] angles = bondAngles(atom, indices, sz, transform, false);

        // sort in ascending order
        MolPainter.sortAngles(angles, indices, null);

        // Without paintCharge both lists are the same arrays. With it, the second list has one
        // extra slot, index sz, which bondAngles fills with the H label direction.
        int[] indices2 = indices;
        double[] angles2 = angles;

        if (paintCharge) {
            indices2 = new int[sz + 1];
            for (int i = 0;i <= sz;i++) {
                indices2[i] = i;
            }
            angles2 = bondAngles(atom, indices2, sz + 1, transform, true);
            MolPainter.sortAngles(angles2, indices2, null);
        }
        
        int rad = atom.getRadical();
        int rc = atom.getRadicalCount();
        int doubleAmount = 0;
        // Radical codes raise the number of positions: 10, 2, 3 and 7 add two, 1 and 6 add one,
        // and 11 adds three. From here on nlp counts dot groups of both kinds.
        if (rad == 10 || rad == 2) {
            nlp += 2;
        } else if (rad == 1 || rad == 6) {
            nlp ++;
        } else if (rad == 3 || rad == 7) {
            nlp += 2;
        } else if (rad == 11) {
            nlp += 3;
        }

        for (int i = 0;i < nlp;i++) {
            double b = getBestAngle(atom, transform, indices, angles, indices2, angles2, paintCharge, i, nlp);
            
            boolean drawRadicalDot = false;
            
            // An rc of 3 also gives a single dot at the first position, whatever rad is.
            if ((rad == 1 || rc == 3) && i == 0) { // mono radical
                drawRadicalDot = true;
            } else if (rad == 11) { // tri radicals
                if (i < 3) {
                    drawRadicalDot = true;
                }
            } else if (rad == 10 || rad == 2) { // di radicals
                if (i == 0) {
                    // Example: rad 2 with one lone pair gives nlp 3. If the widest gap spans at
                    // least 180° but less than 240°, dots go at i 0 and 2 and the pair at i 1.
                    double l[] = MolPainter.getLargestBondAngle2D(indices2, angles2);
                    if ((l[1] >= Math.PI && l[1] < 4 * Math.PI / 3) || nlp == 2) {
                        drawRadicalDot = true;
                        doubleAmount = 1;
                    }
                } else if (doubleAmount != 0) {
                    if (i == 1 && nlp == 2) {
                        drawRadicalDot = true;
                    } else if (i == 2) {
                        drawRadicalDot = true;
                    }
                } else {
                    // Otherwise the last two positions get the dots; for nlp 3 that is i 1 and 2,
                    // with the pair at i 0.
                    if (i == nlp - 2 || i == nlp - 1) {
                        drawRadicalDot = true;
                    }
                }
            }

            if (drawRadicalDot) {
                paintRadicalDot(graphics, location.x, location.y, height, b);
            } else {
                paintLonePair(graphics, location.x, location.y, height, b);
            }

            // Each chosen direction becomes a pseudo bond with a fresh index, so the following
            // positions fall into the remaining gaps.
            angles = appendDouble(angles, b);
            indices = appendInt(indices, indices.length);

            // If the lists were shared, angles is now one longer than angles2, so angles2 is
            // re-pointed to it. Otherwise the list that includes the H label gets its own copy of
            // b.
            if (angles.length == angles2.length + 1) {
                indices2 = indices;
                angles2 = angles;
            } else {
                angles2 = appendDouble(angles2, b);
                indices2 = appendInt(indices2, indices2.length);
            }
        }

        if (atom.getCharge() != 0) {
            paintCharge(graphics, atom, location.x, location.y, height,
                        transform, font);
        }
    }

    /**
     * Chooses the direction for position ctr of nlp. The H label rule applies only to the first of
     * an odd count; the widest gap rule covers everything else.
     */
    private static double getBestAngle(MolAtom atom,
                                       CTransform3D transform,
                                       int[] indices,
                                       double[] angles,
                                       int[] indices2,
                                       double[] angles2,
                                       boolean paintCharge,
                                       int ctr,
                                       int nlp) {
        double b;

        if (paintCharge && ctr == 0 && (nlp&1) == 1) {
            // Place the first electron pair opposite the h label
            // if the number of electron pairs is odd
            b = getPreferredHLabelAngle(atom, transform) + Math.PI;

            // Label angles 0, 90, 180 and 270° become 180, -90, 0 and 90° after the flip and wrap.
            if (b > Math.PI) {
                b -= 2 * Math.PI;
            }

            // Do not use this direction if it is
            // sufficiently close to a bond angle
            if (Math.abs(closestAngleDiff(angles, b)) > Math.PI / 5) {
                return b;
            }
        }

        // l is used as the start and width of the widest gap in angles2.
        double[] l = MolPainter.getLargestBondAngle2D(indices2, angles2);

        // A first pair out of two goes at one third of a wide gap, leaving room for the second.
        // Example: a 270° gap starting at 0 puts it at 90° rather than 135°.
        if (nlp == 2 && ctr == 0 && l[1] >= 1.2 * Math.PI) {
            b = l[0] + l[1] / 3;
        } else if (nlp > 2 && ctr == 0 && l[1] >= Math.PI && l[1] < 4 * Math.PI / 3) {
            b = l[0] + l[1] / 3;
        } else {
            b = l[0] + l[1] / 2;
        }

        // Results are kept in (-180°, 180°] so closestAngleDiff compares like ranges.
        if (b > Math.PI) {
            b -= 2 * Math.PI;
        }

        return b;
    }

    /**
     * The two dots sit 15° either side of angle, at distance height from the atom centre. y is
     * subtracted because screen y grows downward.
     */
    private static void paintLonePair(Graphics g,
                                      double x0,
                                      double y0,
                                      double height,
                                      double angle) {
        double r = 0.1 * height;
        // Example: height 10 gives r 1 and diameter 2 pixels; the diameter never drops below 1.
        int w = (int)Math.round(Math.max(2 * r, 1));

        double a = Math.PI / 12;

        double x = x0 + height * Math.cos(angle - a);
        double y = y0 - height * Math.sin(angle - a);

        g.fillOval((int)Math.round(x - r), (int)Math.round(y - r), w, w);

        x = x0 + height * Math.cos(angle + a);
        y = y0 - height * Math.sin(angle + a);

        g.fillOval((int)Math.round(x - r), (int)Math.round(y - r), w, w);
    }

    /**
     * Same geometry as paintLonePair, but with a single dot directly on angle.
     */
    private static void paintRadicalDot(Graphics g,
                                        double x0,
                                        double y0,
                                        double height,
                                        double angle) {
        double r = 0.1 * height;
        int w = (int)Math.round(Math.max(2 * r, 1));

        double x = x0 + height * Math.cos(angle);
        double y = y0 - height * Math.sin(angle);

        g.fillOval((int)Math.round(x - r), (int)Math.round(y - r), w, w);
    }
    
    
	
    private static void paintCharge(Graphics g,
                                    MolAtom atom,
                                    double x0,
                                    double y0,
                                    double height,
                                    CTransform3D transform,
                                    java.awt.Font font) {

    	// default: +45 deg
        double charge_rot_angle = Math.PI/4;
        // degrees
        final double deg = Math.PI/180;
        // With no bonds the difference is 360°, outside the window, so the default direction
        // stays.
        double angleDiff = closestAngleDiff(atom, transform, charge_rot_angle);
        double charge_rot_angle_window = 25 * deg;
        // move the charge away from a bond that is too close to the default direction
        if(angleDiff>-charge_rot_angle_window && angleDiff<charge_rot_angle_window){
            if(angleDiff<=0){
                // Example: a bond at 55° gives a diff of -10°, and the label moves to 30°, exactly
                // 25° below the bond. A bond at 35° moves it to 60°.
                charge_rot_angle = charge_rot_angle - charge_rot_angle_window - angleDiff;
            } else {
                charge_rot_angle = charge_rot_angle + charge_rot_angle_window - angleDiff;
            }
        }

        double x = x0 + (1.1 * height) * Math.cos(charge_rot_angle);
        double y = y0 - (1.1 * height) * Math.sin(charge_rot_angle);

        int ix = (int)Math.round(x);
        int iy = (int)Math.round(y);

        // The caller's font is restored so later drawing on g is unaffected.
        java.awt.Font savedFont = g.getFont();

        g.setFont(font);
        g.drawString(getChargeString(atom.getCharge()), ix, iy);

        g.setFont(savedFont);
    }


    /**
     * Angles come back in the order of indices. With includeHCharge, the last slot holds the H
     * label direction instead of a ligand.
     */
    private static double[] bondAngles(MolAtom atom,
                                       int[] indices,
                                       int sz,
                                       CTransform3D transform,
                                       boolean includeHCharge) {
        double[] angles = new double[sz];
        DPoint3 p0 = atom.getLocation();
        transform.transform(p0);

        for (int i = 0;i < sz;i++) {
            double b;

            if (!includeHCharge || i != sz - 1) {
                DPoint3 p = ((MolAtom)atom.getLigand(indices[i])).getLocation();
                transform.transform(p);
                b = p0.angle2D(p.x, p.y);
            } else {
                b = getPreferredHLabelAngle(atom, transform);
            }

            angles[i] = b;
        }

        return angles;
    }

    /**
     * Maps label direction codes 0, 2 and 1 to 0, 90 and 180°, and any other code to 270°. These
     * are right, up, left and down on screen, given how the painters use angles.
     */
    private static double getPreferredHLabelAngle(MolAtom atom,
                                                  CTransform3D transform) {
        int hpos = atom.getPreferredLabelDir(transform, atom.
                                             getImplicitHcount());
        double angle;

        if (hpos == 0) {
            angle = 0;
        } else if (hpos == 2) {
            angle = 0.5 * Math.PI;
        } else if (hpos == 1) {
            angle = Math.PI;
        } else {
            angle = 1.5 * Math.PI;
        }

        return angle;
    }

    private static String getChargeString(int charge) {
        final boolean plus = charge > 0;
        // Only -1 uses NEGATIVE_CHARGE_CHAR; other negative charges use a hyphen. The caller never
        // passes 0.
        final char c = plus ? '+' : charge == -1 ? NEGATIVE_CHARGE_CHAR : '-';
        final int value = plus ? charge : -charge;
        
        StringBuffer buf = new StringBuffer();

        // Examples: +1 gives "+", +2 gives "++", +3 gives "3+", -2 gives "--" and -4 gives "4-".
        if (value <= 2) {
            buf.append(c);
            if(value==2)
            	buf.append(c);

        } else {
            buf.append(value);
            buf.append(c);
        }

        return buf.toString();
    }

    /**
     * Returns the signed difference between the given angle and the
     * closest bond angle of the atom.
     */
    private static double closestAngleDiff(MolAtom atom,
                                           CTransform3D transform,
                                           double angle) {
        // The angles are recomputed unsorted, and only real bonds count here.
        final int sz = atom.getBondCount();

        final int[] indices = new int[sz];
        for (int i = 0;i < sz;i++) {
            indices[i] = i;
        }
        final double angles[] = bondAngles(atom, indices, sz, transform, false);

        return closestAngleDiff(angles, angle);
    }

    /**
     * Returns the signed difference between the given angle and the
     * closest angle in the given angle array.
     */
    private static double closestAngleDiff(double[] angles, double angle) {
        final double TWOPI = 2.0 * Math.PI;
        // Starts at 360° so an empty array returns 360°, which every window check treats as far
        // from all bonds. Ties keep the earlier angle.
        double min = TWOPI;

        for (int i = 0;i < angles.length;i++) {
            double iangle = angles[i];
            // Differences are wrapped into (-180°, 180°]. Example: 170° against a bond at -170°
            // gives 340°, which becomes -20°.
            double diff = angle - iangle;
            if (diff <= -Math.PI) {
                diff += TWOPI;
            } else if (diff > Math.PI) {
                diff -= TWOPI;
            }

            if (Math.abs(diff) < Math.abs(min)) {
                min = diff;
            }
        }

        return min;
    }


    /**
     * Returns a new array one longer than the input and leaves the input unchanged, which paint
     * relies on while the lists are shared.
     */
    private static double[] appendDouble(double[] array, double append) {
        double[] ar = new double[array.length + 1];
        System.arraycopy(array, 0, ar, 0, array.length);
        ar[array.length] = append;

        return ar;
    }

    private static int[] appendInt(int[] array, int append) {
        int[] ar = new int[array.length + 1];
        System.arraycopy(array, 0, ar, 0, array.length);
        ar[array.length] = append;

        return ar;
    }
}
