/*
 * Runs another export module and gzips its output into an in-memory buffer. open picks the inner
 * module from the options and buffers its header. convert returns the compressed bytes produced so
 * far for each molecule, and close adds the inner trailer, finishes the gzip stream and returns
 * the rest. The chunks from convert and close, joined in order, form one gzip stream.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipExport extends MolExportModule {

   private  MolExportModule exporter;
   private ByteArrayOutputStream byteArrayOutputStream;
   private GZIPOutputStream gzipOutputStream;

 
   public Object open(String parms) throws IllegalArgumentException {
	   String module="Mol";	
       // Options are taken after the first colon. For "x:y:opts", the inner string is "y:opts",
       // the module name is "y", and the inner open receives "y:opts".
       int coloncount =parms != null ? parms.indexOf(':') : -1;	
       String opttring=coloncount>=0?parms.substring(coloncount+1):"";
       // without an inner format the molecule is written as a Molfile
       if (opttring.length()==0) opttring="mol";
	
       int ccount=57;
	   if (opttring!=null)
	   {
		 // a leading digit is skipped
		 if (opttring.length()>0)
		 if (opttring.charAt(0)>=ccount-9 && opttring.charAt(0)<=ccount)
	     {
	    	 // ccount - 9 and ccount are the codes of '0' and '9', so subtracting 48 gives the
	    	 // digit's value.
	    	 ccount = opttring.charAt(0)-48;
	    	 opttring=opttring.substring(1);
	     }
	     coloncount=opttring.indexOf(':');		
		
		 if (coloncount>=0) 
		   module=opttring.substring(0,coloncount);
		 else
		   module=opttring;	  
	   }
	   byteArrayOutputStream = new ByteArrayOutputStream();
       try {
		  gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream); 
	} catch (IOException e1) {
		e1.printStackTrace();
		System.exit(1);
	}
	  // If no module loads (an unknown inner format), convert returns null, and close only
	  // finishes the gzip stream.
	  exporter = loadMarvinModule(module);
	  if (exporter!=null){
		  Object outObj=exporter.open(opttring);
		  if (outObj!=null){
			  byte out[];
			  if(outObj instanceof String)
			   out = ((String)outObj).getBytes();
			  else
			   out = (byte[])outObj;
			  // open returns null, so this header stays in the buffer and is returned by the first
			  // convert or close.
			  try {
		    	gzipOutputStream.write(out); 
			  } catch (IOException e) {
				 e.printStackTrace();
				 System.exit(1);
			  }
		  }
	  }
	  return null;
   }
 
   public Object convert(Molecule m) throws MolExportException {
       if (exporter ==null) return null;       
       byte outbytes[]; 
       Object outObj =exporter.convert(m);
       if(outObj instanceof String) outbytes=  ((String) outObj).getBytes();
       else  outbytes=(byte[]) outObj;
       try {
		  gzipOutputStream.write(outbytes); 
      } catch (Exception e ) {
    	 // A write failure yields null rather than an exception.
    	 return null;
      }

	  // Returns only what the deflater has emitted so far, and empties the buffer. Data it still
	  // holds comes out in later calls or in close.
	  outbytes=byteArrayOutputStream.toByteArray();  
	  byteArrayOutputStream.reset();
	  return outbytes;
   }


   public Object close() throws MolExportException {
	   Object outObj = exporter != null ? exporter.close() : null; 
	   try {
		   if (outObj!=null){
			   byte out[];
			   if(outObj instanceof String) out = ((String)outObj).getBytes();
			   else out = (byte[])outObj;
   	         gzipOutputStream.write(out); 
		   }
		   // Closing the gzip stream flushes the remaining compressed data and writes its trailer
		   // into the buffer.
		   gzipOutputStream.close();
	   } catch (IOException e) {
		   throw new MolExportException(e.getMessage());
	   }
       byte outbytes[]=null; 
       // Returns null when nothing is left.
       if (byteArrayOutputStream.size() != 0){
			outbytes =byteArrayOutputStream.toByteArray();
	   		byteArrayOutputStream.reset();
	   }
	   return outbytes;
   }
}
