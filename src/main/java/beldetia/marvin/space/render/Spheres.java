/*
 * Caches one created Sphere per precision and radius pair, building and filling a new one on the
 * first request and returning that same instance afterwards.
 */
package beldetia.marvin.space.render;

import java.util.HashMap;

public class Spheres {
    
    HashMap spheres = new HashMap();
    SphereKey sk = new SphereKey();
    
    /**
     * Lookups reuse the mutable key sk to avoid allocating; a miss stores a fresh SphereKey, since
     * a stored key changed by later lookups would no longer be found.
     */
    public Sphere getSphere(int precision, double radius) {
        sk.setPrecision(precision);
        sk.setRadius(radius);
        Sphere sphere = (Sphere)spheres.get(sk);
        if (sphere != null)
            return sphere;
        sphere = new Sphere(precision);
        sphere.setRadius(radius);
        sphere.create();
        spheres.put(new SphereKey(precision,radius),sphere);
        return sphere;
    }
    
    public class SphereKey {
        int precision;
        double radius; 
        
        
        SphereKey(){  
        }
        
        SphereKey(int precision, double radius){
            this.precision = precision;
            this.radius = radius;
        }
        
        /**
         * Precision 20 with radius 1.5 hashes to 20+150 = 170; equals compares radius with exact
         * ==.
         */
        public int hashCode() {
            return  precision + (int)(100 * radius);
        }
        
        
        public boolean equals(Object o)        {
            if (!(o instanceof SphereKey))
                return false;
            SphereKey key = (SphereKey) o;
            return  (key.radius == radius) && 
                    (key.precision == precision);
        }
        
        public void setPrecision(int precision) {
            this.precision = precision;
        }
        
        public void setRadius(double radius) {
            this.radius = radius;
        }
    }
}
