/*
 * Abstract subclass of CyBaseActivity that declares no members of its own.
 */
package app.staff;

import app.util2.CyBaseActivity;

public abstract class BaseStaffPopup extends CyBaseActivity {
}
