/*
 * Base class for generated meshes. Subclasses fill vertex and normal buffers sized from their own
 * counts, and this class compiles them into a display list, drawn either as plain arrays or
 * through an index array. allocate must run after a subclass has set the fields its counts depend
 * on.
 */
package beldetia.marvin.space.render;

import java.nio.FloatBuffer;

import net.java.games.jogl.GL;
import net.java.games.jogl.util.BufferUtils;

public abstract class Renderer {

	public static Spheres spheres = new Spheres();
	public static Cylinders cylinders = new Cylinders();

	protected FloatBuffer vertices, normals;
	protected int[] triangles;

	protected int trianglePointer = 0;

	public boolean directDraw = true;
	protected boolean created = false;

	protected void allocate() {

		// Three floats per vertex in both buffers.
		vertices = BufferUtils.newFloatBuffer(getVertexCount() * 3);
		normals = BufferUtils.newFloatBuffer(getVertexCount() * 3);

		if (!directDraw)
			triangles = new int[getTriangleCount() * 3];
	}

	public FloatBuffer getVertices() {

		return vertices;
	}

	public FloatBuffer getNormals() {

		return normals;
	}

	public int[] getTriangles() {

		return triangles;
	}

	public abstract int getVertexCount();

	public abstract int getTriangleCount();

	public abstract int getElementType();

	public void generateRendererDisplayList(int list, GL gl) {

		// GL reads client vertex array data when the list is compiled, so create must have filled
		// the buffers first; later changes to the buffers do not alter the list.
		gl.glNewList(list, GL.GL_COMPILE);

		gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices);
		gl.glNormalPointer(GL.GL_FLOAT, 0, normals);

		if (directDraw)
			gl.glDrawArrays(getElementType(), 0, getVertexCount());

		else
			gl.glDrawElements(getElementType(), getTriangleCount() * 3, GL.GL_UNSIGNED_INT, triangles);

		gl.glEndList();
	}
}
