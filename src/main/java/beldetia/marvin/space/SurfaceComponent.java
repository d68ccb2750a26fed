/*
 * Holds a surface as direct buffers (packed x,y,z vertices, optional normals and four bytes of
 * color per vertex) plus an optional flat index array, all filled through the put methods, and
 * draws them with OpenGL vertex arrays through the inherited gl. draw() renders the dotted and
 * solid styles, and drawTransparentPart() renders mesh and transparent ones. Before each draw,
 * indices are shifted once from 1-based to 0-based unless a zero index was seen, face normals are
 * computed from the triangles if none were supplied, and clipping to the bounding box uses six
 * planes.
 */
package beldetia.marvin.space;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.java.games.jogl.GL;
import net.java.games.jogl.util.BufferUtils;

public class SurfaceComponent extends GraphicComponent {
    /**
     * Values stored in drawType; setDrawType also uses 0 for no style.
     */
    public static final int DOTTED_TYPE = 1;
    public static final int MESH_TYPE = 2;
    public static final int FILLED_TYPE = 3;
    public static final int TRANSPARENT_TYPE = 4;

    protected static final Color DEFAULT_COLOR = new Color(204, 204, 204);

    /**
     * Vertex i starts at float offset 3i; the relative puts advance the position, and a put past
     * vertexCount vertices overflows the buffer.
     */
    private FloatBuffer vertices;
    /**
     * Stays null until a putNormal call or the first draw, which then computes normals from the
     * triangles.
     */
    private FloatBuffer normals;
    /**
     * Four bytes per vertex, bound as a color array only when constantColoring is false.
     */
    private ByteBuffer colors;

    private boolean constantColoring = true;

    /**
     * Holds primitiveCount * primitiveNodeCount indices and exists only when primitiveCount > 0;
     * otherwise every vertex is drawn in order with glDrawArrays.
     */
    private int primitives[];
    private int primitivePointer = 0;

    private int vertexCount = 0;
    private int primitiveCount = 0;
    /**
     * Handed to OpenGL as the primitive mode, so the default 4 is read as GL_TRIANGLES, matching
     * three nodes per primitive.
     */
    private int primitiveType = TRANSPARENT_TYPE;
    private int primitiveNodeCount = 3;

    /**
     * While false, indices are taken as 1-based and tidyIndices decrements them; only putTriangle
     * sets it on seeing a 0, and putPolygon never does.
     */
    private boolean indicesStartWithZero = false;
    private boolean clippingEnabled = false;

    protected Color color = DEFAULT_COLOR;
    /**
     * Half of color's components; setColor keeps them in step, e.g. 204 becomes 102.
     */
    protected byte color3[] = {102, 102, 102};

    private static float[] specular = {0.393548f, 0.271906f, 0.166721f, 1.0f};
    private static float shininess = 2.0f;

    /**
     * No primitive count, so primitives stays null and drawing goes through glDrawArrays.
     */
    public SurfaceComponent(int vertexCount) {
        modifiesOrigin = false;
        
        this.vertexCount = vertexCount;

        drawType = FILLED_TYPE;

        allocate();
    }

    public SurfaceComponent(int vertexCount, int primitiveCount) { 
        modifiesOrigin = false;

        this.vertexCount = vertexCount;
        this.primitiveCount = primitiveCount; 

        drawType = FILLED_TYPE;

        allocate();
    }

    public SurfaceComponent(int vertexCount, int primitiveCount, int primitiveType, 
                            int primitiveNodeCount) { 
        modifiesOrigin = false;

        this.vertexCount = vertexCount;
        this.primitiveCount = primitiveCount; 
        this.primitiveType = primitiveType;
        this.primitiveNodeCount = primitiveNodeCount;
        
        drawType = FILLED_TYPE;

        allocate();
    }

    public void setDrawingPrimitiveType(int type) {
        primitiveType = type;
    }

    public void setDrawingPrimitiveType(int type, int nodes) {
        primitiveType = type;
        primitiveNodeCount = nodes;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public float getVertexX(int vertexIndex) {  
        return vertices.get(vertexIndex * 3);   
    }

    public float getVertexY(int vertexIndex) {  
        return vertices.get(vertexIndex * 3 + 1);   
    }

    public float getVertexZ(int vertexIndex) {  
        return vertices.get(vertexIndex * 3 + 2);   
    }

    /**
     * The index comes from the position before writing, e.g. after two vertices the position is 6
     * and the new vertex gets index 2.
     */
    public int putVertex(float x, float y, float z) {
        int index = vertices.position() / 3;

        vertices.put(x);                        
        vertices.put(y);                        
        vertices.put(z);

        return index;
    }

    /**
     * The returned index assumes the array holds exactly three floats.
     */
    public int putVertex(float[] vertex) {
        int index = vertices.position() / 3;

        vertices.put(vertex);

        return index;
    }

    /**
     * Absolute gets and puts at offset 3i, so reading or writing a normal here leaves the
     * putNormal position untouched.
     */
    int getNormal(int i) {
        return GeomCalc.newVector(normals.get(i * 3), normals.get(i * 3 + 1), normals.get(i * 3 + 2));
    }

    void setNormal(int i, int xyz) {
        normals.put(i * 3 , GeomCalc.getX(xyz));
        normals.put(i * 3 + 1 , GeomCalc.getY(xyz));
        normals.put(i * 3 + 2 , GeomCalc.getZ(xyz));
    }

    /**
     * The first call allocates room for vertexCount normals, which are then appended in vertex
     * order.
     */
    public void putNormal(float x, float y, float z) {
        if (normals == null)
            manuallySetNormals(true);

        normals.put(x);                        
        normals.put(y);                        
        normals.put(z);
    }

    public void putNormal(float[] xyz) {
        if (normals == null) 
            manuallySetNormals(true);

        normals.put(xyz);
    }

    public void putColorComponent(byte value) {
        colors.put(value);
    }

    /**
     * Appends the three components and a fixed 100 as the fourth byte, since colors are bound four
     * components per vertex.
     */
    public void putColor(byte[] rgb) {
        colors.put(rgb[0]);
        colors.put(rgb[1]);
        colors.put(rgb[2]);
        colors.put((byte)100);             
    }

    /**
     * Returns the triangle's index, e.g. 0 after the first call when the pointer reaches 3; it
     * assumes three nodes per primitive.
     */
    public int putTriangle(int v1, int v2, int v3) {
        if(!indicesStartWithZero && (v1 == 0 || v2 == 0 || v3 == 0))
            indicesStartWithZero = true;

        primitives[primitivePointer++] = v1;
        primitives[primitivePointer++] = v2;
        primitives[primitivePointer++] = v3;

        return primitivePointer / 3 - 1;
    }

    /**
     * Copies the first primitiveNodeCount entries of indices.
     */
    public void putPolygon(int[] indices) {
        for(int i = 0; i < primitiveNodeCount; i++)
            primitives[primitivePointer++] = indices[i];
    }

    /**
     * True allocates an empty buffer for putNormal to fill, and false computes face normals from
     * the triangles.
     */
    public void manuallySetNormals(boolean bFalse) {
        if (bFalse) {
            normals = BufferUtils.newFloatBuffer(vertexCount * 3); 
        } 
        else {
            setNormals(); 
        }
    }

    public byte[] getColor3() {
        return color3;
    }

    public java.awt.Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
        color3[0] = (byte)(c.getRed() / 2);
        color3[1] = (byte)(c.getGreen() / 2);
        color3[2] = (byte)(c.getBlue() / 2);    
    }
    
    /**
     * Draws the primitives as 2-pixel points, then restores fill mode for later components.
     */
    private void dot() {
        gl.glPointSize(2.0f);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_POINT);

        if (primitiveCount > 0) 
            indexedDraw(); 
        else 
            directDraw(); 

        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
    }

    /**
     * Depth writes are off so the blended lines hide nothing behind them; blending, depth writes
     * and fill mode are restored afterwards.
     */
    private void mesh() {
        gl.glEnable(GL.GL_BLEND);
        gl.glDepthMask( false );        
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);

        gl.glLineWidth(1.0f);

        if (primitiveCount > 0) 
            indexedDraw(); 
        else 
            directDraw(); 
        
        gl.glDisable(GL.GL_BLEND);
        gl.glDepthMask( true );        
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
    }

    private void filled() {
        if (primitiveCount > 0) 
            indexedDraw(); 
        else 
            directDraw(); 
    }

    /**
     * Culling front faces first draws the far side, then culling back faces draws the near side
     * over it, so blending layers back to front.
     */
    private void transparent() {
        gl.glEnable(GL.GL_BLEND);
        gl.glEnable(GL.GL_CULL_FACE);

        gl.glCullFace(GL.GL_FRONT);
        filled();

        gl.glCullFace(GL.GL_BACK);
        filled();
        
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glDisable(GL.GL_BLEND);
    }

    /**
     * Draws each vertex normal as a red unlit line from the vertex to vertex plus normal.
     */
    private void normals() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glColor3bv(Colors.red);
        gl.glBegin(GL.GL_LINES);

        for (int i = 0; i < vertexCount; i++) {
            gl.glVertex3f(vertices.get(i * 3), vertices.get(i * 3 + 1), vertices.get(i * 3 + 2));
            gl.glVertex3f(vertices.get(i * 3) + normals.get(i * 3), vertices.get(i * 3 + 1) + normals.get(i * 3 + 1), vertices.get(i * 3 + 2) + normals.get(i * 3 + 2));
        }

        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);
    }

    private void directDraw() {
        gl.glDrawArrays(primitiveType, 0, vertexCount);
    }

    /**
     * OpenGL expects 0-based indices here, which is why tidyIndices runs before drawing.
     */
    private void indexedDraw() {
        gl.glDrawElements(primitiveType, primitiveNodeCount*primitiveCount, GL.GL_UNSIGNED_INT, primitives);
    }

    /**
     * Renders every type other than mesh as transparent, so it does not check whether the style is
     * transparent.
     */
    public void drawTransparentPart() {
        if (!visible)
            return;

        gl.glDisable(GL.GL_CULL_FACE);
        // Color used while constantColoring holds, at half opacity.
        gl.glColor4f(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f, 0.5f);

        // Must run before the draw call so the indices are 0-based.
        tidyIndices();

        gl.glVertexPointer( 3, GL.GL_FLOAT, 0, vertices );

        // Computed from the index array, so a surface without primitives needs normals supplied
        // through putNormal.
        if (normals == null) 
            manuallySetNormals(false);

        gl.glNormalPointer( GL.GL_FLOAT, 0, normals );


        // The color array state is switched off again after drawing, so later components do not
        // pick it up.
        if (!constantColoring) {
            gl.glEnableClientState( GL.GL_COLOR_ARRAY );        
            gl.glColorPointer( 4, GL.GL_BYTE, 0, colors);
        }

        if (clippingEnabled) {
            // Planes are rebuilt on each draw from the current bounding box.
            setClippingPlanes();

            gl.glEnable(GL.GL_CLIP_PLANE0);
            gl.glEnable(GL.GL_CLIP_PLANE1);
            gl.glEnable(GL.GL_CLIP_PLANE2);
            gl.glEnable(GL.GL_CLIP_PLANE3);
            gl.glEnable(GL.GL_CLIP_PLANE4);
            gl.glEnable(GL.GL_CLIP_PLANE5);
        }

        if ((drawType == MESH_TYPE)) {
            mesh();
        } else {
            transparent();
        }

        if (!constantColoring) {
            gl.glDisableClientState( GL.GL_COLOR_ARRAY );
        }

        // Face culling is switched back on after drawing.
        gl.glEnable(GL.GL_CULL_FACE);

        if (clippingEnabled) {
            gl.glDisable(GL.GL_CLIP_PLANE0);
            gl.glDisable(GL.GL_CLIP_PLANE1);
            gl.glDisable(GL.GL_CLIP_PLANE2);
            gl.glDisable(GL.GL_CLIP_PLANE3);
            gl.glDisable(GL.GL_CLIP_PLANE4);
            gl.glDisable(GL.GL_CLIP_PLANE5);
        }
    }

    /**
     * Returns early for mesh and transparent styles and, with drawType 0, sets state but draws
     * nothing.
     */
    public void draw() {
        if (!visible || gl == null)
            return;

        // mesh and transparent surfaces are drawn in drawTransparentPart()
        if ((drawType == MESH_TYPE) || (drawType == TRANSPARENT_TYPE)) {
            return;
        }

        gl.glDisable(GL.GL_CULL_FACE);

        gl.glColor4f(color.getRed() / 255.0f, color.getGreen() / 255.0f, color.getBlue() / 255.0f, 0.5f);

        tidyIndices();

        gl.glVertexPointer( 3, GL.GL_FLOAT, 0, vertices );

        if (normals == null) 
            manuallySetNormals(false);

        gl.glNormalPointer( GL.GL_FLOAT, 0, normals );


        if (!constantColoring) {
            gl.glEnableClientState( GL.GL_COLOR_ARRAY );        
            gl.glColorPointer( 4, GL.GL_BYTE, 0, colors);
        } 

        if (clippingEnabled) {
            setClippingPlanes();

            gl.glEnable(GL.GL_CLIP_PLANE0);
            gl.glEnable(GL.GL_CLIP_PLANE1);
            gl.glEnable(GL.GL_CLIP_PLANE2);
            gl.glEnable(GL.GL_CLIP_PLANE3);
            gl.glEnable(GL.GL_CLIP_PLANE4);
            gl.glEnable(GL.GL_CLIP_PLANE5);
        }

        if (drawType == DOTTED_TYPE) {
            dot();
        } else if (drawType == FILLED_TYPE) {
            filled();
        }

        if (!constantColoring) {
            gl.glDisableClientState( GL.GL_COLOR_ARRAY );
        }

        gl.glEnable(GL.GL_CULL_FACE);

        if (clippingEnabled) {
            gl.glDisable(GL.GL_CLIP_PLANE0);
            gl.glDisable(GL.GL_CLIP_PLANE1);
            gl.glDisable(GL.GL_CLIP_PLANE2);
            gl.glDisable(GL.GL_CLIP_PLANE3);
            gl.glDisable(GL.GL_CLIP_PLANE4);
            gl.glDisable(GL.GL_CLIP_PLANE5);
        }

    }

    protected void drawSelection(int drawType) {

    }

    /**
     * The color buffer is always allocated, while the index array exists only when a primitive
     * count was given.
     */
    private void allocate() {
        vertices = BufferUtils.newFloatBuffer(vertexCount * 3);
        colors = BufferUtils.newByteBuffer(vertexCount * 4);
        
        if (primitiveCount > 0)
            primitives = new int[primitiveCount * primitiveNodeCount];
    }

    // converts 1-based primitive indices to 0-based ones
    private void tidyIndices() {
        // Runs once; e.g. the triangle 1,2,3 becomes 0,1,2, and the flag then stops a second
        // shift.
        if (!indicesStartWithZero) {
            for (int i = 0; i < primitiveCount * primitiveNodeCount; i++) {
                primitives[i]--;
            }
            indicesStartWithZero = true; 
        }
    }

    /**
     * Writes each triangle's face normal to its three vertices and reads indices three at a time,
     * so it assumes triangles and an index list.
     */
    private void setNormals() {

        normals = BufferUtils.newFloatBuffer(vertexCount * 3); 

        for (int i = 0; i < primitiveCount; i++) {

            int i1 = primitives[i * 3];
            int i2 = primitives[i * 3 + 1];
            int i3 = primitives[i * 3 + 2];

            // Vertices are packed as x,y,z, so a vertex index times 3 is its float offset.
            float src1 = vertices.get(i2 * 3) - vertices.get(i1 * 3);
            float src2 = vertices.get(i2 * 3 + 1) - vertices.get(i1 * 3 + 1);
            float src3 = vertices.get(i2 * 3 + 2) - vertices.get(i1 * 3 + 2);

            float trgt1 = vertices.get(i3 * 3) - vertices.get(i1 * 3);
            float trgt2 = vertices.get(i3 * 3 + 1) - vertices.get(i1 * 3 + 1);
            float trgt3 = vertices.get(i3 * 3 + 2) - vertices.get(i1 * 3 + 2);

            // This is the cross product (v2-v1)×(v3-v1): for (0,0,0), (1,0,0), (0,1,0) it gives
            // (0,0,1). A vertex shared by several triangles keeps the normal of the last one
            // processed.
            int n = GeomCalc.newVector(src2 * trgt3 - src3 * trgt2, 
                                       src3 * trgt1 - src1 * trgt3, 
                                       src1 * trgt2 - src2 * trgt1);
            GeomCalc.normalize(n);

            setNormal(i1, n);
            setNormal(i2, n);
            setNormal(i3, n);
        }
    }

    /**
     * Switching to per-vertex coloring replaces the buffer, dropping colors written earlier and
     * resetting the position, so colors must be put after this call.
     */
    public void coloring(boolean perVertexColoring) {
        constantColoring = !perVertexColoring;

        if (perVertexColoring && colors != null) {
            colors = BufferUtils.newByteBuffer(vertexCount * 4);
        }
    }

    public void setDrawType(String type) {
        if (type.equals("Off")) {
            // No style: nothing is drawn until another type is set. Off leaves visible alone, so
            // hiding and showing the surface stay apart from its draw type.
            drawType = 0;
        } else {
            if (type.equals("Dot")) {
                drawType = DOTTED_TYPE;
            } else if (type.equals("Mesh")) {
                drawType = MESH_TYPE;
            } else if (type.equals("Solid")) {
                drawType = FILLED_TYPE;
            } else {
                // Any name other than Off, Dot, Mesh or Solid selects the transparent style.
                drawType = TRANSPARENT_TYPE;
            }
        }   	
    }

    /**
     * Only the Surface.DrawType property is handled; other names are ignored.
     */
    public void setDrawProperty(String name, String value) {
        if (name.equals("Surface.DrawType")) {
            setDrawType(value);
        }
    }	

    /**
     * True for exactly the two styles that draw() skips, so it tells which draw method renders the
     * surface.
     */
    public boolean hasTransparentPart() {
        return ((drawType == MESH_TYPE) || (drawType == TRANSPARENT_TYPE));
    }

    public int getDrawType() {
        return drawType;
    }

    public boolean isClipped() {
        return clippingEnabled;
    }

    /**
     * The box is copied into the inherited boundingBox, and the planes are built from it at each
     * draw.
     */
    public void clipSurface(BoundingBox box) {
        boundingBox.clear(); 
        boundingBox.setWithCondition(box);
        clippingEnabled = true;
    }

    private void setClippingPlanes() {
        // OpenGL keeps points where ax+by+cz+d >= 0, so this keeps x >= minx (e.g. minx 2 gives
        // x-2 >= 0), and plane 3 keeps x <= maxx.
        gl.glClipPlane( GL.GL_CLIP_PLANE0, new double[]{ 1, 0, 0,  -boundingBox.minx()} ); 
        gl.glClipPlane( GL.GL_CLIP_PLANE1, new double[]{ 0, 1, 0,  -boundingBox.miny()} ); 
        gl.glClipPlane( GL.GL_CLIP_PLANE2, new double[]{ 0, 0, 1,  -boundingBox.minz()} ); 

        gl.glClipPlane( GL.GL_CLIP_PLANE3, new double[]{ -1, 0, 0, boundingBox.maxx() } );
        gl.glClipPlane( GL.GL_CLIP_PLANE4, new double[]{ 0, -1, 0, boundingBox.maxy() } );
        gl.glClipPlane( GL.GL_CLIP_PLANE5, new double[]{ 0, 0, -1, boundingBox.maxz() } );
    }  
}
