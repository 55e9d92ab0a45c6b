// Stand-in for the host platform: the fixed platform and permission entity types, mapped onto the project's tables.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class PlatformEntityTypes {

	public static void registerAll() {
		MainEntityType t = main("perm_admingroup", "t_perm_admingroup", true);
		ref(t, "parent", "fparent", "perm_admingroup");
		field(t, "level", "flevel");

		t = main("perm_adminscheme", "t_perm_adminscheme", true);
		field(t, "enable", "fenable");
		field(entry(t, "entryentity", "t_perm_adminschemeentry", true), "admintype", "fadmintype");

		t = main("perm_admin", "t_perm_admin", true);
		entry(t, "bizlist", "t_perm_adminbizentry", false);
		entry(t, "entry_adminorg", "t_perm_adminorgentry", false);

		t = main("bos_devportal_bizcloud", "t_meta_bizcloud", false);
		field(t, "number", "fnumber");
		name(t);

		t = main("bos_devportal_bizapp", "t_meta_bizapp", false);
		field(t, "number", "fnumber");
		name(t);
		field(t, "masterid", "fmasterid");
		field(t, "parentid", "fparentid");
		ref(t, "bizcloud", "fbizcloudid", "bos_devportal_bizcloud");

		t = main("perm_permitem", "t_perm_permitem", false);
		field(t, "number", "fnumber");
		name(t);

		// Entity numbers: t_meta_mainentityinfo.fid is the number of the entity.
		t = main("bos_objecttype", "t_meta_mainentityinfo", false);
		name(t);

		t = main("perm_ctrltype", "t_perm_ctrltype", false);
		field(t, "number", "fnumber");
		name(t);
		ref(t, "bizobjectid", "fbizobjectid", "bos_objecttype");

		// Entity designs, the target of bos_formmeta.basedatafield.
		t = main("bos_entitymeta", "t_meta_entitydesign", false);
		field(t, "number", "fnumber");

		t = main("bos_formmeta", "t_meta_formdesign", false);
		field(t, "number", "fnumber");
		ref(t, "basedatafield", "fbasedatafield", "bos_entitymeta");

		t = main("perm_operationrule", "t_perm_operationrule", true);
		field(t, "operation_key", "foperationkey");

		t = main("perm_operationruleobj", "t_perm_operationruleobj", true);
		ref(t, "entitytype", "fentitytypeid", "bos_objecttype");
		field(t, "objenabled", "fobjenabled");
		ref(t, "operationrule", "foperationruleid", "perm_operationrule");
		ref(t, "bizapp", "fbizappid", "bos_devportal_bizapp");

		field(main("perm_olddataruleenable", "t_perm_olddataruleenable", true), "enable_olddatarule", "fenableolddatarule");
		field(main("perm_oldadminenable", "t_perm_oldadminenable", true), "enable_admin", "fenableadmin");
		ref(main("perm_overallprop", "t_perm_overallprop", true), "entity", "fentityid", "bos_objecttype");

		t = main("perm_alluserappent", "t_perm_alluserappent", true);
		field(t, "app_id", "fappid");
		field(t, "entity_id", "fentitynum");

		field(main("bos_org", "t_org_org", true), "number", "fnumber");
		main("bos_user", "t_sec_user", true);
	}

	private static MainEntityType main(String name, String table, boolean longPk) {
		MainEntityType t = new MainEntityType();
		t.setName(name);
		t.setAlias(table);
		t.setPrimaryKey(pk(longPk, "fid"));
		EntityMetadataCache.register(t);
		return t;
	}

	private static EntryType entry(EntityType parent, String name, String table, boolean longPk) {
		EntryType t = new EntryType();
		t.setName(name);
		t.setAlias(table);
		t.setParentKeyAlias("fid");
		t.setPrimaryKey(pk(longPk, "fentryid"));
		EntryProp p = new EntryProp();
		p.setItemType(t);
		add(parent, p, name, null);
		return t;
	}

	private static ISimpleProperty pk(boolean longPk, String column) {
		DynamicProperty p = longPk ? new LongProp() : new TextProp();
		p.setName("id");
		p.setAlias(column);
		return (ISimpleProperty) p;
	}

	private static void field(EntityType t, String name, String column) {
		add(t, new DynamicProperty(), name, column);
	}

	private static void name(EntityType t) {
		add(t, new MuliLangTextProp(), "name", "fname");
	}

	private static void ref(EntityType t, String name, String column, String entity) {
		BasedataProp p = new BasedataProp();
		p.setBaseEntityId(entity);
		add(t, p, name, column);
	}

	private static void add(EntityType t, DynamicProperty p, String name, String column) {
		p.setName(name);
		p.setAlias(column);
		t.addProperty(p);
	}
}
