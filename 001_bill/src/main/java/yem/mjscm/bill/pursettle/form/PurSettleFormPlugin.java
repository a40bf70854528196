/*
 * Form plugin for the purchase settlement bill that keeps two entries in step with other bills.
 * Picking a contract number, or clicking the update-info button, rebuilds the pricing entry
 * yem_jsgl_djxx from yem_fw_appraise records. Closing the warehouse selection dialog copies
 * material type, brand, specification, bill of lading number and cabinet number from the matching
 * purchase inbound entries into the inbound entry yem_jsgl_rkxx. The contract picker is limited to
 * the bill's department once a trade nature is set.
 */
package yem.mjscm.bill.pursettle.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class PurSettleFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both toolbar items are registered, but itemClick below acts only on uav6_updateinfo.
        this.addItemClickListeners(new String[]{"yem_advcontoolbarap3", "uav6_updateinfo"});

        BasedataEdit contractnoEdit = (BasedataEdit) this.getView().getControl("yem_contractno_ht");
        // The contract number control must be a BasedataEdit for this cast and the F7 hook to
        // work.
        contractnoEdit.addBeforeF7SelectListener(this);
    }

    /**
     * <p>
     * 选择仓库信息
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

        if (actionId.equals("yem_sm_selectwarehouse")) {

            DynamicObjectCollection rkxx = this.getModel().getEntryEntity("yem_jsgl_rkxx");
            // Each inbound row stores the id of its source purchase inbound entry, and these ids
            // drive the lookup below.
            List<Long> collected = rkxx.stream()
                    .map(x -> x.getLong("yem_entryid_rk"))
                    .collect(Collectors.toList());
            QFilter qFilter = new QFilter("billentry.id", "in", collected);

            String selectFields = DynamicObjectUtil.getSelectfieldsFast("im_purinbill", new String[]{"billentry"});
            // Each result row is one purchase inbound entry, with the billentry fields plus the
            // entry id and bill id added for matching.
            DynamicObjectCollection purinbill = QueryServiceHelper.query("im_purinbill", selectFields + ",billentry.id,id", new QFilter[]{qFilter});

            // Groups by entry id; when several rows share an id, only the first is used. For
            // example, if entry 1001 matches two rows, the first one supplies all five values.
            // Rows with no match are left unchanged.
            Map<Long, List<DynamicObject>> map = purinbill.stream()
                    .collect(Collectors.groupingBy(x -> x.getLong("billentry.id")));

            for (DynamicObject object : rkxx) {
                if (map.containsKey(object.getLong("yem_entryid_rk"))) {
                    DynamicObject row = map.get(object.getLong("yem_entryid_rk")).get(0);
                    object.set("uav6_materialtype_rk", row.getString("billentry.yem_materialtype"));
                    object.set("uav6_brand_rk", row.getString("billentry.yem_brand"));
                    object.set("uav6_specification_rk", row.getString("billentry.yem_specification"));
                    object.set("uav6_billadingno_rk", row.getString("billentry.yem_billadingno"));
                    object.set("uav6_cabinetno_rk", row.getString("billentry.yem_cabinetno"));
                }
            }
            // The values were written straight onto the entry objects, so the grid is refreshed to
            // show them.
            this.getView().updateView("yem_jsgl_rkxx");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        IDataModel model = this.getModel();
        // The full data entity is read to get the trade nature and the department from the header.
        DynamicObject dataEntity = model.getDataEntity(true);

        DynamicObject tradenature = dataEntity.getDynamicObject("yem_natureoftrade");

        // Only the contract number picker is filtered, and only when a trade nature is chosen;
        // otherwise the list opens unfiltered. Without a department the filter list stays empty
        // and nothing is added.
        if ("yem_contractno_ht".equals(name) && !YEM.isEmpty(tradenature)) {
            List<QFilter> qFilters = new ArrayList<>();

            DynamicObject yem_department = dataEntity.getDynamicObject("yem_department");
            if (YEM.isNotEmpty(yem_department)) {
                qFilters.add(new QFilter("uav6_department.id", "=", yem_department.getPkValue()));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();

        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read.
        Object newValue = changeSet[0].getNewValue();

        switch (key) {
            // Choosing a contract replaces that contract's pricing rows; clearing the field leaves
            // the pricing entry as it is.
            case "yem_contractno_ht":
                if (YEM.isNotEmpty(newValue)) {
                    getAppraise((DynamicObject) newValue);
                }
                break;
            case "yem_natureoftrade":
                if (YEM.isNotEmpty(newValue)) {
                    // Setting a trade nature fixes the contract type to the purchase contract
                    // value; clearing it leaves the type unchanged.
                    model.setValue("yem_contracttype", "yem_cnb_purcontract");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Rebuilds the pricing rows once for each contract row that has a contract. Earlier calls'
        // rows for other contracts survive later calls because removal matches only the current
        // contract.
        if ("uav6_updateinfo".equals(itemKey)) {
            DynamicObjectCollection htxx = this.getModel().getEntryEntity("yem_jsgl_htxx");
            for (DynamicObject dynamicObject : htxx) {
                DynamicObject contractnoHt = dynamicObject.getDynamicObject("yem_contractno_ht");
                if (YEM.isNotEmpty(contractnoHt)) {
                    this.getAppraise(contractnoHt);
                }
            }
        }
    }

    /**
     * Removes pricing rows tagged with this contract's yem_billid, and rows with no contract tag.
     * It then adds one row per appraise record linked to the contract's id. For example, with
     * yem_billid 55, rows tagged 55 or untagged are dropped, rows tagged 77 stay, and the new rows
     * are tagged 55.
     */
    private void getAppraise(DynamicObject contract) {
        Object primaryKeyValue = contract.getLong("yem_billid");

        DynamicObjectCollection djxx = this.getModel().getEntryEntity("yem_jsgl_djxx");
        Iterator<DynamicObject> iterator = djxx.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            if (YEM.isEmpty(row.getLong("yem_contractid_dj"))
                    || row.getLong("yem_contractid_dj") == (long) primaryKeyValue) {
                iterator.remove();
            }
        }

        String selectfieldsFast = "id,uav6_pointpriccon,uav6_checkprice,uav6_orderpriqty,uav6_orderpriunit,uav6_orderprice,uav6_orderpriamt,uav6_pricedate";
        // Only the listed fields are loaded, and appraise records are matched on the contract's
        // own id, not on yem_billid.
        DynamicObject[] collection = BusinessDataServiceHelper.load("yem_fw_appraise", selectfieldsFast, new QFilter[]{new QFilter("yem_contractbillnum.id", "=", contract.getString("id"))});

        for (DynamicObject dynamicObject : collection) {
            DynamicObject addNew = djxx.addNew();
            addNew.set("yem_purchaconnum_dj", contract.getString("yem_ordernum"));
            addNew.set("yem_appraise_dj", dynamicObject);
            addNew.set("yem_pricecontract_dj", dynamicObject.getDynamicObject("uav6_pointpriccon"));
            addNew.set("yem_pricedpeople_dj", dynamicObject.getString("uav6_checkprice"));
            addNew.set("yem_inboundquantity_dj", dynamicObject.getBigDecimal("uav6_orderpriqty"));
            addNew.set("yem_units_dj", dynamicObject.getDynamicObject("uav6_orderpriunit"));
            addNew.set("yem_prices_dj", dynamicObject.getBigDecimal("uav6_orderprice"));
            addNew.set("yem_amounts_dj", dynamicObject.getBigDecimal("uav6_orderpriamt"));
            addNew.set("yem_pricedate_dj", dynamicObject.getDate("uav6_pricedate"));
            // The tag lets the next call for the same contract find and replace these rows instead
            // of duplicating them.
            addNew.set("yem_contractid_dj", primaryKeyValue);
        }
        this.getView().updateView("yem_jsgl_djxx");
    }
}
