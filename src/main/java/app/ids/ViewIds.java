/*
 * Exposes three fixed integer identifiers as constants of an abstract holder class.
 */
package app.ids;

public abstract class ViewIds {
  
  public static final int idPrimary = 0x7f0901af;
  public static final int idSecondary = 0x7f090420;
  public static final int idTertiary = 0x7f090631;
}
