/*
 * Shows the description of one selected item as a 2D text label at that item's position, and lets
 * the user shift and pick the label on screen. Selection, refresh and coordinate notifications
 * copy the item's coordinates into position. On first use, draw2DPart creates a GLText, then
 * pushes any colors flagged as changed, draws the text and records its on-screen rectangle in
 * textPositionX/Y and sizeX/Y. locateObject and shift both test against that rectangle, so they
 * see the state of the last draw. setDrawProperty routes property strings to the size and color
 * setters, and the color changes are applied on the next draw.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.util.GLText;

import java.awt.Color;

import net.java.games.jogl.GL;

public class Label extends Monitor {
	/**
	 * Font sizes passed straight to GLText.setFont; the constructor starts labels at
	 * MEDIUM_FONT_SIZE, replacing the field's initial 8.
	 */
	public static final int LARGE_FONT_SIZE = 8;
	public static final int MEDIUM_FONT_SIZE = 7;
	public static final int SMALL_FONT_SIZE = 6;
	
	//The used coordinates:
	protected float[] position = {0,0,0};
	/**
	 * Width and height of the last drawn text bitmap; they stay 10 until the first draw2DPart
	 * measures them.
	 */
	protected int sizeX=10;
	protected int sizeY=10;

	/**
	 * Screen position of the last drawn text plus relativeX/relativeY; locateObject and shift test
	 * against it.
	 */
	protected double textPositionX,textPositionY;
	protected double relativeX=0,relativeY=0;
	/**
	 * Accumulated offsets handed to drawLabelRelatively on every draw; only shift changes them.
	 */
	protected int shiftx=0,shifty=0;
	
	//Visual attributes
	   protected int labelSize=8;
	   /**
	    * RGBA bytes; the constructor gives all three an alpha of 50, and the foreground and
	    * background setters rewrite only the first three entries.
	    */
	   protected byte[] foregroundColor=new byte[4];
	   protected byte[] backgroundColor=new byte[4];
	   protected byte[] borderColor=new byte[4];
	   /**
	    * Dirty flags read and cleared by setColor, so colors are pushed to GLText only after a
	    * change.
	    */
	   protected boolean backgroundColorChanged=false;
	   protected boolean foregroundColorChanged=false;
	   protected boolean borderColorChanged=false;
	   
	   /**
	    * Created lazily by presetTextDraw once gl is set; null until the first draw.
	    */
	   protected GLText gltext=null;
	  
		/**
		 * A label watches a single item; the Monitor constructor sizes its arrays from
		 * maximumItemCount(), which returns this constant.
		 */
		private static final int ITEM_COUNT = 1;

		public Label(){
			super();
			labelSize=MEDIUM_FONT_SIZE;
			
			//init colors:
			//Basic color is green
			foregroundColor[0]=Colors.green[0];
			foregroundColor[1]=Colors.green[1];
			foregroundColor[2]=Colors.green[2];
			foregroundColor[3]=50;
			
			backgroundColor[0]=0;
			backgroundColor[1]=0;
			backgroundColor[2]=0;
			backgroundColor[3]=50;
			
			borderColor[0]=Colors.reslightgreenB[0];
			borderColor[1]=Colors.reslightgreenB[1];
			borderColor[2]=Colors.reslightgreenB[2];
			borderColor[3]=50;

		}
		
		/**
		 * Without gl it only prints a message and leaves gltext null; the initial colors are
		 * pushed here once, and later changes go through setColor.
		 */
		protected void presetTextDraw(){
			if (gl==null){
				System.out.println("no gl!!");
				return;
			}
			if (gltext==null)
					{
				gltext=new GLText(gl);
				gltext.setFont(labelSize);
				
				gltext.setForegroundColor(foregroundColor);
				gltext.setBorderColor(borderColor);
				gltext.setBackgroundColor(backgroundColor);
			}
		}
		
		
		/** maximum itemcount  */
		public int maximumItemCount(){
			return ITEM_COUNT;
		}
		/** select an item */
		public void selectItem( ComponentElement item ){
			super.selectItem(item);
			// Copies the item's current coordinates so the label has a position before any
			// notification arrives.
			item.getCoordinates(position);
		}
		
		public void selectItem(GraphicComponent component){
			selectItem(component.getComponentElement());
		}
		
		public GraphicComponent getComponent(){
			return selectedItems[0].getComponent();
		}
		
		public void refresh(){
			// Requires a selected item; re-reads its coordinates into position.
			selectedItems[0].getCoordinates(position);
		}
		
		public void getCoordinates(float[] coordinates){
			coordinates[0]=position[0];
			coordinates[1]=position[1];
			coordinates[2]=position[2];
		}
		
		/**
		 * The element is ignored; every element reports the label's single position.
		 */
		public void getCoordinates(ComponentElement componentElement, float[] coordinates ){
			coordinates[0]=position[0];
			coordinates[1]=position[1];
			coordinates[2]=position[2];
		}
				
		/**
		 * Flags the foreground so that the next draw switches it to pink; the early return skips
		 * re-flagging when the label is already active.
		 */
		public void select(){
			if ( active )
				return;
			active = true;
			foregroundColorChanged=true;
		}
		
		public void unSelect(){
			if ( ! active )
				return;
			active = false;
			foregroundColorChanged=true;
		}
		
		/**
		 * Behaves like unSelect(); the element argument is not used.
		 */
		public void unSelect(ComponentElement componentElement ){
			if ( ! active )
				return;
			active = false;
			foregroundColorChanged=true;
		}
		
		/**
		 * Consumes the GeomCalc handle: it is deleted after its x, y and z are copied, so the
		 * caller must not use it afterwards.
		 */
		void setPosition(int vector){
			position[0] = GeomCalc.getX(vector);
			position[1] = GeomCalc.getY(vector);
			position[2] = GeomCalc.getZ(vector);
			GeomCalc.deleteVector(vector);
		}
		
		public void setPosition(float[] pos){
			position[0]=pos[0];
			position[1]=pos[1];
			position[2]=pos[2];
		}
		
		public void setPosition(float x1,float y1,float z1){
			position[0]=x1;
			position[1]=y1;
			position[2]=z1;
		}
		
		public void shift(int dx, int dy){
			// A rightward shift is accepted only while textPositionX is below the cell's right
			// edge minus sizeX; e.g. right 400, sizeX 50, textPositionX 340 accepts, since 340 <
			// 350. textPositionX updates only on the next draw, so repeated shifts between draws
			// all test the same position.
			if (dx>0 && textPositionX<graphicCell.getRight()-sizeX) shiftx+=dx;
			else if (dx<0 && textPositionX>graphicCell.getLeft()) shiftx+=dx;

			// Same check vertically, against getTop minus sizeY and against getButtom.
			if (dy>0 && textPositionY<graphicCell.getTop()-sizeY) shifty+=dy;
			else if (dy<0 && textPositionY>graphicCell.getButtom()) shifty+=dy;
		}
		
		public void receiveNotificationOnCoordinateChange(GraphicComponent component){
			super.receiveNotificationOnCoordinateChange(component);
			// After the superclass updates its stored vector, the label's own position copy is
			// refreshed too.
			selectedItems[0].getCoordinates(position);
		}
		
		/** implements drawing */
		public void draw(){}
		
		/** has 2D part ? */
		public boolean has2DPart(){return true;}
		
		/** implements 2D drawing */
		public void draw2DPart(){
			// presetTextDraw must run before setColor and the text call, since both use gltext.
			if (!visible) return;
			if (hasInvisibleItem()) return;
			
			presetTextDraw();
			
			gl.glDisable(GL.GL_LIGHTING);
			// Temporary vector for the text call, deleted near the end of the method.
			int posVector=GeomCalc.newVector(position);
			setColor();
			
			gltext.drawLabelRelatively(GL.GL_RENDER,0,0,posVector,selectedItems[0].getDescription(),shiftx,shifty);

			// relativeX/Y offset only this recorded hit-test position, not the drawLabelRelatively
			// call above.
			textPositionX=relativeX+gltext.getTextPositionX();
			textPositionY=relativeY+gltext.getTextPositionY(); 
			
			// Measured after drawing, so locateObject and shift see the size of the current
			// description.
			sizeX=gltext.getBitmapLength(labelSize,selectedItems[0].getDescription());
			sizeY=gltext.getBitmapHeight(labelSize);
			
			GeomCalc.deleteVector(posVector);
			gl.glEnable(GL.GL_LIGHTING);	
		}
		
		private void setColor(){
			if (foregroundColorChanged){
				// An active label uses Colors.pink instead of its own foreground; unSelect flags
				// the change back.
				if (active) gltext.setForegroundColor(Colors.pink);
				else gltext.setForegroundColor(foregroundColor);
				foregroundColorChanged=false;
			}

			if (backgroundColorChanged){
				gltext.setBackgroundColor(backgroundColor);
				backgroundColorChanged=false;
			}
			
			if (borderColorChanged){
				gltext.setBorderColor(borderColor);
				borderColorChanged=false;
			}
		}
		
		/** locate object. This method is called by the GraphicCell that contains
		 * the selectable Object to check if hit happened over us.
		 * @param mouse2Dx x coordinate of mouse on screen
		 * @param mouse2Dy y coordinate of mouse on screen
		 * @return pickedIndicator() on hit, -1 otherwise
		 */
		public double locateObject(int mouse2Dx, int mouse2Dy){
			// Strict bounds: with textPositionX 100 and sizeX 40, mouse x from 101 to 139 hits and
			// 100 or 140 misses; y works the same with sizeY.
			boolean hasHit= mouse2Dx>textPositionX && mouse2Dx-textPositionX<sizeX && mouse2Dy>textPositionY && mouse2Dy-textPositionY<sizeY;
			// The picked element refers to this label itself, not to the item it describes.
			if (hasHit) pickedItem=new ComponentElement(this,1,0);
			// A hit returns Monitor's pickedIndicator() of -2; a miss returns -1.
			return hasHit? pickedIndicator():-1.;
		}
		
		/***************************************************************
		 *
		 * Label specific methods
		 *
		 ***************************************************************/	
		
		   /***********************************************************
		    * setLabelSize
		    * 
		    * @param pSize String: "Small"|"Medium"|"Large"
		    ***********************************************************/
		   protected void setLabelSize(String pSize){
			   // Matching ignores case. Any other string keeps labelSize but still calls setFont
			   // once gltext exists. Before the first draw, presetTextDraw applies labelSize.
			   if (pSize.equalsIgnoreCase("Small")) labelSize=SMALL_FONT_SIZE;
			   else if (pSize.equalsIgnoreCase("Medium")) labelSize=MEDIUM_FONT_SIZE;
			   else if (pSize.equalsIgnoreCase("Large")) labelSize=LARGE_FONT_SIZE;
			   if (gltext!=null) gltext.setFont(labelSize);
		   }
		   
		   	public void setRelativeXCoordinate(float x){
		   		relativeX=x;
		   	}
		   	
		   	public void setRelativeYCoordinate(float y){
		   		relativeY=y;
		   	}
		   
			public void setLabelForegroundColor(Color pColor){
				// Halving maps 0..255 into 0..127, which fits a signed byte: red 255 becomes 127
				// and 200 becomes 100.
				foregroundColor[0]=(byte)(pColor.getRed()/2);
				foregroundColor[1]=(byte)(pColor.getGreen()/2);
				foregroundColor[2]=(byte)(pColor.getBlue()/2);
				foregroundColorChanged=true;
				
				// The border array is replaced by one that Colors.brighter derives from the new
				// foreground.
				borderColor=Colors.brighter(foregroundColor);
			}

			public void setLabelBackgroundColor(Color pColor){
				backgroundColor[0]=(byte)(pColor.getRed()/2);
				backgroundColor[1]=(byte)(pColor.getGreen()/2);
				backgroundColor[2]=(byte)(pColor.getBlue()/2);
				backgroundColorChanged=true;
			}
			
			/**
			 * Call from GraphicCell in order to set prop
			 */
			public void setDrawProperty(java.lang.String propName, java.lang.String propValue) throws Exception{
				// Only the size goes to storeDrawProperty, and unknown names are ignored;
				// Color.decode throws NumberFormatException on text it cannot parse, and that
				// exception propagates.
				if (propName.equals("Label.Size")){
					setLabelSize(propValue);
					storeDrawProperty(propName,propValue);
				}
				else if (propName.equals("Label.ForegroundColor")) setLabelForegroundColor(Color.decode(propValue));
				else if (propName.equals("Label.BackgroundColor")) setLabelBackgroundColor(Color.decode(propValue));
			}
}
