/*
 * Unchecked exception for license-key file failures and exhausted call limits.
 */
package beldetia.marvin.modules;

public class LicenseException extends RuntimeException {

    public LicenseException() {
        super();
    }
    
    public LicenseException(String s) {
        super(s);
    }
    
}
