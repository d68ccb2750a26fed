/*
 * One string-keyed callback that takes and returns a plain Object.
 */
package beldetia.marvin.util;

public interface CallbackIface {
  public abstract Object callback(String stringValue, Object objectValue);
}
