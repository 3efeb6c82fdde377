/*
 * Abstract RootBase subtype that adds no members or behaviour of its own.
 */
package elements;

public abstract class GroupBase extends RootBase {
}
