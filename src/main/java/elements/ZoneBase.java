/*
 * Abstract ConnectionBase subtype that declares nothing beyond what it inherits.
 */
package elements;

public abstract class ZoneBase extends ConnectionBase {
}
