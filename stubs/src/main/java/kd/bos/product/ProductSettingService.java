// Stand-in for the host platform: product settings (black-listed forms, fields not to be visited).
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {

	List<String> getFormBlackList();

	List<String> getFormDisVisitField(String formNum);
}
