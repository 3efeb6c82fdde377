/*
 * Abstract activity base that adds no members of its own to CyBaseActivity.
 */
package app.list;

import app.util2.CyBaseActivity;

public abstract class BaseQuestionTask extends CyBaseActivity {
}
