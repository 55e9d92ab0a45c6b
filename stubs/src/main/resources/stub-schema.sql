-- Stand-in for the host platform: tables that only the stand-in reads (org tree, sessions, users' orgs, system parameters, product settings, operation log, entity black list).
-- runtime entity blacklist (RunModeServiceHelper.getAllEntityBlacklist): entry id -> entity number
CREATE TABLE t_stub_entityblacklist (fid VARCHAR(36) PRIMARY KEY, fentitynum VARCHAR(100) NOT NULL);
-- platform services: sessions (SessionManager, SessionQuery); forgid null = no org in the session
CREATE TABLE t_stub_session (fsessionid VARCHAR(64) PRIMARY KEY, faccountid VARCHAR(64) NOT NULL, fuserid BIGINT NOT NULL, forgid BIGINT);
-- users' default orgs (UserServiceHelper.getUserDefaultOrgID / setUserDefaultOrg / switchUserDefaultOrg)
CREATE TABLE t_stub_userdefaultorg (fuserid BIGINT PRIMARY KEY, forgid BIGINT);
-- orgs a user joins (UserServiceHelper.getOrgsUserJoin)
CREATE TABLE t_stub_userorg (fuserid BIGINT NOT NULL, forgid BIGINT NOT NULL);
-- org tree of each view (OrgUnitServiceHelper, OrgViewServiceHelper); fparentid 0 = root; enabled flag from t_org_org.fenable
CREATE TABLE t_stub_orgstructure (fviewid BIGINT NOT NULL, fviewnumber VARCHAR(50) NOT NULL, forgid BIGINT NOT NULL, fparentid BIGINT DEFAULT 0 NOT NULL);
-- system parameters (SystemParamServiceHelper); an integer text value is read as Integer, any other as text
CREATE TABLE t_stub_sysparam (fappid VARCHAR(36) NOT NULL, forgid BIGINT DEFAULT 0 NOT NULL, fkey VARCHAR(100) NOT NULL, fvalue VARCHAR(2000));
-- product settings (ProductSettingService): blank ffieldkey = the form is on the black list, else a field not to be visited
CREATE TABLE t_stub_productsetting (fformnum VARCHAR(100) NOT NULL, ffieldkey VARCHAR(100) DEFAULT ' ' NOT NULL);
-- operation log records (LogServiceHelper.addLog)
CREATE TABLE t_stub_applog (fid BIGINT PRIMARY KEY, fuserid BIGINT, forgid BIGINT, foptime TIMESTAMP, fopname VARCHAR(255), fopdescription VARCHAR, fbizobjid VARCHAR(100), fbizappid VARCHAR(36), fclienttype VARCHAR(50), fclientip VARCHAR(50));
