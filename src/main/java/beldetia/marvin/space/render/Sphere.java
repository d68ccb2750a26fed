/*
 * Builds a sphere of a given center, radius and precision, either drawn straight through a GL
 * context or written into the vertex, normal and index storage inherited from Renderer and
 * compiled into a display list. create() picks the buffer path: indexed mode fills deduplicated
 * vertices plus a triangle index list through getIndex and processIndex, while direct mode fills a
 * north pole fan, a middle strip and a south pole fan through createGLUSphere. getVertexCount and
 * getTriangleCount give the sizes those paths produce, and generateRendererDisplayList reads the
 * filled arrays, so it belongs after create().
 */
package beldetia.marvin.space.render;

import net.java.games.jogl.GL;

public class Sphere extends Renderer {
    
    /**
     * Absolute tolerance used by equals() when getIndex searches for an existing vertex; positions
     * within it on every axis share one index, which merges the repeated pole points and the
     * closing seam column.
     */
    private static float EPSILON = 1E-5f;
    
    private float[] center = {0f, 0f, 0f};//center
    private double radius = 1.0f;
    private int precision = 20;
    
    private double TWOPI =2.0*Math.PI;//max degree 360 = 2 * PI radian
    /**
     * Subtracted from every latitude so band 0 starts at the south pole (-PI/2).
     */
    private double PID2 =Math.PI/2.0f;
    
    /**
     * Counts vertices written through putVertex; getIndex scans exactly this many entries, so it
     * is also the index the next new vertex gets.
     */
    private int vertexCount = 0;
    
    private double drho,dtheta;//wedge angles changed if precision is changed
    
    public Sphere(){
        allocate();//buffers should be allocated in the constructor
        drho=Math.PI/((double)precision);
        dtheta=2.0*drho;
    }
    
    public Sphere(boolean directDraw) {
        this.directDraw = directDraw;
        allocate();//buffers should be allocated in the constructor
        drho=Math.PI/((double)precision);
        dtheta=2.0*drho;
    }
    
    /**
     * Precision is assigned before allocate() runs, so any value allocate reads from it is the
     * requested one rather than the default 20.
     */
    public Sphere(int precision){
        this.precision =precision;
        drho=Math.PI/((double)precision);
        dtheta=2.0*drho;
        allocate();//buffers should be allocated in the constructor
    }
    
    public Sphere(int precision, boolean directDraw){
        this.directDraw = directDraw;
        this.precision =precision;
        drho=Math.PI/((double)precision);
        dtheta=2.0*drho;
        allocate();//buffers should be allocated in the constructor
    }
    
    /**
     * Compiles the draw commands into display list number offset; the draw calls read the arrays
     * while the list is compiled, so the list holds the vertex data as it stands at that moment.
     */
    public void generateRendererDisplayList(int offset, GL gl) {
        gl.glNewList(offset, GL.GL_COMPILE);
        gl.glVertexPointer(3,GL.GL_FLOAT, 0,vertices);
        gl.glNormalPointer(GL.GL_FLOAT, 0, normals);
        // Direct layout as written by createGLUSphere, e.g. precision 20 gives 380 vertices: a fan
        // of 22 from index 0, a strip of 380-44=336 from index 22, and a fan of 22 from index 358.
        if (directDraw){
            gl.glDrawArrays(GL.GL_TRIANGLE_FAN, 0, precision+2);//first
            gl.glDrawArrays(GL.GL_TRIANGLE_STRIP, precision+2, getVertexCount()-(2*precision+4));//middleparts
            gl.glDrawArrays(GL.GL_TRIANGLE_FAN, getVertexCount()-precision-2, precision+2);//last
        } else
            gl.glDrawElements(getElementType(), getTriangleCount()*3, GL.GL_UNSIGNED_INT,triangles);
        gl.glEndList();
    }
    
    public void create(){
        if (created)
            return;
        if (directDraw){
            createGLUSphere();
            return;
        }
        int i, j;
        double coslat0, coslat1,sinlat0, sinlat1, coslng, sinlng;
        // A precision of 4 or less, or a zero radius, writes nothing and leaves created false.
        if ((precision > 4) && (radius != 0))  {
            int init=0;
            int[] inds = new int[3];
            // Only precision/2 latitude bands are needed because each band spans PI/(precision/2),
            // so the bands together cover PI, pole to pole, also for an odd precision.
            for (i = 0; i < precision/2; i++) {
                // a and b are the lower and upper latitude of band i; precision 20 gives 10 bands
                // of PI/10, band 0 spanning -PI/2 to -2PI/5.
                double a = (i * Math.PI) / (precision/2) - PID2;
                double b = ((i+1)* Math.PI) / (precision/2) - PID2;
                // j runs up to precision inclusive so each band closes; at j = precision the
                // positions fall within EPSILON of the j = 0 ones, so getIndex returns their
                // existing indices.
                for (j = 0; j <= (precision); j++) {
                    double c = (j * TWOPI) / (precision);
                    coslat0 = Math.cos(b);
                    coslng = Math.cos(c);
                    sinlng = Math.sin(c);
                    sinlat1 = Math.sin(b);
                    double x = coslng * coslat0;
                    double y = sinlat1;
                    double z = sinlng * coslat0;
                    // The normal is the unit direction and the position is center plus radius
                    // times it. Emitting the upper then the lower point per column forms a zigzag
                    // that runs on across band boundaries; every index after the first two yields
                    // one triangle.
                    int ind = getIndex((float) x,(float) y,(float)z,(float) (center[0] + radius * x),(float) (center[1] + radius *y),(float) (center[2]+ radius * z));
                    if (init > 1){
                        processIndex(inds,ind);
                    } else {
                        inds[init] = ind;
                    }
                    init++;
                    coslat1 = Math.cos(a);
                    sinlat0 = Math.sin(a);
                    x = coslng * coslat1;
                    y = sinlat0;
                    z = sinlng * coslat1;
                    ind = getIndex((float) x,(float) y,(float) z,(float) (center[0] + radius * x),(float) (center[1] + radius *y),(float) (center[2]+ radius * z));
                    if (init > 1){
                        processIndex(inds,ind);
                    } else {
                        inds[init] = ind;
                    }
                    init++;
                }
            }
            created = true;
        }
    }
    
    /**
     * Writes unshared normal and vertex pairs for the same bands as create(), with no indices; j
     * stops before precision, so each band gets 2*precision vertices and no closing column, e.g.
     * 400 in all for precision 20.
     */
    public void createDirectData(){
        int i, j;
        double coslat0, coslat1,sinlat0, sinlat1, coslng, sinlng;
        if ((precision > 4) && (radius != 0))  {
            for (i = 0; i < precision/2; i++) {
                double a1 = (i * Math.PI) / (precision/2) - PID2;
                double a2 = ((i+1)* Math.PI) / (precision/2) - PID2;
                for (j = 0; j < (precision); j++) {
                    double c1 = (j * TWOPI) / (precision);
                    coslat0  = Math.cos(a2);
                    coslng   = Math.cos(c1);
                    sinlng   = Math.sin(c1);
                    sinlat1  = Math.sin(a2);
                    double x1 = coslng * coslat0;
                    double y1 = sinlat1;
                    double z1 = sinlng * coslat0;
                    double x = center[0] + (radius * x1);
                    double y = center[1] + (radius * y1);
                    double z = center[2] + (radius * z1);
                    putNormal((float)x1,(float)y1,(float)z1);
                    putVertex((float)x,(float)y,(float)z);
                    coslat1  = Math.cos(a1);
                    sinlat0  = Math.sin(a1); 
                    x1 = coslng * coslat1;
                    y1 = sinlat0;
                    z1 = sinlng * coslat1;
                    x = center[0] + (radius * x1);
                    y = center[1] + (radius * y1);
                    z = center[2] + (radius * z1);
                    putNormal((float)x1,(float)y1,(float)z1);
                    putVertex((float)x,(float)y,(float)z);
                }
            }
        }
    }
    
    /**
     * Shifts the three slots left, puts ind last and appends the slots as a triangle, so
     * consecutive triangles share two indices as in a strip.
     */
    private void processIndex(int[] inds,int ind){
        inds[0] = inds[1];
        inds[1] = inds[2];
        inds[2] = ind;
        putTriangle(inds[0],inds[1],inds[2]);
    }
    
    /**
     * Linear search over every stored position, so create() grows quadratically in vertex count. A
     * miss appends position and normal together, keeping index i valid for both buffers; a hit
     * keeps the normal of the first occurrence.
     */
    private int getIndex(float nx,float ny,float nz,float x, float y, float z){
        int i=0;
        for (;i < vertexCount; i++){
            if(equals(vertices.get(i * 3),x) && equals(vertices.get((i * 3) + 1),y) && equals(vertices.get((i * 3) + 2),z) )
                return i;
        }
        putVertex(x,y,z);
        putNormal(nx,ny,nz);
        return i;
    }
    
    private boolean equals(float f1, float f2){
        float f = f1-f2;
        return Math.abs(f) < EPSILON;
    }
    
    /**
     * Only this method advances vertexCount, so each call needs a matching putNormal to keep both
     * buffers aligned.
     */
    private void putVertex(float x,float y,float z){
        vertices.put(x);
        vertices.put(y);
        vertices.put(z);
        vertexCount++;       
    }
    
    private void putNormal(float x,float y,float z){
        normals.put(x);
        normals.put(y);
        normals.put(z);
    }
    
    /**
     * Writes three indices at trianglePointer and advances it by three.
     */
    private void putTriangle(int i,int j,int k){
        triangles[trianglePointer++] = i;
        triangles[trianglePointer++] = j;
        triangles[trianglePointer++] = k;
    }
    
    /**
     * glEnd is issued in both branches, so the fallback point is sent inside the QUAD_STRIP that
     * glBegin opened and the strip is then closed.
     */
    public void createGLSphere(GL gl) {
        int i, j;
        double lat0, zr0, lat1, zr1,lng,x,y,z;
        // All bands go into one QUAD_STRIP, upper then lower point per column, so the strip steps
        // from one band into the next without a break.
        gl.glBegin(GL.GL_QUAD_STRIP);
        if ((precision > 4) && (radius != 0))  {
            for (i = 0; i < precision/2; i++) {
                lat0 = (i * Math.PI) / (precision/2) - PID2;
                lat1 = ((i+1)* Math.PI) / (precision/2) - PID2;
                for (j = 0; j <= (precision); j++) {
                    lng = (j * TWOPI) / (precision);
                    zr0 = Math.cos(lat1);
                    x = Math.cos(lng) * zr0;
                    y = Math.sin(lat1);
                    z = Math.sin(lng) * zr0;
                    gl.glNormal3d(x,y,z);
                    gl.glVertex3d(center[0] + radius * x, center[1] + radius * y, center[2] + radius * z);
                    zr1 = Math.cos(lat0);
                    x = Math.cos(lng) * zr1;
                    y = Math.sin(lat0);
                    z = Math.sin(lng) * zr1;
                    gl.glNormal3d(x,y,z);
                    gl.glVertex3d(center[0] + radius * x, center[1] + radius * y, center[2] + radius * z);
                }
            }
            gl.glEnd();
        } else {
            gl.glNormal3d(0,0,0);
            gl.glVertex3fv(center);
            gl.glEnd();
        }
    }
    
    /**
     * Immediate-mode variant with one QUAD_STRIP per band and latitude measured down from the +z
     * pole (0 to PI); it uses precision bands rather than precision/2, places vertices around the
     * origin without center, and does not test precision or radius.
     */
    public void createGLSphere2(GL gl){
        int i, j;
        double lat0, lng;
        double dlat = Math.PI / precision;
        double dlng = dlat * 2;   
        for( i = 0; i < precision; i++)
        {
            
            lat0 = dlat * i;  
            gl.glBegin(GL.GL_QUAD_STRIP);
            for ( j = 0; j <= precision; j++)
            {
                
                // Setting lng to exactly 0 instead of 2*PI makes the closing column repeat the
                // first column's sines and cosines bit for bit, so no gap opens at the seam.
                if (j == precision)
                    lng = 0;
                else 
                    lng = dlng * j;
                double x = -Math.sin( lng )*Math.sin( lat0 ),
                y = Math.cos( lng )*Math.sin( lat0 ),
                z = Math.cos(lat0);
                gl.glNormal3d(x,y,z);
                gl.glVertex3d(x * radius,y * radius,z * radius);
                
                x = -Math.sin( lng )*Math.sin( lat0+dlat );
                y = Math.cos( lng )*Math.sin( lat0+dlat );
                z = Math.cos(lat0+dlat);
                gl.glNormal3d(x,y,z);
                gl.glVertex3d(x * radius,y * radius,z * radius);
            }
            gl.glEnd(); 
        }
    }
    
    /**
     * Fills the buffers in the order the direct-mode draw calls expect: north fan, middle strip,
     * south fan. Latitude takes precision/2 steps of dlat and longitude precision steps of dlng;
     * precision 20 gives dlat = dlng = PI/10.
     */
    public void createGLUSphere(){
        int i, j;
        double lat0, z0, lng, x, y;
        int drawPrec = precision/2;
        double dlat = Math.PI / drawPrec; 
        double dlng = (2* Math.PI) / precision;
        // rho and zBegin are the sine and cosine of dlat, placing the first ring one step below
        // the north pole at center plus (0,0,radius).
        double rho =Math.sin(dlat);
        double zBegin = Math.cos(dlat);
        putNormal(0,0,1);
        // Pole vertices are offset by center, like every ring vertex.
        putVertex(center[0],center[1],(float)(center[2] + radius));
        for (j = 0; j <= precision; j++) {
            if (j ==  precision) {
                lng = 0;
            }
            else {
                lng = dlng * j;
            }
            x = -Math.sin(lng)*rho;
            y = Math.cos(lng)*rho;
            z0 = zBegin;       
            putNormal((float)x,(float)y, (float)z0);
            putVertex((float)((center[0]) + (radius * x)),(float)((center[1]) + (radius * y)),(float)((center[2]) + (radius * z0)));
        }
        
        // Only bands 1 to drawPrec-2 go into the strip because the first and last latitude steps
        // belong to the fans; precision 20 gives bands 1..8, 8*42 = 336 vertices.
        for( i = 1; i < drawPrec - 1; i++)
        { 
            lat0 = dlat * i;  
            for (j = 0; j <= precision; j++)
            {
                
                if (j ==  precision)
                    lng = 0;
                else 
                    lng = dlng * j;
                
                x = -Math.sin( lng )*Math.sin(lat0);
                y = Math.cos( lng )*Math.sin(lat0);
                z0 = Math.cos(lat0);
                putNormal((float)x,(float)y, (float)z0);
                putVertex((float)((center[0]) + (radius * x)),(float)((center[1]) + (radius * y)),(float)((center[2]) + (radius * z0)));
                
                
                x = -Math.sin( lng )*Math.sin( lat0+dlat );
                y = Math.cos( lng )*Math.sin( lat0+dlat  );
                z0 = Math.cos(lat0 + dlat);
                putNormal((float)x,(float)y, (float)z0);
                putVertex((float)((center[0]) + (radius * x)),(float)((center[1]) + (radius * y)),(float)((center[2]) + (radius * z0)));
                
            }  
        }
        putNormal(0,0,-1);
        putVertex(center[0],center[1],(float)(center[2] - radius));
        // South fan: pole, then the ring at colatitude PI-dlat walked with j descending, so its
        // triangles wind the same way relative to the outward normals as the north fan's; j =
        // precision comes first and maps to lng 0, matching the last point at j = 0.
        lat0=Math.PI-dlat;      
        for (j = precision; j >= 0;j--) {
            if (j ==  precision)
                lng = 0;
            else 
                lng = dlng * j;
            x = -Math.sin( lng )*Math.sin(lat0);
            y = Math.cos( lng )*Math.sin(lat0);
            z0 = Math.cos(lat0) ;      
            putNormal((float)x,(float)y, (float)z0);
            putVertex((float)((center[0]) + (radius * x)),(float)((center[1]) + (radius * y)),(float)((center[2]) + (radius * z0)));
        }      
    }
    
    /**
     * Fan from an apex at (0,0,radius) to a circle of the given radius in the z = 0 plane, a cone
     * rather than a sphere; dtheta is 2*PI/precision, and the normals (x,y,0.5) have length
     * sqrt(1.25).
     */
    public void createGLFlatSphere(GL gl){
        double theta = 0;
        gl.glBegin (GL.GL_TRIANGLE_FAN);
        gl.glNormal3d(0,0,1);
        gl.glVertex3d(0 ,0 , radius);
        for (int i = 0 ; i <= precision; i++) {
            theta = (i == precision) ? 0 : dtheta * i;
            double x = Math.cos(theta);
            double y = Math.sin(theta);
            double tmpX = x * radius;
            double tmpY = y * radius;
            gl.glNormal3d(x,y,.5);
            gl.glVertex3d(tmpX ,tmpY, 0);  
            
        }
        gl.glEnd();      
    }
    
    public double getRadius() {
        return radius;
    }    
    
    public void setRadius(double radius) {
        this.radius = radius;
    }
    
    public float[] getCenter() {
        return center;
    }
    
    /**
     * Keeps the caller's array itself, so changes to it, setCenter(x,y,z) and getCenter all touch
     * the same array; center is read only while geometry is generated.
     */
    public void setCenter(float[] center) {
        this.center = center;
    }
    
    public void setCenter(float x,float y,float z) {
        center[0] =x; center[1]=y; center[2]=z;
    }
    
    public int getPrecision() {
        return precision;
    }
    
    /**
     * Recomputes drho and dtheta only; geometry already in the buffers is not regenerated.
     */
    public void setPrecision(int precision) {
        this.precision = precision;
        drho=Math.PI/((double)this.precision);
        dtheta=2.0*drho;
    }
    
    /**
     * Direct: two fans of precision+2 plus precision/2-2 bands of 2*(precision+1), e.g. 380 for
     * 20. Indexed: precision/2+1 rings of precision points, minus precision-1 per pole merged to
     * one, e.g. 11*20-38 = 182.
     */
    public int getVertexCount(){
        if (directDraw)
            return precision/2*2*(precision+1)-2*precision;
        else
            return (precision/2+1)*precision-2*(precision-1);  
    }
    
    /**
     * create() emits precision/2*2*(precision+1) indices and the first two only seed the window,
     * so precision 20 gives 420-2 = 418.
     */
    public int getTriangleCount(){
        return (precision/2*2*(precision+1))-2;
    }
    
    public int getElementType(){
        return GL.GL_TRIANGLE_STRIP;
    }
}
