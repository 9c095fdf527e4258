/*
 * Un-audits and deletes, through an integration service flow, the matching bill in an external
 * system for each expense bill being validated. BILL_MAP picks the external form id from the first
 * bill's entity name. The whole batch is skipped when that type is unmapped or the flow numbered
 * KD_er_allbill_unaudit cannot be loaded. For each bill whose company enables parameter isiscxk,
 * validate builds the number lists and synBill sends one request, turning any failure into an
 * error message on that bill.
 */
package kd.fi.er.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class UnAuditXKValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(UnAuditXKValidator.class);
	// 前端单据标识和服务流实体集合
	public static final Map<String, String> BILL_MAP;
	static {
		// Several bill types share one external form id; for example er_dailyapplybill,
		// er_prepaybill and er_dailyloanbill all map to ER_ExpenseRequest. The public map is
		// wrapped unmodifiable, so writes through it throw UnsupportedOperationException.
		Map<String, String> maps = new HashMap<>();
		maps.put("er_dailyapplybill", "ER_ExpenseRequest");
		maps.put("er_prepaybill", "ER_ExpenseRequest");
		maps.put("er_dailyloanbill", "ER_ExpenseRequest");
		maps.put("er_tripreqbill", "ER_ExpenseRequest_Travel");
		maps.put("er_publicreimbursebill", "ER_ExpReimbursement");
		maps.put("er_dailyreimbursebill", "ER_ExpReimbursement");
		maps.put("er_tripreimbursebill", "ER_ExpReimbursement_Travel");
		maps.put("er_repaymentbill", "AP_REFUNDBILL");
		maps.put("er_checkingpaybill", "AP_PAYBILL");
		BILL_MAP = Collections.unmodifiableMap(maps);
	}

	@Override
	public void validate() {
		logger.info("调用星空企业版反审核并删除接口,进入");
		// 获取单据数据
		ExtendedDataEntity[] billEntitys = this.getDataEntities();
		if (billEntitys.length <= 0) {
			return;
		}
		// The whole batch is routed by the first entity's type, and the other entities are not
		// compared with it.
		String entityName = billEntitys[0].getDataEntity().getDynamicObjectType().getName();
		// 不在支持范围内的单据标识,直接返回
		if (!BILL_MAP.containsKey(entityName)) {
			return;
		}
		// 校验服务流是否存在
		DynamicObject[] serviceFlowDO = BusinessDataServiceHelper.load("isc_service_flow", "id",
				new QFilter[] { new QFilter("number", "=", "KD_er_allbill_unaudit") });

		// A missing flow skips every bill with only a log line, so no error message is added.
		if (serviceFlowDO == null || (serviceFlowDO != null && serviceFlowDO.length <= 0)) {
			logger.info("未找到用于星空企业版反审核的服务流程KD_er_allbill_unaudit");
			return;
		}

		// 获取对应单据实体
		String xkformid = BILL_MAP.get(entityName);

		for (ExtendedDataEntity billEntity : billEntitys) {
			DynamicObject dataEntity = billEntity.getDataEntity();
			boolean isNeedValidate = isNeedValidate(dataEntity);
			if (!isNeedValidate) {
				continue;
			}
			List<String> billnos = new ArrayList<>();
			String billno = dataEntity.getString("billno");
			billnos.add(billno);
			List<String> oneToManyNumbers = new ArrayList<>();
			// 差旅报销单：根据兑现金额是否为0及是否存在月结分录调整传入的单据编号
			if ("ER_ExpReimbursement_Travel".equals(xkformid)) {
				// isEncashamount is true when encashamount is non-zero. isMonthly becomes true at
				// the first expense row, under any trip entry, whose settlementtype is "2", and
				// the labelled break leaves both loops there.
				boolean isEncashamount = dataEntity.getBigDecimal("encashamount").compareTo(BigDecimal.ZERO) != 0,
						isMonthly = false;
				DynamicObjectCollection tripentrys = dataEntity.getDynamicObjectCollection("tripentry");
				tripLoop: for (DynamicObject tripentry : tripentrys) {
					DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
					for (DynamicObject entryentity : entryentitys) {
						String settlementtype = entryentity.getString("settlementtype");
						if ("2".equals(settlementtype)) {
							isMonthly = true;
							break tripLoop;
						}
					}
				}
				// Example for bill B1 with a monthly row: encashamount 0 gives numbers
				// [B1-MonthlyPay] and no one-to-many numbers, while encashamount 50 gives numbers
				// [] and oneToManyNumbers [B1]. Without a monthly row the list stays [B1].
				if (!isEncashamount && isMonthly) {
					billnos.remove(billno);
					billnos.add(billno + "-MonthlyPay");
				} else if (isEncashamount && isMonthly) {
					billnos.remove(billno);
					oneToManyNumbers.add(billno);
				}
			}
			// 调用服务流
			boolean result = synBill(billEntity, xkformid, billnos, oneToManyNumbers);
			// The outcome is only logged here, because synBill has already added any error message
			// to the bill.
			if (result) {
				logger.info("调用星空企业版反审核并删除接口成功，成功的单据编号为：{}", billnos);
			} else {
				logger.info("调用星空企业版反审核并删除接口，失败的单据编号为：{}", billnos);
			}
		}
	}

	/**
	 * Builds {"parameters":[{"data":{formId, numbers, oneToManyNumbers}}]}, serializes it as
	 * pretty-printed JSON into a one-element input list, and runs the flow through
	 * IscFlowService.execute. Returns true only when output.v_return.errCode equals "0000". A
	 * thrown exception, a null result or any other code adds an error message and returns false.
	 */
	private boolean synBill(ExtendedDataEntity billEntity, String xkformid, List<String> billnos,
			List<String> oneToManyNumbers) {
		Map<String, Object> resultMap = null;
		try {
			// 调用服务流
			long invokeStartTime = System.currentTimeMillis();
			JSONObject request = new JSONObject();
			JSONArray parameters = new JSONArray();
			JSONObject parameter = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("formId", xkformid);
			data.put("numbers", billnos);
			data.put("oneToManyNumbers", oneToManyNumbers);
			parameter.put("data", data);
			parameters.add(parameter);
			request.put("parameters", parameters);
			List<Object> inputs = Lists.newArrayList(JSON.toJSONString(request, true));
			logger.info("调用星空企业版反审核并删除接口，参数：" + inputs);
			resultMap = (Map) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute",
					new Object[] { "KD_er_allbill_unaudit", inputs });
			logger.info(
					"KD_er_allbill_unaudit execute 方法耗时: " + (System.currentTimeMillis() - invokeStartTime) + " 毫秒");
		} catch (Exception e) {
			// Any exception while building or invoking the request is reported with its message
			// inside the localized text.
			this.addErrorMessage(billEntity, String.format(
					ResManager.loadKDString("调用星空企业版反审核并删除接口失败，原因：%1$s。", "UnAuditXKValidator_1", "fi-er-opplugin", new Object[0]),
					e.getMessage()));
			return false;
		}
		if (resultMap == null) {
			this.addErrorMessage(billEntity, ResManager.loadKDString("调用星空企业版反审核并删除接口失败,接口返回空。",
					"UnAuditXKValidator_2", "fi-er-opplugin", new Object[0]));
			return false;
		}

		logger.info("调用星空企业版反审核并删除接口，返回结果：" + resultMap);
		Map<String, Object> outputMap = (Map) resultMap.get("output");
		Map<String, Object> vReturnMap = (Map) outputMap.get("v_return");
		String errCode = (String) vReturnMap.get("errCode");
		// StringUtils.equals treats a null errCode as a mismatch, so a missing code falls through
		// to the Error branch.
		if (StringUtils.equals("0000", errCode)) {
			return true;
		}
		// The Error list appears through its toString form inside the localized failure text.
		List error = (List) vReturnMap.get("Error");
		this.addErrorMessage(billEntity,
				String.format(ResManager.loadKDString("调用星空企业版反审核并删除接口失败，原因：%1$s。", "UnAuditXKValidator_1",
						"fi-er-opplugin", new Object[0]), error.toString()));
		return false;

	}

	/**
	 * 判断是否需要校验
	 * 
	 * @param bill
	 *            单据实体
	 * @return 是否校验
	 */
	private boolean isNeedValidate(DynamicObject bill) {
		DynamicObject company = bill.getDynamicObject("company");
		Long companyId = ErCommonUtils.getPk(company);
		// 是否集成星空企业版
		Object isiscxk = ErCommonUtils.getEMParameter(companyId, "isiscxk");
		// Only the String "1" enables the call; null or any other value, including a non-String
		// one, yields false.
		if ("1".equals(isiscxk)) {
			return true;
		}
		return false;
	}

}
