/*
 * Control that rotates the monitored component around the control center and draws a circle marker
 * there. Drags become rotation components scaled by 0.01 and are passed with center to
 * component.rotate; no monitor refresh follows. draw projects center to window coordinates, draws
 * in a pixel orthographic projection and leaves the center's window position in x and y.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.util.MSpaceGLU;

import net.java.games.jogl.GL;

public class LocalOrientationControl extends Control {

	/** constructor */
	public LocalOrientationControl( Monitor m ){
		monitor = m;
	}

	/** getColor for controll sphere graphical representation */
	public byte[] getColor(){
		return Colors.orange;
	}

	public void control( int dx, int dy ){
		float[] u = new float[3];
		// dy turns about x and dx about y; e.g. dx = 20 gives u = (0, 0.2, 0).
		u[0]=0.01f*dy;
		u[1]=0.01f*dx;
		component.rotate( u, center );
	}

	public void control( int dgamma ){
		float[] u = new float[3];
		// The single-argument form turns about z only.
		u[2]=0.01f*dgamma;
		component.rotate( u, center );
	}

	void drawAxes( GL gl ){
		gl.glPushMatrix();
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
		// Viewport-local coordinates, to match the glOrtho range set below.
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
		double xx,yy;
		int segments = 80;
		//draw Circle
                gl.glBegin( GL.GL_LINE_LOOP );
		// i runs to segments inclusive, so 81 vertices are emitted and the last repeats the first
		// at angle 2π; GL_LINE_LOOP closes the circle either way.
		for ( int i = 0; i<=segments; i++ ){
			double angle = 2.0*Math.PI*i/segments;
			xx = win_pos[0] + size*Math.cos( angle );
			yy = win_pos[1] + size*Math.sin( angle );
			gl.glVertex2d( xx,yy );
		}
		gl.glEnd();
		
		gl.glBegin( GL.GL_POINTS );
		gl.glVertex2dv( win_pos );
		gl.glEnd();
		
		gl.glBegin( GL.GL_LINES );
		// Two short strokes from the circle's leftmost point mark it, one going up-left and one
		// up-right.
		gl.glVertex2d( win_pos[0]-size, win_pos[1] );
		gl.glVertex2d( win_pos[0]-size-3., win_pos[1]+5. );
		gl.glVertex2d( win_pos[0]-size, win_pos[1] );
		gl.glVertex2d( win_pos[0]-size+5., win_pos[1]+5. );
		gl.glEnd();
		gl.glPopMatrix();
		gl.glMatrixMode( GL.GL_MODELVIEW );
		gl.glPopMatrix();
		gl.glEnable( GL.GL_DEPTH_TEST );
		// Restores window coordinates in x and y.
		x+=viewport[0];
		y+=viewport[1];
	}
}
