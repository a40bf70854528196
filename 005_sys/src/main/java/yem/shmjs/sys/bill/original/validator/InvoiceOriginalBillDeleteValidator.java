/*
 * Decides which invoice application bills may be deleted. Two lookups are built once for the whole
 * batch: the ids that have rows in sim_bill_inv_relation, and, for bills whose source type is B or
 * C, a map from sbillid to tbillid in sim_bill_relation. Each bill is then checked in turn for a
 * running invoicing cache entry, a reissue bill that still exists, its bill status, its confirm
 * state and a linked invoice, each failure adding an error message.
 */
package yem.shmjs.sys.bill.original.validator;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yem.shmjs.sys.bill.util.BillStatusEnum;
import yem.shmjs.sys.bill.util.CacheHelper;
import yem.base.common.utils.DynamicObjectUtil;

public class InvoiceOriginalBillDeleteValidator extends AbstractValidator {
    /** 重开流程中的单据 */
    public static final ImmutableSet<String> reverseBill = ImmutableSet.of("C", "B");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 查看是否有已经关联发票的数据
        DynamicObject[] relations = BusinessDataServiceHelper.load(
                "sim_bill_inv_relation",
                "sbillid",
                new QFilter("sbillid", "in", Stream.of(dataEntities).map(ExtendedDataEntity::getBillPkId).toArray()).toArray());

        // Only sbillid is loaded, so this set holds just the ids of bills that have at least one
        // invoice relation.
        final Set<Long> billIdSet = Stream.of(relations)
                .map(relation -> relation.getLong("sbillid"))
                .collect(Collectors.toSet());
        // Stays empty when no bill in the batch has source B or C, so the later containsKey test
        // is false for every bill.
        Map<Object, Object> billRelationMap = new HashMap<>(4);

        if (Stream.of(dataEntities).anyMatch(entity -> reverseBill.contains(entity.getDataEntity().getString("billsourcetype")))) {
            Object[] reverseBillIds = Arrays.stream(dataEntities)
                    .filter(entity -> reverseBill.contains(entity.getDataEntity().getString("billsourcetype")))
                    .map(ExtendedDataEntity::getBillPkId).toArray();
            if (reverseBillIds.length != 0) {
                final DynamicObject[] billRelations = BusinessDataServiceHelper.load(
                        "sim_bill_relation",
                        String.join(",", "sbillid", "tbillid"),
                        new QFilter("sbillid", "in", reverseBillIds).toArray());

                // When one source bill has several relation rows the first tbillid is kept; only
                // the presence of the key is used later.
                billRelationMap = Stream.of(billRelations)
                        .collect(Collectors.toMap(k -> k.get("sbillid"), v -> v.get("tbillid"), (v1, v2) -> v1));
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            //  检验发票处理的缓存是否还在执行中
            final String issueCacheValue = CacheHelper.get(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")) + "!!!" + bill.getString("billno"));
            // The two cache keys are org id + "!!!" + billno and pk value + "workbench"; a
            // non-blank value under either one means invoicing is in progress. No continue
            // follows, so the later checks still run and can add further messages for the same
            // bill.
            final String processCacheValue = CacheHelper.get(bill.getPkValue() + "workbench");
            if (StringUtils.isNotBlank(issueCacheValue) || StringUtils.isNotBlank(processCacheValue)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，开票申请单正在开票处理中，无法删除", "InvoiceOriginalBillDeleteValidator_5", "imc-sim-formplugin"));
            }

            String billSourceType = bill.getString("billsourcetype");

            // A B or C source bill that still has a relation row must wait until its reissue bill
            // is deleted.
            if (reverseBill.contains(billSourceType) && billRelationMap.containsKey(bill.getPkValue())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，对应重开单未删除，请先删除重开单",
                        "InvoiceOriginalBillDeleteValidator_0", "imc-sim-formplugin"));
                continue;
            }

            String billStatus = bill.getString("billstatus");
            // A blank status passes; otherwise only the temp-save and no-approval-required codes
            // are accepted.
            if (!BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus)
                    && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(billStatus) && !StringUtils.isBlank(billStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，暂存或无需审批的才能删除",
                        "InvoiceOriginalBillDeleteValidator_2", "imc-sim-formplugin"));
                continue;
            }

            // Source C bills skip this check; all other bills must have confirmstate "0".
            if (!"0".equals(bill.getString("confirmstate")) && !"C".equals(billSourceType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，只有未申请的才能删除",
                        "InvoiceOriginalBillDeleteValidator_3", "imc-sim-formplugin"));
                continue;
            }

            // This is the last check, so no continue is needed after its error.
            if (billIdSet.contains(bill.getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，单据已关联发票，无法删除",
                        "InvoiceOriginalBillDeleteValidator_4", "imc-sim-formplugin"));
            }
        }
    }
}
