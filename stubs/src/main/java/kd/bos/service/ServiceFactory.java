// Stand-in for the host platform: platform services by interface: a licence service that holds no licence, and product settings from the stand-in table t_stub_productsetting.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.product.ProductSettingService;

public class ServiceFactory {
	/** No licence is held, so no licensed mode is reported. */
	private static final ILicenseService LICENSE = () -> 0;

	private static final ProductSettingService PRODUCT = new ProductSettingService() {
		@Override
		public List<String> getFormBlackList() {
			return list("select distinct fformnum from t_stub_productsetting where ffieldkey = ' ' order by fformnum", null);
		}

		@Override
		public List<String> getFormDisVisitField(String formNum) {
			return list("select distinct ffieldkey from t_stub_productsetting where fformnum = ? and ffieldkey <> ' ' order by ffieldkey", new Object[] {formNum});
		}
	};

	public static Object getService(Class<?> iface) {
		if (iface == ILicenseService.class) {
			return LICENSE;
		}
		if (iface == ProductSettingService.class) {
			return PRODUCT;
		}
		throw new IllegalArgumentException("no platform service for " + iface);
	}

	private static List<String> list(String sql, Object[] params) {
		return DB.query(DBRoute.base, sql, params, rs -> {
			List<String> values = new ArrayList<>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values;
		});
	}
}
