/*
 * The claim bill form plugin fills in the entry department uav6_department with the current user's
 * main-job department, both when the form opens in add or edit mode and when a new row is added.
 * When an entry's receiving type has number "100", the row's yem_naturetype_e is set to the
 * enabled ar_payproperty record numbered "1001". Changing paymenttype looks up the counterparty,
 * in the entity that paymenttype names, by the bill's oppunit name, and sets both payer fields to
 * it. getPurdep supplies the department for both fill paths.
 */
package yem.mjscm.bill.casclaimbill.from;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.utils.StringUtils;

public class ClaimBillPlugin extends AbstractBillPlugIn {

	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		 FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		 OperationStatus Status = formShowParameter.getStatus();
		 // In view mode the entries are left untouched, because setting values would modify the
		 // model.
		 if(Status.equals(OperationStatus.ADDNEW)|| Status.equals(OperationStatus.EDIT))
		 {
			 DynamicObject Bill = this.getModel().getDataEntity(true);
			 DynamicObject dep = getPurdep();
			 // Only rows whose department is still empty are filled, so departments already saved
			 // or entered are kept.
			 DynamicObjectCollection entryentity = Bill.getDynamicObjectCollection("entryentity");
			 for(int i=0;i<entryentity.size();i++)
			 {
				 DynamicObject entry = entryentity.get(i);
				 DynamicObject uav6_department = entry.getDynamicObject("uav6_department");
				 if(uav6_department==null) {
					 this.getModel().setValue("uav6_department", dep, i);
				 }
			 }
		 }
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		DynamicObject Bill = this.getModel().getDataEntity(true);
		String EntryName = e.getEntryProp().getName();
		if("entryentity".equals(EntryName))
		{
			// The department lookup runs on every added entryentity row. Rows of other entries are
			// ignored.
			DynamicObject dep = getPurdep();
			 DynamicObjectCollection entryentity = Bill.getDynamicObjectCollection("entryentity");
			 if(entryentity.size()>0)
			 {
					// The new row is the one the event names, wherever it was inserted.
					DynamicObject entry = entryentity.get(e.getInsertRow());
					 // Unlike the open-time fill, this overwrites whatever the new row holds with
					 // the user's main department, which may be null.
					 this.getModel().setValue("uav6_department", dep, e.getInsertRow());
					 DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
					 if(e_receivingtype!=null)
					 {
						 // The referenced receiving type is reloaded from cache by primary key so
						 // that its number field can be read.
						 e_receivingtype = BusinessDataServiceHelper.loadSingleFromCache(e_receivingtype.getPkValue(), e_receivingtype.getDynamicObjectType().getName());
						String  Number= e_receivingtype.getString("number");
						if("100".equals(Number))
						{
							QFilter Filter1 = new QFilter("enable", "=", "1");
							QFilter Filter2 = new QFilter("number", "=", "1001");
							// If no enabled record numbered "1001" exists, yem_naturetype_e is
							// left as it was.
							DynamicObject[] ar_paypropertyCol = BusinessDataServiceHelper.load("ar_payproperty", "id,number,name", new QFilter[] { Filter1,Filter2});
							if(ar_paypropertyCol.length>0)
							{
								DynamicObject ar_payproperty = ar_paypropertyCol[0];
								 this.getModel().setValue("yem_naturetype_e", ar_payproperty, e.getInsertRow());
							}
						}
					 }
			 }
			
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change in the set is examined. Its row index is used for the entry field
		// yem_naturetype_e.
		Object newValue = e.getChangeSet()[0].getNewValue();
		String name = e.getProperty().getName();
		DynamicObject Bill = this.getModel().getDataEntity(true);
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch(name)
		{
			case "paymenttype"://客户类型
				if(newValue!=null)
				{
					String paymenttype = newValue.toString();
					String oppunit = Bill.getString("oppunit");//客户
					// The value "other" and an empty counterparty name skip the lookup, so the
					// payer fields keep their values.
					if(!paymenttype.equals("other") && StringUtils.isNotEmpty(oppunit))
					{
						QFilter finFilter1 = new QFilter("status", "=", "C");
						QFilter finFilter2 = new QFilter("enable", "=", "1");
						QFilter finFilter3 = new QFilter("name", "=", oppunit);
						// The chosen payment type value is used directly as the entity name to
						// load. The first audited, enabled record with a matching name wins.
						DynamicObject[] recbasepayers = BusinessDataServiceHelper.load(paymenttype, "id,number,name,billstatus", new QFilter[] { finFilter1,finFilter2,finFilter3});
						if(recbasepayers.length>0)
						{
							DynamicObject recbasepayer = recbasepayers[0];
							this.getModel().setValue("recbasepayer", recbasepayer);//付款单位
							this.getModel().setValue("yem_settler", recbasepayer);//结算方
						}
					}
				}
				break;
			case "e_receivingtype":
				if(newValue!=null)
				{
					DynamicObject e_receivingtype = (DynamicObject)newValue;
					e_receivingtype = BusinessDataServiceHelper.loadSingleFromCache(e_receivingtype.getPkValue(), e_receivingtype.getDynamicObjectType().getName());
					String  Number= e_receivingtype.getString("number");
					if("100".equals(Number))
					{
						QFilter Filter1 = new QFilter("enable", "=", "1");
						QFilter Filter2 = new QFilter("number", "=", "1001");
						DynamicObject[] ar_paypropertyCol = BusinessDataServiceHelper.load("ar_payproperty", "id,number,name", new QFilter[] { Filter1,Filter2});
						if(ar_paypropertyCol.length>0)
						{
							DynamicObject ar_payproperty = ar_paypropertyCol[0];
							 this.getModel().setValue("yem_naturetype_e", ar_payproperty, rowIndex);
						}
					}
				}
				
				break;
		}
	}

	/*
	 * 部门取当前用户所在的主岗部门
	 */
	public static DynamicObject  getPurdep() {
		// The user is loaded from cache and their job entries are scanned in order. The first
		// entry not flagged as part-time supplies the department, and null comes back if every
		// entry is part-time or none exist.
		long userId = UserServiceHelper.getCurrentUserId();
		 DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		DynamicObjectCollection entryentitys = user.getDynamicObjectCollection("entryentity");
		for(DynamicObject entryentity : entryentitys)
		{
			boolean isPartJob = entryentity.getBoolean("ispartjob");
			if(!isPartJob)
			{
				return entryentity.getDynamicObject("dpt");
			}
		}
		return null;
	}
	
}
