/*
 * Form plugin for an order-instruction bill. On new bills it fills in company and department,
 * narrows the lookup (F7) lists for company, org, department, policy number and futures account,
 * and fills the margin account from the chosen funding account. When operation yem_xdzl_cdgrz
 * finishes, it saves the bill and, once the bill has an id, posts its order fields as JSON to an
 * endpoint built from the uav6_smcl app parameters. The reply sets the hang status and message
 * fields and stores the raw reply, then the bill is saved again and is submitted only on pass.
 * Department choices depend on the selected company, and policy-number choices depend on the
 * selected department.
 */
package yem.shmjs.sys.bill.placeAnOrder.form;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import yem.base.common.utils.OrgUtil;
import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;
import yem.shmjs.sys.bill.policynumber.form.PolicyNumberBillPlugin;
import yem.shmjs.sys.bill.util.Util;

/**
 * @description 下单指令插件
 **/

public class OrdercmdBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String URL="";
    private static final Map<String, String> TOKEN = null;
    private final static Logger log = LoggerFactory.getLogger(OrdercmdBillPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        ((BasedataEdit) this.getControl("yem_company")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_dept")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("uav6_polynum")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("uav6_futuresaccount")).addBeforeF7SelectListener(this);
        // The four controls above are cast and used without a check, so they must exist on the
        // form; yem_org is hooked only when the form has it.
        BasedataEdit yem_org = (BasedataEdit) getControl("yem_org");
        if (yem_org != null) {
            yem_org.addBeforeF7SelectListener(this);
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Company defaults to the current org id, and department to what
        // PolicyNumberBillPlugin.getdpt derives from the current user's bos_user record.
        long currentOrgId = YEM.getCurrentOrgId();
        long currentUserId = YEM.getCurrentUserId();
        DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        DynamicObject dept = PolicyNumberBillPlugin.getdpt(bosUser);
        this.getModel().setValue("yem_company",currentOrgId);
        this.getModel().setValue("yem_dept",dept);

    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Each case replaces the lookup list's filters through f7SetFilters; a case that sets no
        // filter leaves the list's filters as they were.
        switch (name) {
            case "yem_org":
            case "yem_company":
                setOrgF7Filter(e, name);
                break;
            case "yem_dept":
                setDeptF7Filter(e);
                break;
            case "uav6_futuresaccount":
                // Futures accounts are limited to those whose bank id equals the chosen margin
                // account (uav6_futuresac); with no margin account chosen, no filter is set.
                DynamicObject uav6Futuresac = (DynamicObject) getModel().getValue("uav6_futuresac");
                if (uav6Futuresac != null) {
                    List<QFilter> qFilters = new ArrayList<>();
                    long futuresacId = uav6Futuresac.getLong("id");
                    qFilters.add(new QFilter("bank.id", "in", futuresacId));
                    f7SetFilters(e, qFilters);
                }
                break;
            case "uav6_polynum":
                // Policy numbers must belong to the chosen department; without a department the
                // lookup is cancelled and the user is told to pick one first.
                DynamicObject yemDept = (DynamicObject) getModel().getValue("yem_dept");
                if (yemDept != null) {
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(new QFilter("uav6_dept.id", "in", yemDept.getLong("id")));
                    f7SetFilters(e, qFilters);
                } else {
                    this.getView().showMessage("部门为空，请先选择部门！！！");
                    e.setCancel(true);
                }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        //注资账号变化时 修改资管保证金账户
        if (name.equals("uav6_futuresaccount")) {
            // The margin account is filled from the funding account's bank only while it is still
            // empty, so a value already there is kept; this is the reverse of the futuresaccount
            // lookup filter, which goes from margin account to funding account.
            DynamicObject uav6Futuresac = (DynamicObject) getModel().getValue("uav6_futuresac");
            if (uav6Futuresac == null) {
                DynamicObject uav6_futuresaccount = (DynamicObject) newValue;
                if (uav6_futuresaccount != null) {
                    long bankId = uav6_futuresaccount.getLong("bank.id");
                    this.getModel().setValue("uav6_futuresac", bankId);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("yem_xdzl_cdgrz".equals(key)) {
            // The bill is saved first so that a new bill gets an id; an id of 0 means the save
            // produced none, and then no request is sent.
            this.getView().invokeOperation("save");
            long id = (long) this.getModel().getValue("id");
            if (id != 0) {
                requestOrder();
            } else {
                this.getView().showMessage("请点击保存后再试！");
            }
        }
    }

    /**
     * Allowed departments are the union of bos_adminorg units matched by getOrgSubDept and the
     * toorg side of bos_org_orgrelation_dept rows whose fromorg is the company; relation rows with
     * no toorg are skipped, and ids found in both sets do no harm in an in filter. With no company
     * chosen, no filter is set.
     */
    public void setDeptF7Filter(BeforeF7SelectEvent e) {
        DynamicObject yem_company = (DynamicObject) this.getModel().getValue("yem_company");
        if (yem_company != null) {
            List<QFilter> qFilters = new ArrayList<>();
            List<Long> orgSubDept = getOrgSubDept(yem_company);
            DynamicObject[] orgrelation_dept = BusinessDataServiceHelper.load("bos_org_orgrelation_dept", "toorg",
                    new QFilter[]{new QFilter("fromorg", "=", yem_company.getLong("id"))});
            List<Long> deptIds = Arrays.stream(orgrelation_dept).filter(x -> x.getDynamicObject("toorg") != null).map(x -> x.getDynamicObject("toorg").getLong("id"))
                    .collect(Collectors.toList());
            orgSubDept.addAll(deptIds);
            qFilters.add(new QFilter("id", "in", orgSubDept));
            f7SetFilters(e, qFilters);
        }
    }

    private void setOrgF7Filter(BeforeF7SelectEvent e, String name) {
        // The yem_orgtype rule applies only when the bill's entity type has that field.
        boolean isFieldExist = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId()).getAllFields().containsKey("yem_orgtype");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("orgpattern", "in", OrgUtil.getOrgPattern()));
        if (isFieldExist) {
            String yem_orgtype = (String) this.getModel().getValue("yem_orgtype");
            // With the field present, company lookups are always limited to
            // OrgUtil.getOrgPattern(), but yem_org is limited only when yem_orgtype is bos_org;
            // for any other org type yem_org gets no filter here.
            if ("yem_company".equals(name) || ((yem_orgtype.equals("bos_org")) && "yem_org".equals(name))) {
                f7SetFilters(e, qFilters);
            }
        } else {
            f7SetFilters(e, qFilters);
        }
    }

    /**
     * Sets the QFilters of the list filter parameter of the lookup being opened, replacing any
     * list set there before.
     */
    private void f7SetFilters(BeforeF7SelectEvent e, List<QFilter> qFilters) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    //资管下单请求
    private void requestOrder() {
        DecimalFormat df = new DecimalFormat("#");
        df.setGroupingUsed(false);
        long currentOrgId = YEM.getCurrentOrgId();
        // Address and path come from the uav6_smcl app parameters of the current org, not of the
        // company chosen on the bill.
        Map<String, Object> appParams = SystemParamUtil.getAppParams("uav6_smcl", currentOrgId);
        DynamicObject yemVariety = (DynamicObject) this.getModel().getValue("yem_variety");
        DynamicObject yemConstract = (DynamicObject) this.getModel().getValue("yem_constract");
        String yemIsbuy = (String) this.getModel().getValue("yem_isbuy");
        String yemIsopen = (String) this.getModel().getValue("yem_isopen");
        DynamicObject uav6Polynum = (DynamicObject) this.getModel().getValue("uav6_polynum");
        // Base-data fields are sent by name and the policy number by id as text; each one is sent
        // as an empty string when unset.
        String fkYemVariety = "";
        String fkYemConstract = "";
        String fkYemPolynum = "";
        if (yemVariety != null) {
            fkYemVariety = yemVariety.getString("name");
        }
        if (yemConstract != null) {
            fkYemConstract = yemConstract.getString("name");
        }
        if (uav6Polynum != null) {
            long polynumId = uav6Polynum.getLong("id");
            fkYemPolynum = String.valueOf(polynumId);
        }
        JSONObject obj = new JSONObject();
        obj.put("fId", this.getModel().getValue("id"));
        obj.put("fbillno", this.getModel().getValue("billno"));
        obj.put("fkYemIsbuy", yemIsbuy);
        obj.put("fkYemIsopen", yemIsopen);
        obj.put("fkYemTransformcount", this.getModel().getValue("uav6_transformcount"));
        // yem_price is sent as text via toString, while the other model values are put in as they
        // are.
        obj.put("fkYemPrice", this.getModel().getValue("yem_price").toString());
        obj.put("varietyName", fkYemVariety);
        obj.put("constractName", fkYemConstract);
        obj.put("fkYemPolynum", fkYemPolynum);
        try {
            String yemAddress = (String) appParams.get("uav6_address");
            String yemUrl = (String) appParams.get("uav6_token");
            // The URL is a plain concatenation of uav6_address and uav6_token, so any separator
            // between them must be part of one of the two values.
            String requestUrl = yemAddress + yemUrl;
            Map responseMap = Util.RMBunti(requestUrl, obj);
            Integer code = (Integer) responseMap.get("code");
            String msg = (String) responseMap.get("msg");
            boolean pass = false;
            // Code 200 means data holds info, warnList, errorList and a pass flag; any other code
            // marks the bill B and shows msg.
            if (code == 200) {
                Map data = (Map) responseMap.get("data");
                List info = (List) data.get("info");
                List warnList = (List) data.get("warnList");
                List errorList = (List) data.get("errorList");
                pass = (boolean) data.get("pass");
                // Warnings are written before info, so when both lists have entries the first info
                // entry is what stays; on fail, the first error entry replaces both.
                if (!warnList.isEmpty()) {
                    this.getModel().setValue("uav6_informationdetails_tag", warnList.get(0));
                }
                if (!info.isEmpty()) {
                    this.getModel().setValue("uav6_informationdetails_tag", info.get(0));
                }
                if (pass) {
                    // Hang status A marks a passed order; B marks a rejected order or a non-200
                    // reply.
                    this.getModel().setValue("yem_hangstatus", "A");
                } else {
                    this.getModel().setValue("yem_hangstatus", "B");
                    this.getModel().setValue("uav6_informationdetails_tag", errorList.get(0));
                    this.getView().showMessage((String) errorList.get(0));
                }
            } else {
                this.getModel().setValue("yem_hangstatus", "B");
                this.getModel().setValue("uav6_informationdetails_tag", msg);
                this.getView().showMessage(msg);
            }
            // The reply map's toString text is kept in uav6_rzjson whatever the outcome.
            this.getModel().setValue("uav6_rzjson", responseMap.toString());
            // Result fields are saved directly through SaveServiceHelper rather than the form's
            // save operation, and the view is then refreshed to show them; only a passing order
            // goes on to submit.
            SaveServiceHelper.saveOperate("save", this.getModel().getDataEntityType().getName(), new DynamicObject[]{this.getModel().getDataEntity()}, null);
            this.getView().updateView();
            if (pass) {
                this.getView().invokeOperation("submit");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds enabled (enable 1), status C admin units of pattern Orgform06 whose structure full
     * name contains the company name as a substring, so a company whose name is part of another
     * company's name also matches that other company's units.
     */
    private List<Long> getOrgSubDept(DynamicObject yem_company) {
        DynamicObject[] depts = BusinessDataServiceHelper.load("bos_adminorg", "id", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("structure.fullname", "like", "%" + yem_company.getString("name") + "%"),
                new QFilter("orgpattern.number", "=", "Orgform06")

        });
        return Arrays.stream(depts).map(x -> x.getLong("id")).collect(Collectors.toList());
    }

}
