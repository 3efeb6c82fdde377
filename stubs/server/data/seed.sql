-- Data of the sync web service stand-in (stubs/server/syncserver/SyncServer.java), loaded into its
-- database at each start. Statements end with ";" at the end of a line.

-- AutoConfig: an organisation's access code (as the app sends it, lower case) and an attribute
-- name give a value; ServiceURL is the address of the organisation's sync service.
CREATE TABLE Organisations (AccessCode TEXT NOT NULL, Attribute TEXT NOT NULL, Value TEXT);
INSERT INTO Organisations (AccessCode, Attribute, Value) VALUES ('demo', 'ServiceURL', 'https://sync.vendorsoft.example/demo/service.asmx');
INSERT INTO Organisations (AccessCode, Attribute, Value) VALUES ('demo_dev', 'ServiceURL', 'https://app-testing.vendorsoft.example/demo/service.asmx');

-- --- login/sync ---
-- The users the service knows. Passwords are kept plain here; GetPassword sends them gzip+base64.
-- UserStatusId 3 is an inactive account.
CREATE TABLE Users (UserGuid TEXT PRIMARY KEY, UserName TEXT, Password TEXT, Password2 TEXT, Name TEXT, Email TEXT, SecurityLevel INT, DefaultSiteGuid TEXT, PasswordExpiresOn TEXT, UserStatusId TEXT, DeviceLocked TEXT);
INSERT INTO Users VALUES ('11111111-1111-1111-1111-111111111111', 'anna', 'Secret1!', '', 'Anna Baker', 'anna@site.example', 1, '22222222-2222-2222-2222-222222222222', '', '1', 'false');
INSERT INTO Users VALUES ('33333333-3333-3333-3333-333333333333', 'ben', 'OldPass1!', '', 'Ben Cole', 'ben@site.example', 1, '22222222-2222-2222-2222-222222222222', '2020-01-01T00:00:00', '1', 'false');
INSERT INTO Users VALUES ('44444444-4444-4444-4444-444444444444', 'cara', 'Secret1!', '', 'Cara Dunn', 'cara@site.example', 1, '22222222-2222-2222-2222-222222222222', '', '3', 'false');

-- The tables a device downloads in a full sync and uploads when Upload is 'true', in ZOrder.
CREATE TABLE SyncTables (TableId TEXT, TableName TEXT, DownloadColumns TEXT, UploadColumns TEXT, SyncType TEXT, Upload TEXT, ZOrder TEXT);
INSERT INTO SyncTables VALUES ('1', 'AppInfo', 'Rec_Id TEXT NOT NULL,CompanyName TEXT,AppLogoCE TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '1');
INSERT INTO SyncTables VALUES ('2', 'Locations', 'Rec_Id TEXT NOT NULL,LocationGuid TEXT,Name TEXT,Address1 TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,Name,Address1,Rec_Status', '1', 'true', '2');
INSERT INTO SyncTables VALUES ('3', 'UserModules', 'Rec_Id TEXT NOT NULL,ModuleID INT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '3');
INSERT INTO SyncTables VALUES ('4', 'TabletModuleIcons', 'Rec_Id TEXT NOT NULL,ModuleID INT,Icon TEXT,ModuleName TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '4');
INSERT INTO SyncTables VALUES ('5', 'AppsForModule', 'Rec_Id TEXT NOT NULL,AppId INT,ModuleId INT,Name TEXT,Icon TEXT,Selected BIT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '5');
INSERT INTO SyncTables VALUES ('6', 'SyncHistory', 'Rec_Id TEXT NOT NULL,SyncHistoryGuid TEXT,ModifiedOn DATETIMEDATA,TimeSync TEXT,DeviceGuid TEXT,UserGuid TEXT,StatusId INT,Issue TEXT,DeviceOS TEXT,IMEI TEXT,SDK TEXT,SimCard TEXT,PhoneNumber TEXT,WiFi TEXT,Latitude TEXT,Longitude TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StatusId,Issue,Rec_Status', '1', 'true', '6');
INSERT INTO SyncTables VALUES ('42', 'DocumentsForSite', 'Rec_Id TEXT NOT NULL,DocumentGuid TEXT,LocationGuid TEXT,Title TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '42');
INSERT INTO SyncTables VALUES ('43', 'Documents', 'Rec_Id TEXT NOT NULL,DocumentGuid TEXT,Title TEXT,Note TEXT,Priority TEXT,Category INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '43');

CREATE TABLE AppInfo (Rec_Id TEXT NOT NULL, CompanyName TEXT, AppLogoCE TEXT, Rec_Status INT);
INSERT INTO AppInfo VALUES ('a1', 'Demo Catering', '', -1);
CREATE TABLE Locations (Rec_Id TEXT NOT NULL, LocationGuid TEXT, Name TEXT, Address1 TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Locations VALUES ('22222222-2222-2222-2222-222222222222', '22222222-2222-2222-2222-222222222222', 'North School', '1 High Street', '0', -1);
CREATE TABLE UserModules (Rec_Id TEXT NOT NULL, ModuleID INT, ZOrder INT, Rec_Status INT);
INSERT INTO UserModules VALUES ('m9', 9, 1, -1);
INSERT INTO UserModules VALUES ('m3', 3, 2, -1);
CREATE TABLE TabletModuleIcons (Rec_Id TEXT NOT NULL, ModuleID INT, Icon TEXT, ModuleName TEXT, Rec_Status INT);
INSERT INTO TabletModuleIcons VALUES ('t9', 9, '', 'Inspections', -1);
INSERT INTO TabletModuleIcons VALUES ('t3', 3, '', 'Staff', -1);
CREATE TABLE AppsForModule (Rec_Id TEXT NOT NULL, AppId INT, ModuleId INT, Name TEXT, Icon TEXT, Selected BIT, ZOrder INT, Rec_Status INT);
INSERT INTO AppsForModule VALUES ('p888', 888, 0, 'Web links', '', 'true', 1, -1);
CREATE TABLE SyncHistory (Rec_Id TEXT NOT NULL, SyncHistoryGuid TEXT, ModifiedOn TEXT, TimeSync TEXT, DeviceGuid TEXT, UserGuid TEXT, StatusId INT, Issue TEXT, DeviceOS TEXT, IMEI TEXT, SDK TEXT, SimCard TEXT, PhoneNumber TEXT, WiFi TEXT, Latitude TEXT, Longitude TEXT, DataDirty TEXT, Rec_Status INT);
CREATE TABLE DocumentsForSite (Rec_Id TEXT NOT NULL, DocumentGuid TEXT, LocationGuid TEXT, Title TEXT, Rec_Status INT);
INSERT INTO DocumentsForSite VALUES ('s1', 'd1', '22222222-2222-2222-2222-222222222222', 'Menu change', -1);
CREATE TABLE Documents (Rec_Id TEXT NOT NULL, DocumentGuid TEXT, Title TEXT, Note TEXT, Priority TEXT, Category INT, Rec_Status INT);
INSERT INTO Documents VALUES ('d1', 'd1', 'Menu change', 'Fish on Friday', '1', 0, -1);

-- What the service received: uploads, e-mails to send, the devices' sync reports.
CREATE TABLE Uploads (TableName TEXT, UserId TEXT, DeviceId TEXT, Data TEXT, ReceivedOn TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE SentEmails (FromAddress TEXT, ToAddress TEXT, Subject TEXT, Body TEXT);
CREATE TABLE SyncLog (UserId TEXT, DeviceId TEXT, LastSynchronised TEXT, Usage TEXT, Version TEXT, Duration TEXT);
-- Server settings (Version.<module>: the version a module must have, 0 = no update).
CREATE TABLE Settings (Name TEXT PRIMARY KEY, Value TEXT);
-- Commands held for a device: Kind Reset (IsDeviceNeedsResetting), Sync (IsDeviceNeedsASync) or
-- Remote (HandleTabletRemotely: Status 1 sync, 2 AutoSync, 3 run SQL Data, 4 SQL + AutoSync, 5 restart, 6 message Data).
CREATE TABLE Commands (CommandId INTEGER PRIMARY KEY AUTOINCREMENT, DeviceId TEXT, Kind TEXT, Status INT, Data TEXT);
INSERT INTO SyncTables VALUES ('8', 'ModuleUsage', 'Rec_Id TEXT NOT NULL,UserGuid TEXT,DeviceGuid TEXT,ModuleId INT,StartTime TEXT,EndTime TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,EndTime,Rec_Status', '1', 'true', '8');
CREATE TABLE ModuleUsage (Rec_Id TEXT NOT NULL, UserGuid TEXT, DeviceGuid TEXT, ModuleId INT, StartTime TEXT, EndTime TEXT, DataDirty TEXT, Rec_Status INT);
-- Files a device fetches with DownloadFile (Folder as the app names it, e.g. "Docs/"; Data base64).
CREATE TABLE Files (Folder TEXT, FileName TEXT, Data TEXT);

-- --- common ---
-- GetExternalApps: the company's apps a tablet may install, each named
-- "<Display.Name>_<any>_<package>_<version>.apk" (the file under androidsync/ExternalApps/).
CREATE TABLE ExternalApps (Name TEXT NOT NULL);
INSERT INTO ExternalApps (Name) VALUES ('Zalvevel.Launcher_1_com.zalvevel.launcher_2.1.apk');
INSERT INTO ExternalApps (Name) VALUES ('Zalvevel.Kitchen_1_com.zalvevel.kitchen_1.4.apk');

-- --- mealreg ---
-- The meal register of North School (location 2222...): year groups and key stages, pupils, the
-- week menu of the current week (its Monday computed at load), the day's menu items, allowances.
CREATE TABLE Ref_KeyStages (Rec_Id TEXT NOT NULL, KeyStageId INT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_KeyStages VALUES ('k1', 1, 'Key Stage 1', -1);
INSERT INTO Ref_KeyStages VALUES ('k2', 2, 'Key Stage 2', -1);
CREATE TABLE Ref_StudentYear (Rec_Id TEXT NOT NULL, YearGuid TEXT, Description TEXT, KeyStageId INT, SpareInt1 INT, UIFSM TEXT, Rec_Status INT);
INSERT INTO Ref_StudentYear VALUES ('y1', 'Y1', '1', 1, 1, 'true', -1);
INSERT INTO Ref_StudentYear VALUES ('y5', 'Y5', '5', 2, 5, 'false', -1);
CREATE TABLE Students (Rec_Id TEXT NOT NULL, StudentGuid TEXT, ParentGuid TEXT, LocationGuid TEXT, FirstNames TEXT, LastName TEXT, StudentStatusId INT, TypeId INT, Type2Id INT, YearGuid TEXT, Class TEXT, MarkPresent TEXT, AmalgamatedDietaryID INT, EntitledtoFreeSchoolLunch TEXT, CurrentBalance TEXT, Note TEXT, MenuTemplateGuid TEXT, DisableBreakfast TEXT, DisableBreak TEXT, Mo TEXT, Tu TEXT, We TEXT, Th TEXT, Fr TEXT, Sa TEXT, Su TEXT, Rec_Status INT);
INSERT INTO Students VALUES ('s1', 'S1', 'P1', '22222222-2222-2222-2222-222222222222', 'Ada', 'Ames', 1, 1, 0, 'Y1', '1A', 'false', 0, 'false', '0', '', '', 'false', 'false', '', '', '', '', '', '', '', -1);
INSERT INTO Students VALUES ('s2', 'S2', 'P2', '22222222-2222-2222-2222-222222222222', 'Ben', 'Bell', 1, 1, 0, 'Y5', '5B', 'false', 0, 'false', '10.00', 'No fish', '', 'false', 'false', '', '', '', '', '', '', '', -1);
INSERT INTO Students VALUES ('s3', 'S3', 'P3', '22222222-2222-2222-2222-222222222222', 'Cleo', 'Cole', 1, 1, 0, 'Y5', '5B', 'false', 0, 'true', '0', '', '', 'false', 'false', '', '', '', '', '', '', '', -1);
CREATE TABLE StudentsSelected (StudentGuid TEXT);
CREATE TABLE Ref_MenuCategories (Rec_Id TEXT NOT NULL, MenuCategoryId INT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_MenuCategories VALUES ('c1', 1, 'Lunch', -1);
CREATE TABLE WeekMenu (Rec_Id TEXT NOT NULL, WeekMenuGuid TEXT, CategoryId INT, Mo TEXT, Tu TEXT, We TEXT, Th TEXT, Fr TEXT, Sa TEXT, Su TEXT, Rec_Status INT);
INSERT INTO WeekMenu VALUES ('w1', 'WM1', 1, 'DM1', 'DM1', 'DM1', 'DM1', 'DM1', 'DM1', 'DM1', -1);
CREATE TABLE lnk_WeekMenuWC (Rec_Id TEXT NOT NULL, WeekMenuGuid TEXT, MenuTemplateGuid TEXT, WeekCommencingDate TEXT, Rec_Status INT);
INSERT INTO lnk_WeekMenuWC VALUES ('wc1', 'WM1', 'MT1', date('now', 'localtime', 'weekday 0', '-6 days'), -1);
CREATE TABLE ThemeDays (Rec_Id TEXT NOT NULL, DayMenuGuid TEXT, Date TEXT, MenuTemplateGuid TEXT, LocationGuid TEXT, Rec_Status INT);
CREATE TABLE ClassThemeDays (Rec_Id TEXT NOT NULL, DayMenuGuid TEXT, Date TEXT, MenuTemplateGuid TEXT, LocationGuid TEXT, Class TEXT, Rec_Status INT);
CREATE TABLE Ref_MenuItemTypes (Rec_Id TEXT NOT NULL, MenuTypeId INT, Description TEXT, NoOfItemsAllowed INT, ZOrder INT, Rec_Status INT);
INSERT INTO Ref_MenuItemTypes VALUES ('t1', 1, 'Main', 1, 1, -1);
INSERT INTO Ref_MenuItemTypes VALUES ('t2', 2, 'Dessert', 1, 2, -1);
CREATE TABLE Ref_MenuSubTypes (Rec_Id TEXT NOT NULL, MenuSubTypeId INT, Description TEXT, Colour TEXT, Rec_Status INT);
INSERT INTO Ref_MenuSubTypes VALUES ('st1', 1, 'Hot', '#C0392B', -1);
CREATE TABLE MenuItem (Rec_Id TEXT NOT NULL, MenuItemGuid TEXT, ShortName TEXT, Description TEXT, MenuTypeId INT, MenuSubTypeId INT, Note TEXT, Photo TEXT, StudentVisible TEXT, StaffVisible TEXT, SpecialVisible TEXT, EmployeeDiscountVisible TEXT, Other1Visible TEXT, Other2Visible TEXT, Caleries TEXT, DisabledTypes TEXT, AmalgamatedDietaryID INT, MenuItemLabelGuid TEXT, Other TEXT, Rec_Status INT);
INSERT INTO MenuItem VALUES ('mi1', 'MI1', 'Fish pie', 'Fish pie with peas', 1, 1, '', '', 'true', 'true', 'true', 'true', 'true', 'true', '', '', 0, '', '', -1);
INSERT INTO MenuItem VALUES ('mi2', 'MI2', 'Pasta', 'Tomato pasta', 1, 1, '', '', 'true', 'true', 'true', 'true', 'true', 'true', '', '', 0, '', '', -1);
INSERT INTO MenuItem VALUES ('mi3', 'MI3', 'Apple crumble', 'Apple crumble', 2, 1, '', '', 'true', 'true', 'true', 'true', 'true', 'true', '', '', 0, '', '', -1);
CREATE TABLE MenuItemLabels (Rec_Id TEXT NOT NULL, MenuItemLabelGuid TEXT, Description TEXT, ZIndex INT, Rec_Status INT);
CREATE TABLE lnk_dayMenuItems (Rec_Id TEXT NOT NULL, DayMenuGuid TEXT, MenuItemGuid TEXT, ZOrder INT, Rec_Status INT);
INSERT INTO lnk_dayMenuItems VALUES ('d1', 'DM1', 'MI1', 1, -1);
INSERT INTO lnk_dayMenuItems VALUES ('d2', 'DM1', 'MI2', 2, -1);
INSERT INTO lnk_dayMenuItems VALUES ('d3', 'DM1', 'MI3', 3, -1);
CREATE TABLE Ref_Allergens (Rec_Id TEXT NOT NULL, AllergenId INT, Description TEXT, ShortDescription TEXT, Rec_Status INT);
INSERT INTO Ref_Allergens VALUES ('a1', 1, 'Fish', 'FSH', -1);
CREATE TABLE Lnk_MenuItemAllergens (Rec_Id TEXT NOT NULL, MenuItemGuid TEXT, AllergenId INT, Rec_Status INT);
INSERT INTO Lnk_MenuItemAllergens VALUES ('ma1', 'MI1', 1, -1);
CREATE TABLE Lnk_StudentAllergens (Rec_Id TEXT NOT NULL, StudentGuid TEXT, AllergenId INT, Rec_Status INT);
INSERT INTO Lnk_StudentAllergens VALUES ('sa1', 'S2', 1, -1);
CREATE TABLE Ref_Dietary (Rec_Id TEXT NOT NULL, DietaryID INT, Description TEXT, Photo TEXT, IsInverted TEXT, Rec_Status INT);
INSERT INTO Ref_Dietary VALUES ('rd1', 1, 'Vegetarian', '', 'false', -1);
CREATE TABLE Lnk_MenuDietary (Rec_Id TEXT NOT NULL, MenuItemGuid TEXT, DietaryId INT, Rec_Status INT);
CREATE TABLE Lnk_StudentDietary (Rec_Id TEXT NOT NULL, StudentGuid TEXT, DietaryId INT, Rec_Status INT);
CREATE TABLE Ref_StudentDietTypeCompatibilities (Rec_Id TEXT NOT NULL, MenuItemAmalgamatedDietaryID INT, StudentAmalgamatedDietaryID INT, Rec_Status INT);
CREATE TABLE SuggestedAllergiesAndDietTypes (Rec_Id TEXT NOT NULL, StudentGuid TEXT, Description TEXT, Rec_Status INT);
CREATE TABLE lnk_StudentPhotos (Rec_Id TEXT NOT NULL, StudentGuid TEXT, Photo TEXT, Rec_Status INT);
CREATE TABLE Lnk_DisabledUIFSMLocationYears (Rec_Id TEXT NOT NULL, LocationGuid TEXT, YearGuid TEXT, Rec_Status INT);
CREATE TABLE Lnk_StudentFreeMealOptOutWeekDays (Rec_Id TEXT NOT NULL, StudentGuid TEXT, DayId INT, Rec_Status INT);
CREATE TABLE FSMAllowances (Rec_Id TEXT NOT NULL, LocationGuid TEXT, Allowance TEXT, Rec_Status INT);
INSERT INTO FSMAllowances VALUES ('f1', '22222222-2222-2222-2222-222222222222', '2.50', -1);
CREATE TABLE Lnk_StudentFSMAllowance (Rec_Id TEXT NOT NULL, StudentGuid TEXT, Allowance TEXT, TransactionDate TEXT, Rec_Status INT);
CREATE TABLE Ref_UptakeLocationDetails (Rec_Id TEXT NOT NULL, LocationGuid TEXT, ProductionSiteGuid TEXT, MenuTemplateGuid TEXT, MenuOption INT, PreOrderLeadDays TEXT, PreOrderCutOffTime TEXT, ParentPreselectionEnabled TEXT, ChildMealPrice TEXT, AdultMealPrice TEXT, Rec_Status INT);
INSERT INTO Ref_UptakeLocationDetails VALUES ('u1', '22222222-2222-2222-2222-222222222222', '22222222-2222-2222-2222-222222222222', 'MT1', 1, '1', '', 'false', '2.30', '3.80', -1);
CREATE TABLE MealsAndPayments (Rec_Id TEXT, TransactionGuid TEXT, ParentTransactionGuid TEXT, LocationGuid TEXT, StudentGuid TEXT, UserGuid TEXT, StaffGuid TEXT, YearGuid TEXT, Class TEXT, TransactionDate TEXT, TransactionTypeId INT, PaymentTypeId INT, MenuItemGuid TEXT, MenuItemCategoryId INT, MenuItemTypeId INT, MealOrderGuid TEXT, Description TEXT, Quantity INT, Amount TEXT, ChequeTotal TEXT, MealPrice TEXT, RateLow TEXT, RateHigh TEXT, RateType TEXT, FreePortion TEXT, StudentFreeStatus INT, EntitledtoFreeSchoolLunch TEXT, UIFSM TEXT, DutyMeal TEXT, Void TEXT, Auto TEXT, Note TEXT, RefNumber TEXT, StatusId INT, AddedFrom TEXT, DataDirty TEXT, CreatedDateTime TEXT, ModifiedDateTime TEXT, ModifiedOn TEXT, Rec_Status INT);
CREATE TABLE PDAMealsAndPayments (Rec_Id TEXT, TransactionGuid TEXT, ParentTransactionGuid TEXT, LocationGuid TEXT, StudentGuid TEXT, UserGuid TEXT, StaffGuid TEXT, YearGuid TEXT, Class TEXT, TransactionDate TEXT, TransactionTypeId INT, PaymentTypeId INT, MenuItemGuid TEXT, MenuItemCategoryId INT, MenuItemTypeId INT, MealOrderGuid TEXT, Description TEXT, Quantity INT, Amount TEXT, ChequeTotal TEXT, MealPrice TEXT, RateLow TEXT, RateHigh TEXT, RateType TEXT, FreePortion TEXT, StudentFreeStatus INT, EntitledtoFreeSchoolLunch TEXT, UIFSM TEXT, DutyMeal TEXT, Void TEXT, Auto TEXT, Note TEXT, RefNumber TEXT, StatusId INT, AddedFrom TEXT, DataDirty TEXT, CreatedDateTime TEXT, ModifiedDateTime TEXT, ModifiedOn TEXT, Rec_Status INT);
CREATE TABLE MealsPreOrdered (Rec_Id TEXT NOT NULL, StudentGuid TEXT, MenuItemGuid TEXT, DayMenuGuid TEXT, RequiredDate TEXT, MenuItemCategoryId INT, Quantity INT, Cost TEXT, ChannelID INT, StatusId INT, DataDirty TEXT, ModifiedOn TEXT, Rec_Status INT);
CREATE TABLE Ref_CalendarHolidays (Rec_Id TEXT NOT NULL, LocationGuid TEXT, Holiday TEXT, Holiday_Type INT, Rec_Status INT);
CREATE TABLE MealOrders (Rec_Id TEXT NOT NULL, OrderGuid TEXT, StudentGuid TEXT, TransactionDate TEXT, StatusId INT, DayMenuGuid TEXT, Rec_Status INT);
CREATE TABLE MealOrderItems (Rec_Id TEXT NOT NULL, OrderGuid TEXT, MenuItemGuid TEXT, Quantity INT, MenuItemPrice TEXT, Rec_Status INT);
CREATE TABLE CashCollectSessions (Rec_Id TEXT, LocationGuid TEXT, UserGuid TEXT, SessionDateTime TEXT, StatusId INT, TransactionCount INT, CashTotal TEXT, ChequeTotal TEXT, ModifiedOn TEXT, Rec_Status INT);
CREATE TABLE StudentImages (Rec_Id TEXT, StudentGuid TEXT, Photo TEXT, Rec_Status INT);
-- The web pages the service names: the parents' meal selection of a school, a pupil's account.
CREATE TABLE MealRegPages (Method TEXT, Url TEXT);
INSERT INTO MealRegPages VALUES ('GetMealSelectionURL', 'https://sync.vendorsoft.example/demo/meals/select.aspx');
INSERT INTO MealRegPages VALUES ('GetStudentTransactionsURL', 'https://sync.vendorsoft.example/demo/meals/transactions.aspx');
