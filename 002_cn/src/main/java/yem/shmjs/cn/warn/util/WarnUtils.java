/*
 * Shared helpers for the early-warning data sources: they turn the console filter into a query
 * filter, evaluate the configured warning formula against bills, and build an entity's property
 * tree. advanceFilter relies on addFormulaSourceFields to list the formula's source fields. It
 * relies on getFieldProp to resolve each dotted path to a DynamicProperty before the formula
 * handler evaluates each bill.
 */
package yem.shmjs.cn.warn.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.earlywarn.formula.EWFormulaHandler;
import kd.bos.service.earlywarn.var.IVariableMode;
import kd.bos.service.earlywarn.var.SourceFieldVariable;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

/**
 * 预警工具类
 */
public class WarnUtils {
    /**
     * 公式成员添加到列表中
     *
     * @param vars 公式成员
     * @return List<String>
     */
    public static List<String> addFormulaSourceFields(List<IVariableMode> vars) {
        List<String> formulaFields = new ArrayList<>();
        // Only SourceFieldVariable members contribute, each as its full property path; other
        // variable kinds are skipped, and the list order follows vars.
        for (IVariableMode var : vars) {
            if (var instanceof SourceFieldVariable) {
                SourceFieldVariable srcField = (SourceFieldVariable) var;
                String fldString = srcField.getFullPropName();
                formulaFields.add(fldString);
            }
        }
        return formulaFields;
    }

    /**
     * 根据字段名获取动态属性 DynamicProperty
     *
     * @param field          字段名
     * @param dataEntityType 实体类型
     * @return 动态属性
     */
    public static DynamicProperty getFieldProp(String field, IDataEntityType dataEntityType) {
        // A path such as a.b.c is walked segment by segment: every segment except the last must be
        // a BasedataProp, and its complex type holds the next segment.
        String[] keys = StringUtil.split(field, ".");
        if (keys.length == 1) {
            IDataEntityProperty prop = dataEntityType.getProperties().get(field);
            return prop == null ? null : (DynamicProperty) prop;
        }
        IDataEntityType propertyType = dataEntityType;
        IDataEntityProperty property = null;
        for (int i = 0; i < keys.length; i++) {
            property = propertyType.getProperties().get(keys[i]);
            if (i == keys.length - 1) {
                break;
            }
            // A missing or non-base-data intermediate segment ends the walk with null, so a.b
            // resolves to null when a is a plain field.
            if (!(property instanceof BasedataProp)) {
                property = null;
                break;
            }
            propertyType = ((BasedataProp) property).getComplexType();
        }

        return property == null ? null : (DynamicProperty) property;
    }

    /**
     * 构造条件过滤器
     *
     * @param dataSourceType  动态实体名
     * @param filterCondition 控制台筛选器设置数据源
     * @return List<QFilter>
     */
    public static List<QFilter> buildFilter(String dataSourceType, FilterCondition filterCondition) {
        List<QFilter> qFilters = new ArrayList<>();
        // The permission helper turns the console filter condition for this entity into one
        // QFilter, so the list always has exactly one element.
        QFilter qFilter = PermCommonUtil.getQFilterFromEntNumFilterCondition(dataSourceType, filterCondition);
        qFilters.add(qFilter);
        return qFilters;
    }

    /**
     * 进阶过滤预警公式实列
     *
     * @param bills 单据集合
     * @param entityNumber 动态实体名
     * @param earlyWarnContext 预警上下文
     * @return List<Long>
     */
    public static List<Long> advanceFilter(DynamicObject[] bills,String entityNumber,EarlyWarnContext earlyWarnContext){
        // 公式实例化
        EWFormulaHandler formulaHandler = new EWFormulaHandler(earlyWarnContext, (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber));
        // 字段动态属性
        Map<String, DynamicProperty> fieldProps = new HashMap<>();
        List<String> formulaFields = addFormulaSourceFields(formulaHandler.getVars());
        // 预置字段信息
        if (YEM.isNotEmpty(formulaHandler.getFormula()) && bills.length > 0) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(bills[0].getLong("id"), entityNumber);
            IDataEntityType dataEntityType = bill.getDataEntityType();
            for (String field : formulaFields) {
                DynamicProperty fieldProp = getFieldProp(field, dataEntityType);
                // A path that does not resolve is still stored with a null value and counts toward
                // the map size.
                fieldProps.put(field, fieldProp);
            }
        }
        List<Long> passedBillIds= new ArrayList<>();
        for (DynamicObject bill : bills) {
            // The reload is needed because callers pass bills loaded with only the id field, while
            // the formula reads other fields.
            bill= BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("id"), entityNumber);
            // An empty map means there is no formula, or a formula without source fields, so every
            // bill passes. Otherwise a bill passes only when the formula yields true: bills 1, 2,
            // 3 with results true, false, true give [1, 3].
            if (fieldProps.size() == 0) {
                passedBillIds.add(bill.getLong("id"));
            } else if ((Boolean) formulaHandler.getValue(fieldProps, bill)) {
                passedBillIds.add(bill.getLong("id"));
            }
        }
        return passedBillIds;
    }

    /**
     * 创建属性树
     * @param entityNumber 单据实体标识
     * @return TreeNode
     */
    public static TreeNode createTreeNode(String entityNumber){
        PropTreeBuildOption option = new PropTreeBuildOption();
        // Tree keys of entry fields include their entry entity as a prefix.
        option.setIncludeEntryEntityAsKeyPrefix(true);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, option);
        // The root is returned expanded.
        root.setIsOpened(true);
        return root;
    }
}
