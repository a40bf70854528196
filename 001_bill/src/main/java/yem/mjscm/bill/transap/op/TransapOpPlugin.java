/*
 * Resets a sales delivery when a bill of transaction type 005 that names it in uav6_salesdeliverno
 * goes through this operation. Before the transaction, salesdeliverStatusInit finds the sales
 * outbound bills whose entry rows come from that delivery, then unaudits and deletes them. It then
 * unaudits the delivery itself, reloads it, and moves each material row's quantity and second
 * quantity into backup fields, zeroing the originals. Each step throws a KDBizException when its
 * operation fails, so later steps run only after the earlier ones succeed.
 */
package yem.mjscm.bill.transap.op;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class TransapOpPlugin extends AbstractOperationServicePlugIn {




    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The fields read below must be among the loaded keys; DynamicObjectUtil.addFieldKey
        // supplies them for this bill type.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The reset runs for whichever operation key this plugin is bound to, because the key is
        // not checked.
        for(DynamicObject entity: e.getDataEntities()) {
            // 销售发货单状态初始化
            salesdeliverStatusInit(entity);
        }
    }

    private void salesdeliverStatusInit(DynamicObject entity) {
        DynamicObject transtypebase = entity.getDynamicObject("yem_transtypebase");
        // 交易类型
        String transtypebaseNo = transtypebase.getString("number");
        // 仅处理交易类型编码为005的单据
        if (!"005".equals(transtypebaseNo)) {
            return;
        }
        // 对应销售发货单
        DynamicObject salesdeliverno = entity.getDynamicObject("uav6_salesdeliverno");
        if(YEM.isEmpty(salesdeliverno)) {
            // Without a linked delivery there is nothing to reset.
            return;
        }

        long salesdeliverId = salesdeliverno.getLong("id");
        // 销售发货单下游销售出库
        QFilter filter = new QFilter("billentry.srcbillid", "=",salesdeliverId);
        String saloutfields = DynamicObjectUtil.getSelectfields("im_saloutbill");
        // 补充分录字段
        saloutfields = DynamicObjectUtil.getEntrySelectfields(saloutfields, "im_saloutbill", "billentry");
        DynamicObject[] saloutbills = BusinessDataServiceHelper.load(
                "im_saloutbill",
                saloutfields,
                filter.toArray());

        OperationResult result;

        // With no downstream outbound bills, the unaudit and delete are skipped and the flow goes
        // straight to the delivery's own unaudit.
        if(saloutbills.length > 0) {
            // The ids are collected once and passed to both operations, so the delete targets
            // exactly the bills that were unaudited.
            Object[] ids = Arrays.stream(saloutbills)
                    .map(single -> single.getLong("id"))
                    .toArray();
            result = OperationServiceHelper.executeOperate(
                    "unaudit", "im_saloutbill",
                    ids,
                    OperateOption.create());
            if(!result.isSuccess()) {
                throw new KDBizException(
                        String.format("销售发货单下游单据反审核失败：%s", YEM.getOpMsg(result)));
            }
            // Deletion runs only after the unaudit succeeded; a failed unaudit leaves the bills in
            // place and stops above.
            result = OperationServiceHelper.executeOperate(
                    "delete", "im_saloutbill",
                    ids,
                    OperateOption.create());
            if(!result.isSuccess()) {
                throw new KDBizException(
                        String.format("销售发货单下游单据删除失败：%s", YEM.getOpMsg(result)));
            }
        }

        // 销售发货单反审核
        result = OperationServiceHelper.executeOperate(
                "unaudit", "yem_fwb_salesdeliver",
                new Long[]{salesdeliverId},
                OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(
                    String.format("销售发货单反审核失败：%s", YEM.getOpMsg(result)));
        }

        // The delivery is reloaded in full by primary key and entity name after its unaudit, so
        // the material entry edited below comes from the stored record rather than the referenced
        // copy on this bill.
        salesdeliverno = BusinessDataServiceHelper.loadSingle(
                salesdeliverno.getPkValue(), salesdeliverno.getDataEntityType().getName());
        // 备份原数量后将数量置零
        DynamicObjectCollection materialentry = salesdeliverno.getDynamicObjectCollection("yem_materialentry");
        for(DynamicObject row : materialentry) {
            // Old values are copied before zeroing, e.g. yem_qty 12 and yem_secondqty 4 become
            // uav6_oldqty 12 and uav6_oldsecondqty 4, with both quantities set to 0.
            row.set("uav6_oldqty", row.get("yem_qty"));
            row.set("yem_qty", BigDecimal.ZERO);
            row.set("uav6_oldsecondqty", row.get("yem_secondqty"));
            row.set("yem_secondqty", BigDecimal.ZERO);
        }
        // The delivery is written directly with SaveServiceHelper, not through an operation as the
        // earlier OperationServiceHelper steps are.
        SaveServiceHelper.save(
                new DynamicObject[]{salesdeliverno},
                OperateOption.create());
    }
}
