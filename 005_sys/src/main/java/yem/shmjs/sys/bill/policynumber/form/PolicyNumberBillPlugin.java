/*
 * A form plugin for the bill. When a new bill is created, it fills the creating org with the
 * current org and the department with the user's first non-part-time department. The department
 * picker is limited to departments linked to that creating org. When data is bound, the stored
 * response JSON is shown pretty-printed in a code editor and the stored detail text is shown in a
 * Markdown control. When a row's variety changes, it rebuilds a comma-joined list of distinct
 * variety names. The createorg value written on creation is what setDeptF7Filter later reads back.
 */
package yem.shmjs.sys.bill.policynumber.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

/**
 * 表单插件
 */
public class PolicyNumberBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Without this registration beforeF7Select is never called for uav6_dept, and the department
     * picker would open with no filter.
     */
    @Override
    public void registerListener(EventObject e) {
        ((BasedataEdit) this.getControl("uav6_dept")).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Only uav6_dept has a case, so any other field routed here opens its picker unchanged.
        switch (name) {
            case "uav6_dept":
                //设置部门列表查询条件
                this.setDeptF7Filter(e);
                break;
            default:
                break;
        }

    }

    /**
     * 初始化数据
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //获取当前用户组织
        long currentUserId = YEM.getCurrentUserId();
        long currentOrgId = YEM.getCurrentOrgId();

        // getdpt walks this user's entry rows; if none is marked non-part-time it returns null,
        // and the department field is set to null.
        DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        DynamicObject dept = getdpt(bosUser);

        // The org is set by id, but setDeptF7Filter later reads it back as a DynamicObject and
        // uses its id and name.
        this.getModel().setValue("createorg",currentOrgId);
        this.getModel().setValue("uav6_dept",dept);

    }

    /**
     * 数据绑定
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Both tag fields are written by PolicyNumberAuditSyncPlugin: the response JSON always,
        // the detail text only when the response code is 200.
        String uav6Rzjson = (String) this.getModel().getValue("uav6_rzjsons_tag");
        String uav6Informationdetails = (String) this.getModel().getValue("uav6_informationdetails_tag");
        //格式化json
        String prettyTag = this.getPrettyTag(uav6Rzjson);
        CodeEdit codeEdit = getView().getControl("uav6_codeeditap");
        codeEdit.setText(prettyTag);
        //Markdown转换
        Markdown markdown = getView().getControl("uav6_markdownap");
        markdown.setText(uav6Informationdetails);


    }

    /**
     * 指定操作后刷新视图
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("uav6_clbg_cdgrz".equals(operateKey)){
            // Only this operation key triggers a reload, so values the operation saved on the
            // server reach the open view.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * The format is chosen by the first character. Text starting with "{" is parsed into a
     * LinkedHashMap with OrderedField so key order survives. Text starting with "[" is parsed as
     * an array. Any parse error is swallowed, leaving obj null. Text with leading spaces, such as
     * " {...}", matches neither branch and is only trimmed by toText.
     */
    private String getPrettyTag(String text) {
        Object obj = null;
        try {
            if(text != null) {
                if(text.startsWith("{")) {
                    obj = JSONObject.parseObject(text, LinkedHashMap.class, Feature.OrderedField);
                } else if(text.startsWith("[")) {
                    obj = JSONObject.parseArray(text);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if(obj != null) {
                // WriteMapNullValue keeps keys whose value is null, so the display matches the
                // stored response field for field.
                text = JSON.toJSONString(obj, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            } else {
                // Text that is not JSON or fails to parse is shown as-is after trimming; blank
                // text becomes null.
                text = toText(text);
            }
        }
        //截断过长内容
        return subStringAndConcatTip(text);
    }


    /**
     * 截取部分字符串拼接提示信息
     * @param param 字符串内容
     * @return 字符串
     */
    private String subStringAndConcatTip(String param){
        // The limit is 100*1024 = 102400 characters. A 150000-character text keeps its first
        // 102400 characters and gets the notice appended, so the result is slightly longer than
        // the limit.
        if (YEM.isNotEmpty(param) && param.length()>100*1024){
            param = param.substring(0,100*1024);
            StringBuilder sb = new StringBuilder();
            sb.append(param).append("\n\n\n\n请注意：因内容太长，后续部分被自动截断，请联系管理员去后台查看...");
            return sb.toString();
        }
        return param;
    }


    /**
     * BigDecimal goes through toPlainString so that, for example, 1E+3 shows as "1000". Any other
     * value is trimmed, and an empty result becomes null.
     */
    private String toText(Object value){
        if(value == null){
            return null;
        }
        if (value instanceof BigDecimal){
            BigDecimal bigDecimal = (BigDecimal) value;
            return  bigDecimal.toPlainString();
        }
        String str = value.toString();
        if( str == null) {
            return null;
        }
        str =str.trim();
        if(str.length() == 0) {
            return null;
        }
        return str;
    }

    /**
     * 获取用户默认部门
     * @param bosUser
     * @return
     */
    public static DynamicObject getdpt(DynamicObject bosUser){
        // Only the first row with ispartjob false counts, so the collection order decides the
        // default department; null is returned if every row is part-time.
        DynamicObjectCollection entryentity = bosUser.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            boolean ispartjob = dynamicObject.getBoolean("ispartjob");
            if (!ispartjob){
                return dynamicObject.getDynamicObject("dpt");
            }
        }
        return null;

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            // The summary is recomputed over all entry rows, not just the changed one, so removing
            // a variety from a row also drops it from the summary.
            case "uav6_variety":

                DynamicObjectCollection uav6TeClbgFlxx = this.getModel().getEntryEntity("uav6_te_clbg_flxx");
                //对于种类汇总使用map去重
                Map<String, String> map = new HashMap<>();

                for (DynamicObject teClbgFlxx : uav6TeClbgFlxx) {

                    DynamicObject uav6Variety = teClbgFlxx.getDynamicObject("uav6_variety");

                    // Rows with no variety selected add nothing to the summary.
                    if (YEM.isNotEmpty(uav6Variety)){
                        String varietyName = uav6Variety.getString("name");
                        map.put(varietyName,varietyName);
                    }
                }
                //种类重新汇总
                StringBuilder assortment = new StringBuilder();
                for (String s : map.keySet()) {

                    // The first name starts the builder and later ones get a comma prefix; rows
                    // with varieties A, B, A give "A,B" or "B,A".
                    if (assortment.length() == 0){
                        assortment = new StringBuilder(s);
                        continue;
                    }
                    assortment.append(",").append(s);

                }
                this.getModel().setValue("uav6_assortment", assortment);

                break;
            default:
                break;
        }


    }

    /**
     * 设置部门F7过滤条件
     * @param e
     */
    public void setDeptF7Filter(BeforeF7SelectEvent e){
        // With no creating org the picker keeps its default list.
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        if(createorg != null){
            List<QFilter> qFilters = new ArrayList<>();
            // Two sources are merged: departments matched by name under the org, plus the toorg of
            // every org-relation record whose fromorg is this org. Relation records with no toorg
            // are skipped. The same id may appear twice, which an IN filter tolerates.
            List<Long> orgSubDept = getOrgSubDept(createorg);
            DynamicObject[] orgrelation_dept = BusinessDataServiceHelper.load("bos_org_orgrelation_dept", "toorg", new QFilter[]{
                    new QFilter("fromorg", QCP.equals, createorg.getLong("id")),
            });
            List<Long> deptIds = Arrays.stream(orgrelation_dept).filter(x -> x.getDynamicObject("toorg")!=null)
                    .map(x -> x.getDynamicObject("toorg").getLong("id")).collect(Collectors.toList());
            orgSubDept.addAll(deptIds);
            qFilters.add(new QFilter("id",QCP.in,orgSubDept));

            f7SetFilters(e, qFilters);
        }

    }

    private void f7SetFilters(BeforeF7SelectEvent e, List<QFilter> qFilters) {
        // The cast assumes the picker is shown as a list, which is what ListShowParameter provides
        // the filter parameter for.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // This replaces any list filters already set on the picker with the one built here.
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * 通过顶层单位获取子部门
     * @param yem_company
     * @return
     */
    private List<Long> getOrgSubDept(DynamicObject yem_company) {
        // It keeps admin orgs that are enabled, have status C, and have pattern number Orgform06.
        // It also requires the structure full name to contain the company name as a substring, so
        // a company whose name appears inside another company's path also matches those
        // departments.
        DynamicObject[] depts = BusinessDataServiceHelper.load("bos_adminorg", "id", new QFilter[]{
                new QFilter("enable", QCP.equals, "1"),
                new QFilter("status", QCP.equals, "C"),
                new QFilter("structure.fullname", QCP.like, "%" + yem_company.getString("name") + "%"),//子孙节点
                new QFilter("orgpattern.number", QCP.equals, "Orgform06"),//定位部门

        });
        return Arrays.stream(depts).map(x -> x.getLong("id")).collect(Collectors.toList());

    }


}
