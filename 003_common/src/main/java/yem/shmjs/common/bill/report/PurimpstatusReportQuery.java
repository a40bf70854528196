/*
 * Builds the purchase contract status report as one dataset. query fills the two field-key lists,
 * builds a contract filter and a material condition, and loads approved contracts with their
 * material entries summed per contract. It then left-joins per-contract summaries onto each
 * contract row: approved payable bills with invoice dates and numbers, inbound bills, and payment
 * and paid bills for goods and for deposits. Computed price and amount columns are added last,
 * then the material condition filters the rows. The field-key lists are instance state, cleared
 * and refilled by initAllFields at the start of every query call.
 */
package yem.shmjs.common.bill.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yem.base.common.module.report.func.GroupConcatFunction;
import yem.base.common.module.report.func.GroupTopOneFunction;
import yem.base.common.utils.RptUtil;
import yem.base.common.utils.StringUtils;

public class PurimpstatusReportQuery extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Passed as the algo key to every queryDataSet call in query.
     */
    private static final String algoKey = PurimpstatusReportQuery.class.getName();
    /**
     * Select entries of the form "path alias" for the contract query, filled by addFields.
     */
    private final List<String> fieldKeys_pur = new ArrayList<>();
    /**
     * Select entries of the form "path alias" for the payable bill query, filled by addapFields.
     */
    private final List<String> fieldKeys_ap = new ArrayList<>();
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Must run before the first query, because the lists are joined into select strings; the
        // clear inside it stops a repeated query from selecting each column twice.
        initAllFields();
        // The filter applies only to the two contract queries; the payable, inbound, payment and
        // paid bill queries filter only on bill status and nature.
        QFilter qFilter=getsQFilter(reportQueryParam);
        // The material condition can only run at the end, because uav6_material exists only after
        // the entries are grouped and joined.
        String where = getseleFilter(reportQueryParam);
        // 数据查询
        DataSet yem_cnb_purcontract=ORM.create().queryDataSet(algoKey, "yem_cnb_purcontract", String.join(",",fieldKeys_pur),new QFilter[]{qFilter});
        // Returns one row per material entry, under the same filter, so the entries belong to the
        // same contracts as the header query.
        DataSet purcontract_materialentry=ORM.create().queryDataSet(algoKey, "yem_cnb_purcontract", "id purcontractid,yem_materialentry.yem_material.id uav6_material,yem_materialentry.yem_qty uav6_contractqty,yem_materialentry.yem_amttax uav6_contractamt",new QFilter[]{qFilter});//合同物料
        // After grouping there is one row per contract: quantity and amount are summed over its
        // entries, and GroupTopOneFunction reduces the entry materials to one uav6_material value.
        purcontract_materialentry=purcontract_materialentry.groupBy(new String[]{"purcontractid"}).agg(new GroupTopOneFunction(), "uav6_material", "uav6_material").sum("uav6_contractqty").sum("uav6_contractamt").finish();
        // The left join keeps contracts with no entries; their quantity and amount are null, so
        // the contract price below falls back to 0.
        yem_cnb_purcontract=yem_cnb_purcontract.leftJoin(purcontract_materialentry).on("purid","purcontractid").select(RptUtil.getDataSetFiledAlias(yem_cnb_purcontract), RptUtil.getDataSetFiledAlias(purcontract_materialentry)).finish();
        // Approved payable bills are read with no organisation or date filter, one row per detail
        // entry, and later matched to contracts by contract id.
        DataSet ap_finapbill=ORM.create().queryDataSet(algoKey, "ap_finapbill", String.join(",", fieldKeys_ap), new QFilter[]{new QFilter("billstatus","=","C")});
        // Grouping by core bill id gives one row per contract, so a contract with several payable
        // bills gets their quantities and amounts added together.
        ap_finapbill=ap_finapbill.groupBy(new String[]{"ap_corebillid"}).sum("uav6_ticketqty").sum("uav6_ticketamt").sum("uav6_ticketamttax").finish();
        // Dates are turned into text so they can be joined into a string. distinct drops repeated
        // date and number pairs that come from pairing detail entries with invoice entries.
        DataSet ap_finapbill_inventry=ORM.create().queryDataSet(algoKey, "ap_finapbill", "detailentry.corebillid ap_corebillids,(CASE WHEN inventry.i_invoicedate is not null THEN TO_CHAR(inventry.i_invoicedate,'YYYY-MM-DD') ELSE null END) uav6_invoicedate,inventry.i_invoiceno uav6_invoicenum", new QFilter[]{new QFilter("billstatus","=","C")}).distinct();
        // Each contract gets its invoice dates and invoice numbers as joined strings.
        ap_finapbill_inventry=ap_finapbill_inventry.groupBy(new String[]{"ap_corebillids"}).agg(new GroupConcatFunction(), "uav6_invoicedate", "uav6_invoicedate").agg(new GroupConcatFunction(), "uav6_invoicenum", "uav6_invoicenum").finish();
        ap_finapbill=ap_finapbill.leftJoin(ap_finapbill_inventry).on("ap_corebillid","ap_corebillids").select(RptUtil.getDataSetFiledAlias(ap_finapbill),RptUtil.getDataSetFiledAlias(ap_finapbill_inventry)).finish();
        // Payment bills point to the contract by bill number, not id, so this summary and the
        // three below join on uav6_contractbillno.
        DataSet cas_paybill=ORM.create().queryDataSet(algoKey, "cas_paybill", "entry.yem_purbillno.number pureid,entry.e_payableamt uav6_payamts",new QFilter[]{new QFilter("billstatus","=","C").or("billstatus","=","D").and("yem_naturetype.number","=","2001")});
        //2001货款（付款单）
        cas_paybill=cas_paybill.groupBy(new String[]{"pureid"}).sum("uav6_payamts").finish();
        // Paid bills count only at status C, while the payment bills above also accept D.
        DataSet ap_paidbill=ORM.create().queryDataSet(algoKey, "ap_paidbill", "entry.yem_purbillno.number purenums,entry.e_actamt e_actamt",new QFilter[]{new QFilter("billstatus","=","C").and("yem_natureofpt.number","=","2001")}); //货款
        ap_paidbill=ap_paidbill.groupBy(new String[]{"purenums"}).sum("e_actamt").finish();
        // Same as the goods payment query, but with the deposit nature.
        DataSet cas_paybill_s=ORM.create().queryDataSet(algoKey, "cas_paybill", "entry.yem_purbillno.number pureids,entry.e_payableamt uav6_depositamts",new QFilter[]{new QFilter("billstatus","=","C").or("billstatus","=","D").and("yem_naturetype.number","=","BD-0008")});
        //BD-0008 保证金（付款单)
        cas_paybill_s=cas_paybill_s.groupBy(new String[]{"pureids"}).sum("uav6_depositamts").finish();
        // Deposit counterpart of the goods paid bill query.
        DataSet ap_paidbill_s=ORM.create().queryDataSet(algoKey, "ap_paidbill", "entry.yem_purbillno.number pureidxs,entry.e_actamt e_actamts",new QFilter[]{new QFilter("billstatus","=","C").and("yem_natureofpt.number","=","BD-0008")});//保证金
        ap_paidbill_s=ap_paidbill_s.groupBy(new String[]{"pureidxs"}).sum("e_actamts").finish();
        DataSet im_purinbill=ORM.create().queryDataSet(algoKey, "im_purinbill", "billentry.mainbillid mainbillid,billentry.qty uav6_warehouseqty,billentry.warehouse.name uav6_warehouse", new QFilter[]{new QFilter("billstatus","=","C")});
        // Per contract, inbound quantities are summed and warehouse names are joined with ";".
        im_purinbill=im_purinbill.groupBy(new String[]{"mainbillid"}).sum("uav6_warehouseqty").groupConcat("uav6_warehouse","uav6_warehouse",";").finish();
        // Every right-hand set is grouped by its join key, so each left join adds at most one row
        // per contract and never multiplies contract rows.
        yem_cnb_purcontract=yem_cnb_purcontract.leftJoin(ap_finapbill).on("purid", "ap_corebillid")
                .select(RptUtil.getDataSetFiledAlias(yem_cnb_purcontract), RptUtil.getDataSetFiledAlias(ap_finapbill)).finish();
        yem_cnb_purcontract=yem_cnb_purcontract.leftJoin(im_purinbill).on("purid", "mainbillid")
                .select(RptUtil.getDataSetFiledAlias(yem_cnb_purcontract), RptUtil.getDataSetFiledAlias(im_purinbill)).finish();
        yem_cnb_purcontract=yem_cnb_purcontract.leftJoin(cas_paybill).on("uav6_contractbillno","pureid")
                .select(RptUtil.getDataSetFiledAlias(yem_cnb_purcontract), RptUtil.getDataSetFiledAlias(cas_paybill)).finish();
        yem_cnb_purcontract=yem_cnb_purcontract.leftJoin(ap_paidbill).on("uav6_contractbillno","purenums")
                .select(RptUtil.getDataSetFiledAlias(yem_cnb_purcontract), RptUtil.getDataSetFiledAlias(ap_paidbill)).finish();
        yem_cnb_purcontract=yem_cnb_purcontract.leftJoin(cas_paybill_s).on("uav6_contractbillno","pureids")
                .select(RptUtil.getDataSetFiledAlias(yem_cnb_purcontract), RptUtil.getDataSetFiledAlias(cas_paybill_s)).finish();
        yem_cnb_purcontract=yem_cnb_purcontract.leftJoin(ap_paidbill_s).on("uav6_contractbillno","pureidxs")
                .select(RptUtil.getDataSetFiledAlias(yem_cnb_purcontract), RptUtil.getDataSetFiledAlias(ap_paidbill_s)).finish();
        // Starts the final select from every current column, so the computed columns are added
        // without dropping any.
        List<String> order_aliasList = RptUtil.getDataSetAliasList(yem_cnb_purcontract);
        // Contract price is the summed entry amount over the summed quantity; 1000 / 40 gives 25. Like the
        // settlement price it is 0 unless amount and quantity are both above zero.
        order_aliasList.add("(CASE WHEN uav6_contractamt > 0 and uav6_contractqty > 0 THEN uav6_contractamt / uav6_contractqty ELSE 0 END) uav6_contractprice");
        // Settlement price works the same way; 900 / 30 gives 30, and it is 0 when either value is
        // zero, negative or null.
        order_aliasList.add("(CASE WHEN uav6_settamt > 0 and uav6_settqty > 0 THEN uav6_settamt / uav6_settqty ELSE 0 END) uav6_settprice");
        // Paid amount adds the paid bill amount to the payment bill payable amount; 300 + 200
        // gives 500. A side with no bills adds nothing; with neither the amount stays empty.
        order_aliasList.add("(CASE WHEN e_actamt is null THEN uav6_payamts WHEN uav6_payamts is null THEN e_actamt ELSE e_actamt + uav6_payamts END) uav6_payamt");
        // Deposit amount combines the same way; 100 with no deposit payment bill gives 100.
        order_aliasList.add("(CASE WHEN e_actamts is null THEN uav6_depositamts WHEN uav6_depositamts is null THEN e_actamts ELSE e_actamts + uav6_depositamts END) uav6_depositamt");
        DataSet dataSet = yem_cnb_purcontract.select(order_aliasList.toArray(new String[0]));
        // With no material chosen the condition is "1 = 1", so every contract row is returned.
        return dataSet.where(where);
    }
    /**
     * Starts from approved contracts and ANDs in one condition for each report filter that has a
     * value; filters left empty add nothing.
     */
    private QFilter getsQFilter(ReportQueryParam queryParam) {
        FilterInfo filterInfo=queryParam.getFilter();
        QFilter qFilter = new QFilter("billstatus","=","C");
        // 组织
        DynamicObjectCollection uav6_orgfilter = filterInfo.getDynamicObjectCollection("uav6_orgfilter");
        if (uav6_orgfilter != null) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject : uav6_orgfilter) {
                long id = dynamicObject.getLong("id");
                ids.add(id);
            }
            // Null org collections are skipped; otherwise the ids of every selected organisation
            // are matched with "in".
            qFilter = qFilter.and("org.id", "in", ids);
        }
        //部门
        DynamicObjectCollection uav6_deptfilter = filterInfo.getDynamicObjectCollection("uav6_deptfilter");
        if (uav6_deptfilter != null) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject : uav6_deptfilter) {
                long id = dynamicObject.getLong("id");
                ids.add(id);
            }
            qFilter = qFilter.and("yem_department.id", "in", ids);
        }
        //供应商
        DynamicObject uav6_supplierfilter=filterInfo.getDynamicObject("uav6_supplierfilter");
        if(uav6_supplierfilter!=null){
            // Supplier, agreement, business type and strategy filters are single objects, matched
            // on id equality.
            qFilter=qFilter.and("yem_supplier.id", "=",uav6_supplierfilter.getLong("id"));
        }
        //合同号
        String uav6_contractnumfilter=filterInfo.getString("uav6_contractnumfilter");
        // StringUtils.isNotEmpty skips both null and empty text, so a blank contract number adds
        // no condition.
        if(StringUtils.isNotEmpty(uav6_contractnumfilter)){
            qFilter=qFilter.and("yem_contractno", "=",uav6_contractnumfilter);
        }
        //合同单号
        String uav6_contractbillnofilter=filterInfo.getString("uav6_contractbillnofilter");
        if(StringUtils.isNotEmpty(uav6_contractbillnofilter)){
            qFilter=qFilter.and("billno", "=",uav6_contractbillnofilter);
        }
        //采购协议
        DynamicObject uav6_agreefilter=filterInfo.getDynamicObject("uav6_agreefilter");
        if(uav6_agreefilter!=null){
            qFilter=qFilter.and("uav6_puragree.id", "=",uav6_agreefilter.getLong("id"));
        }
        //业务类型
        DynamicObject uav6_bustypefilter=filterInfo.getDynamicObject("uav6_bustypefilter");
        if(uav6_bustypefilter!=null){
            qFilter=qFilter.and("uav6_businesstype.id", "=",uav6_bustypefilter.getLong("id"));
        }
        //战略移报
        DynamicObject uav6_strategynumfilter=filterInfo.getDynamicObject("uav6_strategynumfilter");
        if(uav6_strategynumfilter!=null){
            qFilter=qFilter.and("uav6_strategyreport.id", "=",uav6_strategynumfilter.getLong("id"));
        }
        //日期
        Date uav6_datestartfilter=filterInfo.getDate("uav6_datestartfilter");
        Date uav6_dateendfilter=filterInfo.getDate("uav6_dateendfilter");
        // The range applies only when both ends are set; a start or end date alone is ignored.
        // Both bounds are inclusive.
        if(uav6_datestartfilter!=null && uav6_dateendfilter!=null){
            qFilter=qFilter.and("yem_bizdate", ">=", uav6_datestartfilter);
            qFilter=qFilter.and("yem_bizdate", "<=", uav6_dateendfilter);
        }
        return qFilter;
    }
    /**
     * Returns a condition string for DataSet.where. It starts from "1 = 1" so that conditions can
     * be appended with "and"; material id 123 gives "1 = 1 and uav6_material = 123".
     */
    private String getseleFilter(ReportQueryParam queryParam) {
        FilterInfo filterInfo=queryParam.getFilter();
        String where = "1 = 1";
        //物料
        DynamicObject uav6_materialfilter=filterInfo.getDynamicObject("uav6_materialfilter");
        if(uav6_materialfilter!=null){
            where=String.format("%s and uav6_material = %s", where,uav6_materialfilter.getLong("id"));
        }
        return where;
    }
    private void initAllFields() {
        fieldKeys_pur.clear();
        fieldKeys_ap.clear();
        // purid is the contract id used as the join key for the entry, payable and inbound
        // summaries.
        addFields("purid","id");
        addFields("uav6_org","org.id");//组织
        addFields("uav6_dept","yem_department.id");//部门
        addFields("uav6_strategyreport","uav6_strategyreport.id");//战略移报
        addFields("uav6_businesstype","uav6_businesstype.id");//业务类型
        addFields("uav6_contractdate","yem_bizdate");//合同日期
        addFields("uav6_agreenum","uav6_puragree.name");//协议号
        addFields("uav6_contractbillno","billno");//合同单号
        addFields("uav6_contractno","yem_contractno");//合同号
        addFields("uav6_warbenchprice","uav6_warbenchprice");//仓存基准价
        addFields("uav6_supplier","yem_supplier.id");//供应商
        addFields("uav6_pricingtype","yem_pricingtype");//计价方式
        addFields("uav6_contware","uav6_warehouse.id");//合同仓库
        addFields("uav6_settamt","uav6_settleamt");//结算金额
        addFields("uav6_settqty","uav6_settleqty");//结算数量
        // ap_corebillid is the payable bill key that matches purid in the join.
        addapFields("ap_corebillid","detailentry.corebillid");
        addapFields("uav6_ticketqty","detailentry.quantity");//发票数量
        addapFields("uav6_ticketamt","detailentry.e_amount");//发票金额
        addapFields("uav6_ticketamttax","detailentry.e_pricetaxtotal");//价税合计
    }
    /**
     * Passes null as the second list, so only the contract list receives the entry.
     */
    private void addFields(String fieldKey, String... fieldKeys) {
        addFields(fieldKeys_pur, null, fieldKey, fieldKeys);
    }
    private void addapFields(String fieldKey, String... fieldKeys) {
        addFields(fieldKeys_ap, null, fieldKey, fieldKeys);
    }
    /**
     * Builds "path alias" strings: no paths gives the bare alias, one path goes to both lists, and
     * two paths give each list its own path. With three or more paths nothing is added. For
     * example, ("purid", "id") adds "id purid".
     */
    private static void addFields(List<String> fieldKeys1, List<String> fieldKeys2, String fieldKey, String... fieldKeys) {
        String fieldKey1;
        String fieldKey2;
        switch (fieldKeys.length) {
            case 0:
                fieldKey1 = fieldKey;
                fieldKey2 = fieldKey;
                break;
            case 1:
                fieldKey1 = fieldKeys[0] + " " + fieldKey;
                fieldKey2 = fieldKeys[0] + " " + fieldKey;
                break;
            case 2:
                fieldKey1 = fieldKeys[0] + " " + fieldKey;
                fieldKey2 = fieldKeys[1] + " " + fieldKey;
                break;
            default:
                return;
        }
        // A null list is skipped, which lets the wrappers fill only one list.
        if (fieldKeys1 != null)
            fieldKeys1.add(fieldKey1);
        if (fieldKeys2 != null)
            fieldKeys2.add(fieldKey2);
    }
}
