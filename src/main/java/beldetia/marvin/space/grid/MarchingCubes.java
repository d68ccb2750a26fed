/*
 * Builds a triangle surface from a 3D grid of scalar values by marching cubes. generate may first
 * zero the grid's outer faces, counts the triangles to size its arrays, then walks the cubes in z,
 * y, x order and places vertices on the cube edges that the triangle table names for each corner
 * pattern, interpolated linearly to the threshold. The nested IndexCache hands back indices of
 * vertices already placed on edges shared with earlier cubes, so neighbouring triangles share
 * them. Face normals are summed per vertex, neighbour tables are built, and vertices and normals
 * are averaged over their neighbours for smoothnessFactor passes; optional passes then collapse
 * edges shorter than the smallest grid step and compact the arrays. Vectors are int handles from
 * GeomCalc.newVector, released with deleteVector, and upload copies them into a SurfaceComponent.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.SurfaceComponent;

import java.util.Arrays;

/**
 * One instance holds the mesh of the latest run in its fields: generate resets the pointers and
 * the cache and rebuilds everything, while reduceTriangleCount runs only the simplification and
 * upload steps on the arrays currently held.
 */
public class MarchingCubes {

	/**
	 * correctRefinement moves an interpolated edge coordinate of exactly 0 or 1 to 0.0005 or
	 * 0.9995, so a vertex never sits exactly on a grid corner, even when a corner value equals the
	 * threshold.
	 */
	private static final float TOLERANCE = 0.0005f;

        /**
         * Sampled scalar field; readCube and refineWeightpoint read grid.grid as [z][y][x], while
         * grid.get and grid.set take (x, y, z). correctGrid writes into this same grid, so the
         * caller's data changes.
         */
        private Grid grid;

        /**
         * Iso value: readCube sets a corner's bit when its value lies below it, and
         * refineWeightpoint places vertices where the interpolated value equals it.
         */
        private float threshold = 0.02f;

        /** Indexcache that makes remember already computed points on the surface. */
        private IndexCache ic;
        /** Number of triangle normals summed up for each vertex. */
        private int nn[];
        /** Index array of the vertex vectors. */
        private int vertices[];
        /** Index array of the normals vectors. */
        private int normals[];

        /** Vertex indices ordered in triangles. */
        private int triangles[];
        /** Current vertex vector index. */
        private int vertexPointer = 0;
        /** Current normal vector index. */
        private int normalPointer = 0;

        /**
         * Next free slot in triangles, three per triangle; it equals 3*triangleCount while the
         * surface is built, but edgeDecimation and restoreContinuity change only triangleCount,
         * which upload and the table builders loop over.
         */
        private int trianglePointer = 0;
        private int triangleCount = 0;

        /**
         * Per vertex, up to 16 adjacent vertex indices stored from the left and padded with -1, so
         * the first -1 ends a row; putNeighbour drops further entries with a message.
         */
        private int neighbours[][];
        /**
         * Per vertex, up to 16 indices of the triangles using it, laid out like neighbours; it is
         * rebuilt from triangles before each simplification pass because compaction moves
         * triangles without updating it.
         */
        private int neighbourTriangles[][];

        /**
         * Number of smoothSurface passes buildSurface runs; 0 leaves the vertices where
         * interpolation put them.
         */
        private int smoothnessFactor = 3;
        /**
         * When true, generate collapses short edges after smoothing and normalization.
         */
        private boolean simplification = true;

        /**
         * Records whether the last generate found nonzero values on the grid's outer faces and
         * zeroed them.
         */
        private boolean correctionNecessary = false;

        /**
         * Deletion flags of the vertices.<br>
         * true: vector was deleted
         * false: vector was not deleted
         */
        private boolean dv[];

	/**
	 * Cube edges as (x, y, z) offsets from the cube's origin corner in cell units: two coordinates
	 * are 0 or 1 and fix the edge, the one at 0.5 marks the axis refineWeightpoint interpolates
	 * along. For example e5 = (1, 0, 0.5) is the z edge from (1, 0, 0) to (1, 0, 1).
	 */
	private static float edgeTable[][] = {
				{0.5f, 0f, 0f}, // e0
                                {1f, 0.5f, 0f}, // e1
                                {0.5f, 1f, 0f}, // e2
                                {0f, 0.5f, 0f}, // e3
                                {0f, 0f, 0.5f}, // e4
                                {1f, 0f, 0.5f}, // e5
                                {1f, 1f, 0.5f}, // e6
                                {0f, 1f, 0.5f}, // e7
                                {0.5f, 0f, 1f}, // e8
                                {1f, 0.5f, 1f}, // e9
                                {0.5f, 1f, 1f}, // e10
                                {0f, 0.5f, 1f}, // e11
                        };

        /**
         * The cache is sized by (sizeY, sizeX) here, and generate replaces it with a fresh one
         * before building.
         */
        public MarchingCubes(Grid grid) {
		this.grid = grid;
		ic = new IndexCache(grid.sizeY, grid.sizeX);
	}

        public MarchingCubes(Grid grid, float threshold) {
		this.grid = grid;
                this.threshold = threshold;
		ic = new IndexCache(grid.sizeY, grid.sizeX);
	}

        /**
         * Takes effect at the next generate; the mesh held now keeps the vertices placed with the
         * old value.
         */
        public void setThreshold(float threshold) {
                this.threshold = threshold;
        }

        public void setSmoothnessFactor(int smoothnessFactor) {
                this.smoothnessFactor = smoothnessFactor;
        }

        public void setSimplification(boolean simplification) {
                this.simplification = simplification;
        }


	/**
	 * Keeps this order: boundary correction before counting, so count and build read the same
	 * grid; counting before allocation; normalization before simplification, whose collapses
	 * combine normals; upload last.
	 */
	public SurfaceComponent generate() {
                // With a positive threshold, zeroing the outer faces puts every boundary corner
                // below it, so the surface closes inside the grid instead of running out through
                // its faces.
                correctionNecessary = correctionNecessary();
                if (correctionNecessary) correctGrid();

		// vertexCount returns the triangle count, since it adds 3 per triangle and divides by 3.
		// So triangles holds three indices per triangle. Cached edges share the vertices: a
		// closed piece of surface has at most half as many vertices as triangles, plus two, and at
		// least 8 triangles, so the vertex arrays need at most 0.75 of that count. For example, a
		// single point above the threshold gives 8 triangles around 6 vertices.
		int vtxcount = vertexCount();
                // Resetting the pointers and the cache lets generate run again on the same
                // instance; the old cache holds vertex indices from an earlier run.
                vertexPointer = 0;
                normalPointer = 0;
                trianglePointer = 0;
                triangleCount = 0;
                ic = new IndexCache(grid.sizeY, grid.sizeX);
                // vertexCount reads the same cubes with the same threshold as buildSurface, so
                // this array holds exactly the triangles built.
                triangles =  new int[vtxcount*3];
                // Estimation for normal reduplications.
                int size = (int)((double)vtxcount*0.75);
                // computeVertex and setNormal write into these arrays without growing them, so
                // they must hold every vertex the build creates; putVertex grows vertices and
                // normals by 512 later, when edge collapses append vertices.
                nn = new int[size];
                vertices = new int[size];
                normals = new int[size];

                // Sets vertexPointer, normalPointer and triangleCount, which every later step
                // reads.
                buildSurface();

                // Gives each normal unit length. Without smoothing a normal is the sum of its face
                // normals, which points along their mean; smoothing has already made it unit.
                for (int i=0; i<vertexPointer; i++) {
                        GeomCalc.normalize(normals[i]);
                }

                if (simplification) {
                        // Edges shorter than the smallest grid step are collapsed; steps 0.5, 0.4
                        // and 0.3 give eps = 0.3.
                        float eps = Math.min(Math.min(grid.stepX, grid.stepY), grid.stepZ);
                        // neighbours come from buildSurface or from restoreContinuity, but
                        // neighbourTriangles must be rebuilt here because compaction does not keep
                        // it up to date.
                        buildNeighbourTriangles();
                        simplification(eps);

                        // A second pass runs only when more than 25000 vertices remain after the
                        // first.
                        if (vertexPointer > 25000) {
                                buildNeighbourTriangles();
                                simplification(eps);
                        }
                }

		return upload();
	}


	/**
	 * Same two-pass simplification as in generate, applied to the arrays currently held, with eps
	 * again the smallest grid step.
	 */
	public SurfaceComponent reduceTriangleCount() {
		float eps = Math.min(Math.min(grid.stepX, grid.stepY), grid.stepZ);
		buildNeighbourTriangles();
		simplification(eps);

		if (vertexPointer > 25000) {
			buildNeighbourTriangles();
			simplification(eps);
		}

		return upload();
	}


        /**
         * Scans the three pairs of opposite outer faces (z first and last, then x, then y) and
         * returns true at the first value that is not exactly 0; the threshold plays no part here.
         */
        private boolean correctionNecessary() {
                for (int i=0; i<grid.getSizeX(); i++) {
                        for (int j=0; j<grid.getSizeY(); j++) {
                                if (grid.get(i,j,0) != 0) return true;
                                if (grid.get(i,j,grid.getSizeZ()-1) != 0) return true;
                        }
                }
                for (int i=0; i<grid.getSizeY(); i++) {
                        for (int j=0; j<grid.getSizeZ(); j++) {
                                if (grid.get(0,i,j) != 0) return true;
                                if (grid.get(grid.getSizeX()-1,i,j) != 0) return true;
                        }
                }
                for (int i=0; i<grid.getSizeX(); i++) {
                        for (int j=0; j<grid.getSizeZ(); j++) {
                                if (grid.get(i,0,j) != 0) return true;
                                if (grid.get(i,grid.getSizeY()-1,j) != 0) return true;
                        }
                }
                return false;
        }
        /**
         * Sets every value on the six outer faces to 0 in the same face order as
         * correctionNecessary; edge and corner cells are written more than once with the same
         * value.
         */
        private void correctGrid() {
                for (int i=0; i<grid.getSizeX(); i++) {
                        for (int j=0; j<grid.getSizeY(); j++) {
                                grid.set(i,j,0,0.f);
                                grid.set(i,j,grid.getSizeZ()-1,0.f);
                        }
                }
                for (int i=0; i<grid.getSizeY(); i++) {
                        for (int j=0; j<grid.getSizeZ(); j++) {
                                grid.set(0,i,j,0.f);
                                grid.set(grid.getSizeX()-1,i,j,0.f);
                        }
                }
                for (int i=0; i<grid.getSizeX(); i++) {
                        for (int j=0; j<grid.getSizeZ(); j++) {
                                grid.set(i,0,j,0.f);
                                grid.set(i,grid.getSizeY()-1,j,0.f);
                        }
                }
        }

        /**
         * Order matters: deleteUnnecessaryTriangles reads the flags deleteVerticesInBoundaryRange
         * sets and the neighbourTriangles just rebuilt, and restoreContinuity compacts using both
         * flag arrays.
         */
        private void correctSurface() {
                buildNeighbourTriangles();
                deleteVerticesInBoundaryRange();
                boolean[] dt = deleteUnnecessaryTriangles();
                restoreContinuity(dt);
        }

        /**
         * Flags each vertex lying within 1.5 grid steps of an outer face along that axis, with the
         * far face at start + size*step. For startX = 0, stepX = 1 and sizeX = 10, xmax = 10 and
         * epsx = 1.5, so x = 1.2 or x = 8.6 is flagged and x = 2 is not.
         */
        private void deleteVerticesInBoundaryRange() {
                float xmin = grid.getStartX();
                float ymin = grid.getStartY();
                float zmin = grid.getStartZ();
                float xmax = grid.getStartX() + grid.getSizeX() * grid.getStepX();
                float ymax = grid.getStartY() + grid.getSizeY() * grid.getStepY();
                float zmax = grid.getStartZ() + grid.getSizeZ() * grid.getStepZ();

                float epsx = 1.5f * grid.getStepX();
                float epsy = 1.5f * grid.getStepY();
                float epsz = 1.5f * grid.getStepZ();

                // A fresh array on each call, one flag per current vertex, all starting false.
                dv = new boolean[vertexPointer];

                for (int i=0; i<vertexPointer; i++) {
                        if ((GeomCalc.getX(vertices[i]) - xmin) <= epsx) dv[i] = true;
                        else if ((xmax - GeomCalc.getX(vertices[i])) <= epsx) dv[i] = true;
                        else if ((GeomCalc.getY(vertices[i]) - ymin) <= epsy) dv[i] = true;
                        else if ((ymax - GeomCalc.getY(vertices[i])) <= epsy) dv[i] = true;
                        else if ((GeomCalc.getZ(vertices[i]) - zmin) <= epsz) dv[i] = true;
                        else if ((zmax - GeomCalc.getZ(vertices[i])) <= epsz) dv[i] = true;
                }
        }

        /**
         * Flags every triangle listed for a flagged vertex; dt has one entry per current triangle
         * and is consumed by restoreContinuity.
         */
        private boolean[] deleteUnnecessaryTriangles() {
                System.out.println("Nbt.length: "+neighbourTriangles.length);
                System.out.println("VertexPointer: "+vertexPointer);
                boolean[] dt = new boolean[triangleCount];
                for (int i=0; i<vertexPointer; i++) {
                        if (dv[i]) {
                                for (int j=0; neighbourTriangles[i][j] >=0; j++) {
                                        dt[neighbourTriangles[i][j]] = true;
                                }
                        }
                }
		return dt;
        }

        /**
         * Builds the grid's surface, its neighbour table and smooths it.
         */
        private void buildSurface() {
                // One scratch vector reused for the origin of every cube; it is freed after the
                // walk.
                int vector = GeomCalc.newVector();
                // z outermost, x innermost: IndexCache relies on this order, shifting its caches
                // with stepCell after every cube, stepRow after every row and stepMatrix after
                // every layer, including cubes that produce nothing.
                for(int i = 0; i < grid.getSizeZ()-1; i++) {
                        for(int j = 0; j < grid.getSizeY()-1; j++) {
                                for(int k = 0; k < grid.getSizeX()-1; k++) {
                                        int cubeIndex = readCube(i, j, k);
                                        // 0 and 255 mean all eight corners lie on the same side of
                                        // the threshold, so no surface crosses the cube.
                                        if(cubeIndex != 0 && cubeIndex != 255) {
                                                // Origin in cell units as (x, y, z) = (k, j, i); the
                                                // cache is addressed by row j and column k.
                                                GeomCalc.setVector(vector, k, j, i);
                                		generateTriangles(j, k, vector, cubeIndex);
                                        }
                                        ic.stepCell();
                                }
                                ic.stepRow();
                        }
                        ic.stepMatrix();
                }
                GeomCalc.deleteVector(vector);

                // Neighbours are built only once all triangles exist, since smoothing reads them.
                buildNeighBours();
                for (int i=0; i<smoothnessFactor; i++) {
                        smoothSurface();
                }
        }


	/**
	 * Copies vertexPointer vertices and triangleCount triangles, so compaction must have moved
	 * every kept entry to the front; each vertex and normal handle gets deleteVector after it is
	 * copied.
	 */
	private SurfaceComponent upload() {
                SurfaceComponent sc = new SurfaceComponent(vertexPointer, triangleCount);
                for (int i=0; i<vertexPointer; i++) {
                        sc.putVertex(GeomCalc.getFloatVector(vertices[i]));
                        sc.putNormal(GeomCalc.getFloatVector(normals[i]));
                        GeomCalc.deleteVector(vertices[i]);
                        GeomCalc.deleteVector(normals[i]);
                }
                for (int i=0; i<triangleCount; i++) {
                        sc.putTriangle(triangles[i*3], triangles[i*3+1], triangles[i*3+2]);
                }
		return sc;
	}


        /**
         * Each triangle adds its three vertices to each other's rows; putNeighbour skips
         * duplicates, so an edge shared by two triangles appears once in each endpoint's row.
         */
        private void buildNeighBours() {
                neighbours = new int[vertexPointer][16];
                for (int i=0; i < vertexPointer; i++) {
                        Arrays.fill(neighbours[i], -1);
                }
                for (int i=0; i < triangleCount; i++) {
                        putNeighbour(triangles[i*3], triangles[i*3+1]);
                        putNeighbour(triangles[i*3], triangles[i*3+2]);
                        putNeighbour(triangles[i*3+1], triangles[i*3]);
                        putNeighbour(triangles[i*3+1], triangles[i*3+2]);
                        putNeighbour(triangles[i*3+2], triangles[i*3]);
                        putNeighbour(triangles[i*3+2], triangles[i*3+1]);
                }
        }

        /**
         * Each triangle index is stored in the rows of its three vertices; a fresh table sized to
         * vertexPointer replaces the old one.
         */
        private void buildNeighbourTriangles() {
                neighbourTriangles = new int[vertexPointer][16];
                for (int i=0; i < vertexPointer; i++) {
                        Arrays.fill(neighbourTriangles[i], -1);
                }
                for (int i=0; i < triangleCount; i++) {
                        int v1 = triangles[i*3];
                        int v2 = triangles[i*3+1];
                        int v3 = triangles[i*3+2];
			putNeighbourTriangle(v1, i);
			putNeighbourTriangle(v2, i);
			putNeighbourTriangle(v3, i);
                }
        }
	/**
	 * Grows the table by 512 rows of -1 when index lies beyond it, then stores triInd in the first
	 * free slot. Returns that slot, or -1 if triInd is already there or all 16 slots are taken.
	 */
	private int putNeighbourTriangle(int index, int triInd) {
		if(neighbourTriangles.length <= index) {
			System.err.println("neighbourTriangles array is small, increasing size with 512 spaces.");
			int adatmeret = 512;
                        int[][] newArray = new int[neighbourTriangles.length+adatmeret][];
                        for (int i=0; i<neighbourTriangles.length; i++) {
                                newArray[i] = neighbourTriangles[i];
                        }
                        for (int i=neighbourTriangles.length; i<newArray.length; i++) {
				newArray[i] = new int[16];
				Arrays.fill(newArray[i], -1);
                        }

			neighbourTriangles = newArray;
		}


                // Rows fill from the left, so the first -1 ends the stored entries and is the free
                // slot; a match before it is a duplicate.
                for (int i=0; i<16; i++) {
                        if (neighbourTriangles[index][i] == triInd)
                                return -1;
                        else if (neighbourTriangles[index][i] == -1) {
                                neighbourTriangles[index][i] = triInd;
                                return i;
                        }
                }
                System.err.println("Too few spaces for neighbourTriangles.");
                return -1;
        }


        /*
         * The vectors have a neighbour index-table where the neighbour indexes are stored.
         * Returns the slot of the stored neighbour, or -1 if it is already stored,
         * the index is out of range or there is no space left.
         */
        private int putNeighbour(int index, int nb) {
                // Unlike putNeighbourTriangle, this does not grow the table.
                if (neighbours.length <= index) {
			return -1;
                }

                for (int i=0; i<16; i++) {
                        if (neighbours[index][i] == nb)
                                return -1;
                        else if (neighbours[index][i] == -1) {
                                neighbours[index][i] = nb;
                                return i;
                        }
                }
                System.err.println("Too few spaces for neighbours.");
                return -1;
        }

        /**
         * Laplacian step: v + mean(neighbour - v) equals the mean of the neighbours, so each
         * vertex moves to its neighbours' centroid and its normal becomes the normalized mean of
         * their normals. A vertex at the origin with neighbours (1, 0, 0) and (-1, 2, 0) moves to
         * (0, 1, 0). Vertices are updated in place in index order, so later vertices already see
         * the moved positions of earlier ones.
         */
        private void smoothSurface() {
                int np = GeomCalc.newVector();
                int nns = GeomCalc.newVector();

                int i, j;
                for (j=0; j<vertexPointer; j++) {
                        GeomCalc.setNullVector(np);
                        GeomCalc.setNullVector(nns);

                        int v = vertices[j];
                        int n = normals[j];

                        // Walks the row until the first -1 or all 16 slots.
                        for (i=0; i<16 && neighbours[j][i] != -1; i++) {
                                int lv = GeomCalc.sub(vertices[neighbours[j][i]], v);
                                int ln = GeomCalc.sub(normals[neighbours[j][i]], n);
                                GeomCalc.increase(np, lv);
                                GeomCalc.increase(nns, ln);
                                GeomCalc.deleteVector(lv);
                                GeomCalc.deleteVector(ln);
                        }
                        // A vertex without neighbours keeps its position and only has its normal
                        // normalized; the guard avoids dividing by zero.
                        if (i > 0) {
                                GeomCalc.scale(np, 1/(float)i);
                                GeomCalc.scale(nns, 1/(float)i);
                        }
                        GeomCalc.increase(nns, n);
                        GeomCalc.normalize(nns);

                        GeomCalc.increase(np, v);
                        // Writes into the vertex's own vector handle, so triangles and neighbour
                        // rows keep pointing at it.
                        GeomCalc.setVector(v, np);
                        GeomCalc.setVector(n, nns);
                }

                GeomCalc.deleteVector(np);
                GeomCalc.deleteVector(nns);
        }

	/**
	 * Reads out the cube's informations based on the cube's index.<br>
	 *<pre>
        corner 0: (i, j, k);
        corner 1: (i,   j, k+1);
        corner 2: (i,   j+1, k+1);
        corner 3: (i,   j+1, k);

        corner 4: (i+1, j, k);
        corner 5: (i+1, j, k+1);
        corner 6: (i+1, j+1, k+1);
        corner 7: (i+1, j+1, k);

        vertex 0: (0.5, 0.0, 0.0);
        vertex 1: (1.0, 0.5, 0.0);
        vertex 2: (0.5, 1.0, 0.0);
        vertex 3: (0.0, 0.5, 0.0);
        vertex 4: (0.0, 0.0, 0.5);
        vertex 5: (1.0, 0.0, 0.5);
        vertex 6: (1.0, 1.0, 0.5);
        vertex 7: (0.0, 1.0, 0.5);
        vertex 8: (0.5, 0.0, 1.0);
        vertex 9: (1.0, 0.5, 1.0);
        vertex 10: (0.5, 1.0, 1.0);
        vertex 11: (0.0, 0.5, 1.0);

        index--> (i, j, k)
        </pre>
	*/

        private int readCube(int i, int j, int k) {
                // Bit n is set when corner n, numbered as above, lies below the threshold, with i
                // as z, j as y and k as x in grid.grid. For example, only corner 0 below gives 1;
                // corners 0 and 6 below give 1 + 64 = 65; all below give 255.
                int idx = 0;

                idx += 	(grid.grid[i][j][k] < threshold ? 1 : 0) +
			(grid.grid[i][j][k+1] < threshold ? 2 : 0) +
			(grid.grid[i][j+1][k+1] < threshold ? 4 : 0) +
			(grid.grid[i][j+1][k] < threshold ? 8 : 0) +
			(grid.grid[i+1][j][k] < threshold ? 16 : 0) +
			(grid.grid[i+1][j][k+1] < threshold ? 32 : 0) +
			(grid.grid[i+1][j+1][k+1] < threshold ? 64 : 0) +
			(grid.grid[i+1][j+1][k] < threshold ? 128 : 0);
		return idx;
        }

        /**
         * Same test as readCube for one corner, 1 when below the threshold, with the indices
         * passed to grid.get in reversed order as (k, j, i).
         */
        private int get(int i, int j, int k) {
                return grid.get(k,j,i) < threshold ? 1 : 0;
        }


        /**
         * Starts at the edge's midpoint from edgeTable, moves it along the edge to the threshold
         * crossing, adds the cube origin, then maps cell units to world units as start +
         * value*step. For origin (2, 3, 4), e1 refined to (1, 0.25, 0), step 0.5 and start 0: cell
         * point (3, 3.25, 4), world (1.5, 1.625, 2). Returns the new vertex's index.
         */
        private int computeVertex(int origin, int e) {
		int vertex = GeomCalc.newVector();
                GeomCalc.setVector(vertex, edgeTable[e]);
                refineWeightpoint(origin, vertex);
		GeomCalc.increase(vertex, origin);
		GeomCalc.setVectorX(vertex, GeomCalc.getX(vertex)*grid.stepX + grid.startX);
		GeomCalc.setVectorY(vertex, GeomCalc.getY(vertex)*grid.stepY + grid.startY);
		GeomCalc.setVectorZ(vertex, GeomCalc.getZ(vertex)*grid.stepZ + grid.startZ);
                vertices[vertexPointer++] = vertex;
                return vertexPointer-1;
        }

        /*
         * Moves the weight point along its edge of the cube (it differs from a corner
         * in only one dimension) to where the interpolated grid value equals the threshold.
         */
        private void refineWeightpoint(int origin, int wp) {
                int intx;
                int inty;
                int intz;

                float num0;
                float num1;

                // The fixed coordinates of wp are 0 or 1, so adding them to the origin gives the
                // edge's grid index on those axes; the 0.5 axis truncates to 0 and its branch
                // resets it to the origin's value.
                intz = (int)(GeomCalc.getZ(origin) + (int)GeomCalc.getZ(wp));
                inty = (int)(GeomCalc.getY(origin) + (int)GeomCalc.getY(wp));
                intx = (int)(GeomCalc.getX(origin) + (int)GeomCalc.getX(wp));

                // Exact comparison with 0.5 holds because edgeTable values are exact and unchanged
                // before this call.
                if(GeomCalc.getZ(wp) == 0.5) {
                        intz = (int)GeomCalc.getZ(origin);
                        num0 = grid.grid[intz][inty][intx];
                        num1 = grid.grid[intz+1][inty][intx];
                        // Linear interpolation t = (threshold - num0) / (num1 - num0): num0 = 0,
                        // num1 = 0.04 and threshold 0.02 give t = 0.5. Equal values leave the
                        // midpoint.
                        if(num1 != num0)
                                GeomCalc.setVectorZ(wp, (threshold - num0) / (num1 - num0));
                        correctRefinement(wp, 2);
                }
                else if(GeomCalc.getY(wp) == 0.5) {
			inty = (int)GeomCalc.getY(origin);
                        num0 = grid.grid[intz][inty][intx];
                        num1 = grid.grid[intz][inty+1][intx];
                        if(num1 != num0)
                                GeomCalc.setVectorY(wp, (threshold - num0) / (num1 - num0));
                        correctRefinement(wp, 1);
                }
                else
                {
			intx = (int)GeomCalc.getX(origin);
                        num0 = grid.grid[intz][inty][intx];
                        num1 = grid.grid[intz][inty][intx+1];
                        if(num1 != num0)
				GeomCalc.setVectorX(wp, (threshold - num0) / (num1 - num0));
                        correctRefinement(wp, 0);
                }
        }

	/**
	 * coord is 0 for x, 1 for y, 2 for z; only an exact 0 or 1 is moved, to TOLERANCE inside the
	 * edge.
	 */
	private void correctRefinement(int vector, int coord) {
		if(GeomCalc.get(vector, coord) == 0f) GeomCalc.setVectorCoordinate(vector, coord, TOLERANCE);
		else if(GeomCalc.get(vector, coord) == 1f) GeomCalc.setVectorCoordinate(vector, coord, 1-TOLERANCE);
	}


	/**
	 * Each row of TriangleTable.triTable lists edge numbers three per triangle, ended by a
	 * negative entry. For each edge the cache gives an existing vertex index or the vertex is
	 * computed and registered, and the flags record which of the three are new so setNormal
	 * creates their normals or adds to existing ones.
	 */
	private void generateTriangles(int j, int k, int origin, int cubeIndex) {
		int triIndex = 0;
		boolean first = false;
		boolean second = false;
		boolean third = false;
		int firstVector = GeomCalc.newVector();
		int secondVector = GeomCalc.newVector();
		// Stops at the negative entry that ends the row for this corner pattern.
		while(TriangleTable.triTable[cubeIndex][triIndex] >= 0) {
                        int ui = triIndex;
			int e1 = TriangleTable.triTable[cubeIndex][ui];
			int vi1 = ic.needComputing(j, k, e1);
			if(vi1 < 0) {
				first = true;
                                vi1 = computeVertex(origin, e1);
				ic.setNewValues(j, k, e1, vi1);
			}
			int e2 = TriangleTable.triTable[cubeIndex][ui+1];
			int vi2 = ic.needComputing(j, k, e2);
			if(vi2 < 0) {
				second = true;
                                vi2 = computeVertex(origin, e2);
				ic.setNewValues(j, k, e2, vi2);
			}
			int e3 = TriangleTable.triTable[cubeIndex][ui+2];
			int vi3 = ic.needComputing(j, k, e3);
			if(vi3 < 0) {
				third = true;
                                vi3 = computeVertex(origin, e3);
				ic.setNewValues(j, k, e3, vi3);
			}

			GeomCalc.setVector(firstVector, vertices[vi3]);
			GeomCalc.decrease(firstVector, vertices[vi1]);
			GeomCalc.setVector(secondVector, vertices[vi2]);
			GeomCalc.decrease(secondVector, vertices[vi1]);
			// Face normal (v2 - v1) x (v3 - v1), normalized; its direction follows the corner
			// order the table gives.
			int normal = GeomCalc.cross(secondVector, firstVector);
			GeomCalc.normalize(normal);
			// New vertices are created in the order vi1, vi2, vi3 and their normals in the same
			// order, so normalPointer stays equal to vertexPointer and normals[i] belongs to
			// vertices[i].
			setNormal(first, vi1, normal);
			first = false;
			setNormal(second, vi2, normal);
			second = false;
			setNormal(third, vi3, normal);
			third = false;

                        triangles[trianglePointer++] = vi1;
                        triangles[trianglePointer++] = vi2;
                        triangles[trianglePointer++] = vi3;
                        triangleCount++;
			triIndex += 3;
			// setNormal copies or adds the value, so this temporary normal can be freed.
			GeomCalc.deleteVector(normal);
		}
		GeomCalc.deleteVector(firstVector);
		GeomCalc.deleteVector(secondVector);
        }

	/**
	 * A new vertex gets a copy of the face normal with count 1. A shared vertex gets the face
	 * normal added and its count raised, so the sum points along the mean of the face normals;
	 * generate later gives it unit length.
	 */
	private void setNormal(boolean flag, int index, int normal) {
		if(flag) {
			normals[normalPointer] = GeomCalc.newVector();
			GeomCalc.setVector(normals[normalPointer++], normal);
			nn[index] = 1;
		}
		else {
			GeomCalc.increase(normals[index], normal);
			nn[index]++;
		}
	}

	private int vertexCount() {
		int vertexCount = 0;
		int cubeIndex;

                // Same loops and readCube test as buildSurface, so the count matches the triangles
                // generateTriangles will emit.
                for(int i = 0; i < grid.getSizeZ()-1; i++) {
                        for(int j = 0; j < grid.getSizeY()-1; j++) {
                                for(int k = 0; k < grid.getSizeX()-1; k++) {
                                        cubeIndex = readCube(i, j, k);
                                        if(cubeIndex != 0 && cubeIndex != 255) {
                                                for(int l = 0; TriangleTable.triTable[cubeIndex][l] >= 0; l += 3) {
                                                        vertexCount += 3;
                                                }
                                        }
                                }
                        }
                }
                return vertexCount/3;
	}


        /**
         * True when the triangle holds two different vertices i and j, that is, has the edge i-j.
         */
        private boolean isTriangleEdge(int triIndex, int i, int j) {
                return i != j && isTriangleVertex(triIndex, i) && isTriangleVertex(triIndex, j);
        }
        private boolean isTriangleVertex(int triIndex, int vidx) {
                return triangles[triIndex*3] == vidx || triangles[triIndex*3+1] == vidx ||
			triangles[triIndex*3+2] == vidx;
        }
	/**
	 * Replaces only the first matching corner; if none matches, the triangle is left unchanged and
	 * a message is printed.
	 */
	private void exchangeTriangleVertex(int triIndex, int oldvidx, int newvidx) {
		if(triangles[triIndex*3] == oldvidx) triangles[triIndex*3] = newvidx;
		else if(triangles[triIndex*3+1] == oldvidx) triangles[triIndex*3+1] = newvidx;
		else if(triangles[triIndex*3+2] == oldvidx) triangles[triIndex*3+2] = newvidx;
		else System.out.println("exchange problem: triindex: "+triIndex+"= ["+triangles[triIndex*3]+", "+triangles[triIndex*3+1]+", "+triangles[triIndex*3+2]+"] Oldindex: "+oldvidx+" Newindex: "+newvidx);
	}

	/**
	 * Shifts entries ind+1 .. length-1 one step left and writes -1 at length-1. For [4, 7, 9, -1],
	 * ind 1 and length 3, the row becomes [4, 9, -1, -1].
	 */
	private void eraseFromArray(int[] array, int ind, int length) {
		int i = ind;
		for(; i < length-1; i++) {
			array[i] = array[i+1];
		}
		array[i] = -1;
	}

	/**
	 * Linear search over the first length entries; -1 when key is absent.
	 */
	private int find(int[] array, int length, int key) {
		for(int i = 0; i < length; i++) {
			if(array[i] == key) return i;
		}
		return -1;
	}

	/**
	 * Grows vertices by 512 when full; normals are not touched.
	 */
	private void putVertex(int vector) {
		if(vertices.length == vertexPointer) {
			int[] newArray = new int[vertices.length+512];
			System.arraycopy(vertices, 0, newArray, 0, vertices.length);
			vertices = newArray;
		}
		vertices[vertexPointer++] = vector;
	}
	/**
	 * Grows vertices and normals together when vertices is full, so both keep the same length, and
	 * appends the pair at the two pointers.
	 */
	private void putVertex(int vector, int normal) {
		if(vertices.length == vertexPointer) {
			int[] newArray = new int[vertices.length+512];
			int[] newNormalArray = new int[normals.length+512];
			System.arraycopy(vertices, 0, newArray, 0, vertices.length);
			System.arraycopy(normals, 0, newNormalArray, 0, normals.length);
			vertices = newArray;
			normals = newNormalArray;
		}
		vertices[vertexPointer++] = vector;
		normals[normalPointer++] = normal;
	}
	/**
	 * Grows the deletion flags by 512; the new entries start false.
	 */
	private void increaseVertexDeletedArray() {
		boolean[] newArray = new boolean[dv.length+512];
		System.arraycopy(dv,0,newArray,0,dv.length);
		dv = newArray;
	}

	/**
	 * Grows the table by 512 rows of -1 when index lies beyond it and returns the live row, so
	 * writes to it change the table.
	 */
	private int[] getNeighbours(int index) {
		if(neighbours.length <= index) {
                        int[][] newArray = new int[neighbours.length+512][];
                        System.arraycopy(neighbours, 0, newArray, 0, neighbours.length);

                        for (int i=neighbours.length; i<newArray.length; i++) {
				newArray[i] = new int[16];
				Arrays.fill(newArray[i], -1);
                        }
			neighbours = newArray;
		}
		return neighbours[index];
	}
	private int[] getNeighbourTriangles(int index) {
		if(neighbourTriangles.length <= index) {
                        int[][] newArray = new int[neighbourTriangles.length+512][];
                        System.arraycopy(neighbourTriangles, 0, newArray, 0, neighbourTriangles.length);

                        for (int i=neighbourTriangles.length; i<newArray.length; i++) {
				newArray[i] = new int[16];
				Arrays.fill(newArray[i], -1);
                        }
			neighbourTriangles = newArray;
		}
		return neighbourTriangles[index];
	}
	/**
	 * Count of entries before the first -1, or the full row length when there is none.
	 */
	private int getLength(int[] ar) {
		int i;
		for(i = 0; i < ar.length; i++) {
			if(ar[i] == -1) return i;
		}
		return i;
	}

	/**
	 * Collapses edge i-j: both ends are flagged deleted and a new vertex and normal, from
	 * GeomCalc.half of the two, is appended at idx. Triangles holding both i and j would become
	 * degenerate, so they are flagged in dt and triangleCount is lowered; the other triangles of i
	 * or j get that corner replaced by idx and are listed for idx. Then the neighbour rows around
	 * i and j are rewritten to point at idx.
	 */
	private void edgeDecimation(boolean[] dt, int i, int j) {
		dv[i] = true;
		dv[j] = true;

		putVertex(GeomCalc.half(vertices[i], vertices[j]),GeomCalc.half(normals[i], normals[j]));
		int idx = vertexPointer-1; // Index of the newly created vertex.

		// dv was sized before the pass, so it must grow to cover the appended vertex, which later
		// loops read.
		if(dv.length <= idx) {
			increaseVertexDeletedArray();
		}

		int[] Ainds = this.neighbourTriangles[i];
		int[] Binds = this.neighbourTriangles[j];
		int[] newInds = getNeighbourTriangles(idx);
		int nl = 0;
		// i's triangles: ones already deleted are skipped, edge triangles are deleted, and the
		// rest are rewritten to idx.
		for(int v = 0; v < Ainds.length; v++) {
			if(Ainds[v] == -1) break;
			if(dt[Ainds[v]]) continue;
			if(isTriangleEdge(Ainds[v], i, j)) {
				triangleCount--;
				dt[Ainds[v]] = true;
			}
			else {
				if(isTriangleVertex(Ainds[v], i)) {
					exchangeTriangleVertex(Ainds[v], i, idx);
					newInds[nl++] = Ainds[v];
				}
				else if(isTriangleVertex(Ainds[v], j)) {
					exchangeTriangleVertex(Ainds[v], j, idx);
					newInds[nl++] = Ainds[v];
				}
			}
		}
		for(int v = 0; v < Binds.length; v++) {
			if(Binds[v] == -1) break;
			if(dt[Binds[v]]) continue;
			// Triangles holding both i and j were flagged and counted in the loop over i, so each
			// is counted once; a triangle reaches newInds at most once for the same reason.
			if(isTriangleEdge(Binds[v], i, j)) continue;

			if(isTriangleVertex(Binds[v], i)) {
				exchangeTriangleVertex(Binds[v], i, idx);
				newInds[nl++] = Binds[v];
			}
			else if(isTriangleVertex(Binds[v], j)) {
				exchangeTriangleVertex(Binds[v], j, idx);
				newInds[nl++] = Binds[v];
			}
		}

		// Neighbour refresh
		int[] newNnb = getNeighbours(idx);
		// The new vertex's neighbours are the union of i's and j's neighbours without i and j;
		// each such neighbour drops i or j from its row and gains idx.
		int ni = 0;
		int[] In = this.neighbours[i];
		int[] Jn = this.neighbours[j];
		for(int v = 0; v < In.length; v++) {
			if(In[v] == -1) break;
			// j is an end of the collapsed edge, so it is neither copied nor edited here.
			if(In[v] == j) continue;
			newNnb[ni++] = In[v];
			int[] nb = this.neighbours[In[v]];
			int length = getLength(nb);
			for(int u = 0; u < length; u++) {
				if(nb[u] == i) {
					eraseFromArray(nb, u, length);
					u--;
					length--;
				}
			}
			nb[length++] = idx;
			// Edge triangles were not rewritten above, so they still hold both i and j and are
			// found here and removed from the neighbour's triangle row.
			int[] nbt = this.neighbourTriangles[In[v]];
			int lent = getLength(nbt);
			for(int u = 0; u < lent; u++) {
				if(nbt[u] == -1) break;
				if(isTriangleEdge(nbt[u], i, j)) {
					eraseFromArray(nbt, u, lent);
					u--;
					lent--;
				}
			}
		}
		for(int v = 0; v < Jn.length; v++) {
			if(Jn[v] == -1) break;

			// A vertex next to both i and j is already in newNnb and already gained idx in the
			// loop over i, so find and flag keep it from being added twice.
			if(Jn[v] != i && find(newNnb, ni, Jn[v]) == -1) newNnb[ni++] = Jn[v];

			int[] nb = getNeighbours(Jn[v]);
			int length = getLength(nb);
			boolean flag = false;
			for(int u = 0; u < length; u++) {
				if(nb[u] == j) {
					eraseFromArray(nb, u, length);
					u--;
					length--;
				}
				else if(nb[u] == idx) flag = true;
			}
			if(!flag) nb[length++] = idx;

			int[] nbt = this.neighbourTriangles[Jn[v]];
			int lent = getLength(nbt);
			for(int u = 0; u < lent; u++) {
				if(nbt[u] == -1) break;
				if(isTriangleEdge(nbt[u], i, j)) {
					eraseFromArray(nbt, u, lent);
					u--;
					lent--;
				}
			}
		}
	}

	/**
	 * Moves the kept vertex at from into the deleted slot to: frees to's vectors, takes over
	 * from's handles, rows and triangle corners, and leaves -1 in from's vertex and normal slots.
	 * Other vertices' rows still name from, which is why restoreContinuity rebuilds neighbours at
	 * the end.
	 */
	private void moveValues(int from, int to) {
		GeomCalc.deleteVector(vertices[to]);
		vertices[to] = vertices[from];
		vertices[from] = -1;
		GeomCalc.deleteVector(normals[to]);
		normals[to] = normals[from];
		normals[from] = -1;
		System.arraycopy(neighbours[from], 0, neighbours[to], 0, 16);
		int[] nbIndexes = neighbourTriangles[from];
		for(int i = 0; i < nbIndexes.length; i++) {
			if(nbIndexes[i] < 0) continue;
			exchangeTriangleVertex(nbIndexes[i], from, to);
		}
		System.arraycopy(neighbourTriangles[from], 0, neighbourTriangles[to], 0, 16);
	}

	/**
	 * Compacts the vertex and triangle arrays by moving the last kept entries
	 * into the places of the deleted ones.
	 */
	private void restoreContinuity(boolean[] dt) {
		// Two-pointer compaction: i stops at the next deleted slot, j at the last kept one, and j
		// is moved into i. For dv = [F, T, F, T, F], vertex 4 moves to slot 1, then i stops at 3
		// where j meets it, and vertexPointer becomes 3.
		int i = 0;
		int nv = vertexPointer;
		int nt = dt.length;
		for(;;) {
			for(;; i++) {
				if(i >= nv || dv[i]) {
					break;
				}
			}
			// Slots holding a handle of 0 or less count as deleted too, as moveValues leaves -1 in
			// slots it empties.
			int j = nv-1;
			while(j > i && (vertices[j] <= 0 || dv[j])) j--;
			if(j == i) break;
			moveValues(j, i);
			dv[j] = true;
			i++;
		}
		// The pointers are cut only when the scan stopped on a deleted slot before the last index;
		// with nothing deleted, i reaches nv and they stay.
		if(i < nv-1 && dv[i]) {
			vertexPointer = i;
			normalPointer = i;
		}
		i = 0;
		// Same compaction for triangles, copying the three corner indices; dt[i] = false marks the
		// filled slot as kept. neighbourTriangles is not updated, which is why it is rebuilt
		// before each pass.
		for(;;) {
			for(;; i++) {
				if(i >= nt || dt[i]) {
					break;
				}
			}
			int j = nt-1;
			while(j > i && dt[j]) j--;
			if(j == i) break;
			triangles[i*3] = triangles[j*3];
			triangles[i*3+1] = triangles[j*3+1];
			triangles[i*3+2] = triangles[j*3+2];
			dt[j] = true;
			dt[i] = false;
			i++;
		}
		if(i < nt-1 && dt[i]) triangleCount = i;
		// Rebuilt from the compacted triangles because vertex indices changed.
		buildNeighBours();
	}

/**
 * Collapses the edges shorter than the given length into their midpoints,
 * then compacts the vertex and triangle arrays.
 **/


	private void simplification(double epsilon) {
		// Fresh flags per pass, sized to the current counts; count0 fixes the loop's end, so
		// vertices appended by edgeDecimation are not visited in this pass.
		dv = new boolean[vertexPointer];
		boolean[] dt = new boolean[triangleCount];
                int count0 = vertexPointer;
                for (int i=0; i<count0; i++) {
			// Each vertex collapses at most one edge per pass: deleted vertices are skipped and
			// the loop breaks after a collapse.
			if(dv[i]) continue;
                        int v = vertices[i];
			int[] neighbours = this.neighbours[i];
			for(int j = 0; j < neighbours.length; j++) {
				if(neighbours[j] == -1) break;
				if(!dv[neighbours[j]]) {
					// With eps = 0.3, a vertex at (0, 0, 0) and an undeleted neighbour at (0.2, 0,
					// 0) are 0.2 apart and are collapsed.
					if(GeomCalc.distance(v, vertices[neighbours[j]]) < epsilon) {
						edgeDecimation(dt, i, neighbours[j]);
						break;
					}
				}
			}
                }
                // Every collapse appends one vertex, so vertexPointer exceeds count0 exactly when
                // something was collapsed and compaction is needed.
                if (vertexPointer > count0) {
                        restoreContinuity(dt);
                }
        }

        /**
         * For control purposes only.<br>
         * Tests if all of the vectors and vector indexes are synchronized inside the arrays and everyone refers to each
         * other properly.
         */
        private void checkSurface() {
                // Prints a message for each vertex or normal whose handle is 0 or less or whose
                // vector GeomCalc cannot return, and for each triangle whose first corner index is
                // negative, above vertexPointer or pointing at such a handle; it changes nothing.
                for (int i=0; i<vertexPointer; i++) {
                        if (vertices[i] <= 0)
                                System.out.println("Illegal index in vertices "+i);
                        if (GeomCalc.getVector(vertices[i]) == null)
                                System.out.println("Illegal vector in vertices "+i);
                        if (normals[i] <= 0)
                                System.out.println("Illegal index in normals "+i);
                        if (GeomCalc.getVector(normals[i]) == null)
                                System.out.println("Illegal normal in vertices "+i);
                }
                for (int i=0; i < triangleCount; i++) {
                        if (triangles[i*3] < 0)
				System.out.println("Illegal index in triangles "+i);
                        if (triangles[i*3] > vertexPointer)
				System.out.println("Illegal vector index in triangles "+i+": "+triangles[i*3]);
                        else if (vertices[triangles[i*3]] <= 0)
				System.out.println("Illegal vector reference in triangles "+i);

                }
        }


        /**
         * Remembers vertex indices placed on cube edges so that a later cube sharing the edge
         * reuses them. Only edges 6, 9 and 10 of a cube are stored: 6 and 9 in the X scalars for
         * the next cube in the row (its 7 and 11), 6 and 10 in the Y arrays by column for the next
         * row (its 5, 4 and 8), 9 and 10 in the Z arrays by row and column for the next layer (its
         * 1, 3, 2 and 0). -1 means not computed.
         */
        private class IndexCache {

                // number of cubes x, y
		private int nx;
                /**
                 * Number of rows; with nx it lays out the Z arrays flattened as y*nx + x.
                 */
                private int ny;

		/** Made x, y and z (first one) vertex indexes of the x axis while moving onx the x axis. */
                private int oldXFirst;
		/** Made x, y and z (second one) vertex indexes of the x axis while moving onx the x axis. */
                private int oldXSecond;
		/** New x, y and z vertex indexes of the x axis while moving onx the x axis. */
                private int newXFirst;
		/** New x, y and z (second one) vertex indexes of the x axis while moving onx the x axis. */
                private int newXSecond;

		/** Made x, y and z (first one) vertex indexes of the y axis while moving onx the y axis. */
                private int oldYFirst[];
		/** Made x, y and z (second one) vertex indexes of the y axis while moving onx the y axis. */
                private int oldYSecond[];
		/** New x, y and z vertex indexes of the y axis while moving onx the y axis. */
                private int newYFirst[];
		/** New x, y and z vertex indexes of the y axis while moving onx the y axis. */
                private int newYSecond[];

		/** Past x, y and z (first one) vertex indexes on the z axis while moving onx the z axis. */
                private int oldZFirst[];
                /** Past x, y and z (second one) vertex indexes on the z axis while moving onx the z axis. */
                private int oldZSecond[];
                /** New x, y and z vertex indexes on the z axis while moving onx the z axis. */
                private int newZFirst[];
                /** New x, y and z (second one) vertex indexes on the z axis while moving onx the z axis. */
                private int newZSecond[];

		/**
		 * Takes rows first, then columns; every slot starts at -1.
		 */
		IndexCache(int y, int x) {
			nx = x;
			ny = y;
			oldYFirst = new int[nx];
			oldYSecond = new int[nx];
			newYFirst = new int[nx];
			newYSecond = new int[nx];
			initX();
			initOldY();
			initNewY();
			oldZFirst = new int[y*x];
			oldZSecond = new int[y*x];
			newZFirst = new int[y*x];
			newZSecond = new int[y*x];
			initOldZ();
			initNewZ();
		}

		private void initX() {
			newXFirst = -1;
			newXSecond = -1;
		}
		private void initOldY() {
			for(int i = 0; i < nx; i++) {
				oldYFirst[i] = -1;
				oldYSecond[i] = -1;
			}
		}
		private void initNewY() {
			for(int i = 0; i < nx; i++) {
				newYFirst[i] = -1;
				newYSecond[i] = -1;
			}
		}
		private void initOldZ() {
			for(int i = 0; i < nx*ny; i++) {
				oldZFirst[i] = -1;
				oldZSecond[i] = -1;
			}
		}
		private void initNewZ() {
			for(int i = 0; i < nx*ny; i++) {
				newZFirst[i] = -1;
				newZSecond[i] = -1;
			}
		}
		/**
		 * Flattened index y*nx + x: with nx = 10, row 2 and column 3 map to 23.
		 */
		private int getNewZFirst(int y, int x) {
			return newZFirst[y*nx + x];
		}
		private int getNewZSecond(int y, int x) {
			return newZSecond[y*nx + x];
		}
		private int getOldZFirst(int y, int x) {
			return oldZFirst[y*nx + x];
		}
		private int getOldZSecond(int y, int x) {
			return oldZSecond[y*nx + x];
		}
		private void setNewZFirst(int y, int x, int i) {
			newZFirst[y*nx + x] = i;
		}
		private void setNewZSecond(int y, int x, int i) {
			newZSecond[y*nx + x] = i;
		}
		/**
		 * Copies the finished layer's values into the old arrays for the next layer.
		 */
		private void changeZ() {
			for(int i = 0; i < nx*ny; i++) {
				oldZFirst[i] = newZFirst[i];
				oldZSecond[i] = newZSecond[i];
			}
		}

		/**
		 * Called after every cube, empty or not, so the previous cube's 6 and 9 become this cube's
		 * 7 and 11; the new slots reset to -1.
		 */
		private void stepCell() {
			oldXFirst = newXFirst;
			oldXSecond = newXSecond;
			newXFirst = -1;
			newXSecond = -1;
		}
		/**
		 * After each row, the row's values become the previous row's and the new row starts empty.
		 */
		private void stepRow() {
			for(int i = 0; i < nx; i++) {
				oldYFirst[i] = newYFirst[i];
				oldYSecond[i] = newYSecond[i];
			}
			initNewY();
		}
		/**
		 * After each layer, the layer's values become the previous layer's and the new layer
		 * starts empty.
		 */
		private void stepMatrix() {
			changeZ();
			initNewZ();
		}
		/**
		* Checks out if the specified edge was already computed.
		* @return The index of this edge, or -1 if wasn't computed yet.
		*/
		private int needComputing(int y, int x, int edge) {
                        // Edge 0 in row 0 and edges 3 and 4 in column 0 would be looked up at row
                        // or column -1. With a zeroed boundary and a positive threshold, both ends
                        // of such an edge lie on an outer face, so it is not crossed; the messages
                        // report when that does not hold.
                        if(y == 0 && edge == 0) System.err.println("y=0 c=0 !!");
                        if(x == 0 && (edge == 3 || edge == 4)) System.err.println("x=0! c=");

                        // Edges 6, 9 and 10 may already be set by an earlier triangle of the same
                        // cube; the others come from the previous cube, row or layer as laid out
                        // for the class.
                        switch (edge) {
                                case 0: return getOldZSecond(y-1, x);
                                case 1: return getOldZFirst(y, x);
                                case 2: return getOldZSecond(y, x);
                                case 3: return getOldZFirst(y, x-1);

                                case 4: return oldYFirst[x-1];
                                case 5: return oldYFirst[x];

                                case 6: return newXFirst;
                                case 7: return oldXFirst;

                                case 8: return oldYSecond[x];
                                case 9: return newXSecond;

                                case 10: return newYSecond[x];
                                case 11: return oldXSecond;

                                default: return -1;
                        }
		}
		/**
		 * Stores only edges 6, 9 and 10. With the boundary zeroed and a positive threshold, each
		 * other crossed edge was stored by an earlier cube or lies on a zeroed face; the default
		 * only prints, leaving the vertex uncached.
		 */
		void setNewValues(int y, int x, int edge, int index) {
                        switch (edge) {
                                case 6: newYFirst[x] = index; newXFirst = index; break;
				case 9: newXSecond = index; setNewZFirst(y,x,index); break;
                                case 10: newYSecond[x] = index; setNewZSecond(y,x,index); break;
				default: System.err.println("Further setting is necessary: "+edge+" is a newly computed edge."+y+" , "+x);
                        }
		}
	}

}
