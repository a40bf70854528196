/*
 * The claim notice list cancels the "claimbefore" operation unless exactly one row is selected,
 * and shows a localized tip.
 */
package yem.mjscm.bill.claimannounce.list;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @category 认领通知书
 */
public class NoticeListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        int rowLen = listSelectedData.getPrimaryKeyValues().length;

        // Zero rows or several rows both cancel the operation, while other operations pass through
        // unchanged.
        if (operateKey.equals("claimbefore") && rowLen!=1)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "NoticeListPlugin_0", "fi-cas-formplugin", new Object[0]));
            args.setCancel(true);
        }

    }
}
