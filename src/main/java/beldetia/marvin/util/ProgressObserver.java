/*
 * Progress monitor contract: initialise with title, length and increment, then report values.
 */
package beldetia.marvin.util;

public interface ProgressObserver {
    public void initProgressMonitor(String title, int len, int increment);
    public boolean setProgressValue(int x);
    public ProgressObserver newInstance();
}
