/*
 * Pushes AI assistant messages to the chat session linked to each bill after an operation's
 * transaction has run. afterExecuteOperationTransaction hands the operation key and bills to four
 * senders, and each sender does nothing unless the key and the first bill's entity type match its
 * case. Manual pay of a trip or daily reimbursement sends a summary written by the prompt service.
 * Submit of a trip request may send a login-info prompt. Audit of a trip request posts an approval
 * message live, or appends it to the stored chat history when the session view is closed, and in
 * one config mode then plans the trip with several agents.
 */
package kd.fi.er.opplugin.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.CallAgentService;
import kd.fi.er.business.ai.agent.context.H5Context;
import kd.fi.er.business.ai.agent.multi.task.IMultiAgentTask;
import kd.fi.er.business.ai.agent.multi.task.imp.RecommandTask;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 监听业务单据操作，向前端发送消息
 */
public class ErSendMsgOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(ErSendMsgOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads every field of the bill type, so the senders can read the applier, currency,
		// entries and write-off rows straight from the operation's data entities.
		OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Each sender checks the operation key and the bill type itself, so the order of these
		// calls only sets the order in which messages leave for the assistant.
		String opKey = e.getOperationKey();
		sendTripreimbursePayMsg(opKey, e.getDataEntities());
		sendTripreqSubmitMsg(opKey, e.getDataEntities());
		sendTripreqAuditMsg(opKey, e.getDataEntities());
		sendReimbursePay(opKey,e.getDataEntities());
	}
	


	/**
	 * 出行报销支付发送消息上传
	 * @param opKey
	 * @param bills
	 */
	private void sendTripreimbursePayMsg(String opKey, DynamicObject[] bills) {
		// Only the first bill's type is tested, and the whole batch is treated as that type.
		if (!"manualpay".equals(opKey) || !ErEntityTypeUtils.isTripReimburseBill(bills[0].getDynamicObjectType().getName())) {
			return;
		}
		for (DynamicObject bill : bills) {
			Object pkId = bill.getPkValue();
			Pair<String, String> sessionPair = ErAIUtils.getSessionAndIdentifytype(bill.getDataEntityType().getName(), pkId);
			// The pair's key is the session id and its value is the identify type used as the
			// message target. An empty value means the bill has no assistant session, so it is
			// skipped.
			if (StringUtils.isEmpty(sessionPair.getValue())) {
				continue;
			}
			Map<String, Object> apiResult = buildTripReimbursePayMsg(bill);
			// A missing status counts as false, so a failed prompt call sends nothing. The cleaned
			// llmValue must parse as a JSON object, which is then sent as a subsidyIntoAccount
			// message.
			if ((boolean) apiResult.getOrDefault("status", false)) {
				Object data = apiResult.get("data");
				if (data instanceof Map) {
					String llmValue = (String) ((Map) data).getOrDefault("llmValue", "");
					llmValue = ErAIUtils.cleanPromptOutput(llmValue);
					JSONObject json = JSONObject.parseObject(llmValue);
					ErAIUtils.sendMsgToErAssistant(sessionPair.getValue(), "subsidyIntoAccount", json, new JSONObject());
				}
			}
		}
	}



	/**
	 * 行程申请审核发送消息上传
	 * @param opKey
	 * @param bills
	 */
	private void sendTripreqAuditMsg(String opKey, DynamicObject[] bills) {
		if (!"audit".equals(opKey) || !ErEntityTypeUtils.isTripReqBill(bills[0].getDynamicObjectType().getName())) {
			return;
		}
		// Mode is read once per batch. "1" runs trip planning after the approval message, and "2"
		// sends an approveType login prompt, or stores a tips card when no view is open. Any other
		// value sends only the approval text.
		String modes = ErStdConfig.get("ai.h5.IntelligentTravelModes");
		for (DynamicObject bill : bills) {
			Object pkId = bill.getPkValue();
			Pair<String, String> sessionPair = ErAIUtils.getSessionAndIdentifytype(bill.getDataEntityType().getName(), pkId);
			if (StringUtils.isEmpty(sessionPair.getValue())) {
				continue;
			}
			String sessionId = sessionPair.getKey();
			// The localized template takes four positional arguments, filled below with the
			// applier name, creation time, bill display name and a mobile-form link whose text is
			// the bill number.
			String msg = ResManager.loadKDString("%1$s于%2$s提交的%3$s%4$s审核通过。", "ErSendMsgOp_0",
					"fi-er-opplugin", new Object[0]);
			String createTime = TripCommonUtil.DateToStr(bill.getDate("createTime"));
			String billName = bill.getDynamicObjectType().getDisplayName().getLocaleValue();
			String billno = bill.getString("billno");
			String billNoUrl = String.format("<a href=\"mobile.html?form=er_tripreqbill_mob&pkId=%1$s\">%2$s</a>", ErCommonUtils.getPk(bill), billno);
			msg = String.format(msg, ErCommonUtils.getDynObjLocalName(bill.getDynamicObject("applier")), createTime, billName, billNoUrl);
			JSONObject auditMessage = new JSONObject();
			auditMessage.put("type", "markdown");
			auditMessage.put("content", msg);
			JSONArray msgArray = new JSONArray();
			msgArray.add(auditMessage);
			// When the session view is still open, messages are sent live. Otherwise they are
			// written into the er_chat_history record whose number equals the session id.
			boolean existView = SessionManager.getCurrent().existView(sessionPair.getValue());
			if (existView) {
				logger.info("页面没有关闭，发送消息给前端");
				ErAIUtils.sendMsgToErAssistant(sessionPair.getValue(), "createSingle", msgArray, new JSONObject());
				try {
					// The follow-up messages go out one second after the approval text. If the
					// sleep is interrupted, the stack trace is printed and the follow-ups still
					// run.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if ("1".equals(modes)) {
					// Mode 1 sends an empty create message first, then plans the trip in this same
					// thread.
					ErAIUtils.sendMsgToErAssistant(sessionPair.getValue(), "create", "", new JSONObject());
					handleTripReqAuditMsg(bill, sessionPair);
				} else if ("2".equals(modes)) {
					ErAIUtils.sendTripLoginInfoMsg(sessionPair.getValue(), "approveType");
				}
			} else {
				// If no chat record has this number, saveChatHistory ignores the null record and
				// nothing is saved.
				DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history",
						new QFilter[]{new QFilter("number", "=", sessionId)});
				// Both entries are added to the in-memory record and stored with a single save, so
				// they get consecutive seq values.
				saveChatHistory(chatBill, msgArray.toJSONString(), "done");
				JSONObject cardMsg = new JSONObject();
				// The card carries only the bill id and entity type name, and it is stored only in
				// mode 2.
				cardMsg.put("billId", ErCommonUtils.getPk(bill));
				cardMsg.put("billType", bill.getDataEntityType().getName());
				if ("2".equals(modes)) {
					saveChatHistory(chatBill, cardMsg.toJSONString(), "tipsCard");
				}
				if (chatBill != null) {
					SaveServiceHelper.save(new DynamicObject[]{chatBill});
				}
			}
		}
	}

	/**
	 * 保存聊天历史
	 * @param chatBill
	 * @param msg
	 * @param msgtype
	 */
	private void saveChatHistory(DynamicObject chatBill, String msg, String msgtype) {
		// Appends one robot entry to entryentity in memory only, so the caller must save the
		// record afterwards. A null record is ignored.
		if (null != chatBill) {
			DynamicObjectCollection entryEntity = chatBill.getDynamicObjectCollection("entryentity");
			DynamicObject newEntry = entryEntity.addNew();
			newEntry.set("msgtype", msgtype);
			newEntry.set("type", "robot");
			// msg holds a preview of the first 50 characters plus "..." when the text is longer,
			// so a 120-character JSON gives 53 characters. msg_tag keeps the full text.
			String shortMsg = msg.length() > 50 ? msg.substring(0, 50) + "..." : msg;
			newEntry.set("msg", shortMsg);
			newEntry.set("msg_tag", msg);
			newEntry.set("comment", "0");
			Date date = new Date(System.currentTimeMillis());
			newEntry.set("chatcreatetime", date);
			newEntry.set("chatmodifytime", date);
			UUID uuid = UUID.randomUUID();
			newEntry.set("messageid", uuid.toString());
			// seq is read after addNew, so it counts the new entry. With two existing entries, the
			// new one gets 3.
			newEntry.set("seq", entryEntity.size());
		}
	}


	/**
	 * 构建出差费用报销消息展现
	 * @param bill
	 * @return
	 */
	private Map<String, Object> buildTripReimbursePayMsg(DynamicObject bill) {
		// Gathers the reimbursement figures into one JSON object and passes it to the prompt
		// service after the key "tripReimbrsePayInfo,". The raw result map is returned for the
		// caller to unpack.
		Long userId = ErCommonUtils.getPk(bill.get("applier"));
		DynamicObject currency = bill.getDynamicObject("currency");
		String billNo = bill.getString("billno");
		// 报销总金额
		String reimburseAmount = AmountFormatsUtil.formatMoneyByUser(userId, currency, bill.getBigDecimal("amount"));
		// 各类订单数量及金额
		int planeCount = 0;
		BigDecimal planeAmount = BigDecimal.ZERO;
		int hotelCount = 0;
		BigDecimal hotelAmount = BigDecimal.ZERO;
		int vehicleCount = 0;
		BigDecimal vehicleAmount = BigDecimal.ZERO;
		String encashamountStr = AmountFormatsUtil.formatMoneyByUser(userId, currency, bill.getBigDecimal("encashamount"));
		// 汇总 费用项 ，费用金额
		Map<String, BigDecimal> entryMap = new HashMap<>(8);
		DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
		for (DynamicObject trip : tripentry) {
			DynamicObjectCollection entryEntity = trip.getDynamicObjectCollection("entryentity");
			for (DynamicObject detail : entryEntity) {
				DynamicObject expenseItem = detail.getDynamicObject("expenseitem");
				BigDecimal entryamount = detail.getBigDecimal("entryamount");
				String expenseName = (expenseItem == null ? "" :
						expenseItem.getLocaleString("name") == null ? "" :
								expenseItem.getLocaleString("name").getLocaleValue());
				BigDecimal expenseTotal = entryMap.get(expenseName);
				if (expenseTotal == null) {
					entryMap.put(expenseName, entryamount);
				} else {
					entryMap.put(expenseName, entryamount.add(expenseTotal));
				}
				// A detail whose order type is a hotel, plane or vehicle bill adds one to that
				// type's count and its amount to that type's total. Details of other types count
				// only in entryMap.
				String orderType = detail.getString("orderformid");
				switch (orderType) {
					case "er_hotelbill":
						hotelCount++;
						hotelAmount = hotelAmount.add(entryamount);
						break;
					case "er_planebill":
						planeCount++;
						planeAmount = planeAmount.add(entryamount);
						break;
					case "er_vehiclebill":
						vehicleCount++;
						vehicleAmount = vehicleAmount.add(entryamount);
						break;
					default:
				}
			}
		}
		// 行程申请单编号及ID
		DynamicObjectCollection writeoffapply = bill.getDynamicObjectCollection("writeoffapply");
		// Write-off rows are joined with commas, so rows A001 and A002 give "A001,A002". The
		// joined source ids all go into the single pkId parameter of reqUrl.
		String reqBillNos = writeoffapply.stream().map(e ->
				e.getString("applybillno")).collect(Collectors.joining(","));
		String sourceapplybillids = writeoffapply.stream().map(e ->
				e.getString("sourceapplybillid")).collect(Collectors.joining(","));
		JSONObject billJsonObj = new JSONObject();
		billJsonObj.put("hotelCount", hotelCount);
		billJsonObj.put("hotelAmount", hotelAmount);
		billJsonObj.put("planeCount", planeCount);
		billJsonObj.put("planeAmount", planeAmount);
		billJsonObj.put("vehicleCount", vehicleCount);
		billJsonObj.put("vehicleAmount", vehicleAmount);
		billJsonObj.put("reimburseAmount", reimburseAmount);
		billJsonObj.put("billNo", billNo);
		billJsonObj.put("reqBillNos", reqBillNos);
		billJsonObj.put("encashamount", encashamountStr);
		// The link opens the mobile form named by adding "_mob" to the bill's own entity type.
		String url = String.format("#/form/%s_mob?pkId=%s", bill.getDataEntityType().getName(), bill.getPkValue());
		billJsonObj.put("url", url);
		billJsonObj.put("reqUrl", String.format("#/form/%s_mob?pkId=%s", "er_tripreqbill", sourceapplybillids));
		JSONArray items = new JSONArray();
		billJsonObj.put("items", items);
		// entryMap is a HashMap, so the order of items is not fixed.
		for (Map.Entry<String, BigDecimal> entry : entryMap.entrySet()) {
			JSONObject obj = new JSONObject();
			obj.put("name",entry.getKey());
			obj.put("amount",AmountFormatsUtil.formatMoneyByUser(userId, currency, entry.getValue()));
			items.add(obj);
		}
		billJsonObj.put("encashamount",encashamountStr);
		// The same prompt id is used by sendReimbursePay. The input is a template key, a comma and
		// the bill JSON.
		Map<String,Object> apiResult = ErAIUtils.syncCallGaiPromptService(2187973569844547584L, "tripReimbrsePayInfo,"+billJsonObj.toJSONString(), new HashMap<>(2));
		return apiResult;
	}

	/**
	 * 处理出行申请单的审核消息
	 * @param bill
	 * @param sessionPair
	 */
	private void handleTripReqAuditMsg(DynamicObject bill, Pair<String,String> sessionPair) {
		// 出行单据
		DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
		// Only the first trip entry is planned.
		DynamicObject entry = tripEntrys.get(0);
		if (entry == null) {
			return;
		}
		//所有的都等待，直接结束
		if (syncCalled(bill, sessionPair, entry)) {
			return;
		}
		IMultiAgentTask recommandTask = new RecommandTask(bill, new H5Context(sessionPair.getKey(), sessionPair.getValue()));
		recommandTask.startProcess();
	}

	/**同步调用 多Agent计算*/
	private boolean syncCalled(DynamicObject bill, Pair<String, String> sessionPair, DynamicObject entry) {
			String syncCalledStr = ErStdConfig.get("ai.h5.syncCalled");
			// A blank setting means synchronous. Otherwise parseBoolean applies, so "TRUE" enables
			// it and any other text disables it.
			boolean syncCalled = StringUtils.isBlank(syncCalledStr)  || Boolean.parseBoolean(syncCalledStr);
			if (syncCalled) {
				String identifytype = sessionPair.getValue();
				// 发送think === 开始多agent配置思考
				String topId = ThinkCardSender.startThinkCard(identifytype);
				String tripInfo = ErAIUtils.buildTripInfo(entry);
				Map<String, Object> outPut = invokeTripPlanAgent(tripInfo);
				JSONArray agents = (JSONArray) outPut.get("agents");
				// If agents are missing or empty, the top card shows a failure text and true is
				// returned, so neither agents nor the task run.
				if (agents == null || agents.size() == 0) {
					ThinkCardSender.editTopCard(sessionPair.getValue(), ResManager.loadKDString("行程规划失败", "er_ai_text_23", "fi-er-business", new Object[0]),
							0, 0);
					return true;
				}
				ThinkCardSender.editTopCard(identifytype, ResManager.loadKDString("多agent协作中...", "er_ai_text_24", "fi-er-business", new Object[0]),
						0, 0);
				// 发送规划右半部分
				String planingId = ThinkCardSender.createPlaningCenterBottom(identifytype, ResManager.loadKDString("行程规划分析 Agent", "er_ai_text_25", "fi-er-business", new Object[0]), null, null, 1, topId);
				String sub1Id = ThinkCardSender.createPlaningSubAgentCenterBottom(identifytype, ResManager.loadKDString("接收用户任务", "er_ai_text_26", "fi-er-business", new Object[0]), ResManager.loadKDString("识别用户意图：生成差旅出行方案", "er_ai_text_27", "fi-er-business", new Object[0]),
						planingId);
				ThinkCardSender.editPlaningSubAgentCenterBottom(identifytype,"",sub1Id,100,planingId);

				String planning = (String) outPut.get("planning");
				String subId = ThinkCardSender.createPlaningSubAgentCenterBottom(identifytype, ResManager.loadKDString("生成任务计划", "er_ai_text_28", "fi-er-business", new Object[0]), "", planingId);
				ThinkCardSender.editPlaningSubAgentCenterBottom(identifytype, planning, subId,100,planingId);

				// 创建行程方案数据
				MainEntityType er_agent_recommendplan = EntityMetadataCache.getDataEntityType("er_agent_recommendplan");
				DynamicObject recommendplan = new DynamicObject(er_agent_recommendplan,
						ORM.create().genLongId(er_agent_recommendplan));
				recommendplan.set("sessionid", sessionPair.getKey());
				recommendplan.set("schemetype", "tripCard");
				recommendplan.set("tripinfo", tripInfo);
				recommendplan.set("billid", bill.getLong("id"));
				DynamicObjectCollection entryentity = recommendplan.getDynamicObjectCollection("entryentity");
				// seq continues from the current entry count, adding one per agent.
				int seq = entryentity.size();
				for (Object agent : agents) {
					DynamicObject entryObj = entryentity.addNew();
					entryObj.set("seq", ++seq);
					entryObj.set("agentnumber", agent);
					entryObj.set("entrystatus", "0");
				}
				SaveServiceHelper.save(new DynamicObject[]{recommendplan});
				Map<String,Object> params = new HashMap<>(3);
				params.put("scheme",recommendplan);
				params.put("bill",bill);
				params.put("tripThink",true);
				// Agent values become strings, and callAgent receives the saved scheme, the bill
				// and tripThink set to true.
				String[] agentArray = agents.stream().map(Object::toString).toArray(String[]::new);
				CallAgentService.callAgent(agentArray, params);
			}
			// The config flag is returned, not whether callAgent succeeded.
			return syncCalled;
	}

	/**
	 * 调用行程规划
	 * @param tripInfo
	 * @return
	 */
	private Map<String, Object> invokeTripPlanAgent(String tripInfo) {
		// 重试部分
		int maxRetries = 3;
		boolean success = false;
		Map<String, Object> outPut = new HashMap<>();
		Map<String, String> variableMap = new HashMap<>();
		long promptId = 2184268422672993280L;
		// The same parameter array is reused on every attempt.
		Object[] promptParams = {promptId, tripInfo, variableMap};
		for( int retryCount = 0;retryCount<maxRetries && !success;retryCount++) {
			try {
				// 获取行程规划
				Map<String,Object> apiResult =
						(Map<String,Object>) DispatchServiceHelper.invokeBizService("ai",
								"gai",
								"GaiPromptService",
								"syncCall",
								promptParams);
				if ((boolean) apiResult.getOrDefault("status", false)) {
					Object data = apiResult.get("data");
					if (data instanceof Map) {
						String llmValue = (String) ((Map) data).getOrDefault("llmValue", "");
						String value = ErAIUtils.cleanPromptOutput(llmValue);
						JSONObject json = JSONObject.parseObject(value);
						outPut = json.getInnerMap();
						if (outPut.get("agents") != null) {
							success = true;
						}
					}
				}else {
					logger.info("fi.er.ErSendMsgOp.buildTripReqAuditMsg:{}",apiResult);
				}
			}catch (Exception e) {
				// The exception is logged with the attempt number, and the loop moves on to the
				// next attempt.
				logger.error("fi.er.ErSendMsgOp.buildTripReqAuditMsg (retry {}):", retryCount+1,e);
			}
		}
		return outPut;
	}

	/**
	 * 发送日常费用支付消息
	 * @param opKey
	 * @param bills
	 */
	private void sendReimbursePay(String opKey, DynamicObject[] bills) {
		// Follows the same path as the trip reimbursement sender, but the bill JSON is built by
		// ErAIUtils.buildReimburseBillInfo.
		if (!"manualpay".equals(opKey) || !ErEntityTypeUtils.isDailyReimburseBill(bills[0].getDynamicObjectType().getName())) {
			return;
		}
		for (DynamicObject bill : bills) {
			Object pkId = bill.getPkValue();
			Pair<String, String>  sessionPair = ErAIUtils.getSessionAndIdentifytype(bill.getDataEntityType().getName(), pkId);
			if (StringUtils.isEmpty(sessionPair.getValue())) {
				continue;
			}
			String templateNum = "dailyReimbrsePayInfo,";
			// The primary key is converted through its string form, so it must be numeric for
			// Long.valueOf.
			JSONObject jsonObject = ErAIUtils.buildReimburseBillInfo(bill.getDynamicObjectType().getName(), Long.valueOf(bill.getPkValue().toString()));
			Map<String,Object> apiResult = ErAIUtils.syncCallGaiPromptService(2187973569844547584L, templateNum + jsonObject.toJSONString(), new HashMap<>(2));
			if ((boolean) apiResult.getOrDefault("status", false)) {
				Object data = apiResult.get("data");
				if (data instanceof Map) {
					String llmValue = (String) ((Map) data).getOrDefault("llmValue", "");
					llmValue = ErAIUtils.cleanPromptOutput(llmValue);
					JSONObject obj = JSON.parseObject(llmValue);
					ErAIUtils.sendMsgToErAssistant(sessionPair.getValue(),"subsidyIntoAccount",obj,new JSONObject());
				}
			}
		}
	}

	/**
	 * 行程申请发送消息上传
	 * @param opKey
	 * @param bills
	 */
	private void sendTripreqSubmitMsg(String opKey, DynamicObject[] bills) {
		if (!"submit".equals(opKey) || !ErEntityTypeUtils.isTripReqBill(bills[0].getDynamicObjectType().getName())) {
			return;
		}
		String modes = ErStdConfig.get("ai.h5.IntelligentTravelModes");
		// Only mode "2" sends anything on submit, which is a checkIsVip login message to each
		// linked session.
		if ("2".equals(modes)) {
			for (DynamicObject bill : bills) {
				Object pkId = bill.getPkValue();
				Pair<String, String> sessionPair = ErAIUtils.getSessionAndIdentifytype(bill.getDataEntityType().getName(), pkId);
				if (StringUtils.isEmpty(sessionPair.getValue())) {
					continue;
				}
				ErAIUtils.sendTripLoginInfoMsg(sessionPair.getValue(), "checkIsVip");
			}
		}
	}

}
