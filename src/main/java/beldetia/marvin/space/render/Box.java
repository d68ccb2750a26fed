/*
 * Builds an axis-aligned box with one corner at the origin and the opposite corner at (a, b, c).
 * It expands this into 36 unindexed triangle vertices with one flat normal per face.
 */
package beldetia.marvin.space.render;

import java.nio.ByteBuffer;

import net.java.games.jogl.GL;

public class Box extends Renderer {
	
	float baseA = 1.0f, baseB = 1.0f, baseC = 1.0f;
	
	/**
	 * Each row of six indices is two triangles covering one face, in the same face order as
	 * faceNormals.
	 */
	private static byte[] triIndices = 
	{
		0,1,4, 1,5,4,
		0,3,1, 1,3,2,
		0,4,3, 3,4,7,
		3,7,2, 2,7,6,
		1,2,5, 2,6,5,
		4,5,7, 5,6,7		
	};

	/**
	 * Coordinates not assigned in the constructor stay 0, so corner 0 is the origin.
	 */
	private float[][] corners = new float[8][3];

	private float[][] faceNormals = 
	{
		{0,-1,0},
		{0, 0,-1},
		{-1, 0, 0},
		{0, 1, 0},
		{ 1, 0, 0},
		{0, 0, 1}
	};
	
	protected ByteBuffer indices;
	
	public Box() {
		
		this(1.0f, 1.0f, 1.0f);
	}
	
	public Box(float a, float b, float c) {
		
		baseA = a;
		baseB = b;
		baseC = c;

		corners[1][0] = baseA;

		corners[2][0] = baseA;
		corners[2][1] = baseB;
		
		corners[3][1] = baseB;
		
		corners[4][2] = baseC;
	
		corners[5][0] = baseA;
		corners[5][2] = baseC;
	
		corners[6][0] = baseA;
		corners[6][1] = baseB;
		corners[6][2] = baseC;
	
		corners[7][1] = baseB;
		corners[7][2] = baseC;
		
		allocate();
	}

	public void create() {
		
		for (int i=0; i<36; i++)
			vertices.put(corners[triIndices[i]]);
		
		for (int i=0; i<6; i++)
		{
			// Six copies per face, one per vertex of that face's two triangles, so normal k lines
			// up with vertex k.
			for (int j=0; j<6; j++)
				normals.put(faceNormals[i]);
		}
	}

	public int getTriangleCount() {
		return 12;
	}

	public int getVertexCount() {
		return 36;
	}

	public int getElementType() {
		return GL.GL_TRIANGLES;
	}
}
