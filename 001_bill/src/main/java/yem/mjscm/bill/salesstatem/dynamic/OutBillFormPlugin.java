/*
 * After data binding, fills five display fields on each row of entry yem_entryentity from the
 * matching row of the referenced im_saloutbill bill. Each row holds that bill's id in
 * yem_outbillid and the target entry row id in yem_entryid. The bill is loaded and its billentry
 * rows are scanned for that id.
 */
package yem.mjscm.bill.salesstatem.dynamic;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 销售结算单界面插件
 * */
public class OutBillFormPlugin extends AbstractFormPlugin {

    /**
     * 界面数据绑定前的处理方法
     */
    public void beforeBindData(EventObject e) {
    }

    /**
     * 界面绑定数据后处理方法
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //获取当前页面的单据体、行信息
        DynamicObjectCollection entryEntityCol = this.getModel().getEntryEntity("yem_entryentity");

        // 当前单据体行号（从0开始）
        int rowIndex = 0;
        // 遍历
        for (DynamicObject entryEntity : entryEntityCol) {
            // 查询此行出库块单单据头ID
            long yemOutbillid = entryEntity.getLong("yem_outbillid");
            // 查询此行出库块单单据体ID
            long yemEntryid = entryEntity.getLong("yem_entryid");
            // 如果出库单单据ID>0，查询出库单单据信息
            if(yemOutbillid>0){
                // The bill is loaded once per row with a positive id, so rows pointing to the same
                // bill load it again each time.
                DynamicObject im_saloutbill = BusinessDataServiceHelper.loadSingle(yemOutbillid, "im_saloutbill");
                if(im_saloutbill!= null){
                    DynamicObjectCollection billentryCol = im_saloutbill.getDynamicObjectCollection("billentry");
                    //遍历出库单的分录
                    for (DynamicObject dt : billentryCol) {
                        long id = dt.getLong("id");
                        //查找匹配的行
                        if(yemEntryid == id){
                            // 并将字段值赋值给该分录 即根据id在出库单同行找到字段值，设置到本表格行
                            this.getModel().setValue("uav6_materialtype",dt.getString("uav6_materialtype"), rowIndex);
                            this.getModel().setValue("uav6_brand",dt.getString("uav6_brand"), rowIndex);
                            this.getModel().setValue("uav6_billadingno",dt.getString("uav6_billadingno"), rowIndex);
                            this.getModel().setValue("uav6_specification",dt.getString("uav6_specification"), rowIndex);
                            this.getModel().setValue("uav6_cabinetno",dt.getString("uav6_cabinetno"), rowIndex);
                        }
                    }
                }
            }
            // rowIndex advances for every row, including skipped ones, so it stays aligned with
            // the row's position in the entry collection.
            rowIndex++;
        }

    }

    /**
     * 界面字段值变化时事件处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name){
            case "yem_entryid":
                Long newValue = (Long)changeData.getNewValue();
                break;
        }
    }
}
