/*
 * Builds a flat disk of the given radius in the z = 0 plane as one separate triangle per slice,
 * each made of two adjacent rim points and the centre. All normals point along +z or -z according
 * to upwards; the vertex order is the same either way. Buffers are allocated after the fields are
 * set, because the counts depend on slices.
 */
package beldetia.marvin.space.render;

import net.java.games.jogl.GL;

public class Disk extends Renderer {
    
    private double radius = 1.0;
    private int slices = 8;
    private boolean upwards = true;
    
    public Disk() {
        allocate();
    }
    
    public Disk(double radius, int slices, boolean upwards) {
        
        this.radius = radius;
        this.slices = slices;
        this.upwards = upwards;
        
        allocate();
    }
    
    public void create() {
        
        if(created) return;
        
        // Angles start at +y and move toward +x because x uses sin and y uses cos. With 8 slices,
        // triangle 0 runs from (0, r) to (0.707r, 0.707r) to the centre.
        double theta = 2.0 * Math.PI / slices;
        
        for(int i=0; i<slices; i++) {
            
            double rads = i * theta;
            
            double vtx0x = radius * Math.sin(rads);
            double vtx0y = radius * Math.cos(rads);
            
            double vtx1x = radius * Math.sin(rads + theta);
            double vtx1y = radius * Math.cos(rads + theta);
            
            vertices.put( (float)vtx0x );
            vertices.put( (float)vtx0y );
            vertices.put(0f);
            
            vertices.put( (float)vtx1x );
            vertices.put( (float)vtx1y );
            vertices.put(0f);
            
            // centre point
            vertices.put(0f);
            vertices.put(0f);
            vertices.put(0f);
        }
        
        int direction = (upwards == true) ? 1 : -1;
        
        int numVertices = getVertexCount();
        
        for(int i=0; i<numVertices; i++) {
            
            normals.put(0f);
            normals.put(0f);
            normals.put(direction);
        }
        
        created = true;
    }
    
    public int getTriangleCount() {

        return slices;
    }
    
    public int getVertexCount() {

        // Vertices are not shared between triangles: 8 slices give 24 vertices and 24 normals.
        return 3 * getTriangleCount();
    }
    
    public int getElementType() {
        
        return GL.GL_TRIANGLES;
    }
}
