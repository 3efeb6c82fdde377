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
INSERT INTO Users VALUES ('33333333-3333-3333-3333-333333333333', 'ben', 'OldPass1!', '', 'Ben Cole', 'ben@site.example', 1, '22222222-2222-2222-2222-222222222222', '2020-01-01T00:00:00.000+0000', '1', 'false');
INSERT INTO Users VALUES ('44444444-4444-4444-4444-444444444444', 'cara', 'Secret1!', '', 'Cara Dunn', 'cara@site.example', 1, '22222222-2222-2222-2222-222222222222', '', '3', 'false');

-- The tables a device downloads in a full sync and uploads when Upload is 'true', in ZOrder
-- (of Users, only the signed-in user's row comes down).
CREATE TABLE SyncTables (TableId TEXT, TableName TEXT, DownloadColumns TEXT, UploadColumns TEXT, SyncType TEXT, Upload TEXT, ZOrder TEXT);
INSERT INTO SyncTables VALUES ('0', 'Users', 'Rec_Id TEXT NOT NULL,UserGuid TEXT,UserName TEXT,Password TEXT,Password2 TEXT,Name TEXT,Email TEXT,SecurityLevel INT,LocationGuid TEXT,PasswordExpiresOn TEXT,DeviceLocked TEXT,ModifyClosedInspection TEXT,LastSynchronised TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '0');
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
INSERT INTO SyncTables VALUES ('9', 'TabletLogins', 'Rec_Id TEXT NOT NULL,UserGuid TEXT,LoginKind INT,Reason TEXT,DeviceGuid TEXT,ModifiedOn TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'true', '9');
CREATE TABLE TabletLogins (Rec_Id TEXT NOT NULL, UserGuid TEXT, LoginKind INT, Reason TEXT, DeviceGuid TEXT, ModifiedOn TEXT, Rec_Status INT);

-- Files the service received or keeps in its data (DownloadFile serves them by FileName, before the data folder's files/).
CREATE TABLE Files (Folder TEXT, FileName TEXT, Data TEXT);

-- --- common ---
-- GetExternalApps: the company's apps a tablet may install, each named
-- "<Display.Name>_<any>_<package>_<version>.apk" (the file under androidsync/ExternalApps/).
CREATE TABLE ExternalApps (Name TEXT NOT NULL);
INSERT INTO ExternalApps (Name) VALUES ('Zalvevel.Launcher_1_com.zalvevel.launcher_2.1.apk');
INSERT INTO ExternalApps (Name) VALUES ('Zalvevel.Kitchen_1_com.zalvevel.kitchen_1.4.apk');
-- Their files (small zip archives of their own), served at https://sync.example/androidsync/ExternalApps/<Name>.
INSERT INTO Files (Folder, FileName, Data) VALUES ('ExternalApps/', 'Zalvevel.Launcher_1_com.zalvevel.launcher_2.1.apk', 'UEsDBBQAAAAAAAAAIVgzw/z4GgAAABoAAAAHAAAAYXBwLnR4dGNvbS56YWx2ZXZlbC5sYXVuY2hlciAyLjEKUEsBAhQDFAAAAAAAAAAhWDPD/PgaAAAAGgAAAAcAAAAAAAAAAAAAAIABAAAAAGFwcC50eHRQSwUGAAAAAAEAAQA1AAAAPwAAAAAA');
INSERT INTO Files (Folder, FileName, Data) VALUES ('ExternalApps/', 'Zalvevel.Kitchen_1_com.zalvevel.kitchen_1.4.apk', 'UEsDBBQAAAAAAAAAIVi9xsepGQAAABkAAAAHAAAAYXBwLnR4dGNvbS56YWx2ZXZlbC5raXRjaGVuIDEuNApQSwECFAMUAAAAAAAAACFYvcbHqRkAAAAZAAAABwAAAAAAAAAAAAAAgAEAAAAAYXBwLnR4dFBLBQYAAAAAAQABADUAAAA+AAAAAAA=');
-- Location details (CyLocationDetails): the address, contacts and note of a location, sent back when edited.
ALTER TABLE Locations ADD COLUMN UserGuid TEXT;
ALTER TABLE Locations ADD COLUMN Address2 TEXT;
ALTER TABLE Locations ADD COLUMN Address3 TEXT;
ALTER TABLE Locations ADD COLUMN City TEXT;
ALTER TABLE Locations ADD COLUMN PostCode TEXT;
ALTER TABLE Locations ADD COLUMN Contact TEXT;
ALTER TABLE Locations ADD COLUMN ContactPosition TEXT;
ALTER TABLE Locations ADD COLUMN ContactPhone TEXT;
ALTER TABLE Locations ADD COLUMN ContactMobile TEXT;
ALTER TABLE Locations ADD COLUMN Contactemail TEXT;
ALTER TABLE Locations ADD COLUMN ContactNote TEXT;
ALTER TABLE Locations ADD COLUMN Contact2 TEXT;
ALTER TABLE Locations ADD COLUMN ContactPosition2 TEXT;
ALTER TABLE Locations ADD COLUMN ContactPhone2 TEXT;
ALTER TABLE Locations ADD COLUMN ContactMobile2 TEXT;
ALTER TABLE Locations ADD COLUMN Contactemail2 TEXT;
ALTER TABLE Locations ADD COLUMN ContactNote2 TEXT;
ALTER TABLE Locations ADD COLUMN Contact3 TEXT;
ALTER TABLE Locations ADD COLUMN ContactPosition3 TEXT;
ALTER TABLE Locations ADD COLUMN ContactPhone3 TEXT;
ALTER TABLE Locations ADD COLUMN ContactMobile3 TEXT;
ALTER TABLE Locations ADD COLUMN Contactemail3 TEXT;
ALTER TABLE Locations ADD COLUMN ContactNote3 TEXT;
ALTER TABLE Locations ADD COLUMN LocationStatusId TEXT;
ALTER TABLE Locations ADD COLUMN FrequencyId TEXT;
ALTER TABLE Locations ADD COLUMN Note TEXT;
UPDATE Locations SET Address2 = 'North Road', City = 'Leeds', PostCode = 'LS1 1AA', Contact = 'Ann Cole', ContactPosition = 'Head cook', ContactPhone = '0113 496 0000', Contactemail = 'ann@school.example', LocationStatusId = '1', FrequencyId = '1', Note = 'Gate code 42' WHERE LocationGuid = '22222222-2222-2222-2222-222222222222';
UPDATE SyncTables SET DownloadColumns = DownloadColumns || ',UserGuid TEXT,Address2 TEXT,Address3 TEXT,City TEXT,PostCode TEXT,Contact TEXT,ContactPosition TEXT,ContactPhone TEXT,ContactMobile TEXT,Contactemail TEXT,ContactNote TEXT,Contact2 TEXT,ContactPosition2 TEXT,ContactPhone2 TEXT,ContactMobile2 TEXT,Contactemail2 TEXT,ContactNote2 TEXT,Contact3 TEXT,ContactPosition3 TEXT,ContactPhone3 TEXT,ContactMobile3 TEXT,Contactemail3 TEXT,ContactNote3 TEXT,LocationStatusId TEXT,FrequencyId TEXT,Note TEXT', UploadColumns = REPLACE(UploadColumns, ',Rec_Status', ',Address2,Address3,City,PostCode,Contact,ContactPosition,ContactPhone,ContactMobile,Contactemail,ContactNote,Contact2,ContactPosition2,ContactPhone2,ContactMobile2,Contactemail2,ContactNote2,Contact3,ContactPosition3,ContactPhone3,ContactMobile3,Contactemail3,ContactNote3,Note,Rec_Status') WHERE TableName = 'Locations';
-- Documents and forms: folders (KitFolders, TypeId 1 documents, 2 forms), each document's folder and file,
-- web links (Category 2, the address in Note); a site's read state goes back with sync.
ALTER TABLE Documents ADD COLUMN FolderGuid TEXT;
ALTER TABLE Documents ADD COLUMN Attachment TEXT;
ALTER TABLE Documents ADD COLUMN AttachmentName TEXT;
ALTER TABLE Documents ADD COLUMN AddedDate TEXT;
ALTER TABLE Documents ADD COLUMN DocumentIcon TEXT;
UPDATE SyncTables SET DownloadColumns = DownloadColumns || ',FolderGuid TEXT,Attachment TEXT,AttachmentName TEXT,AddedDate TEXT,DocumentIcon TEXT' WHERE TableName = 'Documents';
UPDATE Documents SET AddedDate = '2026-12-14T09:00:00+0000' WHERE DocumentGuid = 'd1';
ALTER TABLE DocumentsForSite ADD COLUMN LookedAt TEXT;
ALTER TABLE DocumentsForSite ADD COLUMN LookedAtOnDateTime TEXT;
ALTER TABLE DocumentsForSite ADD COLUMN DataDirty TEXT;
UPDATE SyncTables SET DownloadColumns = DownloadColumns || ',LookedAt TEXT,LookedAtOnDateTime TEXT,DataDirty TEXT', UploadColumns = 'Rec_Id,LookedAt,LookedAtOnDateTime,Rec_Status', Upload = 'true' WHERE TableName = 'DocumentsForSite';
UPDATE DocumentsForSite SET LookedAt = 'false';
INSERT INTO SyncTables VALUES ('44', 'DocumentsForSiteStatus', 'Rec_Id TEXT NOT NULL,DocumentGuid TEXT,LocationGuid TEXT,Status INT,ModifiedDateTime TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,Status,ModifiedDateTime,Rec_Status', '1', 'true', '44');
CREATE TABLE DocumentsForSiteStatus (Rec_Id TEXT NOT NULL, DocumentGuid TEXT, LocationGuid TEXT, Status INT, ModifiedDateTime TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('500', 'KitFolders', 'Rec_Id TEXT NOT NULL,FolderGuid TEXT,Name TEXT,Icon TEXT,ParentFolderGuid TEXT,TypeId INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '500');
CREATE TABLE KitFolders (Rec_Id TEXT NOT NULL, FolderGuid TEXT, Name TEXT, Icon TEXT, ParentFolderGuid TEXT, TypeId INT, Rec_Status INT);
INSERT INTO KitFolders VALUES ('f-policies', 'f-policies', 'Policies', '', '', 1, -1);
INSERT INTO KitFolders VALUES ('f-recipes', 'f-recipes', 'Recipes', '', '', 1, -1);
INSERT INTO KitFolders VALUES ('f-allergens', 'f-allergens', 'Allergens', '', 'f-policies', 1, -1);
INSERT INTO Documents VALUES ('doc-hygiene', 'doc-hygiene', 'Hygiene policy', 'Read before service', '1', 1, -1, 'f-policies', 'hygiene.pdf', 'hygiene.pdf', '2026-12-01T00:00:00+0000', '');
INSERT INTO Documents VALUES ('doc-menu', 'doc-menu', 'Winter menu', '', '2', 1, -1, 'f-recipes', 'menu.pdf', 'menu.pdf', '2026-12-02T00:00:00+0000', '');
INSERT INTO Documents VALUES ('doc-chart', 'doc-chart', 'Allergen chart', '', '1', 1, -1, 'f-allergens', 'allergens.pdf', 'allergens.pdf', '2026-12-04T00:00:00+0000', '');
INSERT INTO Documents VALUES ('web-supplier', 'web-supplier', 'Supplier portal', 'https://supplier.example/portal', '1', 2, -1, '', '', '', '2026-12-03T00:00:00+0000', '');
INSERT INTO DocumentsForSite VALUES ('s-doc-hygiene', 'doc-hygiene', '22222222-2222-2222-2222-222222222222', '', -1, 'false', '', NULL);
INSERT INTO DocumentsForSite VALUES ('s-doc-menu', 'doc-menu', '22222222-2222-2222-2222-222222222222', '', -1, 'false', '', NULL);
INSERT INTO DocumentsForSite VALUES ('s-doc-chart', 'doc-chart', '22222222-2222-2222-2222-222222222222', '', -1, 'false', '', NULL);
INSERT INTO DocumentsForSite VALUES ('s-web-supplier', 'web-supplier', '22222222-2222-2222-2222-222222222222', '', -1, 'false', '', NULL);
-- Actions and repairs (CyActionList, CyActionDetails): types, statuses, priorities and the open actions; edits go back with sync.
INSERT INTO SyncTables VALUES ('501', 'Ref_ActionType', 'Rec_Id TEXT NOT NULL,ActionTypeGuid TEXT,Name TEXT,DaysToComplete TEXT,ModuleId INT,Void TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '501');
CREATE TABLE Ref_ActionType (Rec_Id TEXT NOT NULL, ActionTypeGuid TEXT, Name TEXT, DaysToComplete TEXT, ModuleId INT, Void TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('502', 'Ref_ActionStatus', 'Rec_Id TEXT NOT NULL,ActionStatusId TEXT,Description TEXT,AssetsDescription TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '502');
CREATE TABLE Ref_ActionStatus (Rec_Id TEXT NOT NULL, ActionStatusId TEXT, Description TEXT, AssetsDescription TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('503', 'Ref_ActionPriority', 'Rec_Id TEXT NOT NULL,PriorityId TEXT,Description TEXT,AssetsDescription TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '503');
CREATE TABLE Ref_ActionPriority (Rec_Id TEXT NOT NULL, PriorityId TEXT, Description TEXT, AssetsDescription TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('504', 'Ref_AssetRepairType', 'Rec_Id TEXT NOT NULL,AssetRepairTypeGuid TEXT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '504');
CREATE TABLE Ref_AssetRepairType (Rec_Id TEXT NOT NULL, AssetRepairTypeGuid TEXT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_ActionType VALUES ('at-repair', 'at-repair', 'Repair', '7', 1, 'false', -1);
INSERT INTO Ref_ActionType VALUES ('at-clean', 'at-clean', 'Cleaning', '1', 1, 'false', -1);
INSERT INTO Ref_ActionStatus VALUES ('as1', '1', 'Open', 'Reported', -1);
INSERT INTO Ref_ActionStatus VALUES ('as2', '2', 'Notified', 'Notified', -1);
INSERT INTO Ref_ActionStatus VALUES ('as4', '4', 'Closed', 'Fixed', -1);
INSERT INTO Ref_ActionPriority VALUES ('ap1', '1', 'Low', 'Low', -1);
INSERT INTO Ref_ActionPriority VALUES ('ap2', '2', 'Normal', 'Normal', -1);
INSERT INTO Ref_ActionPriority VALUES ('ap3', '3', 'High', 'Urgent', -1);
INSERT INTO SyncTables VALUES ('505', 'Actions', 'Rec_Id TEXT NOT NULL,ActionGuid TEXT,QuestionGuid TEXT,AssetGuid TEXT,PackageGuid TEXT,PackageLocationGuid TEXT,SetGuid TEXT,LocationGuid TEXT,ActionTypeGuid TEXT,PriorityId TEXT,AssetRepairTypeGuid TEXT,StatusId TEXT,Notes TEXT,ActionTaken TEXT,DueByDate TEXT,WhoNotified TEXT,JobId TEXT,UserGuid TEXT,CreatedDate TEXT,CreatedByName TEXT,NotifiedByName TEXT,NotifiedByGuid TEXT,NotifiedDate TEXT,CheckedByName TEXT,CheckedByGuid TEXT,CheckedDate TEXT,ClosedByName TEXT,ClosedByGuid TEXT,ClosedDate TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,Notes,ActionTaken,DueByDate,StatusId,PriorityId,ActionTypeGuid,AssetRepairTypeGuid,WhoNotified,NotifiedByName,NotifiedByGuid,NotifiedDate,CheckedByName,CheckedByGuid,CheckedDate,ClosedByName,ClosedByGuid,ClosedDate,Rec_Status', '1', 'true', '505');
CREATE TABLE Actions (Rec_Id TEXT NOT NULL, ActionGuid TEXT, QuestionGuid TEXT, AssetGuid TEXT, PackageGuid TEXT, PackageLocationGuid TEXT, SetGuid TEXT, LocationGuid TEXT, ActionTypeGuid TEXT, PriorityId TEXT, AssetRepairTypeGuid TEXT, StatusId TEXT, Notes TEXT, ActionTaken TEXT, DueByDate TEXT, WhoNotified TEXT, JobId TEXT, UserGuid TEXT, CreatedDate TEXT, CreatedByName TEXT, NotifiedByName TEXT, NotifiedByGuid TEXT, NotifiedDate TEXT, CheckedByName TEXT, CheckedByGuid TEXT, CheckedDate TEXT, ClosedByName TEXT, ClosedByGuid TEXT, ClosedDate TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Actions (Rec_Id, ActionGuid, QuestionGuid, PackageGuid, PackageLocationGuid, LocationGuid, ActionTypeGuid, PriorityId, StatusId, Notes, ActionTaken, DueByDate, WhoNotified, CreatedDate, CreatedByName, Rec_Status) VALUES ('act-fridge', 'act-fridge', 'sq-floors', 'pkg-survey', 'pl-survey', '22222222-2222-2222-2222-222222222222', 'at-clean', '2', '1', 'Debris under the units', '', '2026-12-24T00:00:00+0000', '', '2026-12-10T09:00:00+0000', 'Anna Baker', -1);

-- --- mealreg ---
-- The meal register of North School (location 2222...): year groups and key stages, pupils, the
-- week menu of the current week (its Monday computed at load), the day's menu items, allowances.
CREATE TABLE Ref_KeyStages (Rec_Id TEXT NOT NULL, KeyStageId INT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_KeyStages VALUES ('k1', 1, 'Key Stage 1', -1);
INSERT INTO Ref_KeyStages VALUES ('k2', 2, 'Key Stage 2', -1);
CREATE TABLE Ref_StudentYear (Rec_Id TEXT NOT NULL, YearGuid TEXT, Description TEXT, KeyStageId INT, SpareInt1 INT, UIFSM TEXT, Rec_Status INT);
INSERT INTO Ref_StudentYear VALUES ('y1', 'Y1', '1', 1, 1, 'true', -1);
INSERT INTO Ref_StudentYear VALUES ('y5', 'Y5', '5', 2, 5, 'false', -1);
CREATE TABLE Students (Rec_Id TEXT NOT NULL, StudentGuid TEXT, ParentGuid TEXT, LocationGuid TEXT, FirstNames TEXT, LastName TEXT, DateOfBirth TEXT, StudentStatusId INT, TypeId INT, Type2Id INT, YearGuid TEXT, Class TEXT, MarkPresent TEXT, AmalgamatedDietaryID INT, EntitledtoFreeSchoolLunch TEXT, CurrentBalance TEXT, Note TEXT, MenuTemplateGuid TEXT, DisableBreakfast TEXT, DisableBreak TEXT, Mo TEXT, Tu TEXT, We TEXT, Th TEXT, Fr TEXT, Sa TEXT, Su TEXT, Rec_Status INT);
INSERT INTO Students VALUES ('s1', 'S1', 'P1', '22222222-2222-2222-2222-222222222222', 'Ada', 'Ames', '2019-03-02T00:00:00', 1, 1, 0, 'Y1', '1A', 'false', 0, 'false', '0', '', '', 'false', 'false', '', '', '', '', '', '', '', -1);
INSERT INTO Students VALUES ('s2', 'S2', 'P2', '22222222-2222-2222-2222-222222222222', 'Ben', 'Bell', '2015-07-11T00:00:00', 1, 1, 0, 'Y5', '5B', 'false', 0, 'false', '10.00', 'No fish', '', 'false', 'false', '', '', '', '', '', '', '', -1);
INSERT INTO Students VALUES ('s3', 'S3', 'P3', '22222222-2222-2222-2222-222222222222', 'Cleo', 'Cole', '2015-01-20T00:00:00', 1, 1, 0, 'Y5', '5B', 'false', 0, 'true', '0', '', '', 'false', 'false', '', '', '', '', '', '', '', -1);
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
-- Photos and documents the rows name are files of files/ (DownloadFile serves them by name).
UPDATE MenuItem SET Photo = 'fish-pie-photo.png' WHERE MenuItemGuid = 'MI1';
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
INSERT INTO Lnk_MenuDietary VALUES ('md1', 'MI2', 1, -1);
CREATE TABLE Lnk_StudentDietary (Rec_Id TEXT NOT NULL, StudentGuid TEXT, DietaryId INT, Rec_Status INT);
INSERT INTO Lnk_StudentDietary VALUES ('sd1', 'S1', 1, -1);
CREATE TABLE Ref_StudentDietTypeCompatibilities (Rec_Id TEXT NOT NULL, MenuItemAmalgamatedDietaryID INT, StudentAmalgamatedDietaryID INT, Rec_Status INT);
CREATE TABLE SuggestedAllergiesAndDietTypes (Rec_Id TEXT NOT NULL, StudentGuid TEXT, Description TEXT, Rec_Status INT);
CREATE TABLE lnk_StudentPhotos (Rec_Id TEXT NOT NULL, StudentGuid TEXT, Photo TEXT, Rec_Status INT);
INSERT INTO lnk_StudentPhotos VALUES ('sp2', 'S2', 'ben-bell-photo.png', -1);
CREATE TABLE Lnk_DisabledUIFSMLocationYears (Rec_Id TEXT NOT NULL, LocationGuid TEXT, YearGuid TEXT, Rec_Status INT);
CREATE TABLE Lnk_StudentFreeMealOptOutWeekDays (Rec_Id TEXT NOT NULL, StudentGuid TEXT, DayId INT, Rec_Status INT);
CREATE TABLE FSMAllowances (Rec_Id TEXT NOT NULL, LocationGuid TEXT, Allowance TEXT, Rec_Status INT);
INSERT INTO FSMAllowances VALUES ('f1', '22222222-2222-2222-2222-222222222222', '2.50', -1);
CREATE TABLE Lnk_StudentFSMAllowance (Rec_Id TEXT NOT NULL, StudentGuid TEXT, Date TEXT, InitialAllowance TEXT, RemainingAllowance TEXT, AddedFrom TEXT, CreatedOn TEXT, ModifiedOn TEXT, Rec_Status INT);
CREATE TABLE Ref_UptakeLocationDetails (Rec_Id TEXT NOT NULL, LocationGuid TEXT, ProductionSiteGuid TEXT, MenuTemplateGuid TEXT, MenuOption INT, PreOrderLeadDays TEXT, PreOrderCutOffTime TEXT, ParentPreselectionEnabled TEXT, ChildMealPrice TEXT, AdultMealPrice TEXT, Rec_Status INT);
INSERT INTO Ref_UptakeLocationDetails VALUES ('u1', '22222222-2222-2222-2222-222222222222', '22222222-2222-2222-2222-222222222222', 'MT1', 1, '1', '', 'false', '2.30', '3.80', -1);
CREATE TABLE MealsAndPayments (Rec_Id TEXT, UploadedToExternal TEXT, TransactionGuid TEXT, ParentTransactionGuid TEXT, LocationGuid TEXT, StudentGuid TEXT, UserGuid TEXT, StaffGuid TEXT, YearGuid TEXT, Class TEXT, TransactionDate TEXT, TransactionTypeId INT, PaymentTypeId INT, MenuItemGuid TEXT, MenuItemCategoryId INT, MenuItemTypeId INT, MealOrderGuid TEXT, Description TEXT, Quantity INT, Amount TEXT, ChequeTotal TEXT, MealPrice TEXT, RateLow TEXT, RateHigh TEXT, RateType TEXT, FreePortion TEXT, StudentFreeStatus INT, EntitledtoFreeSchoolLunch TEXT, UIFSM TEXT, DutyMeal TEXT, Void TEXT, Auto TEXT, Note TEXT, RefNumber TEXT, StatusId INT, AddedFrom TEXT, DataDirty TEXT, CreatedDateTime TEXT, ModifiedDateTime TEXT, ModifiedOn TEXT, Rec_Status INT);
CREATE TABLE PDAMealsAndPayments (Rec_Id TEXT, TransactionGuid TEXT, ParentTransactionGuid TEXT, LocationGuid TEXT, StudentGuid TEXT, UserGuid TEXT, StaffGuid TEXT, YearGuid TEXT, Class TEXT, TransactionDate TEXT, TransactionTypeId INT, PaymentTypeId INT, MenuItemGuid TEXT, MenuItemCategoryId INT, MenuItemTypeId INT, MealOrderGuid TEXT, Description TEXT, Quantity INT, Amount TEXT, ChequeTotal TEXT, MealPrice TEXT, RateLow TEXT, RateHigh TEXT, RateType TEXT, FreePortion TEXT, StudentFreeStatus INT, EntitledtoFreeSchoolLunch TEXT, UIFSM TEXT, DutyMeal TEXT, Void TEXT, Auto TEXT, Note TEXT, RefNumber TEXT, StatusId INT, AddedFrom TEXT, DataDirty TEXT, CreatedDateTime TEXT, ModifiedDateTime TEXT, ModifiedOn TEXT, Rec_Status INT);
CREATE TABLE MealsPreOrdered (Rec_Id TEXT NOT NULL, StudentGuid TEXT, MenuItemGuid TEXT, DayMenuGuid TEXT, RequiredDate TEXT, MenuItemCategoryId INT, Quantity INT, Cost TEXT, ChannelID INT, StatusId INT, DataDirty TEXT, ModifiedOn TEXT, Rec_Status INT);
CREATE TABLE Ref_CalendarHolidays (Rec_Id TEXT NOT NULL, LocationGuid TEXT, Holiday TEXT, Holiday_Type INT, Rec_Status INT);
CREATE TABLE MealOrders (Rec_Id TEXT NOT NULL, OrderGuid TEXT, StudentGuid TEXT, TransactionDate TEXT, StatusId INT, DayMenuGuid TEXT, Rec_Status INT);
CREATE TABLE MealOrderItems (Rec_Id TEXT NOT NULL, OrderGuid TEXT, MenuItemGuid TEXT, Quantity INT, MenuItemPrice TEXT, Rec_Status INT);
CREATE TABLE CashCollectSessions (Rec_Id TEXT, LocationGuid TEXT, UserGuid TEXT, SessionDateTime TEXT, StatusId INT, TransactionCount INT, CashTotal TEXT, ChequeTotal TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
CREATE TABLE StudentImages (Rec_Id TEXT, StudentGuid TEXT, Photo TEXT, Rec_Status INT);
-- The meal register module on the dashboard, and the register's tables in a full sync.
INSERT INTO UserModules VALUES ('m11', 11, 4, -1);
INSERT INTO TabletModuleIcons VALUES ('t11', 11, '', 'Meal register', -1);
INSERT INTO SyncTables VALUES ('601', 'Ref_KeyStages', 'Rec_Id TEXT NOT NULL,KeyStageId INT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '601');
INSERT INTO SyncTables VALUES ('602', 'Ref_StudentYear', 'Rec_Id TEXT NOT NULL,YearGuid TEXT,Description TEXT,KeyStageId INT,SpareInt1 INT,UIFSM TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '602');
INSERT INTO SyncTables VALUES ('603', 'Students', 'Rec_Id TEXT NOT NULL,StudentGuid TEXT,ParentGuid TEXT,LocationGuid TEXT,FirstNames TEXT,LastName TEXT,DateOfBirth TEXT,StudentStatusId INT,TypeId INT,Type2Id INT,YearGuid TEXT,Class TEXT,MarkPresent TEXT,AmalgamatedDietaryID INT,EntitledtoFreeSchoolLunch TEXT,CurrentBalance TEXT,Note TEXT,MenuTemplateGuid TEXT,DisableBreakfast TEXT,DisableBreak TEXT,Mo TEXT,Tu TEXT,We TEXT,Th TEXT,Fr TEXT,Sa TEXT,Su TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '603');
INSERT INTO SyncTables VALUES ('604', 'Ref_MenuCategories', 'Rec_Id TEXT NOT NULL,MenuCategoryId INT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '604');
INSERT INTO SyncTables VALUES ('605', 'WeekMenu', 'Rec_Id TEXT NOT NULL,WeekMenuGuid TEXT,CategoryId INT,Mo TEXT,Tu TEXT,We TEXT,Th TEXT,Fr TEXT,Sa TEXT,Su TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '605');
INSERT INTO SyncTables VALUES ('606', 'lnk_WeekMenuWC', 'Rec_Id TEXT NOT NULL,WeekMenuGuid TEXT,MenuTemplateGuid TEXT,WeekCommencingDate TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '606');
INSERT INTO SyncTables VALUES ('607', 'ThemeDays', 'Rec_Id TEXT NOT NULL,DayMenuGuid TEXT,Date TEXT,MenuTemplateGuid TEXT,LocationGuid TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '607');
INSERT INTO SyncTables VALUES ('608', 'ClassThemeDays', 'Rec_Id TEXT NOT NULL,DayMenuGuid TEXT,Date TEXT,MenuTemplateGuid TEXT,LocationGuid TEXT,Class TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '608');
INSERT INTO SyncTables VALUES ('609', 'Ref_MenuItemTypes', 'Rec_Id TEXT NOT NULL,MenuTypeId INT,Description TEXT,NoOfItemsAllowed INT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '609');
INSERT INTO SyncTables VALUES ('610', 'Ref_MenuSubTypes', 'Rec_Id TEXT NOT NULL,MenuSubTypeId INT,Description TEXT,Colour TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '610');
INSERT INTO SyncTables VALUES ('611', 'MenuItem', 'Rec_Id TEXT NOT NULL,MenuItemGuid TEXT,ShortName TEXT,Description TEXT,MenuTypeId INT,MenuSubTypeId INT,Note TEXT,Photo TEXT,StudentVisible TEXT,StaffVisible TEXT,SpecialVisible TEXT,EmployeeDiscountVisible TEXT,Other1Visible TEXT,Other2Visible TEXT,Caleries TEXT,DisabledTypes TEXT,AmalgamatedDietaryID INT,MenuItemLabelGuid TEXT,Other TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '611');
INSERT INTO SyncTables VALUES ('612', 'MenuItemLabels', 'Rec_Id TEXT NOT NULL,MenuItemLabelGuid TEXT,Description TEXT,ZIndex INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '612');
INSERT INTO SyncTables VALUES ('613', 'lnk_dayMenuItems', 'Rec_Id TEXT NOT NULL,DayMenuGuid TEXT,MenuItemGuid TEXT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '613');
INSERT INTO SyncTables VALUES ('614', 'Ref_Allergens', 'Rec_Id TEXT NOT NULL,AllergenId INT,Description TEXT,ShortDescription TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '614');
INSERT INTO SyncTables VALUES ('615', 'Lnk_MenuItemAllergens', 'Rec_Id TEXT NOT NULL,MenuItemGuid TEXT,AllergenId INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '615');
INSERT INTO SyncTables VALUES ('616', 'Lnk_StudentAllergens', 'Rec_Id TEXT NOT NULL,StudentGuid TEXT,AllergenId INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '616');
INSERT INTO SyncTables VALUES ('617', 'Ref_Dietary', 'Rec_Id TEXT NOT NULL,DietaryID INT,Description TEXT,Photo TEXT,IsInverted TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '617');
INSERT INTO SyncTables VALUES ('618', 'Lnk_MenuDietary', 'Rec_Id TEXT NOT NULL,MenuItemGuid TEXT,DietaryId INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '618');
INSERT INTO SyncTables VALUES ('619', 'Lnk_StudentDietary', 'Rec_Id TEXT NOT NULL,StudentGuid TEXT,DietaryId INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '619');
INSERT INTO SyncTables VALUES ('620', 'Ref_StudentDietTypeCompatibilities', 'Rec_Id TEXT NOT NULL,MenuItemAmalgamatedDietaryID INT,StudentAmalgamatedDietaryID INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '620');
INSERT INTO SyncTables VALUES ('621', 'SuggestedAllergiesAndDietTypes', 'Rec_Id TEXT NOT NULL,StudentGuid TEXT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '621');
INSERT INTO SyncTables VALUES ('622', 'lnk_StudentPhotos', 'Rec_Id TEXT NOT NULL,StudentGuid TEXT,Photo TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '622');
INSERT INTO SyncTables VALUES ('623', 'Lnk_DisabledUIFSMLocationYears', 'Rec_Id TEXT NOT NULL,LocationGuid TEXT,YearGuid TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '623');
INSERT INTO SyncTables VALUES ('624', 'Lnk_StudentFreeMealOptOutWeekDays', 'Rec_Id TEXT NOT NULL,StudentGuid TEXT,DayId INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '624');
INSERT INTO SyncTables VALUES ('625', 'FSMAllowances', 'Rec_Id TEXT NOT NULL,LocationGuid TEXT,Allowance TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '625');
INSERT INTO SyncTables VALUES ('626', 'Lnk_StudentFSMAllowance', 'Rec_Id TEXT NOT NULL,StudentGuid TEXT,Date TEXT,InitialAllowance TEXT,RemainingAllowance TEXT,AddedFrom TEXT,CreatedOn TEXT,ModifiedOn TEXT,Rec_Status INT', 'Rec_Id,StudentGuid,Date,InitialAllowance,RemainingAllowance,AddedFrom,CreatedOn,ModifiedOn,Rec_Status', '1', 'true', '626');
INSERT INTO SyncTables VALUES ('627', 'Ref_UptakeLocationDetails', 'Rec_Id TEXT NOT NULL,LocationGuid TEXT,ProductionSiteGuid TEXT,MenuTemplateGuid TEXT,MenuOption INT,PreOrderLeadDays TEXT,PreOrderCutOffTime TEXT,ParentPreselectionEnabled TEXT,ChildMealPrice TEXT,AdultMealPrice TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '627');
INSERT INTO SyncTables VALUES ('628', 'MealsAndPayments', 'Rec_Id TEXT,UploadedToExternal TEXT,TransactionGuid TEXT,ParentTransactionGuid TEXT,LocationGuid TEXT,StudentGuid TEXT,UserGuid TEXT,StaffGuid TEXT,YearGuid TEXT,Class TEXT,TransactionDate TEXT,TransactionTypeId INT,PaymentTypeId INT,MenuItemGuid TEXT,MenuItemCategoryId INT,MenuItemTypeId INT,MealOrderGuid TEXT,Description TEXT,Quantity INT,Amount TEXT,ChequeTotal TEXT,MealPrice TEXT,RateLow TEXT,RateHigh TEXT,RateType TEXT,FreePortion TEXT,StudentFreeStatus INT,EntitledtoFreeSchoolLunch TEXT,UIFSM TEXT,DutyMeal TEXT,Void TEXT,Auto TEXT,Note TEXT,RefNumber TEXT,StatusId INT,AddedFrom TEXT,DataDirty TEXT,CreatedDateTime TEXT,ModifiedDateTime TEXT,ModifiedOn TEXT,Rec_Status INT', 'Rec_Id,UploadedToExternal,TransactionGuid,ParentTransactionGuid,LocationGuid,StudentGuid,UserGuid,StaffGuid,YearGuid,Class,TransactionDate,TransactionTypeId,PaymentTypeId,MenuItemGuid,MenuItemCategoryId,MenuItemTypeId,MealOrderGuid,Description,Quantity,Amount,ChequeTotal,MealPrice,RateLow,RateHigh,RateType,FreePortion,StudentFreeStatus,EntitledtoFreeSchoolLunch,UIFSM,DutyMeal,Void,Auto,Note,RefNumber,StatusId,AddedFrom,DataDirty,CreatedDateTime,ModifiedDateTime,ModifiedOn,Rec_Status', '1', 'true', '628');
INSERT INTO SyncTables VALUES ('629', 'PDAMealsAndPayments', 'Rec_Id TEXT,TransactionGuid TEXT,ParentTransactionGuid TEXT,LocationGuid TEXT,StudentGuid TEXT,UserGuid TEXT,StaffGuid TEXT,YearGuid TEXT,Class TEXT,TransactionDate TEXT,TransactionTypeId INT,PaymentTypeId INT,MenuItemGuid TEXT,MenuItemCategoryId INT,MenuItemTypeId INT,MealOrderGuid TEXT,Description TEXT,Quantity INT,Amount TEXT,ChequeTotal TEXT,MealPrice TEXT,RateLow TEXT,RateHigh TEXT,RateType TEXT,FreePortion TEXT,StudentFreeStatus INT,EntitledtoFreeSchoolLunch TEXT,UIFSM TEXT,DutyMeal TEXT,Void TEXT,Auto TEXT,Note TEXT,RefNumber TEXT,StatusId INT,AddedFrom TEXT,DataDirty TEXT,CreatedDateTime TEXT,ModifiedDateTime TEXT,ModifiedOn TEXT,Rec_Status INT', 'Rec_Id,TransactionGuid,ParentTransactionGuid,LocationGuid,StudentGuid,UserGuid,StaffGuid,YearGuid,Class,TransactionDate,TransactionTypeId,PaymentTypeId,MenuItemGuid,MenuItemCategoryId,MenuItemTypeId,MealOrderGuid,Description,Quantity,Amount,ChequeTotal,MealPrice,RateLow,RateHigh,RateType,FreePortion,StudentFreeStatus,EntitledtoFreeSchoolLunch,UIFSM,DutyMeal,Void,Auto,Note,RefNumber,StatusId,AddedFrom,DataDirty,CreatedDateTime,ModifiedDateTime,ModifiedOn,Rec_Status', '1', 'true', '629');
INSERT INTO SyncTables VALUES ('630', 'MealsPreOrdered', 'Rec_Id TEXT NOT NULL,StudentGuid TEXT,MenuItemGuid TEXT,DayMenuGuid TEXT,RequiredDate TEXT,MenuItemCategoryId INT,Quantity INT,Cost TEXT,ChannelID INT,StatusId INT,DataDirty TEXT,ModifiedOn TEXT,Rec_Status INT', 'Rec_Id,StudentGuid,MenuItemGuid,DayMenuGuid,RequiredDate,MenuItemCategoryId,Quantity,Cost,ChannelID,StatusId,DataDirty,ModifiedOn,Rec_Status', '1', 'true', '630');
INSERT INTO SyncTables VALUES ('631', 'Ref_CalendarHolidays', 'Rec_Id TEXT NOT NULL,LocationGuid TEXT,Holiday TEXT,Holiday_Type INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '631');
INSERT INTO SyncTables VALUES ('632', 'MealOrders', 'Rec_Id TEXT NOT NULL,OrderGuid TEXT,StudentGuid TEXT,TransactionDate TEXT,StatusId INT,DayMenuGuid TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '632');
INSERT INTO SyncTables VALUES ('633', 'MealOrderItems', 'Rec_Id TEXT NOT NULL,OrderGuid TEXT,MenuItemGuid TEXT,Quantity INT,MenuItemPrice TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '633');
INSERT INTO SyncTables VALUES ('634', 'CashCollectSessions', 'Rec_Id TEXT,LocationGuid TEXT,UserGuid TEXT,SessionDateTime TEXT,StatusId INT,TransactionCount INT,CashTotal TEXT,ChequeTotal TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,LocationGuid,UserGuid,SessionDateTime,StatusId,TransactionCount,CashTotal,ChequeTotal,ModifiedOn,Rec_Status', '1', 'true', '634');
INSERT INTO SyncTables VALUES ('635', 'StudentImages', 'Rec_Id TEXT,StudentGuid TEXT,Photo TEXT,Rec_Status INT', 'Rec_Id,StudentGuid,Photo,Rec_Status', '1', 'true', '635');

-- --- inspect ---
-- Inspection packages of the location North School (Locations gets the area and type the location list joins),
-- their questionnaires, cleaning room types, a risk template; the result tables start empty and go up when changed.
-- Locations and its SyncTables row are made here too when the login block has not made them.
CREATE TABLE IF NOT EXISTS Locations (Rec_Id TEXT NOT NULL, LocationGuid TEXT, Name TEXT, Address1 TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Locations (Rec_Id, LocationGuid, Name, Address1, DataDirty, Rec_Status) SELECT '22222222-2222-2222-2222-222222222222', '22222222-2222-2222-2222-222222222222', 'North School', '1 High Street', '0', -1 WHERE NOT EXISTS (SELECT 1 FROM Locations WHERE LocationGuid = '22222222-2222-2222-2222-222222222222');
INSERT INTO SyncTables SELECT '2', 'Locations', 'Rec_Id TEXT NOT NULL,LocationGuid TEXT,Name TEXT,Address1 TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,Name,Address1,Rec_Status', '1', 'true', '2' WHERE NOT EXISTS (SELECT 1 FROM SyncTables WHERE TableName = 'Locations');
ALTER TABLE Locations ADD COLUMN AreaGuid TEXT;
ALTER TABLE Locations ADD COLUMN LocationTypeGuid TEXT;
ALTER TABLE Locations ADD COLUMN Identifier TEXT;
ALTER TABLE Locations ADD COLUMN Latitude TEXT;
ALTER TABLE Locations ADD COLUMN Longitude TEXT;
UPDATE Locations SET AreaGuid = 'area-n', LocationTypeGuid = 'type-school', Identifier = 'NS1' WHERE LocationGuid = '22222222-2222-2222-2222-222222222222';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, 'Address1 TEXT,', 'Address1 TEXT,AreaGuid TEXT,LocationTypeGuid TEXT,Identifier TEXT,Latitude TEXT,Longitude TEXT,') WHERE TableName = 'Locations';
INSERT INTO SyncTables VALUES ('400', 'Ref_Area', 'Rec_Id TEXT NOT NULL,AreaGuid TEXT,Description TEXT,EmailAddresses TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,AreaGuid,Description,EmailAddresses,ModifiedOn,Rec_Status', '1', 'false', '400');
CREATE TABLE Ref_Area (Rec_Id TEXT,AreaGuid TEXT,Description TEXT,EmailAddresses TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Ref_Area VALUES ('area-n', 'area-n', 'North', 'area@mail.example;manager@mail.example', NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('401', 'Ref_LocationType', 'Rec_Id TEXT NOT NULL,LocationTypeGuid TEXT,Description TEXT,Icon TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,LocationTypeGuid,Description,Icon,ModifiedOn,Rec_Status', '1', 'false', '401');
CREATE TABLE Ref_LocationType (Rec_Id TEXT,LocationTypeGuid TEXT,Description TEXT,Icon TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Ref_LocationType VALUES ('type-school', 'type-school', 'School', NULL, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('402', 'Packages', 'Rec_Id TEXT NOT NULL,PackageGuid TEXT,Description TEXT,PackageTypeId INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,PackageGuid,Description,PackageTypeId,ModifiedOn,Rec_Status', '1', 'false', '402');
CREATE TABLE Packages (Rec_Id TEXT,PackageGuid TEXT,Description TEXT,PackageTypeId INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Packages VALUES ('pkg-survey', 'pkg-survey', 'Quality survey', 2, NULL, NULL, -1);
INSERT INTO Packages VALUES ('pkg-clean', 'pkg-clean', 'Cleaning audit', 15, NULL, NULL, -1);
INSERT INTO Packages VALUES ('pkg-risk', 'pkg-risk', 'Risk assessment', 8, NULL, NULL, -1);
INSERT INTO Packages VALUES ('pkg-visit', 'pkg-visit', 'Site visit', 10, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('403', 'Lnk_PackageQuestionnaires', 'Rec_Id TEXT NOT NULL,PackageGuid TEXT,QuestionnaireGuid TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,PackageGuid,QuestionnaireGuid,ModifiedOn,Rec_Status', '1', 'false', '403');
CREATE TABLE Lnk_PackageQuestionnaires (Rec_Id TEXT,PackageGuid TEXT,QuestionnaireGuid TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Lnk_PackageQuestionnaires VALUES ('pq1', 'pkg-survey', 'qn-hyg', NULL, NULL, -1);
INSERT INTO Lnk_PackageQuestionnaires VALUES ('pq2', 'pkg-clean', 'qn-clean', NULL, NULL, -1);
INSERT INTO Lnk_PackageQuestionnaires VALUES ('pq3', 'pkg-risk', 'rt-kitchen', NULL, NULL, -1);
INSERT INTO Lnk_PackageQuestionnaires VALUES ('pq4', 'pkg-visit', 'qn-visit', NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('404', 'Questionnaires', 'Rec_Id TEXT NOT NULL,QuestionnaireGuid TEXT,ShortDescription TEXT,LongDescription TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,QuestionnaireGuid,ShortDescription,LongDescription,ZOrder,ModifiedOn,Rec_Status', '1', 'false', '404');
CREATE TABLE Questionnaires (Rec_Id TEXT,QuestionnaireGuid TEXT,ShortDescription TEXT,LongDescription TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Questionnaires VALUES ('qn-hyg', 'qn-hyg', 'Hygiene', 'Hygiene', 1, NULL, NULL, -1);
INSERT INTO Questionnaires VALUES ('qn-clean', 'qn-clean', 'Rooms', 'Rooms', 2, NULL, NULL, -1);
INSERT INTO Questionnaires VALUES ('qn-visit', 'qn-visit', 'Visit', 'Visit', 3, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('405', 'SiteTypeQGroups', 'Rec_Id TEXT NOT NULL,LocationTypeGuid TEXT,QuestionGroupGuid TEXT,QuestionnaireGuid TEXT,QuestionnaireZorder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,LocationTypeGuid,QuestionGroupGuid,QuestionnaireGuid,QuestionnaireZorder,ModifiedOn,Rec_Status', '1', 'false', '405');
CREATE TABLE SiteTypeQGroups (Rec_Id TEXT,LocationTypeGuid TEXT,QuestionGroupGuid TEXT,QuestionnaireGuid TEXT,QuestionnaireZorder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SiteTypeQGroups VALUES ('sg1', 'type-school', 'grp-kitchen', 'qn-hyg', 1, NULL, NULL, -1);
INSERT INTO SiteTypeQGroups VALUES ('sg2', 'type-school', 'grp-stores', 'qn-hyg', 1, NULL, NULL, -1);
INSERT INTO SiteTypeQGroups VALUES ('sg3', 'type-school', 'grp-room-kitchen', 'qn-clean', 1, NULL, NULL, -1);
INSERT INTO SiteTypeQGroups VALUES ('sg4', 'type-school', 'grp-room-office', 'qn-clean', 1, NULL, NULL, -1);
INSERT INTO SiteTypeQGroups VALUES ('sg5', 'type-school', 'grp-visit', 'qn-visit', 1, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('406', 'SurveyQuestionGroups', 'Rec_Id TEXT NOT NULL,GroupGuid TEXT,QuestionnaireGuid TEXT,ShortDescription TEXT,ValidationTypeId INT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,GroupGuid,QuestionnaireGuid,ShortDescription,ValidationTypeId,ZOrder,ModifiedOn,Rec_Status', '1', 'false', '406');
CREATE TABLE SurveyQuestionGroups (Rec_Id TEXT,GroupGuid TEXT,QuestionnaireGuid TEXT,ShortDescription TEXT,ValidationTypeId INT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SurveyQuestionGroups VALUES ('grp-kitchen', 'grp-kitchen', 'qn-hyg', 'Kitchen', 2, 1, NULL, NULL, -1);
INSERT INTO SurveyQuestionGroups VALUES ('grp-stores', 'grp-stores', 'qn-hyg', 'Stores', 2, 2, NULL, NULL, -1);
INSERT INTO SurveyQuestionGroups VALUES ('grp-room-kitchen', 'grp-room-kitchen', 'qn-clean', 'Kitchen', 2, 1, NULL, NULL, -1);
INSERT INTO SurveyQuestionGroups VALUES ('grp-room-office', 'grp-room-office', 'qn-clean', 'Office', 2, 2, NULL, NULL, -1);
INSERT INTO SurveyQuestionGroups VALUES ('grp-visit', 'grp-visit', 'qn-visit', 'Visit', 2, 1, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('407', 'SurveyQuestions', 'Rec_Id TEXT NOT NULL,SurveyQuestionGuid TEXT,GroupGuid TEXT,LongQuestion TEXT,QuestionTypeId INT,Weighting INT,SpareString1 TEXT,ZOrder INT,MinVal TEXT,MaxVal TEXT,Attributes TEXT,Note TEXT,YesPhrase TEXT,F1 TEXT,SpareString2 TEXT,SpareInt1 INT,SpareInt2 INT,AtRiskLow TEXT,NoPhrases TEXT,NAPhrases TEXT,Photo TEXT,F2 TEXT,F3 TEXT,F4 TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,SurveyQuestionGuid,GroupGuid,LongQuestion,QuestionTypeId,Weighting,SpareString1,ZOrder,MinVal,MaxVal,Attributes,Note,YesPhrase,F1,SpareString2,SpareInt1,SpareInt2,AtRiskLow,NoPhrases,NAPhrases,Photo,F2,F3,F4,ModifiedOn,Rec_Status', '1', 'false', '407');
CREATE TABLE SurveyQuestions (Rec_Id TEXT,SurveyQuestionGuid TEXT,GroupGuid TEXT,LongQuestion TEXT,QuestionTypeId INT,Weighting INT,SpareString1 TEXT,ZOrder INT,MinVal TEXT,MaxVal TEXT,Attributes TEXT,Note TEXT,YesPhrase TEXT,F1 TEXT,SpareString2 TEXT,SpareInt1 INT,SpareInt2 INT,AtRiskLow TEXT,NoPhrases TEXT,NAPhrases TEXT,Photo TEXT,F2 TEXT,F3 TEXT,F4 TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SurveyQuestions VALUES ('sq-floors', 'sq-floors', 'grp-kitchen', 'Floors clean?', 4, 2, 1, 1, NULL, NULL, NULL, 'No food debris under the units', NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('sq-bins', 'sq-bins', 'grp-kitchen', 'Bins emptied?', 4, 1, 1, 2, NULL, NULL, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('sq-fridge', 'sq-fridge', 'grp-kitchen', 'Fridge temperature', 2, 0, 1, 3, 0, 8, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('sq-comments', 'sq-comments', 'grp-kitchen', 'Comments', 1, 0, 1, 4, NULL, NULL, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('sq-labels', 'sq-labels', 'grp-stores', 'Stock labelled and dated?', 4, 2, 1, 1, NULL, NULL, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('sq-stock', 'sq-stock', 'grp-stores', 'Stock rotation', 3, 0, 1, 2, NULL, NULL, 'Good;Fair;Poor', NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('cq-worktops', 'cq-worktops', 'grp-room-kitchen', 'Worktops wiped?', 4, 1, 1, 1, NULL, NULL, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('cq-mopped', 'cq-mopped', 'grp-room-kitchen', 'Floor mopped?', 4, 1, 1, 2, NULL, NULL, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('cq-desks', 'cq-desks', 'grp-room-office', 'Desks dusted?', 4, 1, 1, 1, NULL, NULL, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('vq-manager', 'vq-manager', 'grp-visit', 'Met the site manager?', 4, 1, 1, 1, NULL, NULL, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SurveyQuestions VALUES ('vq-notes', 'vq-notes', 'grp-visit', 'Visit notes', 1, 0, 1, 2, NULL, NULL, NULL, NULL, NULL, 'true', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('408', 'Phrases', 'Rec_Id TEXT NOT NULL,SpareGuid1 TEXT,SpareString1 TEXT,Category INT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,SpareGuid1,SpareString1,Category,ZOrder,ModifiedOn,Rec_Status', '1', 'false', '408');
CREATE TABLE Phrases (Rec_Id TEXT,SpareGuid1 TEXT,SpareString1 TEXT,Category INT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Phrases VALUES ('ph1', 'sq-floors', 'Debris under the units', 500, 1, NULL, NULL, -1);
INSERT INTO Phrases VALUES ('ph2', 'sq-floors', 'Spillage by the door', 500, 2, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('409', 'Ref_FloorType', 'Rec_Id TEXT NOT NULL,FloorTypeGuid TEXT,Description TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,FloorTypeGuid,Description,ModifiedOn,Rec_Status', '1', 'false', '409');
CREATE TABLE Ref_FloorType (Rec_Id TEXT,FloorTypeGuid TEXT,Description TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Ref_FloorType VALUES ('ft-vinyl', 'ft-vinyl', 'Vinyl', NULL, NULL, -1);
INSERT INTO Ref_FloorType VALUES ('ft-carpet', 'ft-carpet', 'Carpet', NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('410', 'RiskTemplates', 'Rec_Id TEXT NOT NULL,RiskTemplateGuid TEXT,TemplateName TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,RiskTemplateGuid,TemplateName,ModifiedOn,Rec_Status', '1', 'false', '410');
CREATE TABLE RiskTemplates (Rec_Id TEXT,RiskTemplateGuid TEXT,TemplateName TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO RiskTemplates VALUES ('rt-kitchen', 'rt-kitchen', 'Kitchen work', NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('411', 'RiskTemplateItems', 'Rec_Id TEXT NOT NULL,RiskTemplateGuid TEXT,TemplateItemGuid TEXT,Hazard TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,RiskTemplateGuid,TemplateItemGuid,Hazard,ZOrder,ModifiedOn,Rec_Status', '1', 'false', '411');
CREATE TABLE RiskTemplateItems (Rec_Id TEXT,RiskTemplateGuid TEXT,TemplateItemGuid TEXT,Hazard TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO RiskTemplateItems VALUES ('ti-hot', 'rt-kitchen', 'ti-hot', 'Hot surfaces', 1, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('412', 'RiskTemplateControlMeasures', 'Rec_Id TEXT NOT NULL,ControlMeasureGuid TEXT,TemplateItemGuid TEXT,ControlMeasure TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,ControlMeasureGuid,TemplateItemGuid,ControlMeasure,ZOrder,ModifiedOn,Rec_Status', '1', 'false', '412');
CREATE TABLE RiskTemplateControlMeasures (Rec_Id TEXT,ControlMeasureGuid TEXT,TemplateItemGuid TEXT,ControlMeasure TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO RiskTemplateControlMeasures VALUES ('cm-gloves', 'cm-gloves', 'ti-hot', 'Wear heat-proof gloves', 1, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('413', 'Ref_RiskTemplateColumns', 'Rec_Id TEXT NOT NULL,QuestionId INT,ColumnName TEXT,DataType INT,IsHazard INT,Attributes TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,QuestionId,ColumnName,DataType,IsHazard,Attributes,ModifiedOn,Rec_Status', '1', 'false', '413');
CREATE TABLE Ref_RiskTemplateColumns (Rec_Id TEXT,QuestionId INT,ColumnName TEXT,DataType INT,IsHazard INT,Attributes TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Ref_RiskTemplateColumns VALUES ('rc2', 2, 'Likelihood', 3, 1, 'Unlikely*1;Possible*2;Likely*3', NULL, NULL, -1);
INSERT INTO Ref_RiskTemplateColumns VALUES ('rc3', 3, 'Severity', 3, 1, 'Minor*1;Serious*3;Major*5', NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('414', 'Lnk_PackageLocations', 'Rec_Id TEXT NOT NULL,PackageGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,AreaGuid TEXT,PackageLocationStatusId INT,PackagestatusId INT,UserGuid TEXT,UserFullName TEXT,HideClosedOnPDA TEXT,DurationStartDate TEXT,DurationEndDate TEXT,NextDate TEXT,SignoffDate TEXT,SignOffByGuid TEXT,NumberOfClosedInspections INT,TotalScore TEXT,TotalWeight TEXT,ItemCount INT,Flavour TEXT,FlavourId TEXT,SignatureName TEXT,Signature TEXT,SignoffNote TEXT,SignatureName2 TEXT,Signature2 TEXT,SignoffDate2 TEXT,SignoffNote2 TEXT,VisitStart TEXT,VisitEnd TEXT,NewManager TEXT,EmailFrom TEXT,EmailTo TEXT,EmailBcc TEXT,EmailSubject TEXT,EmailBody TEXT,EmailStatus INT,EmailSentStatus TEXT,SpareString1 TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,PackageGuid,PackageLocationGuid,LocationGuid,AreaGuid,PackageLocationStatusId,PackagestatusId,UserGuid,UserFullName,HideClosedOnPDA,DurationStartDate,DurationEndDate,NextDate,SignoffDate,SignOffByGuid,NumberOfClosedInspections,TotalScore,TotalWeight,ItemCount,Flavour,FlavourId,SignatureName,Signature,SignoffNote,SignatureName2,Signature2,SignoffDate2,SignoffNote2,VisitStart,VisitEnd,NewManager,EmailFrom,EmailTo,EmailBcc,EmailSubject,EmailBody,EmailStatus,EmailSentStatus,SpareString1,ModifiedOn,Rec_Status', '1', 'true', '414');
CREATE TABLE Lnk_PackageLocations (Rec_Id TEXT,PackageGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,AreaGuid TEXT,PackageLocationStatusId INT,PackagestatusId INT,UserGuid TEXT,UserFullName TEXT,HideClosedOnPDA TEXT,DurationStartDate TEXT,DurationEndDate TEXT,NextDate TEXT,SignoffDate TEXT,SignOffByGuid TEXT,NumberOfClosedInspections INT,TotalScore TEXT,TotalWeight TEXT,ItemCount INT,Flavour TEXT,FlavourId TEXT,SignatureName TEXT,Signature TEXT,SignoffNote TEXT,SignatureName2 TEXT,Signature2 TEXT,SignoffDate2 TEXT,SignoffNote2 TEXT,VisitStart TEXT,VisitEnd TEXT,NewManager TEXT,EmailFrom TEXT,EmailTo TEXT,EmailBcc TEXT,EmailSubject TEXT,EmailBody TEXT,EmailStatus INT,EmailSentStatus TEXT,SpareString1 TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO Lnk_PackageLocations VALUES ('pl-survey', 'pkg-survey', 'pl-survey', '22222222-2222-2222-2222-222222222222', 'area-n', 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO Lnk_PackageLocations VALUES ('pl-clean', 'pkg-clean', 'pl-clean', '22222222-2222-2222-2222-222222222222', 'area-n', 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO Lnk_PackageLocations VALUES ('pl-risk', 'pkg-risk', 'pl-risk', '22222222-2222-2222-2222-222222222222', 'area-n', 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO Lnk_PackageLocations VALUES ('pl-visit', 'pkg-visit', 'pl-visit', '22222222-2222-2222-2222-222222222222', 'area-n', 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('415', 'SurveyResults', 'Rec_Id TEXT NOT NULL,PackageGuid TEXT,PackageLocationGuid TEXT,QuestionnaireGuid TEXT,GroupGuid TEXT,SurveyQuestionGuid TEXT,UserGuid TEXT,ItemData TEXT,Notes TEXT,ActionGuid TEXT,ModifiedDateTime TEXT,CreatedDateTime TEXT,SpareInt1 INT,SpareInt2 INT,SpareString1 TEXT,SpareString2 TEXT,SpareBinary1 TEXT,Doc TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,PackageGuid,PackageLocationGuid,QuestionnaireGuid,GroupGuid,SurveyQuestionGuid,UserGuid,ItemData,Notes,ActionGuid,ModifiedDateTime,CreatedDateTime,SpareInt1,SpareInt2,SpareString1,SpareString2,SpareBinary1,Doc,ModifiedOn,Rec_Status', '1', 'true', '415');
CREATE TABLE SurveyResults (Rec_Id TEXT,PackageGuid TEXT,PackageLocationGuid TEXT,QuestionnaireGuid TEXT,GroupGuid TEXT,SurveyQuestionGuid TEXT,UserGuid TEXT,ItemData TEXT,Notes TEXT,ActionGuid TEXT,ModifiedDateTime TEXT,CreatedDateTime TEXT,SpareInt1 INT,SpareInt2 INT,SpareString1 TEXT,SpareString2 TEXT,SpareBinary1 TEXT,Doc TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('416', 'SpotCheckResults', 'Rec_Id TEXT NOT NULL,PackageGuid TEXT,PackageLocationGuid TEXT,QuestionnaireGuid TEXT,GroupGuid TEXT,SurveyQuestionGuid TEXT,UserGuid TEXT,ItemData TEXT,Notes TEXT,ActionGuid TEXT,ModifiedDateTime TEXT,CreatedDateTime TEXT,SpareInt1 INT,SpareInt2 INT,SpareString1 TEXT,SpareString2 TEXT,SpareBinary1 TEXT,Doc TEXT,SpotChkGUID TEXT,SpotChkStatusId INT,SurveyorName TEXT,Replicate TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,PackageGuid,PackageLocationGuid,QuestionnaireGuid,GroupGuid,SurveyQuestionGuid,UserGuid,ItemData,Notes,ActionGuid,ModifiedDateTime,CreatedDateTime,SpareInt1,SpareInt2,SpareString1,SpareString2,SpareBinary1,Doc,SpotChkGUID,SpotChkStatusId,SurveyorName,Replicate,ModifiedOn,Rec_Status', '1', 'true', '416');
CREATE TABLE SpotCheckResults (Rec_Id TEXT,PackageGuid TEXT,PackageLocationGuid TEXT,QuestionnaireGuid TEXT,GroupGuid TEXT,SurveyQuestionGuid TEXT,UserGuid TEXT,ItemData TEXT,Notes TEXT,ActionGuid TEXT,ModifiedDateTime TEXT,CreatedDateTime TEXT,SpareInt1 INT,SpareInt2 INT,SpareString1 TEXT,SpareString2 TEXT,SpareBinary1 TEXT,Doc TEXT,SpotChkGUID TEXT,SpotChkStatusId INT,SurveyorName TEXT,Replicate TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('417', 'CLTMPLBlocks', 'Rec_Id TEXT NOT NULL,BlockGuid TEXT,LocationGuid TEXT,BlockName TEXT,Note TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,BlockGuid,LocationGuid,BlockName,Note,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '417');
CREATE TABLE CLTMPLBlocks (Rec_Id TEXT,BlockGuid TEXT,LocationGuid TEXT,BlockName TEXT,Note TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('418', 'CLTMPLRooms', 'Rec_Id TEXT NOT NULL,RoomGuid TEXT,GroupGuid TEXT,LocationGuid TEXT,BlockGuid TEXT,RoomName TEXT,RoomType TEXT,FloorTypeGuid TEXT,Note TEXT,Area TEXT,HoursToClean TEXT,CostingType TEXT,Cleaner TEXT,PriceToClean TEXT,ValidationTypeId INT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,RoomGuid,GroupGuid,LocationGuid,BlockGuid,RoomName,RoomType,FloorTypeGuid,Note,Area,HoursToClean,CostingType,Cleaner,PriceToClean,ValidationTypeId,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '418');
CREATE TABLE CLTMPLRooms (Rec_Id TEXT,RoomGuid TEXT,GroupGuid TEXT,LocationGuid TEXT,BlockGuid TEXT,RoomName TEXT,RoomType TEXT,FloorTypeGuid TEXT,Note TEXT,Area TEXT,HoursToClean TEXT,CostingType TEXT,Cleaner TEXT,PriceToClean TEXT,ValidationTypeId INT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('419', 'CLBlocks', 'Rec_Id TEXT NOT NULL,BlockGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,BlockName TEXT,Note TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,BlockGuid,PackageLocationGuid,LocationGuid,BlockName,Note,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '419');
CREATE TABLE CLBlocks (Rec_Id TEXT,BlockGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,BlockName TEXT,Note TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('420', 'CLRooms', 'Rec_Id TEXT NOT NULL,RoomGuid TEXT,GroupGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,BlockGuid TEXT,RoomName TEXT,RoomType TEXT,FloorTypeGuid TEXT,Note TEXT,Area TEXT,HoursToClean TEXT,CostingType TEXT,Cleaner TEXT,PriceToClean TEXT,ValidationTypeId INT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,RoomGuid,GroupGuid,PackageLocationGuid,LocationGuid,BlockGuid,RoomName,RoomType,FloorTypeGuid,Note,Area,HoursToClean,CostingType,Cleaner,PriceToClean,ValidationTypeId,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '420');
CREATE TABLE CLRooms (Rec_Id TEXT,RoomGuid TEXT,GroupGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,BlockGuid TEXT,RoomName TEXT,RoomType TEXT,FloorTypeGuid TEXT,Note TEXT,Area TEXT,HoursToClean TEXT,CostingType TEXT,Cleaner TEXT,PriceToClean TEXT,ValidationTypeId INT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('421', 'CLResults', 'Rec_Id TEXT NOT NULL,CLResultGuid TEXT,PackageGuid TEXT,PackageLocationGuid TEXT,BlockGuid TEXT,RoomGuid TEXT,LocationGuid TEXT,UserGuid TEXT,SurveyQuestionGuid TEXT,ItemData TEXT,Notes TEXT,ImagePresent BIT,AtRiskFailed INT,Multiplier INT,ModifiedDateTime TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,CLResultGuid,PackageGuid,PackageLocationGuid,BlockGuid,RoomGuid,LocationGuid,UserGuid,SurveyQuestionGuid,ItemData,Notes,ImagePresent,AtRiskFailed,Multiplier,ModifiedDateTime,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '421');
CREATE TABLE CLResults (Rec_Id TEXT,CLResultGuid TEXT,PackageGuid TEXT,PackageLocationGuid TEXT,BlockGuid TEXT,RoomGuid TEXT,LocationGuid TEXT,UserGuid TEXT,SurveyQuestionGuid TEXT,ItemData TEXT,Notes TEXT,ImagePresent INT,AtRiskFailed INT,Multiplier INT,ModifiedDateTime TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('422', 'RiskAssessments', 'Rec_Id TEXT NOT NULL,RiskAssessmentGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,Activity TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,RiskAssessmentGuid,PackageLocationGuid,LocationGuid,Activity,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '422');
CREATE TABLE RiskAssessments (Rec_Id TEXT,RiskAssessmentGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,Activity TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('423', 'RiskAssessmentItems', 'Rec_Id TEXT NOT NULL,RiskItemGuid TEXT,RiskAssessmentGuid TEXT,Hazard TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,RiskItemGuid,RiskAssessmentGuid,Hazard,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '423');
CREATE TABLE RiskAssessmentItems (Rec_Id TEXT,RiskItemGuid TEXT,RiskAssessmentGuid TEXT,Hazard TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('424', 'RiskAssessmentData', 'Rec_Id TEXT NOT NULL,DataGuid TEXT,PackageLocationGuid TEXT,RiskItemGuid TEXT,QuestionId INT,IsHazard INT,Answer TEXT,DataType INT,ColumnName TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,DataGuid,PackageLocationGuid,RiskItemGuid,QuestionId,IsHazard,Answer,DataType,ColumnName,ModifiedOn,Rec_Status', '1', 'true', '424');
CREATE TABLE RiskAssessmentData (Rec_Id TEXT,DataGuid TEXT,PackageLocationGuid TEXT,RiskItemGuid TEXT,QuestionId INT,IsHazard INT,Answer TEXT,DataType INT,ColumnName TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('425', 'RiskControlMeasureData', 'Rec_Id TEXT NOT NULL,CMDataGuid TEXT,RiskItemGuid TEXT,ControlMeasure TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,CMDataGuid,RiskItemGuid,ControlMeasure,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '425');
CREATE TABLE RiskControlMeasureData (Rec_Id TEXT,CMDataGuid TEXT,RiskItemGuid TEXT,ControlMeasure TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);
INSERT INTO SyncTables VALUES ('426', 'LinkImages', 'Rec_Id TEXT NOT NULL,ImageGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,QuestionGuid TEXT,UserGuid TEXT,Data TEXT,MediaFileName TEXT,PackageGuid TEXT,ActionGuid TEXT,AssetGuid TEXT,ZOrder INT,DownloadToPDA INT,CreatedDateTime TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,ImageGuid,PackageLocationGuid,LocationGuid,QuestionGuid,UserGuid,Data,MediaFileName,PackageGuid,ActionGuid,AssetGuid,ZOrder,DownloadToPDA,CreatedDateTime,ModifiedOn,Rec_Status', '2', 'true', '426');
CREATE TABLE LinkImages (Rec_Id TEXT,ImageGuid TEXT,PackageLocationGuid TEXT,LocationGuid TEXT,QuestionGuid TEXT,UserGuid TEXT,Data TEXT,MediaFileName TEXT,PackageGuid TEXT,ActionGuid TEXT,AssetGuid TEXT,ZOrder INT,DownloadToPDA INT,CreatedDateTime TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT);

-- --- cc ---
-- Click and collect (module 181): the tile, and the app parameters that point the app at the orders
-- service (stubs/server/ccserver, reached by its host name) and turn label printing on.
INSERT INTO UserModules VALUES ('m181', 181, 3, -1);
INSERT INTO TabletModuleIcons VALUES ('t181', 181, '', 'Click & Collect', -1);
INSERT INTO SyncTables VALUES ('181', 'AppParameters', 'Rec_Id TEXT NOT NULL,ParameterName TEXT,ParameterValue TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '181');
CREATE TABLE AppParameters (Rec_Id TEXT NOT NULL, ParameterName TEXT, ParameterValue TEXT, Rec_Status INT);
INSERT INTO AppParameters VALUES ('ap181', 'ClickAndCollectURL', 'http://orders.vendorsoft.example', -1);
INSERT INTO AppParameters VALUES ('ap182', 'OrderLabelPrintingEnabled', '1', -1);
-- The web pages the service names: the parents' meal selection of a school, a pupil's account.
CREATE TABLE MealRegPages (Method TEXT, Url TEXT);
INSERT INTO MealRegPages VALUES ('GetMealSelectionURL', 'https://sync.vendorsoft.example/demo/meals/select.aspx');
INSERT INTO MealRegPages VALUES ('GetStudentTransactionsURL', 'https://sync.vendorsoft.example/demo/meals/transactions.aspx');

-- --- login/sync: settings (AppParameters, listed in SyncTables above) ---
-- The app loads each into GlobalDataStore's field of the same name (first letter small).
INSERT INTO AppParameters VALUES ('p1', 'EnablePasswordExpiry', '1', -1);
INSERT INTO AppParameters VALUES ('p2', 'PasswordExpiresIn', '12', -1);
INSERT INTO AppParameters VALUES ('p3', 'SelectedMode', '4', -1);
INSERT INTO AppParameters VALUES ('p4', 'MessageServiceEnabled', '1', -1);

-- --- common (dashboard tiles) ---
-- The dashboard's documents (104) and other apps (899) tiles, and the settings that let it show them
-- with the web links tile (888).
INSERT INTO AppsForModule VALUES ('p104', 104, 0, 'Documents', '', 'true', 2, -1);
INSERT INTO AppsForModule VALUES ('p899', 899, 0, 'Other apps', '', 'true', 3, -1);
INSERT INTO AppParameters VALUES ('ap-apps', 'AppsEnabled', 'true', -1);
INSERT INTO AppParameters VALUES ('ap-docs', 'EnabledDocuments', 'true', -1);
-- The web links tile, opened before any site is picked, lists the links of every site.
INSERT INTO AppParameters VALUES ('ap-urls', 'ShowAllSites', 'true', -1);

-- --- mealreg (settings; AppParameters is made by the cc block) ---
-- The meal register module (11) is shown on the dashboard; its own dashboard also offers cash
-- collection (201) and transactions (202); the register offers "Finish meal" (closing the cash session).
INSERT INTO AppParameters VALUES ('ap-mreg', 'MealRegister', '1', -1);
INSERT INTO AppParameters VALUES ('ap-mreg-cash', 'CashCollection', '1', -1);
INSERT INTO AppParameters VALUES ('ap-mreg-txn', 'TransactionsEnabled', '1', -1);
INSERT INTO AppParameters VALUES ('ap-mreg-finish', 'FinishMealMode', '1', -1);

-- --- inspect (settings; AppParameters is made by the cc block) ---
-- Hazards and control measures may be added and edited, and a group's status icon answers the whole group.
INSERT INTO AppParameters VALUES ('ap-insp-risk', 'RiskAssessmentsEditable', 'true', -1);
INSERT INTO AppParameters VALUES ('ap-insp-hazard', 'AllowHazardEdits', 'true', -1);
INSERT INTO AppParameters VALUES ('ap-insp-group', 'GroupScoringEnabled', 'true', -1);

-- --- staff/asset ---
-- Staff (module 3) and assets (module 2) of North School (2222...) and a second site, South Depot, that
-- assets can be moved to: staff with roles and the site they work at, their documents (StaffImages Type 1;
-- Type 0 is the photo) and training; assets with their sets, types, conditions, makers, fuels and photos.
-- Dates as the app writes them (DateUtils.formatIso). Edits and new rows go back with sync. Staff documents open behind the staff member's PIN.
INSERT INTO UserModules VALUES ('m2', 2, 5, -1);
INSERT INTO TabletModuleIcons VALUES ('t2', 2, '', 'Assets', -1);
INSERT INTO AppParameters VALUES ('ap-staff1', 'StaffPinForDocuments', '1', -1);
INSERT INTO AppParameters VALUES ('ap-staff2', 'StaffPinLength', '4', -1);
INSERT INTO AppParameters VALUES ('ap-staff3', 'EditStaffOnTablet', '1', -1);
INSERT INTO Locations (Rec_Id, LocationGuid, Name, Address1, AreaGuid, LocationTypeGuid, Identifier, DataDirty, Rec_Status) VALUES ('55555555-5555-5555-5555-555555555555', '55555555-5555-5555-5555-555555555555', 'South Depot', '9 Mill Lane', 'area-n', 'type-school', 'SD1', '0', -1);
INSERT INTO SyncTables VALUES ('701', 'Ref_StaffRoles', 'Rec_Id TEXT NOT NULL,RoleGuid TEXT,Description TEXT,RoleCode TEXT,Rate TEXT,Void TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '701');
CREATE TABLE Ref_StaffRoles (Rec_Id TEXT NOT NULL, RoleGuid TEXT, Description TEXT, RoleCode TEXT, Rate TEXT, Void TEXT, Rec_Status INT);
INSERT INTO Ref_StaffRoles VALUES ('role-cook', 'role-cook', 'Cook', 'CK', '12.50', 'false', -1);
INSERT INTO Ref_StaffRoles VALUES ('role-assist', 'role-assist', 'Kitchen assistant', 'KA', '10.80', 'false', -1);
INSERT INTO SyncTables VALUES ('702', 'Staff', 'Rec_Id TEXT NOT NULL,StaffGuid TEXT,LocationGuid TEXT,Name TEXT,StatusId TEXT,DeptGuid TEXT,Position TEXT,Grade TEXT,Qualifications TEXT,Mo TEXT,Tu TEXT,We TEXT,Th TEXT,Fr TEXT,Sa TEXT,Su TEXT,DOB TEXT,HomePhone TEXT,Mobile TEXT,NINumber TEXT,EmployeeNumber TEXT,DateEmploymentStarted TEXT,DateEmploymentEnded TEXT,ContractHoursPerWeek TEXT,ContractHoursPerMonth TEXT,StartTime TEXT,EndTime TEXT,BreakLengthMins TEXT,CostPerHour TEXT,PayPerHour TEXT,Address1 TEXT,Address2 TEXT,Address3 TEXT,City TEXT,County TEXT,Postcode TEXT,Email TEXT,Notes TEXT,StaffTypeId TEXT,Created TEXT,LastModified TEXT,EmergencyInformation TEXT,SpareString1 TEXT,SpareBinary1 TEXT,SpareGUID2 TEXT,WeeklyHours TEXT,CRBNumber TEXT,CRBExpiry TEXT,PinCode TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StaffGuid,LocationGuid,Name,StatusId,DeptGuid,Position,Grade,Qualifications,Mo,Tu,We,Th,Fr,Sa,Su,DOB,HomePhone,Mobile,NINumber,EmployeeNumber,DateEmploymentStarted,DateEmploymentEnded,StartTime,EndTime,BreakLengthMins,CostPerHour,PayPerHour,Address1,Address2,Address3,City,County,Postcode,Email,Notes,StaffTypeId,Created,LastModified,EmergencyInformation,SpareString1,SpareBinary1,SpareGUID2,WeeklyHours,CRBNumber,CRBExpiry,PinCode,ModifiedOn,Rec_Status', '1', 'true', '702');
CREATE TABLE Staff (Rec_Id TEXT NOT NULL, StaffGuid TEXT, LocationGuid TEXT, Name TEXT, StatusId TEXT, DeptGuid TEXT, Position TEXT, Grade TEXT, Qualifications TEXT, Mo TEXT, Tu TEXT, We TEXT, Th TEXT, Fr TEXT, Sa TEXT, Su TEXT, DOB TEXT, HomePhone TEXT, Mobile TEXT, NINumber TEXT, EmployeeNumber TEXT, DateEmploymentStarted TEXT, DateEmploymentEnded TEXT, ContractHoursPerWeek TEXT, ContractHoursPerMonth TEXT, StartTime TEXT, EndTime TEXT, BreakLengthMins TEXT, CostPerHour TEXT, PayPerHour TEXT, Address1 TEXT, Address2 TEXT, Address3 TEXT, City TEXT, County TEXT, Postcode TEXT, Email TEXT, Notes TEXT, StaffTypeId TEXT, Created TEXT, LastModified TEXT, EmergencyInformation TEXT, SpareString1 TEXT, SpareBinary1 TEXT, SpareGUID2 TEXT, WeeklyHours TEXT, CRBNumber TEXT, CRBExpiry TEXT, PinCode TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Staff (Rec_Id, StaffGuid, LocationGuid, Name, StatusId, Position, Mo, Tu, We, Th, Fr, Sa, Su, Mobile, EmployeeNumber, DateEmploymentStarted, StartTime, EndTime, BreakLengthMins, CostPerHour, PayPerHour, Address1, City, Postcode, Email, Notes, StaffTypeId, WeeklyHours, CRBNumber, CRBExpiry, PinCode, Rec_Status) VALUES ('st-dora', 'st-dora', '22222222-2222-2222-2222-222222222222', 'Dora Finch', '1', 'Head cook', '450', '450', '450', '450', '450', '0', '0', '07700 900123', 'E101', '2019-09-02T00:00:00.000+0000', '2019-09-02T07:30:00.000+0000', '2019-09-02T15:00:00.000+0000', '30', '1250', '1250', '4 Elm Road', 'Leeds', 'LS2 2BB', 'dora@site.example', 'First aider', '0', '2250', 'CRB-778', '2027-03-01T00:00:00.000+0000', '4821', -1);
INSERT INTO Staff (Rec_Id, StaffGuid, LocationGuid, Name, StatusId, Position, Mo, Tu, We, Th, Fr, Sa, Su, Mobile, EmployeeNumber, DateEmploymentStarted, StartTime, EndTime, BreakLengthMins, CostPerHour, PayPerHour, Address1, City, Postcode, Email, Notes, StaffTypeId, WeeklyHours, CRBNumber, CRBExpiry, PinCode, Rec_Status) VALUES ('st-eli', 'st-eli', '22222222-2222-2222-2222-222222222222', 'Eli Grant', '1', 'Assistant', '240', '240', '240', '240', '240', '0', '0', '07700 900456', 'E102', '2022-01-10T00:00:00.000+0000', '2022-01-10T10:00:00.000+0000', '2022-01-10T14:00:00.000+0000', '0', '1080', '1080', '7 Oak Way', 'Leeds', 'LS3 3CC', 'eli@site.example', '', '0', '1200', '', '', '', -1);
INSERT INTO SyncTables VALUES ('703', 'Lnk_StaffRoles', 'Rec_Id TEXT NOT NULL,StaffGuid TEXT,RoleGuid TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StaffGuid,RoleGuid,ModifiedOn,Rec_Status', '1', 'true', '703');
CREATE TABLE Lnk_StaffRoles (Rec_Id TEXT NOT NULL, StaffGuid TEXT, RoleGuid TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Lnk_StaffRoles VALUES ('sr1', 'st-dora', 'role-cook', NULL, NULL, -1);
INSERT INTO Lnk_StaffRoles VALUES ('sr2', 'st-eli', 'role-assist', NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('704', 'StaffLocationTrace', 'Rec_Id TEXT NOT NULL,LocationTraceGuid TEXT,StaffGuid TEXT,LocationGuid TEXT,DurationStart TEXT,DurationEnd TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,LocationTraceGuid,StaffGuid,LocationGuid,DurationStart,DurationEnd,ModifiedOn,Rec_Status', '1', 'true', '704');
CREATE TABLE StaffLocationTrace (Rec_Id TEXT NOT NULL, LocationTraceGuid TEXT, StaffGuid TEXT, LocationGuid TEXT, DurationStart TEXT, DurationEnd TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO StaffLocationTrace VALUES ('lt1', 'lt1', 'st-dora', '22222222-2222-2222-2222-222222222222', '2019-09-02T00:00:00.000+0000', NULL, NULL, NULL, -1);
INSERT INTO StaffLocationTrace VALUES ('lt2', 'lt2', 'st-eli', '22222222-2222-2222-2222-222222222222', '2022-01-10T00:00:00.000+0000', NULL, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('705', 'StaffImages', 'Rec_Id TEXT NOT NULL,StaffImageGuid TEXT,StaffGuid TEXT,Type INT,Title TEXT,Note TEXT,Data TEXT,MediaFileName TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StaffImageGuid,StaffGuid,Type,Title,Note,Data,MediaFileName,ModifiedOn,Rec_Status', '1', 'true', '705');
CREATE TABLE StaffImages (Rec_Id TEXT NOT NULL, StaffImageGuid TEXT, StaffGuid TEXT, Type INT, Title TEXT, Note TEXT, Data TEXT, MediaFileName TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO StaffImages VALUES ('si1', 'si1', 'st-dora', 1, 'Food hygiene certificate', 'Level 3', 'hygiene-dora.pdf', 'hygiene-dora.pdf', NULL, NULL, -1);
INSERT INTO StaffImages VALUES ('si2', 'si2', 'st-dora', 1, 'Contract', 'Signed 2019', 'contract-dora.pdf', 'contract-dora.pdf', NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('706', 'Ref_StaffCourseType', 'Rec_Id TEXT NOT NULL,CourseTypeGuid TEXT,Description TEXT,ValidForMonths INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '706');
CREATE TABLE Ref_StaffCourseType (Rec_Id TEXT NOT NULL, CourseTypeGuid TEXT, Description TEXT, ValidForMonths INT, Rec_Status INT);
INSERT INTO Ref_StaffCourseType VALUES ('ct-hyg', 'ct-hyg', 'Food hygiene', 36, -1);
INSERT INTO Ref_StaffCourseType VALUES ('ct-aid', 'ct-aid', 'First aid', 24, -1);
INSERT INTO SyncTables VALUES ('707', 'StaffTraining', 'Rec_Id TEXT NOT NULL,StaffTrainingGuid TEXT,StaffGuid TEXT,CourseTypeGuid TEXT,FirstDateAttended TEXT,LastDateAttended TEXT,Grade TEXT,Note TEXT,TrainingSessionGuid TEXT,StatusID TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StaffTrainingGuid,StaffGuid,CourseTypeGuid,FirstDateAttended,LastDateAttended,Grade,Note,TrainingSessionGuid,StatusID,ModifiedOn,Rec_Status', '1', 'true', '707');
CREATE TABLE StaffTraining (Rec_Id TEXT NOT NULL, StaffTrainingGuid TEXT, StaffGuid TEXT, CourseTypeGuid TEXT, FirstDateAttended TEXT, LastDateAttended TEXT, Grade TEXT, Note TEXT, TrainingSessionGuid TEXT, StatusID TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO StaffTraining VALUES ('tr1', 'tr1', 'st-dora', 'ct-hyg', '2023-05-10T00:00:00.000+0000', '2026-05-10T00:00:00.000+0000', 'Pass', 'Level 3', NULL, '0', NULL, NULL, -1);
INSERT INTO StaffTraining VALUES ('tr2', 'tr2', 'st-dora', 'ct-aid', '2024-02-01T00:00:00.000+0000', '2026-02-01T00:00:00.000+0000', 'Pass', '', NULL, '0', NULL, NULL, -1);
-- A staff member's answers to the staff questions (CyKitMonitor in staff mode) go back with sync.
INSERT INTO SyncTables VALUES ('708', 'StaffDetailsResults', 'Rec_Id TEXT NOT NULL,StaffGuid TEXT,QuestionnaireGuid TEXT,GroupGuid TEXT,QuestionGuid TEXT,LocationGuid TEXT,ActionGuid TEXT,UserGuid TEXT,ItemData TEXT,ModifiedDateTime TEXT,Notes TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,ItemData,Notes,ModifiedDateTime,Rec_Status', '1', 'true', '708');
CREATE TABLE StaffDetailsResults (Rec_Id TEXT NOT NULL, StaffGuid TEXT, QuestionnaireGuid TEXT, GroupGuid TEXT, QuestionGuid TEXT, LocationGuid TEXT, ActionGuid TEXT, UserGuid TEXT, ItemData TEXT, ModifiedDateTime TEXT, Notes TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('711', 'Ref_AssetSet', 'Rec_Id TEXT NOT NULL,SetGuid TEXT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '711');
CREATE TABLE Ref_AssetSet (Rec_Id TEXT NOT NULL, SetGuid TEXT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_AssetSet VALUES ('set-kit', 'set-kit', 'Kitchen equipment', -1);
INSERT INTO Ref_AssetSet VALUES ('set-fur', 'set-fur', 'Furniture', -1);
INSERT INTO SyncTables VALUES ('712', 'Ref_AssetType', 'Rec_Id TEXT NOT NULL,AssetTypeGuid TEXT,Description TEXT,ServiceIntervalDays INT,ReplaceInYears INT,SpareInt1 INT,SpareGUID1 TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '712');
CREATE TABLE Ref_AssetType (Rec_Id TEXT NOT NULL, AssetTypeGuid TEXT, Description TEXT, ServiceIntervalDays INT, ReplaceInYears INT, SpareInt1 INT, SpareGUID1 TEXT, Rec_Status INT);
INSERT INTO Ref_AssetType VALUES ('type-oven', 'type-oven', 'Oven', 365, 10, 1, 'set-kit', -1);
INSERT INTO Ref_AssetType VALUES ('type-fridge', 'type-fridge', 'Fridge', 180, 8, 2, 'set-kit', -1);
INSERT INTO Ref_AssetType VALUES ('type-table', 'type-table', 'Table', 0, 15, 0, 'set-fur', -1);
INSERT INTO SyncTables VALUES ('713', 'Ref_AssetCondition', 'Rec_Id TEXT NOT NULL,ConditionGuid TEXT,Description TEXT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '713');
CREATE TABLE Ref_AssetCondition (Rec_Id TEXT NOT NULL, ConditionGuid TEXT, Description TEXT, ZOrder INT, Rec_Status INT);
INSERT INTO Ref_AssetCondition VALUES ('cond-good', 'cond-good', 'Good', 1, -1);
INSERT INTO Ref_AssetCondition VALUES ('cond-poor', 'cond-poor', 'Poor', 2, -1);
INSERT INTO SyncTables VALUES ('714', 'Ref_Manufacturer', 'Rec_Id TEXT NOT NULL,ManufacturerGuid TEXT,Description TEXT,Type INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '714');
CREATE TABLE Ref_Manufacturer (Rec_Id TEXT NOT NULL, ManufacturerGuid TEXT, Description TEXT, Type INT, Rec_Status INT);
INSERT INTO Ref_Manufacturer VALUES ('mf-acme', 'mf-acme', 'Hearth Works', 1, -1);
INSERT INTO Ref_Manufacturer VALUES ('sp-cater', 'sp-cater', 'Catering Supplies Ltd', 2, -1);
INSERT INTO SyncTables VALUES ('715', 'Ref_Fuel', 'Rec_Id TEXT NOT NULL,FuelId TEXT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '715');
CREATE TABLE Ref_Fuel (Rec_Id TEXT NOT NULL, FuelId TEXT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_Fuel VALUES ('fuel1', '1', 'Gas', -1);
INSERT INTO Ref_Fuel VALUES ('fuel2', '2', 'Electric', -1);
INSERT INTO SyncTables VALUES ('716', 'Assets', 'Rec_Id TEXT NOT NULL,AssetGuid TEXT,LocationGuid TEXT,SetGuid TEXT,AssetTypeGuid TEXT,FuelId TEXT,Description TEXT,AssetCode TEXT,AssetNumber INT,ConditionGuid TEXT,ManufacturerGuid TEXT,SupplierGuid TEXT,Owner TEXT,Location TEXT,PurchaseDate TEXT,Cost TEXT,Barcode TEXT,ReplaceDate TEXT,ExpiryDate TEXT,Quantity INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,AssetGuid,LocationGuid,SetGuid,AssetTypeGuid,FuelId,Description,AssetCode,AssetNumber,ConditionGuid,ManufacturerGuid,SupplierGuid,Owner,Location,PurchaseDate,Cost,Barcode,ReplaceDate,ExpiryDate,Quantity,ModifiedOn,Rec_Status', '1', 'true', '716');
CREATE TABLE Assets (Rec_Id TEXT NOT NULL, AssetGuid TEXT, LocationGuid TEXT, SetGuid TEXT, AssetTypeGuid TEXT, FuelId TEXT, Description TEXT, AssetCode TEXT, AssetNumber INT, ConditionGuid TEXT, ManufacturerGuid TEXT, SupplierGuid TEXT, Owner TEXT, Location TEXT, PurchaseDate TEXT, Cost TEXT, Barcode TEXT, ReplaceDate TEXT, ExpiryDate TEXT, Quantity INT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Assets VALUES ('as-oven', 'as-oven', '22222222-2222-2222-2222-222222222222', 'set-kit', 'type-oven', '1', 'Main oven', 'OV-1001', 1, 'cond-good', 'mf-acme', 'sp-cater', 'Kitchen', 'Back wall', '2021-04-01T00:00:00.000+0000', '2400.00', '5012345678900', '2031-04-01T00:00:00.000+0000', '', 1, NULL, NULL, -1);
INSERT INTO Assets VALUES ('as-fridge', 'as-fridge', '22222222-2222-2222-2222-222222222222', 'set-kit', 'type-fridge', '2', 'Dairy fridge', 'FR-2002', 2, 'cond-poor', 'mf-acme', 'sp-cater', 'Kitchen', 'Store room', '2020-06-01T00:00:00.000+0000', '900.00', '', '2028-06-01T00:00:00.000+0000', '', 1, NULL, NULL, -1);
INSERT INTO Assets VALUES ('as-tables', 'as-tables', '22222222-2222-2222-2222-222222222222', 'set-fur', 'type-table', '', 'Dining tables', 'TB-3003', 3, 'cond-good', '', '', 'Hall', 'Dining hall', '2018-09-01T00:00:00.000+0000', '150.00', '', '', '', 12, NULL, NULL, -1);
INSERT INTO SyncTables VALUES ('717', 'Lnk_AssetPhotos', 'Rec_Id TEXT NOT NULL,AssetGuid TEXT,Photo TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,AssetGuid,Photo,ModifiedOn,Rec_Status', '1', 'true', '717');
CREATE TABLE Lnk_AssetPhotos (Rec_Id TEXT NOT NULL, AssetGuid TEXT, Photo TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Lnk_AssetPhotos VALUES ('ph-oven', 'as-oven', 'ph-oven.png', NULL, NULL, -1);

-- --- kitstaff ---
-- Kitchen staff hours of North School (Staff above; Mo..Su are contracted minutes): the timesheet days
-- that hours entered on the roster and clocking in and out write (HoursWorked, HoursOffSick and
-- ContractHoursPerDay in minutes), extra hours, and the absence and non-productive reasons. Staff give
-- their PIN to enter hours and to clock in. The kitchen home shows the two tiles, staff hours and attendance.
INSERT INTO AppParameters VALUES ('ap-kitstaff1', 'StaffPinInAttendance', '1', -1);
INSERT INTO AppsForModule VALUES ('p102', 102, 21, 'Staff hours', '', 'true', 10, -1);
INSERT INTO AppsForModule VALUES ('p108', 108, 21, 'Attendance', '', 'true', 11, -1);
INSERT INTO SyncTables VALUES ('760', 'StaffTimeSheet', 'Rec_Id TEXT NOT NULL,TimeSheetGuid TEXT,StaffGuid TEXT,LocationGuid TEXT,StartTime TEXT,EndTime TEXT,CreatedFor TEXT,CreatedOn TEXT,ModifiedOn TEXT,UpdatedOn TEXT,Mode TEXT,AddedByName TEXT,Week INT,Month INT,Year INT,HoursWorked TEXT,HoursOffSick TEXT,HoursHoliday TEXT,AbsentTypeId TEXT,AbsentNote TEXT,ContractHoursPerDay TEXT,ContractHoursPerDayEx TEXT,NonProductiveTypeID TEXT,NonProductiveHours TEXT,RoleGuid TEXT,RoleDescription TEXT,DefaultRoleGuid TEXT,PayRate TEXT,IsTimesheetApproved TEXT,TimesheetApprovedBy TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,TimeSheetGuid,StaffGuid,LocationGuid,StartTime,EndTime,CreatedFor,CreatedOn,ModifiedOn,UpdatedOn,Mode,AddedByName,Week,Month,Year,HoursWorked,HoursOffSick,HoursHoliday,AbsentTypeId,AbsentNote,ContractHoursPerDay,ContractHoursPerDayEx,NonProductiveTypeID,NonProductiveHours,RoleGuid,RoleDescription,DefaultRoleGuid,PayRate,IsTimesheetApproved,TimesheetApprovedBy,Rec_Status', '1', 'true', '760');
CREATE TABLE StaffTimeSheet (Rec_Id TEXT NOT NULL, TimeSheetGuid TEXT, StaffGuid TEXT, LocationGuid TEXT, StartTime TEXT, EndTime TEXT, CreatedFor TEXT, CreatedOn TEXT, ModifiedOn TEXT, UpdatedOn TEXT, Mode TEXT, AddedByName TEXT, Week INT, Month INT, Year INT, HoursWorked TEXT, HoursOffSick TEXT, HoursHoliday TEXT, AbsentTypeId TEXT, AbsentNote TEXT, ContractHoursPerDay TEXT, ContractHoursPerDayEx TEXT, NonProductiveTypeID TEXT, NonProductiveHours TEXT, RoleGuid TEXT, RoleDescription TEXT, DefaultRoleGuid TEXT, PayRate TEXT, IsTimesheetApproved TEXT, TimesheetApprovedBy TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('761', 'Lnk_StaffLocationExtraHours', 'Rec_Id TEXT NOT NULL,StaffGuid TEXT,LocationGuid TEXT,Hours TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StaffGuid,LocationGuid,Hours,ModifiedOn,Rec_Status', '1', 'true', '761');
CREATE TABLE Lnk_StaffLocationExtraHours (Rec_Id TEXT NOT NULL, StaffGuid TEXT, LocationGuid TEXT, Hours TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('762', 'Ref_AbsentType', 'Rec_Id TEXT NOT NULL,AbsentTypeId TEXT,Description TEXT,SubtypeId INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '762');
CREATE TABLE Ref_AbsentType (Rec_Id TEXT NOT NULL, AbsentTypeId TEXT, Description TEXT, SubtypeId INT, Rec_Status INT);
INSERT INTO Ref_AbsentType VALUES ('abs1', '1', 'Sick', 0, -1);
INSERT INTO Ref_AbsentType VALUES ('abs2', '2', 'Holiday', 0, -1);
INSERT INTO Ref_AbsentType VALUES ('abs3', '3', 'Overtime', 1, -1);
INSERT INTO SyncTables VALUES ('763', 'Ref_NonProductiveType', 'Rec_Id TEXT NOT NULL,NonProductiveTypeId TEXT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '763');
CREATE TABLE Ref_NonProductiveType (Rec_Id TEXT NOT NULL, NonProductiveTypeId TEXT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_NonProductiveType VALUES ('np1', '1', 'Training', -1);
INSERT INTO Ref_NonProductiveType VALUES ('np2', '2', 'Cleaning', -1);

-- --- kit ---
-- The kitchen (module 21) is kim's alone: UserModuleUsers names the user a UserModules row is given to; a row
-- it names for no one goes to every user. The site (North School) gets the kitchen details CyKitMain loads,
-- the kitchen apps (AppsForModule, ModuleId 21) and an order of the supplier Fresh Foods.
INSERT INTO Users VALUES ('66666666-6666-6666-6666-666666666666', 'kim', 'Secret1!', '', 'Kim Lee', 'kim@site.example', 1, '22222222-2222-2222-2222-222222222222', '', '1', 'false');
CREATE TABLE UserModuleUsers (Rec_Id TEXT NOT NULL, UserGuid TEXT);
INSERT INTO UserModuleUsers SELECT Rec_Id, '11111111-1111-1111-1111-111111111111' FROM UserModules;
INSERT INTO UserModules VALUES ('m21', 21, 1, -1);
INSERT INTO UserModuleUsers VALUES ('m21', '66666666-6666-6666-6666-666666666666');
INSERT INTO TabletModuleIcons VALUES ('t21', 21, '', 'Kitchen', -1);
INSERT INTO AppsForModule VALUES ('p151', 151, 21, 'Orders', '', 'true', 11, -1);
INSERT INTO AppsForModule VALUES ('p180', 180, 21, 'Temperatures', '', 'true', 13, -1);
INSERT INTO AppsForModule VALUES ('p105', 105, 21, 'Messages', '', 'true', 14, -1);
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN KitchenTypeGuid TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN SingleSite TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN SubscriptionLevel TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN NumberOnSchoolRole TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN FreeSchoolMealEligibility TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN UIFSMEligibility TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN KS1PupilPremium TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN KS2PupilPremium TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN KS2Paid TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN NominalStaffHourlyRate TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN NominalAgencyHourlyRate TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN ShowInUptake TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN ContractStaffHours TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN FurnitureHours TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN CalendarTemplateGuid TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN NurseryFree TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN NurseryPaid TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN NurseryTotal TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN SecondaryFree TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN SecondaryPaid TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN SecondaryTotal TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN AddDeliveriesToStock TEXT;
UPDATE Ref_UptakeLocationDetails SET KitchenTypeGuid = 'kt-prod', SingleSite = 'false', SubscriptionLevel = '1', NumberOnSchoolRole = '420', FreeSchoolMealEligibility = '60', ShowInUptake = '1', ContractStaffHours = '30.0', FurnitureHours = '2.0', AddDeliveriesToStock = 'true' WHERE LocationGuid = '22222222-2222-2222-2222-222222222222';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',KitchenTypeGuid TEXT,SingleSite TEXT,SubscriptionLevel TEXT,NumberOnSchoolRole TEXT,FreeSchoolMealEligibility TEXT,UIFSMEligibility TEXT,KS1PupilPremium TEXT,KS2PupilPremium TEXT,KS2Paid TEXT,NominalStaffHourlyRate TEXT,NominalAgencyHourlyRate TEXT,ShowInUptake TEXT,ContractStaffHours TEXT,FurnitureHours TEXT,CalendarTemplateGuid TEXT,NurseryFree TEXT,NurseryPaid TEXT,NurseryTotal TEXT,SecondaryFree TEXT,SecondaryPaid TEXT,SecondaryTotal TEXT,AddDeliveriesToStock TEXT,Rec_Status INT') WHERE TableName = 'Ref_UptakeLocationDetails';
ALTER TABLE Ref_Manufacturer ADD COLUMN MinimumOrderValue TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN MinDaysToDeliver TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN OrderByTime TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN OrderOption TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN AllowEmergencyOrders TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN EmergencyOrderCutoffTime TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN OrdersNeedApproval TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN MaximumItemLimitSoft TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN MaximumItemLimitHard TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN MaximumOrderLimitSoft TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN MaximumOrderLimitHard TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN DeliveryNoteIdFormat TEXT;
ALTER TABLE Ref_Manufacturer ADD COLUMN ManufacturerStatusId INT;
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',MinimumOrderValue TEXT,MinDaysToDeliver TEXT,OrderByTime TEXT,OrderOption TEXT,AllowEmergencyOrders TEXT,EmergencyOrderCutoffTime TEXT,OrdersNeedApproval TEXT,MaximumItemLimitSoft TEXT,MaximumItemLimitHard TEXT,MaximumOrderLimitSoft TEXT,MaximumOrderLimitHard TEXT,DeliveryNoteIdFormat TEXT,ManufacturerStatusId INT,Rec_Status INT') WHERE TableName = 'Ref_Manufacturer';
INSERT INTO Ref_Manufacturer VALUES ('sup-fresh', 'sup-fresh', 'Fresh Foods', 5, -1, '50', '0', '', '0', 'false', '', 'false', '50', '500', '0', '0', '', 0);
INSERT INTO SyncTables VALUES ('151', 'Orders', 'Rec_Id TEXT NOT NULL,OrderGuid TEXT,OrderID TEXT,LocationGuid TEXT,SupplierGuid TEXT,UserGuid TEXT,Status TEXT,CreatedDate TEXT,ModifiedDate TEXT,ModifiedOn TEXT,SubmittedDate TEXT,DeliveredDate TEXT,ForWCDate TEXT,LookupDeliveryStatus TEXT,Note TEXT,OrderItemCount TEXT,TestIntegration TEXT,IntegrationMethod TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,OrderGuid,OrderID,LocationGuid,SupplierGuid,UserGuid,Status,CreatedDate,ModifiedDate,ModifiedOn,SubmittedDate,ForWCDate,Note,OrderItemCount,Rec_Status', '1', 'true', '151');
CREATE TABLE Orders (Rec_Id TEXT NOT NULL, OrderGuid TEXT, OrderID TEXT, LocationGuid TEXT, SupplierGuid TEXT, UserGuid TEXT, Status TEXT, CreatedDate TEXT, ModifiedDate TEXT, ModifiedOn TEXT, SubmittedDate TEXT, DeliveredDate TEXT, ForWCDate TEXT, LookupDeliveryStatus TEXT, Note TEXT, OrderItemCount TEXT, TestIntegration TEXT, IntegrationMethod TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Orders VALUES ('ord-1', 'ord-1', 'NS1-0001', '22222222-2222-2222-2222-222222222222', 'sup-fresh', '66666666-6666-6666-6666-666666666666', '10', '2026-12-14T09:00:00.000+0000', '2026-12-14T09:00:00.000+0000', NULL, '2026-12-14T09:30:00.000+0000', NULL, '2026-12-14T00:00:00.000+0000', '0', 'Weekly dairy', '1', 'false', '1', NULL, -1);
INSERT INTO SyncTables VALUES ('152', 'OrderItems', 'Rec_Id TEXT NOT NULL,OrderGuid TEXT,OrderID TEXT,LocationGuid TEXT,StockGuid TEXT,Quantity TEXT,UnitPrice TEXT,Note TEXT,Delivered TEXT,Discount TEXT,Status TEXT,CreatedDate TEXT,ModifiedDate TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,OrderGuid,OrderID,LocationGuid,StockGuid,Quantity,UnitPrice,Note,Status,CreatedDate,ModifiedDate,ModifiedOn,Rec_Status', '1', 'true', '152');
CREATE TABLE OrderItems (Rec_Id TEXT NOT NULL, OrderGuid TEXT, OrderID TEXT, LocationGuid TEXT, StockGuid TEXT, Quantity TEXT, UnitPrice TEXT, Note TEXT, Delivered TEXT, Discount TEXT, Status TEXT, CreatedDate TEXT, ModifiedDate TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO OrderItems VALUES ('oi-1', 'ord-1', 'NS1-0001', '22222222-2222-2222-2222-222222222222', 'st-butter', '12', '2.00', '', NULL, NULL, '10', NULL, NULL, NULL, NULL, -1);
-- A delivery received against an order (CyKitDeliveryDetails: note and lines; CySignoff: its sign-off) goes back with sync.
INSERT INTO SyncTables VALUES ('153', 'OrderDeliveryHeader', 'Rec_Id TEXT NOT NULL,OrderDeliveryGuid TEXT,OrderGuid TEXT,StatusId TEXT,DeliveryNoteReference TEXT,PurchaseOrderDate TEXT,PurchaseOrderReference TEXT,SenderCodeForUnit TEXT,DeliverySlotStart TEXT,DeliverySlotEnd TEXT,DeliveryDate TEXT,Signature TEXT,SignatureName TEXT,SignoffDate TEXT,SignoffNote TEXT,Signature2 TEXT,SignatureName2 TEXT,SignoffDate2 TEXT,SignoffNote2 TEXT,SignOffByGuid TEXT,CreatedOn TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StatusId,DeliveryNoteReference,DeliverySlotEnd,DeliveryDate,Signature,SignatureName,SignoffDate,SignoffNote,Signature2,SignatureName2,SignoffDate2,SignoffNote2,SignOffByGuid,ModifiedOn,Rec_Status', '1', 'true', '153');
CREATE TABLE OrderDeliveryHeader (Rec_Id TEXT NOT NULL, OrderDeliveryGuid TEXT, OrderGuid TEXT, StatusId TEXT, DeliveryNoteReference TEXT, PurchaseOrderDate TEXT, PurchaseOrderReference TEXT, SenderCodeForUnit TEXT, DeliverySlotStart TEXT, DeliverySlotEnd TEXT, DeliveryDate TEXT, Signature TEXT, SignatureName TEXT, SignoffDate TEXT, SignoffNote TEXT, Signature2 TEXT, SignatureName2 TEXT, SignoffDate2 TEXT, SignoffNote2 TEXT, SignOffByGuid TEXT, CreatedOn TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('154', 'OrderDeliveryDetails', 'Rec_Id TEXT NOT NULL,OrderDeliveryDetailGuid TEXT,OrderDeliveryGuid TEXT,StockGuid TEXT,QtyToBeDelivered TEXT,UnitPriceExVat TEXT,ReasonForChangeNote TEXT,LineAction TEXT,CreatedOn TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,QtyToBeDelivered,ReasonForChangeNote,LineAction,ModifiedOn,Rec_Status', '1', 'true', '154');
CREATE TABLE OrderDeliveryDetails (Rec_Id TEXT NOT NULL, OrderDeliveryDetailGuid TEXT, OrderDeliveryGuid TEXT, StockGuid TEXT, QtyToBeDelivered TEXT, UnitPriceExVat TEXT, ReasonForChangeNote TEXT, LineAction TEXT, CreatedOn TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
-- A supplier's favourite order lines (CyKitOrderDetails saves them, the favourites list renames and deletes them).
INSERT INTO SyncTables VALUES ('169', 'OrderFavourites', 'Rec_Id TEXT NOT NULL,FavouriteGuid TEXT,Name TEXT,SupplierGuid TEXT,LocationGuid TEXT,StockGuid TEXT,Qty TEXT,CreatedDate TEXT,CreatedByGuid TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,Name,Rec_Status', '1', 'true', '169');
CREATE TABLE OrderFavourites (Rec_Id TEXT NOT NULL, FavouriteGuid TEXT, Name TEXT, SupplierGuid TEXT, LocationGuid TEXT, StockGuid TEXT, Qty TEXT, CreatedDate TEXT, CreatedByGuid TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
-- The site's stock lines (CyKitOrderDetails lists them; a supplier offers new orders only with one): Fresh Foods' butter and milk.
INSERT INTO SyncTables VALUES ('155', 'StockTemplateMain', 'Rec_Id TEXT NOT NULL,StockGuid TEXT,Name TEXT,Code TEXT,QuantityPerUnit TEXT,UnitsPerPack TEXT,PortionsPerPack TEXT,UnitPrice TEXT,SupplierGuid TEXT,CategoryGuid TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '155');
CREATE TABLE StockTemplateMain (Rec_Id TEXT NOT NULL, StockGuid TEXT, Name TEXT, Code TEXT, QuantityPerUnit TEXT, UnitsPerPack TEXT, PortionsPerPack TEXT, UnitPrice TEXT, SupplierGuid TEXT, CategoryGuid TEXT, Rec_Status INT);
INSERT INTO StockTemplateMain VALUES ('st-butter', 'st-butter', 'Butter', 'B1', '250g', '1', '1', '2.00', 'sup-fresh', 'cat-dairy', -1);
INSERT INTO StockTemplateMain VALUES ('st-milk', 'st-milk', 'Milk', 'M1', '1l', '1', '1', '1.00', 'sup-fresh', 'cat-dairy', -1);
INSERT INTO SyncTables VALUES ('156', 'LocationStock', 'Rec_Id TEXT NOT NULL,StockGuid TEXT,LocationGuid TEXT,SupplierGuid TEXT,CategoryGuid TEXT,UnitPrice TEXT,UnitsInStock TEXT,UnitsOnOrder TEXT,ReorderLevel TEXT,UnitsOnOpenOrder TEXT,CurrentOrderGuid TEXT,Discontinued INT,Note TEXT,PricedIn TEXT,StatusId INT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StockGuid,LocationGuid,UnitsInStock,ReorderLevel,StatusId,Rec_Status', '1', 'true', '156');
CREATE TABLE LocationStock (Rec_Id TEXT NOT NULL, StockGuid TEXT, LocationGuid TEXT, SupplierGuid TEXT, CategoryGuid TEXT, UnitPrice TEXT, UnitsInStock TEXT, UnitsOnOrder TEXT, ReorderLevel TEXT, UnitsOnOpenOrder TEXT, CurrentOrderGuid TEXT, Discontinued INT, Note TEXT, PricedIn TEXT, StatusId INT, DataDirty TEXT, Rec_Status INT);
INSERT INTO LocationStock VALUES ('ls-butter', 'st-butter', '22222222-2222-2222-2222-222222222222', 'sup-fresh', 'cat-dairy', '2.00', '5', '0', '2', '0', '', 0, '', '1', 1, NULL, -1);
INSERT INTO LocationStock VALUES ('ls-milk', 'st-milk', '22222222-2222-2222-2222-222222222222', 'sup-fresh', 'cat-dairy', '1.00', '8', '0', '3', '0', '', 0, '', '1', 1, NULL, -1);
INSERT INTO SyncTables VALUES ('157', 'Ref_StockCategory', 'Rec_Id TEXT NOT NULL,CategoryGuid TEXT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '157');
CREATE TABLE Ref_StockCategory (Rec_Id TEXT NOT NULL, CategoryGuid TEXT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_StockCategory VALUES ('cat-dairy', 'cat-dairy', 'Dairy', -1);
INSERT INTO SyncTables VALUES ('158', 'Lnk_StockPhotos', 'Rec_Id TEXT NOT NULL,StockGuid TEXT,Photo TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '158');
CREATE TABLE Lnk_StockPhotos (Rec_Id TEXT NOT NULL, StockGuid TEXT, Photo TEXT, Rec_Status INT);
INSERT INTO Lnk_StockPhotos VALUES ('sp-butter', 'st-butter', 'butter-photo.png', -1);

-- --- chat (settings; AppParameters is made by the cc block) ---
-- The chat service starts after login and the dashboard shows the Chat tile (GlobalDataStore.chatOptions).
INSERT INTO AppParameters VALUES ('ap-chat', 'ChatOptions', '1', -1);

-- --- kit tasks ---
-- Kitchen forms, events and transport forms (tiles 103, 115 and 120 open their folders): a forms folder
-- (KitFolders TypeId 2) of North School's kitchen with a daily form, an event with its priced items
-- (KitQuestionnaireFlavours) and the event item questions (Ref_EventQuestions), and a transport form.
-- Answers (KitResults) and sets (Lnk_KitActivityStatus) go back with sync.
INSERT INTO AppsForModule VALUES ('p103', 103, 21, 'Forms', '', 'true', 21, -1);
INSERT INTO AppsForModule VALUES ('p115', 115, 21, 'Events', '', 'true', 22, -1);
INSERT INTO AppsForModule VALUES ('p120', 120, 21, 'Transport', '', 'true', 23, -1);
INSERT INTO KitFolders VALUES ('f-kitchen', 'f-kitchen', 'Kitchen checks', '', '', 2, -1);
INSERT INTO SyncTables VALUES ('861', 'Ref_KitFrequency', 'Rec_Id TEXT NOT NULL,KitFreqId TEXT,Description TEXT,Unit TEXT,FreqVariance TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '861');
CREATE TABLE Ref_KitFrequency (Rec_Id TEXT NOT NULL, KitFreqId TEXT, Description TEXT, Unit TEXT, FreqVariance TEXT, Rec_Status INT);
INSERT INTO Ref_KitFrequency VALUES ('kf1', '1', 'Daily', 'd', '0', -1);
INSERT INTO SyncTables VALUES ('862', 'KitQuestionnaires', 'Rec_Id TEXT NOT NULL,QuestionnaireGuid TEXT,FolderGuid TEXT,ShortDescription TEXT,LongDescription TEXT,SignoffOption TEXT,FlavourSignoffOption TEXT,Icon TEXT,TypeId INT,KitFreqId TEXT,StyleId TEXT,NoOfWeeksKeptOnPDA TEXT,confidential TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '862');
CREATE TABLE KitQuestionnaires (Rec_Id TEXT NOT NULL, QuestionnaireGuid TEXT, FolderGuid TEXT, ShortDescription TEXT, LongDescription TEXT, SignoffOption TEXT, FlavourSignoffOption TEXT, Icon TEXT, TypeId INT, KitFreqId TEXT, StyleId TEXT, NoOfWeeksKeptOnPDA TEXT, confidential TEXT, Rec_Status INT);
INSERT INTO KitQuestionnaires VALUES ('kq-open', 'kq-open', 'f-kitchen', 'Opening checks', 'Opening checks', '0', '0', '', 1, '1', '0', '2', 'false', -1);
INSERT INTO KitQuestionnaires VALUES ('kq-event', 'kq-event', 'f-kitchen', 'Function', 'Function catering', '0', '0', '', 115, '1', '0', '2', 'false', -1);
INSERT INTO KitQuestionnaires VALUES ('kq-van', 'kq-van', 'f-kitchen', 'Van run', 'Meals transport', '0', '0', '', 120, '1', '0', '2', 'false', -1);
INSERT INTO SyncTables VALUES ('863', 'KitQuestionGroups', 'Rec_Id TEXT NOT NULL,GroupGuid TEXT,QuestionnaireGuid TEXT,ShortDescription TEXT,ZOrder INT,ValidationTypeId TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '863');
CREATE TABLE KitQuestionGroups (Rec_Id TEXT NOT NULL, GroupGuid TEXT, QuestionnaireGuid TEXT, ShortDescription TEXT, ZOrder INT, ValidationTypeId TEXT, Rec_Status INT);
INSERT INTO KitQuestionGroups VALUES ('kg-fridge', 'kg-fridge', 'kq-open', 'Fridges', 1, '2', -1);
INSERT INTO KitQuestionGroups VALUES ('kg-booking', 'kg-booking', 'kq-event', 'Booking', 1, '2', -1);
INSERT INTO SyncTables VALUES ('864', 'KitQuestions', 'Rec_Id TEXT NOT NULL,QuestionGuid TEXT,QuestionnaireGuid TEXT,GroupGuid TEXT,LongQuestion TEXT,AutoAction TEXT,QuestionTypeId TEXT,Attributes TEXT,Weighting TEXT,Criticality TEXT,SpareInt1 TEXT,SpareString2 TEXT,Note TEXT,ZOrder INT,MinVal TEXT,MaxVal TEXT,YesPhrase TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '864');
CREATE TABLE KitQuestions (Rec_Id TEXT NOT NULL, QuestionGuid TEXT, QuestionnaireGuid TEXT, GroupGuid TEXT, LongQuestion TEXT, AutoAction TEXT, QuestionTypeId TEXT, Attributes TEXT, Weighting TEXT, Criticality TEXT, SpareInt1 TEXT, SpareString2 TEXT, Note TEXT, ZOrder INT, MinVal TEXT, MaxVal TEXT, YesPhrase TEXT, Rec_Status INT);
INSERT INTO KitQuestions VALUES ('kqq-temp', 'kqq-temp', 'kq-open', 'kg-fridge', 'Fridge below 5C?', 'false', '4', '', '1', '1', '0', '', '', 1, '', '', '', -1);
INSERT INTO KitQuestions VALUES ('kqq-seal', 'kqq-seal', 'kq-open', 'kg-fridge', 'Note on the seals', 'false', '1', '', '1', '1', '0', '', '', 2, '', '', '', -1);
INSERT INTO KitQuestions VALUES ('kqq-room', 'kqq-room', 'kq-event', 'kg-booking', 'Room set up?', 'false', '4', '', '1', '1', '0', '', '', 1, '', '', '', -1);
INSERT INTO SyncTables VALUES ('865', 'KitQuestionnaireFlavours', 'Rec_Id TEXT NOT NULL,FlavourGuid TEXT,QuestionnaireGuid TEXT,Description TEXT,CostPrice TEXT,SalePrice TEXT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '865');
CREATE TABLE KitQuestionnaireFlavours (Rec_Id TEXT NOT NULL, FlavourGuid TEXT, QuestionnaireGuid TEXT, Description TEXT, CostPrice TEXT, SalePrice TEXT, ZOrder INT, Rec_Status INT);
INSERT INTO KitQuestionnaireFlavours VALUES ('kfl-platter', 'kfl-platter', 'kq-event', 'Sandwich platter', '5.00', '12.50', 1, -1);
INSERT INTO KitQuestionnaireFlavours VALUES ('kfl-hotbox', 'kfl-hotbox', 'kq-van', 'Hot box', '3.00', '8.00', 1, -1);
INSERT INTO SyncTables VALUES ('866', 'Ref_EventQuestions', 'Rec_Id TEXT NOT NULL,QuestionGuid TEXT,QuestionnaireGuid TEXT,QuestionTypeId TEXT,LongQuestion TEXT,MinVal TEXT,MaxVal TEXT,Attributes TEXT,Weighting TEXT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '866');
CREATE TABLE Ref_EventQuestions (Rec_Id TEXT NOT NULL, QuestionGuid TEXT, QuestionnaireGuid TEXT, QuestionTypeId TEXT, LongQuestion TEXT, MinVal TEXT, MaxVal TEXT, Attributes TEXT, Weighting TEXT, ZOrder INT, Rec_Status INT);
INSERT INTO Ref_EventQuestions VALUES ('keq-served', 'keq-served', '00000000-0000-0000-0000-000000000000', '4', 'Served', '', '', '', '0', 1, -1);
INSERT INTO SyncTables VALUES ('867', 'Lnk_KitActivityStatus', 'Rec_Id TEXT NOT NULL,SetGuid TEXT,LocationGuid TEXT,QuestionnaireGuid TEXT,FlavourGuid TEXT,ActivityStatusId TEXT,AssignedDateTime TEXT,StoreOnPdaUntilDateTime TEXT,UserGuid TEXT,DurationStartDate TEXT,DurationEndDate TEXT,UserFullName TEXT,HideClosedOnPDA TEXT,Heading TEXT,TotalValue TEXT,TotalWeight TEXT,SignoffDate TEXT,SignOffByGuid TEXT,ClosedByGuid TEXT,AreaGuid TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,SetGuid,LocationGuid,QuestionnaireGuid,FlavourGuid,ActivityStatusId,AssignedDateTime,StoreOnPdaUntilDateTime,UserGuid,DurationStartDate,DurationEndDate,UserFullName,HideClosedOnPDA,Heading,TotalValue,TotalWeight,SignoffDate,AreaGuid,ModifiedOn,Rec_Status', '1', 'true', '867');
CREATE TABLE Lnk_KitActivityStatus (Rec_Id TEXT NOT NULL, SetGuid TEXT, LocationGuid TEXT, QuestionnaireGuid TEXT, FlavourGuid TEXT, ActivityStatusId TEXT, AssignedDateTime TEXT, StoreOnPdaUntilDateTime TEXT, UserGuid TEXT, DurationStartDate TEXT, DurationEndDate TEXT, UserFullName TEXT, HideClosedOnPDA TEXT, Heading TEXT, TotalValue TEXT, TotalWeight TEXT, SignoffDate TEXT, SignOffByGuid TEXT, ClosedByGuid TEXT, AreaGuid TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Lnk_KitActivityStatus (Rec_Id, SetGuid, LocationGuid, QuestionnaireGuid, ActivityStatusId, AssignedDateTime, Heading, Rec_Status) VALUES ('ks-van1', 'ks-van1', '22222222-2222-2222-2222-222222222222', 'kq-van', '2', '2026-12-16T09:00:00+0000', 'Run 1', -1);
INSERT INTO SyncTables VALUES ('868', 'KitResults', 'Rec_Id TEXT NOT NULL,SetGuid TEXT,QuestionnaireGuid TEXT,LocationGuid TEXT,QuestionnaireDesc TEXT,QuestionGroupGuid TEXT,QuestionGroupDesc TEXT,QuestionGuid TEXT,QuestionDesc TEXT,UserGuid TEXT,ItemData TEXT,CreatedDateTime TEXT,ModifiedDateTime TEXT,AssignedDateTime TEXT,CalculateScore TEXT,ImagePresent TEXT,Notes TEXT,ModifiedOn TEXT,QuestionTypeId TEXT,QuestionNote TEXT,QuestionZOrder TEXT,QuestionGroupZOrder TEXT,SpareBinary1 TEXT,Doc TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,SetGuid,QuestionnaireGuid,LocationGuid,QuestionnaireDesc,QuestionGroupGuid,QuestionGroupDesc,QuestionGuid,QuestionDesc,UserGuid,ItemData,CreatedDateTime,ModifiedDateTime,AssignedDateTime,CalculateScore,ImagePresent,Notes,ModifiedOn,QuestionTypeId,QuestionNote,QuestionZOrder,QuestionGroupZOrder,Rec_Status', '1', 'true', '868');
CREATE TABLE KitResults (Rec_Id TEXT NOT NULL, SetGuid TEXT, QuestionnaireGuid TEXT, LocationGuid TEXT, QuestionnaireDesc TEXT, QuestionGroupGuid TEXT, QuestionGroupDesc TEXT, QuestionGuid TEXT, QuestionDesc TEXT, UserGuid TEXT, ItemData TEXT, CreatedDateTime TEXT, ModifiedDateTime TEXT, AssignedDateTime TEXT, CalculateScore TEXT, ImagePresent TEXT, Notes TEXT, ModifiedOn TEXT, QuestionTypeId TEXT, QuestionNote TEXT, QuestionZOrder TEXT, QuestionGroupZOrder TEXT, SpareBinary1 TEXT, Doc TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionGroupGuid, QuestionGuid, ItemData, Rec_Status) VALUES ('kr-van1', 'ks-van1', 'kq-van', '22222222-2222-2222-2222-222222222222', 'kfl-hotbox', 'keq-served', '', -1);
-- A set's sign-off (CySignoff) keeps its note, name and signature and the second signer's; the opening checks ask for one.
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN SignoffNote TEXT;
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN SignatureName TEXT;
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN Signature TEXT;
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN SignoffNote2 TEXT;
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN SignatureName2 TEXT;
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN Signature2 TEXT;
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN SignoffDate2 TEXT;
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',SignoffNote TEXT,SignatureName TEXT,Signature TEXT,SignoffNote2 TEXT,SignatureName2 TEXT,Signature2 TEXT,SignoffDate2 TEXT,Rec_Status INT'), UploadColumns = REPLACE(UploadColumns, ',Rec_Status', ',SignOffByGuid,ClosedByGuid,SignoffNote,SignatureName,Signature,SignoffNote2,SignatureName2,Signature2,SignoffDate2,Rec_Status') WHERE TableName = 'Lnk_KitActivityStatus';
UPDATE KitQuestionnaires SET SignoffOption = '1' WHERE QuestionnaireGuid = 'kq-open';

-- --- kit temperatures ---
-- Temperature checks (tile 180): the checks a menu item's readings are taken against (TemperatureTemplates, with
-- their limits), the checks ticked for an item (Lnk_MenuItemTemperatureTemplates) and the readings
-- (FoodTemperatureReadings). The ticks and the readings go back with sync.
INSERT INTO SyncTables VALUES ('870', 'TemperatureTemplates', 'Rec_Id TEXT NOT NULL,TemperatureTemplateGuid TEXT,Name TEXT,LowerLimit TEXT,UpperLimit TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '870');
CREATE TABLE TemperatureTemplates (Rec_Id TEXT NOT NULL, TemperatureTemplateGuid TEXT, Name TEXT, LowerLimit TEXT, UpperLimit TEXT, Rec_Status INT);
INSERT INTO TemperatureTemplates VALUES ('tt-cooked', 'tt-cooked', 'Cooked', '75', NULL, -1);
INSERT INTO TemperatureTemplates VALUES ('tt-chilled', 'tt-chilled', 'Chilled', NULL, '8', -1);
INSERT INTO SyncTables VALUES ('871', 'Lnk_MenuItemTemperatureTemplates', 'Rec_Id TEXT NOT NULL,MenuItemGuid TEXT,TemperatureTemplateGuid TEXT,ZOrder INT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,MenuItemGuid,TemperatureTemplateGuid,ZOrder,ModifiedOn,Rec_Status', '1', 'true', '871');
CREATE TABLE Lnk_MenuItemTemperatureTemplates (Rec_Id TEXT NOT NULL, MenuItemGuid TEXT, TemperatureTemplateGuid TEXT, ZOrder INT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('872', 'FoodTemperatureReadings', 'Rec_Id TEXT NOT NULL,TemperatureReadingGuid TEXT,LocationGuid TEXT,ReadingDateTime TEXT,MenuItemGuid TEXT,ItemType INT,Description TEXT,UserGuid TEXT,SessionId TEXT,Reading TEXT,DeviceId TEXT,EntryMode INT,TemperatureTemplateGuid TEXT,CreatedDateTime TEXT,ModifiedDateTime TEXT,LowerLimit TEXT,UpperLimit TEXT,Passed TEXT,Note TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,TemperatureReadingGuid,LocationGuid,ReadingDateTime,MenuItemGuid,ItemType,Description,UserGuid,SessionId,Reading,DeviceId,EntryMode,TemperatureTemplateGuid,CreatedDateTime,ModifiedDateTime,LowerLimit,UpperLimit,Passed,Note,ModifiedOn,Rec_Status', '1', 'true', '872');
CREATE TABLE FoodTemperatureReadings (Rec_Id TEXT NOT NULL, TemperatureReadingGuid TEXT, LocationGuid TEXT, ReadingDateTime TEXT, MenuItemGuid TEXT, ItemType INT, Description TEXT, UserGuid TEXT, SessionId TEXT, Reading TEXT, DeviceId TEXT, EntryMode INT, TemperatureTemplateGuid TEXT, CreatedDateTime TEXT, ModifiedDateTime TEXT, LowerLimit TEXT, UpperLimit TEXT, Passed TEXT, Note TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);

-- --- kit report ---
-- The kitchen's report summary (tile 801) and its graph: a figure (KPIReportsColumnsSelected, TypeReportId 1)
-- and its values at North School for the seven weeks back from today (CubeWeekly). Each StartDate is the start
-- of a week as the app reckons it (DateUtils.getWeekStartOf with weekStartDay 0: the Saturday before the day),
-- counted from the day on the tablet's clock (nowiso()), so the rows follow the real date.
INSERT INTO AppsForModule VALUES ('p801', 801, 21, 'Reports', '', 'true', 15, -1);
INSERT INTO SyncTables VALUES ('801', 'KPIReportsColumnsSelected', 'Rec_Id TEXT NOT NULL,ItemId INT,Description TEXT,CustomDescription TEXT,TypeReportId INT,zOrder INT,Datatype TEXT,GraphicTypeId TEXT,GraphicColor TEXT,Green_Range TEXT,Ambar_Range TEXT,Black_Range TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '801');
CREATE TABLE KPIReportsColumnsSelected (Rec_Id TEXT NOT NULL, ItemId INT, Description TEXT, CustomDescription TEXT, TypeReportId INT, zOrder INT, Datatype TEXT, GraphicTypeId TEXT, GraphicColor TEXT, Green_Range TEXT, Ambar_Range TEXT, Black_Range TEXT, Rec_Status INT);
INSERT INTO KPIReportsColumnsSelected VALUES ('kpi-meals', 1, 'Meals served', '', 1, 1, 'N', '1', '#FF8000', '', '', '', -1);
INSERT INTO SyncTables VALUES ('802', 'CubeWeekly', 'Rec_Id TEXT NOT NULL,ItemId INT,LocationGuid TEXT,StartDate TEXT,Value TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '802');
CREATE TABLE CubeWeekly (Rec_Id TEXT NOT NULL, ItemId INT, LocationGuid TEXT, StartDate TEXT, Value TEXT, Rec_Status INT);
INSERT INTO CubeWeekly VALUES ('cw-meals-0', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'weekday 6', '-7 days') || 'T00:00:00.000+0000', '412', -1);
INSERT INTO CubeWeekly VALUES ('cw-meals-1', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'weekday 6', '-14 days') || 'T00:00:00.000+0000', '380', -1);
INSERT INTO CubeWeekly VALUES ('cw-meals-2', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'weekday 6', '-21 days') || 'T00:00:00.000+0000', '455', -1);
INSERT INTO CubeWeekly VALUES ('cw-meals-3', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'weekday 6', '-28 days') || 'T00:00:00.000+0000', '398', -1);
INSERT INTO CubeWeekly VALUES ('cw-meals-4', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'weekday 6', '-35 days') || 'T00:00:00.000+0000', '430', -1);
INSERT INTO CubeWeekly VALUES ('cw-meals-5', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'weekday 6', '-42 days') || 'T00:00:00.000+0000', '365', -1);
INSERT INTO CubeWeekly VALUES ('cw-meals-6', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'weekday 6', '-49 days') || 'T00:00:00.000+0000', '420', -1);
-- The same figure by month (the summary's monthly view): the first of this month and the six before it.
INSERT INTO SyncTables VALUES ('803', 'CubeMonthly', 'Rec_Id TEXT NOT NULL,ItemId INT,LocationGuid TEXT,StartDate TEXT,Value TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '803');
CREATE TABLE CubeMonthly (Rec_Id TEXT NOT NULL, ItemId INT, LocationGuid TEXT, StartDate TEXT, Value TEXT, Rec_Status INT);
INSERT INTO CubeMonthly VALUES ('cm-meals-0', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'start of month', '-0 months') || 'T00:00:00.000+0000', '405', -1);
INSERT INTO CubeMonthly VALUES ('cm-meals-1', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'start of month', '-1 months') || 'T00:00:00.000+0000', '398', -1);
INSERT INTO CubeMonthly VALUES ('cm-meals-2', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'start of month', '-2 months') || 'T00:00:00.000+0000', '431', -1);
INSERT INTO CubeMonthly VALUES ('cm-meals-3', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'start of month', '-3 months') || 'T00:00:00.000+0000', '376', -1);
INSERT INTO CubeMonthly VALUES ('cm-meals-4', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'start of month', '-4 months') || 'T00:00:00.000+0000', '440', -1);
INSERT INTO CubeMonthly VALUES ('cm-meals-5', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'start of month', '-5 months') || 'T00:00:00.000+0000', '412', -1);
INSERT INTO CubeMonthly VALUES ('cm-meals-6', 1, '22222222-2222-2222-2222-222222222222', date(substr(nowiso(), 1, 10), 'start of month', '-6 months') || 'T00:00:00.000+0000', '389', -1);

-- --- common (location details: uptake, kitchen type, questions) ---
-- The uptake fields of North School (CyLocationDetails, after the kit block extends Ref_UptakeLocationDetails),
-- its kitchen type, and the site questions with North School's answer; edited uptake data and answers go back with sync.
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN LunchStartTime TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN AMBreakTime TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN PMBreakTime TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN AgesRange TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN PupilPremiunEligibility TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN TotalKS1 TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN TotalKS2 TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN CateringStaff TEXT;
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN DataDirty TEXT;
UPDATE Ref_UptakeLocationDetails SET LunchStartTime = '12:00', AMBreakTime = '10:30', PMBreakTime = '14:15', AgesRange = '4-11', CateringStaff = '4' WHERE LocationGuid = '22222222-2222-2222-2222-222222222222';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',LunchStartTime TEXT,AMBreakTime TEXT,PMBreakTime TEXT,AgesRange TEXT,PupilPremiunEligibility TEXT,TotalKS1 TEXT,TotalKS2 TEXT,CateringStaff TEXT,DataDirty TEXT,Rec_Status INT'), UploadColumns = 'Rec_Id,AgesRange,LunchStartTime,AMBreakTime,PMBreakTime,ContractStaffHours,CateringStaff,UIFSMEligibility,PupilPremiunEligibility,KS1PupilPremium,TotalKS1,KS2PupilPremium,KS2Paid,TotalKS2,NumberOnSchoolRole,FreeSchoolMealEligibility,Rec_Status', Upload = 'true' WHERE TableName = 'Ref_UptakeLocationDetails';
INSERT INTO SyncTables VALUES ('506', 'Ref_KitchenType', 'Rec_Id TEXT NOT NULL,KitchenTypeGuid TEXT,Description TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '506');
CREATE TABLE Ref_KitchenType (Rec_Id TEXT NOT NULL, KitchenTypeGuid TEXT, Description TEXT, Rec_Status INT);
INSERT INTO Ref_KitchenType VALUES ('kt-prod', 'kt-prod', 'Production kitchen', -1);
INSERT INTO SyncTables VALUES ('507', 'LocationQuestions', 'Rec_Id TEXT NOT NULL,QuestionGuid TEXT,ShortQuestion TEXT,LongQuestion TEXT,QuestionTypeId INT,Attributes TEXT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '507');
CREATE TABLE LocationQuestions (Rec_Id TEXT NOT NULL, QuestionGuid TEXT, ShortQuestion TEXT, LongQuestion TEXT, QuestionTypeId INT, Attributes TEXT, ZOrder INT, Rec_Status INT);
INSERT INTO LocationQuestions VALUES ('lq-allergens', 'lq-allergens', 'Allergens', 'Allergen chart on display?', 4, '', 1, -1);
INSERT INTO LocationQuestions VALUES ('lq-servery', 'lq-servery', 'Servery', 'Servery type', 3, 'Hot counter*1;Cold counter*2', 2, -1);
INSERT INTO SyncTables VALUES ('508', 'LocationQuestionData', 'Rec_Id TEXT NOT NULL,LocationGuid TEXT,QuestionGuid TEXT,ItemData TEXT,ImagePresent TEXT,Note TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,ItemData,ImagePresent,Note,ModifiedOn,Rec_Status', '1', 'true', '508');
CREATE TABLE LocationQuestionData (Rec_Id TEXT NOT NULL, LocationGuid TEXT, QuestionGuid TEXT, ItemData TEXT, ImagePresent TEXT, Note TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO LocationQuestionData VALUES ('lqd-ns-allergens', '22222222-2222-2222-2222-222222222222', 'lq-allergens', '1', 'false', '', NULL, NULL, -1);
-- A kitchen form's sign-off asks for both signatures when its SignaturesCompulsory is 'true' (CySignoff); the seeded forms don't.
ALTER TABLE KitQuestionnaires ADD COLUMN SignaturesCompulsory TEXT;
UPDATE KitQuestionnaires SET SignaturesCompulsory = 'false';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',SignaturesCompulsory TEXT,Rec_Status INT') WHERE TableName = 'KitQuestionnaires';

-- --- kit stock, banking, recipes, uptake ---
-- The kitchen's further tiles: stock take (150), stock management (860), banking (203), recipes (152, shown with the
-- setting EnableRecipes) and uptake (106).
-- The stock take counts the site's stock above (its suppliers' NonFood flag, a count's sets Lnk_StockTake and lines
-- StockTakeHist); its menu opens the transfers, here one incoming from South School (StockTransfers/StockTransferItems).
-- Stock item info shows an item's allergens (Lnk_StockAllergens). Banking lists a taking (Lnk_BankingCash with its
-- BankingData); recipes list the menu items with their ingredients (MenuIngredients, sections, units, nutrition);
-- uptake asks the site type's categories (UptakeCategory, SiteTypeIVRQuestions) and keeps the figures (UptakeDailyData).
INSERT INTO AppsForModule VALUES ('p150', 150, 21, 'Stock take', '', 'true', 24, -1);
INSERT INTO AppsForModule VALUES ('p860', 860, 21, 'Stock', '', 'true', 25, -1);
INSERT INTO AppsForModule VALUES ('p203', 203, 21, 'Banking', '', 'true', 26, -1);
INSERT INTO AppsForModule VALUES ('p152', 152, 21, 'Recipes', '', 'true', 27, -1);
INSERT INTO AppsForModule VALUES ('p106', 106, 21, 'Uptake', '', 'true', 28, -1);
INSERT INTO AppParameters VALUES ('ap-kitrecipes', 'EnableRecipes', '1', -1);
ALTER TABLE Ref_Manufacturer ADD COLUMN NonFood TEXT;
UPDATE Ref_Manufacturer SET NonFood = 'false';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',NonFood TEXT,Rec_Status INT') WHERE TableName = 'Ref_Manufacturer';
ALTER TABLE StockTemplateMain ADD COLUMN Ingredients TEXT;
UPDATE StockTemplateMain SET Ingredients = 'Milk, salt' WHERE StockGuid = 'st-butter';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',Ingredients TEXT,Rec_Status INT') WHERE TableName = 'StockTemplateMain';
INSERT INTO SyncTables VALUES ('159', 'Lnk_StockTake', 'Rec_Id TEXT NOT NULL,SetGuid TEXT,LocationGuid TEXT,StatusId INT,AssignedDateTime TEXT,UserGuid TEXT,DurationStartDate TEXT,UserFullName TEXT,ModifiedOn TEXT,SignoffDate TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,SetGuid,LocationGuid,StatusId,AssignedDateTime,UserGuid,DurationStartDate,UserFullName,ModifiedOn,SignoffDate,Rec_Status', '1', 'true', '159');
CREATE TABLE Lnk_StockTake (Rec_Id TEXT NOT NULL, SetGuid TEXT, LocationGuid TEXT, StatusId INT, AssignedDateTime TEXT, UserGuid TEXT, DurationStartDate TEXT, UserFullName TEXT, ModifiedOn TEXT, SignoffDate TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('160', 'StockTakeHist', 'Rec_Id TEXT NOT NULL,SetGuid TEXT,StockGuid TEXT,LocationGuid TEXT,SupplierGuid TEXT,CategoryGuid TEXT,UnitPrice TEXT,UnitsInStock TEXT,UnitsOnOrder TEXT,ReorderLevel TEXT,UnitsOnOpenOrder TEXT,Discontinued TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,SetGuid,StockGuid,LocationGuid,SupplierGuid,CategoryGuid,UnitPrice,UnitsInStock,UnitsOnOrder,ReorderLevel,UnitsOnOpenOrder,Discontinued,ModifiedOn,Rec_Status', '1', 'true', '160');
CREATE TABLE StockTakeHist (Rec_Id TEXT NOT NULL, SetGuid TEXT, StockGuid TEXT, LocationGuid TEXT, SupplierGuid TEXT, CategoryGuid TEXT, UnitPrice TEXT, UnitsInStock TEXT, UnitsOnOrder TEXT, ReorderLevel TEXT, UnitsOnOpenOrder TEXT, Discontinued TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('161', 'StockTransfers', 'Rec_Id TEXT NOT NULL,StockTransferGuid TEXT,LocationOutGuid TEXT,LocationInGuid TEXT,DateTransfer TEXT,StatusId TEXT,UpdatedOn TEXT,LocationOutAddress TEXT,LocationInAddress TEXT,ConfirmedOn TEXT,Note TEXT,LocationOutID TEXT,LocationInID TEXT,RequestedUserGuid TEXT,RequestedUserName TEXT,AddedFrom TEXT,ItemCount TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StockTransferGuid,LocationOutGuid,LocationInGuid,DateTransfer,StatusId,UpdatedOn,LocationOutAddress,LocationInAddress,ConfirmedOn,Note,LocationOutID,LocationInID,RequestedUserGuid,RequestedUserName,AddedFrom,ItemCount,ModifiedOn,Rec_Status', '1', 'true', '161');
CREATE TABLE StockTransfers (Rec_Id TEXT NOT NULL, StockTransferGuid TEXT, LocationOutGuid TEXT, LocationInGuid TEXT, DateTransfer TEXT, StatusId TEXT, UpdatedOn TEXT, LocationOutAddress TEXT, LocationInAddress TEXT, ConfirmedOn TEXT, Note TEXT, LocationOutID TEXT, LocationInID TEXT, RequestedUserGuid TEXT, RequestedUserName TEXT, AddedFrom TEXT, ItemCount TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO StockTransfers (Rec_Id, StockTransferGuid, LocationOutGuid, LocationInGuid, DateTransfer, StatusId, UpdatedOn, LocationOutAddress, LocationInAddress, LocationOutID, LocationInID, ItemCount, Rec_Status) VALUES ('tr-1', 'tr-1', 'loc-south', '22222222-2222-2222-2222-222222222222', '2026-12-14T10:00:00.000+0000', '3', '2026-12-14T10:00:00.000+0000', '2 Low Road', '1 High Street', 'SS1', 'NS1', '1', -1);
INSERT INTO SyncTables VALUES ('162', 'StockTransferItems', 'Rec_Id TEXT NOT NULL,StockTransferItemGuid TEXT,StockTransferGuid TEXT,StockGuid TEXT,QuantityOut TEXT,QuantityIn TEXT,StatusId TEXT,Note TEXT,Price TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,StockTransferItemGuid,StockTransferGuid,StockGuid,QuantityOut,QuantityIn,StatusId,Note,Price,ModifiedOn,Rec_Status', '1', 'true', '162');
CREATE TABLE StockTransferItems (Rec_Id TEXT NOT NULL, StockTransferItemGuid TEXT, StockTransferGuid TEXT, StockGuid TEXT, QuantityOut TEXT, QuantityIn TEXT, StatusId TEXT, Note TEXT, Price TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO StockTransferItems (Rec_Id, StockTransferItemGuid, StockTransferGuid, StockGuid, QuantityOut, StatusId, Price, Rec_Status) VALUES ('tri-1', 'tri-1', 'tr-1', 'st-butter', '4', '0', '2.00', -1);
INSERT INTO SyncTables VALUES ('163', 'Lnk_StockAllergens', 'Rec_Id TEXT NOT NULL,StockGuid TEXT,AllergenId INT,MayContain TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '163');
CREATE TABLE Lnk_StockAllergens (Rec_Id TEXT NOT NULL, StockGuid TEXT, AllergenId INT, MayContain TEXT, Rec_Status INT);
INSERT INTO Ref_Allergens VALUES ('a7', 7, 'Milk', 'MLK', -1);
INSERT INTO Lnk_StockAllergens VALUES ('sal-butter', 'st-butter', 7, '0', -1);
INSERT INTO Lnk_StockAllergens VALUES ('sal-milk', 'st-milk', 7, '0', -1);
INSERT INTO SyncTables VALUES ('204', 'BankingData', 'Rec_Id TEXT NOT NULL,BankingDataGuid TEXT,BankingGuid TEXT,AssignedDate TEXT,BagNo TEXT,ReceiptNo TEXT,LeftInSafe TEXT,OtherCoins TEXT,FivePound TEXT,Cheques TEXT,Total TEXT,Note TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,BankingDataGuid,BankingGuid,AssignedDate,BagNo,ReceiptNo,LeftInSafe,OtherCoins,FivePound,Cheques,Total,Note,ModifiedOn,Rec_Status', '1', 'true', '204');
CREATE TABLE BankingData (Rec_Id TEXT NOT NULL, BankingDataGuid TEXT, BankingGuid TEXT, AssignedDate TEXT, BagNo TEXT, ReceiptNo TEXT, LeftInSafe TEXT, OtherCoins TEXT, FivePound TEXT, Cheques TEXT, Total TEXT, Note TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO BankingData (Rec_Id, BankingDataGuid, BankingGuid, AssignedDate, BagNo, ReceiptNo, OtherCoins, FivePound, Cheques, Total, Note, Rec_Status) VALUES ('bd-1', 'bd-1', 'bk-1', '2026-12-14T00:00:00.000+0000', '7', 'R7', '12.30', '40', '', '52.30', 'Monday lunch', -1);
INSERT INTO SyncTables VALUES ('205', 'Lnk_BankingCash', 'Rec_Id TEXT NOT NULL,BankingGuid TEXT,LocationGuid TEXT,TypeId TEXT,BankingStatusId TEXT,TotalCoins TEXT,TotalNotes TEXT,Cheques TEXT,Total TEXT,DurationStartDate TEXT,UserFullName TEXT,SignoffNote TEXT,SignatureName TEXT,SignOffByGuid TEXT,Signature TEXT,SignoffDate TEXT,SignatureName2 TEXT,Signature2 TEXT,SignoffDate2 TEXT,SignoffNote2 TEXT,ModifiedOn TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,BankingGuid,LocationGuid,TypeId,BankingStatusId,TotalCoins,TotalNotes,Cheques,Total,DurationStartDate,UserFullName,SignoffNote,SignatureName,SignOffByGuid,Signature,SignoffDate,SignatureName2,Signature2,SignoffDate2,SignoffNote2,ModifiedOn,Rec_Status', '1', 'true', '205');
CREATE TABLE Lnk_BankingCash (Rec_Id TEXT NOT NULL, BankingGuid TEXT, LocationGuid TEXT, TypeId TEXT, BankingStatusId TEXT, TotalCoins TEXT, TotalNotes TEXT, Cheques TEXT, Total TEXT, DurationStartDate TEXT, UserFullName TEXT, SignoffNote TEXT, SignatureName TEXT, SignOffByGuid TEXT, Signature TEXT, SignoffDate TEXT, SignatureName2 TEXT, Signature2 TEXT, SignoffDate2 TEXT, SignoffNote2 TEXT, ModifiedOn TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO Lnk_BankingCash (Rec_Id, BankingGuid, LocationGuid, TypeId, BankingStatusId, TotalCoins, TotalNotes, Total, DurationStartDate, UserFullName, Rec_Status) VALUES ('bk-1', 'bk-1', '22222222-2222-2222-2222-222222222222', '3', '2', '12.30', '40', '52.30', '2026-12-14T00:00:00.000+0000', 'Kim Lee', -1);
ALTER TABLE MenuItem ADD COLUMN MenuId TEXT;
ALTER TABLE MenuItem ADD COLUMN Portions TEXT;
ALTER TABLE MenuItem ADD COLUMN Method TEXT;
UPDATE MenuItem SET MenuId = 'R10', Portions = '4', Method = 'Bake 30 minutes' WHERE MenuItemGuid = 'MI1';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',MenuId TEXT,Portions TEXT,Method TEXT,Rec_Status INT') WHERE TableName = 'MenuItem';
ALTER TABLE Lnk_MenuItemAllergens ADD COLUMN MayContain TEXT;
UPDATE Lnk_MenuItemAllergens SET MayContain = '0';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',MayContain TEXT,Rec_Status INT') WHERE TableName = 'Lnk_MenuItemAllergens';
INSERT INTO SyncTables VALUES ('164', 'MenuIngredients', 'Rec_Id TEXT NOT NULL,MenuItemGuid TEXT,Name TEXT,Code TEXT,Amount TEXT,ZOrder INT,SectionId TEXT,UOM INT,StockGuid TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '164');
CREATE TABLE MenuIngredients (Rec_Id TEXT NOT NULL, MenuItemGuid TEXT, Name TEXT, Code TEXT, Amount TEXT, ZOrder INT, SectionId TEXT, UOM INT, StockGuid TEXT, Rec_Status INT);
INSERT INTO MenuIngredients VALUES ('ing-1', 'MI1', 'Milk', 'M1', '300', 1, '', 1, 'st-milk', -1);
INSERT INTO MenuIngredients VALUES ('ing-2', 'MI1', 'Butter', 'B1', '50', 2, '', 1, 'st-butter', -1);
INSERT INTO SyncTables VALUES ('165', 'MenuIngredientSections', 'Rec_Id TEXT NOT NULL,SectionId TEXT,MenuItemGuid TEXT,Name TEXT,ZOrder INT,SectionColour TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '165');
CREATE TABLE MenuIngredientSections (Rec_Id TEXT NOT NULL, SectionId TEXT, MenuItemGuid TEXT, Name TEXT, ZOrder INT, SectionColour TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('166', 'Ref_MenuIngredientsUOM', 'Rec_Id TEXT NOT NULL,UOMID INT,Name TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '166');
CREATE TABLE Ref_MenuIngredientsUOM (Rec_Id TEXT NOT NULL, UOMID INT, Name TEXT, Rec_Status INT);
INSERT INTO Ref_MenuIngredientsUOM VALUES ('uom-g', 1, 'g', -1);
INSERT INTO SyncTables VALUES ('167', 'Ref_NutritionItems', 'Rec_Id TEXT NOT NULL,NutritionInfoId INT,Description TEXT,Units TEXT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '167');
CREATE TABLE Ref_NutritionItems (Rec_Id TEXT NOT NULL, NutritionInfoId INT, Description TEXT, Units TEXT, ZOrder INT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('168', 'lnk_MenuItemNutritionInfo', 'Rec_Id TEXT NOT NULL,MenuItemGuid TEXT,NutritionId INT,Value TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '168');
CREATE TABLE lnk_MenuItemNutritionInfo (Rec_Id TEXT NOT NULL, MenuItemGuid TEXT, NutritionId INT, Value TEXT, Rec_Status INT);
ALTER TABLE Ref_UptakeLocationDetails ADD COLUMN SpareInt2 TEXT;
UPDATE Ref_UptakeLocationDetails SET SpareInt2 = '150' WHERE LocationGuid = '22222222-2222-2222-2222-222222222222';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',SpareInt2 TEXT,Rec_Status INT') WHERE TableName = 'Ref_UptakeLocationDetails';
INSERT INTO SyncTables VALUES ('106', 'UptakeCategory', 'Rec_Id TEXT NOT NULL,UptakeCategoryId INT,IVRPrompt TEXT,Description TEXT,QuestionGroup TEXT,ForceDaily TEXT,ForceMonthly INT,CategoryRate TEXT,DataType TEXT,IVRCategoryTypeGroupId TEXT,UptakeCategoryTypeId TEXT,DefaultValue TEXT,Enabled TEXT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '106');
CREATE TABLE UptakeCategory (Rec_Id TEXT NOT NULL, UptakeCategoryId INT, IVRPrompt TEXT, Description TEXT, QuestionGroup TEXT, ForceDaily TEXT, ForceMonthly INT, CategoryRate TEXT, DataType TEXT, IVRCategoryTypeGroupId TEXT, UptakeCategoryTypeId TEXT, DefaultValue TEXT, Enabled TEXT, ZOrder INT, Rec_Status INT);
INSERT INTO UptakeCategory VALUES ('uc-20', 20, 'Pupil meals', 'Pupil meals', 'Meals', 'false', 0, '2.10', 'Integer', '1', '2', '0', 'true', 1, -1);
INSERT INTO SyncTables VALUES ('107', 'SiteTypeIVRQuestions', 'Rec_Id TEXT NOT NULL,SiteTypeGuid TEXT,UptakeCategoryId INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '107');
CREATE TABLE SiteTypeIVRQuestions (Rec_Id TEXT NOT NULL, SiteTypeGuid TEXT, UptakeCategoryId INT, Rec_Status INT);
INSERT INTO SiteTypeIVRQuestions VALUES ('stq-20', 'type-school', 20, -1);
INSERT INTO SyncTables VALUES ('108', 'UptakeDailyData', 'Rec_Id TEXT NOT NULL,UptakeDailyDataGuid TEXT,ModifiedOn TEXT,UptakeCategoryId TEXT,LocationGuid TEXT,AssignedDate TEXT,WeekEnding TEXT,DataValue TEXT,Rate TEXT,CategoryRate TEXT,IVRCategoryTypeGroupId TEXT,UptakeCategoryTypeId TEXT,DataType TEXT,DataEntryMethod TEXT,ChildMealPrice TEXT,AdultMealPrice TEXT,NominalStaffHourlyRate TEXT,NominalAgencyHourlyRate TEXT,NumberOnSchoolRole TEXT,FreeSchoolMealEligibility TEXT,ContractStaffHours TEXT,FurnitureHours TEXT,TargetDailyMeals TEXT,CreatedByGuid TEXT,CreatedDateTime TEXT,ModifiedByGuid TEXT,ModifiedDateTime TEXT,Note TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,UptakeDailyDataGuid,ModifiedOn,UptakeCategoryId,LocationGuid,AssignedDate,WeekEnding,DataValue,Rate,CategoryRate,IVRCategoryTypeGroupId,UptakeCategoryTypeId,DataType,DataEntryMethod,ChildMealPrice,AdultMealPrice,NominalStaffHourlyRate,NominalAgencyHourlyRate,NumberOnSchoolRole,FreeSchoolMealEligibility,ContractStaffHours,FurnitureHours,TargetDailyMeals,CreatedByGuid,CreatedDateTime,ModifiedByGuid,ModifiedDateTime,Note,Rec_Status', '1', 'true', '108');
CREATE TABLE UptakeDailyData (Rec_Id TEXT NOT NULL, UptakeDailyDataGuid TEXT, ModifiedOn TEXT, UptakeCategoryId TEXT, LocationGuid TEXT, AssignedDate TEXT, WeekEnding TEXT, DataValue TEXT, Rate TEXT, CategoryRate TEXT, IVRCategoryTypeGroupId TEXT, UptakeCategoryTypeId TEXT, DataType TEXT, DataEntryMethod TEXT, ChildMealPrice TEXT, AdultMealPrice TEXT, NominalStaffHourlyRate TEXT, NominalAgencyHourlyRate TEXT, NumberOnSchoolRole TEXT, FreeSchoolMealEligibility TEXT, ContractStaffHours TEXT, FurnitureHours TEXT, TargetDailyMeals TEXT, CreatedByGuid TEXT, CreatedDateTime TEXT, ModifiedByGuid TEXT, ModifiedDateTime TEXT, Note TEXT, DataDirty TEXT, Rec_Status INT);
INSERT INTO SyncTables VALUES ('109', 'Ref_TradingDayComment', 'Rec_Id TEXT NOT NULL,Comment TEXT,ZOrder INT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '109');
CREATE TABLE Ref_TradingDayComment (Rec_Id TEXT NOT NULL, Comment TEXT, ZOrder INT, Rec_Status INT);
INSERT INTO Ref_TradingDayComment VALUES ('tdc-1', 'School trip', 1, -1);

-- --- kit auto-sum, flavours, tasks, banking by denomination ---
-- Forms of kind 101 (auto-sum: the open sets add up the question flagged SpareInt1 = 1; here one open tally of 30
-- meals) and 105 (flavours: each flavour of KitQuestionnaireFlavours answers the questions linked to it in
-- lnk_KitQuestionFlavours; a flavour's set keeps its FlavourDesc and FlavourZOrder) in the forms folder.
-- The task menu (tile 100, settings IsKitEnabled) lists daily forms (KitFreqId 4) not done today, in ZOrder.
-- Banking by denomination (setting MixedBankCash): the open mixed taking keeps each coin and note amount.
INSERT INTO AppsForModule VALUES ('p100', 100, 21, 'Tasks', '', 'true', 29, -1);
INSERT INTO AppParameters VALUES ('ap-kittasks', 'IsKitEnabled', '1', -1);
INSERT INTO AppParameters VALUES ('ap-kitbank', 'MixedBankCash', '1', -1);
ALTER TABLE KitQuestionnaires ADD COLUMN ZOrder INT;
UPDATE KitQuestionnaires SET ZOrder = 1, KitFreqId = '4';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',ZOrder INT,Rec_Status INT') WHERE TableName = 'KitQuestionnaires';
ALTER TABLE Ref_KitFrequency ADD COLUMN NoOfDaysToKeepOnPDA TEXT;
UPDATE Ref_KitFrequency SET KitFreqId = '4', NoOfDaysToKeepOnPDA = '14';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',NoOfDaysToKeepOnPDA TEXT,Rec_Status INT') WHERE TableName = 'Ref_KitFrequency';
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN FlavourDesc TEXT;
ALTER TABLE Lnk_KitActivityStatus ADD COLUMN FlavourZOrder TEXT;
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',FlavourDesc TEXT,FlavourZOrder TEXT,Rec_Status INT'), UploadColumns = REPLACE(UploadColumns, ',Rec_Status', ',FlavourDesc,FlavourZOrder,Rec_Status') WHERE TableName = 'Lnk_KitActivityStatus';
INSERT INTO KitQuestionnaires (Rec_Id, QuestionnaireGuid, FolderGuid, ShortDescription, LongDescription, SignoffOption, FlavourSignoffOption, Icon, TypeId, KitFreqId, StyleId, NoOfWeeksKeptOnPDA, confidential, Rec_Status, SignaturesCompulsory, ZOrder) VALUES ('kq-tally', 'kq-tally', 'f-kitchen', 'Meals tally', 'Meals tally', '0', '0', '', 101, '4', '0', '2', 'false', -1, 'false', 2);
INSERT INTO KitQuestionnaires (Rec_Id, QuestionnaireGuid, FolderGuid, ShortDescription, LongDescription, SignoffOption, FlavourSignoffOption, Icon, TypeId, KitFreqId, StyleId, NoOfWeeksKeptOnPDA, confidential, Rec_Status, SignaturesCompulsory, ZOrder) VALUES ('kq-ice', 'kq-ice', 'f-kitchen', 'Ice cream', 'Ice cream freezer', '0', '0', '', 105, '4', '0', '2', 'false', -1, 'false', 3);
INSERT INTO KitQuestionGroups VALUES ('kg-tally', 'kg-tally', 'kq-tally', 'Meals', 1, '2', -1);
INSERT INTO KitQuestionGroups VALUES ('kg-ice', 'kg-ice', 'kq-ice', 'Freezer', 1, '2', -1);
INSERT INTO KitQuestions VALUES ('kqq-meals', 'kqq-meals', 'kq-tally', 'kg-tally', 'Meals served', 'false', '2', '', '1', '1', '1', '', '', 1, '', '', '', -1);
INSERT INTO KitQuestions VALUES ('kqq-frozen', 'kqq-frozen', 'kq-ice', 'kg-ice', 'Stored below -18C?', 'false', '4', '', '1', '1', '0', '', '', 1, '', '', '', -1);
INSERT INTO KitQuestionnaireFlavours VALUES ('kfl-vanilla', 'kfl-vanilla', 'kq-ice', 'Vanilla', '', '', 1, -1);
INSERT INTO KitQuestionnaireFlavours VALUES ('kfl-strawberry', 'kfl-strawberry', 'kq-ice', 'Strawberry', '', '', 2, -1);
INSERT INTO SyncTables VALUES ('869', 'lnk_KitQuestionFlavours', 'Rec_Id TEXT NOT NULL,QuestionGuid TEXT,FlavourGuid TEXT,QuestionnaireGuid TEXT,Rec_Status INT', 'Rec_Id,Rec_Status', '1', 'false', '869');
CREATE TABLE lnk_KitQuestionFlavours (Rec_Id TEXT NOT NULL, QuestionGuid TEXT, FlavourGuid TEXT, QuestionnaireGuid TEXT, Rec_Status INT);
INSERT INTO lnk_KitQuestionFlavours VALUES ('kqf-vanilla', 'kqq-frozen', 'kfl-vanilla', 'kq-ice', -1);
INSERT INTO lnk_KitQuestionFlavours VALUES ('kqf-strawberry', 'kqq-frozen', 'kfl-strawberry', 'kq-ice', -1);
INSERT INTO Lnk_KitActivityStatus (Rec_Id, SetGuid, LocationGuid, QuestionnaireGuid, ActivityStatusId, AssignedDateTime, Heading, HideClosedOnPDA, Rec_Status) VALUES ('ks-tally1', 'ks-tally1', '22222222-2222-2222-2222-222222222222', 'kq-tally', '2', '2026-12-16T12:00:00+0000', 'Meals tally', 'false', -1);
INSERT INTO KitResults (Rec_Id, SetGuid, QuestionnaireGuid, LocationGuid, QuestionGroupGuid, QuestionGuid, ItemData, Rec_Status) VALUES ('kr-tally1', 'ks-tally1', 'kq-tally', '22222222-2222-2222-2222-222222222222', 'kg-tally', 'kqq-meals', '30', -1);
ALTER TABLE BankingData ADD COLUMN OnePenny TEXT;
ALTER TABLE BankingData ADD COLUMN TwoPence TEXT;
ALTER TABLE BankingData ADD COLUMN FivePence TEXT;
ALTER TABLE BankingData ADD COLUMN TenPence TEXT;
ALTER TABLE BankingData ADD COLUMN TwentyPence TEXT;
ALTER TABLE BankingData ADD COLUMN FiftyPence TEXT;
ALTER TABLE BankingData ADD COLUMN OnePound TEXT;
ALTER TABLE BankingData ADD COLUMN TwoPound TEXT;
ALTER TABLE BankingData ADD COLUMN TotalCoins TEXT;
ALTER TABLE BankingData ADD COLUMN TenPound TEXT;
ALTER TABLE BankingData ADD COLUMN TwentyPound TEXT;
ALTER TABLE BankingData ADD COLUMN FiftyPound TEXT;
ALTER TABLE BankingData ADD COLUMN TotalNotes TEXT;
UPDATE BankingData SET OnePound = '10.00', FiftyPence = '2.00', TenPence = '0.30', TotalCoins = '12.30', TotalNotes = '40.00' WHERE BankingDataGuid = 'bd-1';
UPDATE SyncTables SET DownloadColumns = REPLACE(DownloadColumns, ',Rec_Status INT', ',OnePenny TEXT,TwoPence TEXT,FivePence TEXT,TenPence TEXT,TwentyPence TEXT,FiftyPence TEXT,OnePound TEXT,TwoPound TEXT,TotalCoins TEXT,TenPound TEXT,TwentyPound TEXT,FiftyPound TEXT,TotalNotes TEXT,Rec_Status INT'), UploadColumns = REPLACE(UploadColumns, ',Rec_Status', ',OnePenny,TwoPence,FivePence,TenPence,TwentyPence,FiftyPence,OnePound,TwoPound,TotalCoins,TenPound,TwentyPound,FiftyPound,TotalNotes,Rec_Status') WHERE TableName = 'BankingData';
