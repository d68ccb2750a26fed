package beldetia.marvin.space;

import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.space.util.ImageUtils;
import beldetia.marvin.space.util.MSpaceGLU;
import com.jogamp.opengl.GL2;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import net.java.games.jogl.GL;

import static org.junit.jupiter.api.Assertions.*;

class GraphicCellTest {

    /**
     * A cell draws a solid pharmacophore point through its display lists, reads the pixels back,
     * and picks the point in select mode under the mouse, but not beside it.
     */
    @Test
    void drawReadBackAndPick() throws Exception {
        try (OffscreenGL off = new OffscreenGL(100, 100)) {
            GL gl = off.gl;
            // The state the scene sets up: depth and scissor tests, vertex and normal arrays.
            gl.glEnable(GL.GL_DEPTH_TEST);
            gl.glEnable(GL2.GL_SCISSOR_TEST);
            gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);

            new GeomCalc(); // sets up the vector and matrix pools, as the scene must once
            GraphicCell cell = new GraphicCell();
            PharmacophorePoint point = new PharmacophorePoint(0, 0, 0);
            point.setDrawType("Solid");
            point.setId(0, cell.addComponent(point));
            cell.setContexts(0, 0, 0, 0, 0, gl);
            cell.setSize(100, 100);
            cell.resetView();
            cell.setDrawProperty("Zoom", "200"); // a point alone sets no scene radius to fit the camera to
            cell.draw();

            BufferedImage image = ImageUtils.readPixels(gl, 0, 0, 100, 100);
            assertEquals(0, image.getRGB(2, 2) & 0xffffff);
            assertNotEquals(0, image.getRGB(50, 50) & 0xffffff);
            assertEquals("no error", MSpaceGLU.gluErrorString(gl.glGetError()));

            assertEquals(0, cell.locateObject(50, 50).getComponentIndex());
            assertEquals(-1, cell.locateObject(3, 3).getComponentIndex());
        }
    }

    /**
     * The inverse of a matrix that scales by 2 and translates by (1, 2, 3) maps a transformed point
     * back onto the point.
     */
    @Test
    void invertMatrixUndoesScaleAndTranslation() {
        int m = GeomCalc.newMatrix(new float[] {0, 2, 0, 0, -2, 0, 0, 0, 0, 0, 2, 0, 1, 2, 3, 1});
        int inverse = GeomCalc.invertMatrix(m);
        int v = GeomCalc.newVector(4, 5, 6);
        GeomCalc.multVectorWithMatrix(v, m);
        assertArrayEquals(new float[] {-9, 10, 15}, new float[] {GeomCalc.getX(v), GeomCalc.getY(v), GeomCalc.getZ(v)});
        GeomCalc.multVectorWithMatrix(v, inverse);
        assertArrayEquals(new float[] {4, 5, 6}, new float[] {GeomCalc.getX(v), GeomCalc.getY(v), GeomCalc.getZ(v)}, 1e-5f);
        GeomCalc.deleteVector(v);
        GeomCalc.deleteMatrix(inverse);
        GeomCalc.deleteMatrix(m);
    }

    /**
     * A sphere of odd precision 15 stores as many vertices and triangles as it counts, and its
     * indexed form reaches both poles.
     */
    @Test
    void oddPrecisionSphereIsWholeAndCounted() {
        Sphere direct = new Sphere(15);
        direct.create();
        assertEquals(direct.getVertexCount() * 3, direct.getVertices().position());

        Sphere indexed = new Sphere(15, false);
        indexed.create();
        assertEquals(indexed.getVertexCount() * 3, indexed.getVertices().position());
        float minY = 0, maxY = 0;
        for (int i = 1; i < indexed.getVertices().position(); i += 3) {
            minY = Math.min(minY, indexed.getVertices().get(i));
            maxY = Math.max(maxY, indexed.getVertices().get(i));
        }
        assertEquals(-1, minY, 1e-5f);
        assertEquals(1, maxY, 1e-5f);
        int[] triangles = indexed.getTriangles();
        assertNotEquals(0, triangles[triangles.length - 1] + triangles[triangles.length - 2] + triangles[triangles.length - 3]);
    }
}
