/*
 * Opens the documents linked from a match relation row when one of four hyperlink columns is
 * clicked in the list. The plugin reloads the clicked relation by its bill number and reads the
 * stored id and form key for that column. The purchase and sale order columns take the form key
 * from the number of a referenced object. The two corresponding-bill columns take it from a stored
 * string. dialogBox then shows the target bill as a read-only modal, with the form key also used
 * as the callback action id.
 */
package yem.mjscm.bill.matchrelation.list;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 匹配关系表-单据列表插件
 */
public class MatchrelationListPlugin extends AbstractListPlugin {
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
        /** 获取点击行单据的数据 */
        ListSelectedRow row = ((BillList) this.getView().getControl("billlistap")).getCurrentSelectedRowInfo();
        // The clicked row is used, whichever rows are checked. The bill is reloaded by its number
        // to read the linked ids and form keys.
        String billNo = row.getBillNo();
		// If no relation has this bill number, bill is null and the field reads below would fail.
		DynamicObject bill=  BusinessDataServiceHelper.loadSingle("yem_pa_matchrelation",new QFilter("billno", "=", billNo).toArray());
		
        String fieldName = args.getFieldName();
        BillShowParameter billShowParameter = new BillShowParameter();
        String dynamicForm = "";
        switch (fieldName) {
		case "yem_procurebillno":/** 采购单 */
			// Cancelling stops the list's default hyperlink handling, so only the modal opens.
			args.setCancel(true);
			billShowParameter.setPkId(bill.getLong("yem_procurebillid"));
			// Here the form id is the number of the referenced purchase order object, not a stored
			// key string.
			dynamicForm= bill.getString("yem_procurebill.number");	
			this.dialogBox(dynamicForm, dynamicForm, null, billShowParameter, this);
			break;
		case "yem_mainbillno_p":/** 采购对应单据 */
			args.setCancel(true);
			billShowParameter.setPkId(bill.getLong("yem_mainbillid_p"));
			// For corresponding bills, the form key is stored directly as a string, because the
			// target bill type varies.
			dynamicForm= bill.getString("yem_mainbillkey_p");	
			this.dialogBox(dynamicForm, dynamicForm, null, billShowParameter, this);
			break;
		case "yem_salebillno":/** 销售订单 */
			args.setCancel(true);
			billShowParameter.setPkId(bill.getLong("yem_salebillid"));
			// Same pattern as the purchase order: the number of the referenced sale order gives
			// the form id.
			dynamicForm= bill.getString("yem_salebill.number");
			this.dialogBox(dynamicForm, dynamicForm, null, billShowParameter, this);	
			break;
		case "yem_mainbillno_s":/** 销售对应单据 */
			args.setCancel(true);
			billShowParameter.setPkId(bill.getLong("yem_mainbillid_s"));
			dynamicForm= bill.getString("yem_mainbillkey_s");
			this.dialogBox(dynamicForm, dynamicForm, null, billShowParameter, this);
			break;
		default:
			break;
		}
        
	}
	
	/**
	 * The caller sets the pk id first; this method adds the form id, view status, modal style,
	 * custom params and a close callback to the same parameter object, then shows it.
	 */
	private void dialogBox(String dynamicForm, String actionId, Map<String, Object> map, final FormShowParameter showParameter, AbstractListPlugin plugin) {
		// The form opens as a modal in VIEW status, showing the stored bill of the pk id set by the caller.
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId(dynamicForm);
		showParameter.setCustomParams(map);
		// The callback is routed back to the calling plugin, tagged with the actionId passed in,
		// which callers set to the form key.
		showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(showParameter);
	}
}
