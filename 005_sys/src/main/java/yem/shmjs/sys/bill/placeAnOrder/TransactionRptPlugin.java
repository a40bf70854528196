/*
 * Builds the rows of a trade report from approved order command bills and their fill details.
 * query reads the report filter and turns the account, buy/sell and open/close values into ORM
 * filters. queryOrdercmd ANDs these onto the approved-status filter, so those conditions narrow
 * the database query itself. The returned DataSet gains a computed average price column. The date
 * range, department and contract conditions are then applied as a where expression over the
 * aliased column names, with formatDate supplying the date text.
 */
package yem.shmjs.sys.bill.placeAnOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;

/**
 * 成交报表
 */
public class TransactionRptPlugin extends AbstractReportListDataPlugin {

    /**
     * Passed as the algo key to queryDataSet, so the query is labelled with this class name.
     */
    private static final String algoKey = TransactionRptPlugin.class.getName();

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        FilterInfo filter = param.getFilter();
        Date uav6Startdates = filter.getDate("uav6_startdates");
        Date uav6Enddates = filter.getDate("uav6_enddates");
        long uav6Depts = filter.getLong("uav6_depts");
        String uav6Futuresaccounts = filter.getString("uav6_futuresaccounts");
        long uav6Constracts = filter.getLong("uav6_constracts");
        String uav6Isbuys =filter.getString("uav6_isbuys");
        String uav6Isopens = filter.getString("uav6_isopens");
        //字符类条件在查询时绑定
        List<QFilter> valueFilters = new ArrayList<>();
        if (YEM.isNotEmpty(uav6Futuresaccounts)) {
            valueFilters.add(new QFilter("yem_futuresaccount", "=", uav6Futuresaccounts));
        }
        if (YEM.isNotEmpty(uav6Isbuys)) {
            valueFilters.add(new QFilter("yem_xdzl_cjjg.yem_isbuye", "=", uav6Isbuys));
        }
        if (YEM.isNotEmpty(uav6Isopens)) {
            valueFilters.add(new QFilter("yem_xdzl_cjjg.yem_isopens", "=", uav6Isopens));
        }
        //取已审核的单据值
        DataSet dataSet =queryOrdercmd(valueFilters.toArray(new QFilter[0]));

        //构建条件
        StringBuilder sb = new StringBuilder();
        sb.append("billno != ''");
        // The bound is written as TO_DATE('text','yyyy-MM-dd') from formatDate, and uav6_bizdate
        // is cast the same way, so both sides compare as dates.
        if (YEM.isNotEmpty(uav6Startdates)) {
            sb.append(" AND TO_DATE(uav6_bizdate, 'yyyy-MM-dd') >= ").append(String.format("TO_DATE('%s','yyyy-MM-dd')", formatDate(uav6Startdates)));
        }
        if (YEM.isNotEmpty(uav6Enddates)) {
            sb.append(" AND TO_DATE(uav6_bizdate, 'yyyy-MM-dd') <= ").append(String.format("TO_DATE('%s','yyyy-MM-dd')", formatDate(uav6Enddates)));
        }
        // These conditions use the uav6_ aliases set in queryOrdercmd, because the where runs on
        // the DataSet after the select, not on the bill fields.
        if (YEM.isNotEmpty(uav6Depts)) {
            sb.append(" AND uav6_dept = ").append(uav6Depts);
        }
        if (YEM.isNotEmpty(uav6Constracts)) {
            sb.append(" AND uav6_constract = ").append(uav6Constracts);
        }
        // Keeps the columns named by RptUtil.getDataSetFiledAlias and adds uav6_averageprice as
        // amount / hands / uav6_tonnageperhand. For example, 120000 over 4 hands of 10 each gives
        // 120000 / 4 / 10 = 3000.
        dataSet = dataSet.select(String.join(",", RptUtil.getDataSetFiledAlias(dataSet))+",uav6_transactionamount / uav6_count / uav6_tonnageperhand uav6_averageprice");

        // 过滤掉不符合条件的数据
        return dataSet.where(sb.toString());
    }


    /**
     * 取已审核的下单指令数据
     *@return 下单指令及成交明细信息
     */
    private DataSet queryOrdercmd() {
        return queryOrdercmd(new QFilter[0]);
    }

    /**
     * Each extra filter is ANDed onto billstatus = C, so an empty array returns every approved
     * bill. Fields from the yem_xdzl_cjjg detail entry sit beside header fields, each renamed to
     * an alias that query relies on by name.
     */
    private DataSet queryOrdercmd(QFilter[] extraFilters) {
        // 条件过滤器
        QFilter qFilter = new QFilter("billstatus","=","C");
        for (QFilter extra : extraFilters) {
            qFilter = qFilter.and(extra);
        }

        // 查询的字段
        List<String> selectfields = new ArrayList<>();
        selectfields.add("yem_bizdate uav6_bizdate");
        selectfields.add("yem_dept uav6_dept");
        selectfields.add("billno billno");
        selectfields.add("yem_futuresaccount uav6_futuresaccount");
        selectfields.add("yem_constract uav6_constract");
        selectfields.add("yem_xdzl_cjjg.yem_isbuye uav6_isbuy");
        selectfields.add("yem_xdzl_cjjg.yem_isopens uav6_isopen");
        selectfields.add("yem_xdzl_cjjg.yem_count uav6_count");
        selectfields.add("yem_xdzl_cjjg.uav6_tonnageperhand uav6_tonnageperhand");
        selectfields.add("yem_xdzl_cjjg.uav6_transactionamount uav6_transactionamount");

        // 查询基础数据
        return ORM.create().queryDataSet(algoKey, "yem_te_ordercmd", String.join(",", selectfields), qFilter.toArray());
    }


    /**
     * date -> 'yyyy-MM-dd' format
     */
    public static String formatDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(date);
    }


}
