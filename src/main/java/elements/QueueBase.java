/*
 * Abstract ConnectionBase subtype with an empty body and no added behaviour.
 */
package elements;

public abstract class QueueBase extends ConnectionBase {
}
