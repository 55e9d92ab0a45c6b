package kd.bos.permission.cache.example;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.model.AdminType;

/**
 * Plays the host: seeds an admin, an app with two menus and a user with a role, then asks the
 * library which apps the admin may manage (A1), whether it may use an entity (A3) and which menus
 * are hidden from the user (U1).
 */
public class Example {

	public static void main(String[] args) {
		String admin = AdminType.Administrator.toString();
		long scheme = PermHelperConst.THREE_STRATEGY_ID;
		// the admin-group model; app A1 of the system cloud with entity bd_x bound to items "view" and "edit"
		sql("insert into t_perm_oldadminenable values (1,'0')");
		sql("insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('A1','a1',?)", AdminPermCache.SYSCLOUDID);
		sql("insert into t_meta_entitydesign (fid, fnumber, fbizappid) values ('ED1','bd_x','A1')");
		sql("insert into t_meta_formdesign (fid, fnumber, fentityid) values ('FD1','bd_x','ED1')");
		sql("insert into t_meta_mainentityinfo values ('bd_x','ED1')");
		sql("insert into t_meta_entity values ('E1','bd_x','CtrlType',?,?)", RuntimeMetaType.PermissionControlType.getValue(),
				"{\"dimension\":\"DIM_ORG\",\"controlFunction\":true,\"publishApps\":[\"A1\"]}");
		sql("insert into t_perm_functionperm values (1,'bd_x','ED1','view'), (2,'bd_x','ED1','edit')");
		sql("insert into t_meta_menuruntime (fid, fappid, fformid, fpermission, fparamtype) values"
				+ " ('menu_list','a1','bd_x','view','ListShowParameter'), ('menu_edit','a1','bd_x','edit','BillShowParameter')");
		MainEntityType type = new MainEntityType();
		type.setName("bd_x");
		EntityMetadataCache.register(type);
		// admin 5 in group 200 (level 2) of the enabled scheme, with function permission on A1/bd_x/view
		sql("insert into t_perm_adminscheme values (?,'1')", scheme);
		sql("insert into t_perm_adminschemeentry values (11,?,0,?)", scheme, admin);
		sql("insert into t_perm_admingroup values (100,0,1,?,?), (200,100,2,?,?)", admin, scheme, admin, scheme);
		sql("insert into t_perm_useradmingroup values (1,5,200)");
		sql("insert into t_perm_admingroupfunperm values (1,200,'A1','bd_x','view')");
		// user 2 with enabled role 1, which grants A1/bd_x/view only
		sql("insert into t_perm_role values (1,'1')");
		sql("insert into t_perm_roleperm values (10,1)");
		sql("insert into t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) values (100,10,1,'A1','bd_x','view')");
		sql("insert into t_perm_userrole (fid, fuserid, froleid) values (1,2,1)");

		RequestContext.get().setCurrUserId(5L);
		System.out.println("A1 apps admin 5 may manage: " + AdminPermCache.getHasPermAppIds(5L));
		System.out.println("A3 admin 5 may use A1/bd_x/view: " + AdminPermCache.checkAdminPerm(5L, "A1", "bd_x", "view"));
		System.out.println("A3 admin 5 may use A1/bd_x/edit: " + AdminPermCache.checkAdminPerm(5L, "A1", "bd_x", "edit"));
		RequestContext.get().setCurrUserId(2L);
		System.out.println("U1 menus of A1 hidden from user 2: " + UserMenuCache.getCache(2L, "A1"));
	}

	private static void sql(String sql, Object... params) {
		DB.execute(DBRoute.base, sql, params);
	}
}
