/*
 * Abstract ConnectionBase subtype that declares nothing beyond what it inherits.
 */
package elements;

public abstract class MediaBase extends ConnectionBase {
}
