/*
 * Submit-time validator that compares the quantity requested for invoicing with the quantity
 * received on payable bills. For each bill, validate runs qtycomparoto, which matches on lot
 * number, sets uav6_excessinvtickets, adds a warning when the request exceeds the receipt, and
 * saves the bill. originalqtycomparoto makes the same comparison by source entry id through the
 * sale-out, purchase-in and payable chain. check_duplicates compares by material through the match
 * relation table and payable invoices.
 */
package yem.shmjs.sys.bill.original.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单据提交校验器
 *
 */
public class OriginalSubmitValidator extends AbstractValidator {
    private static final Logger log = LoggerFactory.getLogger(OriginalSubmitValidator.class);
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bills are compared independently, so a warning on one bill does not stop the others
            // from being checked.
            this.qtycomparoto(dataEntity, bill);

        }
    }
    /**
     * Sums num per yem_sourceentryid in map. For each item line it also queries sim_original_bill
     * by that source entry id and adds the num of every returned item line to invoiceQty, so the
     * query and its sum are repeated once per line. Receipts come from following each source entry
     * to the sale-out bill, then to purchase-in bills by lot number, then to payable bills by
     * contract bill number.
     */
    private void originalqtycomparoto(ExtendedDataEntity dataEntity, DynamicObject bill){
        Map<Long, BigDecimal> map = new HashMap<>();
        // 开票总数量
        BigDecimal invoiceQty = BigDecimal.ZERO;
        //发票总数量
        BigDecimal receiptQty = BigDecimal.ZERO;
        // 源单bill
        DynamicObjectCollection simOriginalBillItem = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : simOriginalBillItem) {
            //源单行id
            long yemSourceentryid = item.getLong("yem_sourceentryid");
            // 数量
            BigDecimal num = item.getBigDecimal("num");
            // Example: two lines on source entry 7 with nums 2 and 3 leave map holding 7 -> 5.
            if (map.containsKey(yemSourceentryid)){
                BigDecimal summedNum = map.get(yemSourceentryid);
                map.put(yemSourceentryid,summedNum.add(num));
            }else{
                map.put(yemSourceentryid,num);
            }

            // 根据上游来源id寻找所有开票申请单
            DynamicObject[] loaded = BusinessDataServiceHelper.load("sim_original_bill",
                    "sim_original_bill_item," +
                            "sim_original_bill_item.num," +
                            "sim_original_bill_item.yem_sourceentryid",
                    new QFilter[]{
                            new QFilter("sim_original_bill_item.yem_sourceentryid", "=", yemSourceentryid)
                    });
            if (loaded.length>0 ){
                for (DynamicObject loadedBill : loaded) {
                    DynamicObjectCollection sim_original_bill_item = loadedBill.getDynamicObjectCollection("sim_original_bill_item");
                    for (DynamicObject loadedItem : sim_original_bill_item) {
                        BigDecimal itemNum = loadedItem.getBigDecimal("num");
                        invoiceQty = invoiceQty.add(itemNum);
                    }
                }
            }

        }
        // 按上游来源行累加收票数量和开票数量
        for (Long entry : map.keySet()) {
            // The sale-out bill is found through one entry, but every entry of that bill is
            // walked, not only the matching one.
            DynamicObject yemImSaloutbillPro = BusinessDataServiceHelper.loadSingle("yem_im_saloutbill_pro",
                    new QFilter[]{new QFilter("billentry.id", "=", entry)});
            if (yemImSaloutbillPro !=null){
                DynamicObjectCollection billentry = yemImSaloutbillPro.getDynamicObjectCollection("billentry");
                for (DynamicObject saleEntry : billentry) {
                    String lotnumber = saleEntry.getString("lotnumber");
                    // Each sale entry's lot number finds a purchase-in bill, and each of its
                    // entries' conbillnumber finds a payable bill whose detail quantities are all
                    // added to receiptQty.
                    DynamicObject imPurinbill = BusinessDataServiceHelper.loadSingle("im_purinbill",
                            new QFilter[]{new QFilter("billentry.lotnumber", "=", lotnumber)});
                    if (imPurinbill!=null){
                        DynamicObjectCollection objectCollection = imPurinbill.getDynamicObjectCollection("billentry");
                        for (DynamicObject purEntry : objectCollection) {
                            String conbillnumber = purEntry.getString("conbillnumber");
                            DynamicObject apFinapbill = BusinessDataServiceHelper.loadSingle("ap_finapbill",
                                    new QFilter[]{new QFilter("detailentry.yem_purbillno.billno", "=", conbillnumber)});
                            DynamicObjectCollection detailentry = apFinapbill.getDynamicObjectCollection("detailentry");
                            for (DynamicObject detail : detailentry) {
                                BigDecimal quantity = detail.getBigDecimal("quantity");
                                receiptQty = receiptQty.add(quantity);
                            }
                        }
                    }

                }
            }
            // This bill's own per-entry sum is added on top of the quantities gathered from the
            // queried bills.
            invoiceQty = invoiceQty.add(  map.get(entry));
        }
        // Only a strictly greater request warns; equal quantities set the flag to false.
        if (invoiceQty.compareTo(receiptQty) > 0) {
            bill.set("uav6_excessinvtickets", true);
            // Rounded half-up to two places, so 3.456 is shown as 3.46.
            addWarningMessage(dataEntity, "开票数量" +invoiceQty.setScale(2, RoundingMode.HALF_UP) + "大于收票数量" + receiptQty.setScale(2, RoundingMode.HALF_UP)+"，请确认！！！");
        } else {
            bill.set("uav6_excessinvtickets", false);
        }
    }

    /**
     * Compares by lot number. Bills with billsource "6" return at once, so their flag is not
     * changed and they are not saved here. invoiceQty starts as this bill's own line total, then
     * gains the matching lines of stored bills of the same type, and receiptQty sums payable-bill
     * detail lines for the same lots.
     */
    private void qtycomparoto(ExtendedDataEntity dataEntity, DynamicObject bill){

        // 单据来源
        String billsource = bill.getString("billsource");
        if ("6".equals(billsource)){
            return;
        }
        // 批次号集合
        List<String> list = new ArrayList<>();
        // 开票申请数量-- 开票总数量
        BigDecimal invoiceQty = BigDecimal.ZERO;
        //发票总数量
        BigDecimal receiptQty = BigDecimal.ZERO;
        // 开票申请单单据bill
        DynamicObjectCollection simOriginalBillItem = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : simOriginalBillItem) {
            //批次号
            String yemLotnumber = item.getString("uav6_lotnumber");
            // 数量
            BigDecimal num = item.getBigDecimal("num");
            invoiceQty = invoiceQty.add(num);
            list.add(yemLotnumber);
        }
        // 根据批次号寻找同类单据，单据状态不能为暂存
        // 开票数量 》收票数量，预警
        DynamicObject[] loaded = BusinessDataServiceHelper.load(bill.getDataEntityType().getName(),
                "id," +
                        "billno," +
                        "billstatus," +
                        "sim_original_bill_item.uav6_lotnumber," +
                        "sim_original_bill_item.num",
                new QFilter[]{
                        new QFilter("sim_original_bill_item.uav6_lotnumber", "in", list),
                        new QFilter("billstatus", "!=", "A")
                });
        if (loaded.length>0 ){
            for (DynamicObject loadedBill : loaded) {
                DynamicObjectCollection sim_original_bill_item = loadedBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject loadedItem : sim_original_bill_item) {
                    String yemLotnumber = loadedItem.getString("uav6_lotnumber");
                    // A loaded bill can also hold lines for other lots; only lines whose lot is in
                    // the list are counted. Example: a bill with L1 = 4 and L9 = 6, when the list
                    // is [L1], adds 4.
                    if (list.contains(yemLotnumber)){
                        BigDecimal num = loadedItem.getBigDecimal("num");
                        invoiceQty = invoiceQty.add(num);
                    }
                }
            }
        }
        // 查收票数量
        // 财务应付单
        DynamicObject[] apFinapbills = BusinessDataServiceHelper.load("ap_finapbill",
                "id," +
                        "billno," +
                        "detailentry.uav6_lotnumber," +
                        "detailentry.quantity",
                new QFilter[]{
                        new QFilter("detailentry.uav6_lotnumber", "in", list)
                });
        // Payable bills are selected if any detail line matches, so each line is filtered again
        // before its quantity is counted.
        for (DynamicObject apFinapbill : apFinapbills) {
            DynamicObjectCollection detailentry = apFinapbill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detail : detailentry) {
                String uav6_lotnumber = detail.getString("uav6_lotnumber");
                BigDecimal quantity = detail.getBigDecimal("quantity");
                if (list.contains(uav6_lotnumber)){
                    receiptQty = receiptQty.add(quantity);
                }
            }
        }
        // Example: this bill requests 10 on lot L1, other stored bills hold 5 and payables hold
        // 12, so 15 > 12 sets the flag and warns.
        if (invoiceQty.compareTo(receiptQty) > 0) {
            bill.set("uav6_excessinvtickets", true);
            // The quantities are printed at their own scale, unlike the rounded message in
            // originalqtycomparoto.
            addWarningMessage(dataEntity, "开票数量" +invoiceQty + "大于收票数量" + receiptQty+"，请确认！！！");
        } else {
            bill.set("uav6_excessinvtickets", false);
        }
        // The bill is saved in both branches, so the flag set above is stored during validation.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Totals this bill's line quantities and records material number to quantity. It maps the
     * lines' corebillid values through yem_pa_matchrelation from sale bill ids to procurement bill
     * ids. It then sums ap_invoice entry quantities whose corebillid is among those ids and whose
     * material number appears on this bill. A message is added when that matched total is below
     * the requested total.
     */
    private void check_duplicates(ExtendedDataEntity dataEntity, DynamicObject eDataEntity) {

        // 销售来源id
        List<Long> listid = new ArrayList<>();
        // 开票申请数量
        BigDecimal itemQty = BigDecimal.ZERO;
        BigDecimal matchedQty = BigDecimal.ZERO;
        // 物料编码
        Map<String, BigDecimal> map = new HashMap<>();

        DynamicObjectCollection simOriginalBillItem = eDataEntity.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : simOriginalBillItem) {
            // 核心来源id
            long corebillid = item.getLong("corebillid");
            // 物料编号
            DynamicObject goodsid = item.getDynamicObject("goodsid");
            // 数量
            BigDecimal num = item.getBigDecimal("num");
            itemQty = itemQty.add(num);
            // Lines without goodsid still count toward itemQty, but no invoice entry can be
            // matched to them by material.
            if(goodsid!=null){
                String number = goodsid.getString("number");
                // A repeated material number overwrites its earlier value; only the key set is
                // read later.
                map.put(number, num);
            }
            listid.add(corebillid);

        }
        List<Long> list = new ArrayList<>();
        // 配比关系表
        DynamicObject[] loaded = BusinessDataServiceHelper.load("yem_pa_matchrelation",
                "id," +
                        "billno," +
                        "yem_salebillid," +
                        "yem_procurebillid",
                new QFilter[]{
                        new QFilter("yem_salebillid", "in", listid)});
        for (DynamicObject pr : loaded) {
            long yemProcurebillid = pr.getLong("yem_procurebillid");
            list.add(yemProcurebillid);
        }

        // 应付发票
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                "id," +
                        "billno," +
                        "entry.corebillid",
                new QFilter[]{new QFilter("entry.corebillid", "in", list)});
        for (DynamicObject invoice : invoices) {

            DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject invEntry : entry) {
                DynamicObject material = invEntry.getDynamicObject("material");
                BigDecimal quantity = invEntry.getBigDecimal("quantity");
                if (material!= null){
                    String number = material.getString("number");
                    if (map.containsKey(number)){
                        matchedQty = matchedQty.add(quantity);
                    }
                }

            }
        }
        // Only a strictly smaller matched total adds the message; equal totals pass.
        if (matchedQty.compareTo(itemQty) < 0) {
            addMessage(dataEntity, "开票数量" +itemQty + "大于收票数量" + matchedQty+"，请确认！！！");
        }
    }
}
