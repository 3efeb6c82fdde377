/*
 * Sampler implementation that BaseReading creates, holding a mode that starts as Optim1 and two
 * counters; its static logger is also used by TransportAdapter.
 */
package talnolix;

/** Default Sampler implementation. */

class DefaultSampler implements Sampler
{
    static Logger logger    = new Logger( );

    private enum Mode
    {
        Basic,
        Optim1
    }

    private Mode    mode     = Mode.Optim1;
    private int     count    = 0;
    private int     total    = 0;

    @Override
    public String toString( )
    {
        throw null;
    }
}
