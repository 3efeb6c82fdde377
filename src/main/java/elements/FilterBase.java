/*
 * Abstract RootBase subtype that declares nothing beyond what it inherits.
 */
package elements;

public abstract class FilterBase extends RootBase {
}
