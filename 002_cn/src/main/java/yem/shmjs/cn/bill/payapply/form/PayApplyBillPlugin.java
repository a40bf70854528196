/*
 * Fills in defaults and handles a receipt lookup on a payment-application bill form. When a new
 * bill is created, it picks a department for the current user and writes it to uav6_dept. The
 * candidate departments are the settlement organization's departments plus departments linked to
 * that organization. Clicking uav6_recbillno on an entry row opens a list of yem_cas_recident
 * receipts filtered by that row's values. closedCallBack, keyed by the same action id
 * "yem_cas_recident", writes the chosen receipt's number, id and entry id back to the row that is
 * current when the list closes.
 */
package yem.shmjs.cn.bill.payapply.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

public class PayApplyBillPlugin extends AbstractBillPlugIn {

    /**
     * Returns without touching uav6_dept when no settlement organization is set, so the field
     * keeps whatever value it already has.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("settleorg");
        if (YEM.isEmpty(org)) {
            return;
        }
        // The cached user's entryentity rows each carry a department (dpt) and a part-time flag
        // (ispartjob), which the steps below filter.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(YEM.getCurrentUserId(), "bos_user");
        // 组织下的全部部门
        List<Long> orgSubDeptIds = this.getOrgSubDept(org);
        // 是否存在其他组织关联部门
        DynamicObject[] orgrelation_dept = BusinessDataServiceHelper.load("bos_org_orgrelation_dept", "toorg",
                new QFilter[]{new QFilter("fromorg", QCP.equals, org.getLong("id"))});
        // Relation rows whose toorg is null are dropped before reading ids, so an incomplete
        // relation does not throw here.
        List<Long> deptIds = Arrays.stream(orgrelation_dept).filter((x) -> x.getDynamicObject("toorg") != null).map((x) -> x.getDynamicObject("toorg").getLong("id")).collect(Collectors.toList());
        orgSubDeptIds.addAll(deptIds);
        // 用户部门集合
        DynamicObjectCollection entryentity = user.getDynamicObjectCollection("entryentity");
        // Keeps only the user's department rows whose dpt id is in the merged set. Stream order is
        // kept, so "first" below means first in the user's own entry list.
        List<DynamicObject> userDeptIdInfor = entryentity.stream().filter((x) -> orgSubDeptIds.contains(x.getDynamicObject("dpt").getLong("id"))).collect(Collectors.toList());
        List<Long> ispartjob_true = userDeptIdInfor.stream().filter((x) -> x.getBoolean("ispartjob")).map((x) -> x.getDynamicObject("dpt").getLong("id")).collect(Collectors.toList());
        List<Long> ispartjob_false = userDeptIdInfor.stream().filter((x) -> !x.getBoolean("ispartjob")).map((x) -> x.getDynamicObject("dpt").getLong("id")).collect(Collectors.toList());
        // Rows with ispartjob true win over the others, and within the winning group the first row
        // is used; 0L is written when nothing matches. Example: rows [A false, B true] give B, and
        // rows [A false, C false] give A.
        Long deptId = ispartjob_true.size() > 0 ? ispartjob_true.get(0) : ispartjob_false.size() > 0 ? ispartjob_false.get(0) :  0L;
        model.setValue("uav6_dept", deptId);

    }

    /**
     * Selects admin orgs with enable "1", status "C" and pattern number Orgform06 whose structure
     * full name contains the organization's name as a substring. Matching is by name text, not by
     * hierarchy id, so an organization named "East" also matches departments under "North East
     * Sales".
     */
    private List<Long> getOrgSubDept(DynamicObject org) {
        DynamicObject[] depts = BusinessDataServiceHelper.load("bos_adminorg", "id",
                new QFilter[]{new QFilter("enable", QCP.equals, "1"),
                        new QFilter("status", QCP.equals, "C"),
                        new QFilter("structure.fullname", QCP.like, "%" + org.getString("name") + "%"),
                        new QFilter("orgpattern.number", QCP.equals, "Orgform06")});
        return Arrays.stream(depts).map((x) -> x.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Registers the click listener so that click below is called for uav6_recbillno.
     */
    public void registerListener(EventObject e) {
        addClickListeners("uav6_recbillno");
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("uav6_recbillno".equals(key)) {
            IDataModel model = this.getModel();
            // All row-level values read below come from the currently selected row of the "entry"
            // grid.
            int index = model.getEntryCurrentRowIndex("entry");
            DynamicObject naturetype = (DynamicObject) model.getValue("yem_naturetype", index);
            String natureTypeNumber = naturetype != null ? naturetype.getString("number") : "";
            // Maps the row's nature type number to the receipt nature number used in the last
            // filter: BD-0013 gives 1001, BD-0008 gives BD-0005, and BD-0004 gives BD-0006. Any
            // other type, or no type, gives "", which is still added as an equality filter.
            String recNatureNumber = "BD-0013".equals(natureTypeNumber) ? "1001" : "BD-0008".equals(natureTypeNumber) ? "BD-0005" : "BD-0004".equals(natureTypeNumber) ? "BD-0006" : "";
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("yem_cas_recident", false);
            // The action id given here must equal the one checked in closedCallBack, or the
            // selection is ignored.
            showListForm.setCloseCallBack(new CloseCallBack(this, "yem_cas_recident"));
            List<QFilter> qFilters = new ArrayList<>();
            // Receipts must belong to the apply organization and have an entry with yem_canrecamt
            // above zero.
            qFilters.add(new QFilter("org", QCP.equals, ((DynamicObject) model.getValue("applyorg")).getLong("id")));
            qFilters.add(new QFilter("entry.yem_canrecamt", QCP.large_than, BigDecimal.ZERO));
            DynamicObject e_asstact = (DynamicObject) model.getValue("e_asstact", index);
            // A row without a partner filters on payer 0 rather than omitting the payer filter.
            Long asstactId = e_asstact != null ? e_asstact.getLong("id") : 0L;
            qFilters.add(new QFilter("payer", QCP.equals, asstactId));



            DynamicObject purbillno = (DynamicObject) model.getValue("yem_purbillno", index);
            if (purbillno != null)
                qFilters.add(new QFilter("entry.yem_purbillno", QCP.equals, purbillno.getLong("id")));

            DynamicObject puragree = (DynamicObject) model.getValue("yem_puragree", index);
            // The purchase order takes precedence: the agreement filter is added only when no
            // order is set on the row.
            if (purbillno == null && puragree != null)
                qFilters.add(new QFilter("entry.yem_puragree", QCP.equals, puragree.getLong("id")));


            DynamicObject salebillno = (DynamicObject) model.getValue("yem_salebillno", index);
            if (salebillno != null)
                qFilters.add(new QFilter("entry.yem_salebillno", QCP.equals, salebillno.getLong("id")));


            DynamicObject saleagree = (DynamicObject) model.getValue("yem_saleagree", index);
            // The same precedence applies on the sales side: the sales agreement counts only when
            // no sales order is set.
            if (salebillno == null && saleagree != null)
                qFilters.add(new QFilter("entry.yem_saleagree", QCP.equals, saleagree.getLong("id")));

            qFilters.add(new QFilter("entry.yem_naturetype_e.number", QCP.equals, recNatureNumber));
            showListForm.getListFilterParameter().setQFilters(qFilters);

            showListForm.setCustomParam("isFilter", "false");
            showListForm.setCaption("收款处理");
            this.getView().showForm(showListForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // The row index is read again at close time, so the values go to whichever entry row is
        // current then.
        int index = this.getModel().getEntryCurrentRowIndex("entry");
        if ("yem_cas_recident".equals(actionId) && returnData != null) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // Only a single selection is applied; zero or several selected rows leave the row
            // unchanged.
            if (selectedRows.size() == 1) {
                this.getModel().setValue("uav6_recbillno", selectedRows.get(0).getBillNo(), index);
                this.getModel().setValue("uav6_recid", selectedRows.get(0).getPrimaryKeyValue(), index);
                // The entry id is written only when the selected row came from the "entry" entity;
                // otherwise uav6_recentryid keeps its earlier value, which PayAuditOp uses to find
                // the receipt entry.
                if ("entry".equals(selectedRows.get(0).getEntryEntityKey()))
                    this.getModel().setValue("uav6_recentryid", selectedRows.get(0).getEntryPrimaryKeyValue(), index);
            }
        }
    }

}
