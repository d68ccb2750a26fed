package beldetia.marvin.space.drawing;

import java.util.ArrayList;

/**
 * class to represent arrays of graphical data (vertex, normal, color)
 *
 */

public class GData {
    /**
     * Constructors only store the value; nothing in this class reads it back or checks it against
     * the data.
     */
    public final int glPrimitiveType;
    //data arrays
    public ArrayList<Float> vArr, nArr, cArr;

    /**
     * Layout is {minX, minY, minZ, maxX, maxY, maxZ}. Stays null until the first vertex is seen,
     * so an empty GData has no box.
     */
    public float[] bbox;



    /**
     *
     * @param glPrimitiveType type of OpenGL primitive data
     */
    public GData(final int glPrimitiveType){
        this.glPrimitiveType = glPrimitiveType;
        vArr = new ArrayList<Float>();
        nArr = new ArrayList<Float>();
        cArr = new ArrayList<Float>();

    }

    /**
     * array list constructor with elementCount2Size param to set vArr, nArr and cArr elementCount
     *
     * @param elementCount2Size number of vertices in an array
     * @param glPrimitiveType type of OpenGL primitive data
     */
    public GData(final int elementCount2Size, final int glPrimitiveType){
        this.glPrimitiveType = glPrimitiveType;
        // Capacity is three floats per vertex, e.g. 100 vertices reserve 300 slots per list; lists
        // still grow past that if needed.
        vArr = new ArrayList<Float>(elementCount2Size*3);
        nArr = new ArrayList<Float>(elementCount2Size*3);
        cArr = new ArrayList<Float>(elementCount2Size*3);
    }

    /**
     *  Generic, use when Lists are already available
     * @param vArr vertices float array list
     * @param nArr normals array list
     * @param cArr colors array list
     * @param glPrimitiveType openGl primitive type
     */
    public GData(final ArrayList<Float> vArr, final ArrayList<Float> nArr, final ArrayList<Float> cArr, final int glPrimitiveType){
        this.glPrimitiveType = glPrimitiveType;
        // The given lists are kept, not copied, so later changes by the caller show up here but do
        // not update bbox.
        this.vArr = vArr;
        this.nArr = nArr;
        this.cArr = cArr;

        //Set Bounding box
        for (int vi=0; vi<this.vArr.size(); vi+=3){
            float[] tempV = {this.vArr.get(vi),this.vArr.get(vi+1),this.vArr.get(vi+2)};
            adjustBoundingBox(tempV);
        }
    }

    /**
     *
     * @param v float vertex coordinates
     */
    private void add(float[] v){
        // A vertex with any NaN coordinate becomes the origin, so the caller's array is changed in
        // place and the origin enters the bounding box.
        if(Float.isNaN(v[0]) || Float.isNaN(v[1]) || Float.isNaN(v[2]))
        {
            v[0] = v[1] = v[2] = 0f;
        }
        vArr.add(v[0]);
        vArr.add(v[1]);
        vArr.add(v[2]);
        adjustBoundingBox(v);

    }

    /**
     *
     * @param v float vertex coordinates
     * @param c float color values
     */
    public void add(float[] v, float[] c){
        add(v);
        cArr.add(c[0]);
        cArr.add(c[1]);
        cArr.add(c[2]);
    }

    /**
     *
     * @param v float vertex coordinates
     * @param n float normals values
     * @param c float color values
     */
    public void addN(float[] v, float[] n, float[] c){
        // A NaN in any normal component zeroes the whole normal in the caller's array; the normal
        // is stored before the vertex and color.
        if(Float.isNaN(n[0]) || Float.isNaN(n[1]) || Float.isNaN(n[2]))
        {
            n[0] = n[1] = n[2] = 0f;
        }
        nArr.add(n[0]);
        nArr.add(n[1]);
        nArr.add(n[2]);
        add(v,c);
    }

    /**
     *
     * @param v float vertex coordinates
     * @param n float normals values
     * @param c float color values
     * @param d float shift added to the vertex
     */
    public void addN(float[] v, float[] n, float[] c, float[] d){
        if(Float.isNaN(n[0]) || Float.isNaN(n[1]) || Float.isNaN(n[2]))
        {
            n[0] = n[1] = n[2] = 0f;
        }
        nArr.add(n[0]);
        nArr.add(n[1]);
        nArr.add(n[2]);
        add(v,c,d);
    }

    /**
     *
     * @param v float vertex coordinates
     * @param c float color values
     * @param d float shift added to the vertex
     */
    public void add(float[] v, float[] c, float[] d){

        // A NaN shift is replaced by zero in the caller's array, so the vertex is added unshifted.
        if(Float.isNaN(d[0]) || Float.isNaN(d[1]) || Float.isNaN(d[2]))
        {
            d[0] = d[1] = d[2] = 0f;
        }
        // The shifted vertex is built in a new array, so v itself is left unchanged unless the NaN
        // check in add(float[]) zeroes vtemp.
        float[] vtemp = {v[0] + d[0], v[1] + d[1], v[2] + d[2]};
        add(vtemp,c);

    }

    /**
     *
     * @param v float vertex coordinates
     */
    public void adjustBoundingBox(float[] v){
        // The first vertex sets both min and max; each later one only widens the box per axis.
        if(bbox==null){
            bbox = new float[6];
            bbox[0] = bbox[3] = v[0];
            bbox[1] = bbox[4] = v[1];
            bbox[2] = bbox[5] = v[2];
        }else{
            if(v[0]<bbox[0]){
                bbox[0] = v[0];
            }
            if(v[0]>bbox[3]){
                bbox[3] = v[0];
            }
            if(v[1]<bbox[1]){
                bbox[1] = v[1];
            }
            if(v[1]>bbox[4]){
                bbox[4] = v[1];
            }
            if(v[2]<bbox[2]){
                bbox[2] = v[2];
            }
            if(v[2]>bbox[5]){
                bbox[5] = v[2];
            }
        }
    }

}
