/*
 * Central color palette for the renderer: fixed RGBA arrays in two encodings, floats in 0 to 1 and
 * bytes in 0 to 127, plus lookup methods that pick one of them by atomic number, chain index,
 * residue type index or residue name. The lookup methods return the shared static arrays
 * themselves, so a caller that writes into a returned array changes that color for every later
 * caller; only the two brighter methods and toHexString build new values. Residue colors come in
 * two parallel tables indexed by the same type numbers the constructor stores in residueTypes, and
 * getResidueColor(String) repeats that name-to-color mapping without consulting the map.
 */
package beldetia.marvin.space;

import java.awt.Color;
import java.util.HashMap;

public class Colors {

  public static final int CPK_MODE = 1;
  public static final int CONSTANT_MODE = 2;
  public static final int RESIDUE_MODE = 3;
  public static final int CHAIN_MODE    = 4;

  /**
   * Indices into carbonColors and carbonColorsF, passed as carbonIndex to the two-argument CPK
   * lookups: 0 picks lightgray, 1 gray, 2 green, 3 cyan, so reordering either array changes what
   * these names select.
   */
  public static final int CARBON_LIGHT_GRAY = 0;
  public static final int CARBON_DARK_GRAY  = 1;
  public static final int CARBON_GREEN      = 2;
  public static final int CARBON_CYAN       = 3;

  /*
  Basic colors in byte format.
   */

    public static byte[]
            white = new byte[] {(byte)127, (byte)127, (byte)127, (byte)127},
            black = new byte[] {(byte)0, (byte)0, (byte)0, (byte)127},
            blue  = new byte[] {(byte)0, (byte)0, (byte)127, (byte)127},
            green = new byte[] {(byte)0, (byte)127, (byte)0, (byte)127},
            red   = new byte[] {(byte)127, (byte)0, (byte)0, (byte)127},
            yellow= new byte[] {(byte)127, (byte)127, (byte)0, (byte)127},
            lightyellow = new byte[] {(byte)127, (byte)127, (byte)100, (byte)127},
            orange= new byte[] {(byte)127, (byte)74, (byte)13, (byte)127},
            gray  = new byte[] {(byte)38, (byte)38, (byte)38, (byte)127},
            brown = new byte[] {(byte)102, (byte)38, (byte)38, (byte)127},
            pink  = new byte[] {(byte)127, (byte)38, (byte)102, (byte)127},
            
            silver=new byte[] {(byte)95, (byte)95, (byte)95, (byte)127},
            lightgray=new byte[] {(byte)89, (byte)89, (byte)89, (byte)127},
            pink2 = new byte[] {(byte)110, (byte)22, (byte)77, (byte)127},
            darkgreen = new byte[] {(byte)38, (byte)63, (byte)38, (byte)127},
            lightblue = new byte[] {(byte)63, (byte)97, (byte)114, (byte)127},
            iron = new byte[] {(byte)68, (byte)45, (byte)0, (byte)127},
            ochre = new byte[] {(byte)111, (byte)99, (byte)28, (byte)127},
            darkpurple = new byte[] {(byte)67, (byte)15, (byte)103, (byte)127},
            darkblue = new byte[] {(byte)13, (byte)26, (byte)83, (byte)127},
            mauve = new byte[] {(byte)80, (byte)62, (byte)89, (byte)127},
            cyan = new byte[] {(byte)0, (byte)109, (byte)109, (byte)127},
            greenishblue = new byte[] {(byte)38, (byte)63, (byte)79, (byte)127},
            metalish = new byte[] {(byte)74, (byte)76, (byte)77};

    /**
     * Float RGBA colors with each channel in 0 to 1; some entries such as pinkF, cyanF and silverF
     * hold only three values, which brighter(float[]) handles by giving alpha 1f.
     */
    public static float[]
            whiteF  = new float[] {1f, 1f, 1f, 1f},
            blackF  = new float[] {0f, 0f, 0f, 1f},
            blueF   = new float[] {0f, 0f, 1f, 1f},
            greenF  = new float[] {0f, 1f, 0f, 1f},
            redF    = new float[] {1f, 0f, 0f, 1f},
            yellowF = new float[] {1f, 1f, 0f, 1f},
            orangeF = new float[] {1f, 0.58f, 0.1f, 1f},
            lightorange = new float[] {1f, 0.9f, 0f, 1f},
            grayF   = new float[] {0.3f, 0.3f, 0.3f, 1f},
            brownF  = new float[] {0.8f, 0.3f, 0.3f, 1f},
            pinkF   = new float[] {1f, 0.3f, 0.8f},

            pink2F   = new float[] {0.867f, 0.176f, 0.604f},
            cyanF    = new float[] {0.000f, 0.86f, 0.86f},
            darkgreenF = new float[] {0.300f, 0.500f, 0.300f, 1f},
            lightblueF = new float[] {0.561f, 0.620f, 0.733f, 1f},
            lightgrayF = new float[] {0.7f, 0.7f, 0.7f, 1f},
            silverF = new float[] {0.75f, 0.75f, 0.75f},
            ironF = new float[] {0.533f, 0.350f, 0.000f, 1f},
            ochreF = new float[] {0.874f, 0.78f, 0.22f},
            darkpurpleF = new float[] {0.528f, 0.118f, 0.811f},
            darkblueF = new float[] {0.102f, 0.205f, 0.6535f},
            mauveF = new float[] {0.630f, 0.488f, 0.700f};

    /*
    Related fields to the residue colors -----------------------------------------------------------------------------
    */

  public static float[]
          resred          = new float[] {0.9f, 0.04f, 0.04f, 1f},
          resredbrown     = new float[] {0.45f, 0f, 0f, 1f},
          resyellow       = new float[] {0.9f, 0.9f, 0.3f, 1f},
          resdarkyellow   = new float[] {0.72f, 0.63f, 0.26f, 1f},
          resorange       = new float[] {1f, 0.58f, 0.1f, 1f},
          resdarkorange   = new float[] {0.72f, 0.55f, 0.04f, 1f},
          reslightblue    = new float[] {0.5f, 0.76f, 0.9f, 1f},
          resmidblue      = new float[] {0.16f, 0.57f, 0.79f, 1f},
          resdarkblue     = new float[] {0.1f, 0.06f, 0.55f, 1f},
          rescyan         = new float[] {0f, 0.86f, 0.86f},
          resdarkcyan     = new float[] {0f, 0.65f, 0.63f},
          respink         = new float[] {0.7f, 0.35f, 0.7f},
          respaleblue     = new float[] {0.5f, 0.5f, 0.82f, 1f},
          resflesh        = new float[] {0.86f, 0.58f, 0.51f, 1f},
          resgreen        = new float[] {0.06f, 0.51f, 0.2f, 1f},
          reslightgreen   = new float[] {0.35f, 0.77f, 0.47f, 1f},
          resgraygreen    = new float[] {0.25f, 0.44f, 0.22f, 1f},
          adenosine       = new float[] {0.67f, 0.840f, 0.957f},
          cytosine        = new float[] {0.240f, 0.588f, 0.835f},
          guanosine       = new float[] {0.035f, 0.302f, 0.486f},
          thymidine       = new float[] {0.455f, 0.427f, 0.550f},
          uridine         = new float[] {0.086f, 0.478f, 0.663f};

  /**
   * Byte counterparts of the residue float colors on the 0 to 127 scale with alpha 127, each
   * channel roughly the float value times 127, e.g. resred's 0.9 becomes 114; each sits at the
   * same position in residueColorsB as its float twin does in residueColors.
   */
  public static byte[]
          resredB          = new byte[] {(byte)114, (byte)5, (byte)5, (byte)127},
          resredbrownB     = new byte[] {(byte)57, (byte)0, (byte)0, (byte)127},
          resyellowB       = new byte[] {(byte)114, (byte)114, (byte)38, (byte)127},
          resdarkyellowB   = new byte[] {(byte)91, (byte)80, (byte)33, (byte)127},
          resorangeB       = new byte[] {(byte)127, (byte)74, (byte)13, (byte)127},
          resdarkorangeB   = new byte[] {(byte)91, (byte)70, (byte)5, (byte)127},
          reslightblueB    = new byte[] {(byte)63, (byte)97, (byte)114, (byte)127},
          resmidblueB      = new byte[] {(byte)20, (byte)72, (byte)100, (byte)127},
          resdarkblueB     = new byte[] {(byte)13, (byte)7, (byte)70, (byte)127},
          rescyanB         = new byte[] {(byte)0, (byte)109, (byte)109, (byte)127},
          resdarkcyanB     = new byte[] {(byte)0, (byte)83, (byte)80, (byte)127},
          respinkB         = new byte[] {(byte)89, (byte)44, (byte)89, (byte)127},
          respaleblueB     = new byte[] {(byte)63, (byte)63, (byte)104, (byte)127},
          resfleshB        = new byte[] {(byte)109, (byte)74, (byte)65, (byte)127},
          resgreenB        = new byte[] {(byte)8, (byte)65, (byte)25, (byte)127},
          reslightgreenB   = new byte[] {(byte)44, (byte)98, (byte)60, (byte)127},
          resgraygreenB    = new byte[] {(byte)32, (byte)56, (byte)28, (byte)127},
          adenosineB       = new byte[] {(byte)85, (byte)107, (byte)122, (byte)127},
          cytosineB        = new byte[] {(byte)30, (byte)75, (byte)106, (byte)127},
          guanosineB       = new byte[] {(byte)4, (byte)38, (byte)62, (byte)127},
          thymidineB       = new byte[] {(byte)58, (byte)54, (byte)70, (byte)127},
          uridineB         = new byte[] {(byte)11, (byte)61, (byte)84, (byte)127};

    /**
     * Byte fallback returned by getResidueByteColor for type indices outside 0 to 27; it is also
     * the last entry, index 28, of residueColorsB.
     */
    public static byte[]
            unknownB = new byte[] {(byte)1, (byte)40, (byte)63, (byte)127};

  /**
   * unknown is the float fallback for residues; the other four are the material colors handed out
   * by the getOpenGLDefault methods as shared arrays, not copies.
   */
  public static float[]
        unknown = new float[] {0.008f, 0.314f, 0.494f},
        ambient = new float[] {0.2f, 0.2f, 0.2f, 1f},
        diffuse = new float[] {0.8f, 0.8f, 0.8f, 1f},
        specular = new float[] {0f, 0f, 0f, 1f},
        emission = new float[] {0f, 0f, 0f, 1f};

  /**
   * Both arrays follow the CARBON_* index order; an index outside 0 to 3 makes the two-argument
   * CPK lookups throw ArrayIndexOutOfBoundsException for carbon.
   */
  public static final float[][] carbonColorsF = new float[][] {lightgrayF, grayF, greenF, cyanF};
  public static final byte[][] carbonColors = new byte[][] {lightgray, gray, green, cyan};

  /**
   * Indexed by the residue type numbers stored in residueTypes: 0 to 21 for the three-letter
   * amino-acid codes in constructor order, 22 to 27 for nucleotides, 28 for UNK. Entries 3 and 4
   * (ASP, ASX) both hold resred, and 7 and 8 (GLU, GLX) both hold resredbrown. It must keep 29
   * entries in the same order as residueColorsB.
   */
  public static float[][] residueColors = {
    grayF,
    resmidblue,
    rescyan,
    resred,
    resred,
    resyellow,
    resdarkcyan,
    resredbrown,
    resredbrown,
    lightgrayF,
    respaleblue,
    resgraygreen,
    reslightgreen,
    reslightblue,
    resdarkyellow,
    resdarkblue,
    resflesh,
    resorange,
    resdarkorange,
    respink,
    resgreen,
    whiteF,
    adenosine, cytosine, guanosine, thymidine, blueF, uridine,
    unknown};

  /**
   * Byte twin of residueColors, position for position; adding or moving a residue means editing
   * both arrays and the constructor's indices together.
   */
  public static byte[][] residueColorsB = {
          gray,
          resmidblueB,
          rescyanB,
          resredB,
          resredB,
          resyellowB,
          resdarkcyanB,
          resredbrownB,
          resredbrownB,
          lightgray,
          respaleblueB,
          resgraygreenB,
          reslightgreenB,
          reslightblueB,
          resdarkyellowB,
          resdarkblueB,
          resfleshB,
          resorangeB,
          resdarkorangeB,
          respinkB,
          resgreenB,
          white,
          adenosineB, cytosineB, guanosineB, thymidineB, blue, uridineB,
          unknownB};

    /**
     * Maps residue names to their index in residueColors; filled by the constructor.
     */
    public static HashMap residueTypes = new HashMap();

  /**
   * Fills the shared static residueTypes map, so the map stays empty until some Colors instance is
   * created; later constructions put the same keys again with equal values. Keys are
   * case-sensitive, unlike getResidueColor(String), and each charged nucleotide name with a
   * leading plus maps to the same index as its neutral form, e.g. both C and +C give 23, which
   * getResidueColor(int) turns into cytosine.
   */
  public Colors() {
      residueTypes.put("ALA", new Integer(0));
      residueTypes.put("ARG", new Integer(1));
      residueTypes.put("ASN", new Integer(2));
      residueTypes.put("ASP", new Integer(3));
      residueTypes.put("ASX", new Integer(4));
      residueTypes.put("CYS", new Integer(5));
      residueTypes.put("GLN", new Integer(6));
      residueTypes.put("GLU", new Integer(7));
      residueTypes.put("GLX", new Integer(8));
      residueTypes.put("GLY", new Integer(9));
      residueTypes.put("HIS", new Integer(10));
      residueTypes.put("ILE", new Integer(11));
      residueTypes.put("LEU", new Integer(12));
      residueTypes.put("LYS", new Integer(13));
      residueTypes.put("MET", new Integer(14));
      residueTypes.put("PHE", new Integer(15));
      residueTypes.put("PRO", new Integer(16));
      residueTypes.put("SER", new Integer(17));
      residueTypes.put("THR", new Integer(18));
      residueTypes.put("TRP", new Integer(19));
      residueTypes.put("TYR", new Integer(20));
      residueTypes.put("VAL", new Integer(21));
      //nucleic acids, both charged and neutral nucleotides are defined
      residueTypes.put("A", new Integer(22));
      residueTypes.put("+A", new Integer(22));
      residueTypes.put("C", new Integer(23));
      residueTypes.put("+C", new Integer(23));
      residueTypes.put("G", new Integer(24));
      residueTypes.put("+G", new Integer(24));
      residueTypes.put("T", new Integer(25));
      residueTypes.put("+T", new Integer(25));
      residueTypes.put("I", new Integer(26));
      residueTypes.put("+I", new Integer(26));
      residueTypes.put("U", new Integer(27));
      residueTypes.put("+U", new Integer(27));
      // UNK takes index 28, the last entry, holding unknown and unknownB; the index lookups return
      // those same arrays through their out-of-range fallback instead of reading the table.
      residueTypes.put("UNK", new Integer(28));
  }

    /**
     * Builds a lowercase #rrggbb string, padding any channel below 16 with a leading zero so each
     * takes exactly two digits; e.g. red 10, green 200, blue 255 gives #0ac8ff. Alpha is dropped.
     */
    public static String toHexString(Color c) {
        String R = "#";
        if (c.getRed()<16) {R += "0";}
        R += Integer.toHexString(c.getRed());
        if (c.getGreen()<16) {R += "0";}
        R += Integer.toHexString(c.getGreen());
        if (c.getBlue()<16) {R += "0";}
        R += Integer.toHexString(c.getBlue());
        return R;
    }

    /**
     * Returns a new four-element array with 0.4 added to red, green and blue and each clamped at
     * 1, e.g. grayF {0.3, 0.3, 0.3, 1} becomes {0.7, 0.7, 0.7, 1} and brownF's 0.8 red becomes 1.
     * Alpha is copied when the input has four entries and set to 1f when it has three; an input
     * shorter than three throws ArrayIndexOutOfBoundsException.
     */
    public static float[] brighter(float[] color) {
      float[] rgba = new float[4];
      rgba[0] = color[0]+0.4f>1f? 1f: color[0]+0.4f;
      rgba[1] = color[1]+0.4f>1f? 1f: color[1]+0.4f;
      rgba[2] = color[2]+0.4f>1f? 1f: color[2]+0.4f;
      rgba[3] = color.length==4? color[3]: 1f;
      return rgba;
    }

    /**
     * Byte version of brighter: adds 50 per channel and clamps at 127, the scale's maximum. The
     * sum is an int before the comparison, so 100 yields 150, is seen as over the limit and
     * becomes 127 instead of wrapping to a negative byte; gray's 38 becomes 88. Three-entry inputs
     * such as metalish get alpha 127.
     */
    public static byte[] brighter(byte[] color) {
      byte[] rgba = new byte[4];
      rgba[0] = color[0]+50>127? 127: (byte)(color[0]+50);
      rgba[1] = color[1]+50>127? 127: (byte)(color[1]+50);
      rgba[2] = color[2]+50>127? 127: (byte)(color[2]+50);
      rgba[3] = color.length==4? color[3]: (byte)127;
      return rgba;
    }

  /**
   * These four getters hand out the shared ambient, diffuse, emission and specular arrays
   * themselves; writing into a result changes the default for every caller.
   */
  public static float[] getOpenGLDefaultAmbient() {
    return ambient;
  }

  public static float[] getOpenGLDefaultDiffuse() {
    return diffuse;
  }

  public static float[] getOpenGLDefaultEmission() {
    return emission;
  }

  public static float[] getOpenGLDefaultSpecular() {
    return specular;
  }

  /**
   * Shininess for the OpenGL defaults is a constant 0, unlike the 100 returned by
   * getDefaultShininess.
   */
  public static float getOpenGLDefaultShininess() {
    return 0f;
  }

  /**
   * Get the default "ambient" color.
   *
   * @return the ambient color
   * @nomarvinapi
   */
  public static float[] getDefaultAmbient() {
    // Returns the shared grayF array, not a copy.
    return Colors.grayF;
  }

  /**
   * Get the default "specular" color.
   *
   * @return the specular color
   * @nomarvinapi
   */
  public static float[] getDefaultSpecular() {
    return Colors.whiteF;
  }

  /**
   * Get the default "shininess" factor.
   *
   * @return the shininess factor
   * @nomarvinapi
   */
  public static float getDefaultShininess() {
    return 100f;
  }

  /**
   * Returns the CPK byte color for the given atomic element type
   * @param atomicElementType atomic element type (atomic number)
   * @return RGBA atomic color in byte format
   * @nomarvinapi
   */
  public static byte[] getCPKByteColor(int atomicElementType) {
    // Unlisted atomic numbers, including 0 and negatives, fall to the default and get pink2.
    // Carbon (6) here is always lightgray, the same array as carbonColors[CARBON_LIGHT_GRAY]; the
    // two-argument overload is the one that honors a carbon scheme.
    switch (atomicElementType) {
      case (1): // hydrogen --> white
        return white;

      case (6):
        return lightgray;

      case (7): //nitrogen --> blue
        return blue;

      case (8): // oxygen --> red
        return red;

      case (9): //fluorine --> light blue
        return lightblue;

      case (11):
        return ochre;

      case (12):
        return darkgreen;

      case (15): // phosphor  --> orange
        return orange;

      case (16): // --> yellow
        return yellow;

      case (17): // chlorine --> green
        return green;

      case (19):
        return darkpurple;

      case (20):
        return greenishblue;

      case (26):
        return iron;

      case (29):
        return darkblue;

      // The array returned for 30 has three entries, not four.
      case (30):
        return metalish;

      case (35): //bromine -->brown
        return brown;

      case (53):
        return mauve;

      default: //pink for other atomic elements
        return pink2;
    }
  }

  /**
   * Returns the CPK byte color for the given atomic element type and carbonIndex
   * @param atomicElementType atomic element type (atomic number)
   * @return RGBA atomic color in byte format
   * @nomarvinapi
   */
  public static byte[] getCPKByteColor(int atomicElementType, int carbonIndex) {
    // Only carbon consults carbonIndex; every other element ignores it and goes to the
    // one-argument lookup, so carbonIndex is not checked there. E.g. (6, CARBON_GREEN) returns
    // green, (8, CARBON_GREEN) returns red.
    if (atomicElementType == 6) {
      return carbonColors[carbonIndex];
    }
    return getCPKByteColor(atomicElementType);
  }

  /**
   * Returns the CPK float color for the given atomic element type
   * @param atomicElementType atomic element type (atomic number)
   * @return RGBA atomic color in float format
   * @nomarvinapi
   */
  public static float[] getCPKColor(int atomicElementType) {
    // Float mirror of getCPKByteColor with the same cases and a pink default; a few picks differ
    // from their byte counterparts, e.g. 20 and 30 both return grayF and 9 returns reslightblue.
    switch (atomicElementType) {
      case (1): // hydrogen --> white
        return whiteF;

      case (6):
        return lightgrayF;

      case (7): //nitrogen --> blue
        return blueF;

      case (8): // oxygen --> red
        return redF;

      case (9): //fluorine --> light blue
        return reslightblue;

      case (11):
        return ochreF;

      case (12):
        return darkgreenF;

      case (15): // phosphor  --> orange
        return orangeF;

      case (16): // --> yellow
        return yellowF;

      case (17): // chlorine --> green
        return greenF;

      case (19):
        return darkpurpleF;

      case (20):
        return grayF;

      case (26):
        return ironF;

      case (29):
        return darkblueF;

      case (30):
        return grayF;

      case (35): //bromine -->brown
        return brownF;

      case (53):
        return mauveF;

      default: //pink for other atomic elements
        return pink2F;
    }
  }

  /**
   * Returns the CPK float color for the given atomic element type and carbonIndex
   * @param atomicElementType atomic element type (atomic number)
   * @return RGBA atomic color in float format
   * @nomarvinapi
   */
  public static float[] getCPKColor(int atomicElementType, int carbonIndex) {
    // Same rule as the byte overload: carbonIndex selects from carbonColorsF only when
    // atomicElementType is 6.
    if (atomicElementType == 6) {
      return carbonColorsF[carbonIndex];
    }
    return getCPKColor(atomicElementType);
  }

  /**
   * Returns a constant byte color for the given chain index
   * @param chainIndex chain index
   * @return RGBA chain color in byte format
   */
  public static byte[] getChainColor(int chainIndex) {
    // Explicit colors for chain indices 0 to 20; any other index, negative ones included, gets
    // pink. Indices 4 and 11 both return mauve, so those two chains look alike.
    switch (chainIndex) {

      case (0):
        return white;

      case (1):
        return orange;

      case (2):
        return green;

      case (3):
        return lightblue;

      case (4):
        return mauve;

      case (5):
        return brown;

      case (6):
        return darkblue;

      case (7):
        return yellow;

      case (8):
        return gray;

      case (9):
        return ochre;

      case (10):
        return greenishblue;

      case (11):
        return mauve;

      case (12):
        return resredB;

      case (13):
        return darkpurple;

      case (14):
        return lightgray;

      case (15):
        return darkgreen;

      case (16):
        return resfleshB;

      case (17):
        return blue;

      case (18):
        return resgraygreenB;

      case (19):
        return resredbrownB;

      case (20):
        return resdarkorangeB;

      default: //pink for other chains
        return pink;
    }
  }
  /**
   * Returns the residue color defined in the residueColors by its type index.
   * @nomarvinapi
   */
  public static float[] getResidueColor(int residueType) {
    // The bounds check keeps any type outside 0 to 27 from indexing the table; such types, UNK's
    // 28 and -1 included, get unknown. E.g. 5 gives resyellow, 40 gives unknown.
    return (residueType>=0 && residueType<=27)? residueColors[residueType]: unknown;
  }

  /**
   * Returns the residue byte color defined in the residueColorsB by its type index.
   * @nomarvinapi
   */
  public static byte[] getResidueByteColor(int residueType) {
    // Same bounds as getResidueColor(int), over residueColorsB with unknownB as the fallback.
    return (residueType>=0 && residueType<=27)? residueColorsB[residueType]: unknownB;
  }

  /**
   * Returns residue color by its name.
   * @nomarvinapi
   */
  public static float[] getResidueColor(String residueName) {

    // Compares case-insensitively, so ala and Ala match ALA, and returns the same array
    // residueColors holds at the index the constructor gives that name; a null name throws
    // NullPointerException on this first test. Tests run in order until one matches, so later
    // names cost more comparisons.
    if (residueName.equalsIgnoreCase("A")) //ADENOSINE
      return adenosine;
    if (residueName.equalsIgnoreCase("+A")) //ADENOSINE
      return adenosine;

    if (residueName.equalsIgnoreCase("C")) //CYTOSINE
      return cytosine;
    if (residueName.equalsIgnoreCase("+C")) //CYTOSINE
      return cytosine;

    if (residueName.equalsIgnoreCase("G")) //GUANOSINE
      return guanosine;
    if (residueName.equalsIgnoreCase("+G")) //GUANOSINE
      return guanosine;

    if (residueName.equalsIgnoreCase("T")) //THYMIDINE
      return thymidine;
    if (residueName.equalsIgnoreCase("+T")) //THYMIDINE
      return thymidine;

    if (residueName.equalsIgnoreCase("I")) //INOSINE
      return blueF;
    if (residueName.equalsIgnoreCase("+I")) //INOSINE
      return blueF;

    if (residueName.equalsIgnoreCase("U")) //URIDINE
      return uridine;
    if (residueName.equalsIgnoreCase("+U")) //URIDINE
      return uridine;

    if (residueName.equalsIgnoreCase("ALA")) //ALANINE
      return grayF;

    if (residueName.equalsIgnoreCase("ARG")) //ARGININE
      return resmidblue;

    if (residueName.equalsIgnoreCase("ASN")) //ASPARAGINE
      return rescyan;

    if (residueName.equalsIgnoreCase("ASP")) //ASPARTIC ACID
      return resred;

    if (residueName.equalsIgnoreCase("ASX")) //ASPARTIC ACID OR ASPARAGINE
      return resred;

    if (residueName.equalsIgnoreCase("CYS")) //CYSTEINE
      return resyellow;

    if (residueName.equalsIgnoreCase("GLN")) //GLUTAMINE
      return resdarkcyan;

    if (residueName.equalsIgnoreCase("GLU")) //GLUTAMIC ACID
      return resredbrown;

    if (residueName.equalsIgnoreCase("GLX")) //GLUTAMIC ACID OR GLUTAMINE
      return resredbrown;

    if (residueName.equalsIgnoreCase("GLY")) //GLYCINE
      return lightgrayF;

    if (residueName.equalsIgnoreCase("HIS")) //HISTIDINE
      return respaleblue;

    if (residueName.equalsIgnoreCase("ILE")) //ISOLEUCINE
      return resgraygreen;


    if (residueName.equalsIgnoreCase("LEU")) //LEUCINE
      return reslightgreen;

    if (residueName.equalsIgnoreCase("LYS")) //LYSINE
      return reslightblue;

    if (residueName.equalsIgnoreCase("MET")) //METHIONINE
      return resdarkyellow;

    if (residueName.equalsIgnoreCase("PHE")) //PHENYLALANINE
      return resdarkblue;

    if (residueName.equalsIgnoreCase("PRO")) //PROLINE
      return resflesh;

    if (residueName.equalsIgnoreCase("SER")) //SERINE
      return resorange;

    if (residueName.equalsIgnoreCase("THR")) //THREONINE
      return resdarkorange;

    if (residueName.equalsIgnoreCase("TRP")) //TRYPTOPHAN
      return respink;

    if (residueName.equalsIgnoreCase("TYR")) //TYROSINE
      return resgreen;

    if (residueName.equalsIgnoreCase("VAL")) //VALINE
      return whiteF;

    // Any name that matched nothing, other than UNK in any case, is printed to standard output
    // before the fallback; UNK falls back silently. Both return the shared unknown array.
    if (!residueName.equalsIgnoreCase("UNK")) //UNKNOWN
      System.out.println("no color for residue: "+residueName);
    //otherwise unknown colour blue
    return unknown;
  }

}
