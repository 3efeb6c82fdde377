/*
 * Stand-in for the label printer vendor SDK's label size list: only the 29 mm continuous roll that
 * the app selects (its position is the label index sent in the settings).
 */
package labels;

public enum Channel { W29 }
