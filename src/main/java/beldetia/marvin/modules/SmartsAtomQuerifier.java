package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;

/**
 * Checks and normalises the SMARTS expression of a bracket atom that is kept as a query string
 * (MolAtom.setQuerystr).
 * <p>
 * Callback with the SMARTS string (with or without its brackets) as the action and the atom as
 * the argument: returns the bracketed expression, or an IllegalArgumentException describing the
 * first error. Callback "setMarvinCompMode" with a Boolean sets how a hydrogen is read. In the
 * default compatible mode an "H" without a count that begins the expression or one of its
 * ',' alternatives (after any '!') is the hydrogen atom and is written as "#1"; in Daylight
 * compatible mode (false) it stays as written, an H count.
 * <p>
 * Primitives: *, a, A, #n, element symbols (aromatic ones in lower case), D, H, h, R, r, v, X, x
 * with optional counts, charges, chirality, an isotope number first, recursive $(...); operators
 * !, &amp;, ',' and ';'; an atom map :n at the end.
 */
public class SmartsAtomQuerifier implements CallbackIface {

	/**
	 * Compatible mode unless setMarvinCompMode turns it off.
	 */
	private boolean compMode = true;

	/**
	 * The blanks around each word let startsWith match whole two-letter words only.
	 */
	private static final String AROMATIC2 = " se as te ";
	private static final String AROMATIC1 = "bcnops";
	/**
	 * Primitives taking an optional count; with no digits the bare letter is kept.
	 */
	private static final String COUNTED = "DHhRrvXx";

	/**
	 * Errors are returned, not thrown, so the caller has to test the result with instanceof.
	 */
	public Object callback(String action, Object data) {
		if ("setMarvinCompMode".equals(action)) {
			// data must be a Boolean; anything else throws here instead of being returned.
			compMode = ((Boolean)data).booleanValue();
			return null;
		}
		try {
			return normalize(action);
		} catch (IllegalArgumentException e) {
			return e;
		}
	}

	private String normalize(String smarts) {
		String s = smarts.trim();
		// Brackets are stripped only as a pair; a lone '[' stays and fails as an unknown
		// primitive.
		if (s.startsWith("[") && s.endsWith("]")) {
			s = s.substring(1, s.length() - 1);
		}
		StringBuffer sb = new StringBuffer("[");
		int n = s.length();
		int pos = 0;
		boolean operand = false; // the last token was a primitive
		boolean alternativeStart = true; // at the start or after ','
		if (n == 0) {
			throw error(smarts, 0, "empty atom expression");
		}
		// An isotope is read only at the start. alternativeStart stays true, so "[2H]" becomes
		// "[2#1]".
		if (Character.isDigit(s.charAt(0))) { // isotope
			pos = digits(s, 0);
			sb.append(s, 0, pos);
		}
		while (pos < n) {
			char c = s.charAt(pos);
			int next;
			// '!' leaves operand and alternativeStart alone, so "!H" at an alternative start still
			// becomes "!#1".
			if (c == '!') {
				sb.append(c);
				pos++;
				continue;
			} else if (c == '&' || c == ',' || c == ';') {
				if (!operand) {
					throw error(smarts, pos, "operator without operand");
				}
				sb.append(c);
				pos++;
				operand = false;
				// Only ',' starts a new alternative for the hydrogen rule; after '&' or ';' an "H"
				// is a count.
				alternativeStart = c == ',';
				continue;
			} else if (c == ':') {
				next = digits(s, pos + 1);
				// The map must follow a primitive, have at least one digit and end the expression:
				// "C:12" passes, "C:" and ":1C" do not.
				if (!operand || next == pos + 1 || next != n) {
					throw error(smarts, pos, "atom map must be a number at the end");
				}
				sb.append(s, pos, next);
				pos = next;
				continue;
			} else if (c == '#') {
				next = digits(s, pos + 1);
				// "#0" is rejected. Too many digits make parseInt throw a NumberFormatException,
				// which is an IllegalArgumentException and so is returned as an error too.
				if (next == pos + 1 || Integer.parseInt(s.substring(pos + 1, next)) == 0) {
					throw error(smarts, pos, "atomic number expected after #");
				}
			} else if (c == '$') {
				next = recursive(smarts, s, pos);
			} else if (c == '+' || c == '-') {
				next = pos + 1;
				// "+2" is one charge and "+++" is one; "+-" gives two primitives.
				if (next < n && Character.isDigit(s.charAt(next))) {
					next = digits(s, next);
				} else {
					while (next < n && s.charAt(next) == c) {
						next++;
					}
				}
			} else if (c == '@') {
				next = chirality(s, pos);
			} else if (startsWith(s, pos, AROMATIC2)) {
				next = pos + 2;
			} else if (Character.isUpperCase(c) && pos + 1 < n
					&& Character.isLowerCase(s.charAt(pos + 1))
					&& isElement(s.substring(pos, pos + 2))) {
				next = pos + 2;
			} else if (c == 'H' && compMode && alternativeStart
					&& !(pos + 1 < n && Character.isDigit(s.charAt(pos + 1)))) {
				sb.append("#1");
				pos++;
				operand = true;
				alternativeStart = false;
				continue;
			} else if (c == '*' || c == 'a' || c == 'A') {
				next = pos + 1;
			} else if (COUNTED.indexOf(c) >= 0) {
				next = digits(s, pos + 1);
			} else if (Character.isUpperCase(c) && isElement(String.valueOf(c))
					|| AROMATIC1.indexOf(c) >= 0) {
				next = pos + 1;
			} else {
				throw error(smarts, pos, "unknown primitive '" + c + "'");
			}
			// Every primitive is copied as written; only the hydrogen rule rewrites anything.
			sb.append(s, pos, next);
			pos = next;
			operand = true;
			alternativeStart = false;
		}
		// Also catches a lone "!" and a bare isotope such as "13".
		if (!operand) {
			throw error(smarts, n, "expression ends with an operator");
		}
		return sb.append(']').toString();
	}

	/** Returns the end of the recursive SMARTS "$(...)" starting at pos. */
	private static int recursive(String smarts, String s, int pos) {
		if (pos + 1 >= s.length() || s.charAt(pos + 1) != '(') {
			throw error(smarts, pos, "'(' expected after $");
		}
		// Depth counts from the '(' at pos + 1, so inner parentheses nest. The contents are not
		// checked.
		int depth = 0;
		for (int i = pos + 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				// Only "$()" is rejected as empty.
				if (i == pos + 2) {
					throw error(smarts, pos, "empty recursive SMARTS");
				}
				return i + 1;
			}
		}
		throw error(smarts, pos, "unclosed recursive SMARTS");
	}

	/** Returns the end of a chirality primitive: @, @@, @TH1, ... with an optional '?'. */
	private static int chirality(String s, int pos) {
		int i = pos + 1;
		if (i < s.length() && s.charAt(i) == '@') {
			i++;
		} else if (startsWith(s, i, " TH AL SP TB OH ")) {
			i = digits(s, i + 2);
		}
		if (i < s.length() && s.charAt(i) == '?') {
			i++;
		}
		return i;
	}

	private static boolean isElement(String sym) {
		int atno = MolAtom.numOf(sym);
		// The symbol must come back unchanged from symbolOf, so a wrongly cased form is rejected.
		return atno >= 1 && atno < MolAtom.ELEMENT_COUNT && sym.equals(MolAtom.symbolOf(atno));
	}

	/** Tests whether one of the blank separated words of the list begins at pos. */
	private static boolean startsWith(String s, int pos, String list) {
		// The bound check comes first so substring cannot run past the end.
		return pos + 2 <= s.length() && list.indexOf(" " + s.substring(pos, pos + 2) + " ") >= 0;
	}

	private static int digits(String s, int pos) {
		while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
			pos++;
		}
		return pos;
	}

	private static IllegalArgumentException error(String smarts, int pos, String msg) {
		// The position is 1-based and counts in the trimmed expression without brackets, not in
		// the string passed in.
		return new IllegalArgumentException("Invalid SMARTS atom " + smarts + ": " + msg
				+ " at character " + (pos + 1) + " of the expression");
	}
}
