/*
 * Turns a Transferable from drag-and-drop or the clipboard into an input stream on the first file
 * it lists. It returns null when the argument is not a Transferable, when the file-list flavor
 * cannot be read, when the first element is not a File, or when that file cannot be opened.
 */
package beldetia.marvin.common.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class MolSelection2 extends MarvinModule 
{
	private static final long serialVersionUID = -3367134897672471210L;

	public Object modfunc(final Object arg) 
    {
		if (arg instanceof Transferable) {
			Transferable tr = (Transferable)arg;
			Object obj;
			try {
				obj = tr.getTransferData(DataFlavor.javaFileListFlavor);				
			} catch (Exception ex) {
				return null;
			}
			if (obj instanceof List) {
				// Only the first element is opened, and any further files in the list are ignored.
				obj = ((List)obj).get(0);
				if (obj instanceof File) {
					File file = (File)obj;
			    	// FileNotFoundException is an IOException subclass, so a missing or unreadable
			    	// file prints a message to standard error and yields null.
			    	try {
						return new FileInputStream(file);
					} catch (IOException ioex) {
			    		System.err.println("cannot read file "+file.getPath());
			    		return null;
					}
				}
			} else {
				System.err.println("internal error: file list is not an instance of java.util.List");
			}
		}
        return null;
    }
}
