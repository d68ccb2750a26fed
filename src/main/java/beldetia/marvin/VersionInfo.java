/*
 * Prints the version and build date constants to standard output when run as a program.
 */
package beldetia.marvin;

public class VersionInfo{

	public static final String MARVIN_VERSION = "4.0.5";
	public static final String BUILD_DATE = "2006-3-24";

	public static void main(String[] args)
	{
		System.out.println("\nMarvin version: "+MARVIN_VERSION+
								" (build: "+BUILD_DATE+")");
	}
}
