-- admin, new model
CREATE TABLE t_perm_adminscheme (fid BIGINT PRIMARY KEY, fenable CHAR(1) DEFAULT '0' NOT NULL);
CREATE TABLE t_perm_adminschemeentry (fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0 NOT NULL, fadmintype BIGINT NOT NULL);
CREATE TABLE t_perm_adminschemedetail (fdetailid BIGINT NOT NULL, fentryid BIGINT NOT NULL, fseq INT DEFAULT 0 NOT NULL, fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL, fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL, fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_admingroup (fid BIGINT PRIMARY KEY, fparent BIGINT DEFAULT 0 NOT NULL, flevel INT DEFAULT 1 NOT NULL, fadmintype BIGINT, fadminscheme BIGINT);
CREATE TABLE t_perm_useradmingroup (fid BIGINT, fuserid BIGINT NOT NULL, fadmingroupid BIGINT NOT NULL);
CREATE TABLE t_perm_admingroupfunperm (fid BIGINT, fusergroupid BIGINT NOT NULL, fappid VARCHAR(36) DEFAULT ' ' NOT NULL, fentitynum VARCHAR(100) DEFAULT ' ' NOT NULL, fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_admingroupapp (fid BIGINT, fusergroupid BIGINT NOT NULL, fappid VARCHAR(36) NOT NULL);
CREATE TABLE t_perm_admingrouporg (fid BIGINT, fusergroupid BIGINT, forgid BIGINT);
CREATE TABLE t_perm_admingroupbizunit (fid BIGINT, fusergroupid BIGINT, forgid BIGINT);
CREATE TABLE t_perm_admingroupadduser (fid BIGINT, fusergroupid BIGINT NOT NULL, fuserid BIGINT NOT NULL);
-- admin, old model + switches
CREATE TABLE t_perm_admin (fid BIGINT PRIMARY KEY, fuserid BIGINT NOT NULL, ftype VARCHAR(10) DEFAULT ' ' NOT NULL, fadmintype BIGINT);
CREATE TABLE t_perm_adminbizentry (fentryid VARCHAR(36) PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0 NOT NULL, fbizorgid BIGINT);
CREATE TABLE t_perm_adminorgentry (fentryid VARCHAR(36) PRIMARY KEY, fid BIGINT NOT NULL, fseq INT DEFAULT 0 NOT NULL, fadminorgid BIGINT);
CREATE TABLE t_perm_useradmintag (fid BIGINT, fuserid BIGINT NOT NULL, fadmintag VARCHAR(20) NOT NULL);
CREATE TABLE t_perm_admindomainrange (fid BIGINT, fentitynum VARCHAR(100) NOT NULL);
CREATE TABLE t_perm_oldadminenable (fid BIGINT PRIMARY KEY, fenableadmin CHAR(1) DEFAULT '0' NOT NULL);
CREATE TABLE t_perm_olddataruleenable (fid BIGINT PRIMARY KEY, fenableolddatarule CHAR(1) DEFAULT '0' NOT NULL);
-- roles / grants
CREATE TABLE t_perm_role (fid BIGINT PRIMARY KEY, fenable CHAR(1) DEFAULT '1' NOT NULL);
CREATE TABLE t_perm_userrole (fid BIGINT, fuserid BIGINT NOT NULL, froleid BIGINT NOT NULL, fstarttime TIMESTAMP, fendtime TIMESTAMP, fdimtype VARCHAR(100) DEFAULT ' ' NOT NULL, fdimid BIGINT DEFAULT 0 NOT NULL, fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL);
CREATE TABLE t_perm_roleperm (fid BIGINT PRIMARY KEY, froleid BIGINT NOT NULL);
CREATE TABLE t_perm_rolepermdetial (fentryid BIGINT, fid BIGINT NOT NULL, froleid BIGINT, fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL, fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL, fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_userpermdetail (fid BIGINT, fuserid BIGINT NOT NULL, fdimtype VARCHAR(100) DEFAULT ' ' NOT NULL, fdimid BIGINT DEFAULT 0 NOT NULL, fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL, fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL, fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL, fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_disfunperm (fid BIGINT, fuserid BIGINT NOT NULL, fdimtype VARCHAR(100) DEFAULT ' ' NOT NULL, forgid BIGINT DEFAULT 0 NOT NULL, fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL, fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL, fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL, fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_bizrole (fid BIGINT PRIMARY KEY, fenable CHAR(1) DEFAULT '1' NOT NULL);
CREATE TABLE t_perm_userbizrole (fid BIGINT, fuserid BIGINT NOT NULL, fbizroleid BIGINT NOT NULL, fstarttime TIMESTAMP, fendtime TIMESTAMP);
CREATE TABLE t_perm_bizroleperm (fentryid BIGINT, fid BIGINT NOT NULL, fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL, fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL, fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_bizrolecomrole (fentryid BIGINT, fid BIGINT NOT NULL, froleid BIGINT NOT NULL);
CREATE TABLE t_perm_bizroledisperm (fentryid BIGINT, fid BIGINT NOT NULL, fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL, fentitytypeid VARCHAR(100) DEFAULT ' ' NOT NULL, fpermitemid VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_bizroleorg (fentryid BIGINT, fid BIGINT NOT NULL, forgid BIGINT NOT NULL, fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL);
-- function permission / items / control types / publishing
CREATE TABLE t_perm_functionperm (fid BIGINT, fentitytypeid VARCHAR(100) NOT NULL, fdentitytypeid VARCHAR(36) DEFAULT ' ' NOT NULL, fpermitemid VARCHAR(36) NOT NULL);
CREATE TABLE t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_permitem_l (fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_perm_ctrltype (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100) NOT NULL, fname VARCHAR(255) DEFAULT ' ', fbizobjectid VARCHAR(100) DEFAULT ' ' NOT NULL);
CREATE TABLE t_perm_ctrltype_l (fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_perm_bizobjapp (fid BIGINT, fbizappid VARCHAR(36) NOT NULL, fbizobjid VARCHAR(100) NOT NULL);
CREATE TABLE t_perm_alluserappent (fid BIGINT PRIMARY KEY, fappid VARCHAR(36) NOT NULL, fentitynum VARCHAR(100) NOT NULL);
CREATE TABLE t_perm_encryptionscheme (fid BIGINT PRIMARY KEY, falgorithm VARCHAR(50), flength VARCHAR(10), fnumber VARCHAR(100) NOT NULL, fname VARCHAR(255), fenable CHAR(1) DEFAULT '1' NOT NULL, fcreatorid BIGINT, fcreatetime TIMESTAMP, fissystem CHAR(1) DEFAULT '0' NOT NULL);
CREATE TABLE t_perm_operationruleobj (fid BIGINT PRIMARY KEY, fentitytypeid VARCHAR(100), fobjenabled CHAR(1) DEFAULT '0' NOT NULL, foperationruleid BIGINT, fbizappid VARCHAR(36));
CREATE TABLE t_perm_operationrule (fid BIGINT PRIMARY KEY, foperationkey VARCHAR(100));
CREATE TABLE t_perm_overallprop (fid BIGINT PRIMARY KEY, fentityid VARCHAR(100));
-- sec / org
CREATE TABLE t_sec_usertypes (fpkid BIGINT, fid BIGINT NOT NULL, fbasedataid VARCHAR(36) NOT NULL);
CREATE TABLE t_org_org (fid BIGINT PRIMARY KEY, fenable CHAR(1) DEFAULT '1' NOT NULL, fnumber VARCHAR(100) DEFAULT ' ' NOT NULL);
-- meta
CREATE TABLE t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100) NOT NULL);
CREATE TABLE t_meta_bizcloud_l (fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100) NOT NULL, fbizcloudid VARCHAR(36) DEFAULT ' ' NOT NULL, fmasterid VARCHAR(36) DEFAULT ' ' NOT NULL, fparentid VARCHAR(36) DEFAULT ' ' NOT NULL, ftype CHAR(1) DEFAULT '0' NOT NULL, fdeploystatus CHAR(1) DEFAULT '2' NOT NULL, fseq INT DEFAULT 0 NOT NULL, finheritpath VARCHAR(255) DEFAULT ' ' NOT NULL, fcreatedate TIMESTAMP);
CREATE TABLE t_meta_bizapp_l (fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_meta_appruntime (fid VARCHAR(36) PRIMARY KEY, falluserapp CHAR(1) DEFAULT '0' NOT NULL);
CREATE TABLE t_meta_menuruntime (fid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(100) NOT NULL, fformid VARCHAR(100) DEFAULT ' ' NOT NULL, fparentid VARCHAR(36) DEFAULT ' ' NOT NULL, fpermission VARCHAR(36) DEFAULT ' ' NOT NULL, fparamtype VARCHAR(50) DEFAULT ' ' NOT NULL, fparams VARCHAR(2000) DEFAULT ' ' NOT NULL);
CREATE TABLE t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100) NOT NULL, fbizappid VARCHAR(36) DEFAULT ' ' NOT NULL, fmasterid VARCHAR(36) DEFAULT ' ' NOT NULL, fparentid VARCHAR(36) DEFAULT ' ' NOT NULL, ftype CHAR(1) DEFAULT '0' NOT NULL, fistemplate CHAR(1) DEFAULT '0' NOT NULL, fmodeltype VARCHAR(50) DEFAULT ' ' NOT NULL);
CREATE TABLE t_meta_entitydesign_l (fpkid VARCHAR(36), fid VARCHAR(36) NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_meta_bizunitrelform (fid VARCHAR(36), fbizappid VARCHAR(36) NOT NULL, fformid VARCHAR(36) NOT NULL);
CREATE TABLE t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100) NOT NULL, fentityid VARCHAR(36) DEFAULT ' ' NOT NULL, fbasedatafield VARCHAR(36) DEFAULT ' ' NOT NULL);
CREATE TABLE t_meta_mainentityinfo (fid VARCHAR(100) PRIMARY KEY, fdentityid VARCHAR(36) NOT NULL);
CREATE TABLE t_meta_mainentityinfo_l (fpkid VARCHAR(36), fid VARCHAR(100) NOT NULL, flocaleid VARCHAR(10) NOT NULL, fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_meta_entity (fid VARCHAR(36), fnumber VARCHAR(100) NOT NULL, fkey VARCHAR(50) NOT NULL, ftype INT NOT NULL, fdata CLOB);
-- custom permission service registration, user contact info, user-group roles
CREATE TABLE t_perm_custpermserv (fid BIGINT PRIMARY KEY, fservappnum VARCHAR(100) DEFAULT ' ' NOT NULL, fservicefactory VARCHAR(255) DEFAULT ' ' NOT NULL, fservicename VARCHAR(255) DEFAULT ' ' NOT NULL, fmethodname VARCHAR(100) DEFAULT ' ' NOT NULL);
CREATE TABLE t_sec_user (fid BIGINT PRIMARY KEY, fphone VARCHAR(50) DEFAULT ' ' NOT NULL, femail VARCHAR(100) DEFAULT ' ' NOT NULL);
CREATE TABLE t_sec_usergroupstaff (fid BIGINT, fuserid BIGINT NOT NULL, fusergroupid BIGINT NOT NULL);
CREATE TABLE t_perm_usergrouprole (fid BIGINT, fusergroupid BIGINT NOT NULL, froleid BIGINT NOT NULL, fdimtype VARCHAR(100) DEFAULT ' ' NOT NULL, fdimid BIGINT DEFAULT 0 NOT NULL, fisincludesuborg CHAR(1) DEFAULT '0' NOT NULL);
-- super users, each user's selected business role (single-business-role mode)
CREATE TABLE t_perm_superuser (fuserid BIGINT PRIMARY KEY);
CREATE TABLE t_perm_userselbizrole (fuserid BIGINT PRIMARY KEY, fbizroleid BIGINT NOT NULL);
