/*
 * Caches shared Cylinder instances of height 1, keyed by slices, stacks and radius, so equal
 * requests return the same created object. Each lookup changes a single reusable key. Only on a
 * miss is a fresh key stored, because a stored key that later changed could no longer be found
 * under its hash.
 */
package beldetia.marvin.space.render;

import java.util.HashMap;

public class Cylinders {

    HashMap cylinders = new HashMap();
    CylinderKey lookupKey = new CylinderKey();

    public Cylinder getCylinder(int slices, int stacks, double radius) {
        lookupKey.setPrecision(slices, stacks);
        lookupKey.setRadius(radius);
        Cylinder cylinder = (Cylinder) cylinders.get(lookupKey);
        if (cylinder != null) {
            return cylinder;
        }
        cylinder = new Cylinder(radius, 1.0, slices, stacks);
        cylinder.setRadius(radius);
        cylinder.create();
        cylinders.put(new CylinderKey(slices, stacks, radius), cylinder);
        return cylinder;
    }

    public Cylinder getCone(int slices, double radius) {
        // Cones are keyed with stacks 0, which no cylinder request with one or more stacks can
        // match, even though the cone itself is built with one stack.
        lookupKey.setPrecision(slices, 0);
        lookupKey.setRadius(radius);
        Cylinder cylinder = (Cylinder) cylinders.get(lookupKey);
        if (cylinder != null) {
            return cylinder;
        }
        // Arguments are base radius, top radius 0, height 1.0 and slices, so the side narrows to a
        // point at z = 1.
        cylinder = new Cylinder(radius, 0, 1.0, slices);
        cylinder.create();
        cylinders.put(new CylinderKey(slices, 0, radius), cylinder);
        return cylinder;
    }

    public class CylinderKey {

        int slices;
        int stacks;
        double radius;

        CylinderKey() {
        }

        CylinderKey(int slices, int stacks, double radius) {
            this.slices = slices;
            this.stacks = stacks;
            this.radius = radius;
        }

        public int hashCode() {
            // For slices 8, stacks 1 and radius 0.25 the hash is 8 + 1 + 25 = 34. Different keys
            // can share a hash; equals tells them apart and compares radius exactly.
            return slices + stacks + (int) (100 * radius);
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof CylinderKey)) {
                return false;
            }
            CylinderKey key = (CylinderKey) obj;
            return key.radius == radius && key.slices == slices && key.stacks == stacks;
        }

        public void setPrecision(int slices, int stacks) {
            this.slices = slices;
            this.stacks = stacks;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }

    }
}
