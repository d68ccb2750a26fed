/*
 * Callback handler whose only key, setClip, swaps the clip on a Graphics for the given Shape and
 * returns the previous clip so the caller can restore it.
 */
package beldetia.marvin.util;

import java.awt.Graphics;
import java.awt.Shape;

public class U11 implements CallbackIface {

    public Object callback(String key, Object params) {
        
        if (key.equals("setClip")) {
           
           Object args[] = (Object[]) params;
           Graphics g = (Graphics) args[0];
           Shape clip = (Shape) args[1];
           Shape r = g.getClip();
           g.setClip(clip);
           return r;
                      
         }
        return null;
    }    
}
