package talnolix;

/** Checked exception carrying an error message. */

public class DeviceException extends Exception
{
    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public DeviceException( String msg )
    {
        super( msg );
    }
}
