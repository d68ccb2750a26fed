package beldetia.marvin.modules;

import java.util.BitSet;

/**
 * A function of many variables that {@link Optimization#GradOpt(int, double)} minimises, such as
 * the Dreiding energy of a molecule in {@link Opt3D.MMOptimization}.
 */
interface FunctionOptimization {

    /**
     * Evaluates the function. Bit 3 of trigger first pushes the variables into the model, bit 0
     * asks for the value, bit 1 for the gradient (written into the gradient scratch) and bit 2
     * makes that gradient numeric.
     */
    double GetFunction(BitSet trigger);

    /**
     * The value at variables + alpha * s; the variables are left as they were.
     */
    double GetXFunction(double alpha, double[] s);

    /**
     * The variables, read from the model on each call. The optimiser changes them in place.
     */
    double[] getVariablesScratch();

    /**
     * The gradient that GetFunction fills, parallel to the variables.
     */
    double[] getGradientsScratch();

    /**
     * Each implementation supplies its own Clean3D.debugPrintout. Nothing in this interface says
     * whether it may be null, so callers cannot count on either case.
     */
    Clean3D.debugPrintout getDebug();
}
