package kd.bos.permission.cache;

import java.util.List;
import java.util.Set;

/**
 * 用户直接授权的反功能权限（禁用权限）
 */
public class UserDirectFunPermService {

	/**
	 * 在 t_perm_disfunperm 中被禁用给用户的菜单
	 *
	 * @param userId 用户id
	 * @param menuAppEntityPermList {菜单id, 验权应用id(可为空), 实体编码, 权限项id}，只读
	 * @return 无权菜单id
	 */
	public static Set<String> hasDisPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
		String sql = "SELECT DISTINCT dfp.fbizappid, dfp.fentitytypeid, dfp.fpermitemid FROM t_perm_disfunperm dfp WHERE dfp.fuserid = ?";
		return CommRoleFunPermService.menusOf(menuAppEntityPermList,
				CommRoleFunPermService.queryPermKeys(sql, new Object[] {userId}));
	}
}
