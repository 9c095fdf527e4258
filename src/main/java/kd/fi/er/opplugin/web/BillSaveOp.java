/*
 * Blocks updates that come through import or the web API unless the stored bill has status A or D
 * and the incoming data keeps that same status. onPreparePropertys loads billstatus so the
 * validator can compare it. onAddValidators registers the check only when the import tag or the
 * web API flag is set and the config switch is absent.
 */
package kd.fi.er.opplugin.web;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.ErStdConfig;

public class BillSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// The validator below compares the incoming billstatus with the stored one, so billstatus
		// has to be among the loaded fields.
		fieldKeys.add("billstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 配置了该开关时不做导入/webapi更新校验
		if(ErStdConfig.get("import_or_webapi_updateValidate") != null){
			return;
		}
		String fromImport = getOption().getVariables().get("importtag_of_datasource");//导入标识
		String fromWebApi = getOption().getVariableValue("webapitag_of_datasource","");//webapi业务
		// Either marker is enough: a non-empty import tag, or the web API variable equal to "true"
		// in any letter case. Ordinary saves get no validator.
		if(StringUtils.isNotEmpty(fromImport) || "true".equalsIgnoreCase(fromWebApi)){
			Set<String> ctlStatuss = new HashSet<>();
			ctlStatuss.add("A");
			ctlStatuss.add("D");
			e.addValidator(new AbstractValidator() {
				@Override
				public void validate() {
					ExtendedDataEntity[] billEntitys = this.getDataEntities();
					for(ExtendedDataEntity billEntity : billEntitys){
						DynamicObject billData = billEntity.getDataEntity();
						// An id of 0 marks a bill that is not yet stored. It is mapped to null and
						// skipped, the same as an id that no longer exists.
						Long existedDataId = billData.getLong("id")==0?null:billData.getLong("id");
						String entityName = billData.getDataEntityType().toString();
						if(existedDataId==null || !QueryServiceHelper.exists(entityName, existedDataId) ) continue;//新增单据不进行校验
						DynamicObject existedData = BusinessDataServiceHelper.loadSingle(existedDataId, entityName,"id,billstatus");
						String existBillstatus = existedData.getString("billstatus");
						// Example: stored D and incoming D passes. Stored A with incoming D fails,
						// and so does any other stored status even when it is unchanged.
						if (!(ctlStatuss.contains(existBillstatus) && existBillstatus.equals(billData.getString("billstatus")))){
								addErrorMessage(billEntity, ResManager.loadKDString("单据状态必须是暂存或审核不通过，且导入数据不改变单据状态，才能更新。","EM-E-651582","fi-er-opplugin", new Object[0]));
						}
					}
				}
			});
		}
	}
}
