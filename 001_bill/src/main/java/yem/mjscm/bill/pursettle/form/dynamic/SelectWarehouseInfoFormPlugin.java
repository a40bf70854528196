/*
 * Dynamic-form plugin for the warehouse selection dialog. After the dialog's data is bound, it
 * fills in each row of yem_entryentity from the purchase inbound entry the row points to. It gets
 * material type, brand, specification, bill of lading number and cabinet number from a single
 * query over all rows. The grid is refreshed at the end. The same lookup appears in the settlement
 * form's dialog callback, writing into its _rk fields.
 */
package yem.mjscm.bill.pursettle.form.dynamic;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

public class SelectWarehouseInfoFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObjectCollection collection = model.getEntryEntity("yem_entryentity");
        // Each row's yem_entryid_rk is a purchase inbound entry id, and all of them go into one
        // "in" query.
        List<Long> collected = collection.stream()
                .map(x -> x.getLong("yem_entryid_rk"))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("billentry.id", "in", collected);

        String selectFields = DynamicObjectUtil.getSelectfieldsFast("im_purinbill", new String[]{"billentry"});
        DynamicObjectCollection purinbill = QueryServiceHelper.query("im_purinbill", selectFields + ",billentry.id,id", new QFilter[]{qFilter});

        // Rows are grouped by entry id. When several rows share an id, the first one supplies the
        // values, and dialog rows with no match keep their current values.
        Map<Long, List<DynamicObject>> map = purinbill.stream()
                .collect(Collectors.groupingBy(x -> x.getLong("billentry.id")));

        for (DynamicObject object : collection) {
            if (map.containsKey(object.getLong("yem_entryid_rk"))) {
                DynamicObject row = map.get(object.getLong("yem_entryid_rk")).get(0);
                object.set("uav6_materialtype", row.getString("billentry.yem_materialtype"));
                object.set("uav6_brand", row.getString("billentry.yem_brand"));
                object.set("uav6_specification", row.getString("billentry.yem_specification"));
                object.set("uav6_billadingno", row.getString("billentry.yem_billadingno"));
                object.set("uav6_cabinetno", row.getString("billentry.yem_cabinetno"));
            }
        }
        // The values were set directly on the row objects, so the grid is refreshed to display
        // them.
        this.getView().updateView("yem_entryentity");
    }
}
