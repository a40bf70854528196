/*
 * Enumerates bill statuses, each pairing a one-letter code with a display name that getName loads
 * through MultiLangEnumBridge on every call. A static set groups the codes treated as needing no
 * approval, and isEditStatus tests a raw status value against the editable codes.
 */
package yem.shmjs.sys.bill.util;

import com.google.common.collect.ImmutableSet;

public enum BillStatusEnum {

    TEMP_SAVE("A", new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "imc-bdm-common")),
    IN_AUDIT("B", new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "imc-bdm-common")),
    AUDIT_SUCCESS("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "imc-bdm-common")),
    NO_APPROVAL_REQUIRED("D", new MultiLangEnumBridge("无需审批", "BillStatusEnum_3", "imc-bdm-common"));

    private MultiLangEnumBridge bridge = null;
    private String code;

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    BillStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }


    /**
     * 不需要审批的状态
     */
    public final static ImmutableSet<String> notApproval = ImmutableSet.of(AUDIT_SUCCESS.getCode(), NO_APPROVAL_REQUIRED.getCode(), "");

    //是否可编辑状态
    public static boolean isEditStatus(Object billStatus) {
        // Compares with code.equals(billStatus), so a null or non-String argument gives false;
        // only A and D are editable, while C appears in notApproval but is not editable.
        return TEMP_SAVE.getCode().equals(billStatus) || NO_APPROVAL_REQUIRED.getCode().equals(billStatus);
    }
}
