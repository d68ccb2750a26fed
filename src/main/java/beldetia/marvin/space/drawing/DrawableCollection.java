/*
 * Groups drawables under integer keys and forwards each drawing call to all of them, or selection
 * to one by key. Iteration follows HashMap order, so the order in which members draw is
 * unspecified.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;

import java.util.HashMap;

public class DrawableCollection implements IDrawable {

    protected HashMap<Integer, IDrawable> _drawable;
    /**
     * The copy is shallow: later puts or removes on the caller's map do not reach it, but the
     * drawables themselves are shared.
     */
    public DrawableCollection(HashMap<Integer,IDrawable> drawable) {
        _drawable = new HashMap<Integer, IDrawable>(drawable);
    }
    public void draw() {
        for (IDrawable d : _drawable.values()) {
            d.draw();
        }
    }
    public void init() {
        for (IDrawable d: _drawable.values()) {
            d.init();
        }
    }
    public void select(boolean select) {
        for (IDrawable d: _drawable.values()) {
            d.select(select);
        }
    }
    /**
     * i must be a stored key; HashMap.get returns null otherwise and the call throws
     * NullPointerException.
     */
    public void select(int i, boolean select) {
        _drawable.get(i).select(select);
    }
    public Iterable<IDrawable> getIterable() {
        return _drawable.values();
    }
    public void setColor(byte[] color) {
        for (IDrawable d: _drawable.values()) {
            d.setColor(color);
        }
    }
    public DrawType getDrawType() {
        return IDrawable.DrawType.STATIC;
    }
    public int getVertexCount() {
        int sum = 0;
        for (IDrawable d: _drawable.values()) {
            sum += d.getVertexCount();
        }
        return sum;
    }
    public void cleanup() {
        for (IDrawable d: _drawable.values()) {
            d.cleanup();
        }
    }
}
