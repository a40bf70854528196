/*
 * Fills a new record form from receipt or payment bills chosen in a list, and does nothing unless
 * the custom parameter isbegine is Boolean true. It reads billIds, entryIds, orgId and billKey,
 * which BegineRecPayListPlugin puts in when it opens the form. Header fields come from the
 * organisation's accounting system record and from the first source bill. Each selected source
 * entry then becomes one row in grid yem_cnb_crdjl_ysfkxx.
 */
package yem.shmjs.cn.bill.record.form;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期初录入插件
 */
public class BegineRecordBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model is filled only here, when new data is created, so rows are added once when the
        // form opens.
        initData(this.getView());
    }

    /**
     * 初始化数据，当期初时
     *
     * @param view 当前表单视图
     */
    private void initData(IFormView view) {
        IDataModel model = this.getModel();
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // Boolean.TRUE.equals skips the whole setup when the flag is missing or is not a Boolean;
        // a String "true" would not match.
        if (params != null && Boolean.TRUE.equals(params.get("isbegine"))) {
            String billKey = (String) params.get("billKey");
            // 预加载表单数据
            this.getModel().setValue("org", params.get("orgId"));
            // Data type is "1" for ar_receivedbill and "2" for any other bill key.
            this.getModel().setValue("yem_datatype", "ar_receivedbill".equals(billKey) ? "1" : "2");
            this.getModel().setValue("yem_isbeginning", params.get("isbegine"));
            // 获取组织会计核算体系汇率表
            DynamicObject accountingsys = BusinessDataServiceHelper.loadSingle(
                    "bd_accountingsys_base",
                    "id,basecurrrency,exratetable,baseacctorg",
                    new QFilter[]{new QFilter("baseacctorg", "=", params.get("orgId"))});
           // If the organisation has no accounting system record, the rate table and target
           // currency stay unset.
           if (accountingsys != null) {
               model.setValue("yem_exratetable", accountingsys.get("exratetable"));
               model.setValue("yem_tocurr", accountingsys.get("basecurrrency"));
           }

            EntryGrid entryGrid = view.getControl("yem_cnb_crdjl_ysfkxx");
            // These grid column keys decide which same-named source entry fields are copied in the
            // loop below.
            List<String> properties_this = entryGrid.getItems().stream()
                    .map(Control::getKey).collect(Collectors.toList());
            // The casts assume the caller stored List<Long> values, as BegineRecPayListPlugin
            // does.
            List<Long> billIds = (List<Long>) params.get("billIds");
            List<Long> entryIds = (List<Long>) params.get("entryIds");
            // 加载源单数据
            String selectFields = "ar_receivedbill".equals(billKey)
                    ? "id,currency,asstacttype,asstact" : "id,currency,payeetype,payee";
            DynamicObject[] bills = BusinessDataServiceHelper.load(billKey, selectFields,
                    new QFilter[]{new QFilter("id", "in", billIds)});
            // Currency and counterparty come only from bills[0]; the list plugin has already
            // checked that all selected bills share one counterparty.
            if (bills.length > 0) {
                model.setValue("yem_fromcurr", bills[0].get("currency"));
                model.setValue("yem_accounttype", bills[0].get(
                        "ar_receivedbill".equals(billKey) ? "asstacttype" : "payeetype"));
                model.setValue("yem_cusorsupp", bills[0].get(
                        "ar_receivedbill".equals(billKey) ? "asstact" : "payee"));
            }
            for (DynamicObject bill : bills) {
                // The first load fetched only selectFields, so each bill is reloaded in full to
                // get billno, bizdate, the rates and its entry rows.
                bill = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("id"), billKey);
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
                for (DynamicObject row : entry) {
                    // Only selected entries become rows. For example, a bill with entries 11 and
                    // 12 and entryIds [12] adds one row.
                    if (entryIds.contains(row.getLong("id"))) {
                        // The returned index addresses every setValue call for this new row.
                        int index = model.createNewEntryRow("yem_cnb_crdjl_ysfkxx");
                        model.setValue("yem_recpaytype", billKey, index);
                        model.setValue("yem_recpaybillno", bill.get("billno"), index);
                        model.setValue("yem_recpayid", bill.get("id"), index);
                        model.setValue("yem_recpayentryid", row.get("id"), index);
                        model.setValue("yem_payment", row.get("e_expenseitem"), index);
                        model.setValue("yem_recpaydate", bill.get("bizdate"), index);
                        model.setValue("yem_exratedate", bill.get("exratedate"), index);
                        model.setValue("yem_exrate", bill.get("exchangerate"), index);
                        // yem_natureofpt goes to the receipt type for received bills and to the
                        // payment type for any other bill.
                        if ("ar_receivedbill".equals(billKey)) {
                            model.setValue("yem_rectype", bill.get("yem_natureofpt"), index);
                        } else {
                            model.setValue("yem_paytype", bill.get("yem_natureofpt"), index);
                        }
                        // This copy runs after the fixed mappings. A source property whose name
                        // matches a column key overwrites any value set above for that column.
                        for (IDataEntityProperty property : properties) {
                            String name = property.getName();
                            if (properties_this.contains(name)) {
                                model.setValue(name, row.get(name), index);
                            }
                        }
                    }
                }
            }
        }
    }
}
