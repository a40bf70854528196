/*
 * Backs a modal form opened from the sales outbound bill. When the form is created, it copies each
 * parent entry row's master material, unit and quantity into its own entry. The user then enters
 * an actual quantity, which may not exceed the copied quantity. On OK, it writes each actual
 * quantity back to the parent row at the same index, saves the parent and closes. The write-back
 * relies on the child rows keeping the parent rows' order.
 */
package yem.mjscm.bill.saloutbill.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;

public class QtycallbackFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Filling the entry here means the rows exist before the form is shown.
		formInitialize();
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		switch (name) {
		case "uav6_actualqty" : {
			qtyVerify(e, model, view);
			break;
		}
		}
		
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"btnok","btncancel"});
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button source = (Button)evt.getSource();
		// Only btnok is handled here: it writes back first and then closes. Closing first would
		// lose the child view that the write-back reads from.
		switch (source.getKey()) {
		case "btnok":
			callBackFields();
			getView().close();
			break;

		default:
			break;
		}
	}
	
	/*
	 * 表单初始化
	 */
	private void formInitialize() {
		IFormView view = getView();
		IDataModel model = view.getModel();
		IFormView parentView = view.getParentView();
		IDataModel parentModel = parentView.getModel();
		DynamicObject parentEntity = parentModel.getDataEntity(true);
		// With no parent data entity, the child entry is left untouched.
		if (YEM.isEmpty(parentEntity)) {
			return;
		}
		DynamicObjectCollection sonEntry =model.getEntryEntity("uav6_billentry") ;
		// Clearing first makes child row i correspond exactly to parent billentry row i. That
		// matching is what callBackFields depends on.
		sonEntry.clear(); //清除录入实体内容		
		DynamicObjectCollection billentry = parentEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject parentRow : billentry) {
			DynamicObject  material = parentRow.getDynamicObject("material");
			// The child column receives the material's masterid reference, not the parent row's
			// own material object.
			material = material.getDynamicObject("masterid");
			DynamicObject unit = parentRow.getDynamicObject("unit");
			BigDecimal qty = parentRow.getBigDecimal("qty"); 
			DynamicObject sonRow = sonEntry.addNew(); 
			sonRow.set("uav6_materiel",material); 
			sonRow.set("uav6_unit",unit); 
			sonRow.set("uav6_qty",qty); 
		}	
	}
	
	/*
	 * 实提数量不能大于系统数量校验
	 */
	private static void qtyVerify(PropertyChangedArgs e, IDataModel model, IFormView view) {
		
		int rowIndex = e.getChangeSet()[0].getRowIndex() ; //获取被修改行
		BigDecimal qty = (BigDecimal)model.getValue("uav6_qty",rowIndex);
		BigDecimal actualqty = (BigDecimal)model.getValue("uav6_actualqty",rowIndex);
		// Example: a copied quantity of 10 with an actual quantity of 12 shows the tip and resets
		// the actual quantity to 0. An actual quantity of 10 is accepted. Resetting to 0 triggers
		// this check again, but 10 is not less than 0, so it stops there.
		if(qty.compareTo(actualqty)<0) {
			view.showTipNotification("实提数量不能大于系统数量！");
			model.setValue("uav6_actualqty", BigDecimal.ZERO, rowIndex);
		}	
	}
	
	/*
	 * 回写父窗体数据
	 */
	private void callBackFields() {
		IFormView view = getView();
		IDataModel model = view.getModel();
		IFormView parentView = view.getParentView();
		IDataModel parentModel = parentView.getModel();
		DynamicObjectCollection sonEntry =model.getEntryEntity("uav6_billentry") ;
		for (DynamicObject sonRow : sonEntry) {
			// The row's position in the child entry is used as the parent billentry row index.
			int index = sonEntry.indexOf(sonRow);
			BigDecimal actualqty = sonRow.getBigDecimal("uav6_actualqty");
			parentModel.setValue("uav6_actualqty", actualqty, index);
		}
		// The parent is saved with the options from YEM.getOptionNoMsg. updateView then refreshes
		// the parent so it shows the written-back quantities.
		parentView.invokeOperation("save", YEM.getOptionNoMsg());
		parentView.updateView();
	}

}
