/*
 * Abstract ConnectionBase subtype that declares nothing beyond what it inherits.
 */
package elements;

public abstract class HandlerBase extends ConnectionBase {
}
