/*
 * The program's start here (README: bash tools/start.sh): brings up the stand-in servers, runs the
 * launcher activity cyMain under Robolectric (the Android host) and prints what each screen shows.
 * With -Dstart.org=<code> it answers the first-time configuration screen with that organisation code;
 * with -Dstart.user and -Dstart.password it then signs in, runs the first sync and shows the dashboard.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvevel.common.CyAutoConfig;
import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CySync;
import com.zalvevel.sqm.R;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String org = System.getProperty("start.org", "");
        cyMain main;
        if (org.isEmpty()) {
            main = StartFixture.startApp();
            show(main);
            Intent next = Shadows.shadowOf(main).peekNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(CyAutoConfig.class.getName())) {
                show(StartFixture.next(main, CyAutoConfig.class));
            }
            return;
        }
        main = StartFixture.configure(org);
        show(main);
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            StartFixture.login(main, user, System.getProperty("start.password", ""));
            StartFixture.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null || main.isFinishing(), 60000);
            Intent next = startedForResult(main);
            if (next != null && next.getComponent().getClassName().equals(CySync.class.getName())) {
                // the first login's full sync, run as a user would (OK, then the report closed), then the dashboard
                CySync sync = StartFixture.next(main, CySync.class);
                show(sync);
                StartFixture.runSync(sync);
                System.out.println("== sync: " + Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                StartFixture.returnResult(main, sync, 1);
                StartFixture.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
                next = startedForResult(main);
            }
            if (next != null && next.getComponent().getClassName().equals(CyMainDashboard.class.getName())) {
                CyMainDashboard dashboard = StartFixture.next(main, CyMainDashboard.class);
                GridView tiles = dashboard.findViewById(R.id.idGrid);
                Shadows.shadowOf(tiles).populateItems();
                show(dashboard);
                return;
            }
            System.out.println("== next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
        }
    }

    /** The screen the given one asked for last with startActivityForResult, or null. */
    private static Intent startedForResult(Activity activity) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Prints the screen's visible texts, hints included, in layout order. */
    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
