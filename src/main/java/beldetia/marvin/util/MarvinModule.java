package beldetia.marvin.util;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

public abstract class MarvinModule implements Serializable {

  /**
   * The serialVersionUID.
   */
  private static final long serialVersionUID = 2763330874643316763L;

  /**
   * For some internal use, it makes it possible to enquire various
   * informations.
   * @param info The information the caller is interested in.
   * @return The requested information
   */
  public Object getSomething(Object info) {
    // Base implementation answers nothing; subclasses may override it.
    return null;
  }

  /**
   * Calculates the results and returns it. The input object is passed for
   * processing.
   * @param obj The object to process.
   * @return The output object.
   */
  public abstract Object modfunc(Object obj);

  /**
   * Loads a Marvin module found in
   * <CODE>beldetia.marvin.modules</CODE>
   * package.
   *
   * @param modulename the class name of the module to load.
   *        Dots can be used to specify the package.class path, otherwise,
   *        the module is searched in the <CODE>beldetia.marvin.modules</CODE>
   *        package.
   * @param classes a <CODE>Class</CODE> array, parameter types;
   *        <CODE>null</CODE> means the zero-parameter constructor
   * @param parameters an <CODE>Object</CODE> array, the values of the parameters;
   *        this matches in number and type to the array
   *        of <CODE>Class</CODE> parameters;
   *        <CODE>null</CODE> means the zero-parameter constructor;
   *        the <CODE>null</CODE> Object is sent as <CODE>new Object []{null}</CODE>
   * @param callback receives "hourglass" messages around loading the module;
   *        with a <code>null</code> parameter such messages are not issued
   * @return a new instance of the module
   * @throws ClassNotFoundException if the module class is not found
   * @throws NoSuchMethodException if no constructor matches the parameter types
   * @throws InstantiationException see <CODE>java.lang.reflect.Constructor</CODE>
   * @throws IllegalAccessException see <CODE>java.lang.reflect.Constructor</CODE>
   * @throws InvocationTargetException if the constructor throws an exception
   */
  public static Object load(final String modulename, final Class[] classes,
                            final Object[] parameters,
                            final CallbackIface callback)
  throws ClassNotFoundException, NoSuchMethodException,
  LinkageError,
  InstantiationException, IllegalAccessException, InvocationTargetException {
    final int i = modulename.lastIndexOf((int)'.');
    // "foo" maps to beldetia.marvin.modules.foo, and "a.b.foo" maps to
    // beldetia.marvin.a.b.modules.foo.
    final String strSearchname = i < 0 ? "beldetia.marvin.modules." + modulename :
      "beldetia.marvin." + modulename.substring(0,i) + ".modules." +
      modulename.substring(i + 1);
    // The finally block guarantees the "end" message follows "begin" even when loading throws.
    try {
      if (callback != null) {
        callback.callback("hourglass", "begin");
      }
      // Null classes and parameters select the zero-argument constructor.
      return Class.forName(strSearchname).
        getConstructor(classes).newInstance(parameters);
    } finally {
      if (callback != null) {
        callback.callback("hourglass", "end");
      }
    }
  }

  /**
   * Loads a Marvin module found in
   * <CODE>beldetia.marvin.modules</CODE>
   * package using its zero-parameter constructor.
   *
   * @param modulename the class name of the module to load.
   *        Dots can be used to specify the package.class path, otherwise,
   *        the module is searched in the <CODE>beldetia.marvin.modules</CODE>
   *        package.
   * @param callback can be used to inform the caller to change cursor shape
   *        around loading the module; with a <code>null</code> parameter
   *        such messages are not issued
   * @return a new instance of the module or <code>null</code> if it could
   *         not be loaded
   * @throws SecurityException if
   *         the operation is denied by the security manager
   * @see MarvinModule
   */
  public static Object load(final String modulename, final CallbackIface callback)
  throws SecurityException {
    try {
      return load(modulename, null, null, callback);
    } catch (final SecurityException exception) {
      // Security denials reach the caller; every other failure, including linkage errors, becomes
      // null.
      throw exception;
    } catch(final Throwable e) {
      return null;
    }
  }
}
