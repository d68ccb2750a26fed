package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D  extends MarvinModule implements CallbackIface
{
  /**
   * Collects molecule files for one debug page and writes a button that opens them in an MView
   * applet grid.
   */
  public static class MolAppletRecorder
  {
    myList mfilenames;
    myList sels;
    myList labels;
    int items = 0;
    String btnmsg = "";
    String popupmsg = "";

    /**
     * Null messages keep the "" defaults.
     */
    public MolAppletRecorder(String btnmsg, String popup)
    {
      mfilenames = new myList(50);
      sels = new myList(50);
      labels = new myList(50);

      if (btnmsg != null)
        this.btnmsg = btnmsg;

      if (popup != null)
        popupmsg = popup;
    }

    /**
     * Entries without a file name are dropped. Otherwise one value goes to each of the three
     * lists, so they stay parallel and items equals their length. A null selection or label is
     * stored as "".
     */
    public void add(String filename, String sel, String label)
    {
      if (filename != null) {
        mfilenames.add(filename);
        if (sel != null)
          sels.add(sel);
        else
          sels.add("");

        if (label != null)
          labels.add(label);
        else
          labels.add("");

        items++;
      }
    }

    /**
     * Lays out at most 3 columns, rows rounded up, and at most 2 rows visible. For 7 items: r=3,
     * vr=2, c=3, giving a 950x720 window and a 922x642 applet. With no items, c, r and vr are all
     * 0.
     */
    public void placeButtonApplet(debugPrintout debugout)
    {
      int c = 3;
      int r;
      // Ceiling of items/3.
      if (items % c == 0)
        r = items / c;
      else
        r = items / c + 1;

      int vr = 2;
      if (r < vr)
        vr = r;

      if (items < c)
        c = items;

      //-----------------------------------------------------------
      // button to view the applet
      //-----------------------------------------------------------
      String id = getNewStringID();
      String jsname = "NewWindow_" + id;

      debugout.print("<script type=\"text/javascript\">\n");
      debugout.print("<!--\n");
      debugout.print("function " + jsname + "( ){\n");
      debugout.print("    MyExample=window.open(\"" + id + ".html" + "\",\"xname\",\"" +
          "directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes," +
          "width=" + (300*c+50) + ",height=" + (300*vr+120) + "\");\n");
      debugout.print("}\n");
      debugout.print("// -->\n");
      debugout.print("</script>\n");

      debugout.print("<FORM>");
      debugout.print("<input type=\"button\" value=\"" + btnmsg + "\" OnClick=\""+jsname + "()\")\">");
      debugout.print("</FORM>");
      //-----------------------------------------------------------

      debugPrintHTML debugouth = new debugPrintHTML("DEBUG/" + id + ".html");

      debugouth.print("<CENTER>"+popupmsg+"</CENTER><BR>");

      debugouth.print("<CENTER><applet CODEBASE=\"../../../..\"" +
          " ARCHIVE=\"marvin.jar\" " +
          "CODE=\"MView\" WIDTH=" + (300*c+22) + " HEIGHT=" + (300*vr+42) + ">\n");

      debugouth.print("<param NAME=\"rows\" VALUE=\"" + r + "\">\n");
      debugouth.print("<param NAME=\"border\" VALUE=\"1\">\n");
      debugouth.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
      debugouth.print("<param NAME=\"cols\" VALUE=\"" + c + "\">\n");
      debugouth.print("<param NAME=\"visibleRows\" VALUE=\"" + vr + "\">\n");
      debugouth.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
      debugouth.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
      debugouth.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
      // custom layout
      debugouth.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
      debugouth.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");

      // Cell i takes the i-th file, label and selection from the parallel lists.
      for(int i=0;i<items;i++) {
        String rname = id + "_conf" + i + ".mol";
        String lab = (String)labels.get(i);
        debugouth.print("<param NAME=\"cell"+i+"\" VALUE=\"|"+(String)mfilenames.get(i)+"|"+lab+"\">\n");
        String sel = (String)sels.get(i);
        if (sel != "")
          debugouth.print("<param NAME=\"selection"+i+"\" VALUE=\""+sel+"\">\n");
      }

      debugouth.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
      debugouth.print("</applet></CENTER>\n");

      debugouth.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
      debugouth.close();

    }
  }

  //**********************************************************************
  public static class CleanParams
    implements Cloneable {

    int OPT_CP_FRAGMULTI_MAX = 50;
    int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 50;
    int OPT_CP_FRAGMULTI_RING = 50;
    int OPT_CP_FRAGMULTI_CHAIN = 20;
    boolean ACCEPT_STEREO_NOK = false;

    /**
     * All fields are primitives, so the copy shares no state with the original.
     */
    public Object clone() {
      try {
        return super.clone();
      }
      catch (Exception ce) {
        return null;
      }
    }

    public void printout(debugPrintout debugout)
    {
      debugout.printB("CleanParams:");
      debugout.println("FRAGMULTI CHAIN: " + OPT_CP_FRAGMULTI_CHAIN);
      debugout.println("FRAGMULTI RING: " + OPT_CP_FRAGMULTI_RING);
      debugout.println("FRAGMULTI RING before close: " + OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
      debugout.println("Accept stereo NOK: " + ACCEPT_STEREO_NOK);
    }
  }


}
