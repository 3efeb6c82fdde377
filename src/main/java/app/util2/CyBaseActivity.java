/*
 * Base for the app's screens: on create it applies the theme, shows the logo and ends the task if
 * no database is open; on resume it runs device checks and ends the task without a database or
 * user; it adds a Help entry, hidden while CyMRegStdYear.btConnected; each user interaction
 * restarts the auto-logout timer.
 */
package app.util2;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.mealreg.CyMRegStdYear;

public abstract class CyBaseActivity extends AppCompatActivity {
  protected void onCreate(android.os.Bundle icicle) {
      super.onCreate(icicle);

      GlobalDataStore.releaseActivity(this);
      GlobalDataStore.applyTheme(this);

      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setDisplayUseLogoEnabled(true);

      // The database is created before finishAffinity ends the task, and return skips the rest of
      // onCreate.
      if (GlobalDataStore.database == null) {
          GlobalDataStore.database = new CypDatabase(this, "ZalvevelSQM");
          this.finishAffinity(); return;
      }
  }

  public boolean onCreateOptionsMenu(android.view.Menu menu) {
	  // Item id 10254 ties this entry to the check in onOptionsItemSelected.
	  android.view.MenuItem helpMen = menu.add(0, 10254, 0, "Help");
	  helpMen.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
	  helpMen.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.cyhelp, null));

	  if (CyMRegStdYear.btConnected) {
		  helpMen.setVisible(false);
	  }

	  return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(android.view.MenuItem item) {
	  int id = item.getItemId();	  

	  if (id == 10254) {
		  if (!CyMRegStdYear.btConnected) GlobalDataStore.openWebView(this);		  
	  }

	  return super.onOptionsItemSelected(item);
  }

    @Override
  protected void onResume() {
      super.onResume();
      GlobalDataStore.checkRootAccess(this);
      GlobalDataStore.warnUsbDebugging(this);
      // A null or empty userGuid counts as no signed-in user, so the task ends.
      if (GlobalDataStore.database == null || (GlobalDataStore.userGuid == null || GlobalDataStore.userGuid.equals(""))) {
          this.finishAffinity(); return;
      }
      GlobalDataStore.checkSyncAvailable(GlobalDataStore.currentActivity2);
  }

    @Override
    public void onUserInteraction() {
        GlobalDataStore.startAutoLogoutTimer();
    }
}
