/*
 * Checks the trip-standard compliance of a travel reimbursement bill when an operation runs. The
 * plugin registers an inner validator that handles each bill in three steps. It first recomputes
 * each expense detail's over-standard flag through a control service chosen by the expense item's
 * attribute. It can then run a per-traveler summary check. Finally it issues tips for the flagged
 * details that the summary check did not already report. The flags gathered in the plugin-level
 * map and sets during validation are read later in beginOperationTransaction, so the header flag
 * depends on the validator having run first on the same plugin instance.
 */
package kd.fi.er.opplugin.amount.trip.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.imp.AmountModeControlServiceImp;
import kd.fi.er.business.tripstd.v2.imp.VehicleControlServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销标准控制
 */
public class TripStandControlOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(TripStandControlOpPlugin.class);

	/**
	 * Keyed by the bill primary key and filled only with true by entryCalcOverStd. A bill that is
	 * missing from the map counts as not over standard.
	 */
	private Map<Long, Boolean> overStd_head = Maps.newHashMapWithExpectedSize(4);

	// 汇总校验后无需再提示超标的明细分录id
	private final Set<Object> skipOverPks = Sets.newHashSetWithExpectedSize(4);
	// 超标明细行所属费用类型
	private final Set<Object> overStdTripExpenseItemPks = Sets.newHashSetWithExpectedSize(2);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator reads trip rows, expense details, travelers and company from the bill, so
		// every field is loaded, and the trip row sequence is added on top.
		OperateUtils.addAllFields(e, billEntityType, operateMeta);
		//增加字段行号
		e.getFieldKeys().add("tripentry.seq");//获取出差明细index
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 添加校验器
		e.addValidator(new TripStandControlValidate());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		for (DynamicObject bill : e.getDataEntities()) {
			// getOrDefault with FALSE means bills that were never flagged keep their stored
			// stdover value; this method only ever sets it to true.
			if (overStd_head.getOrDefault(bill.getPkValue(), Boolean.FALSE)) {
				// 表头“是否超标” = true
				bill.set("stdover", true);
			}
		}
	}

	/**
	 * Inner class so it can write to the enclosing plugin's overStd_head, skipOverPks and
	 * overStdTripExpenseItemPks, which outlive a single validate call.
	 */
	class TripStandControlValidate extends AbstractValidator {

		@Override
		public void validate() {
			for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
				DynamicObject bill = extendedDataEntity.getDataEntity();
				if (null == bill.getDynamicObject("company")) {
					// 申请人公司为空，请联系管理员设置。
					String message = ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0",
							"fi-er-formplugin");
					addErrorMessage(extendedDataEntity, message);
					continue;
				}
				boolean enableTripStandard = SystemParamterUtil
						.isEnableTripStandard((Long) bill.getDynamicObject("company").getPkValue());
				if (!enableTripStandard) {
					continue;
				}

				// The first pass only recalculates the isover flags and the header map and adds no
				// tips. The summary check then marks more details and fills skipOverPks. The
				// second pass reads the final isover values and adds tips only for details that
				// are not in that skip set. The passes must keep this order, or summary-flagged
				// details would get no tip and details the summary already reported would be
				// reported twice.
				entryCalcOverStd(extendedDataEntity, true);
				Object value = ErCommonUtils
						.getEMParameter((Long) bill.getDynamicObject("company").getPkValue(), "tripstdsummarycheck");
				// Only the parameter values "yes" and "onlytrip" enable the summary check; any
				// other value, including null, skips it.
				if ("yes".equals(value) || "onlytrip".equals(value)) {
					checkSumStdDays(extendedDataEntity);
				}
				entryCalcOverStd(extendedDataEntity, false);
			}
		}

		/**
		 * For each trip row, this feeds one entry per traveler per detail (name, dimension key,
		 * detail index) into a SumCheckValidateMonster and runs checkSum. It then copies that
		 * object's errors and warnings onto the bill and marks the details it reports as over. It
		 * returns true if any error message was added.
		 */
		private boolean checkSumStdDays(ExtendedDataEntity extendedDataEntity) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("tripentry");
			// 标识是否已经添加了sum异常的错误信息
			boolean hasErrorMsg = false;
			// 校验一个出差单行程
			for (int tripIndex = 0; tripIndex < entry.size(); tripIndex++) {
				// 出差人天数校验器
				SumCheckValidateMonster sumCheckValidateMonster = new SumCheckValidateMonster(entry.get(tripIndex));

				// 遍历出差费用分录，维度化统计天数
				DynamicObjectCollection expenseEntry = entry.get(tripIndex).getDynamicObjectCollection("entryentity");
				for (int detailIndex = 0; detailIndex < expenseEntry.size(); detailIndex++) {

					// Details without an expense item take no part in the day count, the same rule
					// entryCalcOverStd applies.
					DynamicObject curExpenseEntry = expenseEntry.get(detailIndex);
					DynamicObject tripExpenseItem = curExpenseEntry.getDynamicObject("expenseitem");
					if (null == tripExpenseItem) {
						continue;
					}

					// 获取明细所有人员
					List<String> travels = getTravels(new DetailEntryDynamicObjectWrapper(curExpenseEntry));
					// 明细按人员追加
					for (String username : travels) {
						// 获取明细的标准维度Key
						DimensionMonster dimensionMonster =
								new DimensionMonster(curExpenseEntry);
						// 追加计算数据
						sumCheckValidateMonster.append(username, dimensionMonster.getKey(), detailIndex);
					}
				}

				// 执行统计、校验
				sumCheckValidateMonster.checkSum();
				// 添加消息提示
				if (sumCheckValidateMonster.getErrorMsg() != null && sumCheckValidateMonster.getErrorMsg().size() > 0) {
					hasErrorMsg = true;
					sumCheckValidateMonster.getErrorMsg()
							.forEach(errorMsg -> this.addErrorMessage(extendedDataEntity, errorMsg));
				}
				// 添加消息提示
				if (sumCheckValidateMonster.getWarningMsg() != null
						&& sumCheckValidateMonster.getWarningMsg().size() > 0) {
					sumCheckValidateMonster.getWarningMsg()
							.forEach(errorMsg -> this.addWarningMessage(extendedDataEntity, errorMsg));
				}
				// 设置超标分录
				if (sumCheckValidateMonster.getOverStdIndexs().size() > 0) {
					// The returned indexes are positions inside this trip row's entryentity
					// collection, so they are resolved against expenseEntry and not against the
					// whole bill.
					List<DynamicObject> curExpenseEntries = sumCheckValidateMonster
							.getOverStdIndexs().stream().map(index -> expenseEntry.get(index))
							.collect(Collectors.toList());
					curExpenseEntries.stream().forEach(overEntry -> overEntry.set("isover", "1"));
				}
				// The skip set keeps growing across trips and bills for the life of the plugin
				// instance, and the second entryCalcOverStd pass reads it.
				skipOverPks.addAll(sumCheckValidateMonster.getSkipOverPks());
			}

			return hasErrorMsg;
		}

		/**
		 * When justReCalc is true, this recalculates isover through the control service and issues
		 * only distance messages. When it is false, it trusts the existing isover values and adds
		 * the standard tips. Both modes mark the header map and the expense item set for every
		 * detail whose isover is "1".
		 */
		private void entryCalcOverStd(ExtendedDataEntity extendedDataEntity, boolean justReCalc) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("tripentry");
			// 校验一个出差单行程
			for (int tripIndex = 0; tripIndex < entry.size(); tripIndex++) {
				// 遍历出差费用分录
				DynamicObjectCollection expenseEntry = entry.get(tripIndex).getDynamicObjectCollection("entryentity");
				for (int detailIndex = 0; detailIndex < expenseEntry.size(); detailIndex++) {
					DynamicObject curExpenseEntry = expenseEntry.get(detailIndex);
					DynamicObject tripExpenseItem = curExpenseEntry.getDynamicObject("expenseitem");
					if (null == tripExpenseItem) {
						continue;
					}

					// 重新计算分录是否超标
					if (justReCalc){
						// 由费用类型的判断分录是否超标，并设置
						String attribute = tripExpenseItem.getString("attribute");
						// The service is chosen by the expense item's attribute. A null service
						// skips only the recalculation, and the second pass still reports a stored
						// isover of "1".
						ITripStandControlService tripStandControlService =
								TripStandControlServiceFactory.getInstance(attribute);
						// 无对应控制服务的费用类型不参与超标计算
						if (tripStandControlService == null){
							continue;
						}
						// 判断分录是否超标
						boolean underStdCtrl = !tripStandControlService.calcOutStdCtrl(new DetailEntryDynamicObjectWrapper(curExpenseEntry));
						// The detail is evaluated only when calcOutStdCtrl returns false. When it
						// returns true, isover keeps its existing value and the distance check is
						// not run.
						if (underStdCtrl){
							// 判断是否超标
							boolean isOver = tripStandControlService.calcOverStd(new DetailEntryDynamicObjectWrapper(curExpenseEntry));
							// An over detail also sets isoverstd on its trip row. Nothing here
							// ever resets that row flag to "0" when a later detail is within
							// standard.
							if (isOver) {
								// 标识表头超标
								overStd_head.put((Long) bill.getPkValue(), true);
								// 标识超标的分录费用类型
								overStdTripExpenseItemPks.add(tripExpenseItem.getPkValue());
								// 设置是否超标
								curExpenseEntry.set("isover", "1");
								// 设置出差行超标
								entry.get(tripIndex).set("isoverstd", "1");
							}else {
								// 设置是否超标
								curExpenseEntry.set("isover", "0");
							}
							// 超标则判断是否需要计算里程超标
							if (tripStandControlService != null && "8".equals(attribute) && underStdCtrl) {
								// 里程费用需单独处理超标
								String desc = tripStandControlService.getControlDistanceDes(new DetailEntryDynamicObjectWrapper(curExpenseEntry),
										"er_tripreimburse_cardgrid",entry.get(tripIndex).getDate("enddate"),curExpenseEntry.getBigDecimal("distance"));
								// A blank description means there is no distance excess to report.
								// A non-blank one is reported at the trip-standard control level
								// even when calcOverStd returned false: strict gives an error, tip
								// or description control gives a warning, and any other level is
								// only logged.
								if (!StringUtils.isBlank(desc)) {
									// 按标准管控等级提示
									ControlMethodEnum controlMethod = SystemParamterUtil.getTripStandardControlLevel((Long) extendedDataEntity.getDataEntity().getDynamicObject("company").getPkValue());
									if (controlMethod == ControlMethodEnum.STRICT_CONTROL) {
										String message = String.format(ResManager.loadKDString("行程%1$s：第%2$s行明细，%3$s已超标，不允许提交。", "TripStandardValidator_22", "fi-er-opplugin"), tripIndex + 1, detailIndex + 1, desc);
										addErrorMessage(extendedDataEntity,message);
									} else if (controlMethod == ControlMethodEnum.TIP_CONTROL || controlMethod == ControlMethodEnum.DESC_CONTROL) {
										String message = String.format(ResManager.loadKDString("行程%1$s：第%2$s行明细，%3$s已超标。", "TripStandardValidator_24", "fi-er-opplugin"), tripIndex + 1, detailIndex + 1, desc);
										addWarningMessage(extendedDataEntity, message);
									} else {
										logger.info("detailIndex:{},tripIndex:{} distanceOverstd", detailIndex, tripIndex);
									}
								}
							}
						}
					}

					// 由分录是否超标判断表头
					String overStd = curExpenseEntry.getString("isover");
					// In the second pass, a detail marked "1" by either calcOverStd or the summary
					// check gets a tip unless its primary key is in skipOverPks.
					if ("1".equals(overStd)) {
						// 标识表头超标
						overStd_head.put((Long) bill.getPkValue(), true);
						// 标识超标的分录费用类型
						overStdTripExpenseItemPks.add(tripExpenseItem.getPkValue());
						// 非重算阶段且不在跳过集合中的分录添加超标提示
						if (!justReCalc && !skipOverPks.contains(curExpenseEntry.getPkValue())) {
							// 添加tips编辑提示
							addOverStdTips(extendedDataEntity, tripExpenseItem, detailIndex, tripIndex,
									curExpenseEntry.getString("overdesc"));
						}
					}
				}
			}
		}

		/**
		 * The label and control level depend on the service's concrete class. Amount services use
		 * the trip-standard level and vehicle services use the vehicle level. Any other service,
		 * or none, leaves controlMethod null and falls through to the log branch. The indexes
		 * shown are 1-based, so tripIndex 0 and detailIndex 2 appear as trip 1, detail 3.
		 */
		private void addOverStdTips(ExtendedDataEntity extendedDataEntity, DynamicObject tripExpenseItem,
				int detailIndex, int tripIndex, String overDesc) {
			// 由费用类型获取计算策略
			ITripStandControlService tripStandControlService = TripStandControlServiceFactory
					.getInstance(tripExpenseItem.getString("attribute"));

			String detailName = null;
			ControlMethodEnum controlMethod = null;
			// 两种控制方式：报销金额、座位等级
			if (tripStandControlService instanceof AmountModeControlServiceImp) {
				// 由系统参数取标准管控等级
				controlMethod = SystemParamterUtil.getTripStandardControlLevel(
						(Long) extendedDataEntity.getDataEntity().getDynamicObject("company").getPkValue());
				detailName = ResManager.loadKDString("报销金额", "AbstractTripStdCtrlForGridStylePlugin_1", "fi-er-formplugin");
			} else if (tripStandControlService instanceof VehicleControlServiceImp) {
				// 由系统参数取车型管控等级
				controlMethod = SystemParamterUtil
						.getVehicleStdControlLevel((Long) extendedDataEntity.getDataEntity().getDynamicObject("company").getPkValue());
				detailName = ResManager.loadKDString("座位等级", "AbstractTripStdCtrlForGridStylePlugin_2", "fi-er-formplugin");
			}

			// 添加tips提示
			if (controlMethod == ControlMethodEnum.STRICT_CONTROL) {
				String message = String.format(
						ResManager.loadKDString("行程%1$s：第%2$s行明细，%3$s已超标，不允许提交。",
								"TripStandardValidator_22", "fi-er-opplugin"),
						tripIndex + 1, detailIndex + 1, detailName);
				addErrorMessage(extendedDataEntity, message);
			} else if (controlMethod == ControlMethodEnum.DESC_CONTROL) {
				// Description control blocks the bill only while the over-standard description is
				// blank. Once text is filled in, no message is added.
				if (StringUtils.isBlank(overDesc)) {
					String message = String.format(
							ResManager.loadKDString("行程%1$s，第%2$s行明细，%3$s已超标，请填写超标说明。",
									"TripStandardValidator_23", "fi-er-opplugin"),
							tripIndex + 1, detailIndex + 1, detailName);
					addErrorMessage(extendedDataEntity, message);
				}
			} else if (controlMethod == ControlMethodEnum.TIP_CONTROL) {
				String message = String.format(
						ResManager.loadKDString("行程%1$s：第%2$s行明细，%3$s已超标。",
								"TripStandardValidator_24", "fi-er-opplugin"),
						tripIndex + 1, detailIndex + 1, detailName);
				addWarningMessage(extendedDataEntity, message);
			} else {
				logger.info("detailIndex:{},tripIndex:{} overstd", detailIndex, tripIndex);
			}

		}
		
	    /**
	     * Collects traveler names from the detail's traveler basedata and drops rows whose
	     * basedata is null. Duplicate names are kept, so one name can be appended to the summary
	     * check more than once for a detail.
	     */
	    private List<String> getTravels(DetailEntryDynamicObjectWrapper entry) {
	        DynamicObjectCollection trip2travelers = (DynamicObjectCollection) entry.getValueSafe("trip2travelers");
	        List<String> travelerNames = Lists.newArrayListWithExpectedSize(trip2travelers.size());
	        for (DynamicObject travel : trip2travelers) {
	            DynamicObject fbasedataid = travel.getDynamicObject("fbasedataid");
	            if (fbasedataid != null) {
	            	travelerNames.add(fbasedataid.getString("name"));
	            }
	        }
	        return travelerNames;
	    }

	}
}
