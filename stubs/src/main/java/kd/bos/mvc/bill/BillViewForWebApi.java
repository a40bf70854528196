// Stand-in for the host platform: the bill view used by web-API calls (imports).
package kd.bos.mvc.bill;

import kd.bos.host.View;

public class BillViewForWebApi extends View {

	public BillViewForWebApi(String entityId) {
		super(entityId);
	}
}
