/*
 * Runs after invoice application bills are deleted: the validator attached here checks them first,
 * and after the delete transaction a pool task sorts the deleted bills by billsourcetype. Source C
 * bills contribute their invoice code and number pair, and bills with any other non-blank source
 * except A and D are gathered separately; both lists go to OriginalBillHelper, and then
 * sim_bill_relation rows whose tbillid is any deleted bill are removed, whatever its source.
 */
package yem.shmjs.sys.bill.original.op;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import yem.shmjs.sys.bill.original.validator.InvoiceOriginalBillDeleteValidator;
import yem.shmjs.sys.bill.util.OriginalBillHelper;

public class OriginalDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * 取出所有字段名称
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All fields are loaded so that the pool task can read billsourcetype, invoicecode and
        // invoiceno from the deleted entities.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InvoiceOriginalBillDeleteValidator());
    }

    /**
     * 删除逻辑
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();

        // The context is captured on the calling thread and copied into the worker with
        // copyAndSet, so the background work runs under the same request context as the delete.
        RequestContext context = RequestContext.get();
        // The work runs on a pool thread after the transaction, so exceptions raised inside it do
        // not reach the caller of the delete operation.
        ThreadPools.executeOnceIncludeRequestContext("disassociate_invoice", () -> {
            RequestContext.copyAndSet(context);
            // 来源类型为C的发票代码、号码
            List<Pair<String, String>> invalidInvoiceCodeNo = new ArrayList<>(bills.length);
            // 其余需要处理的单据
            List<DynamicObject> redBills = new ArrayList<>(bills.length);
            String billSourceType;
            for (DynamicObject bill : bills) {
                billSourceType = bill.getString("billsourcetype");
                // 来源类型为空、A、D的单据不处理
                if (StringUtils.isBlank(billSourceType)
                        || "A".equals(billSourceType)
                        || "D".equals(billSourceType)) {
                    continue;
                }

                if ("C".equals(billSourceType)) {
                    invalidInvoiceCodeNo.add(Pair.of(bill.getString("invoicecode"), bill.getString("invoiceno")));
                    continue;
                }

                redBills.add(bill);
            }

            // Both helpers receive the C-source pairs; redBillDelete gets them together with the
            // remaining bills, after invalidBillDelete has run.
            OriginalBillHelper.invalidBillDelete(invalidInvoiceCodeNo);
            OriginalBillHelper.redBillDelete(redBills, invalidInvoiceCodeNo);

            //删除关联关系数据
            DeleteServiceHelper.delete("sim_bill_relation",
                    new QFilter("tbillid", "in", Stream.of(bills).map(DataEntityBase::getPkValue).toArray()).toArray());
        });
    }

}
