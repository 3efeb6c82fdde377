/*
 * Abstract ConnectionBase subtype that adds no members or behaviour of its own.
 */
package elements;

public abstract class WriterBase extends ConnectionBase {
}
