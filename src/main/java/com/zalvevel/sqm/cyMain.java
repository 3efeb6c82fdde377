/*
 * Drives the app's sign-in screen and startup: onCreate opens the local database, prepares shared
 * download threads and a daily restart alarm, requests runtime permissions, then applies stored
 * configuration and shows the login form or opens automatic configuration. Credentials are
 * checked, usually on a worker thread, against the first Users row, a staff PIN, or online
 * authentication when no user is stored, and outcomes reach the main thread as messages to the
 * Handler fields. Child screens report back through onActivityResult, whose result codes reload
 * the form, reopen the dashboard or log out and end the process. State is shared through
 * GlobalDataStore's static fields.
 */
package com.zalvevel.sqm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import app.staff.Staff;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import util.LanguageOption;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Row;
import app.util2.WebService;

import com.zalvevel.chat.ChatService;
import com.zalvevel.common.CyAutoConfig;
import com.zalvevel.common.CyChangePassword;
import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CySync;
import com.zalvevel.common.CyWebView;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.FingerprintAuthCallback;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.MessageService;

import java.io.File;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with FingerprintAuthCallback as its result listener. A fingerprint match arrives in
 * onSuccess, which runs the same validateUser path as a typed login, and a failure text arrives in
 * onError and is shown as a toast.
 */
public class cyMain extends AppCompatActivity implements FingerprintAuthCallback.FingerprintResultListener {
    /**
     * Name of the preferences file shared through this public constant: insertConfigData writes
     * DataBaseName to it, validateUser writes the signed-in name and a zero LoginFailedCount, and
     * resetConfig clears it completely.
     */
    public static String prefsFileName = "CyInfoPrefsFile";
    private EditText userNameInput;
    private EditText passwordInput;
    private TextView waitTimerView;
    private TextView attemptMessageView;

    /**
     * Set to the activity itself in onCreate, so the alert builders in the handlers get an
     * activity context that can host a dialog, and the crash handler has a context for its restart
     * PendingIntent. Being static, it refers to the most recently created instance.
     */
    private static Context appContext;
    /**
     * userName and password hold the credentials under test, taken from the inputs on a typed
     * login or from the first Users row for fingerprint and reconnect logins. The stored fields
     * come from that row, and hashedPassword holds the admin PIN that GlobalDataStore.getAdminPin
     * returns for the stored user name.
     */
    private String userName = "", password = "", storedUserName = "", storedPassword = "", storedPassword2 = "", hashedPassword = "";

    /**
     * Both dialogs are created in onCreate; onLoginClick and uploadTestData configure and show
     * them, so calling either before onCreate would fail on null.
     */
    private ProgressDialog loginProgress = null, uploadProgress = null;
    private Button loginButton = null, cancelButton = null;
    private Activity activity;
    /**
     * failedLoginCount mirrors LoginFailedCount in the CyInvalidLoginAttempt preferences:
     * showLoginAttemptState reloads it and saveInvalidLoginAttempt writes it back. Reaching
     * maxLoginAttempts replaces the login button with the admin PIN reset button.
     */
    private int failedLoginCount = 0, maxLoginAttempts = 10;

    private LinearLayout rootLayout;
    /**
     * Broadcast to RestartReceiver that onCreate schedules for the next midnight; stopServices
     * cancels it. It stays null when onCreate exits early or takes the automatic reset or
     * automatic sync branch, which is why stopServices checks for null.
     */
    private PendingIntent restartPendingIntent;
    /**
     * Taken from the intent's status extra in startScreen, but only when a stored OldVersion
     * equals CurrentVersion. validateUser reads it (1: full sync if the last sync is over five
     * minutes old; 2: forced sync with launchSyncRequested; 4: full sync), and showPackageScreen
     * starts the background sync service only while it is 0.
     */
    public static int launchStatus = 0;
    private Dialog fingerprintDialog;
    private FingerprintAuthCallback fingerprintCallback;

    /**
     * The five runtime permissions the screen needs. requestSpecificPermissions sends them in this
     * order and onRequestPermissionsResult checks grantResults by index 0 to 4, so both must be
     * changed together.
     */
    String writeCalendarPermission = Manifest.permission.WRITE_CALENDAR;
    String readContactsPermission = Manifest.permission.READ_CONTACTS;
    String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
    String phoneStatePermission = Manifest.permission.READ_PHONE_STATE;
    String cameraPermission = Manifest.permission.CAMERA;

    /**
     * Copied in loadLoginScreen from the student list preferences when a reconnect is pending;
     * when true it triggers an automatic login and is handed to the dashboard as the
     * btDevicesNeedReConnect extra.
     */
    private boolean btDevicesNeedReconnect = false;
    /**
     * Passed as deviceResetStatus when fetchDataFromWebService resets local data. It starts at 1
     * and userChangeHandler sets 2 before the delete-all-data fetch, so the stored reset status
     * tells the two cases apart.
     */
    private int resetMode = 1;

    /**
     * Installed as the process default by the constructor. On any uncaught exception it logs and
     * records the throwable with the crash reporter, schedules this activity to be relaunched 15
     * seconds later, and ends the process with status 2.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable thr) {
            Log.v("ZalvevelSQM", "UncaughtExceptionHandler : " + thr.getMessage());
            Logger.log("UncaughtExceptionHandler " + thr.getMessage());
            Logger.log("This crash was Uncaught Exception");

            //send notification of crash
            GlobalDataStore.crashReporter.recordException(thr);

            PendingIntent mPendingIntent;

            // From Android 12 a PendingIntent must declare mutability, so FLAG_MUTABLE is used
            // there and FLAG_ONE_SHOT on older versions. The fixed request code 192837 with the
            // same target intent makes a repeated crash refer to the same PendingIntent entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPendingIntent = PendingIntent.getActivity(appContext, 192837, new Intent(appContext, cyMain.class), PendingIntent.FLAG_MUTABLE);
            } else {
                mPendingIntent = PendingIntent.getActivity(appContext, 192837, new Intent(appContext, cyMain.class), PendingIntent.FLAG_ONE_SHOT);
            }

            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts time since boot including sleep and wakes the device,
            // so the relaunch comes 15,000 ms after the crash even with the screen off.
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, mPendingIntent);

            // The alarm is held by the system's AlarmManager rather than this process, so it still
            // fires after the exit here.
            System.exit(2);
            defaultCrashHandler.uncaughtException(thread, thr);
        }
    };
    /**
     * Read while the fields are initialised, before the constructor replaces the default, so it
     * holds whichever handler was the default when this instance was built; once an earlier cyMain
     * has been constructed, that is the earlier instance's crashHandler.
     */
    private Thread.UncaughtExceptionHandler defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Position tapped in the language dialog; -1 means no choice yet, in which case confirming
     * closes the dialog without changing the language.
     */
    private int selectedLanguageIndex = -1;

    /**
     * Fallback configuration used when GlobalDataStore.findConfigFile returns null: startScreen
     * passes it to insertConfigData and loadLoginScreen prefills the user name from its UserName
     * key.
     */
    public static JSONObject pendingConfig;

    /**
     * All result handlers are bound to the main looper so the login and upload threads can report
     * by message while dialogs and view changes run on the UI thread. This one expects the
     * formatted time under the Duration key that uploadTestData puts in the bundle.
     */
    final Handler uploadSuccessHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain showUploadSuccess ");

            Bundle data = msg.getData();
            String duration = data.getString("Duration");

            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle(R.string.information);
            alert.setMessage("Upload Success"
                    + "\n" + "Duration: " + duration);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            // Showing a dialog for an activity that is finishing fails, so each handler checks
            // isFinishing first and skips only the alert; the password reset and button re-enable
            // below still run.
            if (!activity.isFinishing()) {
                alert.show();
            }
            passwordInput.setText("");
            loginButton.setEnabled(true);
        }
    };

    /**
     * Sent by uploadTestData when GlobalDataStore's pause or cancel flag was raised during the
     * post, and shows the connection failure message.
     */
    final Handler uploadFailedHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain showUploadFaild ");
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle(R.string.information);
            alert.setMessage(R.string.connection_failed);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            if (!activity.isFinishing()) {
                alert.show();
            }

            passwordInput.setText("");
            loginButton.setEnabled(true);
        }
    };

    /**
     * Replaces the upload dialog's text with the string under the Message key; uploadTestData uses
     * it to announce that the connection is up before posting.
     */
    final Handler uploadProgressHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain changeUploadTextProgress ");
            Bundle data = msg.getData();
            String myVal = data.getString("Message");
            uploadProgress.setMessage(myVal);
        }
    };

    /**
     * Counts showPackageScreen calls that find OldVersion different from CurrentVersion. The first
     * forces a sync; the second shows a no-connection error whose OK button exits through
     * onCancelClick instead of syncing again.
     */
    private int versionChangeCount = 0;
    /**
     * Shown when authentication reports account status 3 or the stored AccountStatus is 3.
     * Confirming opens CySync with AutoSync false under request code 1, so its result comes back
     * through onActivityResult.
     */
    final Handler userNotActiveHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain showUserNotActive ");

            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle(R.string.user_not_active_title);
            alert.setMessage(R.string.user_not_active);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Bundle bundleData = new Bundle();
                    bundleData.putBoolean("AutoSync", false);

                    Intent syncIntent = new Intent(cyMain.this, CySync.class);
                    syncIntent.putExtras(bundleData);
                    startActivityForResult(syncIntent, 1);
                }
            });
            if (!activity.isFinishing()) {
                alert.show();
            }

        }
    };

    /**
     * Shown when validateUser accepted the admin PIN (hasNewData) or the password expiry date has
     * passed; confirming opens CyChangePassword under request code 1.
     */
    final Handler changePasswordHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain showChangePassword ");
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle(R.string.warning);
            alert.setMessage(R.string.password_expire_message);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent changePasswordIntent = new Intent(cyMain.this, CyChangePassword.class);
                    startActivityForResult(changePasswordIntent, 1);

                }
            });
            if (!activity.isFinishing()) {
                alert.show();
            }

            loginButton.setEnabled(true);
            passwordInput.setText("");
        }
    };

    /**
     * Final step of a successful login: closes the progress dialog, zeroes and saves the failure
     * count (which also clears any wait deadline, since only a count of 5 stores one), then opens
     * the dashboard under request code 1.
     */
    final Handler showPackagesHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain showPackages ");
            hideProgressHandler.sendEmptyMessage(0);
            failedLoginCount = 0;
            saveInvalidLoginAttempt();
            Intent dashboardIntent = new Intent(cyMain.this, CyMainDashboard.class);
            dashboardIntent.putExtra("btDevicesNeedReConnect", btDevicesNeedReconnect);
            startActivityForResult(dashboardIntent, 1);
        }
    };

    /**
     * Dismisses the login progress dialog and re-enables the button; exceptions from either call
     * are swallowed so the many senders need not check the dialog's state.
     */
    final Handler hideProgressHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain hideProgress ");
            try {
                loginProgress.dismiss();
                loginButton.setEnabled(true);
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Increments the failure count after the alert, then persists it and refreshes the attempt
     * view. Example: a fifth failure makes the count 5, saveInvalidLoginAttempt stores a deadline
     * 300,000 ms ahead, and showLoginAttemptState starts the countdown; a tenth switches to the
     * admin PIN reset button.
     */
    final Handler invalidLoginHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain showInvalidLogin ");
            hideProgressHandler.sendEmptyMessage(0);
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle(R.string.info);
            alert.setMessage(R.string.invalid_login);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            if (!activity.isFinishing()) {
                alert.show();
            }
            passwordInput.setText("");
            loginButton.setEnabled(true);

            failedLoginCount++;
            saveInvalidLoginAttempt();
            showLoginAttemptState();

        }
    };

    /**
     * Shown when a login or upload needs the network and CommonUtils.isOnline reports none; unlike
     * the invalid login case it leaves the failure count alone.
     */
    final Handler noInternetHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain showNoInternet ");
            hideProgressHandler.sendEmptyMessage(0);
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle(R.string.error);
            alert.setMessage(R.string.no_internet_connection);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            if (!activity.isFinishing()) {
                alert.show();
            }
            passwordInput.setText("");
            loginButton.setEnabled(true);

        }
    };

    /**
     * Shown when the typed name differs from the stored user and no staff match exists. Delete all
     * data refetches from the web service on a new thread, because fetchDataFromWebService
     * authenticates synchronously; Cancel puts the stored name back and clears the password.
     */
    final Handler userChangeHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Logger.log("cyMain showUserChange ");

            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle(R.string.user_change);
            alert.setMessage(R.string.user_change_message);
            alert.setPositiveButton(R.string.delete_all_data, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //Fetch user details from web service
                    if (CommonUtils.isOnline(appContext)) {
                        // Makes the following reset record status 2, distinguishing a user change
                        // from the default status 1.
                        resetMode = 2;
                        new Thread(new Runnable() {
                            public void run() {
                                fetchDataFromWebService(true);
                            }
                        }).start();
                    } else {
                        noInternetHandler.sendEmptyMessage(0);
                    }
                }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    userNameInput.setText(storedUserName);
                    passwordInput.setText("");
                    loginButton.setEnabled(true);
                    hideProgressHandler.sendEmptyMessage(0);
                }
            });
            if (!activity.isFinishing()) {
                alert.show();
            }
        }
    };

    /**
     * Installing the handler at construction makes it active before onCreate, so crashes during
     * setup also trigger the delayed relaunch.
     */
    public cyMain() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * Builds a single-choice list of the supported languages and checks the saved language_id,
     * which works because the ids in getSupportLanguageList equal their list positions (0 to 3).
     * Confirming with a tapped row saves and applies that language through updateAppLanguage,
     * which restarts the activity.
     */
    private void showChangeLanguageDialog() {
        Logger.log("cyMain changeLanguage ");
        View languageLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_change_language, null);
        ListView languageListView = (ListView) languageLayout.findViewById(R.id.listViewLanguage);
        final Button dialogButton = (Button) languageLayout.findViewById(R.id.btnConfirm);
        final Dialog dialog = new Dialog(cyMain.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView titleView = (TextView) languageLayout.findViewById(R.id.dialogTitle);
        titleView.setText("Change Language");
        dialog.setContentView(languageLayout);

        languageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final List<LanguageOption> languages = getSupportLanguageList();

        // Forces black text and, below, a white list background so the entries stay readable
        // whatever theme the application context supplies.
        ArrayAdapter<LanguageOption> languageAdapter = new ArrayAdapter<LanguageOption>(getApplicationContext(), android.R.layout.simple_list_item_single_choice, languages)
        {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(Color.BLACK);
                return textView;
            }
        };
        languageListView.setAdapter(languageAdapter);
        languageListView.setBackgroundColor(Color.WHITE);
        //select current language
        SharedPreferences prefs = getSharedPreferences("CyLanguage", Context.MODE_PRIVATE);
        // language_id defaults to 0, the Device Language entry, when nothing has been chosen.
        int current = prefs.getInt("language_id", 0);
        languageListView.setItemChecked(current, true);

        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                selectedLanguageIndex = position;
            }
        });

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( selectedLanguageIndex != -1) {
                    LanguageOption selectedLanguage = languages.get(selectedLanguageIndex);
                    updateAppLanguage(selectedLanguage.getId(), selectedLanguage.getCode());
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Applies the saved language code before the layout is inflated in onCreate. An empty code or
     * 0, the Device Language entry, falls back to the device locale; a saved si yields new Locale
     * of si.
     */
    private void applySavedLanguage() {
        Logger.log("cyMain checkAppLanguage ");
        SharedPreferences prefs = getSharedPreferences("CyLanguage", Context.MODE_PRIVATE);
        String language = prefs.getString("language", "");
        if (language.equals("") || language.equals("0")) language = Locale.getDefault().getLanguage();
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Configuration.setLocale exists from API 17; on older versions the configuration is
        // written back with its locale unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(new Locale(language.toLowerCase()));
        }
        resources.updateConfiguration(configuration, displayMetrics);

    }

    /**
     * True when all five permissions are granted; a single missing one makes onCreate request the
     * whole set again.
     */
    private boolean hasAllPermissions() {
        GlobalDataStore.crashReporter.log("cyMain checkIfAlreadyHavePermission ");
        return
                (ContextCompat.checkSelfPermission(this, writeCalendarPermission) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, readContactsPermission) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, fineLocationPermission) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, phoneStatePermission) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, cameraPermission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Empties the app's cache directory by deleting it with its contents; any exception is printed
     * and ignored so callers such as stopServices continue.
     */
    public static void clearCache(Context context) {
        try {
            final File dir = context.getCacheDir();
            deleteRecursive(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, since a directory can only be removed once empty. It stops at the first
     * child that fails and returns false, leaving later children in place; null or a path that is
     * neither file nor directory also returns false. Example: a folder holding one file and one
     * empty subfolder is removed in three deletes and yields true.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    /**
     * Builds the fixed language list. Each id equals the entry's position, which the dialog relies
     * on to check the saved language, and the code 0 on the first entry tells applySavedLanguage
     * to use the device locale.
     */
    private List<LanguageOption> getSupportLanguageList() {
        Logger.log("cyMain getSupportLanguageList ");
        List<LanguageOption> languages = new ArrayList<>();
        LanguageOption defaultLanguage = new LanguageOption();
        defaultLanguage.set(0, "Device Language", "0");
        languages.add(defaultLanguage);
        LanguageOption english = new LanguageOption();
        english.set(1, "English", "en");
        languages.add(english);
        LanguageOption sinhala = new LanguageOption();
        sinhala.set(2,"Sinhala","si");
        languages.add(sinhala);
        LanguageOption welsh = new LanguageOption();
        welsh.set(3,"Welsh","cy");
        languages.add(welsh);
        return languages;
    }

    /**
     * Tags crash reports with the stored user. The LEFT OUTER JOIN keeps users with no matching
     * location, in which case Address1 is null and the site and location keys stay empty.
     */
    private void reportCrashlyticsUser() {
        GlobalDataStore.crashReporter.log("cyMain initCrashlyticsReport");

        // adbWarningShown is set in onCreate for debuggable builds, so this marks their reports as
        // Debug.
        if(GlobalDataStore.adbWarningShown){
            GlobalDataStore.crashReporter.setCustomKey("Version", "Debug");
        }
        if (GlobalDataStore.database != null) {
            ArrayList<Row> rows = GlobalDataStore.database.executeQuery("Select U.Name, U.UserName, U.UserGuid, U.LocationGuid, L.Address1 FROM users AS U LEFT OUTER JOIN Locations AS L ON U.LocationGuid = L.LocationGuid;");
            if (!rows.isEmpty()) {
                Row row = rows.get(0);
                String siteAddress = "";
                String name = row.getValue("Name");
                String userName = row.getValue("UserName");
                String userGuid = row.getValue("UserGuid");
                String locationGuid = "";
                if(row.getValue("Address1") != null)
                {
                    siteAddress = row.getValue("Address1");
                    locationGuid = row.getValue("LocationGuid");
                }

                GlobalDataStore.crashReporter.setCustomKey("Username", name);
                GlobalDataStore.crashReporter.setCustomKey("UserGuid", userGuid);
                GlobalDataStore.crashReporter.setCustomKey("Database name", GlobalDataStore.databaseName);
                GlobalDataStore.crashReporter.setCustomKey("Site", siteAddress);
                GlobalDataStore.crashReporter.setCustomKey("LocationGuid", locationGuid);
            }
        }
    }

    /**
     * Validates and stores server configuration. Both WebServiceURL and DBName must be present and
     * non-null, otherwise nothing changes and false is returned. On success it replaces the two
     * AppData rows, points the web service at the URL, and saves the database name and URL to
     * preferences through GlobalDataStore.currentActivity2, which onCreate must already have set.
     * An optional DeviceId becomes the device id and the database key.
     */
    public static boolean insertConfigData(JSONObject configData) throws JSONException {
        GlobalDataStore.crashReporter.log("cyMain insertConfigData" + configData);
        boolean success = false;
        if (configData.has("WebServiceURL") && !configData.isNull("WebServiceURL") && configData.has("DBName") && !configData.isNull("DBName")) {
            //Returns true if key exists and value in the key is not null.
            String webServiceUrl = configData.getString("WebServiceURL");
            String dbName = configData.getString("DBName");

            // Deleting both names first keeps one row per name when the configuration is applied
            // again.
            GlobalDataStore.database.executeNonQuery("DELETE FROM AppData WHERE ConfigName = 'WebServiceURL' OR ConfigName = 'DBName' ;");
            // Single quotes are doubled to keep the value inside the SQL string literal, so a'b is
            // written as the literal 'a''b'.
            String sql = "INSERT INTO AppData (ConfigName, ConfigValue) VALUES('WebServiceURL', '" + webServiceUrl.replace("'", "''") + "');";
            GlobalDataStore.database.executeNonQuery(sql);
            sql = "INSERT INTO AppData (ConfigName, ConfigValue) VALUES('DBName', '" + dbName.replace("'", "''") + "');";
            GlobalDataStore.database.executeNonQuery(sql);
            GlobalDataStore.webService.url = webServiceUrl;

            SharedPreferences infoPrefs = GlobalDataStore.currentActivity2.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = infoPrefs.edit();
            editor.putString("DataBaseName", dbName);
            editor.commit();

            SharedPreferences userPrefs = GlobalDataStore.currentActivity2.getSharedPreferences("CyUser", MODE_PRIVATE);
            SharedPreferences.Editor userEditor = userPrefs.edit();
            userEditor.putString("webServiceUrl", webServiceUrl);
            userEditor.apply();

            // DeviceId is optional; without it the id created by loadDeviceId stays in use.
            if (configData.has("DeviceId")) {
                String deviceId = configData.getString("DeviceId");
                GlobalDataStore.deviceUuid = deviceId;
                GlobalDataStore.database.database.rawExecSQL(String.format("PRAGMA key = '%s'", deviceId));

                SharedPreferences devicePrefs = GlobalDataStore.currentActivity2.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
                editor = devicePrefs.edit();
                editor.putString("DeviceUUID", GlobalDataStore.deviceUuid);
                editor.apply();
            }
            success = true;
        }

        return success;
    }


    /**
     * Starts a fingerprint login on API 23 and up. The dialog shows even if no cipher is
     * available, but only a non-null cipher starts authentication; a match then arrives in
     * onSuccess, which runs validateUser with the userName and password loadLoginScreen copied
     * from the stored row. Exceptions are swallowed, leaving the typed login available.
     */
    private void startFingerprintLogin() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                fingerprintDialog = new Dialog(activity);
                LayoutInflater mInflater = LayoutInflater.from(activity);
                View fingerprintLayout = mInflater.inflate(R.layout.fingerprint_layout, null);


                TextView dialogTitle = (TextView) fingerprintLayout.findViewById(R.id.dialogTitle);
                TextView dialogParagraph = (TextView) fingerprintLayout.findViewById(R.id.fingerprintMessage);
                TextView btnCancel = (TextView) fingerprintLayout.findViewById(R.id.fingerprintCancel);

                dialogTitle.setText(R.string.confirm_pin_title);
                dialogParagraph.setText(R.string.confirm_pin_text);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only dismisses the dialog; onSuccess checks that it is still showing, so
                        // a later match is ignored.
                        fingerprintDialog.dismiss();
                    }
                });

                GlobalDataStore.createAesKey();
                Cipher cipher = GlobalDataStore.getCipher();
                if (cipher != null) {

                    FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

                    // The callback is kept in a field so onDestroy can cancel the listening.
                    fingerprintCallback = new FingerprintAuthCallback(cyMain.this, this);
                    fingerprintCallback.authenticate(fingerprintManager, cryptoObject);
                }

                fingerprintDialog.setContentView(fingerprintLayout);
                fingerprintDialog.show();

            }
        } catch (Exception e) {
        }
    }

    /**
     * Request code 101 is the one onRequestPermissionsResult handles; the array order fixes the
     * grantResults indexes it checks.
     */
    private void requestSpecificPermissions() {
        GlobalDataStore.crashReporter.log("cyMain requestForSpecificPermission ");
        ActivityCompat.requestPermissions(
                this,
                new String[]{writeCalendarPermission, readContactsPermission, fineLocationPermission, phoneStatePermission, cameraPermission},
                101
        );
    }

    /**
     * Wipes the local installation: stops background work, cancels notifications, stops services
     * and the restart alarm, records keepUserData, deletes the database, then stores the reset
     * status and turns fingerprint login off so loadLoginScreen will not start it. Status values
     * come from resetMode (1 or 2) in fetchDataFromWebService, the intent in
     * resetTabAutomatically, 5 from onLoginClick and 4 from startScreen case 5.
     */
    private void resetAppData(boolean keepUserData ,int deviceResetStatus) {
            // Application reset: stops background work and services and deletes the database
            Logger.log("cyMain resetData");
            GlobalDataStore.stopBackgroundWork();
            try{
                // Any exception from cancelling notifications is only printed, so the reset
                // continues.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }catch(Exception e){
                e.printStackTrace();
            }
            stopServices();

            // Set as a GlobalDataStore flag, not a parameter, before deleteDatabase is called.
            GlobalDataStore.keepUserData = keepUserData;

            GlobalDataStore.deleteDatabase();

            SharedPreferences deviceSP = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = deviceSP.edit();
            editor.putInt("deviceResetStatus", deviceResetStatus);
            editor.putBoolean("enableFingerPrintLogin", false);
            editor.apply();
    }

    /**
     * With no Users rows, meaning the device is not yet configured, it zeroes the failure count
     * and the wait deadline and returns true; otherwise it changes nothing and returns false.
     */
    private boolean resetLoginAttempts() {
        Logger.log("cyMain resetLoginAttempt ");
        //Check if any user data in the Users table exist, this means initial config done
        ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT * FROM Users;");
        if (rows.isEmpty()) {
            SharedPreferences invalidLoginAttemptSP = getSharedPreferences("CyInvalidLoginAttempt", MODE_PRIVATE);
            SharedPreferences.Editor editor = invalidLoginAttemptSP.edit();
            editor.putInt("LoginFailedCount", 0);
            editor.putLong("LoginWaitingTimer", 0);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Menu action that posts the AppParameters table to the UploadTest endpoint and reports the
     * elapsed time. The progress dialog is shown here on the UI thread, the network work runs on a
     * worker thread, and results come back through the upload handlers. With no AppParameters rows
     * nothing is posted and no result dialog appears; only the progress dialog closes.
     */
    private void uploadTestData() {
        Logger.log("cyMain CheckUpload ");
        uploadProgress.setMessage(getString(R.string.depreciation_test_uploading));
        uploadProgress.setIndeterminate(true);
        uploadProgress.setCancelable(true);

        if (!activity.isFinishing()) {
            uploadProgress.show();
        }

        Thread uploadTestThread = new Thread(new Runnable() {

            public void run() {

                if (CommonUtils.isOnline(appContext) == true){
                    Calendar calendar = Calendar.getInstance();
                    Message msg = uploadProgressHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("Message", "Connected Uploading .....");
                    msg.setData(b);
                    uploadProgressHandler.sendMessage(msg);

                    // Rows are turned into INSERT statements with Row.toInsertSql and joined into
                    // one string, sent as the Data parameter together with the typed user name and
                    // the device id.
                    ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT * FROM AppParameters");
                    if (!rows.isEmpty()) {
                        String sql = "";
                        for (Row row : rows) {
                            sql += row.toInsertSql("AppParameters");
                            sql += row.toInsertSql("AppParameters");
                        }

                        RequestParams params = new RequestParams();
                        params.put("UserId", userNameInput.getText().toString());
                        params.put("DeviceId", GlobalDataStore.deviceUuid);
                        params.put("Data", sql);

                        // The shared pause and cancel flags are reset just before the post, so
                        // only a pause or cancel raised during this upload counts as failure.
                        Boolean isCancelled = false;
                        GlobalDataStore.isPaused = false;
                        GlobalDataStore.isCancelled = false;

                        GlobalDataStore.webService.post("UploadTest", params);
                        if (GlobalDataStore.isPaused || GlobalDataStore.isCancelled) {
                            isCancelled = true;
                        }
                        if (isCancelled) {

                            uploadFailedHandler.sendEmptyMessage(0);
                            GlobalDataStore.isPaused = false;
                            GlobalDataStore.isCancelled = false;
                        } else {
                            Calendar endCalendar = Calendar.getInstance();
                            // Elapsed milliseconds from just before the connection message to the
                            // end of the post.
                            long duration = endCalendar.getTimeInMillis() - calendar.getTimeInMillis();

                            Calendar calTime = Calendar.getInstance();
                            calTime.set(Calendar.HOUR, 0);
                            calTime.set(Calendar.MINUTE, 0);
                            calTime.set(Calendar.SECOND, 0);
                            calTime.set(Calendar.MILLISECOND, 0);
                            calTime.setTimeInMillis(duration);

                            Format formatter = new DecimalFormat("00");
                            // Formats minutes and seconds with two digits each: 125,000 ms gives
                            // 02 and (125 % 60) = 05, so 02:05. Minutes are not wrapped into
                            // hours, so 3,700,000 ms shows as 61:40.
                            String time = formatter.format(duration / 60000) + ":" + formatter.format((duration / 1000) % 60);

                            Message successMsg = uploadSuccessHandler.obtainMessage();
                            Bundle successData = new Bundle();
                            successData.putString("Duration", time);
                            successMsg.setData(successData);
                            uploadSuccessHandler.sendMessage(successMsg);
                        }
                    }
                } else {
                    noInternetHandler.sendEmptyMessage(0);
                }

                // Reached online, offline and with no rows, and posted to the UI thread because
                // dialogs must be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadProgress.isShowing()) {
                            uploadProgress.dismiss();
                        }
                    }
                });
            }
        });
        uploadTestThread.setPriority(Thread.MAX_PRIORITY);
        uploadTestThread.start();
    }

    /**
     * Used once the account is blocked, when the password field holds the admin PIN for the stored
     * user name. A match marks hasNewData, loads the user globals from the first Users row and
     * shows the password-change prompt; otherwise a toast reports an invalid PIN.
     */
    private void resetPassword() {
        Logger.log("cyMain resetPassword ");
        userName = userNameInput.getText().toString().trim().toLowerCase();
        password = passwordInput.getText().toString();

        hashedPassword = GlobalDataStore.getAdminPin(storedUserName);

        if (hashedPassword.equals(password)) {
            GlobalDataStore.hasNewData = true;
            ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT * FROM Users;");
            if (!rows.isEmpty()) {
                Row row = rows.get(0);
                GlobalDataStore.userGuid = row.getValue("UserGuid");
                GlobalDataStore.userSecurityLevel = Integer.parseInt(row.getValue("SecurityLevel"));
                GlobalDataStore.userPassword = row.getValue("Password");
                GlobalDataStore.passwordExpiry = row.getValue("PasswordExpiresOn");
                changePasswordHandler.sendEmptyMessage(0);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.invalid_admin_pin, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Authenticates the entered credentials online and, for an active account, resets local data
     * with resetMode, starts background sync and opens CySync to download the account. The
     * authentication call is synchronous; userChangeHandler and the login thread call this from
     * worker threads.
     */
    private void fetchDataFromWebService(boolean keepUserData) {
        //Get Data From webservice
        Logger.log("cyMain GetDataFromWebService ");

        Boolean isAuth = GlobalDataStore.initialWebAuthenticate(userName, password);
        if (isAuth == true) {
            // account status "3": user not active
            if(GlobalDataStore.userStatusId.equalsIgnoreCase("3")){
                userNotActiveHandler.sendEmptyMessage(0);
            }else{
                GlobalDataStore.keepUserData = keepUserData;
                hideProgressHandler.sendEmptyMessage(0);

                // Local data is wiped only after the account proved valid and active, so a wrong
                // password leaves the existing installation untouched.
                resetAppData(GlobalDataStore.keepUserData, resetMode );

                GlobalDataStore.startBackgroundSyncService(getApplicationContext());

                // clear the copied config from the clipboard
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty plain-text clip replaces whatever the clipboard held.
                ClipData clip = ClipData.newPlainText("WordKeeper", "");
                clipboard.setPrimaryClip(clip);

                Intent syncIntent = new Intent(cyMain.this, CySync.class);
                startActivityForResult(syncIntent, 1);

            }
        } else {
            // Wrong credentials go through invalidLoginHandler and count as a failed attempt.
            invalidLoginHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Automatic reset requested by the launching intent: resets with user data kept, reads the web
     * service URL and stored user back from the database and logs in again on a worker thread,
     * opening an automatic CySync. If no Users row can be read after the reset, the user is asked
     * to log in manually.
     */
    private void resetTabAutomatically(int deviceResetStatus) {
        Logger.log("cyMain resetTabAutomatically");

        resetAppData(true, deviceResetStatus );

        ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT ConfigValue FROM AppData WHERE ConfigName = 'WebServiceURL' " );
        if(!rows.isEmpty()){
            Row row = rows.get(0);
            GlobalDataStore.webService.url = row.getValue("ConfigValue");
        }

        rows = GlobalDataStore.database.executeQuery("SELECT UserName, Password FROM Users" );

        if(!rows.isEmpty()){

            String autoSyncUserName ="";
            String autoSyncPassword ="";

            autoSyncUserName = rows.get(0).getValue("UserName");
            autoSyncPassword = rows.get(0).getValue("Password");

            Log.d("ddddddddd","InitialWebAuthenticate");
            final String authUserName = autoSyncUserName;
            final String authPassword = autoSyncPassword;
            // A worker thread is needed because initialWebAuthenticate is synchronous and this
            // runs from onCreate on the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    Boolean isAuth = GlobalDataStore.initialWebAuthenticate(authUserName, authPassword);
                    if (isAuth == true) {
                        // account status "3": user not active
                        if(GlobalDataStore.userStatusId.equalsIgnoreCase("3")){
                            userNotActiveHandler.sendEmptyMessage(0);
                        }else{

                            Intent syncIntent = new Intent( getApplicationContext(), CySync.class);
                            syncIntent.putExtra("AutoSync", true);
                            startActivityForResult(syncIntent, 1);
                        }
                    } else {
                        invalidLoginHandler.sendEmptyMessage(0);
                    }
                }
            }).start();
        }else {
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle("Something went wrong");
            alert.setMessage("Please login manually");
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            if(!activity.isFinishing()) {
                alert.show();
            }
        }
    }

    /**
     * Loads or creates the persistent device id: a random UUID is generated on every call but
     * stored only when no DeviceUUID exists, so the id stays fixed once written. It also loads the
     * SMTP settings and records CurrentVersion, which startScreen and showPackageScreen compare
     * with OldVersion.
     */
    private void loadDeviceId() {
        Logger.log("cyMain GetDeviceIDFromPreferences ");
        SharedPreferences devicePrefs = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);

        UUID IMEI = UUID.randomUUID();
        GlobalDataStore.deviceUuid = devicePrefs.getString("DeviceUUID", "");
        if (GlobalDataStore.deviceUuid.length() == 0) {
            GlobalDataStore.deviceUuid = IMEI.toString();
            SharedPreferences.Editor editor = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE).edit();
            editor.putString("DeviceUUID", GlobalDataStore.deviceUuid);
            editor.commit();
        }
        try {
            GlobalDataStore.smtpServer = devicePrefs.getString("SMTPServer", "");
            GlobalDataStore.smtpUserName = devicePrefs.getString("SMTPUserName", "");
            GlobalDataStore.smtpPassword = devicePrefs.getString("SMTPPassword", "");
            GlobalDataStore.smtpPort = devicePrefs.getString("SMTPPort", "");
            GlobalDataStore.smtpSsl = devicePrefs.getBoolean("SMTPSsl", false);

            //Update Version on App update.
            PackageManager manager = appContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            SharedPreferences syncPrefs = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor syncEditor = syncPrefs.edit();
            // Dots are removed from the version name, so 2.4.1 is stored as 241.
            syncEditor.putString("CurrentVersion", info.versionName.replace(".", ""));
            syncEditor.commit();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the attempt area from the stored count. With no configured user everything is reset
     * and hidden. Otherwise 10 or more failures replace the login button with the reset button and
     * turn the password field into an admin PIN entry; 1 to 9 show how many attempts remain, for
     * example 3 failures show 7; 0 shows the normal form.
     */
    private void showLoginAttemptState() {
        Logger.log("cyMain showInvalidLoginAttempt ");

        final Button btnResetPassword = (Button) findViewById(R.id.btnResetPassword);
        attemptMessageView = (TextView) findViewById(R.id.attempt_message);
        waitTimerView = (TextView) findViewById(R.id.wait_timer);

        // resetLoginAttempts also zeroes the stored counters when no user exists, so failures
        // before configuration are not carried forward.
        if (!resetLoginAttempts()) {
            SharedPreferences invalidLoginAttemptSP = getSharedPreferences("CyInvalidLoginAttempt", MODE_PRIVATE);
            failedLoginCount = invalidLoginAttemptSP.getInt("LoginFailedCount", 0);
            long loginWaitUntil = invalidLoginAttemptSP.getLong("LoginWaitingTimer", 0);

            if (failedLoginCount >= maxLoginAttempts) {
                loginButton.setVisibility(View.GONE);
                btnResetPassword.setVisibility(View.VISIBLE);
                btnResetPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetPassword();
                    }
                });
                attemptMessageView.setVisibility(View.VISIBLE);
                attemptMessageView.setText(R.string.password_blocked_message);
                passwordInput.setHint(R.string.reset_system_password);
            } else if (failedLoginCount > 0) {
                loginButton.setVisibility(View.VISIBLE);
                btnResetPassword.setVisibility(View.GONE);
                attemptMessageView.setVisibility(View.VISIBLE);
                attemptMessageView.setText((String.valueOf(maxLoginAttempts - failedLoginCount) + " " +
                        getString(R.string.password_warning_message)));
                // A wait exists only at exactly 5 failures, since saveInvalidLoginAttempt stores a
                // deadline only for that count and writes 0 for any other.
                if (loginWaitUntil != 0 && failedLoginCount == 5) {
                    showLoginWaitTimer(loginWaitUntil);
                }
            } else {
                passwordInput.setHint(R.string.login_entry_password);
                loginButton.setVisibility(View.VISIBLE);
                btnResetPassword.setVisibility(View.GONE);
                attemptMessageView.setVisibility(View.GONE);
                waitTimerView.setVisibility(View.GONE);
            }
        } else {
            passwordInput.setHint(R.string.login_entry_password);
            loginButton.setVisibility(View.VISIBLE);
            btnResetPassword.setVisibility(View.GONE);
            attemptMessageView.setVisibility(View.GONE);
            waitTimerView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the login form from the database and starts post-configuration work. It shows the
     * version name and the institution (AppInfo's CompanyName when present, else the stored
     * DBName), the stored or decoded logo, and prefills user names. Then, if a reconnect is
     * pending, it logs in automatically; otherwise, with a stored user and fingerprint login
     * enabled, it opens the fingerprint dialog.
     */
    private void loadLoginScreen() {
        Logger.log("cyMain LoadLoginScreen ");

        //Refresh Login Screen Button
        showLoginAttemptState();

        try {
            String packageName = getApplicationContext().getPackageName();
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            TextView appVersionView = (TextView) findViewById(R.id.appVersion);
            TextView appTitleText = (TextView) findViewById(R.id.appTitle);
            // The appTitle view gets the version name here, and appVersion gets the institution
            // name at the end of this block.
            appTitleText.setText(info.versionName);

            String instituteString = "";
            // DBName also becomes GlobalDataStore.databaseName, which the crash report keys
            // include later in this method.
            ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT ConfigValue FROM AppData WHERE ConfigName = 'DBName';");
            if (!rows.isEmpty()) {
                Row row = rows.get(0);
                instituteString = row.getValue("ConfigValue");
                GlobalDataStore.databaseName = instituteString;
            }
            rows.clear();

            rows = GlobalDataStore.database.executeQuery("SELECT AppLogoCE, CompanyName from AppInfo;");
            ImageView loginImage = (ImageView) findViewById(R.id.loginImage);
            loginImage.setImageResource(R.drawable.zalvevel_logo);
            if (!rows.isEmpty()) {
                Row row = rows.get(0);
                String base64Logo = row.getValue("AppLogoCE");
                instituteString = row.getValue("CompanyName");

                // The default logo set above stays when AppLogoCE is empty or its Base64 cannot be
                // decoded.
                if(base64Logo != null && base64Logo.length()>0){
                    try {
                        byte[] imageAsBytes = Base64.decode(base64Logo, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                        loginImage.setImageBitmap(decodedByte);
                    } catch (Exception e) {
                    }
                }
            }
            appVersionView.setText(instituteString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored user means configuration is complete, so background work and the close period
        // are loaded now.
        ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT * FROM Users;");
        if (!rows.isEmpty()) {

            //Load Basic Background Services
            GlobalDataStore.startBackgroundWork();

            GlobalDataStore.loadClosePeriod(getApplicationContext());

            Row row = rows.get(0);
            storedUserName = row.getValue("UserName");
            storedPassword = row.getValue("Password");

            try {
                storedPassword2 = row.getValue("Password2");
                if (storedPassword2 == null) {
                    storedPassword2 = "";
                }
            } catch (Exception e) {
            }

            userNameInput.setText(storedUserName);

            SharedPreferences deviceSP = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
            // With staff login enabled, the name of the last staff member or user who signed in
            // replaces the stored user name in the field.
            GlobalDataStore.staffLogin = deviceSP.getBoolean("EnableStaffLogin", false);
            GlobalDataStore.lastLoggedInUserName = deviceSP.getString("LastLoggedInUserName", "");

            if(GlobalDataStore.staffLogin && GlobalDataStore.lastLoggedInUserName.length()>0){
                userNameInput.setText(GlobalDataStore.lastLoggedInUserName);
            }
            passwordInput.requestFocus();

            // The guest account with its default password gets the password prefilled and sets
            // isConnected2.
            if (storedUserName.equalsIgnoreCase("guest") && storedPassword.equals("password")) {
                passwordInput.setText(storedPassword);
                GlobalDataStore.isConnected2 = true;
            }

            try{
                // Boolean.parseBoolean yields true only for the text true in any case, so a
                // missing or other value leaves the device unlocked; onResume uses this flag to
                // decide about the launcher.
                GlobalDataStore.deviceLocked = Boolean.parseBoolean(row.getValue("DeviceLocked"));
            }catch(Exception e){

            }
        } else {
            //Check configuration file exists
            try {
                // Without a stored user, the name comes from the configuration file or, failing
                // that, from pendingConfig; focus goes to the password when a name was filled in.
                File configFile = GlobalDataStore.findConfigFile();

                if (configFile != null) {
                    JSONObject configData = GlobalDataStore.readJsonFile(configFile.getName());
                    if (configData != null && configData.has("UserName")  && !configData.isNull("UserName") ) {
                        try {
                            userNameInput.setText(configData.getString("UserName"));
                            passwordInput.requestFocus();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        userNameInput.requestFocus();
                    }
                } else {
                    if (pendingConfig != null && pendingConfig.has("UserName")  && !pendingConfig.isNull("UserName") ) {
                        userNameInput.setText(pendingConfig.getString("UserName"));
                        passwordInput.requestFocus();
                    }else{
                        userNameInput.requestFocus();
                    }
                }

            } catch (Exception e) {
                userNameInput.requestFocus();
                e.printStackTrace();
            }
        }

        reportCrashlyticsUser();

        SharedPreferences studentsPrefs = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);

        // btDeviceConnected is consulted only when a reconnect is flagged; if it was connected,
        // the flag is cleared, the stored credentials are validated at once without user input,
        // and the flag is passed on to the dashboard.
        if (studentsPrefs.getBoolean("btDeviceNeedToReconnect", false) == true) {
            btDevicesNeedReconnect = studentsPrefs.getBoolean("btDeviceConnected", false);
        }
        if (btDevicesNeedReconnect == true) {
            SharedPreferences.Editor editor = studentsPrefs.edit();
            editor.putBoolean("btDeviceConnected", false);
            editor.commit();

            ArrayList<Row> rows2 = GlobalDataStore.database.executeQuery("SELECT * FROM Users;");
            GlobalDataStore.hasNewData = false;
            if (!rows2.isEmpty()) {
                Row row = rows2.get(0);
                userName = row.getValue("UserName").trim();
                password = row.getValue("Password");
                validateUser();
            }

        } else if (!rows.isEmpty() ) {
            // Fingerprint login runs only when enabled in the device preferences; resetAppData
            // turns it off on every reset.
            SharedPreferences deviceSP = getSharedPreferences("ZalvevelDEVICE", MODE_PRIVATE);
            boolean isFingerprintEnabled = deviceSP.getBoolean("enableFingerPrintLogin", false);

            if(isFingerprintEnabled == true){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Row row = rows.get(0);
                    userName = row.getValue("UserName").trim();
                    password = row.getValue("Password");
                    startFingerprintLogin();
                }
            }
        }
    }

    /**
     * Counts down to the stored deadline with the password field and login button disabled until
     * onFinish re-enables them and writes 0 as the deadline. A deadline already past gives a
     * non-positive duration, which CountDownTimer finishes immediately.
     */
    private void showLoginWaitTimer(long loginWaitUntil) {

        Logger.log("cyMain showLoginWaitTimer ");

        final int MINUTE = 60000;
        final int SECOND = 1000;
        long nowTime = System.currentTimeMillis();
        long futureTime = loginWaitUntil - nowTime;
        waitTimerView.setVisibility(View.VISIBLE);
        passwordInput.setEnabled(false);
        loginButton.setEnabled(false);


        CountDownTimer countDownTimer = new CountDownTimer(futureTime, SECOND) {
            @Override
            public void onFinish() {
                passwordInput.setEnabled(true);
                loginButton.setEnabled(true);
                SharedPreferences invalidLoginAttemptSP = getSharedPreferences("CyInvalidLoginAttempt", MODE_PRIVATE);
                invalidLoginAttemptSP.edit().putLong("LoginWaitingTimer", 0).commit();
                waitTimerView.setVisibility(View.GONE);
            }

            @Override
            public void onTick(long millisecondsUntilDone) {
                // Splits the remaining time: 200,000 ms gives 3 minutes and 20,000 ms, shown as 3
                // Minutes and 20 Seconds; under a minute only seconds are shown.
                long remainingMinutes = millisecondsUntilDone / MINUTE;
                long remainingSeconds = millisecondsUntilDone % MINUTE;
                if (remainingMinutes == 0) {
                    waitTimerView.setText("Remaining: " + remainingSeconds / SECOND + " Seconds");
                } else {
                    waitTimerView.setText("Remaining: " + remainingMinutes + " Minutes and " + remainingSeconds / SECOND + " Seconds");
                }
            }
        }.start();
    }

    /**
     * Exits the app: stops background work, cancels notification 444, closes the database and
     * stops services, then relaunches this activity with CLEAR_TOP and Exit me, which onCreate
     * answers by closing the database and finishing, before finishing and killing the process.
     */
    private void onCancelClick(View view) {
        Logger.log("cyMain OnCancelClick ");

        GlobalDataStore.stopBackgroundWork();
        if (GlobalDataStore.notificationManager != null) {
            GlobalDataStore.notificationManager.cancel(444);
        }
        GlobalDataStore.database.close();
        stopServices();

        Intent intent = new Intent(this, cyMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Exit me", true);
        startActivity(intent);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /**
     * True when the system would show a rationale for any of the five permissions. After a denial,
     * false for all of them is taken to mean the prompt will not appear again, which sends the
     * user to the app settings page.
     */
    private boolean shouldShowPermissionRationale() {
        if (
                shouldShowRequestPermissionRationale(writeCalendarPermission) ||
                        shouldShowRequestPermissionRationale(readContactsPermission) ||
                        shouldShowRequestPermissionRationale(fineLocationPermission) ||
                        shouldShowRequestPermissionRationale(phoneStatePermission) ||
                        shouldShowRequestPermissionRationale(cameraPermission)
        ) {
            GlobalDataStore.crashReporter.log("cyMain showRequestPermissionWindow true");
            return true;
        } else {
            GlobalDataStore.crashReporter.log("cyMain showRequestPermissionWindow false");
            return false;
        }
    }

    /**
     * Validates the form and starts the login on a worker thread. Empty fields show an error.
     * Otherwise the thread reads the stored user: when the last sync is more than 120 days old it
     * resets local data and re-authenticates online with the stored credentials, forcing an
     * automatic CySync; otherwise, including no stored user or a ParseException, it calls
     * validateUser.
     */
    private void onLoginClick(View view) {
        Logger.log("cyMain OnLoginClick ");

        try {
            // Index creation runs on every login attempt; IF NOT EXISTS makes repeats cheap and
            // the whole block ignores failures.
            GlobalDataStore.database.executeNonQueryContinue("CREATE INDEX IF NOT EXISTS MealsAndPayment_Index ON MealsAndPayments (LocationGuid, StudentGuid, TransactionDate)");
            // Dropping this index first lets the next statement recreate it with the current
            // column list; IF NOT EXISTS alone would keep an older definition.
            GlobalDataStore.database.executeNonQueryContinue("DROP index PDAMealsAndPayment_Index");
            GlobalDataStore.database.executeNonQueryContinue("CREATE INDEX IF NOT EXISTS PDAMealsAndPayment_Index ON PDAMealsAndPayments (StudentGuid, PaymentTypeID, ChequeTotal, Auto)");
            GlobalDataStore.database.executeNonQueryContinue("CREATE INDEX IF NOT EXISTS Students_Index ON Students (Class, YearGuid)");
            GlobalDataStore.database.executeNonQueryContinue("CREATE INDEX IF NOT EXISTS OrderDeliveryDetails_index ON OrderDeliveryDetails (OrderDeliveryGuid)");
            GlobalDataStore.database.executeNonQueryContinue("CREATE INDEX IF NOT EXISTS StockTemplateMain_Index ON StockTemplateMain (StockGuid, Code, CategoryGuid)");
            GlobalDataStore.database.executeNonQueryContinue("CREATE INDEX IF NOT EXISTS LocationStock_Index ON LocationStock (StockGuid)");
            GlobalDataStore.database.executeNonQueryContinue("CREATE INDEX IF NOT EXISTS OrderDeliveryHeader_Index ON OrderDeliveryHeader (OrderGuid)");
            GlobalDataStore.database.executeNonQueryContinue("CREATE INDEX IF NOT EXISTS OrderItems_index ON OrderItems (OrderGuid)");
        } catch (Exception ex) {

        }

        boolean isLoginDetailsValid = false;
        // debugEnabled receives false here, copied before the flag becomes true;
        // onActivityResult's resync branch reads debugEnabled.
        GlobalDataStore.debugEnabled = isLoginDetailsValid;
        isLoginDetailsValid = true;
        String errorMessage = "";

        loginButton.setEnabled(false);

        userName = userNameInput.getText().toString().trim().toLowerCase();
        password = passwordInput.getText().toString();

        if (password.length() == 0) {
            isLoginDetailsValid = false;
            errorMessage = getString(R.string.enter_password);
        }
        // The user name check runs last so its message wins when both fields are empty.
        if (userName.length() == 0) {
            isLoginDetailsValid = false;
            errorMessage = getString(R.string.enter_username);
        }

        if (!isLoginDetailsValid) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.login_error_title);
            alert.setMessage(errorMessage);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            if (!activity.isFinishing()) {
                alert.show();
            }
            loginButton.setEnabled(true);
        } else {

            loginProgress.setMessage(getString(R.string.progress_message_downloading));
            loginProgress.setIndeterminate(true);
            loginProgress.setCancelable(true);

            if (!activity.isFinishing()) {
                loginProgress.show();
            }

            Thread loginThread = new Thread(new Runnable() {

                public void run() {
                    ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT UserName, Password, LastSynchronised FROM Users");

                    if (!rows.isEmpty()) {
                        String autoSyncUserName = rows.get(0).getValue("UserName");
                        String autoSyncPassword = rows.get(0).getValue("Password");
                        String lastSyncDateString = rows.get(0).getValue("LastSynchronised");

                        try {
                            Date lastSyncDate = DateUtils.parseDate(lastSyncDateString);
                            Date nowDate = DateUtils.parseDate(DateUtils.getNowIso());

                            long timeDiff = DateUtils.millisBetween(nowDate, lastSyncDate);
                            // Written with long literals because 86,400,000 × 120 = 10,368,000,000
                            // ms (120 days) exceeds the int range of about 2.1 billion.
                            long autoSyncWaitTime = 86400000L * 120L;
                            if (timeDiff > autoSyncWaitTime) {
                                // Status 5 is recorded, user data is kept, and the stored
                                // credentials, not the typed ones, are sent for re-authentication.
                                resetAppData(true, 5);

                                Boolean isAuth = GlobalDataStore.initialWebAuthenticate(autoSyncUserName, autoSyncPassword);
                                if (isAuth == true) {
                                    // account status "3": user not active
                                    if(GlobalDataStore.userStatusId.equalsIgnoreCase("3")){
                                        userNotActiveHandler.sendEmptyMessage(0);
                                    }else{

                                        Intent syncIntent = new Intent( getApplicationContext(), CySync.class);
                                        syncIntent.putExtra("AutoSync", true);
                                        startActivityForResult(syncIntent, 1);
                                    }
                                } else {
                                    invalidLoginHandler.sendEmptyMessage(0);
                                }

                            } else {
                                validateUser();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            validateUser();
                        }

                    } else {
                        validateUser();
                    }

                    // The progress dialog must be closed on the UI thread; this runs after
                    // whichever branch finished.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loginProgress.isShowing()) {
                                loginProgress.dismiss();
                            }
                        }
                    });
                }
            });

            loginThread.setPriority(Thread.MAX_PRIORITY);
            loginThread.start();
        }
    }

    /**
     * Chooses the first screen. A configuration file, or else pendingConfig, is applied through
     * insertConfigData; if that fails, a WebServiceURL already in AppData is enough. Without
     * either, CyAutoConfig opens under request code 1. Otherwise the login form loads, and a
     * stored OldVersion decides whether to log in automatically after an update or act on the
     * intent's status.
     */
    private void startScreen() {
        GlobalDataStore.crashReporter.log("cyMain startScreen ");
        GlobalDataStore.clearStaffImages();

        boolean checkDbName = true;
        boolean checkWsUrl = true;

        try {
            File configFile = GlobalDataStore.findConfigFile();

            if (configFile != null) {
                JSONObject configData = GlobalDataStore.readJsonFile(configFile.getName());
                boolean validate = insertConfigData(configData);
                checkDbName = !validate;
                checkWsUrl = !validate;
            }else{
                if (pendingConfig != null) {
                    boolean validate = insertConfigData(pendingConfig);
                    if(validate){
                        checkDbName = false;
                        checkWsUrl = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (checkWsUrl) {
            ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT ConfigValue FROM AppData WHERE ConfigName = 'WebServiceURL';");
            if (!rows.isEmpty()) {
                Row row = rows.get(0);
                GlobalDataStore.webService.url = row.getValue("ConfigValue");

                SharedPreferences userSp = getSharedPreferences("CyUser", MODE_PRIVATE);
                SharedPreferences.Editor editor = userSp.edit();
                editor.putString("webServiceUrl", GlobalDataStore.webService.url);
                editor.apply();

                // Finding a stored URL also skips automatic configuration, although DBName is not
                // checked here.
                checkDbName = false;
            }
        }

        if (checkDbName) {
            Intent i = new Intent(this, CyAutoConfig.class);
            startActivityForResult(i, 1);
        } else {
            loadLoginScreen();

            SharedPreferences AppUpdateSM;
            AppUpdateSM = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);

            String lastVersion = AppUpdateSM.getString("OldVersion", "");
            String currentVersion = AppUpdateSM.getString("CurrentVersion", "");

            if (lastVersion.length() > 0) {
                // After an app update, when CurrentVersion differs from the saved OldVersion, the
                // stored password is filled in and login runs without user input, which leads
                // showPackageScreen to force a sync.
                if (!lastVersion.equalsIgnoreCase(currentVersion)) {
                    passwordInput.setText(storedPassword);
                    onLoginClick(null);
                } else {
                    launchStatus = getIntent().getIntExtra("status", 0);
                    // Status 1, 2 and 4 log in automatically with the stored password (4 after
                    // running the SQL in the data extra); 3 only runs that SQL; 5 wipes everything
                    // with reset status 4 and closes all the app's activities. Any other value
                    // does nothing here.
                    switch(launchStatus) {
                        case 1:
                            passwordInput.setText(storedPassword);
                            onLoginClick(null);
                            break;
                        case 2:
                            passwordInput.setText(storedPassword);
                            onLoginClick(null);
                            break;
                        case 3:
                        try {
                            String data = getIntent().getStringExtra("data");
                            GlobalDataStore.database.executeNonQuery(data);
                        } catch (CypDatabase.DatabaseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            String data = getIntent().getStringExtra("data");
                            GlobalDataStore.database.executeNonQuery(data);
                            passwordInput.setText(storedPassword);
                            onLoginClick(null);
                        } catch (CypDatabase.DatabaseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        resetAppData(false, 4);
                        finishAffinity();
                    }
                }
            }
        }
    }

    /**
     * Backs the reset menu. Clears the fields, stops background work, deletes the database, clears
     * the sync, info, floating button and CC preferences, and turns staff login off. With
     * removeConfigFile false a valid configuration file is re-applied and the login form reloads;
     * otherwise any file found is deleted and CyAutoConfig opens.
     */
    private void resetConfig(boolean removeConfigFile) {
        Logger.log("cyMain ResetConfig ");

        userNameInput.setText("");
        passwordInput.setText("");

        GlobalDataStore.stopBackgroundWork();
        GlobalDataStore.deleteDatabase();

        //clear App Settings ZalvevelPREFS settings
        SharedPreferences syncPrefs = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor syncEditor = syncPrefs.edit();
        syncEditor.clear();
        syncEditor.commit();

        // Called after the sync preferences are cleared so CurrentVersion is written back;
        // DeviceUUID lives in the device preferences, which are not cleared, so the device id
        // survives.
        loadDeviceId();

        //Clear Sharedpreferences
        SharedPreferences infoPrefs = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = infoPrefs.edit();
        editor.clear();
        editor.commit();

        SharedPreferences.Editor sharedPreferences = getSharedPreferences("ZalvevelDEVICE", MODE_PRIVATE).edit();
        sharedPreferences.putBoolean("EnableStaffLogin", false);
        sharedPreferences.putString("LastLoggedInUserName","");
        sharedPreferences.commit();

        //clear App Settings
        SharedPreferences floatingBtnPrefs = getSharedPreferences("CyFloatingBtn", Context.MODE_PRIVATE);
        SharedPreferences.Editor floatingBtnEditor = floatingBtnPrefs.edit();
        floatingBtnEditor.clear();
        floatingBtnEditor.commit();

        SharedPreferences ccPrefs = getSharedPreferences("CyCCPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ccEditor = ccPrefs.edit();
        ccEditor.clear();
        ccEditor.commit();

        try {
            File configFile = GlobalDataStore.findConfigFile();
            if (configFile != null) {
                if (!removeConfigFile) {
                    JSONObject configData = GlobalDataStore.readJsonFile(configFile.getName());
                    boolean validate = insertConfigData(configData);

                    if (validate) {
                        loadLoginScreen();
                        return;
                    }
                } else {
                    configFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent i = new Intent(this, CyAutoConfig.class);
        startActivityForResult(i, 1);
    }

    /**
     * Asks Play services to install or update the security provider used for network connections;
     * each failure is printed and ignored, so startup continues with the existing provider.
     */
    private void initZalvevelLibrary() {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Decides where a successful login goes. Account status 3 shows the inactive dialog. A version
     * change forces a sync, and a second one exits. When GlobalDataStore.hasSynced reports data,
     * parameters, services and background work start. A requested full sync on an uninitialised
     * device outside mode 1 also forces a sync. With data present, admin PIN logins or expired
     * passwords go to the password change, others to the dashboard; otherwise CySync opens with
     * the AutoSync flag chosen above.
     */
    private void showPackageScreen (boolean performFullSync) {
        Logger.log("cyMain ShowPackageScreen ");
        Boolean dataChanged = GlobalDataStore.hasSynced();
        Bundle bundleData = new Bundle();
        bundleData.putBoolean("AutoSync", false);

        final SharedPreferences ZalvevelPrefs = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
        String lastVersion = ZalvevelPrefs.getString("OldVersion", "");
        String currentVersion = ZalvevelPrefs.getString("CurrentVersion", "");
        int accountStatus = ZalvevelPrefs.getInt("AccountStatus", 0);

        if(accountStatus == 3){
            hideProgressHandler.sendEmptyMessage(0);
            userNotActiveHandler.sendEmptyMessage(0);
        }else{

            if ((lastVersion.length() > 0) && (!lastVersion.equalsIgnoreCase(currentVersion))) {
                //do a sync to copy data
                dataChanged = false;
                versionChangeCount++;
                bundleData.putBoolean("AutoSync", true);
                if (versionChangeCount == 2) {
                    hideProgressHandler.sendEmptyMessage(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
                            alert.setTitle(R.string.error);
                            alert.setMessage(R.string.no_internet_connection);
                            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onCancelClick(null);
                                }
                            });
                            if (!activity.isFinishing()) {
                                alert.show();
                            }
                        }
                    });
                    return;
                }
            }
            if (dataChanged) {
                Log.v("ZalvevelSQM","Called from Login");
                GlobalDataStore.loadAppParameters(appContext);

                if (GlobalDataStore.chatOptions == 1) {
                    startService(new Intent(this, ChatService.class));
                }

                try {
                    startService(new Intent(this, MessageService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Start any pending background work.
                GlobalDataStore.startBackgroundWork();
                // The background sync service starts only for a launch status of 0; any other
                // status skips it.
                if(launchStatus == 0) {
                    GlobalDataStore.startBackgroundSyncService(getApplicationContext());
                }
            }

            if (performFullSync==true ){
                if(GlobalDataStore.selectedMode != 1 && GlobalDataStore.initialised == false ){
                    dataChanged = false;
                    bundleData.putBoolean("AutoSync", true);
                }
            }

            if (dataChanged) {

                Boolean passwordExpired = false;
                // Expiry is checked only when enabled and a non-empty date is stored; a date that
                // fails to parse counts as not expired.
                if (GlobalDataStore.enablePasswordExpiry) {
                    passwordExpired = false;
                    if (GlobalDataStore.passwordExpiry != null) {
                        if (GlobalDataStore.passwordExpiry.length() > 0) {
                            try {
                                Date expiryDateNow = DateUtils.parseDate(GlobalDataStore.passwordExpiry);
                                Date nowDate = DateUtils.parseDate(DateUtils.getNowIso());
                                long timeDiff = DateUtils.millisBetween(nowDate, expiryDateNow);

                                // A zero or positive result from millisBetween(now, expiry) is
                                // treated as expired, with the same argument order used for the
                                // last sync checks.
                                if (timeDiff >= 0) {
                                    passwordExpired = true;
                                }
                            }catch(Exception e){
                                passwordExpired = false;
                            }
                        }
                    }
                }

                // When hasNewData is true the change-password prompt follows; otherwise it follows
                // only for an expired password. Example: hasNewData false and not expired leads to
                // the dashboard.
                if ((GlobalDataStore.hasNewData == false) ? passwordExpired: true) {
                    changePasswordHandler.sendEmptyMessage(0);
                }else {
                    showPackagesHandler.sendEmptyMessage(0);
                }


            } else {
                // Sync route: the failure count is cleared as on the dashboard route, and CySync
                // gets the bundle whose AutoSync says whether to sync automatically.
                hideProgressHandler.sendEmptyMessage(0);
                failedLoginCount = 0;
                saveInvalidLoginAttempt();
                Intent syncIntent = new Intent(this, CySync.class);
                syncIntent.putExtras(bundleData);
                startActivityForResult(syncIntent, 1);
            }
        }
    }

    /**
     * Saves the chosen id and code under the keys applySavedLanguage and the dialog read, applies
     * the locale, then restarts this activity with its own intent so the layout is inflated again
     * in the new language.
     */
    private void updateAppLanguage(int languageId, String languageCode) {
        Logger.log("cyMain updateAppLanguage ");
        SharedPreferences.Editor editor = getSharedPreferences("CyLanguage", Context.MODE_PRIVATE).edit();
        editor.putInt("language_id", languageId);
        editor.putString("language", languageCode);
        editor.commit();

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(new Locale(languageCode.toLowerCase()));
        }
        resources.updateConfiguration(configuration, displayMetrics);

        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Persists the failure count. Exactly 5 failures store a deadline 5 × 60,000 = 300,000 ms
     * after now, so failing at time T blocks until T + 300,000; any other count stores 0, removing
     * an earlier deadline.
     */
    private void saveInvalidLoginAttempt() {
        Logger.log("cyMain updateInvalidLoginAttempt ");
        SharedPreferences invalidLoginAttemptSP = getSharedPreferences("CyInvalidLoginAttempt", MODE_PRIVATE);
        SharedPreferences.Editor editor = invalidLoginAttemptSP.edit();
        editor.putInt("LoginFailedCount", failedLoginCount);

        if (failedLoginCount == 5) {
            long waitTime = 5 * 60000;
            long loginBlockTime = System.currentTimeMillis() + waitTime;
            editor.putLong("LoginWaitingTimer", loginBlockTime);
        } else {
            editor.putLong("LoginWaitingTimer", 0);
        }

        editor.commit();
    }

    /**
     * ACTION_DELETE opens the system uninstall prompt for the launcher package; the user still has
     * to confirm.
     */
    private void uninstallLauncher() {
        Logger.log("cyMain UnInstallLauncher ");
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:com.zalvevel.launcher"));
        startActivity(intent);
    }

    /**
     * Checks userName and password against the first Users row. A matching name with the stored
     * password, Password2, the admin PIN or the app admin PIN signs the user in. A different name
     * is tried as a staff login when staff login is enabled. Without stored users it authenticates
     * online if connected.
     */
    private void validateUser() {
        Logger.log("cyMain ValidateUser ");
        ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT * FROM Users;");
        // hasNewData is cleared first so only an admin PIN login in this call can set it.
        GlobalDataStore.hasNewData = false;

        if (!rows.isEmpty()) {
            SharedPreferences deviceSP = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
            GlobalDataStore.staffLogin = deviceSP.getBoolean("EnableStaffLogin",false);
            GlobalDataStore.pinChangeAllowed = false;

            boolean forceFullSync = false;
            boolean showMainScreen = false;
            boolean performFullSync = false;

            Row row = rows.get(0);
            storedUserName = row.getValue("UserName").trim();
            storedPassword = row.getValue("Password");
            GlobalDataStore.locationGuid = row.getValue("LocationGuid");

            try {
                storedPassword2 = row.getValue("Password2");
                if (storedPassword2 == null) {
                    storedPassword2 = "";
                }
            } catch (Exception e) {
            }
            hashedPassword = GlobalDataStore.getAdminPin(storedUserName);
            // Admin PIN for the stored name in lower case followed by ADM, accepted as a password
            // alongside the others.
            String appAdminPin = GlobalDataStore.getAdminPin(storedUserName.toLowerCase() + "ADM" );
            // Names compare case-insensitively, passwords exactly: stored Admin1 and typed admin1
            // match by name, after which any of the four secrets may match.
            if (storedUserName.equalsIgnoreCase(userName) && (storedPassword.equals(password) || storedPassword2.equals(password) || hashedPassword.equals(password) || appAdminPin.equals(password))) {
                // Password2, the app admin PIN or a debuggable build mark the device initialised,
                // which showPackageScreen and onActivityResult read to skip a forced resync.
                if (storedPassword2.equals(password) || appAdminPin.equals(password) || GlobalDataStore.adbWarningShown)
                {
                    GlobalDataStore.initialised = true;
                }
                if (hashedPassword.equals(password)) {
                    GlobalDataStore.hasNewData = true;
                }

                if (storedUserName.equalsIgnoreCase("guest") && storedPassword.equals("password")) {
                    GlobalDataStore.isConnected2 = true;
                }
                GlobalDataStore.userFullName = row.getValue("Name");
                GlobalDataStore.userGuid = row.getValue("UserGuid");
                GlobalDataStore.userEmail = row.getValue("Email");
                GlobalDataStore.userName = row.getValue("UserName");
                GlobalDataStore.userSecurityLevel = Integer.parseInt(row.getValue("SecurityLevel"));
                GlobalDataStore.modifyClosedInspection = row.getValue("ModifyClosedInspection");
                if(GlobalDataStore.modifyClosedInspection == null){
                    GlobalDataStore.modifyClosedInspection = "0";
                }
                GlobalDataStore.userPassword = row.getValue("Password");
                GlobalDataStore.passwordExpiry = row.getValue("PasswordExpiresOn");


                // Remembers the signed-in name and clears this file's LoginFailedCount; the
                // counter used by the lockout lives in CyInvalidLoginAttempt and is cleared when
                // the dashboard or sync screen opens.
                SharedPreferences infoPrefs = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = infoPrefs.edit();
                editor.putString("UserName", row.getValue("Name"));
                editor.putInt("LoginFailedCount", 0);
                editor.commit();

                // Uses GlobalDataStore.currentActivity as context, which onCreate sets on the
                // normal and automatic paths.
                SharedPreferences userSp = GlobalDataStore.currentActivity.getSharedPreferences("CyUser", MODE_PRIVATE);
                SharedPreferences.Editor userEditor = userSp.edit();

                userEditor.putString("userGuid", GlobalDataStore.userGuid);
                userEditor.putString("userName", GlobalDataStore.userName);
                userEditor.putString("deviceId", GlobalDataStore.deviceUuid);
                userEditor.putString("webServiceUrl", GlobalDataStore.webService.url);
                userEditor.apply();

                // Records the sign-in with type 1 for the main user; staff sign-ins below use type
                // 2.
                GlobalDataStore.insertTabletLogin(1, GlobalDataStore.userGuid, GlobalDataStore.loginReason);

                Date lastSyncDate;
                try {
                    lastSyncDate = DateUtils.parseDate(row.getValue("LastSynchronised"));
                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(System.currentTimeMillis());
                    // Compares against 05:00 today, with millisBetween ordered as in the 120-day
                    // check: a last sync before that time requires a full sync, as does a missing
                    // or unparsable date. Example: a last sync yesterday at 23:00 forces a full
                    // sync; one today at 06:00 does not.
                    now.set(Calendar.HOUR_OF_DAY, 5);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    Date nowDate = now.getTime();
                    long timeDiff = DateUtils.millisBetween(nowDate, lastSyncDate);

                    if (timeDiff >= 0) {
                        performFullSync = true;
                    }
                } catch (Exception e) {
                    performFullSync = true;
                }

                // Status 1 also forces a full sync when the last sync is more than 300,000 ms
                // (five minutes) old.
                if(launchStatus == 1){
                    try {
                        Date lastSync = DateUtils.parseDate(row.getValue("LastSynchronised"));
                        Date now = DateUtils.parseDate(DateUtils.getNowIso());
                        long timeDiff = DateUtils.millisBetween(now, lastSync);

                        if (timeDiff > 300000L ) {
                            performFullSync = true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if(launchStatus == 4){
                    performFullSync = true;
                }

                // Status 2 forces the sync and sets launchSyncRequested; otherwise the full sync
                // decision above is passed on.
                if (launchStatus == 2) {
                    GlobalDataStore.launchSyncRequested = true;
                    forceFullSync = true;
                } else {
                    forceFullSync = performFullSync;
                }
                // With staff login on, the main user's name is remembered so loadLoginScreen
                // prefills it next time.
                if(GlobalDataStore.staffLogin){
                    SharedPreferences.Editor sharedPreferences = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE).edit();
                    sharedPreferences.putString("LastLoggedInUserName",storedUserName);
                    sharedPreferences.commit();
                }
                showPackageScreen(forceFullSync);
            } else if(storedUserName.equalsIgnoreCase(userName) || GlobalDataStore.staffLogin) {
                // A correct name with a wrong secret is an invalid attempt and counts toward the
                // lockout.
                if(storedUserName.equalsIgnoreCase(userName) ) {
                    invalidLoginHandler.sendEmptyMessage(0);
                }else {
                    if (GlobalDataStore.staffLogin) {
                        // check whether the login name belongs to a staff member of this user
                        String query = "SELECT * FROM (" +
                                "SELECT Staff.Username AS StaffUserName, Staff.StaffGuid, Staff.Name AS StaffName, Staff.PinCode," +
                                "Users.UserGuid, Users.Name AS MainUserName FROM Staff, Users " +
                                "INNER JOIN Lnk_StaffRoles ON Lnk_StaffRoles.StaffGuid = Staff.StaffGuid " +
                                "INNER JOIN Ref_StaffRoles ON Ref_StaffRoles.RoleGuid = Lnk_StaffRoles.RoleGuid " +
                                "INNER JOIN StaffLocationTrace ON StaffLocationTrace.StaffGuid = Staff.StaffGuid " +
                                "WHERE LOWER(Staff.UserName) = '" + userName.toLowerCase().replace("'", "''") + "' AND " +
                                "LOWER(Users.UserName) = '" + storedUserName.toLowerCase().replace("'", "''") + "' " +

                                "UNION SELECT Staff.Username AS StaffUserName, Staff.StaffGuid, Staff.Name AS StaffName, Staff.PinCode, " +
                                "Users.UserGuid, Users.Name AS MainUserName " +
                                "FROM Staff, Users " +
                                "INNER JOIN Lnk_StaffRoles ON Lnk_StaffRoles.StaffGuid = Staff.StaffGuid " +
                                "INNER JOIN Ref_StaffRoles ON Ref_StaffRoles.RoleGuid = Lnk_StaffRoles.RoleGuid " +

                                "WHERE LOWER(Staff.UserName) = '" + userName.toLowerCase().replace("'", "''") + "' AND " +
                                "LOWER(Users.UserName) = '" + storedUserName.toLowerCase().replace("'", "''") + "' " +
                                "AND (Staff.StaffTypeId = 1 AND Staff.StaffGuid In (" + Staff.getMobileStaff() + ") ) " +
                                ")";

                        // Finds staff with this login name under the stored user, holding a role,
                        // who either have a location trace entry or are mobile staff (StaffTypeId
                        // 1 and listed by Staff.getMobileStaff); the UNION merges both. Names are
                        // compared in lower case and quotes are doubled for the SQL literals.
                        ArrayList<Row> staff_rows = GlobalDataStore.database.executeQuery(query);

                        // No such staff member means someone else is signing in, so the user
                        // change dialog offers to wipe and reload.
                        if(staff_rows.isEmpty()){
                            userChangeHandler.sendEmptyMessage(0);
                        }else {
                            row = staff_rows.get(0);
                            String staffPassword = row.getValue("PinCode");

                            // Staff sign in with their PinCode; a null PIN does not match.
                            if (staffPassword != null && staffPassword.equals(password)) {
                                GlobalDataStore.userFullName = row.getValue("MainUserName");
                                GlobalDataStore.userGuid = row.getValue("UserGuid");
                                GlobalDataStore.alternateUserGuid = row.getValue("StaffGuid");
                                GlobalDataStore.staffName = row.getValue("StaffName");
                                // oldPin keeps the entered PIN, and pinChangeAllowed marks a staff
                                // session, which the logout paths use to log type 2 with the staff
                                // guid. passwordExpiry is emptied so the expiry check is skipped
                                // for staff.
                                GlobalDataStore.oldPin = password;
                                GlobalDataStore.passwordExpiry = "";
                                GlobalDataStore.pinChangeAllowed = true;
                                SharedPreferences.Editor sharedPreferences = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE).edit();
                                sharedPreferences.putString("LastLoggedInUserName", row.getValue("StaffUserName"));
                                sharedPreferences.commit();
                                GlobalDataStore.insertTabletLogin(2, GlobalDataStore.alternateUserGuid, GlobalDataStore.loginReason);

                                // showMainScreen is still false, so staff logins do not request a
                                // forced full sync here.
                                showPackageScreen(showMainScreen);

                            } else {
                                invalidLoginHandler.sendEmptyMessage(0);
                            }
                        }
                    } else {
                        invalidLoginHandler.sendEmptyMessage(0);
                    }
                }
            } else {
                userChangeHandler.sendEmptyMessage(0);
            }
        } else {
            // Typed guest credentials set isConnected2 before the online attempt.
            if( userNameInput.getText().toString().equalsIgnoreCase("guest") && passwordInput.getText().toString().equals("password")){
                GlobalDataStore.isConnected2 = true;
            }
            if (CommonUtils.isOnline(this)) {
                fetchDataFromWebService(true);
            } else {
                noInternetHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Cancels fingerprint listening so the sensor is released when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        if (fingerprintCallback != null) fingerprintCallback.cancel();
        super.onDestroy();
    }

    /**
     * Acts only while the fingerprint dialog is open, so a match after Cancel is ignored.
     */
    @Override
    public void onSuccess() {
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
            validateUser();
        }
    }

    /**
     * Cancels the daily restart alarm, stops the chat service when chat option 1 is on and the
     * message service, checks out module usage and empties the cache. Shared by the exit and reset
     * paths.
     */
    public void stopServices() {

        Logger.log("cyMain StopServices ");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if(restartPendingIntent != null) {
            am.cancel(restartPendingIntent);
        }

        if(GlobalDataStore.chatOptions == 1) {
            ChatService.disconnect();
            stopService(new Intent(this, ChatService.class));
        }
        stopService(new Intent(this, MessageService.class));
        GlobalDataStore.checkOutModuleUsage();

        cyMain.clearCache(this);
        Log.v("ZalvevelSQM", "Done");
    }

    /**
     * Handles results from child screens. For request code 1: result 1 reloads the form, 10 or 11
     * log out, 12 or 13 return to the package screen. For other request codes only result 10 logs
     * out. Result 999 from any request either reopens CySync or, when a restart is required, logs
     * a forced exit and ends the process.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("cyMain onActivityResult " + requestCode + " / " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            switch (resultCode) {
                case 1:
                    loadLoginScreen();
                    break;
                case 10:
                case 11:
                    //end user
                    if (GlobalDataStore.selectedMode != 1 && GlobalDataStore.debugEnabled && GlobalDataStore.initialised == false && GlobalDataStore.adbWarningShown == false) {
                        // A device outside mode 1, debug-enabled and not initialised gets
                        // pendingCount 999 and a CySync run under request code 2 instead of the
                        // logout.
                        GlobalDataStore.pendingCount = 999;
                        Intent i = new Intent(this, CySync.class);
                        startActivityForResult(i, 2);
                    } else {
                        //Stop background processes
                        GlobalDataStore.stopBackgroundWork();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();

                        // Logout is logged with type 2 and the staff guid for a staff session,
                        // otherwise type 1 with the user guid.
                        if (GlobalDataStore.pinChangeAllowed && !GlobalDataStore.alternateUserGuid.equals("")) {
                            GlobalDataStore.insertTabletLogin(2, GlobalDataStore.alternateUserGuid, GlobalDataStore.logoutReason);
                        } else {
                            GlobalDataStore.insertTabletLogin(1, GlobalDataStore.userGuid, GlobalDataStore.logoutReason);
                        }

                        // The database is backed up before it is closed and the process ends.
                        GlobalDataStore.database.backupDatabase();

                        stopServices();
                        GlobalDataStore.database.close();

                        // Same exit sequence as onCancelClick: relaunch with Exit me, finish, kill
                        // the process.
                        Intent intent = new Intent(this, cyMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Exit me", true);
                        startActivity(intent);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        super.onDestroy();
                    }
                    break;
                case 12:
                case 13:
                    showPackageScreen(false);
                    break;
            }
        } else {
            if (resultCode == 10) {
                // Same rule as above, except that adbWarningShown is not checked here.
                if (GlobalDataStore.selectedMode != 1 && GlobalDataStore.debugEnabled && GlobalDataStore.initialised == false) {
                    GlobalDataStore.pendingCount = 999;
                    Intent i = new Intent(this, CySync.class);
                    startActivityForResult(i, 2);
                } else {
                    GlobalDataStore.stopBackgroundWork();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();

                    if (GlobalDataStore.pinChangeAllowed && !GlobalDataStore.alternateUserGuid.equals("")) {
                        GlobalDataStore.insertTabletLogin(2, GlobalDataStore.alternateUserGuid, GlobalDataStore.logoutReason);
                    } else {
                        GlobalDataStore.insertTabletLogin(1, GlobalDataStore.userGuid, GlobalDataStore.logoutReason);
                    }

                    GlobalDataStore.database.backupDatabase();
                    GlobalDataStore.database.close();
                    stopServices();

                    Intent intent = new Intent(this, cyMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("Exit me", true);
                    startActivity(intent);
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    super.onDestroy();
                }
            }
        }
        // Checked after the branches above for every request code.
        if (resultCode == 999) {
            if (!GlobalDataStore.restartRequired) {
                Log.v("ZalvevelSQM","From cyMain Force exiting (Sync)");
                Intent i = new Intent(this, CySync.class);
                startActivityForResult(i, 2);
            } else {
                // forceExitType 1 or 2 picks the matching forced-exit reason for the log; any
                // other value logs a normal logout. It is reset to 0 before the exit.
                if (GlobalDataStore.pinChangeAllowed && !GlobalDataStore.alternateUserGuid.equals("")) {
                    if(GlobalDataStore.forceExitType == 1){
                        GlobalDataStore.insertTabletLogin(2, GlobalDataStore.alternateUserGuid, GlobalDataStore.forceReasonOne);
                    }else if(GlobalDataStore.forceExitType == 2){
                        GlobalDataStore.insertTabletLogin(2, GlobalDataStore.alternateUserGuid, GlobalDataStore.forceReasonTwo);
                    }else{
                        GlobalDataStore.insertTabletLogin(2, GlobalDataStore.alternateUserGuid, GlobalDataStore.logoutReason);
                    }
                } else {
                    if(GlobalDataStore.forceExitType == 1){
                        GlobalDataStore.insertTabletLogin(1, GlobalDataStore.userGuid, GlobalDataStore.forceReasonOne);
                    }else if(GlobalDataStore.forceExitType == 2){
                        GlobalDataStore.insertTabletLogin(1, GlobalDataStore.userGuid, GlobalDataStore.forceReasonTwo);
                    }else{
                        GlobalDataStore.insertTabletLogin(1, GlobalDataStore.userGuid, GlobalDataStore.logoutReason);
                    }
                }
                GlobalDataStore.forceExitType = 0;

                GlobalDataStore.database.backupDatabase();
                GlobalDataStore.database.close();
                stopServices();

                Intent intent = new Intent(this, cyMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit me", true);
                startActivity(intent);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                super.onDestroy();
            }
        }
    }

    /**
     * Android calls this only for configuration changes the activity is declared to handle;
     * onCreate applies the same layout rule. Landscape lays the root out horizontally with a 20
     * pixel top margin, portrait vertically with none; other values keep the current orientation
     * with zero margins.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("cyMain onConfigurationChanged ");

        LinearLayout.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        int orientation = newConfig.orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            layoutParams.setMargins(0, 20, 0, 0);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            layoutParams.setMargins(0, 0, 0, 0);
        }
        rootLayout.setLayoutParams(layoutParams);
    }

    /**
     * Startup. Applies language, theme and layout, records device traits, and returns at once for
     * an Exit me relaunch. Otherwise it loads the device id, sets paths, creates the web service
     * and database with the extra tables, prepares download threads, then takes one of three
     * routes: automatic reset, automatic sync, or the normal path that schedules the restart alarm
     * and, once permissions are granted, calls startScreen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("cyMain onCreate ");
        GlobalDataStore.releaseActivity(this);

        // Applied before setContentView so the inflated views already use the saved locale.
        applySavedLanguage();


        // The listed model names, or any model containing GT-P1, set GlobalDataStore.legacyDevice.
        String modelNumber = Build.MODEL;
        if(modelNumber.equalsIgnoreCase("V9A") ||
                modelNumber.equalsIgnoreCase("GT-P1000") ||
                modelNumber.contains("GT-P1")){
            GlobalDataStore.legacyDevice = true;
        }

        GlobalDataStore.applyTheme(this);
        setContentView(R.layout.activity_login);
        this.rootLayout = (LinearLayout) findViewById(R.id.loginActivity);

        try{
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Diagonal in inches from pixels over dpi on each axis: 1080 × 1920 at 440 dpi gives
            // 2.45 and 4.36 inches, a diagonal of about 5.01, so largeScreen becomes true. Errors
            // here leave the flag unchanged.
            double x = Math.pow(dm.widthPixels/dm.xdpi,2);
            double y = Math.pow(dm.heightPixels/dm.ydpi,2);
            double screenInches = Math.sqrt(x+y);
            if(screenInches > 5){
                GlobalDataStore.largeScreen = true;
            }
        }catch(Exception e){
        }

        appContext = this;
        activity = this;
        GlobalDataStore.currentActivity2 = this;

        // Exit paths relaunch this activity with Exit me and CLEAR_TOP; that instance only closes
        // the database and finishes, skipping all setup.
        if (getIntent().getBooleanExtra("Exit me", false)) {
            GlobalDataStore.crashReporter.log("cyMain onCreate Exit");
            Log.v("ZalvevelSQM","Exiting now");
            try{
                GlobalDataStore.database.close();
            } catch (Exception e) {
            }
            finish();
            return;
        }

        loadDeviceId();

        GlobalDataStore.storagePath = "";
        GlobalDataStore.getSdPath();

        // backupPath points at the app's private images directory, which getDir creates if needed.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        GlobalDataStore.backupPath = directory.getAbsolutePath();

        // A debuggable build sets adbWarningShown, which shows the language menu, tags crash
        // reports as Debug and marks logins as initialised.
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            if((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE){
                GlobalDataStore.adbWarningShown = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        GlobalDataStore.checkRootAccess(this);
        GlobalDataStore.warnUsbDebugging(this);

        GlobalDataStore.webService = new WebService();
        // Each start creates a new web service and database object; the three support tables are
        // created if missing, and a failure is only logged.
        GlobalDataStore.database = new CypDatabase(this, "ZalvevelSQM");
        try {
            GlobalDataStore.database.executeNonQuery("CREATE TABLE IF NOT EXISTS SendEmails (_id INTEGER PRIMARY KEY AUTOINCREMENT, FromAddress TEXT, ToAddress TEXT, Subject TEXT, Body TEXT);");
            GlobalDataStore.database.executeNonQuery("CREATE TABLE IF NOT EXISTS ZalvevelData (_id INTEGER PRIMARY KEY AUTOINCREMENT, DataKey TEXT, DataValue TEXT, Type INT, Status INT, ModifiedOn TEXT);");
            GlobalDataStore.database.executeNonQuery("CREATE TABLE IF NOT EXISTS StudentsSelected (_id INTEGER PRIMARY KEY AUTOINCREMENT, StudentGuid TEXT);");
            GlobalDataStore.debugEnabled = false;
        } catch (CypDatabase.DatabaseException e) {
            Log.v("ZalvevelSQM", e.message);
        }

        initZalvevelLibrary();
        // The progress dialogs are created here, before any path that shows them.
        loginProgress = new ProgressDialog(this);
        uploadProgress = new ProgressDialog(this);

        loginButton = (Button) findViewById(R.id.btnLogin2);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalDataStore.crashReporter.log("cyMain onCreate btnLogin");
                onLoginClick(v);
            }
        });

        cancelButton = (Button) findViewById(R.id.btnCancel2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalDataStore.crashReporter.log("cyMain onCreate btnCancel");
                onCancelClick(v);
            }
        });

        userNameInput = (EditText) findViewById(R.id.userName);
        passwordInput = (EditText) findViewById(R.id.password);

        GlobalDataStore.disableTextSelection(userNameInput);
        GlobalDataStore.disableTextSelection(passwordInput);

        GlobalDataStore.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);



        // Seven download threads are created at minimum priority but not started in this method.
        // Each paired main-thread Handler, on any message, sets its own stop flag, interrupts its
        // thread and clears the reference, so a second message finds null and does nothing.
        GlobalDataStore.imageDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalDataStore.downloadImages(appContext);
            }
        });
        GlobalDataStore.imageDownloadThread.setPriority(Thread.MIN_PRIORITY);
        GlobalDataStore.imageDownloadHandler = new Handler(Looper.getMainLooper()){

            public void handleMessage(Message msg) {
                if(GlobalDataStore.imageDownloadThread != null) {
                    GlobalDataStore.stopImageDownload = true;
                    GlobalDataStore.imageDownloadThread.interrupt();
                    GlobalDataStore.imageDownloadThread = null;
                }
            }
        };

        GlobalDataStore.documentDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalDataStore.downloadDocuments(appContext);
            }
        });
        GlobalDataStore.documentDownloadThread.setPriority(Thread.MIN_PRIORITY);
        GlobalDataStore.documentDownloadHandler = new Handler(Looper.getMainLooper()){

            public void handleMessage(Message msg) {
                if(GlobalDataStore.documentDownloadThread != null){
                    // This handler's stop signal is forceFullSync rather than a dedicated cancel
                    // flag.
                    GlobalDataStore.forceFullSync = true;
                    GlobalDataStore.documentDownloadThread.interrupt();
                    GlobalDataStore.documentDownloadThread = null;
                }
            }
        };

        GlobalDataStore.staffDocsDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalDataStore.downloadStaffDocuments(appContext);
            }
        });
        GlobalDataStore.staffDocsDownloadThread.setPriority(Thread.MIN_PRIORITY);
        GlobalDataStore.staffDocsHandler  = new Handler(Looper.getMainLooper()){

            public void handleMessage(Message msg) {
                if(GlobalDataStore.staffDocsDownloadThread != null){
                    GlobalDataStore.staffDownloadCancelled = true;
                    GlobalDataStore.staffDocsDownloadThread.interrupt();
                    GlobalDataStore.staffDocsDownloadThread = null;
                }
            }
        };

        GlobalDataStore.menuImageDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalDataStore.downloadMenuImages(appContext);
            }
        });
        GlobalDataStore.menuImageDownloadThread.setPriority(Thread.MIN_PRIORITY);
        GlobalDataStore.menuImageDownloadHandler = new Handler(Looper.getMainLooper()){

            public void handleMessage(Message msg) {
                if(GlobalDataStore.menuImageDownloadThread != null){
                    // This handler signals with isSyncing2.
                    GlobalDataStore.isSyncing2 = true;
                    GlobalDataStore.menuImageDownloadThread.interrupt();
                    GlobalDataStore.menuImageDownloadThread = null;
                }
            }
        };

        GlobalDataStore.stockImageDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalDataStore.downloadStockImages(appContext);
            }
        });
        GlobalDataStore.stockImageDownloadThread.setPriority(Thread.MIN_PRIORITY);
        GlobalDataStore.stockImageDownloadHandler = new Handler(Looper.getMainLooper()){

        public void handleMessage(Message msg) {
            if(GlobalDataStore.stockImageDownloadThread != null){
                GlobalDataStore.stockDownloadCancelled = true;
                GlobalDataStore.stockImageDownloadThread.interrupt();
                GlobalDataStore.stockImageDownloadThread = null;
            }
        }
        };

        GlobalDataStore.studentImageDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalDataStore.downloadStudentImages(appContext);
            }
        });
        GlobalDataStore.studentImageDownloadThread.setPriority(Thread.MIN_PRIORITY);
        GlobalDataStore.studentImageDownloadHandler = new Handler(Looper.getMainLooper()){

        public void handleMessage(Message msg) {
            if(GlobalDataStore.studentImageDownloadThread != null){
                GlobalDataStore.studentDownloadCancelled = true;
                GlobalDataStore.studentImageDownloadThread.interrupt();
                GlobalDataStore.studentImageDownloadThread = null;
            }
        }
        };

        GlobalDataStore.assetImageDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalDataStore.downloadAssetImages(appContext);
            }
        });
        GlobalDataStore.assetImageDownloadThread.setPriority(Thread.MIN_PRIORITY);
        GlobalDataStore.assetImageDownloadHandler = new Handler(Looper.getMainLooper()){

        public void handleMessage(Message msg) {
            if(GlobalDataStore.assetImageDownloadThread != null){
                GlobalDataStore.cancelAssetDownload = true;
                GlobalDataStore.assetImageDownloadThread.interrupt();
                GlobalDataStore.assetImageDownloadThread = null;
            }
        }
        };

        // The launching intent selects the route: resetTabAutomatically resets and logs in again,
        // syncTabletAutomatically copies the configuration to the clipboard and opens an automatic
        // CySync, anything else runs the normal start.
        if(getIntent().getBooleanExtra("resetTabAutomatically", false)) {
            int deviceResetStatus = getIntent().getIntExtra("resetStatus", 0);
            GlobalDataStore.currentActivity = this;
            GlobalDataStore.currentActivity2 = this;
            resetTabAutomatically(deviceResetStatus);
        } else if(getIntent().getBooleanExtra("syncTabletAutomatically", false)) {
            GlobalDataStore.copyConfigToClipboard();
            GlobalDataStore.currentActivity = this;
            GlobalDataStore.currentActivity2 = this;
            Intent syncIntent = new Intent( getApplicationContext(), CySync.class);
            syncIntent.putExtra("AutoSync", true);
            startActivityForResult(syncIntent, 1);
        } else {

            GlobalDataStore.isWifiOnly = false;
            try {
                // getLaunchIntentForPackage returns null when the package has no launcher entry,
                // so the chained call throws and isWifiOnly becomes true.
                getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()).getCategories();
            } catch (Exception e) {
                GlobalDataStore.isWifiOnly = true;
            }

            GlobalDataStore.currentActivity = this;
            GlobalDataStore.pendingCount = 0;
            // A normal start clears the pending count and the restart request left by an earlier
            // session.
            GlobalDataStore.restartRequired = false;

            // The restart broadcast needs a mutability flag from Android 12, hence FLAG_MUTABLE
            // there and 0 before; request code 0 with the same intent yields the same
            // PendingIntent on each start.
            int PENDING_INTENT_FLAG = 0;
            Intent restartIntent = new Intent(this, RestartReceiver.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PENDING_INTENT_FLAG = PendingIntent.FLAG_MUTABLE;
                restartPendingIntent = PendingIntent.getBroadcast(this, 0, restartIntent, PENDING_INTENT_FLAG);
            } else {
                restartPendingIntent = PendingIntent.getBroadcast(this, 0, restartIntent, PENDING_INTENT_FLAG);
            }

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Next day at 00:00 with the current seconds kept, since only hour and minute are set:
            // a start at 14:37:25 targets 00:00:25 tomorrow. From KitKat setWindow lets it fire
            // within the following 15 minutes.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, restartPendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartPendingIntent);
            }


            LinearLayout.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Same layout rule as onConfigurationChanged, applied once for the starting
            // orientation; anything not landscape is treated as portrait.
            int orientation = appContext.getResources().getConfiguration().orientation;
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                layoutParams.setMargins(0, 20, 0, 0);
            } else {
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                layoutParams.setMargins(0, 0, 0, 0);
            }
            rootLayout.setLayoutParams(layoutParams);

            try {
                PackageManager manager = activity.getPackageManager();
                PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                GlobalDataStore.appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Runtime permissions exist from API 23; older versions grant them at install, so
            // startScreen runs directly. When the request is answered, onRequestPermissionsResult
            // calls startScreen or explains the denial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasAllPermissions()) {
                    requestSpecificPermissions();
                } else {
                    startScreen();
                }
            } else {
                startScreen();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("cyMain onCreateOptionsMenu ");
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // The language item is shown only for debuggable builds.
        if (GlobalDataStore.adbWarningShown) {
            MenuItem languageMenu = menu.findItem(R.id.menuChangeLang);
            languageMenu.setVisible(true);
        } else {
            MenuItem languageMenu = menu.findItem(R.id.menuChangeLang);
            languageMenu.setVisible(false);
        }
        // Help is added in code with id 10254, which onOptionsItemSelected maps to the help web
        // view.
        MenuItem find = menu.add(Menu.NONE, 10254, Menu.NONE, "Help");
        find.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        find.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.able_logo,null));

        return true;
    }

    /**
     * Fingerprint errors from FingerprintAuthCallback are shown as a short toast; the dialog stays
     * open.
     */
    @Override
    public void onError(String errorMessage) {
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Back exits the app the same way as Cancel, closing the database first, but without stopping
     * background work or cancelling the notification.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("cyMain onKeyDown ");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GlobalDataStore.database.close();
            stopServices();
            Intent intent = new Intent(this, cyMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Exit me", true);
            startActivity(intent);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            super.onDestroy();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.log("cyMain onOptionsItemSelected " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.menuSettings:
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(settingsIntent);
                break;
            // Reset requires typing confirm to keep and re-apply the configuration file, or
            // confirmall to delete it; input is trimmed and lower-cased, so a padded Confirm
            // works, and anything else just closes the dialog.
            case R.id.menuResetConfig:
                final Dialog dialog = new Dialog(GlobalDataStore.currentActivity);
                final LayoutInflater mInflater = LayoutInflater.from(GlobalDataStore.currentActivity);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View resetConfigLayout = mInflater.inflate(R.layout.reset_config, null);

                TextView dialogTitle = (TextView)resetConfigLayout.findViewById(R.id.dialogTitle);
                final EditText txtInput = (EditText)resetConfigLayout.findViewById(R.id.passResetInput);
                TextView errorMessage = (TextView)resetConfigLayout.findViewById(R.id.errorMessage);
                Button btnConfirm = (Button)resetConfigLayout.findViewById(R.id.btnConfirm);
                Button btnCancel = (Button)resetConfigLayout.findViewById(R.id.btnCancel);

                errorMessage.setText(R.string.delete_tab_message);
                errorMessage.setVisibility(View.VISIBLE);
                dialogTitle.setText(R.string.delete_tab_title);
                txtInput.setSingleLine(true);

                dialog.setContentView(resetConfigLayout);

                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String input = txtInput.getText().toString().trim().toLowerCase();
                        if (input.equalsIgnoreCase("confirm")) {
                            resetConfig(false);
                        } else if (input.equalsIgnoreCase("confirmall")) {
                            resetConfig(true);
                        }
                        dialog.cancel();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                break;
            case R.id.menuChangeLang:
                showChangeLanguageDialog();
                break;
            // Upload test posts the AppParameters table and reports the elapsed time.
            case R.id.menuUploadTest:
                uploadTestData();
                break;
            case 10254:
                GlobalDataStore.openWebView(this);
                break;
            case R.id.menuCheckConnection:
                Bundle bundleData = new Bundle();
                bundleData.putString("URL", "https://sync.app.example/isonline");
                Intent webViewIntent = new Intent( this, CyWebView.class);
                webViewIntent.putExtras(bundleData);
                startActivity(webViewIntent);
                break;

        }
        // Returns true for every item, including unknown ids.
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.log("cyMain onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
            case 101: {
                // Empty results: the request was cancelled, e.g. one made again by a recreated
                // screen while the first is still asked; the answer to that one follows.
                if (grantResults.length == 0) {
                    break;
                }
                // Indexes 0 to 4 follow the order in requestSpecificPermissions; all five must be
                // granted to continue.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED && grantResults[4] == PackageManager.PERMISSION_GRANTED)  {

                    startScreen();

                } else {
                    String message = "";
                    boolean showRequestPermissionWindow = shouldShowPermissionRationale();

                    // When no rationale would be shown, the dialog adds the hint to use Settings.
                    if (!showRequestPermissionWindow) {
                        message = "Go to Settings and Grant the permission to use this Application.";
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Required Permission")
                            .setMessage("Please enable all permissions"
                                    + "\n" + message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes asks again while a rationale is possible; otherwise it
                                    // finishes and opens this app's details page in a new task,
                                    // kept out of history and recents.
                                    if (shouldShowPermissionRationale()) {
                                        requestSpecificPermissions();
                                    } else {
                                        finish();
                                        //If permission is permenantly denied open settings
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        startActivity(intent);
                                        Toast.makeText(cyMain.this, "Go to permission tab and enable all permissions", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // No closes the screen without the permissions; the dialog cannot
                                // be dismissed any other way.
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false);
                    if (!activity.isFinishing()) {
                        builder.show();
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * When a user is registered, enforces launcher use. If the launcher package is the default
     * home app, a locked device marks it active and an unlocked one asks to uninstall it. If it is
     * installed but not the default, a locked device starts it and exits this app, and an unlocked
     * one again asks to uninstall. A missing launcher throws NameNotFoundException, which is
     * ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A registered user is any row in Users; without one the launcher checks are skipped.
        GlobalDataStore.hasRegisteredUser = !GlobalDataStore.database.executeQuery("SELECT DeviceLocked FROM Users").isEmpty();
        Logger.log("cyMain onResume "+GlobalDataStore.hasRegisteredUser);

        if (!GlobalDataStore.hasRegisteredUser) {
            return;
        }

        PackageManager pkgManager;
        try {
            pkgManager = getPackageManager();
            // Throws when the launcher package is not installed, ending the checks through the
            // catch below.
            pkgManager.getPackageInfo("com.zalvevel.launcher", PackageManager.GET_META_DATA);
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);

            ResolveInfo launcher = pkgManager.resolveActivity(homeIntent, 0);
            if (launcher.activityInfo.packageName.equalsIgnoreCase("com.zalvevel.launcher")) {
                // deviceLocked comes from the stored user's DeviceLocked value read in
                // loadLoginScreen.
                if (GlobalDataStore.deviceLocked) {
                    GlobalDataStore.launcherActive = true;
                } else {
                    uninstallLauncher();
                }
            } else {
                if (GlobalDataStore.deviceLocked) {
                    Intent mIntent = new Intent(Intent.ACTION_MAIN);

                    startActivity(pkgManager.getLaunchIntentForPackage("com.zalvevel.launcher"));
                    onCancelClick(null);
                    return;
                } else {
                    uninstallLauncher();
                }
            }
        } catch (Exception ignored) {
            //package not found
        }
    }
}
