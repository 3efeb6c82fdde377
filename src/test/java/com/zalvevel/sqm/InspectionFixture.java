/*
 * Builds the state the inspection screens read: static fields on GlobalDataStore and a fresh
 * CypDatabase. signedIn must run first, because it sets the user, the storage folder and the
 * database that every later helper writes through. It drops and recreates each table in TABLES,
 * then adds one area, one location type and two locations. surveyOpened, cleaningOpened and
 * riskOpened each insert one package with its questionnaire or template rows and a
 * package-location row for LOC. Each then calls opened to set the globals a new inspection of LOC
 * starts from. sql and rows are the shared write and read paths.
 */
package com.zalvevel.sqm;

import org.robolectric.RuntimeEnvironment;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

import app.util2.Row;

/**
 * The state that login and sync leave for the inspection screens: a signed-in user, the local
 * database with the inspection tables and two locations; and the survey, cleaning and risk
 * assessment packages of the first location, opened as the location list opens them.
 */
final class InspectionFixture {
    /**
     * Ids the fixture writes and the tests query by. LOC is the location every opened package is
     * linked to and that opened makes current; LOC2 only adds a second row to the location list.
     */
    static final String LOC = "loc-1", LOC2 = "loc-2", SURVEY = "pkg-survey", CLEAN = "pkg-clean", RISK = "pkg-risk";

    /**
     * Each entry is a table name, one space, then its columns in parentheses. signedIn takes the
     * name up to the first space and rewrites the parentheses, so an entry needs exactly one
     * closing parenthesis and commas only between columns. Column order matters where an insert
     * gives VALUES without naming columns, as for Ref_Area and Ref_LocationType.
     */
    private static final String[] TABLES = {
        "Actions (ActionGuid, QuestionGuid, CreatedDate, LocationGuid, PackageGuid, StatusId)",
        "CLBlocks (BlockGuid, BlockName, LocationGuid, Note, PackageLocationGuid, ZOrder)",
        "CLResults (AtRiskFailed, BlockGuid, CLResultGuid, ImagePresent, ItemData, LocationGuid, Multiplier, Notes, PackageGuid, PackageLocationGuid, RoomGuid, SurveyQuestionGuid, UserGuid, ZOrder)",
        "CLRooms (Area, BlockGuid, Cleaner, CostingType, FloorTypeGuid, GroupGuid, HoursToClean, LocationGuid, Note, PackageLocationGuid, PriceToClean, RoomGuid, RoomName, RoomType, ValidationTypeId, ZOrder)",
        "CLTMPLBlocks (BlockGuid, BlockName, LocationGuid, Note, ZOrder)",
        "CLTMPLRooms (Area, BlockGuid, Cleaner, CostingType, FloorTypeGuid, GroupGuid, HoursToClean, LocationGuid, Note, PriceToClean, RoomGuid, RoomName, RoomType, ValidationTypeId, ZOrder)",
        "LinkImages (ActionGuid, AssetGuid, CreatedDateTime, Data, DownloadToPDA, ImageGuid, LocationGuid, MediaFileName, PackageGuid, PackageLocationGuid, QuestionGuid, UserGuid, ZOrder)",
        "Lnk_PackageLocations (AreaGuid, DurationStartDate, DurationEndDate, HideClosedOnPDA, LocationGuid, NextDate, NumberOfClosedInspections, PackageGuid, PackageLocationGuid, PackageLocationStatusId, PackagestatusId, SignoffDate, SignOffByGuid, TotalScore, TotalWeight, UserFullName, UserGuid, Flavour, FlavourId, ItemCount, SignoffNote, SignatureName, Signature, SignoffDate2, SignatureName2, Signature2, SignoffNote2, VisitStart, VisitEnd, NewManager, EmailFrom, EmailTo, EmailBcc, EmailSubject, EmailBody, EmailStatus, EmailSentStatus, SpareString1)",
        "Lnk_PackageQuestionnaires (PackageGuid, QuestionnaireGuid)",
        "Locations (Address1, Address2, Address3, City, PostCode, AreaGuid, Identifier, Latitude, LocationGuid, LocationTypeGuid, Longitude, UserGuid, Contact, ContactPosition, ContactPhone, ContactMobile, Contactemail, ContactNote, Contact2, ContactPosition2, ContactPhone2, ContactMobile2, Contactemail2, ContactNote2, Contact3, ContactPosition3, ContactPhone3, ContactMobile3, Contactemail3, ContactNote3, LocationStatusId, FrequencyId, Note)",
        "Packages (PackageGuid, Description, PackageTypeId)",
        "Questionnaires (LongDescription, QuestionnaireGuid, ShortDescription, ZOrder)",
        "Ref_Area (AreaGuid, Description)",
        "Ref_FloorType (FloorTypeGuid, Description)",
        "Ref_LocationType (Description, LocationTypeGuid, Icon)",
        "Ref_RiskTemplateColumns (ColumnName, DataType, QuestionId, IsHazard, Attributes)",
        "RiskAssessmentData (Answer, ColumnName, DataGuid, DataType, IsHazard, PackageLocationGuid, QuestionId, RiskItemGuid)",
        "RiskAssessmentItems (Hazard, RiskAssessmentGuid, RiskItemGuid, ZOrder)",
        "RiskAssessments (Activity, LocationGuid, PackageLocationGuid, RiskAssessmentGuid, ZOrder)",
        "RiskControlMeasureData (CMDataGuid, ControlMeasure, RiskItemGuid, ZOrder)",
        "RiskTemplateControlMeasures (ControlMeasure, ControlMeasureGuid, TemplateItemGuid, ZOrder)",
        "RiskTemplateItems (RiskTemplateGuid, TemplateItemGuid, Hazard, ZOrder)",
        "RiskTemplates (RiskTemplateGuid, TemplateName)",
        "SiteTypeQGroups (LocationTypeGuid, QuestionGroupGuid, QuestionnaireGuid, QuestionnaireZorder)",
        "SpotCheckResults (ActionGuid, CreatedDateTime, GroupGuid, ItemData, ModifiedDateTime, Notes, PackageGuid, PackageLocationGuid, QuestionnaireGuid, Replicate, SpareInt1, SpareInt2, SpareString1, SpareString2, SpotChkGUID, SpotChkStatusId, SurveyQuestionGuid, SurveyorName, UserGuid)",
        "SurveyQuestionGroups (GroupGuid, QuestionnaireGuid, ShortDescription, ValidationTypeId, ZOrder)",
        "SurveyQuestions (AtRiskLow, Attributes, GroupGuid, LongQuestion, MaxVal, MinVal, NAPhrases, NoPhrases, Note, QuestionTypeId, SpareInt1, SpareInt2, SpareString1, SpareString2, SurveyQuestionGuid, Weighting, YesPhrase, ZOrder, F1, F2, Photo)",
        "SurveyResults (ActionGuid, Doc, GroupGuid, ItemData, ModifiedDateTime, Notes, PackageGuid, PackageLocationGuid, QuestionnaireGuid, SpareBinary1, SpareInt1, SpareInt2, SpareString1, SpareString2, SurveyQuestionGuid, UserGuid)",
        "LocationQuestions (ShortQuestion, LongQuestion, QuestionTypeId, QuestionGuid, Attributes, ZOrder)",
        "Phrases (SpareGuid1, SpareString1, Category, ZOrder)",
    };

    /** Signs a user in, opens a fresh database with the inspection tables and two locations. */
    static void signedIn() {
        // The tests expect saved visits to carry this userGuid in their UserGuid column.
        GlobalDataStore.deviceUuid = "device-1";
        GlobalDataStore.userGuid = "user-1";
        GlobalDataStore.userFullName = "Ann Inspector";
        // each test has its own storage folder: FileProvider must not keep the last test's
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // what login leaves: the storage folder, with the documents folder its downloads made
        GlobalDataStore.storagePath = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        // mkdirs returns false when the folder is already there; the result is ignored, so an
        // existing folder is fine.
        new java.io.File(GlobalDataStore.storagePath + "/ZalvevelImages/Docs").mkdirs();
        // All of these fields are static and outlive a test, so each is reset here; a test that
        // turns one on, such as useFlavours or groupScoringEnabled, would otherwise change the
        // next test's screens.
        GlobalDataStore.modifyClosedInspection = "";
        GlobalDataStore.atRiskAsRedFlag = false;
        GlobalDataStore.groupScoringEnabled = false;
        GlobalDataStore.useFlavours = false;
        GlobalDataStore.currentAssetGuid = null;   // no asset picked (the asset screens leave theirs)
        // The fixture's questions set F1 to 'true', which matches this filter; the flavour test
        // rewrites F1 and F2 per question.
        GlobalDataStore.flavourFilter = " F1 = 'true' ";                 // as every sync leaves it
        GlobalDataStore.selectedFlavour = -1;
        GlobalDataStore.selectedFlavourName = "";
        GlobalDataStore.riskAssessmentsEditable = false;
        GlobalDataStore.allowHazardEdits = false;
        GlobalDataStore.userEmail = null;
        GlobalDataStore.isAutoSync = false;
        GlobalDataStore.monitorTab = null;                               // no inspection screen open yet
        GlobalDataStore.selectedSection = null;
        GlobalDataStore.selectedMonitorItem = null;
        GlobalDataStore.locationTypes = null;
        GlobalDataStore.showLocationOptions = GlobalDataStore.showLocationTypeIcons = false;
        // A new CypDatabase on the application context is opened for every test; the loop below
        // drops each table first, so rows left under the same database name do not carry over.
        GlobalDataStore.database = new CypDatabase(RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        // Trace for 'Packages (PackageGuid, Description, PackageTypeId)': the first replace
        // appends Rec_Id, Rec_Status, ModifiedOn and DataDirty before the closing parenthesis, the
        // second turns every comma into ' NUMERIC,', and the third adds ' NUMERIC' before the
        // closing parenthesis, so all seven columns are declared NUMERIC. SQLite then stores text
        // such as '2' as a number, while ids such as 'loc-1' stay text.
        for (String table : TABLES) {
            // The name is the text before the first space, e.g. 'Packages' from 'Packages
            // (PackageGuid, ...)'.
            String name = table.substring(0, table.indexOf(' '));
            // Dropping first lets the CREATE below succeed even when a table of that name already
            // exists.
            sql("DROP TABLE IF EXISTS " + name);
            // numeric affinity, as the synced tables compare numbers with numbers
            sql("CREATE TABLE " + table.replace(")", ", Rec_Id, Rec_Status, ModifiedOn, DataDirty)").replace(",", " NUMERIC,").replace(")", " NUMERIC)"));
        }
        // Positional VALUES: AreaGuid, Description, then the four appended columns Rec_Id,
        // Rec_Status, ModifiedOn and DataDirty, so this row has Rec_Status '0'.
        sql("INSERT INTO Ref_Area VALUES ('area-1', 'North', '', '0', '', '')");
        // Seven values: Description, LocationTypeGuid, Icon and the four appended columns. Icon
        // starts NULL, and the location list test sets it.
        sql("INSERT INTO Ref_LocationType VALUES ('Office', 'type-1', NULL, '', '0', '', '')");
        // Both locations share area-1 and type-1. type-1 is also the LocationTypeGuid on the
        // package helpers' SiteTypeQGroups rows and the locationTypeGuid that opened stores.
        sql("INSERT INTO Locations (Address1, AreaGuid, Identifier, LocationGuid, LocationTypeGuid) VALUES ('High Street Office', 'area-1', 'HS1', '" + LOC + "', 'type-1')");
        // LOC2 gets no package link here; a test that lists both locations inserts a
        // Lnk_PackageLocations row for it itself.
        sql("INSERT INTO Locations (Address1, AreaGuid, Identifier, LocationGuid, LocationTypeGuid) VALUES ('Mill Lane Depot', 'area-1', 'ML2', '" + LOC2 + "', 'type-1')");
    }

    /** Waits for a screen's loader thread and runs what it posts to the main thread. */
    static void settle(java.util.function.BooleanSupplier done) {
        // Polls done at most 200 times, draining the main looper and then sleeping 20 ms each
        // round. A condition that never holds costs about 4 seconds and returns without failing,
        // so the caller's own assertions report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            // On interrupt it returns at once and skips the final drain below.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        // A last drain runs anything posted after the final check; when done already holds on
        // entry, this is the only drain.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * A survey package whose questionnaire has one group of two yes/no questions, and the state
     * the location list leaves when "Monitor" is picked on the open location LOC.
     */
    static void surveyOpened() {
        // The PackageTypeId here and the packageType passed to opened below are the same number;
        // tests that change the type, such as the spot-check and visit tests, update both.
        sql("INSERT INTO Packages (PackageGuid, Description, PackageTypeId) VALUES ('" + SURVEY + "', 'Quality survey', '2')");
        sql("INSERT INTO Lnk_PackageQuestionnaires (PackageGuid, QuestionnaireGuid) VALUES ('" + SURVEY + "', 'qn-1')");
        sql("INSERT INTO Questionnaires (QuestionnaireGuid, ShortDescription, LongDescription, ZOrder) VALUES ('qn-1', 'Hygiene', 'Hygiene', '1')");
        // Ties type-1, the type both locations share, to group grp-1 of questionnaire qn-1.
        sql("INSERT INTO SiteTypeQGroups (LocationTypeGuid, QuestionGroupGuid, QuestionnaireGuid, QuestionnaireZorder, Rec_Status) VALUES ('type-1', 'grp-1', 'qn-1', '1', '0')");
        sql("INSERT INTO SurveyQuestionGroups (GroupGuid, QuestionnaireGuid, ShortDescription, ValidationTypeId, ZOrder) VALUES ('grp-1', 'qn-1', 'Kitchen', '2', '1')");
        // Weightings 2 and 1 drive the expected scores. Answering sq-1 yes and sq-2 no gives
        // TotalScore 2 of TotalWeight 3, and 2/3 shows as 67 in the breakdown.
        sql("INSERT INTO SurveyQuestions (SurveyQuestionGuid, GroupGuid, LongQuestion, QuestionTypeId, Weighting, SpareString1, ZOrder, F1) VALUES ('sq-1', 'grp-1', 'Floors clean?', '4', '2', '1', '1', 'true'), ('sq-2', 'grp-1', 'Bins emptied?', '4', '1', '1', '2', 'true')");
        // pl-1 is the synced package-location of LOC. opened builds the new record id 'pl-1-new'
        // from it, and the tests query SurveyResults by that id.
        sql("INSERT INTO Lnk_PackageLocations (PackageGuid, PackageLocationGuid, LocationGuid, PackageLocationStatusId, Rec_Status, AreaGuid) VALUES ('" + SURVEY + "', 'pl-1', '" + LOC + "', '1', '-1', 'area-1')");
        opened(SURVEY, 2, "pl-1");
    }

    /** A cleaning package (room types Kitchen and Office) opened on the open location LOC. */
    static void cleaningOpened() {
        sql("INSERT INTO Packages (PackageGuid, Description, PackageTypeId) VALUES ('" + CLEAN + "', 'Cleaning', '15')");
        sql("INSERT INTO Lnk_PackageQuestionnaires (PackageGuid, QuestionnaireGuid) VALUES ('" + CLEAN + "', 'qn-c')");
        sql("INSERT INTO Questionnaires (QuestionnaireGuid, ShortDescription, LongDescription, ZOrder) VALUES ('qn-c', 'Rooms', 'Rooms', '1')");
        // Two groups act as the room types. Only grp-kitchen gets questions below, so adding a
        // Kitchen room in the cleaning test yields two CLResults rows.
        sql("INSERT INTO SiteTypeQGroups (LocationTypeGuid, QuestionGroupGuid, QuestionnaireGuid, QuestionnaireZorder) VALUES ('type-1', 'grp-kitchen', 'qn-c', '1'), ('type-1', 'grp-office', 'qn-c', '1')");
        sql("INSERT INTO SurveyQuestionGroups (GroupGuid, QuestionnaireGuid, ShortDescription, ValidationTypeId, ZOrder) VALUES ('grp-kitchen', 'qn-c', 'Kitchen', '2', '1'), ('grp-office', 'qn-c', 'Office', '2', '2')");
        sql("INSERT INTO SurveyQuestions (SurveyQuestionGuid, GroupGuid, LongQuestion, QuestionTypeId, Weighting, SpareString1, ZOrder, F1) VALUES ('cq-1', 'grp-kitchen', 'Worktops wiped?', '4', '1', '1', '1', 'true'), ('cq-2', 'grp-kitchen', 'Floor mopped?', '4', '1', '1', '2', 'true')");
        // Same link shape as the survey, under 'pl-c', so a new cleaning inspection's record is
        // 'pl-c-new'.
        sql("INSERT INTO Lnk_PackageLocations (PackageGuid, PackageLocationGuid, LocationGuid, PackageLocationStatusId, Rec_Status, AreaGuid) VALUES ('" + CLEAN + "', 'pl-c', '" + LOC + "', '1', '-1', 'area-1')");
        opened(CLEAN, 15, "pl-c");
    }

    /** A risk assessment package whose template has the hazard "Hot surfaces" with one control measure. */
    static void riskOpened() {
        sql("INSERT INTO Packages (PackageGuid, Description, PackageTypeId) VALUES ('" + RISK + "', 'Risk assessment', '8')");
        sql("INSERT INTO Lnk_PackageQuestionnaires (PackageGuid, QuestionnaireGuid) VALUES ('" + RISK + "', 'rt-1')");
        sql("INSERT INTO RiskTemplates (RiskTemplateGuid, TemplateName, Rec_Status) VALUES ('rt-1', 'Kitchen work', '0')");
        // One hazard with one control measure. The risk test expects one hazard group with one
        // child, and later opens this measure, 'Wear gloves', for editing.
        sql("INSERT INTO RiskTemplateItems (RiskTemplateGuid, TemplateItemGuid, Hazard, ZOrder, Rec_Status) VALUES ('rt-1', 'ti-1', 'Hot surfaces', '1', '0')");
        sql("INSERT INTO RiskTemplateControlMeasures (ControlMeasureGuid, TemplateItemGuid, ControlMeasure, ZOrder, Rec_Status) VALUES ('cm-1', 'ti-1', 'Wear gloves', '1', '0')");
        // Two hazard columns with choice lists. The risk test picks position 1 in each spinner and
        // expects the answers '3' and '5', the numbers after '*' in each list's second choice.
        sql("INSERT INTO Ref_RiskTemplateColumns (QuestionId, ColumnName, DataType, IsHazard, Attributes) VALUES ('2', 'Likelihood', '3', 1, 'Low*1;High*3'), ('3', 'Severity', '3', 1, 'Minor*1;Major*5')");
        // 'pl-r' makes the new assessment's record 'pl-r-new', the id the risk test queries
        // RiskAssessments by.
        sql("INSERT INTO Lnk_PackageLocations (PackageGuid, PackageLocationGuid, LocationGuid, PackageLocationStatusId, Rec_Status, AreaGuid) VALUES ('" + RISK + "', 'pl-r', '" + LOC + "', '1', '-1', 'area-1')");
        opened(RISK, 8, "pl-r");
    }

    /** What the location list's row click and "Monitor" item leave for a new inspection of LOC. */
    static void opened(String packageGuid, int packageType, String packageLocation) {
        // The helpers pass the same guid and type they inserted into Packages, so these globals
        // and the database agree.
        GlobalDataStore.packageGuid = packageGuid;
        GlobalDataStore.packageTypeId = packageType;
        GlobalDataStore.currentLocationGuid = LOC;
        GlobalDataStore.locationAddress = "High Street Office";
        GlobalDataStore.locationTypeGuid = "type-1";
        // Matches the PackageLocationStatusId '1' on the package-location rows the helpers insert.
        GlobalDataStore.packageLocationStatusId = 1;
        GlobalDataStore.activityReady = false;
        GlobalDataStore.sourcePackageLocationGuid = packageLocation;
        // The '-new' suffix gives the inspection a record id apart from the synced row kept in
        // sourcePackageLocationGuid; tests look rows up by 'pl-1-new', 'pl-c-new' or 'pl-r-new'.
        GlobalDataStore.currentRecordGuid = packageLocation + "-new";
        // A fresh LocationDetailStore is loaded for LOC, so signedIn's Locations rows must already
        // exist.
        GlobalDataStore.currentLocation = new com.zalvevel.common.LocationDetailStore();
        GlobalDataStore.currentLocation.loadLocation(LOC);
    }

    /**
     * Every fixture and test write goes through here, against whichever database signedIn last
     * opened. Values are spliced into the SQL text, so string literals carry their own quotes.
     */
    static void sql(String statement) {
        GlobalDataStore.database.executeNonQueryContinue(statement);
    }

    /**
     * Reads through the same database; the tests compare Row values as strings, e.g. '2' for a
     * number column.
     */
    static ArrayList<Row> rows(String query) {
        return GlobalDataStore.database.executeQuery(query);
    }

    /**
     * The private constructor keeps this holder of static helpers from being instantiated
     * elsewhere.
     */
    private InspectionFixture() {}
}
