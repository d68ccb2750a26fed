/*
 * Control that moves the monitored component by drag amounts and draws a four-arrow cross at the
 * control center. After each translation, the control casts the monitor to PositionMonitor and
 * calls refresh, so the monitor's stored position follows the move; the monitor passed in must
 * therefore be a PositionMonitor. draw projects center to window coordinates, draws in a pixel
 * orthographic projection and leaves the projected center in x and y.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.util.MSpaceGLU;

import net.java.games.jogl.GL;

public class LocalLocationControl extends Control {

  /**
   * World units per drag unit: a drag of dx = 10 moves the component 0.5 along y.
   */
  private float controlMeasure = 0.05f;

  /** constructor */
  public LocalLocationControl( Monitor m ){
    monitor = m;
  }

  /** getColor for controll sphere graphical representation */
  public byte[] getColor(){
    return Colors.orange;
  }

  public void control(int dx, int dy ){
    float[] v = new float[3];
    // The vertical drag dy drives x and the horizontal dx drives y; z stays 0.
    v[0]=controlMeasure*dy;
    v[1]=controlMeasure*dx;
    component.translate( v );
        // adjust center div.
        ((PositionMonitor)monitor).refresh();
  }

  public void control( int dy ){
    float[] v = new float[3];
    // The single-argument form moves only along z.
    v[2]=controlMeasure*dy;
    component.translate( v );
        // adjust center div.
        ((PositionMonitor)monitor).refresh();
  }

  void drawAxes( GL gl ){
    gl.glPushMatrix();
    // The axes are drawn in model space from center, each 5 units long along x, y and z.
    gl.glTranslated( center[0],center[1],center[2] );
    gl.glColor3fv( Colors.lightorange );
    gl.glBegin( GL.GL_LINES );
    gl.glVertex3d( 0.,0.,0. );
    gl.glVertex3d( 5.,0.,0. );
    gl.glVertex3d( 0.,0.,0. );
    gl.glVertex3d( 0.,5.,0. );
    gl.glVertex3d( 0.,0.,0. );
    gl.glVertex3d( 0.,0.,5. );
    gl.glEnd();
    gl.glPopMatrix();
  }

  void draw( GL gl ){
        int[] viewport = new int[4];
        double[] mvMatrix = new double[16];
        double[] projMatrix = new double[16];
        double[] win_pos = new double[3];
    gl.glGetIntegerv( GL.GL_VIEWPORT, viewport );
    gl.glGetDoublev( GL.GL_MODELVIEW_MATRIX, mvMatrix );
    gl.glGetDoublev( GL.GL_PROJECTION_MATRIX, projMatrix );
    MSpaceGLU.gluProject( center[0]  , center[1],  center[2], mvMatrix, projMatrix, viewport, win_pos );
    // gluProject gives window coordinates; subtracting the viewport origin puts them in the
    // 0..width, 0..height range of the glOrtho set below.
    win_pos[0] -= viewport[0];
    win_pos[1] -= viewport[1];
    x = win_pos[0];
    y = win_pos[1];
    gl.glMatrixMode( GL.GL_MODELVIEW );
    gl.glPushMatrix();
    gl.glLoadIdentity();
    gl.glMatrixMode( GL.GL_PROJECTION );
    gl.glPushMatrix();
    gl.glLoadIdentity();
    gl.glOrtho( 0., viewport[2], 0., viewport[3], -1., 1. );
    gl.glDisable( GL.GL_DEPTH_TEST );

    // The arms are drawn 5 pixels longer than size, and size is restored afterwards so it keeps
    // its value after the draw.
    size+=5;

                gl.glBegin( GL.GL_LINES );
          gl.glVertex2d( x-size, y );
          gl.glVertex2d( x+size, y );
          gl.glVertex2d( x-size,y );
          // Each arm end gets an arrowhead: two lines from the tip, 5 pixels back and 3 pixels to
          // either side.
          gl.glVertex2d( x-size+5., y+3.);
          gl.glVertex2d( x-size, y );
          gl.glVertex2d( x-size+5., y-3. );

          gl.glVertex2d( x+size, y );
          gl.glVertex2d( x+size-5., y+3 );
          gl.glVertex2d( x+size, y );
          gl.glVertex2d( x+size-5., y-3 );

          gl.glVertex2d( x, y-size );
          gl.glVertex2d( x, y+size );
          gl.glVertex2d( x, y-size );
          gl.glVertex2d( x-3., y-size+5. );
          gl.glVertex2d( x, y-size );
          gl.glVertex2d( x+3., y-size+5. );

          gl.glVertex2d( x, y+size );
          gl.glVertex2d( x-3., y+size-5. );
          gl.glVertex2d( x, y+size );
          gl.glVertex2d( x+3., y+size-5. );

    gl.glEnd();
    size-=5;

                gl.glBegin( GL.GL_POINTS );
          gl.glVertex2dv( win_pos );
    gl.glEnd();

    // Pops the projection matrix first, then switches mode to pop the model-view matrix pushed
    // earlier.
    gl.glPopMatrix();
    gl.glMatrixMode( GL.GL_MODELVIEW );
    gl.glPopMatrix();

    gl.glEnable( GL.GL_DEPTH_TEST );
    // Adding the viewport origin back leaves x and y holding the center in window coordinates.
    x+=viewport[0];
    y+=viewport[1];
  }
}
