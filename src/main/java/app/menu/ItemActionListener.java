/*
 * Callback pair for confirming or dismissing an action on an item.
 */
package app.menu;

public interface ItemActionListener {
    void onConfirm();
    void onDismiss();
}
