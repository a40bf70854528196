/*
 * When the list is opened with an isFilter custom parameter that YEM.isNotEmpty accepts, setFilter
 * clears the special data-permission filter.
 */
package yem.shmjs.cn.bill.record.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;

import yem.base.common.utils.YEM;

public class RecListPlugin extends AbstractListPlugin {
    public void setFilter(SetFilterEvent e) {
        String isFilter = (String) this.getView().getFormShowParameter().getCustomParam("isFilter");
        // 传入过滤标记时取消特殊数据权限过滤
        if (YEM.isNotEmpty(isFilter)) {
            e.setSpecialDataPermQFilter(null);
        }
    }
}
