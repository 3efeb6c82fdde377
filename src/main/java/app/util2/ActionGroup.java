package app.util2;

import java.util.ArrayList;

/**
 * A header of the action list with the actions that share its GroupText.
 */
public class ActionGroup {
    public String title;
    public ArrayList<Action> actions = new ArrayList<Action>();
}
