package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This Class is similar to BufferedInputStream with added line based access and file pointer calculation.
 *
 */
public class PositionedInputStream extends BufferedInputStream{
	/**
	 * Collects the bytes of the current line; doubled in readLine when full and kept between
	 * calls.
	 */
	protected byte[] lineBuf=new byte[128];
	protected int lineCurrentColumn=0;
	private int lineCount=0;
	private long lastLinePointer=0;
	private String lastLine=null;
	private StringBuffer grabLinesBuffer=null;
	private String grabbedLines=null;
	private String encoding=null;
	/**
	 * Zero means no target size, so putBackLine then never shrinks the buffer.
	 */
	private int desiredBufsize=0;
	/** file pointer denotes the real current position in the file
	 */
	private long filePointer=0;

	public PositionedInputStream(InputStream in){
		super(in);
	}
		
	public PositionedInputStream(InputStream in,int size){
		super(in,size);
	}

	public PositionedInputStream(InputStream in,String enc){
		super(in);
		encoding=enc;
	}
		
	public PositionedInputStream(InputStream in,int size,String enc){
		super(in,size);
		encoding=enc;
	}
	
	
	/** set the desired buffer size for this InputStream
	 * If the actual buffer size is greater than desired then the buffer is cropped at putBackLine 
	 * to saving memory. 
	 * @param	bufSize	desired buffer size
	 */
	public void setDesiredBufferSize(int bufSize){
		desiredBufsize=bufSize;
	}
	
	/** Reads next char from this InputStream, calculates file pointer and returns next byte of data.
	 * @see #read()
	 */
	public int read()  throws IOException {
		int result=super.read();
		if(result!=-1){
			filePointer++;
		}
		return result;
	}
	
	/** Reads the next byte like read(), but when no data is available in the buffer,
	 * the buffered data is kept and the buffer is enlarged instead of being discarded.
	 * @exception IOException if an I/O error occurs
	 */
	protected final int bufincRead() throws IOException{
		// super.read() may refill buf and drop its old contents, so the old bytes are saved first
		// and put in front of the new ones.
		if(pos==count){//buffer Required (again)
			byte[] tmpbuf=new byte[count];//saving current buffer
			System.arraycopy(buf,0,tmpbuf,0,count);
			int result=super.read();//read() may return an available char if the buffer necessity is required;
			byte[] newbuf=new byte[tmpbuf.length+count];//creating new -more expansive- buffer
			System.arraycopy(tmpbuf,0,newbuf,0,tmpbuf.length);
			System.arraycopy(buf,0,newbuf,tmpbuf.length,count);//copying data from the actual buffer
			buf=newbuf;
			// super.read() already took the first new byte, hence the +1. At end of stream count
			// is 0 and pos stays at the end of the old data.
			pos=(count>0)?tmpbuf.length+1:tmpbuf.length;
			count=buf.length;
			if(result!=-1)filePointer++;
			return result;			
		}
		else{
			int result=super.read();//reading next char
			if(result!=-1)filePointer++;
			return result;
		}
		
	}
	
	/** Reads data into an array of bytes, and calculates file pointer		 
	 * @see #read(byte [],int,int)
	 */
	public int read(byte[] b,int off,int len) throws IOException {
		int result=super.read(b,off,len);
		if(result>0){
			filePointer +=result;
		}
		return result;
	}
	
	/** Skips n bytes of input, and calculates file pointer		 
	 * @see #skip(long)
	 */	
	public long skip(long n) throws IOException {
		long result=super.skip(n);
		if(result>0){
			filePointer +=result;
		}
		return result;
	}	
	
	/** reposition the stream on the last marked position and recalculates the file pointer
	 *	@throws IOException If the stream has not been marked or if the mark has been invalidated. 
	 */
	public void reset()throws IOException{
		// super.reset() moves pos back to the mark; the pos change is the (negative) change of
		// filePointer.
		int oldPos=pos;
		super.reset();
		filePointer +=pos-oldPos;
	}
		
	public final void startGrabLines(){
		grabLinesBuffer=new StringBuffer();
	}
	
	public final String endGrabLines(){
		if(grabLinesBuffer!=null){
			grabbedLines=grabLinesBuffer.toString();
			grabLinesBuffer=null;
			return grabbedLines;
		}
		return null;
	}
	
	public final String getGrabbedLines(){
		return grabbedLines;
	}
	
	/**
	 * Reads up to '\r' or '\n'. A "\r\n" or "\n\r" pair counts as one line end, but "\r\r" or
	 * "\n\n" ends a line and leaves an empty one after it. Returns null only at end of stream.
	 */
	public String readLine() throws IOException{
		lastLinePointer=filePointer;
		int b=-1;
		// super.read() is used only to detect end of stream and fill the buffer; pos-- gives the
		// byte back so the loop below counts it.
		if((b=super.read())==-1){
			lastLine=null;
			return null;
		}
		pos--;
		lineCurrentColumn=0;
		while(true){
			b=0;
			// Scans buf directly, so filePointer is counted here byte by byte, terminator
			// included.
			while(pos<count){
				byte c=buf[pos++];
				filePointer++;
				if(c=='\r'||c=='\n'){
					b=c;
					break;
				}
				if(lineCurrentColumn>=lineBuf.length){
					byte[] newbuf=new byte[lineBuf.length<<1];
					System.arraycopy (lineBuf,0,newbuf,0,lineCurrentColumn);
					lineBuf=newbuf;
				}
				lineBuf[lineCurrentColumn++]=c;
			}
			// Refills the buffer when it is used up and peeks at one byte; pos-- leaves that byte
			// unread.
			int nextb=super.read();	//nextb may return an available char if buffer necessity is demanded
			if(nextb!=-1)pos--;
			if(b!=0){
				// The other terminator character right after the first is taken as part of the
				// same line end.
				if((nextb=='\r'||nextb=='\n')&&nextb!=b){
					pos++;
					filePointer++;
				}
				break;
			}

			if(nextb==-1){
				break;
			}
		}
		lineCount++;
		String line;
		if(encoding==null){
			line=new String(lineBuf,0,lineCurrentColumn);
		}
		else{
			line=new String(lineBuf,0,lineCurrentColumn,encoding);
		}
		if(grabLinesBuffer!=null){
			grabLinesBuffer.append(line);
			grabLinesBuffer.append('\n');
		}
		lastLine=line;
		return line;
	}
	
	public final int getLineCount(){
		return lineCount;
	}
	
	/** put last read line back to BufferedInputStream
	 *@throws IOException if no line has been read yet or the line has been put back before.
	 *<p>Note: In case of MolInputStreams the stream stop pointer will be invalid, since it's 
	 *based on real file pointer; e.g. if the last read char is '\r' then putBackLine() cannot decide that
	 *'\r' belongs to the last line or not (Unix/Mac)
	 */
	public final void putBackLine() throws IOException{
		String line=lastLine;
		if(line!=null){
			// Bytes used by the line minus its characters: 0 for a last line with no terminator, 1
			// for a single terminator, 2 for a pair. Any other value, such as from multi-byte
			// characters, throws.
			int diff=(int)(filePointer-lastLinePointer)-line.length();//eof line-handling
			if(diff==1){
				line+='\n';
			}
			else if (diff==2){
				line+="\r\n";
			}
			else if (diff!=0){
				throw new IOException("internal error (MolInputStream.putBackLine)");
			}
			
			// The line's bytes are still in buf before pos, so moving pos back is enough.
			if(line.length()<=pos){//ok, putback in the buffer space
				pos-=line.length();
				int shrink=buf.length-desiredBufsize;
				// The leading shrink bytes are dropped only if they all lie before pos, so no
				// unread byte is lost.
				if(shrink>0 && shrink<=pos){//let's shrink the buffer
					byte[] newbuf=new byte[desiredBufsize];
					pos-=shrink;
					count-=shrink;
					System.arraycopy(buf,shrink,newbuf,0,count);
					buf=newbuf;
				}
			} else {
				// Only the last pos bytes of the line are still in buf. The data is shifted right
				// and the missing start is rebuilt from the String. Example: a 10-byte line with
				// pos 4 shifts by 6 and writes characters 0..5.
				int deltapos=line.length()-pos;
				int newcount=count+deltapos;
				byte newbuf[]=newcount>buf.length?new byte[newcount]:buf;
				System.arraycopy(buf,0,newbuf,deltapos,count);
				buf=newbuf;
				count=newcount;
				pos=0;
				for(int i=0;i<deltapos;i++){
					buf[i]=(byte)line.charAt(i);
				}
			}
			lineCurrentColumn=0;
			filePointer -=line.length();
			lineCount--;
			if(grabLinesBuffer!=null){
				// Removes the line and the '\n' that readLine added.
				int length=grabLinesBuffer.length()-lastLine.length()-1;
				grabLinesBuffer.setLength(length>=0?length:0);
			}
		}
		else{
			throw new IOException("no line to put back");
		}
	}

	public final void resetFilePointer(){
		filePointer=0;
	}
	
	/** Returns current position in the stream.
	 */		
	public final long getFilePointer(){
		return filePointer;
	}
	
	/** Repositions the input stream.
	 *@param fp required absolute file pointer
	 */
	public final void setFilePointer(long fp){
		// Example: pos 100, filePointer 5000, fp 4950 gives ofs 50. A target outside the buffer
		// drops the buffered bytes, and reading goes on from the underlying stream while
		// filePointer reports fp.
		long dl=fp-filePointer;
		if(dl!=0){
			long ofs=pos+dl;
			if(ofs<0 || ofs>=count){
				count=0;
				pos=0;
			}
			else{
				pos=(int)ofs;
			}
			lineCurrentColumn=0;
			lastLinePointer=0;
			lastLine=null;
			filePointer=fp; 
		}
	}
		
	public final String getEncoding(){
			return encoding;
	}
		
	public final void setEncoding(String encoding){
		this.encoding=encoding;
	}
	
}
