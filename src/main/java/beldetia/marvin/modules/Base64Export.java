/*
 * Base64-encodes the output of another export module. open takes the text after the first colon as
 * the inner module name and options (the default is mol), loads that module and encodes its
 * header. convert encodes each molecule's inner output, and close encodes the inner trailer and
 * closes the encoder. The calls are expected in the order open, convert repeatedly, then close,
 * all sharing one byte buffer behind the encoder.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Export extends MolExportModule {
    private MolExportModule exporter;
    private ByteArrayOutputStream byteArrayOutputStream;
    private Base64OutputStream base64OutputStream;

    public Object open(String options) throws IllegalArgumentException{
        String internalFormat="mol";
        // Text after the first colon goes to the inner exporter as both its module selector and
        // its options.
        int colonInex = options!=null ? options.indexOf(':') : -1;
        String internalOptions = null;
        if (colonInex>=0){
            internalOptions = options.substring(colonInex+1);
        } else internalOptions = "";
        // without an inner format the molecule is written as a Molfile
        if (internalOptions.length()==0) internalOptions = internalFormat;

        byteArrayOutputStream = new ByteArrayOutputStream();
        base64OutputStream = new Base64OutputStream(byteArrayOutputStream);

        exporter = loadMarvinModule(internalOptions);
        if (exporter!=null){
            Object o = exporter.open(internalOptions);
            if (o!=null){
                byte[] buffer;
                // String output becomes bytes in the platform default charset.
                if (o instanceof String) buffer = ((String)o).getBytes();
                else buffer = (byte[])o;
                try{
                    base64OutputStream.write(buffer);
                }catch (IOException e){}
            }
        }

        // The header bytes stay in the buffer and are returned by the first convert.
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException {
        // If no inner module loaded, nothing is encoded.
        if (exporter==null){
            return null;
        }
        Object o = exporter.convert(mol);
        byte[] buffer;
        if (o instanceof String) buffer = ((String)o).getBytes();
        else buffer = (byte[])o;
        try{
            base64OutputStream.write(buffer);
        }catch (IOException e){}
        byte[] ret = byteArrayOutputStream.toByteArray();
        // Resetting makes each call return only bytes produced since the previous one.
        byteArrayOutputStream.reset();
        return ret;
    }

    public Object close() throws  MolExportException{
        Object o = exporter!=null ? exporter.close() : null;
        byte[] ret = null;
        try {
            if (o!=null){
                byte[] buffer;
                if (o instanceof String) buffer = ((String)o).getBytes();
                else buffer = (byte[])o;
                base64OutputStream.write(buffer);
            }
            base64OutputStream.close();
        }catch (IOException e){
            throw new MolExportException(e.getMessage());
        }


        // Returns null when closing produced no bytes.
        if (byteArrayOutputStream.size()!=0){
            ret = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
        }
        return ret;
    }
}
