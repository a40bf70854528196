/*
 * Runs on operations of customer records and keeps a supplier, a business partner and an invoice
 * title record in step with each customer. The customer and these records are matched only by an
 * equal "number" field. Save and submit add checks on the name, the social credit code and the
 * group customer code. Delete removes the invoice title and the matching supplier and business
 * partner. Enable and disable copy the enable value across. Save and audit of a customer in status
 * "C" create or refresh the supplier and the invoice title. constructHead saves and reloads the
 * supplier first, the entry methods then fill that reloaded object, and allOp persists it.
 */
package yem.shmjs.sys.basic.customer.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

/**
 * 客户操作插件
 */
public class CustomerOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Adds the field keys the helper returns for bd_customer to the loaded properties. The
     * validators and the transaction hooks read number, name, status, org, group and the entry
     * collections, so these must be among the loaded fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey("bd_customer", true));
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The operation key decides which validator is attached. Only delete, save and submit get
        // one, and any other operation runs with no extra checks.
        String key = (String) operateMeta.get("key");

        // 删除发票抬头
        if ("delete".equals(key)) {
            // For each customer being deleted, this looks up an invoice title with the same
            // number. If one is found, every invoice title with that number is deleted during
            // validation. beforeExecuteOperationTransaction repeats the same lookup for delete.
            e.addValidator(new AbstractValidator() {

                @Override
                public void validate() {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject customer = dataEntity.getDataEntity();
                        // The filter array is reused for both the lookup and the delete, so both
                        // act on exactly the same set of records.
                        QFilter[] qfByNumber = {new QFilter("number", "=", customer.getString("number"))};
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", qfByNumber);
                        if (!YEM.isEmpty(invoice)) {
                            DeleteServiceHelper.delete("bdm_invice_title_strate", qfByNumber);
                        }
                    }
                }
            });
        }

        // 保存 / 提交 - 校验规则
        if ("save".equals(key) || "submit".equals(key)) {
            e.addValidator(new AbstractValidator() {

                @Override
                public void validate() {
                    // Each entity gets its own error list, so a failure on one customer does not
                    // add messages to another.
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject datum = dataEntity.getDataEntity();

                        // All three checks always run and write into this list, so the user sees
                        // every problem at once. For example, a blank name together with a code
                        // that contains a space gives two lines in a single message.
                        List<String> errSeq = new ArrayList<>();

                        // 客户名称 - 校验
                        uniqueName(datum, errSeq);
                        // 社会信用编码校验
                        societyCreditValidate(datum, errSeq);
                        // 集团客商编码校验
                        customerValidate(datum, errSeq);
                        // 发生任何错误阻断业务
                        if (!errSeq.isEmpty()) {
                            // The messages are joined with newlines into one fatal error, which
                            // blocks this customer's operation.
                            this.addFatalErrorMessage(dataEntity, String.join("\n", errSeq));
                        }
                    }
                }

                /**
                 * 集团客商编码校验
                 * @param datum 客户数据
                 * @param errSeq 错误信息集合
                 */
                private void customerValidate(DynamicObject datum, List<String> errSeq) {
                    // The empty check and the space check are independent. "" gives only the empty
                    // message, and "A B" gives only the space message.
                    String customerCode = datum.getString("uav6_custcode");
                    if (customerCode.isEmpty()) {
                        errSeq.add("集团客商编码不能为空");
                    }
                    if (customerCode.contains(" ")) {
                        errSeq.add("集团客商编码包含空格");
                    }
                }

                /**
                 * 社会信用编码校验
                 * @param datum 客户数据行
                 * @param errSeq 错误信息集合
                 */
                private void societyCreditValidate(DynamicObject datum, List<String> errSeq) {
                    // This value is not trimmed. A code of "  " is not empty, so it reports only
                    // the space message.
                    String societyCreditCode = datum.getString("societycreditcode");
                    if (societyCreditCode.isEmpty()) {
                        errSeq.add("社会信用编码不能为空");
                    }
                    if (societyCreditCode.contains(" ")) {
                        errSeq.add("社会信用编码包含空格");
                    }

                    // Excluding the record's own id lets a customer that is already stored be
                    // saved again without matching itself as a duplicate.
                    QFilter notIsSelf = new QFilter("id", "!=", datum.getPkValue());
                    notIsSelf.and("societycreditcode", "=" ,societyCreditCode);
                    // exists only asks whether some other bd_customer has this exact code, so two
                    // customers that share a code are both rejected when either one is saved.
                    if (QueryServiceHelper.exists("bd_customer", new QFilter[]{notIsSelf})) {
                        errSeq.add("社会信用编码重复,请检查后重新提交");
                    }
                }

                /**
                 * 客户名称校验
                 * @param datum 客户数据行
                 * @param errSeq 错误信息集合
                 */
                private void uniqueName(DynamicObject datum, List<String> errSeq) {
                    // The name is trimmed before both checks. " ACME " is checked as "ACME", and a
                    // name made only of spaces is reported as empty.
                    String name = datum.getString("name").trim();
                    if (name.isEmpty()) {
                        errSeq.add("客户姓名为必填项目");
                    }

                    // The duplicate query uses the trimmed name and excludes this record's id, for
                    // the same reason as the credit code check.
                    QFilter notIsSelf = new QFilter("id", "!=", datum.getPkValue());
                    notIsSelf.and("name", "=" ,name);

                    // The duplicate query runs even after the empty message has been added. The
                    // two checks do not stop one another.
                    if (QueryServiceHelper.exists("bd_customer", new QFilter[]{notIsSelf})) {
                        errSeq.add("已经存在该名称的客户,请检查后重新提交");
                    }
                }
            });
        }
    }


    /**
     * Runs before the delete is written. Only the delete key does anything here, and every other
     * operation passes through unchanged.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject customer : dataEntities) {
            // The operation key is the same for every entity in the batch. It is read on each pass
            // of the loop.
            String opKey = e.getOperationKey();

            // 判断操作类型 删除 - 删除发票抬头
            if ("delete".equals(opKey)) {
                // The supplier and the invoice title are both found by the customer's number,
                // using one shared filter.
                QFilter[] qfByNumber = {new QFilter("number", "=", customer.getString("number"))};
                DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", qfByNumber);
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", qfByNumber);
                if (!YEM.isEmpty(invoice)) {
                    DeleteServiceHelper.delete("bdm_invice_title_strate", qfByNumber);
                }
                // The matching supplier's linkman rows lose their address references and the
                // supplier is saved. This happens before afterExecuteOperationTransaction deletes
                // that supplier in the delete branch.
                if (supplier != null) {
                    clearLinkmanAss(supplier);
                }
            }

        }
    }

    /**
     * 清空供应商联系人收货地址关联
     * @param supplier 供应商
     */
    private static void clearLinkmanAss(DynamicObject supplier) {
        // Every linkman row gets a null associated address. The change is written with
        // SaveServiceHelper.update, which stores the object directly and does not run the
        // supplier's save operation.
        DynamicObjectCollection linkmanDc = supplier.getDynamicObjectCollection("entry_linkman");
        for (DynamicObject row : linkmanDc) {
            row.set("associatedaddress", null);
        }
        SaveServiceHelper.update(supplier);
    }


    /**
     * 在执行完成后处理
     *   客户状态:保存或审核
     *   1.更新供应商(如果供应商不存在则新增)
     *   2.更新对应的发票信息(如果不存在则新增)
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the operation's transaction. A KDBizException thrown here by supplier or
        // invoice creation carries the platform operation message back to the user.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject customer : dataEntities) {
            String opKey = e.getOperationKey();
            // The supplier and the invoice title are loaded for every entity, whatever the
            // operation key is, including keys that have no case below.
            QFilter[] qfByNumber = {new QFilter("number", "=", customer.getString("number"))};
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", qfByNumber);
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", qfByNumber);

            // Keys other than disable, enable, delete, unaudit, audit and save match no case, so
            // nothing is done for them.
            switch (opKey){
                // 更新供应商和发票抬头启用状态
                case "disable":
                case "enable": {
                    // Each record is updated only if it exists. A customer without a matching
                    // supplier or invoice title just skips that part.
                    if (!YEM.isEmpty(supplier)) {
                        supplier.set("enable", customer.get("enable"));
                        SaveServiceHelper.update(supplier);
                    }
                    if (!YEM.isEmpty(invoice)) {
                        invoice.set("enable", customer.get("enable"));
                        SaveServiceHelper.update(invoice);
                    }
                    break;
                }
                // 删除供应商
                case "delete": {
                    // The customer is written back with a plain update before its supplier is
                    // removed.
                    SaveServiceHelper.update(customer);
                    // The business partner is deleted by the same number filter, but only when a
                    // supplier with that number was found.
                    if (YEM.isNotEmpty(supplier)) {
                        DeleteServiceHelper.delete("bd_supplier", qfByNumber);
                        DeleteServiceHelper.delete("bd_bizpartner", qfByNumber);
                    }
                    break;
                }
                // 反审核 - 更新发票抬头状态
                case "unaudit":{
                    if (invoice != null) {
                        // Unaudit resets the invoice title's status field to "A" with a plain
                        // update. The invoice title's own operations are not run.
                        invoice.set("status", "A");
                        SaveServiceHelper.update(invoice);
                    }
                    break;
                }
                // 保存审核 - 更新发票抬头生效
                case "audit":
                case "save": {
                    // Supplier and invoice work happens only when the customer's status is "C".
                    // The supplier is built first, then the invoice title. A failure in either
                    // throws and stops the rest of the batch.
                    if ("C".equals(customer.getString("status"))) {
                        // 生成 和 客户对应的供应商
                        autoSupplier(customer);
                        createInvoice(customer);
                    }
                    break;
                }
            }
        }
    }


    /**
     * 生成或更新发票抬头 - 保存、提交、审核
     * @param customer 客户档案
     */
    private void createInvoice(DynamicObject customer) {
        // Creates or refreshes the invoice title whose number equals the customer's number, then
        // drives it through save, submit and audit.
        String number = customer.getString("number");
        String name = customer.getString("name");
        String registerNo = customer.getString("tx_register_no");


        QFilter[] qfByNumber = {new QFilter("number", "=", customer.getString("number"))};
        DynamicObject invoiceBill = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", qfByNumber);
        // When no invoice title exists, a new one is created. Every field below is set in both
        // cases, so an existing title is overwritten from the customer.
        if (invoiceBill == null) {
            invoiceBill = BusinessDataServiceHelper.newDynamicObject("bdm_invice_title_strate");
        }

        // 填充信息
        invoiceBill.set("number", number);
        invoiceBill.set("name", name);
        // buyertype, enable and status are fixed values here and are not copied from the customer.
        invoiceBill.set("buyertype", "1");
        // The customer's org goes into all three org fields of the invoice title: use, owning and
        // creating org.
        Object org = customer.get("org");
        invoiceBill.set("useorg", org);
        invoiceBill.set("org", org);
        invoiceBill.set("createorg", org);
        invoiceBill.set("enable", "1");
        invoiceBill.set("status", "A");
        // The invoice title's tax number comes from the customer's tx_register_no, not from the
        // customer's taxno field.
        invoiceBill.set("taxno", registerNo);
        // 分录
        DynamicObjectCollection objectDc = invoiceBill.getDynamicObjectCollection("cust");
        // A re-sync replaces the customer's own row, so the title keeps one cust row per customer.
        objectDc.removeIf(item -> number.equals(item.getString("customerno")));
        // The new cust row links the customer object and repeats its number, tax number and name
        // as plain values.
        DynamicObject row = objectDc.addNew();
        row.set("custom", customer);
        row.set("customerno", number);
        row.set("customertaxno", registerNo);
        row.set("customername", name);

        // 保存
        OperationResult save = OperationServiceHelper.executeOperate("save", "bdm_invice_title_strate", new DynamicObject[]{invoiceBill}, OperateOption.create());
        // Each of the three steps throws a KDBizException with the platform message and stops the
        // chain. For example, a failed save means submit and audit are never attempted.
        if (!save.isSuccess()) {
            throw new KDBizException(String.format("发票信息保存失败,失败原因%s", YEM.getOpMsg(save)));
        }
        // 提交
        OperationResult subOp = OperationServiceHelper.executeOperate("submit", "bdm_invice_title_strate", new Object[]{invoiceBill.getPkValue()}, OperateOption.create());
        if (!subOp.isSuccess()) {
            throw new KDBizException(String.format("发票信息提交失败,失败原因%s", YEM.getOpMsg(subOp)));
        }
        // 审核
        OperationResult auditOp = OperationServiceHelper.executeOperate("audit", "bdm_invice_title_strate", new DynamicObject[]{invoiceBill}, OperateOption.create());
        if (!auditOp.isSuccess()) {
            throw new KDBizException(String.format("发票信息审核失败%s", YEM.getOpMsg(auditOp)));
        }
    }


    /**
     * 如果供应商存在则更新 不存在新增
     * @param customer 客户
     */
   private void autoSupplier(DynamicObject customer){
       // The supplier is found by the customer's number. That shared number is the only link
       // between the two records.
       QFilter qfByNum = new QFilter("number", "=", customer.getString("number"));
       DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", new QFilter[]{qfByNum});
       if (YEM.isEmpty(supplier)) {
           // A new supplier gets only its number here. Everything else comes from constructHead,
           // called inside createSupplier.
           supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
           supplier.set("number", customer.get("number"));
           createSupplier(customer, supplier);
       } else {
           // An existing supplier takes the update path. That path clears and rebuilds the
           // linkman, tax and bank entries and reconciles the linked addresses.
           updateSupplier(customer, supplier);
       }
   }

    /**
     * 更新 供应商
     * @param customer 客户
     * @param supplier 供应商
     */
    private void updateSupplier(DynamicObject customer, DynamicObject supplier) {
       // 表头信息保存后重新加载
        DynamicObject newSupplier = constructHead(customer, supplier);
        // 联系人 和收货地址
        linkmanAndAddressDc(customer, newSupplier, true);
        // 银行 税务
        taxAndBank(customer, newSupplier,true);
        // 提交 审核
        allOp(newSupplier);
    }

    /**
     * 创建供应商 - 操作
     * @param customer 客户
     * @param supplier 供应商
     */
    private void createSupplier(DynamicObject customer, DynamicObject supplier) {
        // 表头信息保存后重新加载
        DynamicObject newSupplier = constructHead(customer, supplier);
        // 联系人 和收货地址
        linkmanAndAddressDc(customer, newSupplier, false);
        // 银行 税务
        taxAndBank(customer, newSupplier, false);
        // 提交 审核
        allOp(newSupplier);
    }


    /**
     * 税务 和 银行
     * @param customer 客户
     * @param supplier 供应商
     */
    private void taxAndBank(DynamicObject customer, DynamicObject supplier, boolean isUpdate) {
        // These header fields are set on the reloaded supplier after the header save. They are
        // stored by the submit in allOp.
        supplier.set("taxregistplace", customer.get("taxregistplace"));
        supplier.set("taxno", customer.get("taxno"));

        DynamicObjectCollection cusTaxDc = customer.getDynamicObjectCollection("entry_tax");
        DynamicObjectCollection cusBankDc = customer.getDynamicObjectCollection("entry_bank");

        // The supplier's entries are filled from the customer's entries row by row. Only the
        // fields listed below are copied.
        DynamicObjectCollection supTaxDc = supplier.getDynamicObjectCollection("entry_tax");
        DynamicObjectCollection supBankDc = supplier.getDynamicObjectCollection("entry_bank");

        // 更新删除全部重新赋值
        if (isUpdate) {
            // On update, both entries are emptied first, so the supplier ends up with exactly the
            // customer's rows. For example, a supplier with 3 bank rows and a customer with 2 ends
            // with 2.
            supTaxDc.clear();
            supBankDc.clear();
        }

        // On create, the reloaded new supplier has no saved rows in these entries, so rows are
        // simply appended.
        for ( DynamicObject cusRow :cusTaxDc ) {
            DynamicObject supRow = supTaxDc.addNew();
            supRow.set("taxcertificate", cusRow.get("taxcertificate"));
            supRow.set("effectivedate", cusRow.get("effectivedate"));
            supRow.set("expirydate", cusRow.get("expirydate"));
        }

        // 银行
        for ( DynamicObject cusRow :cusBankDc ) {
            DynamicObject supRow = supBankDc.addNew();
            supRow.set("bankaccount", cusRow.get("bankaccount"));
            supRow.set("accountname", cusRow.get("accountname"));
            supRow.set("iban", cusRow.get("iban"));
            supRow.set("bank", cusRow.get("bank"));
            supRow.set("currency", cusRow.get("currency"));
            supRow.set("isdefault_bank", cusRow.get("isdefault_bank"));
        }
    }


    /**
     * 联系人和收货地址
     * @param customer 客户
     * @param supplier 供应商
     */
    private void linkmanAndAddressDc(DynamicObject customer, DynamicObject supplier, Boolean isUpdate){
        // 1.1 地址
        QFilter[] customerByIdAdd = {new QFilter("customer.id", "=", customer.getPkValue())};

        // These are the bd_address records whose customer is this customer. Only the three
        // supplier link fields are loaded, since those are the only fields written back.
        DynamicObject[] cusAddresses = BusinessDataServiceHelper.load("bd_address", "issupplieradd,supplierid,supplier", customerByIdAdd);

        // 如果是更新 地址需要全量更新
        if (isUpdate) {
            // 获取 供应商地址
            QFilter[] qfByAdd = {new QFilter("supplier.id", "=", supplier.getPkValue())};
            // These are the addresses already linked to the supplier, loaded with the same three
            // fields.
            DynamicObject[] supAddress = BusinessDataServiceHelper.load("bd_address", "issupplieradd,supplierid,supplier", qfByAdd);

            // 获取需要删除的 - 按地址id比较(两次加载的对象互不相等)
            HashSet<DynamicObject> supSet = new HashSet<>(Arrays.asList(supAddress));
            HashSet<DynamicObject> cusSet = new HashSet<>(Arrays.asList(cusAddresses));
            Set<Object> supIds = supSet.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
            Set<Object> cusIds = cusSet.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());

            // 需要删除的地址 - 仅仅需要 删除 供应商带供应商id的数据(供应商有、客户没有的地址)
            Set<DynamicObject> delAddress = supSet.stream().filter(item -> !cusIds.contains(item.getPkValue())).collect(Collectors.toSet());

            // The filter is built even when the set is empty. The delete itself runs only if at
            // least one address has to go.
            QFilter[] supDelQf = {new QFilter("id", "in", delAddress.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet()))};
            if (!delAddress.isEmpty()) {
                // For example, supplier addresses with ids {1,2} and customer addresses with ids
                // {2,3}: id 1 is deleted, id 3 is linked below, and id 2 stays as it is.
                DeleteServiceHelper.delete("bd_address", supDelQf);
            }

            // 需要更新的供应商地址 包含两种 本身存在的 // 本身不存在的 供应商 和 客户单独更新
            Set<DynamicObject> upAddress;
            // If the supplier has no linked addresses yet, all of the customer's addresses are
            // linked to it. Otherwise the customer's addresses the supplier does not have yet are
            // linked.
            if (supSet.isEmpty()) {
                // 本身不存在的 - 将客户全部加入
                upAddress = new HashSet<>(cusSet);
            }else {
                // 客户中供应商没有的地址
                upAddress = cusSet.stream().filter(item -> !supIds.contains(item.getPkValue())).collect(Collectors.toSet());
            }

            // Each address is saved on its own with SaveServiceHelper.update. It is pointed at the
            // supplier through the id field, the flag and the reference.
            for (DynamicObject address : upAddress) {
                address.set("supplierid", supplier.get("id"));
                address.set("issupplieradd", true);
                address.set("supplier", supplier);
                SaveServiceHelper.update(address);
            }
        }else {
            // On create, every address of the customer is linked to the new supplier, with no
            // comparison against existing links.
            for (DynamicObject address : cusAddresses) {
                address.set("supplierid", supplier.get("id"));
                address.set("issupplieradd", true);
                address.set("supplier", supplier);
                SaveServiceHelper.update(address);
            }
        }

        // 2. 联系人
        DynamicObjectCollection cLinkmanDc = customer.getDynamicObjectCollection("entry_linkman");
        // The supplier's linkman entry is rebuilt from the customer's linkman entry. On create,
        // rows are appended to the reloaded supplier.
        DynamicObjectCollection sLinkmanDc = supplier.getDynamicObjectCollection("entry_linkman");

        // 更新全部删除
        if (isUpdate) {
            // On update, all existing linkman rows are removed before the copy, so the rows match
            // the customer one for one.
            sLinkmanDc.clear();
        }

        for ( DynamicObject cLinkmanRow :cLinkmanDc ) {
            // Fields are copied one by one. Any linkman field not listed here is left at its
            // default on the supplier row.
            DynamicObject sLinkmanRow = sLinkmanDc.addNew();
            sLinkmanRow.set("familyname", cLinkmanRow.get("familyname"));
            sLinkmanRow.set("givenname", cLinkmanRow.get("givenname"));
            sLinkmanRow.set("middlename", cLinkmanRow.get("middlename"));
            sLinkmanRow.set("alias", cLinkmanRow.get("alias"));
            sLinkmanRow.set("contactperson", cLinkmanRow.get("contactperson"));
            sLinkmanRow.set("contactpersonpost", cLinkmanRow.get("contactpersonpost"));
            sLinkmanRow.set("dept", cLinkmanRow.get("dept"));
            sLinkmanRow.set("phonecode", cLinkmanRow.get("phonecode"));
            sLinkmanRow.set("phone", cLinkmanRow.get("phone"));
            sLinkmanRow.set("fax", cLinkmanRow.get("fax"));
            sLinkmanRow.set("email", cLinkmanRow.get("email"));
            sLinkmanRow.set("isdefault_linkman", cLinkmanRow.get("isdefault_linkman"));

            // 角色 和 收货地址
            sLinkmanRow.set("role", cLinkmanRow.get("role"));
            // The customer row's address reference is reloaded by its primary key and entity type
            // name, so the supplier row gets a full object. A missing address stays null.
            DynamicObject associatedaddress = cLinkmanRow.getDynamicObject("associatedaddress");
            if (YEM.isNotEmpty(associatedaddress)) {
                associatedaddress = BusinessDataServiceHelper.loadSingle(associatedaddress.getPkValue(),associatedaddress.getDynamicObjectType().getName());
            }
            sLinkmanRow.set("associatedaddress", associatedaddress);
            sLinkmanRow.set("invalid", cLinkmanRow.get("invalid"));
            sLinkmanRow.set("deleteidentity", cLinkmanRow.get("deleteidentity"));
        }

    }


    /**
     * 提交 - 审核
     *
     * @param supplier 供应商
     */
    private static void allOp(DynamicObject supplier) {
        // 提交
        OperationResult subOp = OperationServiceHelper.executeOperate("submit", "bd_supplier", new DynamicObject[]{supplier}, OperateOption.create());
        // Submit and audit go by object, so submit also stores the linkman, tax and bank rows added
        // after the header save. Either failure throws with the operation message, and audit is not
        // attempted if submit fails.
        if (!subOp.isSuccess()) {
            // A failed submit throws here, so audit is only reached after a successful submit.
            throw new KDBizException(String.format("供应商提交失败,失败原因%s", YEM.getOpMsg(subOp)));
        }

        OperationResult auditOp = OperationServiceHelper.executeOperate("audit", "bd_supplier", new DynamicObject[]{supplier}, OperateOption.create());
        if (!auditOp.isSuccess()) {
            // An audit failure throws with the operation message. By then the supplier has already
            // been saved and submitted.
            throw new KDBizException(String.format("供应商审核失败%s", YEM.getOpMsg(auditOp)));
        }
    }

    /**
     * 添加公共信息
     *
     * @param customer 客户
     * @param supplier 供应商
     * @return 保存后重新加载的供应商
     */
    private DynamicObject constructHead(DynamicObject customer, DynamicObject supplier) {
        // Copies the customer's header fields onto the supplier, saves it through the platform
        // save operation, and returns the supplier reloaded from the saved primary key.
        supplier.set("uav6_lawsuit", customer.getString("uav6_lawsuit"));
        supplier.set("uav6_lawsuitthing", customer.getString("uav6_lawsuitthing"));
        supplier.set("uav6_level", customer.getString("uav6_level"));
        // 基本信息
        supplier.set("name", customer.getString("name"));
        supplier.set("picturefield", customer.get("picturefield"));
        supplier.set("bizpartner", customer.getDynamicObject("bizpartner"));
        supplier.set("simplename", customer.getString("simplename"));
        supplier.set("simplepinyin", customer.getString("simplepinyin"));
        supplier.set("bizfunction", customer.get("bizfunction"));
        supplier.set("type", customer.getString("type"));
        supplier.set("createorg", customer.get("createorg"));
        supplier.set("chkisinternalcompany", customer.get("chkisinternalcompany"));
        supplier.set("internal_company", customer.get("internal_company"));
        supplier.set("uav6_internalunit", customer.get("uav6_internalunit"));
        supplier.set("uav6_tradeparty", customer.get("uav6_tradeparty"));
        supplier.set("uav6_partystatus", customer.get("uav6_partystatus"));
        supplier.set("uav6_paidcapital", customer.get("uav6_paidcapital"));
        supplier.set("uav6_coopstatus", customer.get("uav6_coopstatus"));
        // 基础工商
        supplier.set("ctrlstrategy", customer.get("ctrlstrategy"));
        supplier.set("country", customer.get("country"));
        supplier.set("societycreditcode", customer.get("societycreditcode"));
        supplier.set("tx_register_no", customer.get("tx_register_no"));
        supplier.set("duns", customer.get("duns"));
        supplier.set("artificialperson", customer.get("artificialperson"));
        supplier.set("curegcapital", customer.get("curegcapital"));
        supplier.set("regcapital", customer.get("regcapital"));
        supplier.set("businessterm", customer.get("businessterm"));
        supplier.set("businessscope", customer.get("businessscope"));
        supplier.set("establishdate", customer.get("establishdate"));
        // 业务信息
        supplier.set("linkman", customer.get("linkman"));
        supplier.set("bizpartner_phone", customer.get("bizpartner_phone"));
        supplier.set("bizpartner_fax", customer.get("bizpartner_fax"));
        supplier.set("url", customer.get("url"));
        supplier.set("postal_code", customer.get("postal_code"));
        supplier.set("admindivision", customer.get("admindivision"));
        supplier.set("bizpartner_address", customer.get("bizpartner_address"));
        supplier.set("idno", customer.get("idno"));
        // Customer sales fields map onto supplier purchase fields: salerid becomes purchaserid,
        // and saledeptid becomes purchasedeptid.
        supplier.set("purchaserid", customer.get("salerid"));
        supplier.set("purchasedeptid", customer.get("saledeptid"));
        supplier.set("settlementcyid", customer.get("settlementcyid"));
        supplier.set("taxrate", customer.get("taxrate"));
        // enable and status are fixed values for the supplier, whatever the customer's own values
        // are.
        supplier.set("enable", "1");
        supplier.set("status", "A");
        supplier.set("creator", customer.get("creator"));
        supplier.set("modifier", customer.get("modifier"));
        supplier.set("paymentcurrency", customer.get("paymentcurrency"));
        supplier.set("settlementtypeid", customer.get("settlementtypeid"));
        supplier.set("invoicecategory", customer.get("invoicecategory"));
        supplier.set("uav6_custcode", customer.get("uav6_custcode"));

        // 供应商分组默认标准
        String groupNum = customer.getDynamicObject("group").getString("number");
        DynamicObject supplierGroup = BusinessDataServiceHelper.loadSingle("bd_suppliergroup", new QFilter[]{new QFilter("number", "=", groupNum)});
        // The standard is looked up by a fixed number. If it is not found, the removeIf removes
        // nothing and the new row's standard is null.
        DynamicObject standard = BusinessDataServiceHelper.loadSingle("bd_suppliergroupstandard", new QFilter[]{new QFilter("number", "=", "JBFLBZ")});
        // An existing supplier's row of the same standard is replaced, so it keeps one row per standard.
        DynamicObjectCollection groupStandardDc = supplier.getDynamicObjectCollection("entry_groupstandard");
        groupStandardDc.removeIf(item -> YEM.isNotEmpty(standard) && YEM.isNotEmpty(item.getDynamicObject("standardid"))
                && standard.getPkValue().equals(item.getDynamicObject("standardid").getPkValue()));
        // One new group standard row is added, holding the supplier group and the standard. The
        // header group is set to the same supplier group.
        DynamicObject newRow = groupStandardDc.addNew();
        newRow.set("groupid", supplierGroup);
        newRow.set("standardid", standard);
        supplier.set("group", supplierGroup);

        // The save goes through the platform's save operation so supplier validation runs. On
        // failure of a new supplier, every bd_supplier with this number is deleted before the error
        // is raised; a supplier that already existed (called from updateSupplier) is left as it was.
        boolean isNew = YEM.isEmpty(supplier.getPkValue());
        OperationResult opSave = OperationServiceHelper.executeOperate("save", supplier.getDynamicObjectType().getName(), new DynamicObject[]{supplier}, OperateOption.create());
        if (!opSave.isSuccess()) {
            if (isNew) {
                DeleteServiceHelper.delete(supplier.getDynamicObjectType().getName(), new QFilter[]{new QFilter("number", "=", supplier.getString("number"))});
            }
            throw new KDBizException(String.format("供应商保存失败,失败原因%s", YEM.getOpMsg(opSave)));
        }
        // 加载供应商
        return BusinessDataServiceHelper.loadSingle(opSave.getSuccessPkIds().get(0), supplier.getDynamicObjectType().getName());
    }


}
