package beldetia.marvin.space;

/**
 * Low level functions for vector and matrix manipulation.
 */
public class GeomCalc
{
    public static final int DEFAULT_VECTOR_CAPACITY = 64;
    public static final int DEFAULT_MATRIX_CAPACITY = 256;

    private static int vectorCapacity = DEFAULT_VECTOR_CAPACITY;
    private static int matrixCapacity = DEFAULT_MATRIX_CAPACITY;

    // --- vector and matrix collections ---
    private static float[][] vectors = new float[vectorCapacity][3 + 1];
    private static float[][] matrices = new float[matrixCapacity][4 * 4];
    static private Queue freeVectorIndices = null;
    static private Queue freeMatrixIndices = null;
    static private boolean[] allocatedVectorIndices = null;
    static private boolean[] allocatedMatrixIndices = null;

    static {
        new GeomCalc();
    }

    /*
    * Initializes the shared vector and matrix pools. Index 0 is never handed
    * out.
    */
    public GeomCalc()
    {
        try {
            // The pools are static and are set up once, when the class is initialized. Later
            // constructions leave the existing allocations untouched.
            if (freeVectorIndices != null) {
                return;
            }
            freeVectorIndices = new Queue(this, vectorCapacity);
            freeMatrixIndices = new Queue(this, matrixCapacity);
            // The loop starts at 1, so a queue of capacity 64 holds 63 indices and index 0 never
            // leaves the pool. deleteVector and deleteMatrix ignore 0 to match.
            for (int i = 1; i < vectorCapacity; i++) {
                freeVectorIndices.push(i);
            }
            for (int i = 1; i < matrixCapacity; i++) {
                freeMatrixIndices.push(i);
            }
            // The allocated flags start false. Only indices that come out of newVector or
            // newMatrix pass checkAllocatedVector or checkAllocatedMatrix.
            allocatedVectorIndices = new boolean[vectorCapacity];
            allocatedMatrixIndices = new boolean[matrixCapacity];
        } catch (Exception ex) {
            throw new RuntimeException(
                    "Internal Fatal Error: " + ex);
        }
    }

    /**
     * Converts vector to text format.
     */
    public static String vectorToString(int vectorIndex)
    {
        float ve[] = vectors[vectorIndex];
        return "| " + ve[0] + " |\n" + "| " + ve[1] + " |\n" + "| " + ve[2]
                + " |\n" + "| " + ve[3] + " |\n";
    }

    /**
     * Converts matrix to text format.
     */
    public static String matrixToString(int matrixIndex)
    {
        float ma[] = matrices[matrixIndex];
        return "| " + ma[0] + " " + ma[1] + " " + ma[2] + " " + ma[3] + " |\n"
                + "| " + ma[4] + " " + ma[5] + " " + ma[6] + " " + ma[7]
                + " |\n" + "| " + ma[8] + " " + ma[9] + " " + ma[10] + " "
                + ma[11] + " |\n" + "| " + ma[12] + " " + ma[13] + " "
                + ma[14] + " " + ma[15] + " |\n";
    }

    /**
     * Converts matrix to text format.
     * 
     * @param matrix
     *            a matrix to convert.
     */
    public static String matrixToString(float[] matrix)
    {
        float ma[] = matrix;
        return "| " + ma[0] + " " + ma[1] + " " + ma[2] + " " + ma[3] + " |\n"
                + "| " + ma[4] + " " + ma[5] + " " + ma[6] + " " + ma[7]
                + " |\n" + "| " + ma[8] + " " + ma[9] + " " + ma[10] + " "
                + ma[11] + " |\n" + "| " + ma[12] + " " + ma[13] + " "
                + ma[14] + " " + ma[15] + " |\n";
    }

    /**
     * Reserves a space for a new vector.
     * 
     * @return index of vector (int).
     */
    public static int newVector()
    {
        // When the pool runs dry, it grows before the pop. So the Underflow branch is reached only
        // if growing adds no free index.
        if (freeVectorIndices.isEmpty()) {
            increaseVectorCapacity();
        }
        try {
            int newVector = freeVectorIndices.pop();
            allocatedVectorIndices[newVector] = true;
            // The w component is set to 1, so a fresh vector is a point at the origin in
            // homogeneous form, which the 4x4 transforms rely on.
            vectors[newVector][0] = 0.0f;
            vectors[newVector][1] = 0.0f;
            vectors[newVector][2] = 0.0f;
            vectors[newVector][3] = 1.0f;
            return newVector;
        } catch (Queue.Underflow qu) {
            qu.printStackTrace();
            throw new GeomCalcException(
                    "Fatal internal error: too many vectors have been allocated. ");
        }
    }

    /**
     * Creates a copy of a vector.
     * 
     * @param vectorIndex
     *            index of the vector to copy.
     */
    public static int newVector(int vectorIndex)
    {
        if (freeVectorIndices.isEmpty()) {
            increaseVectorCapacity();
        }
        try {
            int newVector = freeVectorIndices.pop();
            allocatedVectorIndices[newVector] = true;
            vectors[newVector][0] = vectors[vectorIndex][0];
            vectors[newVector][1] = vectors[vectorIndex][1];
            vectors[newVector][2] = vectors[vectorIndex][2];
            // Only x, y and z are copied. The copy's w is forced to 1 even if the source's w is
            // different.
            vectors[newVector][3] = 1.0f;
            return newVector;
        } catch (Queue.Underflow qu) {
            throw new GeomCalcException(
                    "Fatal internal error: too many vectors have been allocated.");
        }
    }

    /**
     * Reserves a space for a new vector and sets three coordinates.
     * 
     * @param x
     *            the x coordinate.
     * @param y
     *            the y coordinate.
     * @param z
     *            the z coordinate.
     * @return index of vector (int).
     */
    public static int newVector(float x, float y, float z) throws GeomCalcException
    {
        if (freeVectorIndices.isEmpty()) {
            increaseVectorCapacity();
        }
        try {
            int newVector = freeVectorIndices.pop();
            allocatedVectorIndices[newVector] = true;
            vectors[newVector][0] = x;
            vectors[newVector][1] = y;
            vectors[newVector][2] = z;
            vectors[newVector][3] = 1.0f;
            return newVector;
        } catch (Queue.Underflow qu) {
            throw new GeomCalcException(
                    "Fatal internal error: too many vectors have been allocated.");
        }
    }

    /**
     * Reserves a space for a new vector and sets its coordinates.
     * 
     * @param v
     *            float array containing the coordinates of vector.
     * @return index of vector (int).
     */
    public static int newVector(float[] v) throws GeomCalcException
    {
        if (freeVectorIndices.isEmpty()) {
            increaseVectorCapacity();
        }
        try {
            int newVector = freeVectorIndices.pop();
            allocatedVectorIndices[newVector] = true;
            vectors[newVector][0] = v[0];
            vectors[newVector][1] = v[1];
            vectors[newVector][2] = v[2];
            vectors[newVector][3] = 1.0f;
            return newVector;
        } catch (Queue.Underflow qu) {
            throw new GeomCalcException(
                    "Fatal internal error: too many vectors have been allocated.");
        }
    }

    /**
     * Reserves a space for a new matrix.
     * 
     * @return index of the new matrix. int.
     */
    public static int newMatrix() throws GeomCalcException
    {
        if (freeMatrixIndices.isEmpty()) {
            increaseMatrixCapacity();
        }
        try {
            // Recycled matrices keep whatever values the last owner left in them. Callers must set
            // every element, for example with setIdentity, before reading.
            int newMatrix = freeMatrixIndices.pop();
            allocatedMatrixIndices[newMatrix] = true;
            return newMatrix;
        } catch (Queue.Underflow qu) {
            throw new GeomCalcException(
                    "Fatal internal error: too many matrices have been allocated.");
        }
    }

    /**
     * Reserves a space for a new matrix and sets its values.
     * 
     * @param m
     *            float array containing the values of matrix.
     * @return index of newly created matrix (int).
     */
    public static int newMatrix(float m[]) throws GeomCalcException
    {
        if (freeMatrixIndices.isEmpty()) {
            increaseMatrixCapacity();
        }
        try {
            int newMatrix = freeMatrixIndices.pop();
            allocatedMatrixIndices[newMatrix] = true;
            for (int i = 0; i < 16; i++) {
                matrices[newMatrix][i] = m[i];
            }
            return newMatrix;
        } catch (Queue.Underflow qu) {
            throw new GeomCalcException(
                    "Fatal internal error: too many matrices have been allocated.");
        }
    }

    /**
     * Deletes a vector referred by an index.
     * 
     * @param index
     *            delete the vector referred by this index.
     */
    public synchronized static void deleteVector(int index) throws GeomCalcException
    {
        // Index 0 is never allocated, so deleting it is a silent no-op rather than an error.
        if (index == 0) {
            return; // zero index is reserved
        }
        // Deleting an index that is not allocated throws here, before the push. That stops a
        // double delete from putting the same index in the free queue twice.
        checkAllocatedVector(index);
        try {
            // The index is pushed first and only marked free afterwards, so a failed push leaves
            // it still counted as allocated.
            freeVectorIndices.push(index);
            allocatedVectorIndices[index] = false;
        } catch (Queue.Overflow qo) {
            throw new GeomCalcException("Fatal internal error: inconsistency.");
        }
    }

    /**
     * Deletes a matrix referred by an index.
     * 
     * @param index
     *            delete the matrix referred by this index.
     */
    public static void deleteMatrix(int index) throws GeomCalcException
    {
        if (index == 0) {
            return; // zero index is reserved
        }
        checkAllocatedMatrix(index);
        try {
            freeMatrixIndices.push(index);
            allocatedMatrixIndices[index] = false;
        } catch (Queue.Overflow qo) {
            throw new GeomCalcException("Fatal internal error: inconsistency.");
        }
    }

    /**
     * Returns a reference to an index of a vector.
     * 
     * @return a vector as a float array.
     */
    public static float[] getVector(int index)
    {
        // This returns the live row of the pool, not a copy. Writes to it bypass
        // checkAllocatedVector, and the array may later be reused by another vector after delete.
        return vectors[index];
    }

    public static float[] getFloatVector(int index)
    {
        float[] g1 = vectors[index];
        // This returns a fresh 3-element array holding x, y and z; w is dropped.
        float[] g = new float[3];
        g[0] = g1[0];
        g[1] = g1[1];
        g[2] = g1[2];
        return g;
    }

    /**
     * Makes a copy of a vector.
     * 
     * @return a vector as a float array with 4 elements.
     */
    public static float[] getVectorAsArray(int index)
    {
        float f[] = new float[4];
        for (int i = 0; i < 4; i++) {
            f[i] = vectors[index][i];
        }
        return f;
    }

    public static float getX(int vectorIndex)
    {
        return vectors[vectorIndex][0];
    }

    public static float getY(int vectorIndex)
    {
        return vectors[vectorIndex][1];
    }

    public static float getZ(int vectorIndex)
    {
        return vectors[vectorIndex][2];
    }

    /**
     * Returns a coordinate of a vector.
     * 
     * @param vectorIndex
     *            index of vector.
     * @param coordinateIndex
     *            index of coordinate (axis): 0 - x axis, 1 - y axis, 2 - z
     *            axis.
     * @return the coordinate.
     */
    public static float get(int vectorIndex, int coordinateIndex)
    {
        return vectors[vectorIndex][coordinateIndex];
    }

    /**
     * Returns a reference to an index of a matrix.
     * 
     * @return a matrix as a float array.
     */
    public static float[] getMatrix(int index)
    {
        // This returns the live 16-element row. Writes through it change the pooled matrix
        // directly.
        return matrices[index];
    }

    /**
     * Makes a copy of a matrix.
     * 
     * @return a matrix as a float array with 16 elements.
     */
    public static float[] getMatrixAsArray(int index)
    {
        float f[] = new float[16];
        for (int i = 0; i < 16; i++) {
            f[i] = matrices[index][i];
        }
        return f;
    }

    /**
     * Sets a vector.
     * 
     * @param vectorIndex
     *            index of the vector.
     * @param x
     *            x coordinate of vector.
     * @param y
     *            y coordinate of vector.
     * @param z
     *            z coordinate of vector.
     */
    public static void setVector(int vectorIndex, float x, float y, float z) throws GeomCalcException
    {
        checkAllocatedVector(vectorIndex);
        float v[] = vectors[vectorIndex];
        v[0] = x;
        v[1] = y;
        v[2] = z;
        v[3] = 1.0f;
    }

    /**
     * Sets a vector.
     * 
     * @param vectorIndex
     *            index of the vector.
     * @param v
     *            float array containing the coordinates of vector.
     */
    public static void setVector(int vectorIndex, float[] v) throws GeomCalcException
    {
        checkAllocatedVector(vectorIndex);
        float v2[] = vectors[vectorIndex];
        v2[0] = v[0];
        v2[1] = v[1];
        v2[2] = v[2];
        // A 4-element source also supplies w. Any other length supplies only x, y and z and gets w
        // = 1, so the array must hold at least three values.
        if (v.length == 4) {
            v2[3] = v[3];
        } else {
            v2[3] = 1.0f;
        }
    }

    /**
     * Sets the value of a vector as a copy of another vector.
     * 
     * @param dest
     *            index of the destination vector.
     * @param src
     *            index of the source vector.
     */
    public static void setVector(int dest, int src) throws GeomCalcException
    {
        // Both indices must be allocated. w is copied as well, unlike in newVector(int).
        checkAllocatedVector(dest);
        checkAllocatedVector(src);
        float v[] = vectors[dest];
        float u[] = vectors[src];
        v[0] = u[0];
        v[1] = u[1];
        v[2] = u[2];
        v[3] = u[3];
    }

    /**
     * Sets the value of a vector's x coordinate.
     * 
     * @param vectorIndex
     *            index of the vector.
     * @param value
     *            the value of x coordinate.
     */
    public static void setVectorX(int vectorIndex, float value) throws GeomCalcException
    {
        checkAllocatedVector(vectorIndex);
        vectors[vectorIndex][0] = value;
    }

    /**
     * Sets the value of a vector's y coordinate.
     * 
     * @param vectorIndex
     *            index of the vector.
     * @param value
     *            the value of y coordinate.
     */
    public static void setVectorY(int vectorIndex, float value) throws GeomCalcException
    {
        checkAllocatedVector(vectorIndex);
        vectors[vectorIndex][1] = value;
    }

    /**
     * Sets the value of a vector's z coordinate.
     * 
     * @param vectorIndex
     *            index of the vector.
     * @param value
     *            the value of z coordinate.
     */
    public static void setVectorZ(int vectorIndex, float value) throws GeomCalcException
    {
        checkAllocatedVector(vectorIndex);
        vectors[vectorIndex][2] = value;
    }

    /**
     * Sets the value of a vector's coordinate.
     * 
     * @param vectorIndex
     *            index of the vector.
     * @param coordinateIndex
     *            index of coordinate (axis): 0 - x axis, 1 - y axis, 2 - z
     *            axis.
     * @param value
     *            the value of coordinate.
     */
    public static void setVectorCoordinate(int vectorIndex, int coordinateIndex, float value) throws GeomCalcException
    {
        checkAllocatedVector(vectorIndex);
        vectors[vectorIndex][coordinateIndex] = value;
    }

    /**
     * Sets the value of a vector to the 0 space vector.
     * 
     * @param vectorIndex
     *            index of the vector.
     */
    public static void setNullVector(int vectorIndex) throws GeomCalcException
    {
        checkAllocatedVector(vectorIndex);
        vectors[vectorIndex][0] = 0.0f;
        vectors[vectorIndex][1] = 0.0f;
        vectors[vectorIndex][2] = 0.0f;
        vectors[vectorIndex][3] = 1.0f;
    }

    /**
     * Sets the value of a diagonal matrix to 1.
     * 
     * @param m
     *            index of a valid matrix.
     */
    public static void setIdentity(int m) throws GeomCalcException
    {
        checkAllocatedMatrix(m);
        float mm[] = matrices[m];
        mm[0] = (float) 1.0;
        mm[1] = (float) 0.0;
        mm[2] = (float) 0.0;
        mm[3] = (float) 0.0;
        mm[4] = (float) 0.0;
        mm[5] = (float) 1.0;
        mm[6] = (float) 0.0;
        mm[7] = (float) 0.0;
        mm[8] = (float) 0.0;
        mm[9] = (float) 0.0;
        mm[10] = (float) 1.0;
        mm[11] = (float) 0.0;
        mm[12] = (float) 0.0;
        mm[13] = (float) 0.0;
        mm[14] = (float) 0.0;
        mm[15] = (float) 1.0;
    }

    /**
     * Sets the value of a diagonal matrix to 1.
     * 
     * @param m
     *            a matrix to set. A matrix is a long array, where the
     *            coefficients are stored by rows:
     * <table>
     *   <tr><td>m[0]  </td><td>m[1] </td><td> m[2] </td><td> m[3]</td></tr>
     *   <tr><td>m[4]  </td><td>m[5] </td><td> m[6] </td><td> m[7]  </td></tr>
     *   <tr><td>m[8]  </td><td>m[9] </td><td> m[10] </td><td> m[11] </td></tr>
     *   <tr><td>m[12] </td><td>m[13]</td><td> m[14] </td><td> m[15]</td></tr>
     * </table>
     */
    public static void setIdentity(float[] m)
    {
        m[0] = (float) 1.0;
        m[1] = (float) 0.0;
        m[2] = (float) 0.0;
        m[3] = (float) 0.0;
        m[4] = (float) 0.0;
        m[5] = (float) 1.0;
        m[6] = (float) 0.0;
        m[7] = (float) 0.0;
        m[8] = (float) 0.0;
        m[9] = (float) 0.0;
        m[10] = (float) 1.0;
        m[11] = (float) 0.0;
        m[12] = (float) 0.0;
        m[13] = (float) 0.0;
        m[14] = (float) 0.0;
        m[15] = (float) 1.0;
    }

    /**
     * Sets the value of a diagonal matrix to 1.
     * 
     * @param m
     *            a matrix to set. A matrix is a long array, where the
     *            coefficients are stored by rows:
     * <table>
     *   <tr><td>m[0]  </td><td>m[1] </td><td> m[2] </td><td> m[3]</td></tr>
     *   <tr><td>m[4]  </td><td>m[5] </td><td> m[6] </td><td> m[7]  </td></tr>
     *   <tr><td>m[8]  </td><td>m[9] </td><td> m[10] </td><td> m[11] </td></tr>
     *   <tr><td>m[12] </td><td>m[13]</td><td> m[14] </td><td> m[15]</td></tr>
     * </table>
     */
    public static void setIdentity(double[] m)
    {
        m[0] = 1.0;
        m[1] = 0.0;
        m[2] = 0.0;
        m[3] = 0.0;
        m[4] = 0.0;
        m[5] = 1.0;
        m[6] = 0.0;
        m[7] = 0.0;
        m[8] = 0.0;
        m[9] = 0.0;
        m[10] = 1.0;
        m[11] = 0.0;
        m[12] = 0.0;
        m[13] = 0.0;
        m[14] = 0.0;
        m[15] = 1.0;
    }

    /**
     * Sets the values of an allocated matrix.
     * 
     * @param matrixIndex
     *            the index of the matrix.
     * @param m
     *            float array containing the values of matrix.
     */
    public static void setMatrix(int matrixIndex, float m[]) throws GeomCalcException
    {
        checkAllocatedMatrix(matrixIndex);
        for (int i = 0; i < 16; i++) {
            matrices[matrixIndex][i] = m[i];
        }
    }

    /**
     * Sets a row of the matrix to the given vector.
     * 
     * @param matrixIndex
     *            the index of the matrix.
     * @param rowIndex
     *            the index of the row, 0 (first), 1, 2 (last)
     * @param vectorIndex
     *            the index of the vector.
     */
    public static void setMatrixRow(int matrixIndex, int rowIndex, int vectorIndex)
    {
        // There is no allocation check here, and column 3 of the row (element rowIndex*4+3) is
        // left untouched. rowIndex 0..2 writes elements 0-2, 4-6 or 8-10.
        float m[] = matrices[matrixIndex];
        float v[] = vectors[vectorIndex];
        m[rowIndex * 4] = v[0];
        m[rowIndex * 4 + 1] = v[1];
        m[rowIndex * 4 + 2] = v[2];
    }

    /**
     * Sets a matrix from vectors representing the axises of the coordinate
     * system; the vectors will be placed into the rows of the matrix, and the
     * elements 3,7,11 will be 0.0, and the last element will be 1.0.
     * 
     * @param matrixIndex
     *            the index of the matrix.
     * @param xaxis
     *            vector index whose coordinates will be placed in the upper row
     *            of the matrix.
     * @param yaxis
     *            the next row.
     * @param zaxis
     *            the last row.
     */
    public static void setRowVectorSystem(int matrixIndex, int xaxis, int yaxis, int zaxis)
    {
        float m[] = matrices[matrixIndex];
        float x[] = vectors[xaxis];
        float y[] = vectors[yaxis];
        float z[] = vectors[zaxis];
        m[0] = x[0];
        m[1] = x[1];
        m[2] = x[2];
        m[3] = 0.0f;
        m[4] = y[0];
        m[5] = y[1];
        m[6] = y[2];
        m[7] = 0.0f;
        m[8] = z[0];
        m[9] = z[1];
        m[10] = z[2];
        m[11] = 0.0f;
        m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = 0.0f;
        m[15] = 1.0f;
    }

    /**
     * Adds another vector to a vector.
     * 
     * @param updateVector
     *            the vector to receive the result.
     * @param vector
     *            the another vector to add to updateVector.
     */
    public static void increase(int updateVector, int vector) throws GeomCalcException
    {
        // Only x, y and z are changed; w is untouched, and no allocation check is made.
        for (int i = 0; i < 3; i++) {
            vectors[updateVector][i] += vectors[vector][i];
        }
    }

    /**
     * Adds two vectors. A third vector will contain the result.
     * 
     * @param addend1
     *            the first vector.
     * @param addend2
     *            the second vector.
     * @return the result vector.
     */
    public static int add(int addend1, int addend2) throws GeomCalcException
    {
        // The result is a newly allocated vector that the caller must free with deleteVector. The
        // same holds for sub, mult, cross, half and multiplyVectorWithMatrix.
        int dest = newVector();
        for (int i = 0; i < 3; i++) {
            vectors[dest][i] = vectors[addend1][i] + vectors[addend2][i];
        }
        return dest;
    }

    /**
     * Subtracts a vector from another one. The first vector will contain the
     * result.
     * 
     * @param minuend
     *            the vector from which the second will be subtracted.
     * @param subtrahend
     *            the vector to subtract from the first.
     */
    public static void decrease(int minuend, int subtrahend) throws GeomCalcException
    {
        for (int i = 0; i < 3; i++) {
            vectors[minuend][i] -= vectors[subtrahend][i];
        }
    }

    /**
     * Subtracts two vectors. A third vector will contain the result
     * 
     * @param minuend
     *            the vector from which the second will be subtracted.
     * @param subtrahend
     *            the vector to subtract from the first.
     * @return the result vector.
     */
    public static int sub(int minuend, int subtrahend) throws GeomCalcException
    {
        int dest = newVector();
        for (int i = 0; i < 3; i++) {
            vectors[dest][i] = vectors[minuend][i] - vectors[subtrahend][i];
        }
        return dest;
    }

    /**
     * Scales a vector by the given value. No new vector is created, the given
     * vector will be scaled and so modified.
     * 
     * @param vector
     *            the vector to be scaled.
     * @param scale
     *            the value to multiply the vector before.
     */
    public static void scale(int vector, float scale) throws GeomCalcException
    {
        for (int i = 0; i < 3; i++) {
            vectors[vector][i] *= scale;
        }
    }

    /**
     * Scales a vector by the given a value on each axis. No new vector is
     * created, the given vector will be scaled and so modified.
     * 
     * @param scaleX
     *            the scale factor on x axis.
     * @param scaleY
     *            the scale factor on y axis.
     * @param scaleZ
     *            the scale factor on z axis.
     * @param vector
     *            the vector to be scaled.
     */
    public static void scale(int vector, float scaleX, float scaleY, float scaleZ) throws GeomCalcException
    {
        vectors[vector][0] *= scaleX;
        vectors[vector][1] *= scaleY;
        vectors[vector][2] *= scaleZ;
    }

    /**
     * Multiply a vector by the given value into a dest vector.
     * 
     * @param vector
     *            the vector to multiply.
     * @param scale
     *            the value to multiply the vector before.
     * @return the result vector.
     */
    public static int mult(int vector, float scale) throws GeomCalcException
    {
        int dest = newVector();
        for (int i = 0; i < 3; i++) {
            vectors[dest][i] = vectors[vector][i] * scale;
        }
        return dest;
    }

    /**
     * Makes the dot (scalar) product of two vectors.
     * 
     * @param a
     *            the first vector.
     * @param b
     *            the second vector.
     * @return the dot product of the two vectors.
     */
    public static float dot(int a, int b) throws GeomCalcException
    {
        // Only the three spatial components take part; w is ignored.
        return vectors[a][0] * vectors[b][0] + vectors[a][1] * vectors[b][1] + vectors[a][2] * vectors[b][2];
    }

    /**
     * Makes the cross product of two vectors.
     * 
     * @param a
     *            the first vector.
     * @param b
     *            the second vector.
     * @return the cross product of the two vectors in a new vector.
     */
    public static int cross(int a, int b) throws GeomCalcException
    {
        // The components follow a x b. Example: x (1,0,0) cross y (0,1,0) gives (0,0,1).
        int cross = newVector();
        vectors[cross][0] = vectors[a][1] * vectors[b][2] - vectors[a][2] * vectors[b][1];
        vectors[cross][1] = -vectors[a][0] * vectors[b][2] + vectors[a][2] * vectors[b][0];
        vectors[cross][2] = vectors[a][0] * vectors[b][1] - vectors[a][1] * vectors[b][0];
        vectors[cross][3] = 1.0f;
        return cross;
    }

    /**
     * Calculates the length of vector.
     * 
     * @param a
     *            the vector.
     * @return length of the vector.
     */
    public static double length(int a) throws GeomCalcException
    {
        // The squares are summed in float and then widened for sqrt.
        return java.lang.Math.sqrt(vectors[a][0] * vectors[a][0] + vectors[a][1] * vectors[a][1] + vectors[a][2]
                * vectors[a][2]);
    }

    /**
     * Calculates the squared length of vector.
     * 
     * @param a
     *            the vector.
     * @return squared length of the vector.
     */
    public static float length2(int a) throws GeomCalcException
    {
        return vectors[a][0] * vectors[a][0] + vectors[a][1] * vectors[a][1] + vectors[a][2] * vectors[a][2];
    }

    /**
     * Normalizes the vector to a length of 1.
     * 
     * @param vector
     *            the vector.
     */
    public static void normalize(int vector) throws GeomCalcException
    {
        double length = length(vector);
        // A zero-length vector is left as it is, to avoid dividing by zero. A vector whose length
        // is already exactly 1 is also left unchanged.
        if (length != 0 && length != 1) {
            vectors[vector][0] /= length;
            vectors[vector][1] /= length;
            vectors[vector][2] /= length;
        }
    }

    /**
     * Calculates the angle between two vectors.
     * 
     * @return the angle between two vectors in degrees.
     */
    public static double angle(int a, int b) throws GeomCalcException
    {
        return angleRadian(a, b) / Math.PI * 180.0;
    }

    /**
     * Calculates the angle between two vectors.
     * 
     * @return the angle between two vectors in radian.
     */
    public static double angleRadian(int a, int b) throws GeomCalcException
    {
        double adot = length(a);
        double bdot = length(b);
        // If either vector has zero length, the angle is reported as 0 instead of NaN.
        if (adot == 0.0 || bdot == 0.0) {
            return 0.0;
        }
        return Math.acos(Math.max(-1.0, Math.min(1.0, dot(a, b) / (adot * bdot))));
    }

    /**
     * Calculates the distance between two points.
     * 
     * @param point1
     *            index of the first point.
     * @param point2
     *            index of the second point.
     * @return the distance of points.
     */
    public static double distance(int point1, int point2)
    {
        // This is the plain Euclidean distance over x, y and z; w is ignored. Example: (0,0,0) to
        // (3,4,0) gives 5.
        return Math.sqrt(java.lang.Math.pow((vectors[point2][2] - vectors[point1][2]), 2)
                + java.lang.Math.pow((vectors[point2][1] - vectors[point1][1]), 2)
                + java.lang.Math.pow((vectors[point2][0] - vectors[point1][0]), 2));

    }

    /**
     * Calculates the squared distance between two points.
     * 
     * @param point1
     *            index of the first point.
     * @param point2
     *            index of the second point.
     * @return the squared distance of points.
     */
    public static double distance2(int point1, int point2)
    {
        return java.lang.Math.pow((vectors[point2][2] - vectors[point1][2]), 2)
                + java.lang.Math.pow((vectors[point2][1] - vectors[point1][1]), 2)
                + java.lang.Math.pow((vectors[point2][0] - vectors[point1][0]), 2);

    }

    /**
     * Determines the half (0.5) way from vector1, to vector2.
     * 
     * @param vector1
     *            the first point.
     * @param vector2
     *            the second point.
     * @return the half point.
     */
    public static int half(int vector1, int vector2)
    {
        int half = GeomCalc.newVector();
        vectors[half][0] = (vectors[vector1][0] + vectors[vector2][0]) / 2;
        vectors[half][1] = (vectors[vector1][1] + vectors[vector2][1]) / 2;
        vectors[half][2] = (vectors[vector1][2] + vectors[vector2][2]) / 2;
        vectors[half][3] = 1.0f;
        return half;
    }

    /**
     * Inverts a matrix.
     * 
     * @param matrix
     *            the matrix to invert.
     * @return a new matrix containing the inverted transformation matrix.
     */
    public static int invertMatrix(int matrix) throws GeomCalcException
    {
        // The upper-left 3x3 block is the adjugate divided by the determinant, and the translation
        // m[12..14] is the negated source translation taken through that block. The projective
        // elements 3, 7, 11 and 15 stay at identity, so the source must be affine.
        int invertedMatrix = GeomCalc.newMatrix();
        setIdentity(invertedMatrix);
        float a = matrices[matrix][0];
        float b = matrices[matrix][1];
        float c = matrices[matrix][2];
        float d = matrices[matrix][4];
        float e = matrices[matrix][5];
        float f = matrices[matrix][6];
        float g = matrices[matrix][8];
        float h = matrices[matrix][9];
        float i = matrices[matrix][10];
        // Each element is the cofactor of the transposed position. Example: element 0 is the minor
        // e*i - f*h of the source's lower-right 2x2 block.
        matrices[invertedMatrix][0] = e * i - f * h;
        matrices[invertedMatrix][1] = h * c - b * i;
        matrices[invertedMatrix][2] = b * f - e * c;
        matrices[invertedMatrix][4] = f * g - d * i;
        matrices[invertedMatrix][5] = a * i - c * g;
        matrices[invertedMatrix][6] = d * c - a * f;
        matrices[invertedMatrix][8] = d * h - e * g;
        matrices[invertedMatrix][9] = b * g - a * h;
        matrices[invertedMatrix][10] = a * e - b * d;
        float m[] = matrices[invertedMatrix];
        float det = a * m[0] + b * m[4] + c * m[8];
        for (int k = 0; k < 11; k++) {
            if (k % 4 != 3) m[k] /= det;
        }
        for (int k = 0; k < 3; k++) {
            m[12 + k] = -(m[k] * matrices[matrix][12] + m[k + 4] * matrices[matrix][13] + m[k + 8] * matrices[matrix][14]);
        }
        return invertedMatrix;
    }

    /**
     * Increases a matrix.
     * 
     * @param matrixIndex1
     *            index for the first matrix to increase.
     * @param matrixIndex2
     *            index for the second matrix to increase.
     */
    public static final void increaseMatrix(int matrixIndex1, int matrixIndex2)
    {
        for (int i = 0; i < 16; i++) {
            matrices[matrixIndex1][i] += matrices[matrixIndex2][i];
        }
    }

    /**
     * Decreases a matrix.
     * 
     * @param matrixIndex1
     *            index for the first matrix to decrease.
     * @param matrixIndex2
     *            index for the second matrix to decrease.
     */
    public static final void decreaseMatrix(int matrixIndex1, int matrixIndex2)
    {
        for (int i = 0; i < 16; i++) {
            matrices[matrixIndex1][i] -= matrices[matrixIndex2][i];
        }
    }

    /**
     * Scales a matrix.
     * 
     * @param matrixIndex
     *            index of matrix to scale.
     * @param scale
     *            scale factor.
     */
    public static final void scaleMatrix(int matrixIndex, float scale)
    {
        for (int i = 0; i < 16; i++) {
            matrices[matrixIndex][i] *= scale;
        }
    }

    /**
     * Transforms a vector using matrix, result saved into a new vector.
     * 
     * @param vector
     *            index to vector to be transformed.
     * @param matrix
     *            index of matrix for transformation.
     */
    public static int multiplyVectorWithMatrix(int vector, int matrix) throws GeomCalcException
    {
        int dest = newVector();
        float v[] = vectors[vector];
        float m[] = matrices[matrix];
        // This treats the vector as a row vector times the row-major matrix, so m[12..14] act as
        // the translation, scaled by w.
        vectors[dest][0] = m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3];
        vectors[dest][1] = m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3];
        vectors[dest][2] = m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3];
        vectors[dest][3] = m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3];
        return dest;
    }

    /**
     * Transforms a vector using matrix, result saved into a new vector.
     * 
     * @param vector
     *            index to vector to be transformed.
     * @param m
     *            float array containing the values of transformation matrix.
     * 
     * @return index of the new vector.
     */
    public static int multiplyVectorWithMatrix(int vector, float m[]) throws GeomCalcException
    {
        // w is not used, and the result's w comes from newVector, which sets it to 1. Translation
        // m[12..14] is always added in full.
        int dest = newVector();
        float v[] = vectors[vector];
        vectors[dest][0] = m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12];
        vectors[dest][1] = m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13];
        vectors[dest][2] = m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14];
        return dest;
    }

    /**
     * Transforms a vector geometrically in place by the given matrix.
     * 
     * @param vectorIndex
     *            index of the vector to transform.
     * @param matrixIndex
     *            index of matrix to transform.
     */
    public static void multVectorWithMatrix(int vectorIndex, int matrixIndex) throws GeomCalcException
    {
        int dest = newVector();
        float v[] = vectors[vectorIndex];
        float m[] = matrices[matrixIndex];
        vectors[dest][0] = m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3];
        vectors[dest][1] = m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3];
        vectors[dest][2] = m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3];
        vectors[dest][3] = m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3];
        // The perspective divide happens only when w is nonzero. With w = 0, the raw x, y, z and w
        // = 0 are stored back.
        if (vectors[dest][3] != 0.0f) {
            vectors[dest][0] /= vectors[dest][3];
            vectors[dest][1] /= vectors[dest][3];
            vectors[dest][2] /= vectors[dest][3];
            vectors[dest][3] = 1.0f;
        }
        // The result is built in a temporary and then copied back, because v aliases the target
        // and every component is needed before any is overwritten. Passing the 4-element array
        // also copies w.
        setVector(vectorIndex, vectors[dest]);
        deleteVector(dest);
    }

    /**
     * Transforms a vector geometrically in place by the given matrix.
     * 
     * @param vectorIndex
     *            index of the vector to transform.
     * @param m
     *            float array containing the values of transformation matrix.
     */
    public static void multVectorWithMatrix(int vectorIndex, float m[]) throws GeomCalcException
    {
        int dest = newVector();
        float v[] = vectors[vectorIndex];
        vectors[dest][0] = m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12];
        vectors[dest][1] = m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13];
        vectors[dest][2] = m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14];
        setVector(vectorIndex, vectors[dest]);
        deleteVector(dest);
    }

    /**
     * Rotates a vector around the x axis by the given cosine and sine value.
     * 
     * @param v
     *            the vector to transform. It must be set into the expected
     *            state.
     * @param cos
     *            cosine of angle.
     * @param sin
     *            sine of angle.
     */
    public static void rotateX(float[] v, double cos, double sin)
    {
        // Both new values are computed from the old v[1] and v[2] before either is written back.
        double dy = sin * v[1] + cos * v[2];
        double dz = -cos * v[1] + sin * v[2];
        v[1] = (float) dy;
        v[2] = (float) dz;
    }

    /**
     * Rotates a vector around the y axis by the given cosine and sine value.
     * 
     * @param v
     *            the vector to transform. It must be set into the expected
     *            state.
     * @param cos
     *            cosine of angle.
     * @param sin
     *            sine of angle.
     */
    public static void rotateY(float[] v, double cos, double sin)
    {
        double dx = sin * v[0] - cos * v[2];
        double dz = cos * v[0] + sin * v[2];
        v[0] = (float) dx;
        v[2] = (float) dz;
    }

    /**
     * Rotates a vector around the z axis by the given cosine and sine value.
     * 
     * @param v
     *            the vector to transform. It must be set into the expected
     *            state.
     * @param cos
     *            cosine of angle.
     * @param sin
     *            sine of angle.
     */
    public static void rotateZ(float[] v, double cos, double sin)
    {
        double dx = sin * v[0] + cos * v[1];
        double dy = -cos * v[0] + sin * v[1];
        v[0] = (float) dx;
        v[1] = (float) dy;
    }

    /**
     * Rotates a vector around x axis by the given cosine and sine value.
     * 
     * @param vectorIndex
     *            Vector index of the vector to transform.
     * @param cos
     *            cosine of angle.
     * @param sin
     *            sine of angle.
     */
    public static void rotateX(int vectorIndex, double cos, double sin)
    {
        double dy = sin * vectors[vectorIndex][1] + cos * vectors[vectorIndex][2];
        double dz = -cos * vectors[vectorIndex][1] + sin * vectors[vectorIndex][2];
        vectors[vectorIndex][1] = (float) dy;
        vectors[vectorIndex][2] = (float) dz;
    }

    /**
     * Rotates a vector around y axis by the given cosine and sine value.
     * 
     * @param vectorIndex
     *            Vector index of the vector to transform.
     * @param cos
     *            cosine of angle.
     * @param sin
     *            sine of angle.
     */
    public static void rotateY(int vectorIndex, double cos, double sin)
    {
        double dx = sin * vectors[vectorIndex][0] - cos * vectors[vectorIndex][2];
        double dz = cos * vectors[vectorIndex][0] + sin * vectors[vectorIndex][2];
        vectors[vectorIndex][0] = (float) dx;
        vectors[vectorIndex][2] = (float) dz;
    }

    /**
     * Rotates a vector around z axis by the given cosine and sine value.
     * 
     * @param vectorIndex
     *            Vector index of the vector to transform.
     * @param cos
     *            cosine of angle.
     * @param sin
     *            sine of angle.
     */
    public static void rotateZ(int vectorIndex, double cos, double sin)
    {
        double dx = sin * vectors[vectorIndex][0] + cos * vectors[vectorIndex][1];
        double dy = -cos * vectors[vectorIndex][0] + sin * vectors[vectorIndex][1];
        vectors[vectorIndex][0] = (float) dx;
        vectors[vectorIndex][1] = (float) dy;
    }

    /**
     * Returns the number of allocated vector indices.
     */
    public static int getFreeVectorIndexCount()
    {
        // Despite its name, this counts the slots flagged as allocated, which is the number in
        // use, not the number free.
        int result = 0;
        for (int i = 0; i < allocatedVectorIndices.length; i++) {
            if (allocatedVectorIndices[i]) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns number of used vector indices.
     */
    public static int getUsedVectorIndexCount()
    {
        return getFreeVectorIndexCount();
    }

    /**
     * Doubles the capacity which holds the allocated vectors, storing in this
     * pool variable the indexes of those vectors which are not in use.
     */
    public static void increaseVectorCapacity()
    {
        try {
            // Capacity doubles before the queue grows, and the queue's own growth hands out the
            // indices from the old capacity up to the new one. Example: 64 becomes 128, and
            // indices 64..127 become free.
            vectorCapacity *= 2;
            freeVectorIndices.increaseCapacity();
            boolean[] newElements = new boolean[vectorCapacity];
            System.arraycopy(allocatedVectorIndices, 0, newElements, 0,
                    allocatedVectorIndices.length);
            allocatedVectorIndices = newElements;
            // The existing row arrays are moved across as references, not copied, so any float[]
            // already returned by getVector stays live. New rows start as zeros and are set up by
            // newVector when they are handed out.
            float[][] newArray = new float[vectorCapacity][4];
            for (int i = 0; i < vectors.length; i++) {
                newArray[i] = vectors[i];
            }
            vectors = newArray;
        } catch (Exception ex) {
            throw new RuntimeException(
                    "Internal Fatal Error: " + ex);
        }
    }

    /**
     * Doubles the capacity which holds the allocated matrices, storing in this
     * pool variable the indexes of those matrices which are not in use.
     */
    public static void increaseMatrixCapacity()
    {
        try {
            // This mirrors increaseVectorCapacity. The existing 16-element rows are kept by
            // reference, so arrays returned by getMatrix still point into the pool.
            matrixCapacity *= 2;
            freeMatrixIndices.increaseCapacity();
            boolean[] newElements = new boolean[matrixCapacity];
            System.arraycopy(allocatedMatrixIndices, 0, newElements, 0,
                    allocatedMatrixIndices.length);
            allocatedMatrixIndices = newElements;
            float[][] newArray = new float[matrixCapacity][16];
            for (int i = 0; i < matrices.length; i++) {
                newArray[i] = matrices[i];
            }
            matrices = newArray;
        } catch (Exception ex) {
            throw new RuntimeException(
                    "Internal Fatal Error: " + ex);
        }
    }

    // -- private methods -----------------------------------------------
    private static void checkAllocatedVector(int di) throws GeomCalcException
    {
        // An index outside the pool's current size throws ArrayIndexOutOfBoundsException rather
        // than GeomCalcException.
        if (!allocatedVectorIndices[di]) {
            throw new GeomCalcException("Fatal internal error: vector " + di
                    + " is not allocated.");
        }
    }

    private static void checkAllocatedMatrix(int di) throws GeomCalcException
    {
        if (!allocatedMatrixIndices[di]) {
            throw new GeomCalcException("Fatal internal error: matrix " + di
                    + " is not allocated.");
        }
    }

    public static class GeomTransformations
    {
        /**
         * Returns the unit vector perpendicular to the line through lp1 and
         * lp2, pointing from the line towards the point pp, in the plane of
         * the line and the point.
         * The caller is responsible for deallocating the result vector.
         */
        public static int linePerpendicularToLineInPlane(int lp1, int lp2, int pp)
        {
            // h1 is the unit direction of the line from lp1 to lp2. If lp1 equals lp2, it stays
            // zero and the result collapses.
            int h1 = GeomCalc.sub(lp2, lp1);
            GeomCalc.normalize(h1);

            int h3 = GeomCalc.sub(pp, lp1);

            int h2 = GeomCalc.mult(h1, GeomCalc.dot(h3, h1)); // projection of h3 onto the line direction

            int foot = GeomCalc.add(lp1, h2);
            // rv is pp minus its foot on the line. If pp lies on the line, rv is zero, and
            // normalize leaves it zero.
            int rv = GeomCalc.sub(pp, foot);
            GeomCalc.normalize(rv);

            // deallocate all temporary vectors
            GeomCalc.deleteVector(foot);
            GeomCalc.deleteVector(h1);
            GeomCalc.deleteVector(h3);
            GeomCalc.deleteVector(h2);
            return rv;
        }

        /**
         * Calculates the shortest angle to rotate around a common point of the
         * two vectors, so that after rotation the second moves on the first.
         * 
         * @param angleD
         *            the result angle around the axis vector in degrees.
         * @param axisV
         *            the result axis vector around to rotate. It must have been
         *            allocated and not null.
         */
        public static void howtoRotateAtoGetB(int a, int b, double[] angleD, int[] axisV)
        {
            // The cross product and the dot product are computed from a and b as given. The angle
            // is correct only if both are unit vectors, and acos returns NaN for a dot product
            // outside [-1, 1]. The vector in axisV[0] is newly allocated, and the caller must free
            // it.
            axisV[0] = GeomCalc.cross(a, b);
            GeomCalc.normalize(axisV[0]);
            angleD[0] = Math.acos(GeomCalc.dot(a, b)) * 180.0 / Math.PI;
        }
    }

    private static class Queue
    {
        private int first, last;
        private boolean empty;
        private int[] items = null;
        private final GeomCalc owner;

        /** Creates queueobject with the specified capacity. */
        public Queue(GeomCalc p, int capacity)
        {
            super();
            owner = p;
            first = 0;
            last = 0;
            empty = true;
            items = null;
            items = new int[capacity];
        }

        /** Puts the item into the queue.
         * @throws Overflow Exception: This object is full.
         */
        public void push(int item) throws Overflow
        {
            // The queue counts as full when it is not empty and last has wrapped round to first.
            // The empty flag is what tells full apart from empty, because both have first == last.
            if (empty || last != first) {
                // pushable
            } else {
                throw new Overflow(this);
            }
            empty = false;
            items[last] = item;
            last = (last + 1) % items.length;
        }

        /** Gets first element of the queue.
         * @throws Underflow Exception: This object is empty.
         */
        public int pop() throws Underflow
        {
            if (!empty) {
                // popable
            } else {
                throw new Underflow(this);
            }
            int result = items[first];
            first = (first + 1) % items.length;
            // Popping the last item sets empty, and push clears it. Together with the check in
            // push, this keeps the flag the only sign of the queue's state.
            empty = first == last;
            return result;
        }

        /** Returns is this object empty or not. */
        public boolean isEmpty()
        {
            return empty;
        }

        /** Doubles the capacity of the Queue, filling it with the new indices. */
        public void increaseCapacity()
        {
            // Growth assumes the queue is empty, which is the only case callers reach: the old
            // contents are discarded and the queue is refilled with exactly the new upper half,
            // items.length..2*items.length-1. Example: growing from 64 gives a full queue at
            // first=0, last=64 holding indices 64..127, so no index is handed out twice.
            int[] bigger = new int[items.length * 2];
            first = 0;
            // The queue is not full after this, because last (the old length) is below the new
            // length, so later pushes of freed indices still fit.
            empty = false;
            last = first;
            while (last < items.length) {
                bigger[last] = items.length + last;
                last += 1;
            }
            items = bigger;
        }

        public static class Underflow extends Exception
        {
            private final Queue owner;
            public Underflow(Queue p)
            {
                super("Queue underflow");
                owner = p;
            }
        }

        public static class Overflow extends Exception
        {
            private final Queue owner;
            public Overflow(Queue p)
            {
                super("Queue overflow");
                owner = p;
            }
        }

    }

    /**
     * Exception class to indicate errors raised during the calculation.
     */
    public static class GeomCalcException extends RuntimeException
    {
        /**
         * This is unchecked, so callers are not forced to catch pool errors, even though many
         * methods declare it.
         */
        public GeomCalcException(String s)
        {
            super(s);
        }
    }

}
