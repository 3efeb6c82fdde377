/*
 * Abstract RootBase subtype with an empty body and no added behaviour.
 */
package elements;

public abstract class CommandBase extends RootBase {
}
