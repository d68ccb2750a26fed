/*
 * Computes one value per vertex of a molecular surface from the atoms listed for that vertex, or
 * by sampling a grid method at each vertex. setAtomEntries stores the molecules, surface and
 * per-vertex atom entries, then takes one of three paths. In distance-weighted mode it fills
 * mValues with property/weight pairs. Otherwise, a set property object means grid sampling into
 * sValues, and without one, atom property values are combined into sValues by nearest, sum or
 * mean. Weight mode, property method and object must be set before setAtomEntries, which reads
 * them once when filling the arrays.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators.AtomPropertyInterface;
import beldetia.marvin.modules.MoleculeIterators.MoleculeInterface;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.PeriodicSystem;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;

public class WeightedValues {

	Method propertyMethod = null;
	Object propertyObject = null;

	/**
	 * Each vertex's entry holds the atom count n at index 0, followed by n pairs of molecule index
	 * and atom index at positions 2j+1 and 2j+2.
	 */
	AtomEntries entries;

	/**
	 * One slot per vertex; vertices without an atom entry stay null in the atom-based paths.
	 */
	Object[] sValues;
	/**
	 * Per vertex, alternating property value and Float weight, so an entry with n atoms yields 2n
	 * elements.
	 */
	Object[][] mValues;

	/**
	 * Tells callers whether sValues (true) or mValues (false) was filled by the last
	 * setAtomEntries call.
	 */
	private boolean singleValues = true;
	
	private double min;
	private double max;
	
	private ArrayList molecules;
	private SurfaceComponent surface;
	
	public static final int NEAREST_VALUE = 0;
	public static final int SUM_OF_VALUES = 1;
	public static final int MEAN_VALUE = 2;
	public static final int DISTANCE_WEIGHTED = 3;

	public static final int GRID_MAPPING = 0;
	public static final int ATOM_PROPERTY_MAPPING = 1;
	public static final int BUILT_IN_CPK_MAPPING = 2;
	public static final int BUILT_IN_RESIDUE_MAPPING = 3;
	public static final int BUILT_IN_CHAIN_MAPPING = 4;
	public static final int BUILT_IN_SECONDARY_STRUCTURE_MAPPING = 5;

	/**
	 * These are powers of two, but getWeightedValue matches them one at a time, so an OR of
	 * several falls to its default and leaves the value unchanged.
	 */
	public static final int NO_DECREASE = 1;
	public static final int DECREASE_LINEAR = 2;
	public static final int DECREASE_SQUARE = 4;
	public static final int DECREASE_RECIPROCAL_SQUARE = 8;
	

	private int weightMode = NEAREST_VALUE;

	private int mappingMode = ATOM_PROPERTY_MAPPING;

	private int propertyValueDecreasement = NO_DECREASE;
	private double reciprocalConstant = 0;

	public WeightedValues() {
	}

	/**
	 * Only modes and settings return to their defaults; molecules, surface, entries, the value
	 * arrays and min/max keep their contents.
	 */
	public void reset() {
		propertyMethod = null;
		propertyObject = null;

		singleValues = true;

		weightMode = NEAREST_VALUE;
		mappingMode = ATOM_PROPERTY_MAPPING;

		propertyValueDecreasement = NO_DECREASE;
		reciprocalConstant = 0;

		distanceRadius = DISTANCE_FROM_VDW;
		constantRadius = 0;
		distanceRadiusExtension = 0;
	}

	public void setWeightMode(int mode) {
		weightMode = mode;
	}

	public void setPropertyValueDecreasement(int propertyValueDecreasement) {
		this.propertyValueDecreasement = propertyValueDecreasement;
	}

	public void setReciprocalConstant(double r) {
		reciprocalConstant = r;
	}

	/**
	 * The distance-weighted path ignores propertyObject; grid sampling takes over from the atom
	 * path whenever propertyObject is non-null.
	 */
	public void setAtomEntries(ArrayList molecules, SurfaceComponent surface,
			AtomEntries entries) throws Exception {
		singleValues = true;
		this.molecules = molecules;
		this.surface = surface;
		this.entries = entries;
		if (weightMode == DISTANCE_WEIGHTED) {
			singleValues = false;
			setWeightedValues();
		} else {
			if (propertyObject != null) {
				setGridValues();
			} else {
				setSingleValues();
			}
		}
	}

	public boolean singleAtomEntries() {
		return singleValues;
	}

	static Class atomPropertyInterfaceClass;

	/**
	 * The interface class is loaded once and cached in a static field. Chain mapping only records
	 * mappingMode because invoke(int, int) answers it without a property method. An unknown mode
	 * still overwrites mappingMode before the message is printed.
	 */
	public void setBuiltInPropertyMethod(int propertyMode) throws Exception {
		mappingMode = propertyMode;
		switch (propertyMode) {
		case BUILT_IN_CPK_MAPPING:
			setPropertyMethod((atomPropertyInterfaceClass == null ? (atomPropertyInterfaceClass = loadClass("beldetia.marvin.modules.MoleculeIterators$AtomPropertyInterface"))
					: atomPropertyInterfaceClass).getMethod(
					"getType",
					new Class[] {
							Integer.TYPE
					}));
			break;
		case BUILT_IN_RESIDUE_MAPPING:
			setPropertyMethod((atomPropertyInterfaceClass == null ? (atomPropertyInterfaceClass = loadClass("beldetia.marvin.modules.MoleculeIterators$AtomPropertyInterface"))
					: atomPropertyInterfaceClass).getMethod(
					"getResidueTypeId",
					new Class[] {
							Integer.TYPE
					}));
			break;
		case BUILT_IN_CHAIN_MAPPING:
			break;
		case BUILT_IN_SECONDARY_STRUCTURE_MAPPING:
			break;
		default:
			System.out.println("Error: Unknown property method setting.");
		}
	}

	public void setPropertyMethod(Method m) throws Exception {
		propertyMethod = m;
	}

	public void setPropertyObject(Object obj) {
		propertyObject = obj;
	}

	public double getMinimumValue() {
		return min;
	}

	public double getMaximumValue() {
		return max;
	}

	/****************************************************************************
	 * Grid Interpolation
	 ***************************************************************************/
	public static final int DISTANCE_FROM_VDW = 1;
	public static final int DISTANCE_FROM_VDW_EXTENDED = 2;
	public static final int DISTANCE_CONSTANT = 3;
	
	private int distanceRadius = DISTANCE_FROM_VDW;
	private float constantRadius = 0;// meaning there is NO constant distance
	private float distanceRadiusExtension = 0;// the distance added to vdDw
												// radius
	
	public void setDistanceRadiusMode(int distanceRadius) {
		this.distanceRadius = distanceRadius;
	}

	public void setDistanceRadiusExtension(float d) {
		distanceRadiusExtension = d;
	}

	public void setConstantDistanceRadius(float d) {
		constantRadius = d;
	}

	/****************************************************************************
	 * here come the private methods *
	 ***************************************************************************/

	/*
	 * Private methods
	 */

	private Object invoke(float x, float y, float z) throws Exception {
		// The grid method must accept three float coordinates, and setGridValues casts its result
		// to Number.
		return propertyMethod.invoke(propertyObject, new Object[] {
				new Float(x), new Float(y), new Float(z)
		});
	}

	/**
	 * Chain mapping returns the polymer's chain number, or 0 for molecules that are not polymers;
	 * every other mode calls the property method on the molecule's atom property with the atom
	 * index.
	 */
	private Object invoke(int moleculeIndex, int atomIndex) throws Exception {
		if (mappingMode == BUILT_IN_CHAIN_MAPPING) {
			MoleculeInterface m = (MoleculeInterface) molecules
					.get(moleculeIndex);
			if (!(m instanceof PolymerVisualizer))
				return new Integer(0);
			return new Integer(((PolymerVisualizer) m).getChainNumber());
		} else {
			AtomPropertyInterface propertyObject = ((MoleculeInterface) molecules
					.get(moleculeIndex)).getAtomProperty();
			return propertyMethod.invoke(propertyObject, new Object[] {
				new Integer(atomIndex)
			});
		}
	}

	/**
	 * Weights are inversely proportional to squared surface distances and sum to 1. Example:
	 * squared distances 1 and 4 give a sum of 5 and rescale (5 + 1.25) / 100 = 0.0625, so the
	 * weights are 5 / 6.25 = 0.8 and 5 / 25 = 0.2.
	 */
	private void setWeightedValues() throws Exception {
		mValues = new Object[surface.getVertexCount()][];

		for (int i = 0; i < surface.getVertexCount(); i++) {
			float x = surface.getVertexX(i);
			float y = surface.getVertexY(i);
			float z = surface.getVertexZ(i);

			int[] entry = entries.getAtomEntries(i);
			if (entry != null) {
				int atomNr = entry[0];
				float[] distances = new float[atomNr];
				// Despite its name, this accumulates the sum of squared distances, not their mean.
				float averageDistances = 0;

				for (int j = 0; j < atomNr; j++) {
					int moleculeIndex = entry[j * 2 + 1];
					int atomIndex = entry[j * 2 + 2];

					distances[j] = distance(moleculeIndex, atomIndex, x, y, z);

					AtomPropertyInterface propertyObject = ((MoleculeInterface) molecules
							.get(moleculeIndex)).getAtomProperty();
					// Subtracting the type's radius measures from the atom's surface rather than
					// its centre.
					distances[j] -= getRadius(propertyObject.getType(atomIndex));
					// Clamping to a small positive value keeps the later divisions by distances[j]
					// finite when a vertex lies inside an atom's radius.
					if (distances[j] < 0) // correction for distance < vdWradius
						distances[j] = 0.0001f;

					distances[j] = (distances[j] * distances[j]);
					averageDistances += distances[j];
				}

				float rescale = 0;
				for (int j = 0; j < atomNr; j++) {
					// rescale equals the sum of sum / d_j, divided by 100, so dividing by it below
					// normalises the weights.
					rescale += averageDistances / distances[j] / 100;
				}

				Object[] values = new Object[(atomNr * 2)];

				for (int j = 0; j < atomNr; j++) {
					int moleculeIndex = entry[j * 2 + 1];
					int atomIndex = entry[j * 2 + 2];

					float weight = averageDistances
							/ (distances[j] * 100 * rescale);
					values[j * 2] = invoke(moleculeIndex, atomIndex);// Atom
																		// property
					values[j * 2 + 1] = new Float(weight);// Weight
				}

				mValues[i] = values;
			}
		}
	}

	/**
	 * min and max are updated only by vertices that have atom entries; if none do, they keep their
	 * previous values.
	 */
	private void setSingleValues() throws Exception {
		sValues = new Object[surface.getVertexCount()];
		boolean first = true;

		for (int i = 0; i < surface.getVertexCount(); i++) {
			float x = surface.getVertexX(i);
			float y = surface.getVertexY(i);
			float z = surface.getVertexZ(i);

			int[] entry = entries.getAtomEntries(i);
			if (entry != null) {
				int atomNr = entry[0];
				double sValue = 0;
				// Sum and mean use the raw centre distance, unlike the distance-weighted path,
				// which subtracts the radius. Example: values 2 and 4 without decrease give a sum
				// of 6 and a mean of 3.
				if (weightMode == SUM_OF_VALUES || weightMode == MEAN_VALUE) {// TODO
																				// meg
																				// kellene
																				// nezni
																				// hogy
																				// mi
																				// van,
																				// amikor
																				// csak
																				// egy
																				// atomentry
																				// van
					for (int j = 0; j < atomNr; j++) {
						int moleculeIndex = entry[j * 2 + 1];
						int atomIndex = entry[j * 2 + 2];
						sValue += getWeightedValue(((Number) invoke(
								moleculeIndex, atomIndex)).doubleValue(),
								distance(moleculeIndex, atomIndex, x, y, z));
					}
					if (weightMode == MEAN_VALUE)
						sValue /= atomNr;
				} else if (weightMode == NEAREST_VALUE) {
					// With a single atom, no distance is needed and its property is read directly.
					if (atomNr == 1) {
						sValue = ((Number) invoke(entry[1], entry[2]))
								.doubleValue();
					} else {
						int molIdx = -1;
						int atomIdx = -1;
						float minDist = 0;
						for (int j = 0; j < atomNr; j++) {
							int moleculeIndex = entry[j * 2 + 1];
							int atomIndex = entry[j * 2 + 2];
							float d = distance(moleculeIndex, atomIndex, x, y,
									z);
							if (j == 0) {
								molIdx = moleculeIndex;
								atomIdx = atomIndex;
								minDist = d;
							} else if (d < minDist) {
								molIdx = moleculeIndex;
								atomIdx = atomIndex;
								minDist = d;
							}
						}

						sValue = ((Number) invoke(molIdx, atomIdx))
								.doubleValue();
					}
				}

				// min and max are seeded by the first vertex that has an atom entry.
				if (first) {
					first = false;
					min = sValue;
					max = sValue;
				} else {
					if (sValue < min)
						min = sValue;
					if (sValue > max)
						max = sValue;
				}

				// Any weight mode other than the three handled leaves sValue at 0 here.
				sValues[i] = new Double(sValue);// AtomProperty
			}
		}
	}

	/**
	 * Example: value 6 at distance 2 gives 6 unchanged, 3 with the linear decrease and 1.5 with
	 * the square decrease. A zero distance, or a zero reciprocalConstant in the reciprocal-square
	 * mode, yields an infinite double.
	 */
	private double getWeightedValue(double value, float distance) {
		switch (propertyValueDecreasement) {
		case NO_DECREASE:
			return value;
		case DECREASE_LINEAR:
			return value / distance;
		case DECREASE_SQUARE:
			return value / (distance * distance);
		// This scales the inverse-square value by 1 / (4πk), with k taken from reciprocalConstant.
		case DECREASE_RECIPROCAL_SQUARE: {
			return 1 / (4 * Math.PI * reciprocalConstant)
					* (value / (distance * distance));
		}
		default:
			return value;
		}
	}

	/**
	 * Every vertex gets a value here, so min and max are seeded from vertex 0.
	 */
	private void setGridValues() throws Exception {
		sValues = new Object[surface.getVertexCount()];

		for (int i = 0; i < surface.getVertexCount(); i++) {
			float x = surface.getVertexX(i);
			float y = surface.getVertexY(i);
			float z = surface.getVertexZ(i);

			sValues[i] = invoke(x, y, z);

			double sValue = ((Number) sValues[i]).doubleValue();
			if (i == 0) {
				min = sValue;
				max = sValue;
			} else {
				if (sValue < min)
					min = sValue;
				if (sValue > max)
					max = sValue;
			}
		}
	}

	/**
	 * Plain Euclidean distance from the atom's centre to the point.
	 */
	private float distance(int moleculeIndex, int atomIndex, float x, float y,
			float z) {
		MoleculeInterface m = (MoleculeInterface) molecules.get(moleculeIndex);
		AtomPropertyInterface b = m.getAtomProperty();
		float[] pos = new float[] {
				b.getX(atomIndex), b.getY(atomIndex), b.getZ(atomIndex)
		};

		return (float) Math.sqrt(Math.pow((pos[2] - z), 2)
				+ Math.pow((pos[1] - y), 2) + Math.pow((pos[0] - x), 2));
	}

	/**
	 * Any mode other than the two van der Waals modes, including DISTANCE_CONSTANT, returns
	 * constantRadius.
	 */
	float getRadius(int type) {
		float r = 0;
		switch (distanceRadius) {
		case DISTANCE_FROM_VDW:// VanderWaals radius
			r = (float) PeriodicSystem.getVanDerWaalsRadius(type);
			break;
		case DISTANCE_FROM_VDW_EXTENDED:// VanderWaals radius +
										// distanceRadiusExtended
			r = (float) PeriodicSystem.getVanDerWaalsRadius(type)
					+ distanceRadiusExtension;
			break;
		default:// DISTANCE_CONSTANT constant radius
			r = constantRadius;
		}
		return r;

	}

	/**
	 * A point key whose hash uses coordinates rounded to two fraction digits, while equality
	 * compares the exact floats, so equal keys always share a hash.
	 */
	private class EntryKey {
		private float x;

		private float y;

		private float z;

		/**
		 * Each key gets its own default-locale formatter, so the separators inside the hash string
		 * depend on the locale.
		 */
		NumberFormat nf = NumberFormat.getInstance();

		public EntryKey(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;

			nf.setMaximumFractionDigits(2);
		}

		/**
		 * Example: 1.234f formats as "1.23". Points that differ only beyond two decimals collide
		 * in hash but are not equal.
		 */
		public int hashCode() {
			StringBuffer sb = new StringBuffer();
			sb.append(nf.format(x));
			sb.append(nf.format(y));
			sb.append(nf.format(z));

			return sb.toString().hashCode();
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof EntryKey))
				return false;

			EntryKey other = (EntryKey) obj;

			if (other.x != x || other.y != y || other.z != z)
				return false;

			return true;
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an error, so the inline lazy lookup in
	 * setBuiltInPropertyMethod needs no try block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException c) {
			throw new NoClassDefFoundError(c.getMessage());
		}
	}
}
