package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.gui.ErrorDialog;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

/**
 * Some shared functions
 */
public class GLBase {
	
	/** 'static' member 
		for OpenGL function calling */
	protected static GL2 gl;
	
	/** 'static' member 
		for OpenGL utility function calling */
	protected static GLU  glu;
	
	/** Standard color */
	protected byte[] _color = {(byte)0x5f, (byte)0x5f, (byte)0x5f, (byte)0x7f};
	
	/**
	 * _gl getter
	 * @return gl
	 */
	public static GL2 getGL() { return gl; }
	
	/**
	 * _glu getter
	 * @return glu
	 */
	public static GLU getGLU() { return glu; }
	
	/**
	 * _gl setter
	 */
	public static void setGL(GL2 gl) { GLBase.gl = gl; }
	
	/**
	 * _glu setter
	 */
	public static void setGLU(GLU glu) { GLBase.glu = glu; }
	
	/**
	 * Swallows any exception from the dialog path and returns 0, so callers never see a throw; the
	 * code is still read from glGetError.
	 */
	public int dumpError(String header) {
		try {
			return dumpError(header, false);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Uses only the first three bytes of _color; the fourth (alpha) entry is ignored by
	 * glColor3bv.
	 */
	public void color () {
		gl.glColor3bv(_color, 0);
	}
	
	public void setColor (byte[] color) {
		// Stores the caller's array itself, so later changes to it change the drawn color.
		_color = color;
	}
	
	/** General GL error dump function */
	public void dumpError(String header, String errorMessage, boolean stop) throws Exception {
		// A null message is an error without text; "no error" reports nothing.
		if (errorMessage == null) {
			if (stop) {
				ErrorDialog err = new ErrorDialog(null, "Error", header, "general error",false);
				err.setVisible(true);
				throw new Exception();
			}
		}
		else if (!errorMessage.equals("no error")) {
			// With a null header the printed line is empty, since the conditional covers the whole
			// concatenation.
			String msg = header == null ? "" : header + " error:  >>>  " +
					errorMessage + "  <<<  ";
			System.out.println(msg);
			if (stop)  {
				ErrorDialog err = new ErrorDialog(null, "Error", header, errorMessage,false);
				err.setVisible(true);
				throw new Exception(msg);
			}
		}
	} /* dumpError */
	
	/** 
	 * General GL error dump function based on current glError 
	 */
	public int dumpError(String header, boolean stop) throws Exception {
		String errorMessage;
		int errorCode;

	/* get errorCode from OpenGL and translate it to errorMessage */
		errorMessage = glu.gluErrorString (errorCode=gl.glGetError());
		// Prefixes the hex code, e.g. 0x502 for code 1282, ahead of the GLU text.
		if (errorCode != GL2.GL_NO_ERROR)
			errorMessage = "0x" + Integer.toHexString(errorCode) + ": " + errorMessage;
	/* do the rest the same way as in general function */
		dumpError(header, errorMessage, stop);
		// Returns GL_NO_ERROR (0) when nothing was pending; glGetError also clears the flag it
		// reports.
		return errorCode;
	} /* dumpError */
	
} /* class GLBase */
