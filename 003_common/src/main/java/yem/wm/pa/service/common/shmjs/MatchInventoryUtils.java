package yem.wm.pa.service.common.shmjs;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 可售库存匹配工具。
 */
public class MatchInventoryUtils {

    private static final String ALGO = "yem.wm.pa.service.common.shmjs.MatchInventoryUtils";
    private static final String INVENTORYBILLS = "yem_pa_inventorybills";

    /**
     * 可售库存报表的行：库存单据配置（yem_pa_inventorybills，名称为采购单据类型、编码为入库单实体）所列入库单中
     * 已审核单据的每个分录行，带合同号、入库单号、采购单据类型、物料、最晚到期日和当前日期。
     */
    public static DataSet getSalableinventoryReptListResult() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // 无配置时为只有列的空结果
        DataSet result = inventoryRows(INVENTORYBILLS, "", today, new QFilter("id", "=", 0L));
        for (DynamicObject config : BusinessDataServiceHelper.load(INVENTORYBILLS, "number,name", null)) {
            result = result.union(inventoryRows(config.getString("number"), config.getString("name"), today,
                    new QFilter("billstatus", "=", "C")));
        }
        return result;
    }

    private static DataSet inventoryRows(String billKey, String procurebill, String today, QFilter filter) {
        String select = "billentry.mainbillnumber uav6_mainbillno,billno yem_billno,'" + procurebill.replace("'", "''")
                + "' uav6_procurebill,billentry.material yem_materiel,"
                + "billentry.uav6_latestexpirationdate uav6_latestexpirationdate,"
                + "TO_DATE('" + today + "','yyyy-MM-dd') uav6_nowdate";
        return ORM.create().queryDataSet(ALGO, billKey, select, filter.toArray());
    }
}
