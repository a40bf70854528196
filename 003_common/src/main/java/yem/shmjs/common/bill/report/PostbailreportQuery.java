/*
 * Builds the deposit report dataset from unfinished purchase contracts and sales orders that have
 * a warranty plan and billstatus "C". initAllFields must run first: it fills both field lists in
 * the same order, so the two queries return matching columns and can be unioned. The union is then
 * left-joined in turn with the per-contract market price, a completion flag for spot contracts
 * whose effective date has passed, and the summed order quantity per contract. Finally the filter
 * text built by getWhere is applied.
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

import yem.base.common.module.report.func.GroupTopOneFunction;
import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;

public class PostbailreportQuery extends AbstractReportListDataPlugin implements Plugin {
    // 算法key
    private static final String algoKey = PostbailreportQuery.class.getName();

    /** 定义一个list,获取yem_cnb_purcontract查询字段 */
    private final List<String> fieldKeys_pur = new ArrayList<>();
    /** 定义一个list,获取yem_cnb_salorder查询字段 */
    private final List<String> fieldKeys_sela = new ArrayList<>();

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) {
        // The field lists belong to this plug-in and are rebuilt here on every query, so both are
        // filled before the queries read them.
        initAllFields();
        // The where text refers to report aliases such as yem_contracttype, so it can only be
        // applied after the queries and joins produce those columns.
        String where = getWhere(queryParam);
        // 获取采购合同所有
        DataSet dataSet_pur = ORM.create().queryDataSet(algoKey,"yem_cnb_purcontract", String.join(",", fieldKeys_pur), new QFilter[] {
                new QFilter("uav6_contcompleted", "=", false).and("uav6_pi_warantyplan.id", ">", 0).and("billstatus", "=", "C")});
        //获取yem_cnb_salorder所有
        DataSet dataSet_sela = ORM.create().queryDataSet(algoKey,"yem_cnb_salorder", String.join(",", fieldKeys_sela), new QFilter[] {
                new QFilter("uav6_contcompleted", "=", false).and("uav6_pi_warantyplan.id", ">", 0).and("billstatus", "=", "C")});

        // 查询认定行市，并取合同交易单的最新一条数据
        DataSet dataSet_price = ORM.create().queryDataSet(algoKey,"yem_te_marketprice", "yem_contractor,yem_price", null, "createtime desc");
        // Rows arrive ordered by createtime descending and are grouped by contract, so each
        // contract is left with a single yem_price taken from that ordering.
        dataSet_price = dataSet_price.groupBy(new String[]{"yem_contractor"}).agg(new GroupTopOneFunction(), "yem_price", "yem_price").finish();
        // 查询预定结单量
        DataSet dataSet_appraise = ORM.create().queryDataSet(algoKey,"yem_fw_appraise", "yem_corebillid yem_contractbillid,uav6_orderpriqty yem_ydjnum", new QFilter[]{
                new QFilter("billstatus", "=", "C")});
        // Quantities are summed per contract bill id; two audited records of 30 and 20 for one
        // contract give yem_ydjnum 50.
        dataSet_appraise = dataSet_appraise.groupBy(new String[]{"yem_contractbillid"}).sum("yem_ydjnum").finish();

        // 获取采购合同和销售合同的并集
        DataSet dataSet_union = dataSet_pur.union(dataSet_sela);

        // 查询生效日期早于当前时间的现货合同，标记为合同已完成
        DataSet dataSet_cnd = ORM.create().queryDataSet(algoKey,"yem_bd_contractor", "id contractoid,1 yem_contcompleted",
                new QFilter[]{new QFilter("uav6_effectivedate", "<", new Date())});

        // 关联具体合同的认定行市
        dataSet_union = dataSet_union.leftJoin(dataSet_price).on("yem_catchupcontractid", "yem_contractor")
                .select(RptUtil.getDataSetFiledAlias(dataSet_union), RptUtil.getDataSetFiledAlias(dataSet_price)).finish();
        // 关联现货合同
        dataSet_union = dataSet_union.leftJoin(dataSet_cnd).on("yem_catchupcontractid", "contractoid")
                .select(RptUtil.getDataSetFiledAlias(dataSet_union), RptUtil.getDataSetFiledAlias(dataSet_cnd)).finish();
        // 关联结单量
        dataSet_union = dataSet_union.leftJoin(dataSet_appraise).on("yem_contractid", "yem_contractbillid")
                .select(RptUtil.getDataSetFiledAlias(dataSet_union), RptUtil.getDataSetFiledAlias(dataSet_appraise)).finish();
        // Applied last, so filters on type, bill number or org narrow the joined result, not each
        // source query.
        return dataSet_union.where(where);
    }

    /**
    * 给sql拼接where字段
    */
    private String getWhere (ReportQueryParam queryParam){
        FilterInfo filter = queryParam.getFilter();
        // Starting from "1 = 1" lets each condition be appended with " and "; with no filter set,
        // the text stays "1 = 1" and keeps all rows.
        String where = "1 = 1";
        String yem_contracttypes = filter.getString("yem_contracttypes");
        if (YEM.isNotEmpty(yem_contracttypes)){
            // 转义单引号，防止拼接注入
            where += " and yem_contracttype = '" + yem_contracttypes.replace("'", "''") + "'";
        }
        String yem_contractbillnos = filter.getString("yem_contractbillnos");
        if (YEM.isNotEmpty(yem_contractbillnos)){
            where += " and yem_contractbillno = '" + yem_contractbillnos.replace("'", "''") + "'";
        }
        DynamicObjectCollection yem_orgs = filter.getDynamicObjectCollection("yem_orgs");
        if (YEM.isNotEmpty(yem_orgs)){
            List<String> orgids = new ArrayList<>();
            for (DynamicObject org : yem_orgs){
                orgids.add(org.getString("id"));
            }
            // Ids are joined without quotes; orgs 101 and 102 give "yem_org in (101,102)".
            String join = String.join(",", orgids);
            where += " and yem_org in (" + join  + ")";
        }
        return where;
    }

    /**
    * 初始化字段
    * 第一个字段key，为前端报表字段；后边的为数据库字段
    */
    private void initAllFields(){
        // 清除上次查询存放的合同字段值
        fieldKeys_pur.clear();
        // Both lists are cleared so that a repeated query on the same instance does not add every
        // column a second time.
        fieldKeys_sela.clear();
        // Each call adds one column to both lists, so the call order here fixes the column order
        // of both queries.
        addFields("yem_contractid","id");
        // Two sources give each side its own constant: purchase rows get 'A' and sales rows 'B' as
        // yem_contracttype, which the type filter relies on.
        addFields("yem_contracttype","'A'","'B'");
        addFields("yem_contractbillno","billno");
        addFields("yem_contractno","yem_contractno");
        addFields("yem_org","org.id");
        addFields("yem_pricingtype","yem_pricingtype");
        addFields("yem_catchupcontract", "yem_spotprice");
        addFields("yem_catchupcontractid", "yem_spotprice.id");
        addFields("yem_pi_warantyplan","uav6_pi_warantyplan");
        addFields("yem_warrantytype","uav6_warrantytype");
        addFields("yem_warcommbasis","uav6_warcommbasis");
        addFields("yem_warbenchtype","uav6_warbenchtype");
        addFields("yem_waramptype","yem_zbrangetype_bond");
        addFields("yem_procommbasis","uav6_procommbasis");
        addFields("yem_waramplitude","yem_zbrange_bond");

        addFields("yem_warbenchprice", "uav6_warbenchprice");
        addFields("yem_consitdeposit", "uav6_consitdeposit");
        addFields("yem_recpaidtotalmargin", "uav6_recpaidtotalmargin");
        addFields("yem_shouldpurbailsum", "yem_over_bond");
        addFields("yem_theshouldpostbail", "uav6_theshouldpostbail");
        addFields("yem_beenposbailsum", "uav6_beenposbailsum");
        addFields("yem_shouldsurrender", "uav6_shouldsurrender");
    }

    /** 添加采购、销售共用字段 */
    private void addFields(String fieldKey, String... fieldKeys) {
        addFields(fieldKeys_pur, fieldKeys_sela, fieldKey, fieldKeys);
    }

    /**
     * 添加字段
     *
     * @param fieldKeys1 字段集合1
     * @param fieldKeys2 字段集合2
     * @param fieldKey 报表字段
     * @param fieldKeys 查询字段
     */
    private static void addFields(List<String> fieldKeys1, List<String> fieldKeys2, String fieldKey, String... fieldKeys) {
        String fieldKey1, fieldKey2;
        // Zero sources use the report key itself, one source is shared by both lists, and two
        // sources split purchase from sales. For example, ("yem_contractbillno","billno") yields
        // "billno yem_contractbillno" in both lists.
        switch (fieldKeys.length) {
            case 0: {
                fieldKey1 = fieldKey2 = fieldKey;
                break;
            }
            case 1: {
                fieldKey1 = fieldKeys[0] + " " + fieldKey;
                fieldKey2 = fieldKeys[0] + " " + fieldKey;
                break;
            }
            case 2: {
                fieldKey1 = fieldKeys[0] + " " + fieldKey;
                fieldKey2 = fieldKeys[1] + " " + fieldKey;
                break;
            }
            default: {
                // Three or more sources add nothing to either list, which would leave the two
                // lists with different columns.
                return;
            }
        }
        // A null list is skipped, so only one side receives the field.
        if (fieldKeys1 != null) {
            fieldKeys1.add(fieldKey1);
        }
        if (fieldKeys2 != null) {
            fieldKeys2.add(fieldKey2);
        }
    }
}
