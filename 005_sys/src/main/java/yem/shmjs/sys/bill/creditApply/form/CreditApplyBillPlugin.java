/*
 * Fills two columns of an entry row from a trader record whenever the counterparty name or the
 * trader reference on that row changes. propertyChanged picks out those two fields and passes each
 * changed row index to tradeNameChange, which reads both values from the form model and writes
 * registered capital and party status back to the same row.
 */
package yem.shmjs.sys.bill.creditApply.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

public class CreditApplyBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName){
            case "yem_cusorsupn_n":
            case "yem_tradername_n":
                // Every row of the change set is refreshed, so a batch fill or paste updates each row.
                for (ChangeData changeData : e.getChangeSet()) {
                    tradeNameChange(changeData.getRowIndex());
                }
                break;
            default: break;
        }
    }

    /**
     * Both the name text and the trader reference must be non-empty; otherwise the row is left
     * untouched, so clearing either field keeps the values copied earlier.
     */
    private void tradeNameChange(int rowIndex){
        IDataModel model = this.getModel();
        String companyName = (String)model.getValue("yem_cusorsupn_n", rowIndex);
        DynamicObject dyTradeName = (DynamicObject)model.getValue("yem_tradername_n", rowIndex);
        if (YEM.isNotEmpty(companyName) && YEM.isNotEmpty(dyTradeName)){
            // The record is reloaded by its id and entity type name so that regcapital and
            // uav6_partystatus are read from the full cached record rather than from the reference
            // held in the model.
            dyTradeName = BusinessDataServiceHelper.loadSingleFromCache(dyTradeName.getLong("id"), dyTradeName.getDynamicObjectType().getName());
            model.setValue("uav6_regcapital",dyTradeName.getString("regcapital"),rowIndex);
            model.setValue("uav6_partystatus",dyTradeName.getString("uav6_partystatus"),rowIndex);
        }
    }
}
