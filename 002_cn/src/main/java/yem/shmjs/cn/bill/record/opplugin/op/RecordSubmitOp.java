/*
 * Rejects submission of a record whose payment-info entry rows do not name exactly one source
 * document. The header's yem_datatype picks the pair to check: sales contract and agreement for
 * "1", purchase contract and agreement for "2". Any other value skips the check.
 * onPreparePropertys asks for the fields, and onAddValidators attaches the row check only for the
 * submit operation.
 */
package yem.shmjs.cn.bill.record.opplugin.op;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class RecordSubmitOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		// Fields named here are loaded into the operation's data entities, and the validator reads
		// each of them.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("yem_datatype");
		fieldKeys.add("yem_salebillnox");
		fieldKeys.add("yem_saleagreex");
		fieldKeys.add("yem_purbillnox");
		fieldKeys.add("yem_puragreex");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		String key = (String)this.operateMeta.get("key");
		if("submit".equals(key)){
			e.addValidator(new AbstractValidator() {
				@Override
				public void validate() {
					for(ExtendedDataEntity extendedData:this.getDataEntities()){
						DynamicObject dataEntity = extendedData.getDataEntity();
						DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
						// The entry's Chinese display name and the one-based row number go into
						// each message, so index 0 is reported as row 1.
						String entryName = entryRows.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
						String datatype = dataEntity.getString("yem_datatype");
						for(int i=0;i<entryRows.size();i++){
							DynamicObject row = entryRows.get(i);
							switch(datatype){
								case "1" -> {
									DynamicObject salebillnox = row.getDynamicObject("yem_salebillnox");
									DynamicObject saleagreex = row.getDynamicObject("yem_saleagreex");

									// Fails when both are empty or both are filled, so only rows
									// with exactly one of the two pass. Each failing row adds its
									// own message.
									if(salebillnox==null&&saleagreex==null||salebillnox!=null&&saleagreex!=null){
										this.addMessage(extendedData,String.format("{%s}第%s行，【销售合同编号】和【销售协议号】必须有一个不为空，请检查。",entryName,i+1));
									}
								}
								case "2" -> {
									DynamicObject purbillnox = row.getDynamicObject("yem_purbillnox");
									DynamicObject puragreex = row.getDynamicObject("yem_puragreex");

									if(purbillnox==null&&puragreex==null||purbillnox!=null&&puragreex!=null){
										this.addMessage(extendedData,String.format("{%s}第%s行，【采购合同编号】和【采购协议号】必须有一个不为空，请检查。",entryName,i+1));
									}
								}
								default -> {}
							}
						}
					}
				}
			});
		}
	}
}
