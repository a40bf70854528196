/*
 * Loads the ids of org patterns whose iscompany flag is true from bos_org_pattern, in the order
 * the load returns them; the list is empty when none match.
 */
package yem.base.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织工具。
 */
public class OrgUtil {

    /** 公司类的组织形态（bos_org_pattern 中 iscompany 为真的）主键 */
    public static List<Long> getOrgPattern() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject pattern : BusinessDataServiceHelper.load("bos_org_pattern", "id", new QFilter[]{new QFilter("iscompany", "=", true)})) {
            ids.add(pattern.getLong("id"));
        }
        return ids;
    }
}
