/*
 * Draws a cell twice as a red/green anaglyph, using asymmetric (off-axis) frustums for the two
 * eyes. setSize rebuilds both Camera records, so it must run before draw. draw then sets cameraX
 * and the matrices for each eye, masks color to red for the left pass and to green for the right,
 * and clears depth between the passes.
 */
package beldetia.marvin.space.gl.viewport;

import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.ViewPort;

import javax.media.opengl.GL2;

public class AsymStereoViewport extends ViewPort {

    protected class Camera {

        double leftfrustum;
        double rightfrustum;
        double bottomfrustum;
        double topfrustum;
        double modeltranslation;
    }
    /**
     * Degrees-to-radians factor, applied to fovY.
     */
    private static final double DTR = 0.0174532925;
    /**
     * Separation between the eyes; each camera translates the model by half of it, in opposite
     * directions.
     */
    private static final double IOD = 0.5;
    private Camera leftCam, rightCam;
    private double screenZ = cameraZ;

    private static final double _farClip = 450.0;
    private static final double _nearClip = 0.1;

    public AsymStereoViewport(GraphicCell gc) {
        super(gc);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        setFrustum();
    }

    private void setFrustum() {
        // Half the near-plane height from the vertical field of view; right scales it by
        // width/height, so 800x600 gives right = 1.333 * top.
        double top = _nearClip * Math.tan(DTR * fovY / 2.0);
        double right = (double) width / height * top;

        // Shifts each frustum sideways so both eyes converge at screenZ; with screenZ at 10 the
        // shift is 0.25 * 0.1 / 10 = 0.0025.
        double frustumshift = (IOD / 2) * _nearClip / screenZ;

        leftCam = new Camera();
        leftCam.topfrustum = top;
        leftCam.bottomfrustum = -top;
        leftCam.leftfrustum = -right + frustumshift;
        leftCam.rightfrustum = right + frustumshift;
        leftCam.modeltranslation = IOD / 2;

        rightCam = new Camera();
        rightCam.topfrustum = top;
        rightCam.bottomfrustum = -top;
        rightCam.leftfrustum = -right - frustumshift;
        rightCam.rightfrustum = right - frustumshift;
        rightCam.modeltranslation = -IOD / 2;
    }

    protected void setMatrices(Camera cam) {
        computeClippingPlanes();

        dumpError("glViewport_before");
        getGL().glViewport(left, bottom, width, height);
        dumpError("glViewport");

        getGL().glMatrixMode(GL2.GL_PROJECTION);
        getGL().glLoadIdentity();

        dumpError("setPickMatrix_before");
        projectionMatrixNeedsRefresh = gc.setPickMatrix();
        dumpError("setPickMatrix");

        if (perspectiveProjection) {
            dumpError("glFrustum_before");
            getGL().glFrustum(cam.leftfrustum, cam.rightfrustum, cam.bottomfrustum, cam.topfrustum, _nearClip, _farClip);
            dumpError("glFrustum");
        }
        else {
            double d = 225.05;
            // The cast keeps the aspect fractional, so 800x600 passes 1.333.
            glOrtho(fovY, (double) width / height, d, -d);
        }

        getGL().glMatrixMode(GL2.GL_MODELVIEW);
        getGL().glLoadIdentity();
    }

    @Override
    public void draw() {
        dumpError("draw_begin");

        getGL().glScissor(left, bottom, width, height);
        // The previous frame ends with a green-only mask, so full color writing is restored before
        // the clear.
        getGL().glColorMask(true, true, true, true);
        getGL().glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

        resetZoom(gc.getBoundingBoxAndSetSphereRadius());
        gc.drawSmoothBackground();

        dumpError("setMatrices_begin");
        cameraX = leftCam.modeltranslation;
        setMatrices(leftCam);
        dumpError("setMatrices_end");
        getGL().glPushMatrix();
        getGL().glColorMask(true, false, false, true);
        dumpError("drawCell_begin");
        gc.drawCell();
        getGL().glPopMatrix();

        // Clearing only depth keeps the red image while letting the right eye's geometry pass the
        // depth test again.
        getGL().glClear(GL2.GL_DEPTH_BUFFER_BIT);

        cameraX = rightCam.modeltranslation;
        setMatrices(rightCam);
        getGL().glPushMatrix();
        getGL().glColorMask(false, true, false, true);
        gc.drawCell();
        getGL().glPopMatrix();

        dumpError("draw_end");
    }

}
