/*
 * Member-less RootBase subtype; ErrorCodeBase, NotifyBase and OutputBase all extend it.
 */
package elements;

public abstract class ReaderBase extends RootBase {
}
