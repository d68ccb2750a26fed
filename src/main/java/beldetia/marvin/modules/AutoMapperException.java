/*
 * Checked exception that stores a cause in its own field, or itself when none is given, and prints
 * that cause's stack trace after its own.
 */
package beldetia.marvin.modules;

public class AutoMapperException extends Exception
{
    private Throwable e = null;

    public AutoMapperException() {
		super();
		e = this;
		}

    public AutoMapperException(String msg)
    {
        super(msg);
        e = this;
    }

    public AutoMapperException(Throwable t)
    {
        super(t.getMessage());
        e = t;
    }

    public AutoMapperException(String msg, Throwable t)
    {
        super(msg);
        e = t;
    }

    public Throwable getThrowable() { return e; }

    public void printStackTrace()
    {
        super.printStackTrace();

        // Skipped when no separate cause was given.
        if (e!=this) {
            System.err.println("Caused by:");
            e.printStackTrace();
        }
    }
}
