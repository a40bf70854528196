/*
 * Handles the yem_identification toolbar button on a receipt or payment bill list. It checks the
 * selection, then opens the yem_cn_record form as a modal new bill. The checks need at least one
 * row, a single organisation, a positive remaining amount on every chosen entry, and a single
 * counterparty. A selected header row stands for all of that bill's entries. The collected ids and
 * flags go to the opened form as custom parameters.
 */
package yem.shmjs.cn.bill.record.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客商往来期初列表插件
 */
public class BegineRecPayListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Registering toolbar tbmain is what lets itemClick receive its button clicks.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("yem_identification".equals(itemKey)) {
            this.showForm(this.getView());
        }
    }

    private void showForm(IFormView view) {
        BillList list = view.getControl("billlistap");
        String name = list.getEntityType().getName();
        // Field keys depend on the list entity: received bills use asstact and e_amount, other
        // bills use payee and e_actamt.
        String payKey = "ar_receivedbill".equals(name) ? "asstact" : "payee";
        String amtKey = "ar_receivedbill".equals(name) ? "e_amount" : "e_actamt";
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.size() < 1) {
            view.showTipNotification("请选择要执行的数据。");
            return;
        }
        // 判断组织是否相同
        List<Long> orgIds = selectedRows.stream()
                .map(ListSelectedRow::getMainOrgId).distinct().collect(Collectors.toList());
        // The organisation ids are de-duplicated first, so more than one distinct organisation
        // blocks the action.
        if (orgIds.size() > 1) {
            view.showTipNotification("请选择组织相同的数据进行重认定。");
            return;
        }
        // 获取选择数据的主键
        List<Long> billIds = new ArrayList<>();
        List<Long> entryIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            Long billId = (Long) selectedRow.getPrimaryKeyValue();
            // A bill selected on several rows is recorded once, which keeps the IN query and the
            // later loop free of repeats.
            if (!billIds.contains(billId)) {
                billIds.add(billId);
            }
            // A selected entry row adds only its own id. A header row adds every entry of that
            // bill not already collected, so selecting both a header and one of its entries adds
            // each id once.
            if ("entry".equals(selectedRow.getEntryEntityKey())) {
                entryIds.add((Long) selectedRow.getEntryPrimaryKeyValue());
            } else {
                // 选中表头行
                DynamicObject bill = BusinessDataServiceHelper
                        .loadSingleFromCache(billId, name);
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                List<Long> billEntryIds = entry.stream()
                        .filter(x -> !entryIds.contains(x.getLong("id")))
                        .map(x -> x.getLong("id"))
                        .collect(Collectors.toList());
                entryIds.addAll(billEntryIds);
            }
        }
        // 查询选中单据分录剩余重认定金额是否小于等于0
        DynamicObject[] bills = BusinessDataServiceHelper.load(name, "id",
                new QFilter[]{new QFilter("id", "in", billIds)});
        List<String> message = new ArrayList<>();
        List<Long> suppCusIds = new ArrayList<>();
        // Each bill is reloaded in full because the load above fetched only id, and billno and the
        // entries are needed here.
        for (DynamicObject bill : bills) {
            bill = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("id"), name);
            String billno = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if (entryIds.contains(row.getLong("id"))) {
                    BigDecimal e_actamt = row.getBigDecimal(amtKey);
                    BigDecimal yem_recamt = row.getBigDecimal("yem_recamt");
                    // Remaining amount is the amount field minus yem_recamt. For example, 100 −
                    // 100 = 0 fails the check, and the bill number is listed once however many of
                    // its entries fail.
                    if (e_actamt.subtract(yem_recamt).compareTo(BigDecimal.ZERO) <= 0
                            && !message.contains(billno)) {
                        message.add(billno);
                    }
                }
            }
            // A bill with no counterparty counts as 0L, so mixing it with a bill that has one
            // fails the single-counterparty check.
            Long payId = bill.getDynamicObject(payKey) != null
                    ? bill.getDynamicObject(payKey).getLong("id") : 0L;
            if (!suppCusIds.contains(payId)) {
                suppCusIds.add(payId);
            }
        }
        // All failing bill numbers are reported together, joined with "、". The counterparty check
        // runs only after this one passes.
        if (message.size() > 0) {
            view.showTipNotification(String.format(
                    "单据编号为: %s中， 存在剩余重认定金额小于等于0的数据，请检查。",
                    String.join("、", message)));
            return;
        }
        if (suppCusIds.size() > 1) {
            view.showTipNotification("请选择客商相同的数据进行重认定。");
            return;
        }
        // 传入期初标记及选中数据，打开录入单据
        Map<String, Object> map = new HashMap<>();
        map.put("billIds", billIds);
        map.put("entryIds", entryIds);
        // Taking the organisation from the first row is valid because the check above allows only
        // one organisation.
        map.put("orgId", selectedRows.get(0).getMainOrgId());
        map.put("billKey", name);
        map.put("isbegine", true);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("yem_cn_record");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }
}
