/*
 * Checked exception that CLQ throws when a parameter is missing or cannot be parsed.
 */
package beldetia.util;


public class ArgumentException extends Exception {

   public ArgumentException() {
      super();
   }

   public ArgumentException(String msg) {
      super(msg);
   }
}
