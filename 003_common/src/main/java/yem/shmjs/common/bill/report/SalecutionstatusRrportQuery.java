/*
 * Builds a sales-contract execution report as one DataSet from approved sales orders and the bills
 * that follow them. query() first fills the two select lists through initAllFields, then builds a
 * QFilter for the orders and a where string for the finished rows. Each follow-up source (material
 * lines, settlements, invoice bills, invoices, outbound bills, match relations, purchase
 * contracts, receipts) is queried on its own and grouped by its link key. Each is then left-joined
 * onto the orders by order id or bill number. The last select adds derived price and amount
 * columns before the where string is applied.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yem.base.common.module.report.func.GroupConcatFunction;
import yem.base.common.module.report.func.GroupTopOneFunction;
import yem.base.common.utils.RptUtil;
import yem.base.common.utils.StringUtils;

/**
 * Report list data plug-in whose select lists are instance state shared between initAllFields and
 * query, so they must be rebuilt before the queries that read them.
 */
public class SalecutionstatusRrportQuery extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Passed as the algo key to every queryDataSet call in this class.
     */
    private static final String algoKey = SalecutionstatusRrportQuery.class.getName();

    /**
     * Select entries of the form "path alias" for the yem_cnb_salorder header query.
     */
    private final List<String> fieldKeys_sale = new ArrayList<>();

    /**
     * Select entries of the form "path alias" for the sim_original_bill query.
     */
    private final List<String> fieldKeys_sim = new ArrayList<>();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // The field lists belong to this plug-in and are refilled on every query; they are cleared
        // first so repeated runs do not keep adding the same select entries.
        initAllFields();

        // The same filter feeds both order queries, so the header rows and the material rows cover
        // the same set of orders.
        QFilter qFilter = this.getsQFilter(reportQueryParam);
        // Applied only at the very end, because uav6_material exists only after the material lines
        // are joined in.
        String where = this.getseleFilter(reportQueryParam);

        //销售合同基础数据
        DataSet yem_cnb_salorder = ORM.create().queryDataSet(algoKey,
                "yem_cnb_salorder",
                String.join(",", fieldKeys_sale),
                new QFilter[] { qFilter });

        //销售物料信息
        DataSet salorder_materialentry = ORM.create().queryDataSet(algoKey, "yem_cnb_salorder"
                , "id salecontractid,yem_materialentry.yem_material.id uav6_material,yem_materialentry.yem_qty uav6_contractqty,yem_materialentry.yem_amttax uav6_contractamt"
                , new QFilter[]{qFilter});
        // Collapses the material lines to one row per contract so the join does not multiply order
        // rows. The quantity and tax-included amount are summed, so lines of qty 10 and 5 give
        // uav6_contractqty 15. GroupTopOneFunction keeps one material value per contract.
        salorder_materialentry = salorder_materialentry.groupBy(new String[]{"salecontractid"}).agg(new GroupTopOneFunction(),"uav6_material","uav6_material").sum("uav6_contractqty").sum("uav6_contractamt").finish();
        //合并
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(salorder_materialentry).on("saleid", "salecontractid").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(salorder_materialentry)).finish();

        //结算通知单数量信息(过滤已经终结)
        DataSet sm_salesstatem = ORM.create().queryDataSet(algoKey,
                "yem_sm_salesstatem",
                "yem_sm_salesse_htxx.yem_contractno_dd yem_contractno_dd,yem_sm_salesse_htxx.yem_difqty uav6_settqty,yem_sm_salesse_htxx.yem_amountorder uav6_settamt",
                new QFilter[] { new QFilter("billstatus", "=", "C").and("yem_isfinalsett", "=", "B")});
        // Summed per contract number, not id; the join further down matches yem_contractno_dd
        // against the order's billno alias uav6_contractbillno.
        sm_salesstatem = sm_salesstatem.groupBy(new String[]{"yem_contractno_dd"}).sum("uav6_settqty").sum("uav6_settamt").finish();

        //查询出原始单据
        DataSet sim_original_bill = ORM.create().queryDataSet(algoKey,
                "sim_original_bill",
                String.join(",", fieldKeys_sim),
                new QFilter[] { new QFilter("billstatus", "=", "C")});
        // One row per core bill id, carrying total invoiced quantity and amount; joined to orders
        // through saleid.
        sim_original_bill = sim_original_bill.groupBy(new String[]{"ap_corebillid"}).sum("uav6_ticketqty").sum("uav6_ticketamt").finish();

        //查询增值税发票 这期间会有一对多 需要过滤数据
        DataSet sim_vatinvoice = ORM.create().queryDataSet(algoKey,"sim_vatinvoice"
                , "items.billsourceid ap_corebillids,(CASE WHEN issuetime is not null THEN TO_CHAR(issuetime,'YYYY-MM-DD') ELSE null END) uav6_invoicedate,invoiceno uav6_invoicenum"
                , new QFilter[]{new QFilter("billstatus", "=", "C")}).distinct();
        // Adds a Long copy of the source bill id, and the join with ap_corebillid uses that
        // column. The distinct() above drops repeated rows before grouping, so one invoice number
        // is not concatenated twice for the same bill.
        sim_vatinvoice = sim_vatinvoice.addField("Cast(ap_corebillids as Long) ap_corebillidxs","ap_corebillidxs");
        // GroupConcatFunction merges the dates and invoice numbers of all invoices for one bill
        // into single values.
        sim_vatinvoice = sim_vatinvoice.groupBy(new String[]{"ap_corebillidxs"}).agg(new GroupConcatFunction(),"uav6_invoicedate","uav6_invoicedate").agg(new GroupConcatFunction(),"uav6_invoicenum","uav6_invoicenum").finish();

        //合并
        sim_original_bill = sim_original_bill.leftJoin(sim_vatinvoice).on("ap_corebillid", "ap_corebillidxs").select(RptUtil.getDataSetFiledAlias(sim_original_bill),RptUtil.getDataSetFiledAlias(sim_vatinvoice)).finish();

        //已出库
        DataSet im_saloutbill = ORM.create().queryDataSet(algoKey,"im_saloutbill"
                , "billentry.mainbillid mainbillid,billentry.qty uav6_warehouseqty"
                , new QFilter[]{new QFilter("billstatus", "=", "C")});
        // Total outbound quantity per source sales order id (mainbillid).
        im_saloutbill = im_saloutbill.groupBy(new String[]{"mainbillid"}).sum("uav6_warehouseqty").finish();

        //匹配关系表
        DataSet yem_pa_matchrela = ORM.create().queryDataSet(algoKey,"yem_pa_matchrelation"
                , "yem_mainbillid_s yem_mainbillid_s,yem_mainbillno_p uav6_prcontract,yem_mainbillid_p yem_mainbillid_p,yem_matchqty uav6_corrquantity"
                , new QFilter[]{new QFilter("yem_procurebill.number", "=", "im_purinbill")});
        // Grouped by sales id, purchase contract number and purchase id. A sales order matched to
        // two purchase contracts therefore keeps two rows here and appears on two rows after the
        // join below.
        yem_pa_matchrela = yem_pa_matchrela.groupBy(new String[]{"yem_mainbillid_s", "uav6_prcontract", "yem_mainbillid_p"}).sum("uav6_corrquantity").finish();

        //采购合同号
        DataSet yem_cnb_purcontract = ORM.create().queryDataSet(algoKey, "yem_cnb_purcontract"
                , "id purid,yem_contractno uav6_yem_contractno"
                , new QFilter[]{new QFilter("billstatus", "=", "C")});

        //合并
        yem_pa_matchrela = yem_pa_matchrela.leftJoin(yem_cnb_purcontract).on("yem_mainbillid_p", "purid").select(RptUtil.getDataSetFiledAlias(yem_pa_matchrela),RptUtil.getDataSetFiledAlias(yem_cnb_purcontract)).finish();

        //销售收款单-销货款
        DataSet cas_recbill = ORM.create().queryDataSet(algoKey,"cas_recbill"
                , "entry.yem_salebillno.number salereid,entry.e_receivableamt uav6_payamts"
                , new QFilter[]{new QFilter("billstatus", "=", "C").or("billstatus","=","D").and("entry.yem_naturetype_e.number","=","1001")});
        // Collected goods payments summed per sales bill number, for nature 1001 only.
        cas_recbill=cas_recbill.groupBy(new String[]{"salereid"}).sum("uav6_payamts").finish();

        //其他应收单-销货款
        DataSet ar_receivedbill = ORM.create().queryDataSet(algoKey,"ar_receivedbill"
                , "entry.yem_salebillno.number salerenums,entry.e_amount e_amount"
                , new QFilter[]{new QFilter("billstatus", "=", "C").and("yem_natureofpt.number","=","1001")});
        // Other receivables of nature 1001 summed per sales bill number; combined with
        // uav6_payamts in the final select.
        ar_receivedbill = ar_receivedbill.groupBy(new String[]{"salerenums"}).sum("e_amount").finish();

        //销售收款单-预付款
        DataSet cas_recbill_s = ORM.create().queryDataSet(algoKey,"cas_recbill"
                , "entry.yem_salebillno.number salereids,entry.e_receivableamt uav6_depositamts"
                , new QFilter[]{new QFilter("billstatus", "=", "C").or("billstatus","=","D").and("entry.yem_naturetype_e.number","=","BD-0006")});
        // Same source as cas_recbill but nature BD-0006, giving the deposit receipts per sales
        // bill number.
        cas_recbill_s=cas_recbill_s.groupBy(new String[]{"salereids"}).sum("uav6_depositamts").finish();

        //其他应收单-预付款
        DataSet ar_receivedbill_s = ORM.create().queryDataSet(algoKey,"ar_receivedbill"
                , "entry.yem_salebillno.number salereidxs,entry.e_amount e_amounts"
                , new QFilter[]{new QFilter("billstatus", "=", "C").and("yem_natureofpt.number","=","BD-0006")});
        // Other receivables of nature BD-0006 per sales bill number; combined with
        // uav6_depositamts in the final select.
        ar_receivedbill_s = ar_receivedbill_s.groupBy(new String[]{"salereidxs"}).sum("e_amounts").finish();

        //获取原始单据表和结算表进行数据和并
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(sim_original_bill).on("saleid", "ap_corebillid").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(sim_original_bill)).finish();
        // Settlements link by bill number, while invoice bills, outbound bills and match relations
        // link by order id.
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(sm_salesstatem).on("uav6_contractbillno", "yem_contractno_dd").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(sm_salesstatem)).finish();
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(im_saloutbill).on("saleid", "mainbillid").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(im_saloutbill)).finish();
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(yem_pa_matchrela).on("saleid", "yem_mainbillid_s").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(yem_pa_matchrela)).finish();

        // The four receipt sets all link on the order bill number; their sums are combined in the
        // final select.
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(cas_recbill).on("uav6_contractbillno", "salereid").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(cas_recbill)).finish();
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(ar_receivedbill).on("uav6_contractbillno", "salerenums").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(ar_receivedbill)).finish();
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(cas_recbill_s).on("uav6_contractbillno", "salereids").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(cas_recbill_s)).finish();
        yem_cnb_salorder = yem_cnb_salorder.leftJoin(ar_receivedbill_s).on("uav6_contractbillno", "salereidxs").select(RptUtil.getDataSetFiledAlias(yem_cnb_salorder),RptUtil.getDataSetFiledAlias(ar_receivedbill_s)).finish();

        //输出的字段
        List<String> order_aliasList = RptUtil.getDataSetAliasList(yem_cnb_salorder);
        // Example: uav6_contractamt 1000 and uav6_contractqty 4 give uav6_contractprice 250.
        order_aliasList.add("uav6_contractamt / uav6_contractqty uav6_contractprice");//合同单价=合同金额/合同数量
        order_aliasList.add("uav6_settamt / uav6_settqty uav6_settprice");//结算单价=结算金额/结算数量
        // A side with no bills adds nothing; with neither the amount stays empty.
        order_aliasList.add("(CASE WHEN e_amount is null THEN uav6_payamts WHEN uav6_payamts is null THEN e_amount ELSE e_amount + uav6_payamts END) uav6_payamt");//已收货款=销售收款单-销货款+其他应收单-销货款
        order_aliasList.add("(CASE WHEN e_amounts is null THEN uav6_depositamts WHEN uav6_depositamts is null THEN e_amounts ELSE e_amounts + uav6_depositamts END) uav6_depositamt");//已收预付款=销售收款单-预付款+其他应收单-预付款

        //最后输出
        DataSet dataSet = yem_cnb_salorder.select(order_aliasList.toArray(new String[0]));
        // Keeps only rows matching the optional material condition from getseleFilter.
        return dataSet.where(where);
    }

    /**
     * Starts from approved orders (billstatus C) and ANDs one condition for each filter-panel
     * field that is set; unset fields add nothing. Multi-select org and department turn into IN
     * lists of their ids. The date range is added only when both ends are given, and both bounds
     * are inclusive, so a single date on its own is ignored.
     */
    private QFilter getsQFilter(ReportQueryParam queryParam){
        FilterInfo filterInfo = queryParam.getFilter();
        QFilter qFilter = new QFilter("billstatus", "=", "C");

        //业务单元
        DynamicObjectCollection uav6_orgfilter = filterInfo.getDynamicObjectCollection("uav6_orgfilter");
        if (uav6_orgfilter != null){
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject: uav6_orgfilter) {
                long id = dynamicObject.getLong("id");
                ids.add(id);
            }
            qFilter = qFilter.and("org.id", QCP.in, ids);
        }

        //销售部门
        DynamicObjectCollection uav6_deptfilter = filterInfo.getDynamicObjectCollection("uav6_deptfilter");
        if (uav6_deptfilter != null){
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject: uav6_deptfilter) {
                long id = dynamicObject.getLong("id");
                ids.add(id);
            }
            qFilter = qFilter.and("yem_department.id", QCP.in, ids);
        }

        //购货单位
        DynamicObject uav6_supplierfilter = filterInfo.getDynamicObject("uav6_supplierfilter");
        if (uav6_supplierfilter != null){
            qFilter = qFilter.and("yem_customer.id", QCP.equals, uav6_supplierfilter.getLong("id"));
        }

        //合同号
        String uav6_contractnumfilter = filterInfo.getString("uav6_contractnumfilter");
        if (StringUtils.isNotEmpty(uav6_contractnumfilter)){
            qFilter = qFilter.and("yem_contractno", QCP.equals, uav6_contractnumfilter);
        }

        //原始单据号
        String uav6_contractbillnofilter = filterInfo.getString("uav6_contractbillnofilter");
        if (StringUtils.isNotEmpty(uav6_contractbillnofilter)){
            qFilter = qFilter.and("billno", QCP.equals, uav6_contractbillnofilter);
        }

        //销售协议号
        DynamicObject uav6_agreefilter = filterInfo.getDynamicObject("uav6_agreefilter");
        if (uav6_agreefilter != null){
            qFilter = qFilter.and("uav6_saleagree.id", QCP.equals, uav6_agreefilter.getLong("id"));
        }

        //业务类型
        DynamicObject uav6_bustypefilter = filterInfo.getDynamicObject("uav6_bustypefilter");
        if (uav6_bustypefilter != null){
            qFilter = qFilter.and("uav6_businesstype.id", QCP.equals, uav6_bustypefilter.getLong("id"));
        }

        //策略报告单号
        DynamicObject uav6_strategynumfilter = filterInfo.getDynamicObject("uav6_strategynumfilter");
        if (uav6_strategynumfilter != null){
            qFilter = qFilter.and("uav6_strategyreport.id", QCP.equals, uav6_strategynumfilter.getLong("id"));
        }

        //日期选择
        Date uav6_datestartfilter = filterInfo.getDate("uav6_datestartfilter");
        Date uav6_dateendfilter = filterInfo.getDate("uav6_dateendfilter");
        if (uav6_datestartfilter != null && uav6_dateendfilter != null){
            qFilter = qFilter.and("yem_bizdate", QCP.large_equals, uav6_datestartfilter);
            qFilter = qFilter.and("yem_bizdate", QCP.less_equals, uav6_dateendfilter);
        }
        return qFilter;
    }

    /**
     * Starts from "1 = 1" so each condition can be appended with " and ". For a material with id
     * 123 the result is "1 = 1 and uav6_material = 123". With no material chosen, the where clause
     * keeps every row.
     */
    private String getseleFilter(ReportQueryParam queryParam){
        FilterInfo filterInfo = queryParam.getFilter();

        String where = "1 = 1";
        //产品代码
        DynamicObject uav6_materialfilter = filterInfo.getDynamicObject("uav6_materialfilter");
        if (uav6_materialfilter != null){
            where = String.format("%s and uav6_material = %s", where, uav6_materialfilter.getLong("id"));
        }

        return where;
    }

    /**
     * Rebuilds both select lists from scratch. addFields entries feed the order header query, and
     * addapFields entries feed the sim_original_bill query. The aliases given here are the column
     * names that query() later groups and joins on, such as saleid, uav6_contractbillno and
     * ap_corebillid.
     */
    private void initAllFields() {
        fieldKeys_sale.clear();
        fieldKeys_sim.clear();

        //单据ID
        addFields("saleid", "id");
        //业务单元
        addFields("uav6_org", "org.id");
        //销售部门
        addFields("uav6_dept", "yem_department.id");
        //策略报告
        addFields("uav6_strategyreport", "uav6_strategyreport.id");
        //业务类型
        addFields("uav6_businesstype", "uav6_businesstype.id");
        //合同日期
        addFields("uav6_contractdate", "yem_bizdate");
        //协议号
        addFields("uav6_agreenum", "uav6_saleagree.name");
        //原始单据号
        addFields("uav6_contractbillno", "billno");
        //合同号
        addFields("uav6_contractno", "yem_contractno");
        //策略报告单价
        addFields("uav6_warbenchprice", "uav6_warbenchprice");
        //购货单位
        addFields("uav6_customer", "yem_customer.id");
        //计价方式
        addFields("uav6_pricingtype", "yem_pricingtype");
        //合同仓库
        addFields("uav6_contware", "uav6_warehouse.id");
        //对应开票核心单据ID
        addapFields("ap_corebillid", "sim_original_bill_item.corebillid");
        //开票数量
        addapFields("uav6_ticketqty", "sim_original_bill_item.num");
        //开票金额(含税)
        addapFields("uav6_ticketamt", "sim_original_bill_item.taxamount");
    }

    /**
     * Passes null as the second list, so only fieldKeys_sale grows.
     */
    private void addFields(String fieldKey, String ... fieldKeys) {
        addFields(fieldKeys_sale, null, fieldKey, fieldKeys);
    }

    /**
     * Passes null as the second list, so only fieldKeys_sim grows.
     */
    private void addapFields(String fieldKey, String ... fieldKeys) {
        addFields(fieldKeys_sim, null, fieldKey, fieldKeys);
    }

    /**
     * Formats one select entry and appends it to each non-null target list. With no paths, the
     * alias alone is used. With one path, both lists get "path alias", e.g. ("saleid", "id") gives
     * "id saleid". With two paths, each list gets its own path under the same alias. With three or
     * more, nothing is added.
     */
    private static void addFields(List<String> targetKeys1, List<String> targetKeys2, String fieldKey, String... fieldKeys) {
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

        if (targetKeys1 != null) {
            targetKeys1.add(fieldKey1);
        }
        if (targetKeys2 != null) {
            targetKeys2.add(fieldKey2);
        }
    }
}
