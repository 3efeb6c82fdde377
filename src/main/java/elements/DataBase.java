/*
 * Member-less RootBase subtype, extended by OptionBase; declares nothing of its own.
 */
package elements;

public abstract class DataBase extends RootBase {
}
