-- Data of the sync web service stand-in (stubs/server/syncserver/SyncServer.java), loaded into its
-- database at each start. Statements end with ";" at the end of a line.

-- AutoConfig: an organisation's access code (as the app sends it, lower case) and an attribute
-- name give a value; ServiceURL is the address of the organisation's sync service.
CREATE TABLE Organisations (AccessCode TEXT NOT NULL, Attribute TEXT NOT NULL, Value TEXT);
INSERT INTO Organisations (AccessCode, Attribute, Value) VALUES ('demo', 'ServiceURL', 'https://sync.vendorsoft.example/demo/service.asmx');
INSERT INTO Organisations (AccessCode, Attribute, Value) VALUES ('demo_dev', 'ServiceURL', 'https://app-testing.vendorsoft.example/demo/service.asmx');

-- --- common ---
-- GetExternalApps: the company's apps a tablet may install, each named
-- "<Display.Name>_<any>_<package>_<version>.apk" (the file under androidsync/ExternalApps/).
CREATE TABLE ExternalApps (Name TEXT NOT NULL);
INSERT INTO ExternalApps (Name) VALUES ('Zalvevel.Launcher_1_com.zalvevel.launcher_2.1.apk');
INSERT INTO ExternalApps (Name) VALUES ('Zalvevel.Kitchen_1_com.zalvevel.kitchen_1.4.apk');
