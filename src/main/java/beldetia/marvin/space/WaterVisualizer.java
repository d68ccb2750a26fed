/*
 * Renders a water component with JOGL as wire crosses, balls or spacefill spheres in one color,
 * and overdraws selected atoms in pink. The constructor caches the component's iterators and
 * counts and builds a padded bounding box. Drawing is lazy: the first draw call runs initDraw,
 * which allocates the per-atom arrays and display-list ids. After that, setters only raise
 * needRecreate flags, and generateNecessaryDisplayLists rebuilds the flagged lists before each
 * draw. Wire mode is drawn in the transparent pass and the other modes in draw(); setDrawProperty
 * with "Water"-prefixed keys drives draw type, quality, color and probe radius.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import net.java.games.jogl.GL;

public class WaterVisualizer implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer
{
  /*
   *   Sphere precisions when:
   *
   *   H  =  High precision
   *   M  =  Medium precision
   *   L  =  Low precision
   *
   */
  protected static final int DEFAULT_H_BALL_PRECISION = 16;
  protected static final int DEFAULT_H_SPACEFILL_PRECISION = 16;
  protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 10;

  protected static final int DEFAULT_M_BALL_PRECISION = 12;
  protected static final int DEFAULT_M_SPACEFILL_PRECISION = 12;
  protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 8;

  protected static final int DEFAULT_L_BALL_PRECISION = 8;
  protected static final int DEFAULT_L_SPACEFILL_PRECISION = 8;
  protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 6;

  protected static final double DEFAULT_BALL_RADIUS = 0.5;
  /**
   * Also the starting value of spacefillRadius, which "Water.ProbeRadius" can replace.
   */
  public static final double DEFAULT_SPACEFILL_RADIUS = 1.4;
  protected static final double DEFAULT_LINE_WIDTH = 2;
  protected static final double DEFAULT_BOND_RADIUS = 0.1;
  protected static final Color DEFAULT_COLOR = new Color(255, 0, 0);

  // different type of draws. Others should have a minus number.
  public static final int HIDDEN = -1;
  // transparent parts.
  public static final int DRAW_TYPE_WIRE = 2;

  // the rest are opaque.
  public static final int DRAW_TYPE_BALL = 3;
  public static final int DRAW_TYPE_SPACEFILL = 4;

  /**
     Hash map which stores the different type of draws with its string names.
  */
  protected static HashMap drawTypes = new HashMap();
  /**
   * Holds the raw property strings exactly as passed to setDrawProperty, including values that
   * failed to apply.
   */
  protected Properties drawProperties;

  {
    // Maps each draw-type name accepted by setDrawType to its code; a name missing from this map
    // leaves the current draw type unchanged.
    drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
    drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
    drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
    drawProperties = new Properties();
  }

  MacroMolecule.HeteroComponent water = null;
  MacroMoleculeComponent mmc = null;
  /**
     The gl variables to draw with.
  */
  GL gl = null;

  /**
   * Filled once by setBoundingBox in the constructor and never recomputed here, so it reflects the
   * atoms present at construction.
   */
  protected BoundingBox boundingBox = new BoundingBox();
  private int drawType = DRAW_TYPE_WIRE;
  private int quality = 2;
  double ballRadius = DEFAULT_BALL_RADIUS;
  double spacefillRadius = DEFAULT_SPACEFILL_RADIUS;
  double bondRadius = DEFAULT_BOND_RADIUS;
  double lineWidth = DEFAULT_LINE_WIDTH;

  int ballPrecision = DEFAULT_M_BALL_PRECISION;
  int spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
  int bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
  protected Sphere ball = null;
  protected Sphere spacefill = null;
  protected Cylinder bond = null;
  private boolean visible = true;
  private boolean highlighted = false;
  /**
   * Indexed by atom index from 0 to maxIndex inclusive; null until initDraw runs.
   */
  protected boolean[] selectedAtoms = null;
  protected int selectedAtomCount = 0;

  /**
     Draw type of every atom.
  */
  protected int[] atomDrawTypes = null;

  /**
   * Every display-list id stays -1 until setListIndices asks GL for real ids during initDraw.
   */
  protected int selectedAtomsDlist = -1;
  /**
     Display list stores the Wire drawing.
  */
  protected int wireDlist = -1;
  protected int globalBallDlist = -1;
  protected int oneBallDlist = -1;
  protected int globalSpacefillDlist = -1;
  protected int oneSpacefillDlist = -1;
  protected int oneBondDlist = -1;
  protected int globalBondDlist = -1;
  /**
   * Each flag marks a list whose inputs changed; generateNecessaryDisplayLists rebuilds it on the
   * next draw and clears the flag.
   */
  protected boolean needRecreateSelectionDlist = false;
  protected boolean needRecreateOneBall = true;
  protected boolean needRecreateGlobalBalls = true;
  protected boolean needRecreateOneSpacefill = true;
  protected boolean needRecreateGlobalSpacefills = true;
  protected boolean needRecreateOneBond = true;
  protected boolean needRecreateGlobalBonds = true;
  protected boolean needRecreateWire = true;
  protected boolean initialized = false;
  protected int atomCount;
  protected int bondCount;
  /**
   * Largest atom index over all atoms, visible or not, used to size the per-atom arrays.
   */
  protected int maxIndex;
  MoleculeIterators.AtomIteratorInterface atoms = null;
  MoleculeIterators.BondIteratorInterface bonds = null;
  MoleculeIterators.AtomPropertyInterface atomPros = null;
  protected Color color = DEFAULT_COLOR;

  /**
     @param water HeteroComponent which from macromolecule.
   */
  public WaterVisualizer(MacroMolecule.HeteroComponent water, MacroMoleculeComponent mmc){
    this.water = water;
    this.mmc = mmc;
    atoms = this.water.getAtomIterator(false);
    bonds = this.water.getBondIterator(false);
    atomPros = this.water.getAtomProperty();
    // Iterator over all atoms, including non-visible ones, so the per-atom arrays can hold any
    // index the filtered iterator returns.
    maxIndex = this.water.getAtomIterator(true).getMaxIndex();
    atomCount = atoms.getCount();
    bondCount = bonds.getCount();
    setBoundingBox();
  }

  public String getName(){
    String name = water.getName();
    // A null or empty component name falls back to "Water".
    if (name == null || name.length() == 0) {
      name = "Water";
    }
    return name;
  }

  private void setBoundingBox(){
    // Pads the tight box by 2 units on every side; atoms spanning x from 0 to 3 give a box from -2
    // to 5.
    float margin = 2;
    // The shared atom iterator must be reset before each pass, since every loop in this class
    // reuses it.
    atoms.reset();
    while(atoms.hasNext()){
      boundingBox.setWithCondition(atoms.getX(), atoms.getY(), atoms.getZ());
      atoms.next();
    }
    boundingBox.setMin(boundingBox.minx() - margin,
		       boundingBox.miny() - margin,
		       boundingBox.minz() - margin);
    boundingBox.setMax(boundingBox.maxx() + margin,
		       boundingBox.maxy() + margin,
		       boundingBox.maxz() + margin);

    boundingBox.ready();
  }

  public MacroMoleculeComponent getMacroMoleculeComponent(){
    return mmc;
  }

  public void setGL(GL gl){
    this.gl = gl;
  }

  public boolean hasTransparentPart(){
    // Only the wire mode counts as transparent, because its list enables blending.
    return drawType == DRAW_TYPE_WIRE;
  }
  public void drawTransparentPart(){
    // Lazily runs initDraw on the first call from either draw path, so a GL must already be set
    // through setGL.
    if(visible && gl != null){
      if(!initialized){
	initDraw();
	initialized = true;
      }
      generateNecessaryDisplayLists();
      // The selection list is drawn after the main geometry so pink marks appear on top of the
      // plain color.
      gl.glCallList(wireDlist);
      gl.glCallList(selectedAtomsDlist);
    }
  }

  public void draw(){
    // Wire mode is skipped here because drawTransparentPart draws it in the transparent pass.
    if(visible && drawType != DRAW_TYPE_WIRE){
      if(!initialized){
	initDraw();
	initialized = true;
      }
      if(highlighted){
	// The highlight material is set before the lists run and is replaced with gray after them, so
	// it affects only this component.
	gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.yellowF);
	gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF);
	gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30);
      }
      generateNecessaryDisplayLists();
      // Spacefill and ball each keep their own global list, so switching draw type only chooses
      // which list to call.
      switch(drawType){
      case DRAW_TYPE_BALL:
	gl.glCallList(globalBallDlist);
	break;
      case DRAW_TYPE_SPACEFILL:
	gl.glCallList(globalSpacefillDlist);
	break;
      }
      gl.glCallList(selectedAtomsDlist);
      if(highlighted){
	gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF);
	gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF);
	gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100.0f);
      }
    }
  }
  public void initDraw(){
    // Sized maxIndex + 1 so index maxIndex is valid; atomDrawTypes starts all zeros, which is not
    // HIDDEN, so every atom starts visible.
    selectedAtoms = new boolean[maxIndex + 1];
    atomDrawTypes = new int[maxIndex + 1];
    // Ids must exist before any list is compiled into them.
    setListIndices();

    // The one-ball list is built before the global ball list that calls it, and the wire list is
    // built here too; spacefill lists wait for their flags.
    generateOneBallDlist();
    needRecreateOneBall = false;

    generateGlobalBallDlist();
    needRecreateGlobalBalls = false;

    generateWireDlist();
    needRecreateWire = false;
  }

  protected void generateNecessaryDisplayLists(){
    // One-sphere lists come before global lists. A compiled glCallList refers to the list id, not
    // its contents, so rebuilding a one-sphere list updates every global list that calls it.
    if(needRecreateOneBall){
      generateOneBallDlist();
      needRecreateOneBall = false;
    }

    if(needRecreateOneSpacefill){
      generateOneSpacefillDlist();
      needRecreateOneSpacefill = false;
    }

    if(needRecreateGlobalSpacefills){
      generateGlobalSpacefillDlist();
      needRecreateGlobalSpacefills = false;
    }

    if(needRecreateGlobalBalls){
      generateGlobalBallDlist();
      needRecreateGlobalBalls = false;
    }

    if(needRecreateWire){
      generateWireDlist();
      needRecreateWire = false;
    }

    if(needRecreateSelectionDlist){
      // The selection list is rebuilt last, after the one-sphere lists it calls in ball and
      // spacefill modes.
      generateSelectionDlist();
      needRecreateSelectionDlist = false;
    }
  }

  /**
     Requests a unique positive number for each display list
     index which will be dlisted, so it calls only once in
     the draw method.
  */
  protected void setListIndices(){
    wireDlist = gl.glGenLists(1);
    globalBallDlist = gl.glGenLists(1);
    oneBallDlist = gl.glGenLists(1);
    globalSpacefillDlist = gl.glGenLists(1);
    oneSpacefillDlist = gl.glGenLists(1);
    selectedAtomsDlist = gl.glGenLists(1);
  }

  /**
     Draws all of the atoms with ball drawType, so uses
     the oneBallDlist display lists.
  */
  protected void generateGlobalBallDlist(){
    gl.glNewList(globalBallDlist, GL.GL_COMPILE);
    // Converts the 0–255 color channels to the 0–1 floats glColor3f expects; red 255 becomes 1.0.
    gl.glColor3f(color.getRed()/255.0f, color.getGreen()/255.0f, color.getBlue()/255.0f);
    atoms.reset();
    while(atoms.hasNext()){
      // HIDDEN atoms are left out of the compiled list; a hide therefore needs this list rebuilt.
      if(atomDrawTypes[atoms.current()] != HIDDEN){
	gl.glPushMatrix();
	gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());
	gl.glCallList(oneBallDlist);
	gl.glPopMatrix();
      }
      atoms.next();
    }
    gl.glEndList();
  }

  /**
     Draws all of the atoms with spacefill drawType,
     so uses the oneSpacefillDlist display lists.
  */
  protected void generateGlobalSpacefillDlist(){
    gl.glNewList(globalSpacefillDlist, GL.GL_COMPILE);
    gl.glColor3f(color.getRed()/255.0f, color.getGreen()/255.0f, color.getBlue()/255.0f);
    atoms.reset();
    while(atoms.hasNext()){
      if(atomDrawTypes[atoms.current()] != HIDDEN){
	gl.glPushMatrix();
	gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());
	gl.glCallList(oneSpacefillDlist);
	gl.glPopMatrix();
      }
      atoms.next();
    }
    gl.glEndList();
  }

  /**
     Generates one ball sphere display list.
  */
  protected void generateOneBallDlist(){
    // Reads the current precision and radius, so quality changes take effect only when this list
    // is regenerated.
    ball = Renderer.spheres.getSphere(ballPrecision, ballRadius);
    ball.generateRendererDisplayList(oneBallDlist, gl);
  }

  /**
     Generates one spacefill sphere display list.
  */
  protected void generateOneSpacefillDlist(){
    spacefill = Renderer.spheres.getSphere(spacefillPrecision, spacefillRadius);
    spacefill.generateRendererDisplayList(oneSpacefillDlist, gl);
  }

  /**
     Realizes the wire drawType. It draws three axis-aligned lines
     through every visible atom.
  */
  protected void generateWireDlist(){
    gl.glNewList(wireDlist, GL.GL_COMPILE);
    // Lighting is disabled so the lines take the flat glColor, and it is re-enabled before the
    // list ends so later drawing is lit.
    gl.glDisable(GL.GL_LIGHTING);
    gl.glEnable(GL.GL_BLEND);
    gl.glColor3f(color.getRed()/255.0f, color.getGreen()/255.0f, color.getBlue()/255.0f);
    if(highlighted){
      // Highlighted wire lines are one pixel wider; with the default width 2 they are drawn at 3.
      gl.glLineWidth((float)lineWidth + 1);
    }else{
      gl.glLineWidth((float)lineWidth);
    }
    atoms.reset();
    while(atoms.hasNext()){
      if(isAtomVisible(atoms.current())){
	gl.glPushMatrix();
	gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());
	gl.glBegin(GL.GL_LINES);
	// The six vertices form three segments along x, y and z, each 2 * ballRadius long, which is
	// 1.0 at the default radius.
	gl.glVertex3d(ballRadius, 0, 0);
	gl.glVertex3d(-ballRadius, 0, 0);
	gl.glVertex3d(0, ballRadius, 0);
	gl.glVertex3d(0, -ballRadius, 0);
	gl.glVertex3d(0, 0, ballRadius);
	gl.glVertex3d(0, 0, -ballRadius);
	gl.glEnd();
	gl.glPopMatrix();
      }
      atoms.next();
    }
    gl.glEnable(GL.GL_LIGHTING);
    gl.glDisable(GL.GL_BLEND);
    // Restores the default line width so later drawing is not affected.
    gl.glLineWidth(1);
    gl.glEndList();
  }

  /**
     Draws the selected atoms in pink, as wire crosses in wire
     drawType and as spheres otherwise.
  */
  protected void generateSelectionDlist(){
    if(drawType == DRAW_TYPE_WIRE){
      gl.glNewList(selectedAtomsDlist, GL.GL_COMPILE);
      gl.glDisable(GL.GL_LIGHTING);
      gl.glEnable(GL.GL_BLEND);
      gl.glLineWidth((float)lineWidth+1);
      gl.glColor3bv(Colors.pink);
      int count = 0;

      atoms.reset();
      // Stops once all selected atoms have been drawn, so a small selection does not scan the rest
      // of the atoms.
      while(atoms.hasNext() && count != selectedAtomCount){
	if(selectedAtoms[atoms.current()]){
	  gl.glPushMatrix();
	  gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());
	  gl.glBegin(GL.GL_LINES);
	  gl.glVertex3d(ballRadius, 0, 0);
	  gl.glVertex3d(-ballRadius, 0, 0);
	  gl.glVertex3d(0, ballRadius, 0);
	  gl.glVertex3d(0, -ballRadius, 0);
	  gl.glVertex3d(0, 0, ballRadius);
	  gl.glVertex3d(0, 0, -ballRadius);
	  gl.glEnd();
	  gl.glPopMatrix();
	  ++count;
	}
	atoms.next();
      }
      gl.glEnable(GL.GL_LIGHTING);
      gl.glDisable(GL.GL_BLEND);
      gl.glLineWidth(1);
      gl.glEndList();
    }else{
      // Reuses the sphere of the current mode, so selected atoms match the size and quality of the
      // plain atoms.
      int list = 0;
      if(drawType == DRAW_TYPE_SPACEFILL){
	list = oneSpacefillDlist;
      }else{
	list = oneBallDlist;
      }
      gl.glNewList(selectedAtomsDlist, GL.GL_COMPILE);
      // Drawn after the global list at the same positions, so the pink sphere covers the plain
      // one.
      gl.glColor3bv(Colors.pink);
      int count = 0;

      atoms.reset();
      while(atoms.hasNext() && count != selectedAtomCount){
	if(selectedAtoms[atoms.current()]){
	  gl.glPushMatrix();
	  gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());
	  gl.glCallList(list);
	  gl.glPopMatrix();
	  ++count;
	}
	atoms.next();
      }
      gl.glEndList();
    }
  }


  protected void needRecreateGlobalDlists(){
    // Marks every list that depends on per-atom draw types or visibility.
    needRecreateGlobalBalls = true;
    needRecreateGlobalSpacefills = true;
    needRecreateWire = true;
  }

  public boolean isSelectedAtom(int i){
    // Valid only after initDraw has allocated selectedAtoms.
    return selectedAtoms[i];
  }
  public void select(){
    for(int i = 0; i < maxIndex; i++){
      selectAtom(i);
    }
  }

  /**
   * Tests only atom centres against the box.
   */
  public void selectComponentElementsInside(BoundingBox rectangle) {
    atoms.reset();
    while (atoms.hasNext()) {
      if (rectangle.contains(atoms.getX(), atoms.getY(), atoms.getZ())) {
        selectAtom(atoms.current());
      }
      atoms.next();
    }
  }

  public void selectAtom(int i){
    // Selecting an atom that is already selected changes nothing, so selectedAtomCount counts each
    // atom once.
    if(!selectedAtoms[i]){
      selectedAtoms[i] = true;
      ++selectedAtomCount;
      needRecreateSelectionDlist = true;
    }
  }

  public int selectedAtomCount() {
    return selectedAtomCount;
  }

  public String getDescription(ComponentElement element){
    // element type 2 denotes an atom
    if(element.getElementType() == 2){
      return water.getAtomLabel(element.getElementIndex());
    }else{
      return water.getName();
    }
  }

  public boolean isSelected(){
    // Holds when every atom counted at construction is selected, including the case of zero atoms
    // and zero selected.
    return selectedAtomCount == atomCount;
  }

  public void unSelect(){
    for(int i = 0; i < maxIndex; i++){
      unSelectAtom(i);
    }
  }

  public void drawAtomSelection(int renderMode){
    // About 0.707; the diagonal rim points then lie on the circle of the given radius, so a radius
    // of 0.5 gives diagonal offsets of about 0.354.
    double diagScale = Math.sqrt(2) / 2;
    double radius;
    switch (drawType) {
      case DRAW_TYPE_SPACEFILL:
          radius = spacefillRadius;
        break;
      default:
          radius = ballRadius;
    }
    // Disk radius follows the current mode: spacefillRadius in spacefill mode, otherwise
    // ballRadius.
    double diag = diagScale * radius;
    atoms.reset();
    while(atoms.hasNext()){
      if(isAtomVisible(atoms.current())){
        if (renderMode == GL.GL_SELECT) {
          // In GL_SELECT mode each atom's index is pushed as a name, so a hit record identifies
          // the atom.
          gl.glPushName(atoms.current());
        }
        double x = atoms.getX();
        double y = atoms.getY();
        double z = atoms.getZ();
        gl.glPushMatrix();
        gl.glTranslated(x, y, z);
        // Applies the matrix from mmc.irm about the atom's position, by translating there and
        // back, so the flat disk is turned around its own centre.
        gl.glMultMatrixf(GeomCalc.getMatrix(mmc.irm));
        gl.glTranslated(-x, -y, -z);
        // Centre plus eight rim points form an octagon; the first rim point is repeated to close
        // the fan.
        gl.glBegin(GL.GL_TRIANGLE_FAN);
          gl.glVertex3d(x, y, z);
          gl.glVertex3d(x - radius, y, z);
          gl.glVertex3d(x - diag, y - diag, z);
          gl.glVertex3d(x, y - radius, z);
          gl.glVertex3d(x + diag, y - diag, z);
          gl.glVertex3d(x + radius, y, z);
          gl.glVertex3d(x + diag, y + diag, z);
          gl.glVertex3d(x, y + radius, z);
          gl.glVertex3d(x - diag, y + diag, z);
          gl.glVertex3d(x - radius, y, z);
        gl.glEnd();
        gl.glPopMatrix();
        if (renderMode == GL.GL_SELECT) {
          gl.glPopName();
        }
      }
      atoms.next();
    }
  }

  public void unSelectAtom(int i){
    // Only a real change decrements the count and flags the selection list, so the count never
    // drops for an unselected atom.
    if(selectedAtoms[i]){
      selectedAtoms[i] = false;
      --selectedAtomCount;
      needRecreateSelectionDlist = true;
    }
  }

  /**
     @return AtomIteratorInterface object, so every
     molecular component can be iterated.
  */
  public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean includingNonVisible){
    return water.getAtomIterator(includingNonVisible);
  }

  /**
     @return AtomPropertyInterface object, so every
     atom of molecular components can be access to its property.
  */
  public MoleculeIterators.AtomPropertyInterface getAtomProperty(){
    // Returned from the cache taken at construction, unlike the iterators, which are fetched fresh
    // on each call.
    return atomPros;
  }

  public MoleculeIterators.BondIteratorInterface getBondIterator(boolean includingNonVisible){
    return water.getBondIterator(includingNonVisible);
  }

  public int getAtomCount(boolean includingNonVisible){
    return getAtomIterator(includingNonVisible).getCount();
  }

  public int getBondCount(boolean includingNonVisible){
    return getBondIterator(includingNonVisible).getCount();
  }

  public BoundingBox getBoundingBox(){
    return boundingBox;
  }

  public Color getColor(){
    return color;
  }

  // *****************  VISIBILITY *****************
  /**
     @return visibility of the heteroComponent
  */
  public boolean isVisible(){
    return visible;
  }

  /**
     @return knows the visibility of an atom.
  */
  public boolean isAtomVisible(int i){
    // A hidden component hides all atoms, whatever their per-atom draw types.
    if(!visible){
      return false;
    }
    // Before initDraw no per-atom types exist, so every atom of a visible component counts as
    // visible.
    if(atomDrawTypes != null){
      return atomDrawTypes[i] != HIDDEN;
    }else{
      return true;
    }
  }

  public int getVisibleAtomCount(){
    if(!visible){
      return 0;
    }else if(atomDrawTypes == null){
      // Before initDraw, this is the count of all atoms, including non-visible ones.
      return getAtomCount(true);
    }

    int count = 0;
    atoms.reset();
    while(atoms.hasNext()){
      // Counts only atoms the filtered iterator returns that are not marked HIDDEN.
      if(atomDrawTypes[atoms.current()] != HIDDEN){
	++count;
      }
      atoms.next();
    }
    return count;
  }

  /**
     Sets the visibility of heteroComponent. While it is visible,
     it first resets the draw type of every atom and requests
     the display lists to be recreated.
  */
  public void setVisible(boolean newVisibility){
    // While currently visible, every atom is reset to the component draw type, which undoes
    // hideSelected and hideUnselected even when visibility does not change. Before initDraw,
    // atomDrawTypes does not exist yet and this reset is skipped.
    if(visible && atomDrawTypes != null){
      for(int i = 0; i < atomDrawTypes.length; i++){
	atomDrawTypes[i] = drawType;
      }
      needRecreateGlobalDlists();
    }
    if(visible == newVisibility){
      return;
    }else{
      visible = newVisibility;
    }
    // The parent's bounding box is recomputed only when visibility actually changes.
    mmc.setBoundingBox();
  }

  public void hideSelected(){
    atoms.reset();
    while(atoms.hasNext()){
      // Relies on the arrays allocated by initDraw; each selected atom is unselected and marked
      // HIDDEN until a later setVisible call resets draw types.
      if(isSelectedAtom(atoms.current())){
	unSelectAtom(atoms.current());
	atomDrawTypes[atoms.current()] = HIDDEN;
      }
      atoms.next();
    }
    needRecreateSelectionDlist = true;
    needRecreateGlobalDlists();
  }

  public void hideUnselected(){
    atoms.reset();
    while(atoms.hasNext()){
      // Unselecting an already unselected atom is a no-op, so the selection set is unchanged while
      // every other atom is hidden.
      if(!isSelectedAtom(atoms.current())){
	unSelectAtom(atoms.current());
	atomDrawTypes[atoms.current()] = HIDDEN;
      }
      atoms.next();
    }
    needRecreateGlobalDlists();
  }

  public boolean isHighlighted(){
    return highlighted;
  }

  public void setHighlighted(boolean highlighted){
    if(this.highlighted != highlighted){
      this.highlighted = highlighted;
      // Only the wire list uses the highlight, as line width; ball and spacefill highlight is
      // applied by material in draw().
      needRecreateWire = true;
    }
  }

  public int getColorType(){
    return 2;
  }

  /**
     Sets the draw type by its name.
  */
  private void setDrawType(String drawType){
    int newDrawType = -1;
    try{
      // An unknown name yields null from the map, the unboxing throws, and the message is printed;
      // newDrawType stays -1 and the type is left unchanged.
      newDrawType = ((Integer)drawTypes.get(drawType)).intValue();
    }catch(Exception e){
      System.out.println("Unexpected type of draw: " + drawType);
    }

    if(this.drawType != newDrawType && newDrawType != -1){
      this.drawType = newDrawType;
      // Only the selection list depends on the draw type, because it chooses crosses or one of the
      // sphere lists.
      needRecreateSelectionDlist = true;
    }
  }

  // quality levels: 1 = low, 2 = medium, 3 = high
  private void setQuality(String s){
    // Matching ignores case; a string other than low, medium or high is ignored.
    if(s.equalsIgnoreCase("medium")){
      if(quality != 2){
	setQuality(2);
      }
    }else if(s.equalsIgnoreCase("high")){
      if(quality != 3){
	setQuality(3);
      }
    }else if(s.equalsIgnoreCase("low")){
      if(quality != 1){
        setQuality(1);
      }
    }
  }

  private void setQuality(int newQuality){
    if(quality == newQuality){
      return;
    }
    // Sets ball and spacefill precision for the level; bond precision is not changed here.
    quality = newQuality;
    if(newQuality == 3){
      ballPrecision = DEFAULT_H_BALL_PRECISION;
      spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
    }else if(newQuality == 2){
      ballPrecision = DEFAULT_M_BALL_PRECISION;
      spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
    }else if(newQuality == 1){
      ballPrecision = DEFAULT_L_BALL_PRECISION;
      spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
    }
    // Only the one-sphere lists and the selection list are flagged, since global lists call the
    // one-sphere lists by id.
    needRecreateOneBall = true;
    needRecreateOneSpacefill = true;
    needRecreateSelectionDlist = true;
  }
  private void setColor(Color c){
    this.color = c;
    // Every list that bakes in the color is flagged; the selection list uses pink and is left as
    // is.
    needRecreateWire = true;
    needRecreateGlobalBalls = true;
    needRecreateGlobalSpacefills = true;
  }
  private void setSpacefillRadius(double d){
    this.spacefillRadius = d;
    // Only the one-spacefill list holds the radius; the global spacefill list calls it by id.
    needRecreateOneSpacefill = true;

  }

  public String getDrawProperty(String key){
    return drawProperties.getProperty(key);
  }

  public void setDrawProperty(String key, String value){
    // the generic quality setting applies to water too.
    if(key.equals("Quality")){
      // The generic "Quality" key is forwarded as "Water.Quality", so it is stored and applied
      // under that name.
      setDrawProperty("Water.Quality", value);
      return;
    }
    if(!key.startsWith("Water")){
      return;
    }
    // The value is stored before it is applied, so getDrawProperty returns it even when the setter
    // rejects it.
    drawProperties.setProperty(key, value);
    if(key.equals("Water.DrawType")){
      setDrawType(value);
    }else if(key.equals("Water.Quality")){
      setQuality(value);
    }else if(key.equals("Water.Color")){
      // Color.decode accepts decimal, octal or hex strings such as "#FF0000" and throws
      // NumberFormatException on anything else.
      setColor(Color.decode(value));
    }else if(key.equals("Water.ProbeRadius")){
      // A non-numeric value throws NumberFormatException, after the raw string has already been
      // stored.
      setSpacefillRadius(Double.valueOf(value).doubleValue());
    }
  }
}
