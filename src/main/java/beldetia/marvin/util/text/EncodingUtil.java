package beldetia.marvin.util.text;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class EncodingUtil {

	/**
	 *	Returns the encoding name found in the given text, if any.
	 */
	public static String getEncoding(String text) {
		String pharase = null;
		text = text.trim();
		String lc = text.toLowerCase();
		if (!lc.startsWith("<?xml ")) {
			return null;
		}

		int pos = lc.indexOf("?>");
		if (pos < 0) {
			return null;
		}
		pharase = text.substring(0, pos);
		pos = lc.substring(0, pos).indexOf("encoding=");
		if (pos < 0) {
			return null;
		}
		pharase = pharase.substring(pos += 9);
		StringTokenizer st = new StringTokenizer(pharase, "\"' \t\n\r");
		return st.hasMoreTokens() ? st.nextToken() : null;
	}

	/**
	 *	Returns bytes representing the given string.
	 *	The encoding in the XML header is taken into account.
	 */
	public static byte[] getBytes(String data) throws UnsupportedEncodingException {
		String charName = getEncoding(data);
		// Without a declared encoding, the platform default charset is used.
		return (charName == null ? data.getBytes() : data.getBytes(charName));
	}

	/**
	 *	Substitutes the non-ASCII unicode characters with the '\\uXXXX' notation.
	 */
	public static String escape(String str) {
		StringBuffer data = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '\\') {
				data.append("\\\\");
			} else if (ch == (ch & 127)) {
				data.append(ch);
			} else {
				data.append("\\u");
				// Pads to four hex digits, e.g. 0xe9 becomes "00e9".
				String aux = "000" + Integer.toString(ch, 16);
				data.append(aux.substring(aux.length() - 4));
			}
		}
		return data.toString();
	}

	/**
	 *	Translates the non-ASCII substrings of the form '\\uXXXX' into the corresponding unicode characters.
	 */
	public static String unescape(String str) {
		StringBuffer data = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '\\' && i + 1 < str.length()) {
				char envCh = str.charAt(i + 1);
				if (envCh == '\\') {
					data.append('\\');
					i++;
					continue;
				}
				if (envCh == 'u' && i + 2 <= str.length()-4) {
					String hex = str.substring(i + 2, i + 6);
					try {
						data.append((char)Integer.parseInt(hex, 16));
						i += 5;
						continue;
					} catch (NumberFormatException e) {
					}
				}
			}
			data.append(ch);
		}
		return data.toString();
	}

	/**
	 * Unescapes JavaScript escaped string passed in as an argument. In case
	 * the string is not encoded, the unchanged argument is returned.
	 *
	 * @param encodedStr JavaScript escaped string.
	 * @return String unescaped string.
     */
	public static String unescapeJs(String encodedStr) {
		if (encodedStr == null) {
			return null;
		}
		if (encodedStr.startsWith("@javascript-escape-encoded@")) {
			// 27 is the prefix length. Each '%' must be followed by two hex digits, otherwise null
			// is returned.
			encodedStr = encodedStr.substring(27);
			StringBuffer unencodedBuff = new StringBuffer();
			for (int i=0; i<encodedStr.length(); i++) {
				char ch = encodedStr.charAt(i);
				if (ch == '%') {
					try {
						char decoded = (char)(Integer.parseInt(encodedStr.substring(i+1, i+3), 16));
						unencodedBuff.append(decoded);
						i += 2;
					} catch (NumberFormatException nfe) {
						return null;
					}
				} else {
					unencodedBuff.append(ch);
				}
			}
			return unencodedBuff.toString();
		} else {
			return encodedStr;
		}
	}
}
