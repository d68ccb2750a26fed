/*
 * Generates the side of a cylinder or cone, without end caps, as one triangle strip from the base
 * radius at z 0 to the top radius at z = height. Each angle step emits a lower and an upper ring
 * vertex, so strip vertices alternate between the bottom and top of each stack; draw relies on
 * this to colour the two rims differently. Each constructor sets directDraw before allocate, so no
 * index array is made, and the buffers are sized from the fields already set.
 */
package beldetia.marvin.space.render;

import net.java.games.jogl.GL;

public class Cylinder extends Renderer {
	
	private double baseRadius = 1.0;
	private double topRadius = 1.0;
	private double height = 1.0;
	private int slices = 8;
	private int stacks = 1;
	
	private int vertexCount = 0;
	
	public Cylinder() {
		
		super.directDraw = true;
		allocate();
	}
	
	public Cylinder(double radius, double height, int slices, int stacks) {
		
		super.directDraw = true;

		this.baseRadius = radius;
		this.topRadius = radius;
		this.height = height;
		this.slices = slices;
		this.stacks = stacks;
		allocate();
	}
	
	public Cylinder(double radius1, double radius2, double height, int slices) {
		
		super.directDraw = true;

		this.baseRadius = radius1;
		this.topRadius = radius2;
		this.height = height;
		this.slices = slices;
		allocate();
	}
	
	public void draw(GL gl, byte[] color1, byte[] color2) {

		gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices);
		gl.glNormalPointer(GL.GL_FLOAT, 0, normals);
		
		gl.glBegin(getElementType());
		
			for(int i=0; i<getVertexCount(); i++) {
				
				// True exactly for even i, because i/2 truncates: i = 3 gives 1.5 against 1, so
				// odd, upper-ring vertices get color2.
				if( (i/2.0) == (i/2) )
					gl.glColor3bv(color1);
				else
					gl.glColor3bv(color2);
				
				gl.glArrayElement(i);
			}
			
		gl.glEnd();
	}
	
	public void create() {
		
		if(created) return;
		
		// For 8 slices, theta is pi/4.
		double theta = 2.0 * Math.PI / slices;
		
		// z component of the side normals, same for both rims
		double incl1 = (float)((baseRadius - topRadius) / height);
		
		double x1 = 0.0, y1 = 0.0, z1 = 0.0;
		double x2 = 0.0, y2 = 0.0;
		
		double rad1 = baseRadius;
		double rad2 = baseRadius;
		
		double stackHeight = height / (double)stacks;
		// For a cone of radius 1 with one stack, this is -1, which takes the upper ring to a point
		// at the axis.
		double stackRadiusIncrement = (topRadius - baseRadius) / (double)stacks;
		
		for(int i=0; i<stacks; i++) {
		
			for(int j=0; j<=slices; j++) {
			
				// The closing step reuses the exact start position (sin 0, cos 0) instead of the
				// sine and cosine of 2π, so the seam has no rounding gap.
				if(j == slices) {
					x1 = 0.0;
					x2 = 0.0;
					y1 = 1.0;
					y2 = 1.0;
				}
				else {
					x1 = Math.sin(theta * j);
					y1 = Math.cos(theta * j);
					x2 = x1;
					y2 = y1;
				}
		
				putNormal( (float)x1, (float)y1, (float)incl1 );
				putVertex( (float)(rad1*x1), (float)(rad1*y1), (float)z1);		
			
				rad2 = rad1 + stackRadiusIncrement;
				putNormal( (float)x2, (float)y2, (float)incl1 );
				putVertex( (float)(rad2*x2), (float)(rad2*y2), (float)(z1+stackHeight) );
			}
			
			rad1 += stackRadiusIncrement;
			z1 += stackHeight;
		}
	
		created = true;
	}
	
	private void putVertex(float x, float y, float z) {
		
		vertices.put(x); vertices.put(y); vertices.put(z);
		vertexCount++;
	}
	
	private void putNormal(float x, float y, float z) {
		
		normals.put(x); normals.put(y); normals.put(z);
	}
	
	public int getVertexCount() {
		
		// Two vertices per angle step and slices+1 steps per stack: 8 slices and 1 stack give 18
		// vertices and 16 triangles.
		return (2 * stacks * (slices+1));
	}
	
	public int getTriangleCount() {

		return (2 * stacks * slices);
	}
	
	public double getHeight() {
		
		return height;
	}
	
	/**
	 * Takes effect only if called before create; the buffer size depends on slices and stacks
	 * alone.
	 */
	public void setHeight(double newHeight) {

		height = newHeight;
	}
	
	public double getRadius() {
		
		return baseRadius;
	}
	
	public void setRadius(double newRadius) {

		baseRadius = newRadius;
		topRadius = newRadius;
	}
	
	public int getElementType() {

		return GL.GL_TRIANGLE_STRIP;
	}
}
