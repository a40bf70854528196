package yem.wm.pa.service.common.shmjs;

import kd.bos.algo.DataSet;

/**
 * 可售库存匹配工具。
 */
public class MatchInventoryUtils {

    /** 可售库存报表的行 */
    public static DataSet getSalableinventoryReptListResult() throws Exception {
        throw new UnsupportedOperationException("getSalableinventoryReptListResult");
    }
}
