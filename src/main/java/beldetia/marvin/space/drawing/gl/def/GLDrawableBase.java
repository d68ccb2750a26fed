/*
 * Abstract drawable base that keeps a byte RGB colour and applies it to the GL state before
 * drawing.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

public abstract class GLDrawableBase extends GLBase implements IDrawable {
    
    /**
     * Shadows the inherited field, starting from its value; color() reads only this copy.
     */
    protected byte[] _color = super._color;

    public void color() {
        // Reads three signed bytes from index 0 as red, green and blue.
        gl.glColor3bv(_color,0);
    }

  
    /************** Setters ----------------------------------------------------------------------------------------------- */
     /**
     * Set the drawing color.
     * @param color the new value
     */
    @Override
    public void setColor(byte[] color) {
        _color = color;
    }

   }
