/*
 * Abstract ReaderBase subtype that declares nothing beyond what it inherits.
 */
package elements;

public abstract class NotifyBase extends ReaderBase {
}
