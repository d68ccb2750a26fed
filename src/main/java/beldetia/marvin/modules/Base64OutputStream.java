package beldetia.marvin.modules;

import java.io.IOException;
import java.io.OutputStream;

/**
* Base64 encoder.
*/
public class Base64OutputStream extends OutputStream{
	/**
	 * Underlying stream; close() never closes it.
	 */
	private OutputStream outputStream;
	private static final byte[] CHARS64 = new byte[64];

	private byte[] bufferedInput = new byte[3];
	private byte[] bufferedOutput = new byte[4];
	private int bufferedInputCount = 0;
	private long encodedCharCount = 0L;

	static{
		String _CHARS64 =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int i = 0; i < 64; i++)
			CHARS64[i] = (byte)_CHARS64.charAt(i);
	}

	public Base64OutputStream(OutputStream outputStream){
		this.outputStream = outputStream;
	}

	/**
	* Writes the next byte to the encoded output.
	*/
	public void write(int b) throws IOException{
		// Up to three input bytes are held here. Each full group of three becomes four output
		// characters.
		bufferedInput[bufferedInputCount++] = (byte)b;
		if (bufferedInputCount == 3){
			byte[] b4 = bufferedOutput;
			int b0 = bufferedInput[0] & 0xff;
			int b1 = bufferedInput[1] & 0xff;
			int b2 = bufferedInput[2] & 0xff;
			// Example: bytes 77, 97, 110 give indices 19, 22, 5, 46, which are "TWFu".
			b4[0] = CHARS64[b0 >> 2];
			b4[1] = CHARS64[((b0 << 4) & 0x30) | ((b1 >> 4) & 0xf)];
			b4[2] = CHARS64[((b1 << 2) & 0x3c) | ((b2 >> 6) & 0x3)];
			b4[3] = CHARS64[b2 & 0x3f];

			outputStream.write(b4);
			bufferedInputCount = 0;

			// --- Breaking the encoded data into 76 chars wide lines
			encodedCharCount += 4L;
			// 76 is a multiple of 4, so a break falls exactly after every 19 groups.
			if ((encodedCharCount % 76L) == 0L){
				outputStream.write('\n');
			};
		}
	}

	/**
	* Writes multiple bytes into the encoded form to the output.
	*/
	public void write(byte[] a, int aOffset, int aLength) throws IOException{
		if (aLength == 0)
			return;

		// --- Handling the buffered state of the former invokes
		int buffOffset = 0;
		// Bytes buffered by an earlier call are completed first, so groups stay aligned to the
		// whole stream rather than to this array.
		if (bufferedInputCount > 0)
		{
			write(a[aOffset + buffOffset]);
			buffOffset++;
			aLength--;

			// A count of 2 here means one byte was already buffered, so one more byte is needed to
			// finish the group.
			if (bufferedInputCount == 2)
			{
				if (aLength == 0)
					return;

				write(a[aOffset + buffOffset]);
				buffOffset++;
				aLength--;
			}
		}

		if (aLength == 0)
			return;


		// Example: with 72 characters already written, 8 new ones cross one multiple of 76, so one
		// extra byte is reserved for the newline.
		int fullDec3Size = 3 * (aLength / 3);
		int fullEnc4Size = 4 * (aLength / 3);

		// one extra byte for each line break falling into this chunk
		byte[] b4 = new byte[fullEnc4Size
			+ (int)((encodedCharCount + fullEnc4Size) / 76L - encodedCharCount / 76L)];

		// Encoding
		int bytesReady = 0;
		int wholeChunksRead = 0;
		int b4Offset = 0;
		while (wholeChunksRead < fullDec3Size)
		{
			int b0 = a[aOffset + buffOffset + wholeChunksRead] & 0xff;
			int b1 = a[aOffset + buffOffset + wholeChunksRead + 1] & 0xff;
			int b2 = a[aOffset + buffOffset + wholeChunksRead + 2] & 0xff;
			b4[b4Offset++] = CHARS64[b0 >> 2];
			b4[b4Offset++] = CHARS64[((b0 << 4) & 0x30) | ((b1 >> 4) & 0xf)];
			b4[b4Offset++] = CHARS64[((b1 << 2) & 0x3c) | ((b2 >> 6) & 0x3)];
			b4[b4Offset++] = CHARS64[b2 & 0x3f];

			// --- Breaking lines down
			encodedCharCount += 4L;
			if ((encodedCharCount % 76L) == 0L)
				b4[b4Offset++] = '\n';

			wholeChunksRead += 3;
			bytesReady += 4;
		};

		outputStream.write(b4);

		// --- Handling the rest
		if (aLength == fullDec3Size + 2)
		{
			// The one or two leftover bytes stay buffered for the next write or for close().
			write(a[aOffset + buffOffset + fullDec3Size]);
			write(a[aOffset + buffOffset + fullDec3Size + 1]);
		}
		else if (aLength == fullDec3Size + 1)
		{
			write(a[aOffset + buffOffset + fullDec3Size]);
		};
	}

	/**
	* The close method of the underlying output stream is not called!
	* The close method handles the padding of the odd output.
	*/
	public void close() throws IOException{
		// Any partial group is padded with '=' and the output always ends with a newline.
		byte[] b4 = bufferedOutput;
		int b0, b1;

		if (bufferedInputCount == 2) {
			b0 = bufferedInput[0] & 0xff;
			b1 = bufferedInput[1] & 0xff;
			b4[0] = CHARS64[b0 >> 2];
			b4[1] = CHARS64[((b0 << 4) & 0x30) | ((b1 >> 4) & 0xf)];
			// Missing low bits are zero. Example: the single byte 77 gives "TQ==".
			b4[2] = CHARS64[((b1 << 2) & 0x3c)];
			b4[3] = '=';

			bufferedInputCount = 0;
			outputStream.write(b4);
			outputStream.write('\n');
		}
		else if (bufferedInputCount == 1) {
			b0 = bufferedInput[0] & 0xff;
			b4[0] = CHARS64[b0 >> 2];
			b4[1] = CHARS64[((b0 << 4) & 0x30)];
			b4[2] = '=';
			b4[3] = '=';

			bufferedInputCount = 0;
			outputStream.write(b4);
			outputStream.write('\n');
		}
		else {
			// --- Breaking the encoded data into 76 chars wide lines
			if ((encodedCharCount % 76L) != 0L)
				outputStream.write('\n');
		};
	}
};
