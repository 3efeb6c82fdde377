/*
 * Holds a label and a value string, both starting empty rather than null.
 */
package app.util2;

public class TextPair {
	public String label = "";
	public String value = "";
}
