package yem.shmjs.sys.bill.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * A multi-language enum text: the default text and its resource id, resolved on each call.
 */
public class MultiLangEnumBridge {
    private final String text;
    private final String resourceId;
    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    /**
     * The localised text; the default is the Chinese text.
     */
    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }
}
