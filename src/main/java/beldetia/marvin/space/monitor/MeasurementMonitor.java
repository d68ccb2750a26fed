/*
 * Base for monitors that show one number measured over their selected items, placed at the average
 * position of those items. On each coordinate notification, the superclass first updates the
 * stored item vectors, then refresh resets measurement to -1 and calls the subclass's
 * measurement(), which is expected to store the value in the field. getDescription formats that
 * field and appends the unit held in measure.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.GraphicComponent;

import java.text.NumberFormat;

public abstract class MeasurementMonitor extends Monitor {
	/** measurement parameter */
	protected double measurement = -1;
	/** 2D text position */
	protected double[] textPosWindow=null;
	/** measure unit */
	protected String measure="";

	protected MeasurementMonitor(){}
	
	public void finalize(){
		super.finalize();
	}
	
	public void receiveNotificationOnCoordinateChange(GraphicComponent component){
		super.receiveNotificationOnCoordinateChange(component);
		refresh();
	}
	
	/** this method is to be overridden by subclasses.
	The implementation is expected to fill the measurement */
	public abstract double measurement();

	/** getCoordinates */
	public void getCoordinates(float[] coordinates){
		// Until every slot is filled, coordinates is left untouched; once full, the items are
		// averaged, e.g. items at (0,0,0) and (2,4,6) give (1,2,3).
		if ( isFull() ){
			int pos = GeomCalc.newVector();
			for(int i=0; i< maximumItemCount(); i++) GeomCalc.increase( pos, selectedItemCoordinates[i] );
			GeomCalc.scale( pos, 1f/maximumItemCount() );
			coordinates[0]=GeomCalc.getX( pos );
			coordinates[1]=GeomCalc.getY( pos );
			coordinates[2]=GeomCalc.getZ( pos );
			GeomCalc.deleteVector( pos );
		}
	}

	public void getCoordinates(ComponentElement componentElement, float[] coordinates ){
		getCoordinates(coordinates);
	}


	/** getDescription */
	public String getDescription(){
		NumberFormat nf = NumberFormat.getInstance();
		// Default-locale format with at most two decimals: 3.14159 with measure "mm" gives
		// "3.14mm".
		nf.setMaximumFractionDigits(2);
		return new StringBuffer().append(nf.format( measurement )).append(measure).toString();
	}
	
	/** description for certain node */
	public String getDescription( ComponentElement componentElement ){
		return getDescription();
	}
	
	/** refresh method */
	public void refresh(){
		// Resetting first means a subclass that stores no value leaves -1; the return value of
		// measurement() is ignored here.
		measurement = -1;
		measurement();
	}
	
	protected byte[] getColor(){
		// Active monitors use pink, others green.
		if ( active )
			return Colors.pink;
		return Colors.green;
	}
}
