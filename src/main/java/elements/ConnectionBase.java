/*
 * Member-less RootBase subtype; ConnectionBaseB, FrameBase, HandlerBase and five others extend it.
 */
package elements;

public abstract class ConnectionBase extends RootBase {
}
