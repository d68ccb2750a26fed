/*
 * Decodes standard Base64 (A–Z, a–z, 0–9, +, / with '=' padding) from a wrapped stream, one byte
 * per read. Each group of four characters gives up to three bytes, held in bufferedOutput;
 * bufferedOutputPosition points at the next byte to return, and 0 means a new group must be read.
 * Whitespace is skipped only before a group, and close leaves the wrapped stream open.
 */
package beldetia.marvin.modules;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream{

    /**
     * Maps a character code to its 6-bit value, or to -1 for characters outside the alphabet.
     */
    private static final int VALS64[];

    static {
        String CHARS64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "abcdefghijklmnopqrstuvwxyz" +
            "0123456789+/";
        VALS64 = new int[256];
        for (int i = 0; i < 256; i++)
            VALS64[i] = -1;
        for (int i = 0; i < 64; i++)
            VALS64[CHARS64.charAt(i)] = i;
    }

    private boolean inputStreamEndReached = false;
    private int[] bufferedOutput = new int[3];
    private int bufferedOutputPosition = 0;
    private InputStream inputStream;

    public Base64InputStream(InputStream in){
        super();
        inputStream = in;
    }


    public int read() throws IOException {
        if (bufferedOutputPosition==0){
            int c;
            // skip whitespace before the next quantum
            do{
                 c = inputStream.read();
                 if (c<0)
                     return -1;
            }while(c==' ' || c=='\t' || c=='\r' || c=='\n');
            // The four characters of a group must arrive together with no whitespace between them,
            // or the read fails.
            int c2 = inputStream.read();
            int c3 = inputStream.read();
            int c4 = inputStream.read();
            if (c2<0 || c3<0 || c4<0)
                throw new IOException("Unexpected end of file");              
            int b1 = VALS64[(c)];
            int b2 = VALS64[(c2)];
            if (b1<0 || b2<0)
                throw new IOException("Invalid character");
            // A third character of '=' (61) gives one byte; for example, "QQ==" gives 16<<2 |
            // 16>>4 = 65. The -1 slots are returned as-is, so the next read reports end of stream.
            if (c3==61){
                bufferedOutput[0] = (b1 << 2 | b2 >> 4) & 0xff;
                bufferedOutput[1] = -1;
                bufferedOutput[2] = -1;
            }  else if (c4==61){
                int b3 = VALS64[(c3)];
                if (b3<0)
                    throw new IOException("Invalid character");
                bufferedOutput[0] = (b1 << 2 | b2 >> 4) & 0xff;
                bufferedOutput[1] = (b2 << 4 | b3 >> 2) & 0xff;
                bufferedOutput[2] = -1;
            } else{
                int b3 = VALS64[(c3)];
                int b4 = VALS64[(c4)];
                if (b3<0 || b4<0)
                   throw new IOException("Invalid character");
                // The four 6-bit values form 24 bits, which are split into three bytes.
                bufferedOutput[0] = (b1 << 2 | b2 >> 4) & 0xff;
                bufferedOutput[1] = (b2 << 4 | b3 >> 2) & 0xff;
                bufferedOutput[2] = (b3 << 6 | b4) & 0xff;
            }
            bufferedOutputPosition = 1;
            return bufferedOutput[0];
        } else if (bufferedOutputPosition==2){
            bufferedOutputPosition = 0;
            return bufferedOutput[2];
        } else {
            return bufferedOutput[bufferedOutputPosition++];
        }
    }
    public void close() throws IOException {

    }
}
