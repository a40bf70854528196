/*
 * Blocks submitting a sales outbound bill while goods behind its entry rows have not yet reached
 * stock. For each bill not flagged yem_supplytrans, validateInventory looks up the match-relation
 * records of every row through queryMatchRelation. It collects the 1-based numbers of rows whose
 * matched business node is set and is not CG-KC, then raises one fatal error listing them.
 * queryMatchRelation is public and static, and builds its filter from either the purchase side or
 * the sales side of the match record.
 */
package yem.mjscm.bill.saloutbill.opplugin.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

/**
 * 提交操作校验插件
 */
public class SubmitValidatorPlugin extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Other operation keys pass without checks, even though the validator is attached to
            // all of them.
            if ("submit".equals(operateKey)) {
                DynamicObject entity = dataEntity.getDataEntity();
                boolean issupplytrans = entity.getBoolean("yem_supplytrans");
                // Bills marked yem_supplytrans are not checked at all.
                if (!issupplytrans) {
                   validateInventory(dataEntity);
                }
            }
        }
    }

    private void validateInventory(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        long entityId = entity.getLong("id");
        // The bill type's name is passed as the billkey argument, which queryMatchRelation
        // compares with yem_salebill.number.
        String name = entity.getDataEntityType().getName();

        DynamicObjectCollection materialentry = entity.getDynamicObjectCollection("billentry");

        List<String> errSeq = new ArrayList<>();
        for(DynamicObject materialRow: materialentry) {
            // seq is the row position shown to the user, counted from 1, so the third row gives 3.
            int seq = materialentry.indexOf(materialRow) + 1;

            List<DynamicObject> cxppEntityList = queryMatchRelation(false,
                    name, entityId, materialRow.getLong("id"));
            if (cxppEntityList.isEmpty()) {
                continue;
            }

            // A row is flagged when any of its matches has a business node other than CG-KC; a
            // missing node or CG-KC lets the next match decide.
            for(DynamicObject cxppEntity: cxppEntityList) {
                DynamicObject businessnodeP = cxppEntity.getDynamicObject("yem_businessnode_p");
                // 业务节点(采购单)
                if(YEM.isEmpty(businessnodeP) || "CG-KC".equals(businessnodeP.getString("number"))) {
                    continue;
                }

                errSeq.add(String.valueOf(seq));
                // break keeps each row number in the list once, however many of its matches block
                // it.
                break;
            }
        }

        if(!errSeq.isEmpty()) {
            // All blocked rows go into one message joined with 、, so rows 1 and 3 read 1、3.
            this.addFatalErrorMessage(dataEntity, String.format("商品分录第%s行，对应的采购还未入库，" +
                    "请先检查数据或进行换货处理！", String.join("、", errSeq)));
        }
    }

    /**
     * 查询匹配关系表单数据
     * @param  isPur true 为采购单  false 为销售单
     */
    public static List<DynamicObject> queryMatchRelation(Boolean isPur, String billkey, Long billId, Long billEntryId) {

        // Only records not under computation and with a new matched quantity of zero or more are
        // returned, whichever side is queried.
        QFilter filter = new QFilter("yem_iscomputing","=",false);

        filter = filter.and(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));
        // isPur picks which side's bill number, bill id and row id fields are compared. An empty
        // argument adds no condition, so with all three empty only the two base conditions apply.
        if (isPur) {
            if (YEM.isNotEmpty(billkey)) {
                filter = filter.and(new QFilter("yem_procurebill.number", "=",billkey));
            }
            if (YEM.isNotEmpty(billId)) {
                filter = filter.and(new QFilter("yem_procurebillid", "=",billId));
            }
            if (YEM.isNotEmpty(billEntryId)) {
                filter = filter.and(new QFilter("yem_procurebillrowid", "=",billEntryId));
            }
        }else {
            if (YEM.isNotEmpty(billkey)) {
                filter = filter.and(new QFilter("yem_salebill.number", "=",billkey));
            }
            if (YEM.isNotEmpty(billId)) {
                filter = filter.and(new QFilter("yem_salebillid", "=",billId));
            }
            if (YEM.isNotEmpty(billEntryId)) {
                filter = filter.and(new QFilter("yem_salebillrowid", "=",billEntryId));
            }
        }

        String selectfields = DynamicObjectUtil.getSelectfields("yem_pa_matchrelation",false);
        DynamicObject[] result = BusinessDataServiceHelper.load("yem_pa_matchrelation",selectfields
                , new QFilter[]{filter});
        // Arrays.asList gives a fixed-size list over the loaded array; callers can read it but
        // cannot add or remove elements.
        return Arrays.asList(result);
    }
}
