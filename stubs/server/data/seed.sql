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
INSERT INTO SyncTables VALUES ('8', 'ModuleUsage', 'Rec_Id TEXT NOT NULL,UserGuid TEXT,DeviceGuid TEXT,ModuleId INT,CheckIn TEXT,CheckOut TEXT,DataDirty TEXT,Rec_Status INT', 'Rec_Id,CheckOut,Rec_Status', '1', 'true', '8');
CREATE TABLE ModuleUsage (Rec_Id TEXT NOT NULL, UserGuid TEXT, DeviceGuid TEXT, ModuleId INT, CheckIn TEXT, CheckOut TEXT, DataDirty TEXT, Rec_Status INT);

-- --- common ---
-- GetExternalApps: the company's apps a tablet may install, each named
-- "<Display.Name>_<any>_<package>_<version>.apk" (the file under androidsync/ExternalApps/).
CREATE TABLE ExternalApps (Name TEXT NOT NULL);
INSERT INTO ExternalApps (Name) VALUES ('Zalvevel.Launcher_1_com.zalvevel.launcher_2.1.apk');
INSERT INTO ExternalApps (Name) VALUES ('Zalvevel.Kitchen_1_com.zalvevel.kitchen_1.4.apk');
