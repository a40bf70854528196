/*
 * Runs the sales delivery bill's operations: it registers the submit validator, loads all of the
 * bill's fields, and then acts before each operation's transaction. On audit it sets the bill's
 * status to C and saves it. It then pushes the bill into sales outbound bills and saves, submits
 * and audits each of them. If the push, save, submit or audit fails, it undoes that outbound
 * bill's finished steps, puts the delivery bill back to status B, saves it and throws
 * KDBizException. On other operations it occupies or releases customer credit through
 * CreditapplyforUtils, with "occupyorrelease" choosing between the two by bill status.
 */
package yem.shmjs.fw.bill.salesdeliver.op.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.shmjs.fw.bill.salesdeliver.op.validator.GoodsRightsSubmitValidator;
import yem.wm.cr.service.common.utils.CreditapplyforUtils;

/**
 * @Description：服务拓展 - 销售发货单操作插件
 */
public class SalesdeliverOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Registers GoodsRightsSubmitValidator for this plugin's operations; the validator itself only
     * acts when the operation key is submit.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GoodsRightsSubmitValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds every field key that DynamicObjectUtil.addFieldKey returns for this bill type, so
        // the customer, currency, amount and entry fields read below are loaded.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            if ("audit".equals(key)) {
                generateSalesoutbill(dataEntity);
            } else {
                // The primary key is cast to Long because IsitGenerateds takes a Long; no other
                // call here uses it.
                Long pkValue = (Long) dataEntity.getPkValue();
                DynamicObject org = dataEntity.getDynamicObject("org");
                String billstatus = dataEntity.getString("billstatus");
                //客商
                DynamicObject yemCustomer = dataEntity.getDynamicObject("yem_customer");
                //币别
                DynamicObject yemFromcurr = dataEntity.getDynamicObject("yem_fromcurr");
                //组织本位额金额
                BigDecimal yemAmount = dataEntity.getBigDecimal("yem_amounttaxbase");
                //是否存在可用额度
                boolean hasCreditLine = CreditapplyforUtils.WhetherMaincrapps(yemCustomer, "A");
                // Any key other than the four listed ends the loop body with no credit action,
                // although hasCreditLine was already queried.
                switch (key) {
                    case "submit":
                        // Submit consumes type "A" credit for yem_amounttaxbase; unsubmit and
                        // unaudit pass the same customer, currency and amount to releases.
                        if (null != org && null != yemCustomer && null != yemFromcurr && hasCreditLine) {
                            CreditapplyforUtils.consumes(dataEntity, "A", yemCustomer, yemFromcurr, yemAmount);
                        }
                        break;
                    case "unsubmit":
                        if (null != org && null != yemCustomer && null != yemFromcurr && hasCreditLine) {
                            CreditapplyforUtils.releases(dataEntity, yemCustomer, null, yemAmount, yemFromcurr);
                        }
                        break;
                    case "unaudit":
                        if (null != org && null != yemCustomer && null != yemFromcurr && hasCreditLine) {
                            CreditapplyforUtils.releases(dataEntity, yemCustomer, null, yemAmount, yemFromcurr);
                        }
                        break;
                    case "occupyorrelease":
                        // Both checks use the bill's primary key and customer, with detail types
                        // "A" and "B".
                        boolean canOccupy = CreditapplyforUtils.IsitGenerateds(pkValue, yemCustomer, null, "A");
                        boolean canRelease = CreditapplyforUtils.IsitGenerateds(pkValue, yemCustomer, null, "B");
                        // For status B or C, credit is occupied only when no type A detail exists
                        // yet for this bill and the balance covers the amount. Any other status
                        // releases only when no type B detail exists yet.
                        if ("B".equals(billstatus) || "C".equals(billstatus)) {
                            //当前单据是否生成了可用额度明细，因为有可能生成没有占用
                            //查询可用余额
                            BigDecimal remainLines = CreditapplyforUtils.quireRemainLiness("A", yemCustomer, yemFromcurr);
                            if (null != org && null != yemCustomer && null != yemFromcurr && hasCreditLine && canOccupy) {
                                // Example: remaining 1000 and amount 1000 gives compareTo 0, so
                                // the credit is occupied; amount 1000.01 throws and stops the
                                // whole operation.
                                if (remainLines.compareTo(yemAmount) >= 0) {//可用大于本次占用
                                    CreditapplyforUtils.consumes(dataEntity, "A", yemCustomer, yemFromcurr, yemAmount);
                                } else {
                                    throw new KDBizException("客商为" + yemCustomer.getString("name") + "的授信额度不足，请检查!");
                                }
                            }
                        } else {
                            if (canRelease) {
                                CreditapplyforUtils.releases(dataEntity, yemCustomer, null, yemAmount, yemFromcurr);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * 销售发货单生成销售出库单
     * */
    private void generateSalesoutbill(DynamicObject dataEntity)
    {
        // The status is saved as C before the push, so every failure path below must set B and
        // save again.
        dataEntity.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] { dataEntity });

        String stocktype = dataEntity.getString("yem_stocktype");

        // 下推生成销售出库单
        ConvertOperationResult pushResult = this.push(dataEntity, "yem_materialentry", "yem_fwb_salesdeliver", "im_saloutbill", "2296559884642051072");
        if (!pushResult.isSuccess()) {
            dataEntity.set("billstatus", "B");
            SaveServiceHelper.save(new DynamicObject[] { dataEntity });
            throw new KDBizException(String.format("销售发货单审核生成销售出库单失败: %s", pushResult.getMessage()));
        }

        // 获取主仓
        DynamicObject warehouse = null;
        // Only stock type "A" needs a warehouse; it is looked up once and shared by all entry rows
        // of all target bills.
        if ("A".equals(stocktype)) {
            QFilter filter = new QFilter("number", "=", "ZYCK");
            warehouse = BusinessDataServiceHelper.loadSingle("bd_warehouse", filter.toArray());
        }

        // 循环处理下推的目标单
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_saloutbill");
        // Turns the push result into outbound bill objects using the im_saloutbill metadata.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        for (DynamicObject targetBillObj : targetBillObjs) {
            Object successPkId = targetBillObj.getPkValue();

            // For stock type "A" every outbound entry row gets lot number "-" and the looked-up
            // warehouse, replacing what the conversion produced.
            if ("A".equals(stocktype)) {
                // 处理分录
                DynamicObjectCollection billEntry = targetBillObj.getDynamicObjectCollection("billentry");
                for (DynamicObject billRow : billEntry) {
                    billRow.set("lotnumber", "-");
                    billRow.set("warehouse", warehouse);
                }
            }

            // 保存
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "im_saloutbill", new DynamicObject[] { targetBillObj }, OperateOption.create());
            if (!saveResult.isSuccess()) {
                dataEntity.set("billstatus", "B");
                SaveServiceHelper.save(new DynamicObject[] { dataEntity });
                throw new KDBizException(String.format("销售出库单保存失败: %s", YEM.getOpMsg(saveResult)));
            }
            // 提交
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "im_saloutbill", new Object[] { successPkId }, OperateOption.create());
            if (!submitResult.isSuccess()) {
                // Submit failed after a successful save, so the saved outbound bill is deleted
                // before the delivery bill goes back to B.
                OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[] { successPkId }, OperateOption.create());
                dataEntity.set("billstatus", "B");
                SaveServiceHelper.save(new DynamicObject[] { dataEntity });
                throw new KDBizException(String.format("销售出库单提交失败: %s", YEM.getOpMsg(submitResult)));
            }

            // 审核
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "im_saloutbill", new Object[] { successPkId }, OperateOption.create());
            if (!auditResult.isSuccess()) {
                // Audit failed after submit, so the outbound bill is first unsubmitted and then
                // deleted, undoing both earlier steps.
                OperationServiceHelper.executeOperate("unsubmit", "im_saloutbill", new Object[] { successPkId }, OperateOption.create());
                OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[] { successPkId }, OperateOption.create());
                dataEntity.set("billstatus", "B");
                SaveServiceHelper.save(new DynamicObject[] { dataEntity });
                String opMsg = YEM.getOpMsg(auditResult);
                // If getOpMsg yields nothing, the simple message from the interaction context is
                // shown instead.
                throw new KDBizException(String.format("销售出库单审核失败: %s", YEM.isEmpty(opMsg) ? auditResult.getInteractionContext().getSimpleMessage() : opMsg));
            }
        }
    }

    /**
     * 单据转换：按分录下推生成目标单
     */
    private ConvertOperationResult push(DynamicObject dataEntity, String subEntryEntityKey, String sourceEntityNumber, String targetEntityNumber, String loadRuleId) {

        // loadRuleId is not checked here; an empty rule id goes straight into PushArgs.
        if (Objects.isNull(dataEntity) || StringUtils.isEmpty(subEntryEntityKey) || StringUtils.isEmpty(sourceEntityNumber) || StringUtils.isEmpty(targetEntityNumber)) {
            throw new RuntimeException("参数异常");
        }

        DynamicObjectCollection materiallist = dataEntity.getDynamicObjectCollection(subEntryEntityKey);

        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // Builds one ListSelectedRow per entry row, keyed by bill id and entry id; an empty entry
        // collection leaves the selection empty.
        if (!materiallist.isEmpty()) {
            for (DynamicObject entryRow : materiallist) {
                ListSelectedRow listSelectedRow = new ListSelectedRow(dataEntity.getLong("id"));
                listSelectedRow.setSubEntryEntityKey(subEntryEntityKey);
                listSelectedRow.setSubEntryPrimaryKeyValue(entryRow.getLong("id"));
                selectedRows.add(listSelectedRow);
            }
        }

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        // Marks the caller as having rights, sets the rule, and asks for a conversion report so a
        // failed push carries a message.
        pushArgs.setHasRight(true);
        pushArgs.setRuleId(loadRuleId);
        pushArgs.setAutoSave(false);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);

        // The result is returned unchecked; generateSalesoutbill tests isSuccess.
        return ConvertServiceHelper.push(pushArgs);
    }

}
