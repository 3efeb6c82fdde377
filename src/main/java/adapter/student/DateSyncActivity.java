/*
 * Each time a subclass resumes, it sets the shared GlobalDataStore.currentDateTime to today
 * truncated to the start of the day. It then sets currentDate to the first ten characters of that
 * formatted string.
 */
package adapter.student;

import app.util2.CyBaseActivity;
import app.util2.DateUtils;

import com.zalvevel.common.GlobalDataStore;

import java.util.Date;

public abstract class DateSyncActivity extends CyBaseActivity {
    @Override
    protected void onResume() {
        super.onResume();
        try {
            GlobalDataStore.currentDateTime = DateUtils.getNowIso();
            Date parsedDate = DateUtils.parseDate(GlobalDataStore.currentDateTime);
            String formattedDate = DateUtils.formatIso(DateUtils.truncateToDay(parsedDate));
            GlobalDataStore.currentDateTime = formattedDate;
            // If the formatted string is shorter than ten characters, substring throws. The catch
            // then leaves currentDateTime updated and currentDate unchanged.
            GlobalDataStore.currentDate = formattedDate.substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
