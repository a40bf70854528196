/*
 * Reads an app's parameters for one org from the parameter cache: the app number is first resolved
 * to an app id through the metadata cache, then sent with the org id.
 */
package yem.base.common.utils;

import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数工具。
 */
public class SystemParamUtil {

    /** 应用在组织下的参数 */
    public static Map<String, Object> getAppParams(String appNumber, long orgId) {
        AppParam appParam = new AppParam();
        appParam.setAppId(AppMetadataCache.getAppInfo(appNumber).getId());
        appParam.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }
}
