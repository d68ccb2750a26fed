package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;

/**
 * Nested debug-output helpers: an HTML writer and a hierarchical debug
 * printout with table and matrix printing.
 */
public class Clean3D extends MarvinModule implements CallbackIface {

	/**
	 * -----------------------------------------------------------
	 * Debug output
	 * -----------------------------------------------------------
	 */

	// Debugging
	int debugLevel;
	String debugTab;

	/**
	 * If the file cannot be opened, this writes to standard error instead, so outS is never null.
	 */
	public static class debugPrintHTML {
		PrintWriter outS;
		int state = 0;

		public debugPrintHTML(String fName) {
			FileWriter outF;
			try {
				outF = new FileWriter(fName);
				outS = new PrintWriter(outF, true);
			} catch (Exception e) {
				outS = new PrintWriter(System.err);
				outS.println("ERROR! exception: " + e.getMessage());
			}
			outS.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD><BODY>");
			outS.flush();
			state = 1;
		}

		public void println(String str) {
			outS.print(str);
			outS.println("<BR>");
		}

		public void printHR() {
			outS.println("<HR>");
		}

		public void print(String str) {
			outS.print(str);
		}

		public void printLink(String file, String description) {
			outS.println("<A HREF=\"" + file + "\">" + description + "</A><BR>");
		}

		public void printLink(String file, String target, String description) {
			outS.println("<A HREF=\"" + file + "\" target =\"" + target + "\">" + description + "</A><BR>");
		}

		/**
		 * state drops to 0, so a second close does nothing.
		 */
		public void close() {
			if (state >= 1) {
				outS.println("</BODY></HTML>");
				outS.println("<!-- file generation closed -->");
				outS.flush();
				outS.close();
				state = 0;
			}
		}
	}

	public static class debugPrintout {
		int myLevel;

		int debugLevel;

		public String fPrefix;

		debugPrintHTML out;

		boolean echo = false;

		String debugTab = "";

		String open_invocation_stacktrace = "N/A";

		int nextChildNo;

		debugPrintout child = null;

		boolean wasChild = false;

		int currentLevel = 0;

		private int backCheckLevel = 0;

		private int reportedErrors = 0;

		private String firstErrorMessage;

		private String childName;

		private String childURL;

		private String childTarget;

		boolean willPrint = false;

		/**
		 * The message is printed before the level changes. Setting debugLevel to currentLevel
		 * makes every debugLevel > currentLevel test fail and silences output. The returned old
		 * level is what startDebug takes to resume.
		 */
		public int stopDebug() {
			println("Debug Stopped at level " + currentLevel);
			willPrint = false;
			int dL = debugLevel;
			debugLevel = currentLevel;
			return dL;
		}

		public void startDebug(int dL) {
			debugLevel = dL;
			willPrint = (debugLevel > currentLevel);
			println("Debug restarted.");
		}

		public debugPrintout() {
			fPrefix = "debug";
		}

		public debugPrintout(String pfx) {
			fPrefix = pfx;
		}

		public int getCurrentLevel() {
			return currentLevel;
		}

		public void setCurrentLevel(int nL) {
			currentLevel = nL;
			willPrint = debugLevel > currentLevel;
		}

		public String getHTMLStackTrace() {
			return "STACK TRACE UNAVAILABLE.";
		}

		/**
		 * Reopening overwrites this prefix's earlier file. The DEBUG directory is relative to the
		 * working directory.
		 */
		public void init() {
                    if(out!=null) {
                        out.close();
                    }
			new File("DEBUG").mkdir();
			out = new debugPrintHTML("DEBUG" + File.separator + fPrefix
					+ ".html");
			currentLevel = 0;
			willPrint = debugLevel > currentLevel;
			out.println("LEVEL: " + myLevel);
			open_invocation_stacktrace = getHTMLStackTrace();
		}

		/**
		 * Writes the link to the just-closed child into this file. A red box with the error count
		 * and the first message is used when errors were reported under it. A non-null label
		 * replaces the link text.
		 */
		private void closeChild(String label) {
			willPrint = debugLevel > currentLevel;
			if (label != null) {
				childName = label;
			}
			if (child != null) {
				child.close();
				child = null;
				if (reportedErrors > 0) {
					out
							.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
					out.printLink(childURL, childTarget, childName);
					out.print("</TD></TR><TR><TD bgcolor=\"#ff6666\">");
					out.print("<B>" + reportedErrors
							+ " ERROR(s).<B> first:<BR>");
					out.print(firstErrorMessage);
					out.println("</TD></TR></TABLE>");
				} else {
					out.printLink(childURL, childTarget, childName);
				}
			}
		}

		public boolean getWillPrint() {
			return willPrint;
		}

		/**
		 * Each level opened while the depth is below debugLevel gets its own HTML file. The file
		 * name is built from this prefix and a running child number, e.g. "debug_0", then
		 * "debug_0_0" one level inside it. Deeper levels only move currentLevel, and at exactly
		 * debugLevel the label is underlined in this file instead.
		 */
		public void incLevel(String label) {
			currentLevel++;
			willPrint = debugLevel > currentLevel;
			if (debugLevel > currentLevel) {
				if (child != null) {
					child.incLevel(label);
				} else {
					String childPrefix = fPrefix + "_" + nextChildNo;
					childName = label;
					// The link opens the child's frame page in the pane named "frame"+(myLevel+1),
					// which close() creates as the right-hand column.
					childURL = childPrefix + "_frame.html";
					childTarget = (("frame" + (myLevel + 1)));

					// The error count restarts for every new child, so closeChild reports only
					// errors raised while that child was open.
					reportedErrors = 0;
					if (echo) {
						System.err.println(debugTab + label);
					}
					child = new debugPrintout(childPrefix);
					child.setEcho(echo);
					child.setDebugTab(debugTab + "  ");
					child.setMyLevel(myLevel + 1);
					child.init();
					child.println("<CENTER><B>" + label + "</CENTER></B>");
					child.setDebugLevel(debugLevel);
					child.setCurrentLevel(0);
					nextChildNo++;
					wasChild = true;
				}
			}
			if ((debugLevel == currentLevel) && (out != null)) {
				out.println("<U>" + label + "</U>");
			}
		}

		public boolean decLevel() {
			return decLevel(null);
		}

		/**
		 * Returns true only when the deepest open child has closed itself; its parent then closes
		 * it and writes the link. The top level (myLevel 0) refuses to close and logs an error
		 * instead. currentLevel never drops below zero.
		 */
		public boolean decLevel(String override_label) {
			willPrint = debugLevel > currentLevel;
			if (debugLevel > currentLevel) {
				if (child != null) {
					if (child.decLevel(override_label)) {
						closeChild(override_label);
					}
				} else {
					if (myLevel != 0) {
						if (override_label != null) {
							println("<B>Overriden label: " + override_label
									+ "</B>");
						}
						println("<BR>\n<BR>\n<HR>\nLEVEL OPEN INVOCATION:");
						println(open_invocation_stacktrace);
						println("LEVEL CLOSE INVOCATION:");
						println(getHTMLStackTrace());
						close();
						return true;
					} else {
						println("ERROR! Tried to close top level!");
						println(getHTMLStackTrace());
					}
				}
			}
			if (currentLevel > 0) {
				currentLevel--;
			}
			return false;
		}

		/**
		 * Besides closing the body file, this writes prefix_frame.html. It is a two-column
		 * frameset when this level ever had a child, so that child links open on the right;
		 * otherwise it holds a single frame.
		 */
		public void close() {
			willPrint = debugLevel > currentLevel;
			if (child != null) {
				closeChild(null);
			}
			if (out != null) {
				out.close();
				PrintWriter outS;
				FileWriter outF;
				try {
					outF = new FileWriter("DEBUG" + File.separator + fPrefix
							+ "_frame.html");
					outS = new PrintWriter(outF, true);
				} catch (Exception e) {
					outS = new PrintWriter(System.err);
					outS.println("ERROR! exception: " + e.getMessage());
				}
				if (wasChild) {
					outS
							.println("<HTML><HEAD><TITLE>"
									+ "Automatically generated HTML document"
									+ "</TITLE></HEAD>");
					outS.println("<FRAMESET cols= \"200px, *\" >");

					outS.println("<FRAME src=\"" + fPrefix + ".html"
							+ "\" name=\"frameTop" + myLevel + "\" >");
					outS.println("<FRAME src=\"" + "" + "\" name=\"frame"
							+ (myLevel + 1) + "\" >");
					outS.println("</FRAMESET>");

					outS.println("<NOFRAMES>");
					outS.println("<P>This frameset document contains:");
					outS.println("</NOFRAMES>");
					outS.println("</FRAMESET>");
					outS.println("</HTML>");
				} else {
					outS
							.println("<HTML><HEAD><TITLE>"
									+ "Automatically generated HTML document"
									+ "</TITLE></HEAD>");
					outS.println("<FRAMESET cols= \"*\" >");

					outS.println("<FRAME src=\"" + fPrefix + ".html"
							+ "\" name=\"frameTop" + myLevel + "\" >");
					outS.println("</FRAMESET>");

					outS.println("<NOFRAMES>");
					outS.println("<P>This frameset document contains:");
					outS.println("</NOFRAMES>");
					outS.println("</FRAMESET>");
					outS.println("</HTML>");
				}
				outS.flush();
			}
		}

		/**
		 * Jumps straight to level nL. When nL equals this printer's own myLevel the open child is
		 * closed; otherwise the request is passed down.
		 */
		public void setLevel(int nL) {
			currentLevel = nL;
			willPrint = debugLevel > currentLevel;
			if (nL < debugLevel) {
				if (myLevel == nL) {
					if (child != null) {
						closeChild(null);
					}
				} else {
					if (child != null) {
						child.setLevel(nL);
					}
				}
			}
		}

		public void setMyLevel(int nL) {
			myLevel = nL;
		}

		public void setDebugTab(String str) {
			debugTab = str;
		}

		public void setDebugLevel(int dl) {
			debugLevel = dl;
			willPrint = debugLevel > currentLevel;
		}

		public int getDebugLevel() {
			return debugLevel;
		}

		public void setEcho(boolean e) {
			echo = e;
		}

		/**
		 * The error is written into the deepest open file. Each ancestor on the way counts it and
		 * keeps the first message for its link box.
		 */
		public void reportError(String str) {
			if (child == null) {
				if (out != null) {
					out
							.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
					out.print("<B>ERROR: "
							+ str + "</B>");
					out.println("</TD></TR></TABLE>");
				}
				if (echo) {
					System.err.println(debugTab + "ERROR: " + str);
				}
			} else {
				reportedErrors++;
				if (reportedErrors == 1) {
					firstErrorMessage = str;
				}
				child.reportError(str);
			}
		}

		public void printHR() {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if ((out != null) && willPrint) {
						out.printHR();
					}
					if (echo) {
						System.err
								.println(debugTab
										+ "-----------------------------------------------------------------------------------------");
					}
				} else {
					child.printHR();
				}
			}
		}

		/**
		 * Output always lands in the deepest open child. The stderr echo ignores willPrint and
		 * needs only debugLevel > currentLevel.
		 */
		public void println(String str) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if ((out != null) && (willPrint)) {
						out.println(str);
					}
					if (echo) {
						System.err.println(debugTab + str);
					}
				} else {
					child.println(str);
				}
			}
		}

		public void startPrint() {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if (echo) {
						System.err.print(debugTab);
					}
				} else {
					child.startPrint();
				}
			}
		}

		public void startPrint(String str) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if (echo) {
						System.err.print(debugTab);
					}
				} else {
					child.startPrint();
				}
			}
			print(str);
		}

		public void print(String str) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if ((out != null) && (willPrint)) {
						out.print(str);
					}
					if (echo) {
						System.err.print(str);
					}
				} else {
					child.print(str);
				}
			}
		}

		public void printBC(String str) {
			print("<CENTER><B>" + str + "</B></CENTER>\n");
		}

		public void printB(String str) {
			print("<B>" + str + "</B><BR>\n");
		}

		public void Tstart() {
			print("<TABLE border=1>");
		}

		public void Tstop() {
			print("</TABLE>");
		}

		public void Trow() {
			print("<TR>");
		}

		/**
		 * A span of 0 leaves that attribute out.
		 */
		public void Tprint(int rowSpan, int colSpan, boolean bold,
				boolean center, String str) {
			print("<TD");
			if (rowSpan != 0) {
				print(" rowspan=" + rowSpan);
			}
			if (colSpan != 0) {
				print(" colspan=" + colSpan);
			}
			print(">");
			if (bold)
				print("<b>");
			if (center)
				print("<center>");
			print(str);
			if (center)
				print("</center>");
			if (bold)
				print("</b>");
			print("</TD>");
		}

		public void Tprint(int colSpan, String str) {
			Tprint(0, colSpan, false, false, str);
		}

		public void Tprint(String str) {
			Tprint(0, 0, false, false, str);
		}

		public void TprintB(String str) {
			Tprint(0, 0, true, false, str);
		}

		public void TprintC(String str) {
			Tprint(0, 0, false, true, str);
		}

		public void TprintC(int colSpan, String str) {
			Tprint(0, colSpan, false, true, str);
		}

		public void TprintBC(String str) {
			Tprint(0, 0, true, true, str);
		}

		public void TprintBC(int colSpan, String str) {
			Tprint(0, colSpan, true, true, str);
		}

		public void TprintBC(int rowSpan, int colSpan, String str) {
			Tprint(rowSpan, colSpan, true, true, str);
		}

		public void println() {
			if (debugLevel > currentLevel) {
				if (child == null) {
					if ((out != null) && (willPrint)) {
						out.println("");
					}
					if (echo) {
						System.err.println();
					}
				} else {
					child.println();
				}
			}
		}

		public static String formatNumber(double value) {
			return formatNumber(7, 3, value);
		}

		/**
		 * Formats into a fixed width of len characters when the value fits: one sign slot plus
		 * len-1 pattern digits. With len 7 and decimals 3 the pattern is "00.000", so 1.5 becomes
		 * "  1.500" and -1.5 becomes " -1.500".
		 */
		public static String formatNumber(int len, int decimals, double value) {
			String ret = "";
			if (Double.isNaN(value)) {
				return " NaN ";
			}
			if (value == Double.POSITIVE_INFINITY) {
				return "+INF";
			}
			if (value == Double.NEGATIVE_INFINITY) {
				return "-INF";
			}

			// The pattern has len-1 digit places because the first character is kept for the sign
			// or a space.
			int l = len - 1;
			if (len < 4) {
				l = 3;
			}

			char chars[] = new char[l];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = '0';
			}

			if (decimals < 0) {
				decimals = 0;
			}
			// Keeps at least one integer digit and the point inside the pattern; for example, len
			// 5 allows at most 2 decimals.
			if (decimals > (len - 3)) {
				decimals = len - 3;
			}
			if (decimals != 0) {
				chars[chars.length - decimals - 1] = '.';
			}

			DecimalFormat df = new DecimalFormat(String.valueOf(chars));

			ret = ((value < 0) ? "" : " ") + df.format(value);

			// replace leading zeros with spaces and move the minus sign next to the digits
			chars = ret.toCharArray();
			if (chars != null) {
				int i = 1;
				// Stops two short of the end and before a '.', so one digit always stays before
				// the decimal point: 0.5 prints as "  0.500", not "   .500".
				while (i < chars.length - 2) {
					if ((chars[i] == '0') && (chars[i + 1] != '.')) {
						chars[i++] = ' ';
					} else {
						break;
					}
				}

				i = 0;
				// DecimalFormat puts '-' first, so after the zeros are blanked it stands apart;
				// this moves it right until it touches the first digit.
				while (i < chars.length - 1) {
					if ((chars[i] == '-') && (chars[i + 1] == ' ')) {
						chars[i] = ' ';
						i++;
						chars[i] = '-';
					} else {
						break;
					}
				}
				ret = String.valueOf(chars);
			}
			return ret;
		}

		/**
		 * Rows may differ in length; the cols attribute uses the widest one.
		 */
		public void printMatrix(double[][] x) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					int n = x.length;
					int maxcols = 0;
					for (int i = 0; i < n; i++) {
						if (maxcols < x[i].length)
							maxcols = x[i].length;
					}
					if (out != null) {
						out.println("<TABLE cols=" + maxcols + ">");
						for (int i = 0; i < n; i++) {
							out.print("  <TR>");
							for (int j = 0; j < x[i].length; j++) {
								out.print("<TD align=\"right\">"
										+ formatNumber(x[i][j]) + "</TD>");
							}
							out.print("</TR>\n");
						}
						out.println("</TABLE>");
					}
					if (echo) {
						for (int i = 0; i < n; i++) {
							System.err.print(debugTab);
							for (int j = 0; j < x[i].length; j++) {
								System.err.print(formatNumber(x[i][j]) + " ");
							}
							System.err.println();
						}
					}
				} else {
					child.printMatrix(x);
				}
			}
		}

		public void printMatrix(int[][] x) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					int n = x.length;
					int maxcols = 0;
					for (int i = 0; i < n; i++) {
						if (maxcols < x[i].length)
							maxcols = x[i].length;
					}
					if (out != null) {
						out.println("<TABLE cols=" + maxcols + ">");
						for (int i = 0; i < n; i++) {
							out.print("  <TR>");
							for (int j = 0; j < x[i].length; j++) {
								out.print("<TD align=\"right\">" + x[i][j]
										+ "</TD>");
							}
							out.print("</TR>\n");
						}
						out.println("</TABLE>");
					}
					if (echo) {
						for (int i = 0; i < n; i++) {
							System.err.print(debugTab);
							for (int j = 0; j < x[i].length; j++) {
								System.err.print(x[i][j] + " ");
							}
							System.err.println();
						}
					}
				} else {
					child.printMatrix(x);
				}
			}
		}

		public void printVector(int[] x) {
			if (debugLevel > currentLevel) {
				if (x == null) {
					println("NULL");
					return;
				}
				// Wraps the vector as a one-row matrix.
				int[][] t = new int[1][0];
				t[0] = x;
				printMatrix(t);
			}
		}

		public void printVector(double[] x) {
			if (debugLevel > currentLevel) {
				double[][] t = new double[1][0];
				t[0] = x;
				printMatrix(t);
			}
		}

		public void printCoord(double[][] x, double[] t) {
			if (debugLevel > currentLevel) {
				// Row 0 is t, row 1 stays an empty array and prints as a blank separator row, and
				// the rows of x follow from row 2.
				double[][] t2 = new double[x.length + 2][0];
				t2[0] = t;
				for (int i = 0; i < x.length; i++) {
					t2[i + 2] = x[i];
				}
				printMatrix(t2);
			}
		}

		/**
		 * Rows are printed in the sequence given by order and labelled with their index; rows
		 * whose free entry is -1 are skipped. Only the first min(x.length, order.length,
		 * free.length) entries of order are used. The extra column holds the labels.
		 */
		public void printCoordEnchanced(double[][] x, double[] t, int[] order,
				int[] free) {
			if (debugLevel > currentLevel) {
				if (child == null) {
					int n = x.length;
					if (n > order.length)
						n = order.length;
					if (n > free.length)
						n = free.length;
					int maxcols = 0;
					if (t.length > maxcols)
						maxcols = t.length;
					for (int i = 0; i < n; i++) {
						if (maxcols < x[i].length)
							maxcols = x[i].length;
					}
					if (out != null) {
						out.print("<TABLE cols=" + (maxcols + 1) + ">");
						out.print("  <TR><TD></TD>");
						for (int j = 0; j < t.length; j++) {
							out.print("<TD align=\"right\">"
									+ formatNumber(t[j]) + "</TD>");
						}
						out.print("</TR>\n");
						out.print("  <TR><TD colspan=" + (maxcols + 1)
								+ ">&nbsp;</TD></TR>\n");
						for (int i = 0; i < n; i++) {
							if (free[order[i]] == -1)
								continue;
							out.print("  <TR>");
							out.print("<TD align=\"right\">" + order[i]
									+ ":</TD>");
							for (int j = 0; j < x[order[i]].length; j++) {
								out.print("<TD align=\"right\">"
										+ formatNumber(x[order[i]][j])
										+ "</TD>");
							}
							out.print("</TR>\n");
						}
						out.println("</TABLE>");
					}
					if (echo) {
						for (int j = 0; j < t.length; j++) {
							System.err.print(formatNumber(t[j]) + " ");
						}
						System.err.println();
						System.err.println();
						for (int i = 0; i < n; i++) {
							if (free[order[i]] == -1)
								continue;
							System.err.print(debugTab + order[i] + ": ");
							for (int j = 0; j < x[order[i]].length; j++) {
								System.err.print(formatNumber(x[order[i]][j])
										+ " ");
							}
							System.err.println();
						}
					}
				} else {
					child.printCoordEnchanced(x, t, order, free);
				}
			}
		}

		public void setBackCheckLevel(int chlevel) {
			backCheckLevel = chlevel;
		}

		public int getBackCheckLevel() {
			return backCheckLevel;
		}

		/**
		 * True when chlevel is at most backCheckLevel, which starts at 0.
		 */
		public boolean doCheck(int chlevel) {
			return (chlevel <= backCheckLevel);
		}
	}

}
