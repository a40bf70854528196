/*
 * Bill plugin for a sales delivery notice that narrows the payer picker and splits a material row.
 * Picking uav6_payer limits the list to traders registered as customers in uav6_bd_dsfsfkksba. The
 * "splitrow" operation opens a modal parameter form only while the uav6_fwb_match entry is empty
 * and exactly one yem_materialentry row is selected. Its close callback reads the returned
 * "rowcount", and splitRow adds that many rows minus one after the selected row.
 */
package yem.shmjs.fw.bill.salesdeliver.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* 销售发货通知单：单据插件
*/

public class SalesdeliverBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // registerListener 只执行一次，beforeF7Select 每次点击字段都要执行一次
        super.registerListener(e);
        // The null check lets the plugin run on forms without a uav6_payer control.
        BasedataEdit uav6_payer = (BasedataEdit)getControl("uav6_payer");
        if (uav6_payer != null) {
            uav6_payer.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only uav6_payer is handled; F7 events for other fields pass through untouched.
        switch (key) {
        case "uav6_payer":
            payerF7Select(e);
            break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IFormView view = getView();
        IDataModel model = view.getModel();
        String operateKey = e.getOperateKey();
        if ("splitrow".equals(operateKey)) {
            // 行操作：拆分行
            DynamicObjectCollection matchEntry = model.getEntryEntity("uav6_fwb_match");
            // 匹配分录不为空时，禁止拆分行
            if (!matchEntry.isEmpty())
                return;
            EntryGrid materialEntryGrid = (EntryGrid)view.getControl("yem_materialentry");
            int[] selectRows = materialEntryGrid.getSelectRows();
            if (selectRows.length != 1) {
                view.showTipNotification("请选择一行数据。");
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setCaption("拆分行设置");
                formShowParameter.setFormId("uav6_fw_entryrowopparam");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The "splitrow" action id is what closedCallBack checks before splitting.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "splitrow"));
                view.showForm(formShowParameter);
            } 
        } 
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (!"splitrow".equals(actionId))
            return; 
        // A null or non-Map return leaves the entry unchanged. The map is expected to carry
        // "rowcount", the key EntryRowOpPopParamPlugin puts.
        Map<String, Object> returnData = (e.getReturnData() instanceof Map) ? (Map)e.getReturnData() : null;
        if (Objects.isNull(returnData))
            return; 
        // 拆行操作
        splitRow(returnData);
    }

    private void splitRow(Map<String, Object> returnData) {
        IFormView view = getView();
        IDataModel model = view.getModel();
        // rowcount counts the original row too, so the loop makes rowcount - 1 copies; a value of
        // 1 or less makes none. The selection is read again here, so it must still be the row
        // chosen when the popup opened.
        Integer rowcount = (Integer)returnData.get("rowcount");
        EntryGrid materialEntryGrid = (EntryGrid)view.getControl("yem_materialentry");
        int selectRow = materialEntryGrid.getSelectRows()[0];
        DynamicObject materialRow = model.getEntryRowEntity("yem_materialentry", selectRow);
        boolean firstCopyMade = false;
        // The first pass copies the selected row and sets yem_qty to zero at selectRow + 1. Later
        // passes copy that zero-quantity row and write at selectRow + 2. For example, with
        // rowcount 3 and row 4 selected, pass one copies row 4 and zeroes row 5, and pass two
        // copies row 5 and writes row 6. Each copy gets the original row's core-bill and
        // source-bill link fields and its row close status from materialRow.
        for (int i = 0; i < rowcount - 1; i++) {
            if (!firstCopyMade) {
                firstCopyMade = true;
                model.copyEntryRow("yem_materialentry", new int[] { selectRow }, true, true);
                model.setValue("yem_qty", BigDecimal.ZERO, selectRow + 1);
                model.setValue("yem_cobillkey", materialRow.get("yem_cobillkey"), selectRow + 1);
                model.setValue("yem_cobillno", materialRow.get("yem_cobillno"), selectRow + 1);
                model.setValue("yem_cobillid", materialRow.get("yem_cobillid"), selectRow + 1);
                model.setValue("yem_coentryid", materialRow.get("yem_coentryid"), selectRow + 1);
                model.setValue("yem_srcbillkey", materialRow.get("yem_srcbillkey"), selectRow + 1);
                model.setValue("yem_srcbillno", materialRow.get("yem_srcbillno"), selectRow + 1);
                model.setValue("yem_srcbillid", materialRow.get("yem_srcbillid"), selectRow + 1);
                model.setValue("yem_srcentryid", materialRow.get("yem_srcentryid"), selectRow + 1);
                model.setValue("yem_rowclosestatus", materialRow.get("yem_rowclosestatus"), selectRow + 1);
            } else {
                model.copyEntryRow("yem_materialentry", new int[] { selectRow + 1 }, true, true);
                model.setValue("yem_cobillkey", materialRow.get("yem_cobillkey"), selectRow + 2);
                model.setValue("yem_cobillno", materialRow.get("yem_cobillno"), selectRow + 2);
                model.setValue("yem_cobillid", materialRow.get("yem_cobillid"), selectRow + 2);
                model.setValue("yem_coentryid", materialRow.get("yem_coentryid"), selectRow + 2);
                model.setValue("yem_srcbillkey", materialRow.get("yem_srcbillkey"), selectRow + 2);
                model.setValue("yem_srcbillno", materialRow.get("yem_srcbillno"), selectRow + 2);
                model.setValue("yem_srcbillid", materialRow.get("yem_srcbillid"), selectRow + 2);
                model.setValue("yem_srcentryid", materialRow.get("yem_srcentryid"), selectRow + 2);
                model.setValue("yem_rowclosestatus", materialRow.get("yem_rowclosestatus"), selectRow + 2);
            } 
        } 
    }

    private void payerF7Select(BeforeF7SelectEvent e) {
        // Candidates are the uav6_tradername ids of enabled uav6_bd_dsfsfkksba records with status
        // "C" whose uav6_cusorsupn is bd_customer. The F7 list is then filtered to those ids.
        QFilter filter = new QFilter("uav6_cusorsupn", "=", "bd_customer");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        DynamicObjectCollection dsfsfkksbaCollection = QueryServiceHelper.query("uav6_bd_dsfsfkksba", "uav6_tradername", filter.toArray());
        List<Long> tradernameList = dsfsfkksbaCollection.stream().map(row -> Long.valueOf(row.getLong("uav6_tradername"))).collect(Collectors.toList());
        filter = new QFilter("id", "in", tradernameList);
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }
}
