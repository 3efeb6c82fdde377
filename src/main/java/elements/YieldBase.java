/*
 * Abstract ConnectionBase subtype with an empty body and no added behaviour.
 */
package elements;

public abstract class YieldBase extends ConnectionBase {
}
