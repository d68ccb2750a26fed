package beldetia.marvin.space.gl;

import beldetia.marvin.space.gui.ErrorDialog;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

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
	
	/**
	 * _gl getter
	 * @return gl
	 */
	static GL2 GetGL() { return gl; }
	
	/**
	 * _glu getter
	 * @return glu
	 */
	static GLU GetGLU() { return glu; }
	
	/**
	 * Any exception is caught and 0 returned, so this form never throws.
	 */
	public int dumpError(String header) {
		try {
			return dumpError(header, false);
		} catch (Exception e) {
			return 0;
		}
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
			// The ternary covers the whole message, so a null header prints an empty line.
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
		// Adds the hex error code, e.g. 0x500 for 1280, before the GLU message.
		if (errorCode != GL2.GL_NO_ERROR)
			errorMessage = "0x" + Integer.toHexString(errorCode) + ": " + errorMessage;
	/* do the rest the same way as in general function */
		dumpError(header, errorMessage, stop);
		// glGetError clears the reported flag, so a second call won't return the same code.
		return errorCode;
	} /* dumpError */
	
} /* class GLBase */
