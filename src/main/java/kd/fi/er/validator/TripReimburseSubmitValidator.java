/*
 * Runs the submit-time checks for travel reimbursement bills and records an error message on the
 * bill for each rule it breaks. For each bill, the checks run in a fixed order: downstream bills
 * of write-off apply rows, travelers against the apply bills, trip areas, the positive amount
 * rule, and per-trip dates, exchange rates, tax and amount sums. Payee rows against the cash
 * amount, disabled banks, required fields for the new trip layout, and order reimbursement status
 * come after. Organization parameters read through SystemParamterUtil decide which checks run.
 * Most failures add one message and end the checks of that bill.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.businessutil.TripReimburseSubmitValidateUtil;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.Recorder;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

/**
 * @ClassName TripReimburseSubmitValidator
 * @Description 报销单-提交操作校验器
 */
public class TripReimburseSubmitValidator extends AbstractValidator{

	/**
	 * Checks the bills in array order; a failing check ends the checks of the current bill only.
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		bills:
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// When validatWriteOffApply returns false it has already added its own message, so the
			// loop skips straight to the next bill.
			if(!this.validatWriteOffApply(dataEntity)) continue;
			//校验出差人与上游出差申请单关系
			this.validateTravelersRelationTripReq(dataEntity);
			DynamicObject bill = dataEntity.getDataEntity();
			// The company primary key is the organization id used for every parameter lookup
			// below. A bill with no company would fail here.
			Long orgId = (Long) bill.getDynamicObject("company").getPkValue();
			DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
			//差旅标准校验
			if ( (StringUtils.equals(bill.getString("billkind"),"0") 
					|| ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName()))
					&& SystemParamterUtil.isEnableTripStandard(orgId)
					&& SystemParamterUtil.getTripStandardControlLevel(orgId) != ControlMethodEnum.NO_CONTROL) {
				// 判断是否填写出差地域
				String msg = IntStream.range(0, tripEntry.size()).filter(idx -> tripEntry.get(idx).getDynamicObject("tripentryarea") == null).mapToObj(idx -> String.valueOf(idx + 1)).collect(Collectors.joining(","));
				// msg holds the 1-based numbers of trip rows that have no trip area. For example,
				// if rows 2 and 4 have none, msg is "2,4".
				if (!StringUtils.isBlank(msg)) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程卡片分录第%s行出差地域不能为空，请修改。", "TripReimburseSubmitValidator_22", "fi-er-opplugin"), msg));
					continue bills;
				}
			}

			// 报销金额需大于0
			boolean isFlag = SystemParamterUtil.isReimburseAmountLargerZero(orgId);
			BigDecimal approveAmount = bill.getBigDecimal("approveamount");
			// A null approved amount counts as not positive. The rule applies only when the
			// organization parameter enables it.
			if (isFlag && (approveAmount == null || approveAmount.compareTo(BigDecimal.ZERO) <= 0)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("报销金额必须大于0，请修改。", "TripReimburseSubmitValidator_20", "fi-er-opplugin"));
				continue bills;
			}
			// 差旅行程不能为0
			int tripEntrySize = tripEntry.size();
			for (int index = 0; index < tripEntrySize; index++) {
				//差旅报销单且单据类型为0时，校验开始时间结束时间
				String billKind = bill.getString(("billkind"));
				// Start and end dates are required only for the plain trip reimbursement entity
				// with billkind "0". The card-grid entity skips this check.
				if (ErEntityTypeUtils.isTripReimburseBill(dataEntity.getDataEntity().getDynamicObjectType().getName())
						&&"0".equals(billKind)){
					if((tripEntry.get(index).getDate("enddate") == null
							|| null == tripEntry.get(index).getDate("startdate"))) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s段行程开始时间，结束时间不能为空。", "TripReimburseSubmitValidator_19", "fi-er-opplugin"), index + 1));
						continue bills;
					}
				}
				// Both values are reset for each trip. They record whether any detail uses
				// settlement type "2" and what the detail entryamount values add up to.
				Boolean isMonthSettlement = Boolean.FALSE;
				BigDecimal totalEntryAmount = BigDecimal.ZERO;
				DynamicObjectCollection entrys = tripEntry.get(index).getDynamicObjectCollection("entryentity");
				// 校验明细汇率和税额，并汇总明细金额
				for (DynamicObject entry : entrys) {
					// 校验汇率是否为空
					BigDecimal exchangeRate = entry.getBigDecimal("exchangerate");
					if(exchangeRate == null) {
						addErrorMessage(dataEntity, ResManager.loadKDString("汇率不能为空", "TripReimburseSubmitValidator_1", "fi-er-opplugin"));
						continue bills;
					}

					DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
					String monthType = entry.getString("settlementtype");
					// The tax rule applies only to details whose expense item number is "002" and
					// whose settlement type is not "2". A null amount or tax counts as zero. For
					// example, orientryamount -100 with tax 10 passes, because the tax is compared
					// with the absolute value, 100.
					if (expenseitem != null && !"2".equalsIgnoreCase(monthType) && "002".equalsIgnoreCase(expenseitem.getString("number"))) {

						BigDecimal oriEntryAmount=entry.getBigDecimal("orientryamount");
						if(oriEntryAmount == null){
							oriEntryAmount = BigDecimal.ZERO;
						}
						BigDecimal taxAmount=entry.getBigDecimal("taxamount");
						if(taxAmount == null){
							taxAmount = BigDecimal.ZERO;
						}
						if(taxAmount.compareTo(oriEntryAmount.abs()) > 0){
							addErrorMessage(dataEntity, ResManager.loadKDString("报销金额必须大于税额。", "TripReimburseSubmitValidator_2", "fi-er-opplugin"));
							continue bills;
						}
					}

					// One detail with settlement type "2" is enough to mark the whole trip, and
					// that skips the zero-trip-amount check below.
					if ("2".equals(entry.getString("settlementtype"))) {
						isMonthSettlement = Boolean.TRUE;
					}
					BigDecimal entryAmount = entry.getBigDecimal("entryamount");

					totalEntryAmount = totalEntryAmount.add(entryAmount);
				}
				BigDecimal tripAmount = BigDecimal.ZERO;

				if(null != tripEntry.get(index)) {
					tripAmount = tripEntry.get(index).getBigDecimal("tripamount");
				}
				
				//行程为0，且不是冲账款时候，且发票金额不为0.
				if (!isMonthSettlement
						&& (tripAmount == null
								|| tripAmount.compareTo(BigDecimal.ZERO) == 0)) {
					String tripInfo = null;
					// A trip with a zero or null amount is rejected only when the invoice amount
					// for that trip is not zero. The new trip layout gets a message about all
					// details being zero; the older layout gets the trip's 1-based number.
					if(!TripReimburseSubmitValidateUtil.isInvoiceAmoutZero(bill,tripEntry, index)){
						if(DailyBillServiceHelper.isNewTripReim(bill)) {
							tripInfo = String.format(ResManager.loadKDString(
									"全部差旅明细金额均为0，需至少一项不为0，请进行修改。",
									"TripReimburseSubmitValidator_14", "fi-er-opplugin"),index + 1);
						}
						else {
						tripInfo = String.format(ResManager.loadKDString(
								"第%s段行程金额为0，请修改或删除后再提交。", 
								"TripReimburseSubmitValidator_12", "fi-er-opplugin"),index + 1);
						}
						if(!ErStdConfig.getBoolean("validate.cancel.amountlargezero")){
							addErrorMessage(dataEntity, tripInfo);
						}
						continue bills;
					}
				}
				// compareTo ignores scale, so 100.00 equals 100. A trip of 300 whose details are
				// 100 and 150 fails, because their sum is 250.
				if (null != tripAmount && tripAmount.compareTo(totalEntryAmount) != 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString(
							"行程金额应等于明细金额之和。",
							"TripReimburseSubmitValidator_4", "fi-er-opplugin"));
					continue bills;
				}
			}
			BigDecimal accAmounts = BigDecimal.ZERO;
			
			BigDecimal encashAmount = bill.getBigDecimal("encashamount");

			// 收款信息校验：是否有对应币种
			// 收款信息
			List<Integer> indexs = new ArrayList<Integer>();

			// With no payee rows, the bill passes only when the cash amount (encashamount) is
			// zero. Otherwise it asks for payee details.
			DynamicObjectCollection accountEntrys = bill.getDynamicObjectCollection("accountentry");
			if(accountEntrys == null || accountEntrys.isEmpty() ) {
				if(encashAmount.compareTo(accAmounts) != 0){
					addErrorMessage(dataEntity, ResManager.loadKDString(
							"请填写收款信息。",
							"TripReimburseSubmitValidator_5", "fi-er-opplugin"));
					continue bills;
				}

			} else {
				// 校验是否填写币种
				int index = 1;
				// Walks the payee rows with a 1-based counter. It stops at the first row with no
				// currency, adds up receiveamount, and collects the numbers of rows whose bank is
				// marked not enabled.
				for (DynamicObject accountEntry : accountEntrys) {
					if (accountEntry.getDynamicObject("accountcurrency") == null) {
						addErrorMessage(dataEntity, ResManager.loadKDString(
								"请填写收款信息币种。",
								"TripReimburseSubmitValidator_8", "fi-er-opplugin"));
						continue bills;
					}
					accAmounts = accAmounts.add(accountEntry.getBigDecimal("receiveamount"));
					DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
					if (null != payerbank && !payerbank.getBoolean("enable")) {
						indexs.add(index);
					}
					index++;
				}
			}
			
			// The received amounts must add up to exactly the cash amount. For example, a cash
			// amount of 500 passes with rows of 200 and 300. With no payee rows, accAmounts stays
			// zero.
			if(encashAmount.compareTo(accAmounts) != 0){
				addErrorMessage(dataEntity, ResManager.loadKDString(
						"收款金额本位币之和应等于付现金额。",
						"TripReimburseSubmitValidator_9", "fi-er-opplugin"));
				continue bills;
			}
			
			if (!indexs.isEmpty()) {
				addErrorMessage(dataEntity,
							ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。",
								"TripReimburseSubmitValidator_21", "fi-er-opplugin",
								new Object[] { indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，") }));
				continue bills;
			}

			//校验行程分摊（行程卡片：新增费用行校验行程分摊折叠面板数据）
			if(DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())) {
				newTripReimMustInputValidator(dataEntity);
			}
			// 订单已报销校验
			String message = null;
			// The card-grid entity and the other bill entities use different lookups to find
			// orders already reimbursed. Any non-null message rejects the bill.
			if ("er_tripreimburse_cardgrid".equals(bill.getDynamicObjectType().getName())) {
				message = TripNotReimbursedOrderUtil.getOrderExistReimInter(bill);
			} else {
				message = TripNotReimbursedOrderUtil.getOrderExistReim(bill);
			}
			if(null != message) {
				addErrorMessage(dataEntity, message);
				continue bills;
			}
			
			//关联请款单数不控制时，校验订单是否已生成报销记录
	        int reqbilltoreimbursecount  = SystemParamterUtil.getloancheckparam(orgId,"reqbilltoreimbursecount");

			// Runs only when the organization's reqbilltoreimbursecount parameter is 0. Orders
			// found through the linked apply bills must then all be reimbursed, either on this
			// bill or elsewhere.
			if(reqbilltoreimbursecount == 0){
				//不校验请款单张数，需要校验订单是否已报销
				DynamicObjectCollection writeOffApplys = bill.getDynamicObjectCollection("writeoffapply");
				if(!writeOffApplys.isEmpty()){
					//冲销申请单据编号
					Set<String> reqBillNos = writeOffApplys.stream().filter(e ->StringUtils.isNotBlank(e.getString("applybillno"))).map(e ->e.getString("applybillno")).collect(Collectors.toSet());
					QFilter orderFilter = new QFilter("oabillnum", "in", reqBillNos);
					Set<String> ordernums = new HashSet<>(16);

					// The card-grid entity keeps its order numbers in orderentry, while the other
					// entity keeps them on each trip detail as ordernum. Either way, the numbers
					// go into one set.
					if("er_tripreimburse_cardgrid".equals(bill.getDynamicObjectType().getName())){
						DynamicObjectCollection orderentry = bill.getDynamicObjectCollection("orderentry");//关联订单
						ordernums.addAll(orderentry.stream().filter(e -> StringUtils.isNotBlank(e.getString("ordernumber")))
								.map(e -> e.getString("ordernumber")).collect(Collectors.toSet()));
					}else{
						DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");//行程明细
						for(DynamicObject tripentry : tripentrys){
							DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");//交易明细
							ordernums.addAll(entryentities.stream().filter(e -> StringUtils.isNotBlank(e.getString("ordernum")))
									.map(e -> e.getString("ordernum")).collect(Collectors.toSet()));
						}
					}
					// Orders already on this bill are excluded. When the set is empty, the filter
					// is left unchanged, which avoids a "not in" on an empty set.
					if(!ordernums.isEmpty()){
						//排除已关联当前报销单的订单
						orderFilter.and(new QFilter("ordernum","not in",ordernums));
					}

					//查询机票订单
					QFilter planeFilter = new QFilter("orderstatus", "!=", "30000")
							.and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));;

					planeFilter.and(orderFilter);
					//查询订单
					List<DynamicObject> dynamicObjects = TripNotReimbursedOrderUtil.queryNotReimbursedOrders(planeFilter,orderFilter,orderFilter,orderFilter,orderFilter,orgId,true);
					if(!dynamicObjects.isEmpty()){
						// Every unreimbursed order number found is listed in one message, joined
						// with "、".
						List<String> orders = dynamicObjects.stream().filter(e -> StringUtils.isNotBlank(e.getString("ordernum"))).map(e -> e.getString("ordernum")).collect(Collectors.toList());
						addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("存在商旅订单没有报销，请选择订单后重新提交：%1$s。", "TripReimburseSubmitValidator_10","fi-er-opplugin"), StringUtils.join(orders.toArray(), "、")));
						continue bills;
					}
				}
			}
		}
	}

	/**
	 * 校验出差人是否匹配上游出差申请单
	 *
	 * @param dataEntity
	 */
	private void validateTravelersRelationTripReq(ExtendedDataEntity dataEntity) {
		// Runs only when the company parameter travelersrelationtripreq is on and the bill has
		// write-off apply rows.
		DynamicObject bill = dataEntity.getDataEntity();
		DynamicObject company = bill.getDynamicObject("company");
		boolean travelersRelationTripReq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(company), "travelersrelationtripreq");
		DynamicObjectCollection writeOffApply = bill.getDynamicObjectCollection("writeoffapply");
		if (travelersRelationTripReq && CollectionUtils.isNotEmpty(writeOffApply)) {
			// Gathers the traveler ids from every write-off row into one set. A detail traveler
			// passes if it appears on any of the apply rows.
			Set<Object> travelerIds = writeOffApply.stream().flatMap(w -> w.getDynamicObjectCollection("applytravelers").stream()
					.map(a -> a.getDynamicObject("fbasedataid").getPkValue()))
					.collect(Collectors.toSet());

			DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");
			// Recorder holders keep the 1-based trip and detail counters, because the lambdas
			// below cannot reassign local variables.
			Recorder<Integer> tripIndex = new Recorder<>(1);
			tripentries.forEach(tripentry -> {

				Recorder<Integer> entryIndex = new Recorder<>(1);

				tripentry.getDynamicObjectCollection("entryentity").forEach(entryentity -> {
					entryentity.getDynamicObjectCollection("trip2travelers").forEach(traveler -> {
						if (!travelerIds.contains(traveler.getDynamicObject("fbasedataid").getPkValue())) {
							// Adds one message for each unmatched traveler, naming the trip and
							// detail position, but does not stop validate. The detail counter
							// restarts at 1 for each trip.
							addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程%1$s：第%2$s行明细有出差人不在上游出差申请单中，请修改。",
									"TripReimburseSubmitValidator_25", "fi-er-opplugin"), tripIndex.getRecord(), entryIndex.getRecord()));
						}
					});
					entryIndex.setRecord(entryIndex.getRecord() + 1);
				});
				tripIndex.setRecord(tripIndex.getRecord() + 1);
			});
		}
	}


	// 报销单新增费用项目页签 红色
	private void newTripReimMustInputValidator(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();

		DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");

		// Checks only details that have an expense item and a positive orientryamount. The row
		// number in the messages is counted within its own trip, starting at 1.
		if (!tripEntrys.isEmpty()){
				for (DynamicObject tripEntry : tripEntrys) {
					DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
						for (int i = 0;i < entrys.size();i++) {
							DynamicObject entry = entrys.get(i);
							DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
							if (expenseitem == null) {
								continue;
							}
							if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("orientryamount")) >= 0){
								continue;
							}
							boolean isVehicle = vehicleAttibute(expenseitem);
							boolean isOther = otherAttibute(expenseitem);
							// Transport items need a departure place. Every item whose attribute
							// is not in the "other" list needs a destination and both trip dates.
							if (entry.get("trip2from") == null && isVehicle) {
								addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请在第%s行录入“出发地”。", "TripReimburseSubmitValidator_16", "fi-er-opplugin"),  i + 1));
							}
							if (entry.get("trip2to") == null && !isOther) {
								addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“目的地”。", "TripReimburseSubmitValidator_17", "fi-er-opplugin"),  i + 1));
							}
							if ((entry.get("trip2startdate") == null || entry.get("trip2enddate") == null) && !isOther) {
								addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“行程期间”。", "TripReimburseSubmitValidator_18", "fi-er-opplugin"),  i + 1));
							}
						}
					}
				}
	}

	/**
	 * 交通工具
	 * @param expenseitem
	 * @return
	 */
	private boolean vehicleAttibute(DynamicObject expenseitem) {
		// Tests whether the item's attribute value is in the vehicle attribute list from
		// ErTripExpenseItemConstant.
		return ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(expenseitem.get("attribute"));
	}

	/**
	 * 其他非住宿、非补助的字段
	 * @param expenseitem
	 * @return
	 */
	protected boolean otherAttibute( DynamicObject expenseitem) {
		// Tests whether the item's attribute value is in the "other" attribute list. Items in this
		// list are exempt from the destination and date checks.
		return ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"));
	}

	/**
	 * 补贴类
	 * @param expenseitem
	 * @return
	 */
	protected boolean subsidyAttribute( DynamicObject expenseitem) {
		// Tests whether the item's attribute value is in the subsidy attribute list.
		return ErTripExpenseItemConstant.Attribute.getSubsidyLst().contains(expenseitem.get("attribute"));
	}
	
	/**
	 * Returns true to let the other checks run. It returns false only when a linked apply bill
	 * already has another active reimbursement bill downstream. It is skipped when
	 * reqbilltoreimbursecount is above 0 or there are no write-off rows.
	 */
	private Boolean validatWriteOffApply(ExtendedDataEntity dataEntity){
		DynamicObject bill = dataEntity.getDataEntity();
		int reqbilltoreimbursecount  = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(bill.get("company")),"reqbilltoreimbursecount");
		if(reqbilltoreimbursecount > 0) return true;
		DynamicObjectCollection writeOffApply = bill.getDynamicObjectCollection("writeoffapply");
		if(writeOffApply == null || writeOffApply.isEmpty()) return true;
		
		// 以源单类型分组 兼容历史数据（空字符串默认为差旅）
		Map<Object, List<DynamicObject>> map = writeOffApply.stream()
				.collect(Collectors.groupingBy(v -> v.getDynamicObjectType().getProperty("srcapplybilltype") != null && !StringUtils.isEmpty(v.getString("srcapplybilltype")) ? 
																		v.getString("srcapplybilltype") : "er_tripreqbill"));
		for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
			Set<String> applyBillNo = entry.getValue().stream().map(v -> v.getString("applybillno")).collect(Collectors.toSet());
			if(applyBillNo.isEmpty())  return true;
			
			// Stops at the first source type that finds an active downstream bill, so at most one
			// message is added.
			if(checkTripReqReimbursed(dataEntity, bill, entry.getKey(), applyBillNo)) return false;
		}
		
		return true;
	}

	private boolean checkTripReqReimbursed(ExtendedDataEntity dataEntity, DynamicObject bill, Object key, Set<String> applyBillNo) {
		// Looks up the ids of the apply bills by bill number in the entity named by key. It then
		// asks the tracker which bills were generated from them downstream.
		DynamicObjectCollection bills = QueryServiceHelper.query(key.toString(), "id", new QFilter[] {new QFilter("billno", "in", applyBillNo)});
		Set<Long> applyBillId = bills.stream().map(v -> (Long) v.get("id")).collect(Collectors.toSet());
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(key.toString(), applyBillId.stream().toArray(Long[]::new));
		if(targetBills != null && targetBills.containsKey("er_tripreimbursebill")) {
			Set<Long> targetBillId = targetBills.get("er_tripreimbursebill");
			Object id = bill.get("id");
			if(id != null) {
				// Removes the bill being submitted from the set the tracker returned, so that the
				// bill is not counted as its own downstream bill.
				targetBillId.remove(ErCommonUtils.getPk(id));
			}

			QFilter qFilter = new QFilter("id", "in", targetBillId);
			// Downstream bills whose billstatus is 'H' are ignored. Any other remaining
			// reimbursement bill causes rejection.
			qFilter.and("billstatus", "!=", 'H');
			DynamicObjectCollection targetBill = QueryServiceHelper.query("er_tripreimbursebill", "id", new QFilter[] {qFilter});
			if(targetBill.size() > 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString( "冲申请分录关联单据已存在下游单据，请清理后操作。", "TripReimburseSubmitValidator_24", "fi-er-opplugin"));
				return true;
			}
		}

		// Runs the same check against card-grid reimbursement bills. It is reached only when no
		// plain reimbursement bill was found above.
		if (targetBills != null && targetBills.containsKey("er_tripreimburse_cardgrid")) {
			Set<Long> targetBillIds = targetBills.get("er_tripreimburse_cardgrid");
			Object id = bill.get("id");
			if(id != null) {
				targetBillIds.remove(ErCommonUtils.getPk(id));
			}
			QFilter qFilters = new QFilter("id", "in", targetBillIds);
			qFilters.and("billstatus", "!=", 'H');
			DynamicObjectCollection targetBill1 = QueryServiceHelper.query("er_tripreimburse_cardgrid", "id", new QFilter[] {qFilters});
			if(targetBill1.size() > 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString( "冲申请分录关联单据已存在下游单据，请清理后操作。", "TripReimburseSubmitValidator_24", "fi-er-opplugin"));
				return true;
			}
		}
		return false;
	}

}
