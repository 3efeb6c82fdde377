/*
 * Abstract ReaderBase subtype with an empty body and no added behaviour.
 */
package elements;

public abstract class OutputBase extends ReaderBase {
}
