/*
 * Builds the salable-inventory report rows in memory: each configured inbound bill entity is
 * queried for its audited entry lines, each line becomes one row, and all rows are wrapped as a
 * DataSet with the six fixed columns.
 */
package yem.wm.pa.service.common.shmjs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 可售库存匹配工具。
 */
public class MatchInventoryUtils {

    private static final String INVENTORYBILLS = "yem_pa_inventorybills";
    private static final String[] COLUMNS = {"uav6_mainbillno", "yem_billno", "uav6_procurebill", "yem_materiel",
            "uav6_latestexpirationdate", "uav6_nowdate"};

    /**
     * 可售库存报表的行：库存单据配置（yem_pa_inventorybills，名称为采购单据类型、编码为入库单实体）所列入库单中
     * 已审核单据的每个分录行，带合同号、入库单号、采购单据类型、物料、最晚到期日和当前日期。无配置时为只有列的空结果。
     */
    public static DataSet getSalableinventoryReptListResult() throws Exception {
        // Time fields are zeroed so uav6_nowdate holds today at midnight, the same value on every
        // row.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date nowdate = today.getTime();
        List<Object[]> rows = new ArrayList<>();
        // Configs are loaded with no filter, so every configured entity is read; with none, rows
        // stays empty.
        for (DynamicObject config : BusinessDataServiceHelper.load(INVENTORYBILLS, "number,name", null)) {
            String select = "billentry.mainbillnumber uav6_mainbillno,billno yem_billno,billentry.material yem_materiel,"
                    + "billentry.uav6_latestexpirationdate uav6_latestexpirationdate";
            for (DynamicObject line : QueryServiceHelper.query(config.getString("number"), select, new QFilter("billstatus", "=", "C").toArray())) {
                // Each value sits at the index of its column in COLUMNS; the config name fills
                // uav6_procurebill.
                rows.add(new Object[]{line.get("uav6_mainbillno"), line.get("yem_billno"), config.getString("name"),
                        line.get("yem_materiel"), line.get("uav6_latestexpirationdate"), nowdate});
            }
        }
        return DataSet.of(COLUMNS, rows);
    }
}
