package yem.base.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 报表工具：column names of a DataSet.
 */
public class RptUtil {

    /** The column names of ds, in order. */
    public static String[] getDataSetFiledAlias(DataSet ds) {
        return ds.getRowMeta().getFieldNames();
    }

    /** The column names of ds as a new mutable list. */
    public static List<String> getDataSetAliasList(DataSet ds) {
        return new ArrayList<>(Arrays.asList(getDataSetFiledAlias(ds)));
    }
}
