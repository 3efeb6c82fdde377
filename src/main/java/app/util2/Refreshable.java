package app.util2;

/**
 * A screen that reloads what it shows when asked (BackgroundSync calls refresh() on the current
 * screen after new data arrived). Screens implement one of the six names; each default hands on
 * to the next, so refresh() reaches whichever one a screen implements.
 */
public interface Refreshable {
    default void refresh() {
        refreshData();
    }

    default void refreshData() {
        reloadStudents();
    }

    default void reloadStudents() {
        onRefresh();
    }

    default void onRefresh() {
        reloadLocations();
    }

    default void reloadLocations() {
        onDataRefreshed();
    }

    default void onDataRefreshed() {
        refreshOnUiThread();
    }

    default void refreshOnUiThread() {
    }
}
