/*
 * Abstract activity base whose onResume only delegates to CyBaseActivity.
 */
package app.list2;

import app.util2.CyBaseActivity;

public abstract class BaseActivity extends CyBaseActivity  {
    protected void onResume() {
        super.onResume();
    }
}
