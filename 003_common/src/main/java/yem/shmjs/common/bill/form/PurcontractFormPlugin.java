/*
 * Recomputes the deposit range on a purchase contract bill whenever one of five pricing fields
 * changes. It passes the bill's yem_spotprice contract to PostbailUtils.quirenewmarketprice, then
 * hands the bill and that result to PostbailUtils.Postbailamplitude with mode "C", and redraws the
 * view. After a successful submit, unsubmit or unaudit, the form reloads itself.
 */
package yem.shmjs.common.bill.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;

import yem.shmjs.common.util.PostbailUtils;

/**
 * @Description   压证金取值范围 插件
 */
public class PurcontractFormPlugin extends AbstractBillPlugIn {

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            super.propertyChanged(e);
            //获取模型
            IDataModel model = this.getModel();
            //获取实体
            DynamicObject bill = model.getDataEntity(true);
            //字段
            String name = e.getProperty().getName();
            // Only these five field keys trigger the recalculation; a change to any other field
            // falls through the switch and nothing is recomputed.
            switch (name) {
                case "yem_amttype":
                case "yem_pricingtype": // 定价类型
                case "yem_raprate":
                case "yem_qty": // 合同数量
                case "yem_pricetax": // 定价
                    //获取订单现货合同
                    DynamicObject yem_contractor = bill.getDynamicObject("yem_spotprice");  //合同=现货合同，
                    DynamicObject quirenewmarketprice= PostbailUtils.quirenewmarketprice( yem_contractor);
                    //执行压证金取值范围
                    PostbailUtils.Postbailamplitude(bill,quirenewmarketprice,"C");
                    // Redraws the whole form so values the helper wrote into the data entity
                    // become visible.
                    getView().updateView("");
                    break;
            }
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs e) {

            String operateKey = e.getOperateKey();
            switch (operateKey) {
                case "submit":
                case "unaudit":
                case "unsubmit":
                    //刷新
                    if (e.getOperationResult().isSuccess()) {
                        this.getView().invokeOperation("refresh");
                    }
                    break;
            }
        }


}
