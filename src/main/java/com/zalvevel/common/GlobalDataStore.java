package com.zalvevel.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimerTask;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.TableSqlBuilder;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimerTask;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.TableSqlBuilder;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimerTask;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.TableSqlBuilder;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import adapter.student.FormState;
import adapter.student.Settings2;
import app.list2.QuestionItem;
import app.list2.QuestionSection;
import app.list2.ShiftEntry;
import app.list2.StaffRoster;
import app.list2.TimeEntry;
import app.util2.AttendanceState;
import app.util2.ControlSection;
import app.util2.Folder;
import app.util2.Row;
import app.util2.WebService;

/**
 * The app's shared state: what one screen sets and the next reads (the signed-in user, the current
 * location and record, settings loaded from the database, the database and web-service
 * connections, background threads), and the helpers every screen calls when it starts.
 * AppSettings, Globals and AppGlobals are other names for this class.
 */
public class GlobalDataStore {
    public static boolean actionStarted;
    public static boolean activityReady;
    public static boolean adbWarningShown;
    public static boolean addDeliveriesToStock;
    public static boolean allergensNotUsed;
    public static boolean allergensNotUsed2;
    public static boolean allowAddItems;
    public static boolean allowDecimalDelivery;
    public static boolean allowEmergencyOrders;
    public static boolean allowFormActions;
    public static boolean allowHazardEdits;
    public static boolean allowNonProductiveHours;
    public static boolean allowPartialPortions;
    public static boolean allowPreorderFlag;
    public static boolean alternateLayout;
    public static boolean alternateUserFlag;
    public static boolean altIconSet;
    public static boolean altLayout;
    public static boolean alwaysShowStudentInfo;
    public static boolean answerBottomQuestionRow;
    public static boolean answerWholeQuestionnaire;
    public static boolean appsEnabled;
    public static boolean askHideOrderValue;
    public static boolean assignedOnPda;
    public static boolean atRiskAsRedFlag;
    public static boolean autoApplyPreorders;
    public static boolean autoSubmitEnabled;
    public static boolean autoSyncRequested;
    public static boolean awaitingSignature;
    public static boolean backKeyBlocked;
    public static boolean backupPending;
    public static boolean blankItemsAllowed;
    public static boolean blockLoaded;
    public static boolean btDevicesConnected;
    public static boolean btDevicesConnecting;
    public static boolean btToggleLocked;
    public static boolean cancelAssetDownload;
    public static boolean cancelDownload;
    public static boolean cashCollection;
    public static boolean cashCollectionMode;
    public static boolean cashMode;
    public static boolean cashPendingSave;
    public static boolean cashSessionOpen;
    public static boolean classSelected;
    public static boolean clicksDisabled;
    public static boolean compactIcons;
    public static boolean compactMode;
    public static boolean confirmNoAnswer;
    public static boolean considerFsmForBreak;
    public static boolean considerFsmForBreakfast;
    public static boolean considerUiFsmForBreak;
    public static boolean considerUiFsmForBreakfast;
    public static boolean darkIcons;
    public static boolean dashboardStateFlag;
    public static boolean dataChanged;
    public static boolean dataModified;
    public static boolean dataUpdated;
    public static boolean dbBackupEnabled;
    public static boolean dbLoaded;
    public static boolean debugEnabled;
    public static boolean decompressOutOfMemory;
    public static boolean defaultBrowserForWeb;
    public static boolean deletedIds;
    public static boolean deliveryChanged;
    public static boolean deliveryEntryMode;
    public static boolean deliveryForceNote;
    public static boolean deliveryMode;
    public static boolean detailedDenominations;
    public static boolean detailsEditable;
    public static boolean detailsLocked;
    public static boolean deviceLocked;
    public static boolean diningCentresAttendance;
    public static boolean diningCentresCollect;
    public static boolean diningCentresOrder;
    public static boolean diningCentresStaffHours;
    public static boolean disableOrderingSatSun;
    public static boolean downloadDone;
    public static boolean downloadEnabled;
    public static boolean dutyManagerMode;
    public static boolean editStaffOnTablet;
    public static boolean emergencyOrderEnabled;
    public static boolean enabledDocuments;
    public static boolean enablePasswordExpiry;
    public static boolean enableRecipes;
    public static boolean enableStaffExtraHours;
    public static boolean enterAllergenManually;
    public static boolean eventFormOpen;
    public static boolean exactMinuteTimesheet;
    public static boolean extendedLayout;
    public static boolean extendedMode;
    public static boolean fillRowOnOrder;
    public static boolean filterByLocation;
    public static boolean filterDocumentsBySite;
    public static boolean finishMealMode;
    public static boolean flavourSelected;
    public static boolean forceFullSync;
    public static boolean fsmForCategory2;
    public static boolean fsmForCategory3;
    public static boolean fullScreenSignature;
    public static boolean genericMealsEnabled;
    public static boolean genericSchoolMeal;
    public static boolean groupedView;
    public static boolean groupScoringEnabled;
    public static boolean hasChanges;
    public static boolean hasFreeMeals;
    public static boolean hasNewData;
    public static boolean hasPendingUpdates;
    public static boolean hasPendingUpload;
    public static boolean hasRegisteredUser;
    public static boolean hideClosedActivities;
    public static boolean hideCompleted;
    public static boolean hideMealCategories;
    public static boolean hideMealRegisterBalance;
    public static boolean hideWholeStocktake;
    public static boolean highlightCounted;
    public static boolean highlightEnabled;
    public static boolean infoAlwaysVisible;
    public static boolean initialised;
    public static boolean isAutoSync;
    public static boolean isAutoSyncOn;
    public static boolean isBackgroundSyncing;
    public static boolean isBankingCash;
    public static boolean isCancelled;
    public static boolean isConfigLoaded;
    public static boolean isConnected;
    public static boolean isConnected2;
    public static boolean isDebug;
    public static boolean isFlavourMode;
    public static boolean isForRepairs;
    public static boolean isImagesPending;
    public static boolean isKitEnabled;
    public static boolean isKitMode;
    public static boolean isLandscape;
    public static boolean isLargeScreen;
    public static boolean isMessagesEnabled;
    public static boolean isOffline;
    public static boolean isPaused;
    public static boolean isReadOnly;
    public static boolean isRelocating;
    public static boolean isRunning;
    public static boolean isSimpleMode;
    public static boolean isSmartPanel;
    public static boolean isStockTakeEnabled;
    public static boolean isSyncing;
    public static boolean isSyncing2;
    public static boolean isTimeSheetEnabled;
    public static boolean isUptakeEnabled;
    public static boolean isWifiOnly;
    public static boolean keepBluetoothOn;
    public static boolean keepLoggedIn;
    public static boolean keepSelectedFlavour;
    public static boolean keepUserData;
    public static boolean keyLocked;
    public static boolean kitAnswerWholeGroupHeader;
    public static boolean kitModeEnabled;
    public static boolean kitStockTakeDecimals;
    public static boolean landscapeFlag;
    public static boolean landscapeMode;
    public static boolean landscapeOrientation;
    public static boolean largeDashboardLayout;
    public static boolean largeLayout;
    public static boolean largeRows;
    public static boolean largeScreen;
    public static boolean launcherActive;
    public static boolean launchSyncRequested;
    public static boolean legacyDevice;
    public static boolean locationDocsOnly;
    public static boolean locationFilterActive;
    public static boolean locationStockEventLogging;
    public static boolean lockedMode;
    public static boolean mainSaved;
    public static boolean mealFinished;
    public static boolean mealRegExtended;
    public static boolean mealRegFull;
    public static boolean mealRegister;
    public static boolean mealRegisterEnabled;
    public static boolean mealsMenuEnabled;
    public static boolean menuLocked;
    public static boolean messageServiceEnabled;
    public static boolean mixedBankCash;
    public static boolean mobileStaffContractHours;
    public static boolean multipleYesPhrases;
    public static boolean newManagerEnabled;
    public static boolean noPayment;
    public static boolean oneOpenRepair;
    public static boolean onlyDrinksAllowed;
    public static boolean orderLabelPrintingEnabled;
    public static boolean orderScreenActive;
    public static boolean ordersNeedApproval;
    public static boolean packageLocationOnly;
    public static boolean passwordChangeCancelled;
    public static boolean pdaEmailContact1;
    public static boolean pdaEmailContact2;
    public static boolean photoRequested;
    public static boolean pinBypass;
    public static boolean pinBypassFlag;
    public static boolean pinChangeAllowed;
    public static boolean populateHoursFromAttendance;
    public static boolean preOrdersChangeableOnTablet;
    public static boolean preSyncTaskPending;
    public static boolean quantityLoggingEnabled;
    public static boolean questionImageCapture;
    public static boolean questionnaireConfidential;
    public static boolean readOnly;
    public static boolean readOnlyMode;
    public static boolean relocateDisabled;
    public static boolean relocating;
    public static boolean requirePayrollNoMealRegister;
    public static boolean resetPending;
    public static boolean restartRequired;
    public static boolean restricted;
    public static boolean returnToDashboard;
    public static boolean riskAssessmentsEditable;
    public static boolean saveFlag;
    public static boolean showAll;
    public static boolean showAllClasses;
    public static boolean showAllColumns;
    public static boolean showAllergens;
    public static boolean showAssetModule;
    public static boolean showBcc;
    public static boolean showDeliveries;
    public static boolean showDocuments;
    public static boolean showEmployeeNoUnderStaff;
    public static boolean showExtendedWeeks;
    public static boolean showExtraColumn;
    public static boolean showExtraPanel;
    public static boolean showFirstColumns;
    public static boolean showGroupNameInFilter;
    public static boolean showItemDetails;
    public static boolean showKgDecimals;
    public static boolean showKitModule;
    public static boolean showLocationIcons;
    public static boolean showLocationOptions;
    public static boolean showLocationTypeIcons;
    public static boolean showMealModule;
    public static boolean showMenuPlanner;
    public static boolean showMenuStatus;
    public static boolean showPackageModule;
    public static boolean showPortions;
    public static boolean showPurchases;
    public static boolean showSaturdaySunday;
    public static boolean showSidePanels;
    public static boolean showStaffModule;
    public static boolean showStockTake;
    public static boolean showStudentPhotoInMealRegister;
    public static boolean showSyncProgress;
    public static boolean showTotals;
    public static boolean showUnreadDocs;
    public static boolean showUrls;
    public static boolean showYearSixDebtRed;
    public static boolean signatureRequired;
    public static boolean signingFlavour;
    public static boolean signoffConfirmed;
    public static boolean signoffDone;
    public static boolean signOffFlag;
    public static boolean signoffInProgress;
    public static boolean signoffLocked;
    public static boolean signOffPending;
    public static boolean signoffStarted;
    public static boolean signoffStatusPending;
    public static boolean singleSessionMode;
    public static boolean siteDocumentsOnly;
    public static boolean skipSave;
    public static boolean skipSync;
    public static boolean smtpSsl;
    public static boolean spareFlagJ6;
    public static boolean specialScreen;
    public static boolean splitWeekAtMonthEnd;
    public static boolean ssp7Enabled;
    public static boolean staffDownloadCancelled;
    public static boolean staffExitRequested;
    public static boolean staffLogin;
    public static boolean staffMode;
    public static boolean staffOvertimePin;
    public static boolean staffPinEnabled;
    public static boolean staffPinForDocuments;
    public static boolean staffPinInAttendance;
    public static boolean standardQuestionRow;
    public static boolean standardSiteRow;
    public static boolean stockDownloadCancelled;
    public static boolean stockItemsAdded;
    public static boolean stockTakeInUnits;
    public static boolean stockTakeLineConsumption;
    public static boolean stopImageDownload;
    public static boolean stopSyncRequested;
    public static boolean studentDownloadCancelled;
    public static boolean subscriptionLevelTwo;
    public static boolean suppressPrompt;
    public static boolean switchStaffDisabled;
    public static boolean syncActive;
    public static boolean syncFailed;
    public static boolean syncLoggingDisabled;
    public static boolean syncRequested;
    public static boolean syncRequired;
    public static boolean syncScreenOpen;
    public static boolean syncTimedOut;
    public static boolean tabletLayout;
    public static boolean tabletScrollingArea;
    public static boolean taskPerformed;
    public static boolean threeDecimalQuantities;
    public static boolean threeDecimals;
    public static boolean timeEntryKeypad;
    public static boolean timesheetRequireApproval;
    public static boolean transactionsEnabled;
    public static boolean transactionsMode;
    public static boolean transactionsOnly;
    public static boolean transfersUpdated;
    public static boolean uifsmForCategory2;
    public static boolean uifsmForCategory3;
    public static boolean unitPricing;
    public static boolean updateCheckDisabled;
    public static boolean updatedDietaryLogic;
    public static boolean updateDialogDisabled;
    public static boolean uptakeCategoryTotals;
    public static boolean uptakeDailySummaryEnabled;
    public static boolean uptakeSevenDays;
    public static boolean useAlternateLayout;
    public static boolean useAlternateRowLayout;
    public static boolean useAltGroupLayout;
    public static boolean useAltIcons;
    public static boolean useAltLayout;
    public static boolean useCardLayout;
    public static boolean useCashStudentList;
    public static boolean useDetailLabels;
    public static boolean useFlavours;
    public static boolean useLargeLayout;
    public static boolean useLayout2015;
    public static boolean useNewLayout;
    public static boolean usePackageLocation;
    public static boolean usePlainLayout;
    public static boolean useSecondaryUser;
    public static boolean useSmartLayout;
    public static boolean useUltraLayout;
    public static boolean useV2Layout;
    public static boolean validateUptakeData;
    public static boolean versionFlag;
    public static boolean wideDetailLabels;
    public static boolean wifiConnected;
    public static Boolean dailyMode = false;
    public static Boolean isDataCollectionEnabled = false;
    public static Boolean rootCause = false;
    public static Boolean showAllSites = false;
    public static Boolean useTabletLayout = false;
    public static int actionStatusId;
    public static int activeBlocks;
    public static int activityMode;
    public static int activityStatusId;
    public static int activityType;
    public static int adultFree;
    public static int adultPaid;
    public static int adultTotal;
    public static int appMode;
    public static int approvalLevel;
    public static int approvalState;
    public static int approvalStatusId;
    public static int sectionIndex;
    public static int bankingStatusId;
    public static int bankingType;
    public static int bankingTypeId;
    public static int packageTypeId;
    public static int category100Count;
    public static int category101Count;
    public static int category102Count;
    public static int category103Count;
    public static int category55Count;
    public static int category56Count;
    public static int category57Count;
    public static int category60Count;
    public static int category61Count;
    public static int category62Count;
    public static int categoryId;
    public static int categoryTotalA;
    public static int categoryTotalB;
    public static int categoryTotalC;
    public static int categoryTotalD;
    public static int categoryTotalE;
    public static int categoryTotalF;
    public static int categoryTotalG;
    public static int categoryTotalH;
    public static int categoryTotalI;
    public static int categoryTotalJ;
    public static int chatOptions;
    public static int classFilterMode;
    public static int clickAction;
    public static int collectionStep;
    public static int countedItems;
    public static int countedLines;
    public static int currentIndex;
    public static int currentItemIndex;
    public static int currentMealSession;
    public static int deviceType;
    public static int displayMode;
    public static int errorCount;
    public static int exitResult;
    public static int moduleCount;
    public static int flavourSignoffMode;
    public static int flavourSignoffOption;
    public static int flowType;
    public static int folderViewType;
    public static int forceExitType;
    public static int formKind;
    public static int freeSchoolMealEligibility;
    public static int groupingMode;
    public static int groupLevel;
    public static int itemCount;
    public static int itemIndex;
    public static int kitStatusCode;
    public static int ks1PupilPremium;
    public static int ks2Paid;
    public static int ks2PupilPremium;
    public static int lastActivityStatus;
    public static int lastBlockZOrder;
    public static int layoutMode;
    public static int loadCount;
    public static int loadedItemCount;
    public static int loadedItems;
    public static int loadTotal;
    public static int locationStatusId;
    public static int maxMeals;
    public static int mealCategory;
    public static int mealCategoryId;
    public static int mealMode;
    public static int mealRegMode;
    public static int mealStatus;
    public static int menuCategoryId;
    public static int menuViewMode;
    public static int minDaysToDeliver;
    public static int minimumDays;
    public static int monitorSignoffMode;
    public static int monitorState;
    public static int navigationIndex;
    public static int nModuleCount;
    public static int numberOnSchoolRole;
    public static int nurseryFree;
    public static int nurseryPaid;
    public static int nurseryTotal;
    public static int orderOption;
    public static int orderType;
    public static int pendingCount;
    public static int userSecurityLevel;
    public static int priorityLevel;
    public static int questionnaireZOrder;
    public static int receivedItemCount;
    public static int relocatingCount;
    public static int resultCode;
    public static int retryCount;
    public static int packageCount;
    public static int selectedRecStatus;
    public static int savedActivityStatus;
    public static int saveMode;
    public static int screenSizeTier;
    public static int secondaryFree;
    public static int secondaryPaid;
    public static int secondaryTotal;
    public static int securityLevel;
    public static int selectedCashTypeId;
    public static int selectedDayIndex;
    public static int selectedFlavour;
    public static int selectedFlavourId;
    public static int selectedFolderType;
    public static int selectedIndex;
    public static int selectedItemIndex;
    public static int selectedMenuCategoryId;
    public static int selectedMinDaysToDeliver;
    public static int selectedMode;
    public static int selectedOrderOption;
    public static int selectedPosition;
    public static int selectedPriority;
    public static int selectedRow;
    public static int selectedTypeCode;
    public static int selectionMode;
    public static int sessionMode;
    public static int signatureStage;
    public static int signatureType;
    public static int signoffBase;
    public static int signoffOption;
    public static int signoffOrderStatus;
    public static int signoffRecStatus;
    public static int signoffStatus;
    public static int signoffType;
    public static int siteCode;
    public static int siteType;
    public static int selectedChildIndex;
    public static int staffCategory;
    public static int staffLogoutMode;
    public static int staffPinLength;
    public static int packageLocationStatusId;
    public static int stockItemCount;
    public static int stockRowCount;
    public static int stockTakeTotal;
    public static int storeOnPdaDays;
    public static int styleId;
    public static int syncMinThreshold;
    public static int syncMode;
    public static int syncStepCount;
    public static int syncStepTotal;
    public static int tableCount;
    public static int taskStepIndex;
    public static int totalItems;
    public static int uifsmEligibility;
    public static int uptakeViewMode;
    public static int userRole;
    public static int validationState;
    public static int viewMode;
    public static int weekStartDay;
    public static int yearClassView;
    public static int yearFilterType;
    public static float defaultTextScale = 1.0f;
    public static float textScale = 1.0f;
    public static float textScaleExtraLarge = 1.5f;
    public static float textScaleLarge = 1.2f;
    public static double confirmOrderValue;
    public static double currentMeal;
    public static double debtLimitEmployeeDiscount;
    public static double debtLimitNursery;
    public static double debtLimitOther1;
    public static double debtLimitSpecial;
    public static double debtLimitStaff;
    public static double debtLimitStudent;
    public static double defaultMaximumItemLimitHard;
    public static double defaultMaximumOrderLimitHard;
    public static double freeMealAllowance;
    public static double fsmAllowance;
    public static double hardLimit;
    public static double maximumItemLimitHard;
    public static double maximumItemLimitSoft;
    public static double maximumOrderLimitHard;
    public static double maximumOrderLimitSoft;
    public static double maxItemValueLimit;
    public static double maxOrderTotalLimit;
    public static double maxOrderValue;
    public static double minimumOrderValue;
    public static double minOrderValue;
    public static double registerDate;
    public static double selectedMaxItemLimitHard;
    public static double selectedMaxItemLimitSoft;
    public static double selectedMaxOrderLimitHard;
    public static double selectedMaxOrderLimitSoft;
    public static double selectedMinimumOrderValue;
    public static double softLimit;
    public static double stepLimit1;
    public static double stepLimit2;
    public static double stepLimit3;
    public static double stepLimit4;
    public static double stepLimit5;
    public static double stepLimit6;
    public static String actionQuestionGuid;
    public static String activeFlagName;
    public static String activeGuid;
    public static String activeLocationGuid;
    public static String activeTaskGuid;
    public static String alternateUserFullName;
    public static String alternateUserGuid;
    public static String alternateUserName;
    public static String appTitle;
    public static String appVersion;
    public static String smtpUserName;
    public static String formTitle;
    public static String areaGuid;
    public static String assetGuid;
    public static String backupPath;
    public static String blankItemGuid = "00000000-0000-0000-0000-000000000000";
    public static String btSyncState;
    public static String currentRecordGuid;
    public static String percentageText;
    public static String secondSignoffDate;
    public static String bankingRecStatus;
    public static String locationUserFullName;
    public static String cashSessionId = "";
    public static String classFilter;
    public static String photoGuid;
    public static String closedByGuid;
    public static String currentLocationGuid;
    public static String contractHours;
    public static String currentAssetGuid;
    public static String currentDate;
    public static String currentDateIso;
    public static String currentDateTime;
    public static String currentFolderName;
    public static String currentMealSessionWeekMenuGuid;
    public static String currentOrderGuid;
    public static String currentOrderId;
    public static String currentSession;
    public static String currentSetGuid;
    public static String currentStaffName;
    public static String currentTime;
    public static String currentTransferGuid;
    public static String cutoffTime;
    public static String dayMenuTypeGuid;
    public static String weekMenuGuid;
    public static String defaultMenuItemGuid;
    public static String defaultMenuItemName;
    public static String defaultSupplierGuid;
    public static String deliveryDecSignature1 = "";
    public static String deliveryDecSignature2 = "";
    public static String deliveryGuid;
    public static String deliveryNotePattern;
    public static String deviceCode;
    public static String selectedQuestionGuid;
    public static String deviceUuid;
    public static String modifyClosedInspection;
    public static String deviceName;
    public static String deviceSeed;
    public static String downloadEnabledKey;
    public static String downloadEnabledPrefKey;
    public static String earliestDate;
    public static String emailGlobalBody;
    public static String emergencyCutoff;
    public static String emergencyCutoffTime;
    public static String emergencyOrderCutoffTime;
    public static String environmentLabel;
    public static String excludedLocationGuid;
    public static String flag1Value;
    public static String flag2Value;
    public static String flag3Value;
    public static String flag4Value;
    public static String flavourDisplayName;
    public static String flavourFilter = " F1 = 'true' ";
    public static String folderName;
    public static String forceReasonOne;
    public static String forceReasonTwo;
    public static String furnitureHours;
    public static String isLoggedIn;
    public static String keyStageId;
    public static String kitchenManagerAs = "";
    public static String secondSignatureName;
    public static String reportDate;
    public static String lastModifiedDate;
    public static String packageGuid;
    public static String lastSelectedName;
    public static String lastStockTransferGuid;
    public static String databaseName;
    public static String lastLoggedInUserName;
    public static String lastSyncTime3;
    public static String locationGuid;
    public static String locationId;
    public static String lockDown;
    public static String lockDownMode;
    public static String loginReason;
    public static String loginTypeAskLogout;
    public static String loginTypeExit;
    public static String loginTypeLogIn;
    public static String loginTypeLogout;
    public static String loginTypeSwitchUser;
    public static String logoutReason;
    public static String mealDate;
    public static String mealNotRequiredGuid;
    public static String mealNotRequiredTitle = "Generic meal";
    public static String menuStatusText;
    public static String menuTemplateGuid;
    public static String nominalAgencyHourlyRate;
    public static String nominalStaffHourlyRate;
    public static String oldPin;
    public static String openCashSessionId;
    public static String orderByTime;
    public static String orderDeliveryGuid;
    public static String orderGuid;
    public static String orderId;
    public static String packageLocationGuid;
    public static String passwordExpiresIn;
    public static String passwordExpiry;
    public static String pdaEmailReportSubject;
    public static String pendingRequestId;
    public static String pendingSetGuid;
    public static String periodLabel;
    public static String preOrderCutOffTime;
    public static String purchaseOrderReference;
    public static String questionnaireGuid;
    public static String questionnaireTabName = "Questionnaire";
    public static String regionGuid;
    public static String registerSession;
    public static String relocateSourceGuid;
    public static String scoreText;
    public static String reportTitle;
    public static String schoolName;
    public static String screenTitle;
    public static String searchClass;
    public static String searchText;
    public static String searchYear;
    public static String secondaryUserGuid;
    public static String secondaryUserName;
    public static String selectedActivityGuid;
    public static String selectedAssetGuid;
    public static String selectedClassLabel;
    public static String selectedClassName;
    public static String selectedDate;
    public static String selectedDayMenuGuid;
    public static String selectedFlavourName = "";
    public static String selectedFolderGuid;
    public static String selectedGroupName;
    public static String selectedGuId;
    public static String selectedGuid;
    public static String selectedHeading;
    public static String selectedImageGuid;
    public static String selectedLabel;
    public static String selectedLocationGuid;
    public static String selectedName;
    public static String selectedRecordId;
    public static String selectedSetGuid;
    public static String selectedStaffName;
    public static String selectedSupplierGuid;
    public static String selectedSupplierName;
    public static String selectedTitle;
    public static String selectedTrainingRecId;
    public static String selectedWeekMenuGuid;
    public static String selectedYearGuid;
    public static String selectedYearKey;
    public static String selectedYearId;
    public static String senderCodeForUnit;
    public static String packageDescription;
    public static String serverEnvironment;
    public static String weightText;
    public static String userStatusId;
    public static String orderTotalText;
    public static String locationTypeGuid;
    public static String bankingDataGuid;
    public static String setGuid;
    public static String siteName;
    public static String smtpPassword;
    public static String smtpPort;
    public static String smtpServer;
    public static String sourcePackageLocationGuid;
    public static String spotCheckGuid;
    public static String sqmSuffix;
    public static String staffAssessmentUrl = "";
    public static String staffGuid;
    public static String staffName;
    public static String secondSignoffNote;
    public static String StockAction;
    public static String storagePath;
    public static String supplierGuid;
    public static String supplierName;
    public static String supportedFlavour;
    public static String locationAddress;
    public static String syncHistoryGuid;
    public static String taskGuid;
    public static String taskStyleId;
    public static String todayDate;
    public static String todayKey;
    public static String totalValue;
    public static String totalValueText;
    public static String transactionDate;
    public static String transactionDateTime;
    public static String uptakeFromDate;
    public static String userEmail;
    public static String userFullName;
    public static String userGuid;
    public static String userName;
    public static String userNameSuffix;
    public static String userPassword;
    public static String webViewUrl;
    public static String weekAgoDate;
    public static String yearFilterGuid;
    public static String yearGuid;
    public static String[] emailRecipients;
    public static String[] favouriteNames;
    public static String[] phrases;
    public static ActionRecord currentAction;
    public static Activity currentActivity;
    public static Activity currentActivity2;
    public static ArrayList allMealGroups;
    public static ArrayList allMealItems;
    public static ArrayList allMealSettings;
    public static ArrayList courseTypes;
    public static ArrayList currentMealList;
    public static ArrayList dayMenuGroups = new ArrayList();
    public static ArrayList dayMenuItems;
    public static ArrayList dayMenus;
    public static ArrayList defaultMealOptions;
    public static ArrayList deliveryItems;
    public static ArrayList favouriteRows;
    public static ArrayList filteredMealGroups;
    public static ArrayList folders;
    public static ArrayList groupMealItems;
    public static ArrayList mealGroups = new ArrayList();
    public static ArrayList mealItems;
    public static ArrayList mealRecords;
    public static ArrayList meals = new ArrayList();
    public static ArrayList modifiedTables = new ArrayList();
    public static ArrayList pendingMealItems;
    public static ArrayList repairLocationRows;
    public static ArrayList sectionList;
    public static ArrayList selectedAssets = new ArrayList();
    public static ArrayList selectedDayMenus;
    public static ArrayList selectedHistory;
    public static ArrayList selectedLocations;
    public static ArrayList selectedStock;
    public static ArrayList stockItemCache;
    public static ArrayList stockItemList;
    public static ArrayList stockList;
    public static ArrayList studentMealItems;
    public static ArrayList todaysMenuItems = new ArrayList();
    public static ArrayList<Folder> dynamicGroups;
    public static ArrayList<Row> assetConditions;
    public static ArrayList<Row> assetSets;
    public static ArrayList<Row> assetTypes;
    public static ArrayList<Row> badgedLocations;
    public static ArrayList<Row> cachedSuppliers;
    public static ArrayList<Row> fuelTypes;
    public static ArrayList<Row> kitRows;
    public static ArrayList<Row> locationTypeCache;
    public static ArrayList<Row> locationTypes;
    public static ArrayList<Row> manufacturers;
    public static ArrayList<Row> questionRows;
    public static ArrayList<Row> roleRows;
    public static ArrayList<Row> suppliers;
    public static ArrayList<Row> surveyCounts;
    public static ArrayList<Settings2> menuItems = new ArrayList<Settings2>();
    public static AttendanceState currentQuestion;
    public static AttendanceState currentRiskAssessment;
    public static AttendanceState selectedMonitorItem;
    public static Bitmap activeBitmap;
    public static Bitmap defaultImageBitmap;
    public static Bitmap logoBitmap;
    public static Collection allMenuItems;
    public static ControlSection newControl;
    public static ControlSection newSection;
    public static ControlSection pendingGroup;
    public static ControlSection selectedSection;
    public static CypDatabase database;
    public static Date closePeriodDate;
    public static Date highlightDate;
    public static Date openDate;
    public static Date uptakeCurrentDate;
    public static Date uptakeToDate;
    public static Date validatedAt;
    public static EditText signatureEdit;
    public static FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();
    public static FormState currentForm;
    public static FormState selectedItem;
    public static FormState selectedState;
    public static FormState selectedStudent;
    public static Handler assetImageDownloadHandler;
    public static Handler menuImageDownloadHandler;
    public static Handler functionSearchHandler;
    public static Handler imageDownloadHandler;
    public static Handler kpiNotificationHandler;
    public static Handler stockImageDownloadHandler;
    public static Handler pdfSearchHandler;
    public static Handler retailSalesHandler;
    public static Handler staffDocsHandler;
    public static Handler studentImageDownloadHandler;
    public static Handler taxServiceHandler;
    public static Handler documentDownloadHandler;
    public static HashMap appInfo;
    public static ImageView actionImageView;
    public static ImageView selectedIcon;
    public static LocationDetailStore currentLocation;
    public static NotificationManager notificationManager;
    public static NumberFormat currencyFormat = new java.text.DecimalFormat("#,##0.00");
    public static Object pendingItem;
    public static Object relocatingAsset;
    public static QuestionItem selectedAnswer;
    public static QuestionItem selectedQuestion;
    public static QuestionSection activeSection;
    public static QuestionSection currentSection;
    public static QuestionSection parentGroupRef;
    public static QuestionSection selectedQuestionGroup;
    public static ShiftEntry currentEntry;
    public static ShiftEntry selectedEntry;
    public static ShiftEntry selectedStockItem;
    public static StaffRoster currentRoster;
    public static TextView actionStatusView;
    public static TextView lastValueView;
    public static TextView signatureDateView;
    public static Thread assetImageDownloadThread;
    public static Thread documentDownloadThread;
    public static Thread staffDocsDownloadThread;
    public static Thread studentImageDownloadThread;
    public static Thread menuImageDownloadThread;
    public static Thread stockImageDownloadThread;
    public static Thread imageDownloadThread;
    public static TimeEntry pendingTimeEntry;
    public static Timer documentHighlightTimer;
    public static Timer staffHighlightTimer;
    public static Timer syncTimer = new Timer(true);
    public static Timer timer = new Timer(true);
    public static WebService webService;

    /** Name of the configuration file (JSON: WebServiceURL, DBName, optional DeviceId, UserName) in the app's storage folder. */
    public static final String configFileName = "ZalvevelConfig.json";

    private static final String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su", "/system/app/Superuser.apk"};
    private static boolean rootWarningGiven = false;
    private static boolean usbWarningGiven = false;

    /**
     * First call of a screen's onCreate. In a release build (not debuggable) the screen is kept
     * out of screenshots and of the recent-apps thumbnails.
     */
    public static void releaseActivity(Activity activity) {
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** Gives the screen the app's theme (the application theme of the manifest) before its views are made. */
    public static void applyTheme(Activity activity) {
        int theme = activity.getApplicationInfo().theme;
        if (theme != 0) activity.setTheme(theme);
    }

    /** Warns, once a run, when the device is rooted (an su binary or Superuser app is present). */
    public static void checkRootAccess(Activity activity) {
        if (rootWarningGiven) return;
        for (String path : suPaths) {
            if (new File(path).exists()) {
                rootWarningGiven = true;
                showWarning(activity, "This device is rooted: the data kept by this app may not be safe on it.");
                return;
            }
        }
    }

    /** Warns, once a run, when USB debugging is on, unless the app itself is a debug build (adbWarningShown). */
    public static void warnUsbDebugging(Activity activity) {
        if (usbWarningGiven || adbWarningShown) return;
        if (Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
            usbWarningGiven = true;
            showWarning(activity, "USB debugging is turned on. Please turn it off in the developer options.");
        }
    }

    private static void showWarning(Activity activity, String message) {
        if (activity.isFinishing()) return;
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Security warning");
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, null);
        alert.show();
    }

    /** No selecting, copying or pasting in the field (user name and password). */
    public static void disableTextSelection(EditText editText) {
        editText.setLongClickable(false);
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        });
    }

    /** Help: opens the help page (webViewUrl) in CyWebView. */
    public static void openWebView(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", webViewUrl);
        Intent intent = new Intent(activity, CyWebView.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * The app's storage folder (its external files folder), root of ZalvevelImages/... Computed
     * once and kept in storagePath (cyMain clears storagePath to have it computed again).
     */
    public static String getSdPath() {
        if (storagePath == null || storagePath.length() == 0) {
            File dir = currentActivity2.getExternalFilesDir(null);
            if (dir == null) dir = currentActivity2.getFilesDir();
            storagePath = dir.getAbsolutePath();
            new File(storagePath, "ZalvevelImages").mkdirs();
        }
        return storagePath;
    }

    /** Deletes the staff documents copied out to ZalvevelImages/Staff to be opened in a viewer. */
    public static void clearStaffImages() {
        File[] files = new File(getSdPath() + "/ZalvevelImages/Staff/").listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    /** The configuration file in the storage folder, or null when there is none. */
    public static File findConfigFile() {
        File file = new File(getSdPath(), configFileName);
        return file.isFile() ? file : null;
    }

    /** Reads a JSON file of the storage folder; null when it is missing or not JSON. */
    public static JSONObject readJsonFile(String name) {
        try {
            File file = new File(getSdPath(), name);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            try (FileInputStream in = new FileInputStream(file)) {
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) break;
                    read += n;
                }
            }
            return new JSONObject(new String(bytes, 0, read, "UTF-8"));
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "readJsonFile " + name + " - " + ex.getMessage());
            return null;
        }
    }

    /** Puts the configuration on the clipboard as JSON, where CyAutoConfig takes it back after a reset. */
    public static void copyConfigToClipboard() {
        try {
            JSONObject config = new JSONObject();
            ArrayList<Row> rows = database.executeQuery("SELECT ConfigName, ConfigValue FROM AppData WHERE ConfigName = 'WebServiceURL' OR ConfigName = 'DBName'");
            for (Row row : rows) {
                config.put(row.getValue("ConfigName"), row.getValue("ConfigValue"));
            }
            config.put("DeviceId", deviceUuid);
            rows = database.executeQuery("SELECT UserName FROM Users");
            if (!rows.isEmpty()) config.put("UserName", rows.get(0).getValue("UserName"));
            ClipboardManager clipboard = (ClipboardManager) currentActivity2.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("WordKeeper", config.toString()));
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "copyConfigToClipboard - " + ex.getMessage());
        }
    }

    /**
     * Empties the local database for a reset: every table is dropped, except AppData (the
     * configuration) and Users when keepUserData is set; AppData, and the local tables that cyMain
     * makes at its start (the e-mail queue, local data, the register's selection), are made again.
     */
    public static void deleteDatabase() {
        ArrayList<Row> tables = database.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'");
        for (Row table : tables) {
            String name = table.getValue("name");
            if (keepUserData && (name.equalsIgnoreCase("AppData") || name.equalsIgnoreCase("Users"))) continue;
            database.dropTable(name);
        }
        database.executeNonQueryContinue("CREATE TABLE IF NOT EXISTS AppData (ConfigName TEXT, ConfigValue TEXT);");
        database.executeNonQueryContinue("CREATE TABLE IF NOT EXISTS SendEmails (_id INTEGER PRIMARY KEY AUTOINCREMENT, FromAddress TEXT, ToAddress TEXT, Subject TEXT, Body TEXT);");
        database.executeNonQueryContinue("CREATE TABLE IF NOT EXISTS ZalvevelData (_id INTEGER PRIMARY KEY AUTOINCREMENT, DataKey TEXT, DataValue TEXT, Type INT, Status INT, ModifiedOn TEXT);");
        database.executeNonQueryContinue("CREATE TABLE IF NOT EXISTS StudentsSelected (_id INTEGER PRIMARY KEY AUTOINCREMENT, StudentGuid TEXT);");
    }

    /**
     * Starts the downloads cyMain prepared (images, documents, staff documents, menu, stock, student
     * and asset images); one that a sync or reset stopped is made again. Each thread runs once.
     */
    public static void startBackgroundWork() {
        if (imageDownloadThread == null) imageDownloadThread = new Thread(() -> downloadImages(currentActivity2));
        if (documentDownloadThread == null) documentDownloadThread = new Thread(() -> downloadDocuments(currentActivity2));
        if (staffDocsDownloadThread == null) staffDocsDownloadThread = new Thread(() -> downloadStaffDocuments(currentActivity2));
        if (menuImageDownloadThread == null) menuImageDownloadThread = new Thread(() -> downloadMenuImages(currentActivity2));
        if (stockImageDownloadThread == null) stockImageDownloadThread = new Thread(() -> downloadStockImages(currentActivity2));
        if (studentImageDownloadThread == null) studentImageDownloadThread = new Thread(() -> downloadStudentImages(currentActivity2));
        if (assetImageDownloadThread == null) assetImageDownloadThread = new Thread(() -> downloadAssetImages(currentActivity2));
        Thread[] threads = {imageDownloadThread, documentDownloadThread, staffDocsDownloadThread, menuImageDownloadThread, stockImageDownloadThread, studentImageDownloadThread, assetImageDownloadThread};
        for (Thread thread : threads) {
            if (thread.getState() == Thread.State.NEW) {
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
    }

    /** Stops those downloads: each thread's handler marks it cancelled, interrupts it and forgets it. */
    public static void stopBackgroundWork() {
        if (imageDownloadThread != null) imageDownloadHandler.sendEmptyMessage(0);
        if (documentDownloadThread != null) documentDownloadHandler.sendEmptyMessage(0);
        if (staffDocsDownloadThread != null) staffDocsHandler.sendEmptyMessage(0);
        if (menuImageDownloadThread != null) menuImageDownloadHandler.sendEmptyMessage(0);
        if (stockImageDownloadThread != null) stockImageDownloadHandler.sendEmptyMessage(0);
        if (studentImageDownloadThread != null) studentImageDownloadHandler.sendEmptyMessage(0);
        if (assetImageDownloadThread != null) assetImageDownloadHandler.sendEmptyMessage(0);
    }

    // --- login (lead) ---

    /** The reasons and kinds insertTabletLogin and the meal-registration logout record. */
    static {
        loginReason = "Login";
        logoutReason = "Logout";
        forceReasonOne = "Auto logout";
        forceReasonTwo = "Forced exit";
        loginTypeLogIn = "Log In";
        loginTypeLogout = "Log Out";
        loginTypeSwitchUser = "Switch User";
        loginTypeExit = "Exit";
        loginTypeAskLogout = "Ask Logout";
    }

    private static final String keyAlias = "ZalvevelFingerprintKey";
    private static Timer autoLogoutTimer;
    /** Minutes without a touch before AutoLogoutReceiver closes the session. */
    public static int autoLogoutMinutes = 30;

    /** Runs SQL that takes its values as parameters; a failure is logged and skipped. */
    private static void executeWithArgs(String sql, Object... args) {
        try {
            database.database.execSQL(sql, args);
        } catch (Exception ex) {
            Logger.log("GlobalDataStore " + ex.getMessage());
        }
    }

    /**
     * First sign-in of a user on this device: the sync service checks the user name and password
     * (AuthenticateUser) and answers the user's row. Sets userGuid, userName and userStatusId (the
     * account status; "3" is not active). False when the service refuses or cannot be reached.
     */
    public static Boolean initialWebAuthenticate(String user, String pass) {
        RequestParams params = new RequestParams();
        params.add("UserName", user);
        params.add("Password", pass);
        params.add("DeviceId", deviceUuid);
        ArrayList<TableSqlBuilder> rows = webService.callForRows("AuthenticateUser", params);
        if (rows == null || rows.isEmpty()) return false;
        TableSqlBuilder row = rows.get(0);
        userGuid = row.getColumnValue("UserGuid");
        userName = row.getColumnValue("UserName");
        userStatusId = row.getColumnValue("UserStatusId");
        return userGuid.length() > 0;
    }

    /** The support PIN for a seed (a user name, user name + "ADM", or the device seed): four digits, as the overtime PIN picker takes, that change each day. */
    public static String getAdminPin(String seed) {
        try {
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((seed + day).getBytes(StandardCharsets.UTF_8));
            long value = ((hash[0] & 0xffL) << 24) | ((hash[1] & 0xffL) << 16) | ((hash[2] & 0xffL) << 8) | (hash[3] & 0xffL);
            return String.format(Locale.US, "%04d", value % 10000);
        } catch (Exception ex) {
            return "";
        }
    }

    /** True once a full sync has completed for the signed-in user (Users.LastSynchronised is set). */
    public static Boolean hasSynced() {
        ArrayList<Row> rows = database.executeQuery("SELECT LastSynchronised FROM Users");
        return !rows.isEmpty() && rows.get(0).getValue("LastSynchronised") != null
                && rows.get(0).getValue("LastSynchronised").length() > 0;
    }

    /** Sets each static field named by an AppParameters row (ParameterName, first letter small) to its ParameterValue. */
    public static void loadAppParameters(Context context) {
        ArrayList<Row> rows = database.executeQuery("SELECT ParameterName, ParameterValue FROM AppParameters");
        for (Row row : rows) {
            String name = row.getValue("ParameterName");
            String value = row.getValue("ParameterValue");
            if (name == null || name.isEmpty() || value == null) continue;
            try {
                java.lang.reflect.Field field = GlobalDataStore.class.getField(Character.toLowerCase(name.charAt(0)) + name.substring(1));
                Class<?> type = field.getType();
                if (type == String.class) field.set(null, value);
                else if (type == int.class || type == Integer.class) field.set(null, Integer.parseInt(value.trim()));
                else if (type == boolean.class || type == Boolean.class) field.set(null, value.equals("1") || value.equalsIgnoreCase("true"));
                else if (type == double.class || type == Double.class) field.set(null, Double.parseDouble(value.trim()));
                else if (type == long.class || type == Long.class) field.set(null, Long.parseLong(value.trim()));
            } catch (Exception ex) {
                Logger.log("loadAppParameters " + name + ": " + ex.getMessage());
            }
        }
    }

    /** Loads closePeriodDate (AppParameters ClosePeriodDate, yyyy-MM-dd); days up to it are closed. */
    public static void loadClosePeriod(Context context) {
        closePeriodDate = null;
        ArrayList<Row> rows = database.executeQuery("SELECT ParameterValue FROM AppParameters WHERE ParameterName = 'ClosePeriodDate'");
        if (rows.isEmpty()) return;
        try {
            closePeriodDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(rows.get(0).getValue("ParameterValue"));
        } catch (Exception ex) {
            closePeriodDate = null;
        }
    }

    /** Background sync: BackgroundSyncReceiver runs every fifteen minutes (it keeps to its own hours). */
    public static void startBackgroundSyncService(Context context) {
        Intent intent = new Intent().setClassName(context, "com.zalvevel.sqm.BackgroundSyncReceiver");
        PendingIntent pending = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending);
    }

    /** Records a login, logout, switch or exit (kind 1 user, 2 staff) in TabletLogins; it goes up with the sync. */
    public static void insertTabletLogin(int kind, String guid, String reason) {
        String id = UUID.randomUUID().toString();
        executeWithArgs("INSERT INTO TabletLogins (Rec_Id, Rec_Status, UserGuid, LoginKind, Reason, DeviceGuid, ModifiedOn) VALUES (?, 3, ?, ?, ?, ?, ?)",
                id, guid, kind, reason, deviceUuid, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    }

    /** Deletes a file (a photo replaced on a screen); nothing happens when it is not there. */
    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /** Records that the user opened a module (ModuleUsage, sent with the next upload); checkOutModuleUsage ends it. */
    public static void checkInModuleUsage(int moduleId) {
        checkOutModuleUsage();
        executeWithArgs("INSERT INTO ModuleUsage (Rec_Id, UserGuid, DeviceGuid, ModuleId, StartTime, Rec_Status) VALUES (?, ?, ?, ?, ?, 3)",
                UUID.randomUUID().toString(), userGuid, deviceUuid, moduleId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    }

    /** Ends the user's open module use (checkInModuleUsage's row): its EndTime is set. */
    public static void checkOutModuleUsage() {
        executeWithArgs("UPDATE ModuleUsage SET EndTime = ?, Rec_Status = CASE WHEN Rec_Status = -1 THEN 4 ELSE Rec_Status END WHERE EndTime IS NULL AND UserGuid = ?",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), userGuid);
    }

    /** The key of the fingerprint login, kept in the Android key store. */
    public static void createAesKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(keyAlias)) return;
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            generator.generateKey();
        } catch (Exception ex) {
            Logger.log("createAesKey " + ex.getMessage());
        }
    }

    /** A cipher on that key for the fingerprint prompt; null when the device has no such key. */
    public static Cipher getCipher() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(keyAlias, null));
            return cipher;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Starts the inactivity timer again; when it runs out AutoLogoutReceiver closes the session. */
    public static void startAutoLogoutTimer() {
        shutdownAutoLogoutExecutor();
        if (currentActivity2 == null || userGuid == null || userGuid.isEmpty()) return;
        final Context context = currentActivity2.getApplicationContext();
        autoLogoutTimer = new Timer();
        autoLogoutTimer.schedule(new TimerTask() {
            public void run() {
                new Handler(Looper.getMainLooper()).post(() ->
                        context.sendBroadcast(new Intent().setClassName(context, "com.zalvevel.sqm.AutoLogoutReceiver")));
            }
        }, autoLogoutMinutes * 60000L);
    }

    public static void shutdownAutoLogoutExecutor() {
        if (autoLogoutTimer != null) autoLogoutTimer.cancel();
        autoLogoutTimer = null;
    }

    /** When a message or remote command asked for a full sync, the screen in front runs it. */
    public static void checkSyncAvailable(Activity activity) {
        if (!forceFullSync || activity == null || isBackgroundSyncing || syncScreenOpen) return;
        forceFullSync = false;
        activity.startActivity(new Intent().setClassName(activity, "com.zalvevel.common.CySync").putExtra("AutoSync", true));
    }

    /**
     * The files the local tables name and this device lacks come down from the sync service
     * (DownloadFile: the file's bytes by name, base64) into the folder its screen opens. Stops when
     * the job's thread is interrupted (stopBackgroundWork).
     */
    private static void downloadFiles(String query, String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        ArrayList<Row> rows = database.executeQuery(query);
        for (Row row : rows) {
            if (Thread.currentThread().isInterrupted()) return;
            String name = row.getValue("FileName");
            if (name == null || name.isEmpty() || new File(dir, name).exists() || !isInsideFolder(dir, name)) continue;
            RequestParams params = new RequestParams();
            params.add("FileName", name);
            String data = webService.call("DownloadFile", params);
            if (data == null || data.isEmpty()) continue;
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(Base64.decode(data, Base64.DEFAULT));
            } catch (Exception ex) {
                Logger.log("downloadFiles " + name + ": " + ex.getMessage());
            }
        }
    }

    /** True when the file named stays within the folder. */
    private static boolean isInsideFolder(File dir, String name) {
        try {
            return new File(dir, name).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (java.io.IOException ex) {
            return false;
        }
    }

    /** Question and action photos (LinkImages), shown by CyImageViewer. */
    public static void downloadImages(Context context) {
        downloadFiles("SELECT Data AS FileName FROM LinkImages", getSdPath() + "/ZalvevelImages/");
    }

    /** Documents' files, opened by DocumentAdapter and CyDocumentInfo. */
    public static void downloadDocuments(Context context) {
        downloadFiles("SELECT Attachment AS FileName FROM Documents", getSdPath() + "/ZalvevelImages/");
    }

    /** Staff photos and documents (StaffImages), kept where the staff screens and the upload read them. */
    public static void downloadStaffDocuments(Context context) {
        downloadFiles("SELECT Data AS FileName FROM StaffImages", backupPath + "/Staff/");
    }

    /** Menu item photos, shown by the recipe and meal selection screens. */
    public static void downloadMenuImages(Context context) {
        downloadFiles("SELECT Photo AS FileName FROM MenuItem", getSdPath() + "/ZalvevelImages/Menu/");
    }

    /** Stock photos, shown by CyKitStockItemInfo. */
    public static void downloadStockImages(Context context) {
        downloadFiles("SELECT Photo AS FileName FROM Lnk_StockPhotos", getSdPath() + "/ZalvevelImages/Stock/");
    }

    /** Pupils' photos, shown by CyMRegStudentInfo. */
    public static void downloadStudentImages(Context context) {
        downloadFiles("SELECT Photo AS FileName FROM lnk_StudentPhotos", backupPath + "/student/");
    }

    /** Asset photos, shown by CyImageViewer. */
    public static void downloadAssetImages(Context context) {
        downloadFiles("SELECT Photo AS FileName FROM Lnk_AssetPhotos", getSdPath() + "/ZalvevelImages/Asset/");
    }

    // --- login/sync ---
    /** The sync screen while it is open (CySync), which its dialogs close. */
    public static Activity syncActivity;

    /** Column names of a SyncTables column list: "Rec_Id TEXT NOT NULL,Name TEXT" gives [Rec_Id, Name]. */
    public static ArrayList<String> splitNames(String columns) {
        ArrayList<String> names = new ArrayList<String>();
        if (columns == null) return names;
        for (String column : columns.split(",")) {
            String name = column.trim().split("\\s+")[0];
            if (name.length() > 0) names.add(name);
        }
        return names;
    }

    /** Sends the changed rows (Rec_Status 3, 4, 5) of the upload tables to the web service. */
    public static void uploadData(Handler handler, boolean isSurveyResults, boolean isImageSync) {
        app.sync.SyncUploader.uploadData(handler, isSurveyResults, isImageSync);
    }

    /** The upload half of a full sync (CySync's name for uploadData). */
    public static void syncSessions(Handler handler, boolean isSurveyResults, boolean isImageSync) {
        uploadData(handler, isSurveyResults, isImageSync);
    }

    /** Clears what a previous sync left (failure, time-out, pause and cancel flags) before a new one. */
    public static void clearSyncTimestamps(Context context) {
        syncTimedOut = false;
        syncFailed = false;
        isCancelled = false;
        isPaused = false;
        cancelDownload = false;
    }

    /** Notes when this sync started (prefs CySyncPref SyncStarted); LastSynchronised is written when it ends. */
    public static void updateUserTimestamps() {
        currentActivity2.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE).edit().putString("SyncStarted", app.util2.DateUtils.getNowIso()).commit();
    }

    /**
     * The download half of a full sync: SyncTables first, then every table it lists (created from
     * its DownloadColumns when missing), in ZOrder; each row the service sends is written locally.
     * Stops at the first failed call (isCancelled) or when the user stops the sync.
     */
    public static void downloadSyncTables(Handler handler, Handler continueHandler, android.app.ProgressDialog progress) {
        ArrayList serverTables = downloadRows("SyncTables", "0");
        if (isCancelled) return;
        database.executeNonQueryContinue("CREATE TABLE IF NOT EXISTS SyncTables (TableId TEXT, TableName TEXT, DownloadColumns TEXT, UploadColumns TEXT, SyncType TEXT, Upload TEXT, ZOrder TEXT)");
        if (!serverTables.isEmpty()) {
            database.database.delete("SyncTables", null, null);
            for (Object row : serverTables) {
                database.database.insertOrThrow("SyncTables", null, ((app.util2.TableSqlBuilder) row).toContentValues("SyncTables", ""));
            }
        }
        ArrayList<Row> tables = database.executeQuery("SELECT TableId, TableName, DownloadColumns, UploadColumns FROM SyncTables ORDER BY CAST(ZOrder AS INT)");
        for (Row table : tables) {
            if (stopSyncRequested || isCancelled) return;
            String name = table.getValue("TableName");
            if (handler != null) {
                android.os.Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("Message", "Downloading " + name);
                msg.setData(b);
                handler.sendMessage(msg);
            }
            database.executeNonQueryContinue("CREATE TABLE IF NOT EXISTS " + name + " (" + table.getValue("DownloadColumns") + ")");
            ArrayList rows = downloadRows(name, table.getValue("TableId"));
            if (isCancelled) return;
            updateTable(name, table.getValue("UploadColumns"), table.getValue("DownloadColumns"),
                    database.executeQuery("SELECT Rec_Id FROM " + name), rows, "");
        }
    }

    /** The rows the service holds of a table: DownloadZippedTable names the block, DownloadTable sends it. */
    private static ArrayList downloadRows(String tableName, String tableId) {
        app.util2.RequestParams params = new app.util2.RequestParams();
        params.add("UserId", userGuid);
        params.add("DeviceId", deviceUuid);
        params.add("TableName", tableName);
        params.add("TableId", tableId);
        params.add("BlockId", "");
        String block = webService.callForString("DownloadZippedTable", params);
        if (block.length() == 0 || Integer.parseInt(block) <= 0) return new ArrayList();
        params.add("BlockId", block);
        return webService.callForRows("DownloadTable", params);
    }

    /**
     * Writes downloaded rows into a local table: a row whose Rec_Id is among localRows (the
     * table's Rec_Id rows) is updated, another inserted, one sent with Rec_Status 5 deleted.
     */
    public static void updateTable(String tableName, String uploadColumns, String downloadColumns, ArrayList localRows, ArrayList serverRows, String blockId) {
        java.util.HashSet<String> ids = new java.util.HashSet<String>();
        for (Object row : localRows) ids.add(((Row) row).getValue("Rec_Id"));
        for (Object o : serverRows) {
            app.util2.TableSqlBuilder row = (app.util2.TableSqlBuilder) o;
            String[] id = {row.getColumnValue("Rec_Id")};
            try {
                if (row.getColumnValue("Rec_Status").equals("5")) {
                    database.database.delete(tableName, "Rec_Id = ?", id);
                } else if (ids.contains(id[0])) {
                    database.database.update(tableName, row.toContentValues(tableName, downloadColumns), "Rec_Id = ?", id);
                } else {
                    database.database.insertOrThrow(tableName, null, row.toContentValues(tableName, downloadColumns));
                }
            } catch (Exception ex) {
                Log.v("ZalvevelSQM", "updateTable " + tableName + " " + id[0] + " - " + ex.getMessage());
            }
        }
    }

    /**
     * After the uploads and the version checks: downloads every sync table, then tells the sync
     * screen how it went (StatusID 3 done, 4 stopped, 30 failed).
     */
    public static void syncAllData(Handler handler, Handler continueHandler, String tableName, String tableId, android.app.ProgressDialog progress) {
        downloadSyncTables(handler, continueHandler, progress);
        loadSettings();
        int status = 3;
        if (stopSyncRequested) {
            status = 4;
        } else if (isCancelled || isPaused) {
            syncFailed = true;
            status = 30;
        }
        android.os.Message msg = continueHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("Status", status == 3 ? "Success" : "Failed");
        b.putInt("StatusID", status);
        msg.setData(b);
        continueHandler.sendMessage(msg);
    }

    /** Keeps the screen that runs the sync as the one GlobalDataStore's dialogs and services use. */
    public static void initialize(Activity activity) {
        currentActivity2 = activity;
    }

    /**
     * The organisation's database name (AppData DBName; "_dev" in it means the testing servers)
     * and the signed-in user's details as the local Users table holds them (site, security
     * level, e-mail, name, password, ModifyClosedInspection).
     */
    public static void loadSettings() {
        ArrayList<Row> config = database.executeQuery("SELECT ConfigValue FROM AppData WHERE ConfigName = 'DBName'");
        databaseName = config.isEmpty() ? "" : config.get(0).getValue("ConfigValue");
        try (android.database.Cursor user = database.database.rawQuery("SELECT LocationGuid, Email, Name, SecurityLevel, Password FROM Users WHERE UserGuid = ?", new String[] {userGuid})) {
            if (!user.moveToFirst()) return;
            locationGuid = user.isNull(0) ? "" : user.getString(0);
            userEmail = user.getString(1);
            userFullName = user.getString(2);
            securityLevel = user.getInt(3);
            userPassword = user.getString(4);
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "loadSettings - " + ex.getMessage());
        }
        // whether closed inspections may be changed, as a login from the local Users table reads it
        modifyClosedInspection = "0";
        try (android.database.Cursor user = database.database.rawQuery("SELECT ModifyClosedInspection FROM Users WHERE UserGuid = ?", new String[] {userGuid})) {
            if (user.moveToFirst() && !user.isNull(0)) modifyClosedInspection = user.getString(0);
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "loadSettings - " + ex.getMessage());
        }
    }

    /** The flavour chosen on the location list (prefs CySyncPref SelectedFlavour, -1 none). */
    public static void loadSelectedFlavour() {
        selectedFlavour = currentActivity2.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE).getInt("SelectedFlavour", -1);
        flavourSelected = selectedFlavour != -1;
    }

    /** A sync comment is asked for while inspections wait to be re-run (PackageLocationStatusId 2). */
    public static boolean isCommentRequired() {
        ArrayList<Row> rows = database.executeQuery("SELECT COUNT(1) AS count FROM Lnk_PackageLocations WHERE PackageLocationStatusId = 2");
        return !rows.isEmpty() && Integer.parseInt(rows.get(0).getValue("count")) > 0;
    }

    /** Keeps the sync comment and the re-run choices with the sync's SyncHistory row, which goes up with the next upload. */
    public static void saveSyncComments(Activity activity, String comment, String reRunInfo, String reRunInfo2, String name) {
        android.content.SharedPreferences.Editor editor = activity.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE).edit();
        editor.putString("SyncComment", comment + " / " + reRunInfo + " / " + reRunInfo2 + " / " + name);
        editor.commit();
        database.database.execSQL("UPDATE SyncHistory SET Issue = ?, DataDirty = '1' WHERE SyncHistoryGuid = ?",
                new Object[] {comment + " " + reRunInfo + " " + reRunInfo2 + " " + name, syncHistoryGuid});
    }

    /** Megabytes this app has received and sent since the device started. */
    public static String getDataUsage(Activity activity) {
        long bytes = android.net.TrafficStats.getUidRxBytes(activity.getApplicationInfo().uid) + android.net.TrafficStats.getUidTxBytes(activity.getApplicationInfo().uid);
        return String.format(java.util.Locale.UK, "%.2f", Math.max(bytes, 0) / 1048576.0);
    }

    public static String getApplicationDataUsage(Activity activity) {
        return getDataUsage(activity);
    }

    /** Megabytes the device has used over mobile data since it started. */
    public static String getUsageSummary() {
        long bytes = android.net.TrafficStats.getMobileRxBytes() + android.net.TrafficStats.getMobileTxBytes();
        return String.format(java.util.Locale.UK, "%.2f", Math.max(bytes, 0) / 1048576.0);
    }

    public static String getMobileDataUsageMb() {
        return getUsageSummary();
    }

    /** The images and survey documents go up before the version check of a full sync. */
    public static void runPreSyncTask() {
        uploadData(null, true, true);
        preSyncTaskPending = false;
    }

    /**
     * A completed sync: the data on the tablet is now the server's, and the device, known to the
     * server with its user (prefs CyUser, as a login keeps them), takes remote commands from the
     * background sync from now on.
     */
    public static void onSyncCompleted(Activity activity) {
        hasPendingUpload = false;
        forceFullSync = false;
        activity.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE).edit().putString("LastSync", app.util2.DateUtils.getNowIso()).commit();
        activity.getSharedPreferences("CyUser", Context.MODE_PRIVATE).edit().putBoolean("bStartHandleTabletRemoteService", true)
                .putString("userGuid", userGuid).putString("deviceId", deviceUuid).putString("webServiceUrl", webService.url).commit();
    }

    /** Reads again what the sync may have changed: the user's details and the app parameters. */
    public static void reloadSettings(Activity activity) {
        loadSettings();
        loadAppParameters(activity);
    }

    /** Clears the flags of the sync that ended. */
    public static void resetSyncState() {
        stopSyncRequested = false;
        isCancelled = false;
        isPaused = false;
        syncStepCount = 0;
        syncStepTotal = 0;
    }

    /** Background sync: the close period of the current site may have moved. */
    public static void refreshClosePeriod(Context context) {
        loadClosePeriod(context);
    }

    /** Background sync: meal registrations go up first, being the data a site most needs on the server. */
    public static void syncMealTransactions() {
        if (hasPendingUpload) uploadData(null, false, true);
    }

    /** Whether one of the downloads cyMain started is still running. */
    public static boolean isAnyThreadRunning() {
        Thread[] threads = {imageDownloadThread, documentDownloadThread, staffDocsDownloadThread, menuImageDownloadThread, stockImageDownloadThread, studentImageDownloadThread, assetImageDownloadThread};
        for (Thread thread : threads) {
            if (thread != null && thread.isAlive()) return true;
        }
        return false;
    }

    /** Rows changed while an upload was on their way (DataDirty) are sent again. */
    public static void updateDataBeforeSync() {
        ArrayList<Row> tables = database.executeQuery("SELECT TableName FROM SyncTables WHERE Upload = 'true' AND DownloadColumns LIKE '%DataDirty%'");
        for (Row table : tables) {
            database.executeNonQueryContinue("UPDATE " + table.getValue("TableName") + " SET Rec_Status = 4 WHERE DataDirty = '1' AND Rec_Status = -1");
        }
    }

    /** After a background download: the user's details as the server now has them. */
    public static void afterSyncProcess(Context context) {
        loadSettings();
    }

    /** Deliveries the server reopened come down with the delivery tables themselves; nothing more is held on the tablet. */
    public static void reopenDeliveriesForStock() {
    }

    /** User and device management: the device's details go to the web service with the next sync report. */
    public static void sendUserDeviceMgtDataToServer() {
        if (webService == null || userGuid == null || userGuid.length() == 0) return;
        app.util2.RequestParams params = new app.util2.RequestParams();
        params.add("UserId", userGuid);
        params.add("DeviceId", deviceUuid);
        params.add("LastSynchronised", app.util2.DateUtils.getNowIso());
        params.add("Usage", " User: " + userName + " LockDown: " + lockDown + " DataUsage: #" + getDataUsage(currentActivity2) + "#" + getUsageSummary() + "#0");
        params.add("Version", "");
        params.add("Duration", "");
        webService.call("UpdateLastSynchronisedN2", params);
    }

    /**
     * Whether the signed-in user may open a module now: a user must be signed in and the account
     * active (the last sync did not find it inactive, prefs CySyncPref AccountStatus 3). When
     * refused and showMessage is set, the user is told.
     */
    public static boolean checkUserAccess(int moduleId, boolean showMessage) {
        boolean allowed = userGuid != null && userGuid.length() > 0
                && currentActivity2.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE).getInt("AccountStatus", 0) != 3;
        if (!allowed && showMessage) {
            android.widget.Toast.makeText(currentActivity2, "Your account is not active", android.widget.Toast.LENGTH_LONG).show();
        }
        return allowed;
    }

    /** The dashboard's menu: settings opens the system information screen, the module list the admin apps, e-mail the compose screen, external apps the company's apps. */
    public static void handleMenuClick(int itemId, Activity activity, int requestCode) {
        String screen = null;
        if (itemId == com.zalvevel.sqm.R.id.menu_settings) screen = "com.zalvevel.common.CySystemInfo";
        if (itemId == com.zalvevel.sqm.R.id.menu_module_list) screen = "com.zalvevel.common.CyAdminApps";
        if (itemId == com.zalvevel.sqm.R.id.menu_email) screen = "com.zalvevel.common.CyEmailCompose";
        if (itemId == com.zalvevel.sqm.R.id.menu_external_apps) screen = "com.zalvevel.common.CyExternalApps";
        if (screen != null) activity.startActivityForResult(new Intent().setClassName(activity, screen), requestCode);
        if (itemId == com.zalvevel.sqm.R.id.help_menu) openWebView(activity);
    }

    // --- common ---
    /** The groups of the action list (CyActionList), one per GroupText, each with its actions. */
    public static ArrayList<app.util2.ActionGroup> actionGroups = new ArrayList<app.util2.ActionGroup>();

    /** Scales a camera image down in place so that its longer side is at most 1024 px. */
    public static void resizeCameraImage(String path) {
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(path);
        if (image == null) return;
        float scale = 1024f / Math.max(image.getWidth(), image.getHeight());
        if (scale >= 1) return;
        android.graphics.Bitmap small = android.graphics.Bitmap.createScaledBitmap(image,
                Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            small.compress(path.toLowerCase().endsWith(".png") ? android.graphics.Bitmap.CompressFormat.PNG
                    : android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
        } catch (java.io.IOException ex) {
            Log.v("ZalvevelSQM", "resizeCameraImage - " + ex.getMessage());
        }
    }

    /** Tells the user that a document's file is not on the tablet yet (it comes with the next sync). */
    public static void onDocumentMissing() {
        if (currentActivity2 != null)
            android.widget.Toast.makeText(currentActivity2, "The document is not on this tablet yet. Please sync.", android.widget.Toast.LENGTH_LONG).show();
    }

    // --- kitorders ---
    /** The e-mail addresses of the site's area (Ref_Area.EmailAddresses, split at ";"); none until the kitchen loads them. */
    public static String[] areaEmailAddresses = new String[0];

    /**
     * The supplier account's ordering set-up of a location: count = IntegrationMethod (0 means the
     * order needs no integration), enabled = TestIntegration.
     */
    public static app.list2.ToggleCounter loadOrderSettings(String locationGuid, String supplierGuid) {
        app.list2.ToggleCounter settings = new app.list2.ToggleCounter();
        try (android.database.Cursor c = database.database.rawQuery("SELECT IntegrationMethod, TestIntegration FROM lnk_LocationSupplierAccounts WHERE LocationGuid = ? AND SupplierGuid = ?",
                new String[] {locationGuid, supplierGuid})) {
            if (c.moveToFirst()) {
                try { settings.setCount(Integer.parseInt(c.getString(0))); } catch (Exception e) { }
                settings.setEnabled("true".equalsIgnoreCase(c.getString(1)));
            }
        } catch (Exception e) {
            app.util2.Logger.log("GlobalDataStore loadOrderSettings - " + e.getMessage());
        }
        return settings;
    }

    /**
     * Logs a change of a location's stock quantity, when the site logs stock events: type 1 in-transfer,
     * 2 out-transfer, 4 sign-off, 6 stock take.
     */
    public static void logQuantityChange(String locationGuid, String stockGuid, double quantity, int type) {
        if (!locationStockEventLogging) return;
        database.executeNonQueryContinue("CREATE TABLE IF NOT EXISTS LocationStockEvents (Rec_Id TEXT, LocationGuid TEXT, StockGuid TEXT, Quantity TEXT, EventType TEXT, UserGuid TEXT, ModifiedOn TEXT, Rec_Status TEXT)");
        database.database.execSQL("INSERT INTO LocationStockEvents (Rec_Id, LocationGuid, StockGuid, Quantity, EventType, UserGuid, ModifiedOn, Rec_Status) VALUES (?, ?, ?, ?, ?, ?, ?, '3')",
                new Object[] {java.util.UUID.randomUUID().toString(), locationGuid, stockGuid, String.valueOf(quantity), String.valueOf(type), userGuid, app.util2.DateUtils.getNowIso()});
    }

    /** The site's code for order ids: its identifier (deviceSeed, Locations.Identifier); empty when it has none. */
    public static void buildDeviceCode() {
        deviceCode = deviceSeed == null ? "" : deviceSeed.trim();
    }

    /** A column heading (a flavour's name) for the current screen; its id is the flavour's id. */
    public static TextView createHeaderTextView(String text, int id) {
        TextView header = new TextView(currentActivity2);
        header.setText(text);
        header.setId(id);
        header.setTypeface(null, android.graphics.Typeface.BOLD);
        header.setGravity(android.view.Gravity.CENTER);
        header.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return header;
    }

    /** The uptake rate last stored for a category at a location (UptakeDailyData.CategoryRate); "0" when none is. */
    public static String getUptakeRate(int categoryId, String locationGuid) {
        try (android.database.Cursor c = database.database.rawQuery("SELECT CategoryRate FROM UptakeDailyData WHERE UptakeCategoryId = ? AND LocationGuid = ?"
                + " AND CAST(CategoryRate AS REAL) <> 0 ORDER BY AssignedDate DESC LIMIT 1", new String[] {String.valueOf(categoryId), locationGuid})) {
            if (c.moveToFirst()) return c.getString(0);
        } catch (Exception e) {
            app.util2.Logger.log("GlobalDataStore getUptakeRate - " + e.getMessage());
        }
        return "0";
    }

    /**
     * Sets up the uptake data collection before its screens open: the week being collected ends on
     * this week's Friday (currentDate), the one before on the previous Friday (weekAgoDate); the
     * current week is shown (todayDate) with today's column (validatedAt).
     */
    public static void validateDataCollection() {
        try {
            currentDate = app.util2.DateUtils.toDayString(app.util2.DateUtils.getWeekEnding());
            weekAgoDate = app.util2.DateUtils.toDayString(app.util2.DateUtils.addDaysFormatted(currentDate, -7));
            todayDate = currentDate;
            collectionStep = 1;
            validatedAt = app.util2.DateUtils.truncateToDay(new Date());
        } catch (Exception e) {
            app.util2.Logger.log("GlobalDataStore validateDataCollection - " + e.getMessage());
        }
    }

    /** Pixels for a size in dp on the activity's screen. */
    public static int scaleForDensity(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /** True when the activity's screen is wider than high. */
    public static boolean isLandscapeOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    // --- mealreg ---
    /** The student list on screen (a StudentListFragment sets itself); the register reloads it on a tablet link message. */
    public static Object studentListFragment;
    /** Allergens and dietary types of pupils and menu items by guid, as the meal register loads them. */
    public static HashMap<String, ArrayList<adapter.student.CountedText>> studentAllergens = new HashMap<String, ArrayList<adapter.student.CountedText>>();
    public static HashMap<String, ArrayList<adapter.student.CountedText>> menuItemAllergens = new HashMap<String, ArrayList<adapter.student.CountedText>>();
    public static HashMap<String, ArrayList<adapter.student.StudentRecord>> studentDietary = new HashMap<String, ArrayList<adapter.student.StudentRecord>>();
    public static HashMap<String, ArrayList<adapter.student.StudentRecord>> menuItemDietary = new HashMap<String, ArrayList<adapter.student.StudentRecord>>();
    /** Last synthetic menu entry loadDayMenuGroups built. */
    public static Object currentItem;
    /** Site meal prices of the current location (loadDefaultSiteMealPrices): child and adult. */
    public static String childMealPrice = "0";
    public static String adultMealPrice = "0";

    /** Loads the current location's meal prices (child, adult) and menu template from its uptake details. */
    public static void loadDefaultSiteMealPrices() {
        childMealPrice = "0";
        adultMealPrice = "0";
        android.database.Cursor cursor = database.database.rawQuery("SELECT ChildMealPrice, AdultMealPrice, MenuTemplateGuid FROM Ref_UptakeLocationDetails WHERE LocationGuid = ?", new String[]{String.valueOf(currentLocationGuid)});
        if (cursor.moveToFirst()) {
            if (cursor.getString(0) != null) childMealPrice = cursor.getString(0);
            if (cursor.getString(1) != null) adultMealPrice = cursor.getString(1);
            menuTemplateGuid = cursor.getString(2);
        }
        cursor.close();
    }

    /** A meal's price at a location: kind 1 (pupil) the child price, kinds 3 and 4 (staff, adult) the adult price. */
    public static String getMealPrice(String locationGuid, int kind, String itemCode, String extra) {
        if (locationGuid != null && !locationGuid.equals(currentLocationGuid)) {
            android.database.Cursor cursor = database.database.rawQuery("SELECT ChildMealPrice, AdultMealPrice FROM Ref_UptakeLocationDetails WHERE LocationGuid = ?", new String[]{locationGuid});
            String price = "0";
            if (cursor.moveToFirst() && cursor.getString(kind >= 3 ? 1 : 0) != null) price = cursor.getString(kind >= 3 ? 1 : 0);
            cursor.close();
            return price;
        }
        return kind >= 3 ? adultMealPrice : childMealPrice;
    }

    /** How a meal type may be chosen: a pupil's main meal (type 1) is one portion of one choice; other meals go up to 10 each. */
    public static com.zalvevel.mealreg.MealRule getMealReg(int studentType, int mealType, int maxValue) {
        com.zalvevel.mealreg.MealRule rule = new com.zalvevel.mealreg.MealRule();
        boolean single = mealType == 1 && studentType != 3;
        rule.setEnabled(!single);
        rule.setLimit(single ? 1 : 10);
        return rule;
    }

    /** Allergens of a student (forStudent) or of a menu item, as the meal register loaded them. */
    public static ArrayList getAllergens(Boolean forStudent, String guid) {
        return forStudent ? studentAllergens.get(guid) : menuItemAllergens.get(guid);
    }

    /** Dietary types of a student (forStudent) or of a menu item, as the meal register loaded them. */
    public static ArrayList getDietaryList(Boolean forStudent, String guid) {
        return forStudent ? studentDietary.get(guid) : menuItemDietary.get(guid);
    }

    /** Removes the newest picture of the device gallery: the copy a camera keeps of a photo taken for the app. */
    public static void deleteGalleryImage(Activity activity) {
        android.net.Uri images = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        android.database.Cursor cursor = activity.getContentResolver().query(images, new String[]{android.provider.MediaStore.Images.Media._ID}, null, null, android.provider.MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) return;
        if (cursor.moveToFirst()) activity.getContentResolver().delete(android.content.ContentUris.withAppendedId(images, cursor.getLong(0)), null, null);
        cursor.close();
    }

    // --- charts ---
    /** The graph that GraphView.show() hands to CyTeeChartGraph. */
    public static app.util2.ActivityContext graphData;

    // --- inspect ---
    /** The open tab of the inspection screen (CyMonitor): its groups, adapter, list and block. */
    public static app.util2.ExpandableListState monitorTab;

    /**
     * Picks flavour number `which` (0-3) for the next inspection: questions are filtered on its
     * column (F1-F4) and its name is returned for the title and the Flavour column.
     */
    public static String getActiveFlagFilter(int which) {
        String[] names = {flag1Value, flag2Value, flag3Value, flag4Value};
        activeFlagName = "F" + (which + 1);
        flavourFilter = " " + activeFlagName + " = 'true' ";
        return which >= 0 && which < names.length && names[which] != null ? names[which] : "";
    }

    /** Turns the photo at path a quarter turn clockwise, in place. */
    public static void rotateCameraImage(String path) {
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path);
        if (bitmap == null) return;
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(90);
        android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            rotated.compress(path.toLowerCase().endsWith(".png") ? android.graphics.Bitmap.CompressFormat.PNG
                    : android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
        } catch (java.io.IOException ex) {
            Log.v("ZalvevelSQM", "rotateCameraImage - " + ex.getMessage());
        }
    }

    public static boolean isValidEmail(String address) {
        return address != null && android.util.Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
    }

    /** The screen's size class as Android counts it (1 small ... 4 xlarge); 5 stands for a screen of 10 inches or more. */
    public static int getScreenSizeTier(Activity activity) {
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        double inches = Math.hypot(metrics.widthPixels / (double) metrics.xdpi, metrics.heightPixels / (double) metrics.ydpi);
        if (inches >= 10) return 5;
        return activity.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    // --- cc ---
    /** The click and collect orders service (AppParameters ClickAndCollectURL). */
    public static String clickAndCollectURL;

    // --- question ---
    /** The open questionnaire: its sections in groups, its list view and adapter (kitchen monitor and event form). */
    public static app.list2.ExpandableGroup openQuestionnaire;
}
