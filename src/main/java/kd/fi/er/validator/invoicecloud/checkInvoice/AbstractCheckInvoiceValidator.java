/*
 * Validates the invoices of reimbursement-type bills against company and global settings. validate
 * hands each entity to validateEachDataEntity, which skips bills without a company and otherwise
 * runs six checks in a fixed order: image template, currency, missing invoices, unbound invoices,
 * amounts and invoice title. Every check runs even when an earlier one reported. Subclasses supply
 * the bill mapping type, the expense detail rows and the per-row amount, item, invoice and
 * currency checks, and may override the no-op hooks for withholding tax and messages. Results from
 * InvoiceValidateService become messages through applyResult.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.invoicecloud.validate.DefaultInvoiceValidateService;
import kd.fi.er.business.invoicecloud.validate.InvoiceValidateService;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateItem;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销类单据发票校验
 */
public abstract class AbstractCheckInvoiceValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(AbstractCheckInvoiceValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// Entities are validated one at a time, and every message is added against the entity
			// being checked.
			this.validateEachDataEntity(dataEntity);
		}
	}

	/**
	 * 校验每一单个数据
	 * 
	 * @param dataEntity
	 *            单据数据实体
	 */
	private void validateEachDataEntity(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();

		DynamicObject company = bill.getDynamicObject("company");
		// This guard matters because checkNoInvoice and checkInvoiceAmount read the company
		// primary key without a null check of their own.
		if (company == null) {
			return;
		}

		// 校验发票影像模板
		this.checkInvoiceImageTemp(bill, dataEntity);

		// 校验报销外币金额和发票币种
		this.checkCurrency(bill, dataEntity);

		// 校验否需要发票，且已附发票
		this.checkNoInvoice(bill, dataEntity);

		// 校验是否必须关联发票
		this.checkMustMapInvoice(bill, dataEntity);

		// 校验单据总金额与发票金额是否关联
		this.checkInvoiceAmount(bill, dataEntity);

		// 校验发票抬头与费用承担公司名称、税号是否匹配
		this.checkInvoiceTitle(bill, dataEntity);

	}

	/**
	 * 校验是否需要发票，且已附发票
	 * 
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 */
	protected void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {

		DynamicObject company = bill.getDynamicObject("company");
		// The cast expects the company's primary key to be a Long.
		Long companyId = (Long) company.getPkValue();
		Boolean invoiceIsMust = ReimburseControlUtils.invoiceIsMust(companyId);
		// 企业设置附发票不必输
		if (!invoiceIsMust) {
			// This is a company-level switch; when invoices are not required, none of the per-row
			// checks below run.
			return;
		}

		boolean supplementInvoice = false;
		// 单据存在发票后补字段时读取其值
		if (bill.containsProperty("needsuppleinvoice")) {
			// needsuppleinvoice is read only when the bill type defines it; otherwise
			// supplementInvoice stays false and the row checks go on.
			supplementInvoice = bill.getBoolean("needsuppleinvoice");
		}
		// 如果是发票后补，则不校验
		if (supplementInvoice) {
			return;
		}

		// 单据头是否勾选未附发票
		Boolean billHeadNoInvoice = bill.getBoolean("noinvoice");
		// 如果单据头勾选未附发票，不提示附发票错误
		if (billHeadNoInvoice) {
			return;
		}

		// 逐条校验费用明细是否已附发票
		List<DetailExpenseModel> detailExpenseEntry = this.getDetailExpenseEntry(bill, dataEntity);

		for (DetailExpenseModel expenseModel : detailExpenseEntry) {
			DynamicObject expenseEntry = expenseModel.getDynamicObject();
			int rowIndex = expenseModel.getRowIndex();
			int parentIndex = expenseModel.getParentIndex();
			// 金额或费用项目校验不通过时，跳过该明细，继续下一个费用校验
			boolean amountOk = this.checkReimAmount(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
			if (!amountOk) {
				continue;
			}
			boolean itemOk = this.checkItem(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
			if (!itemOk) {
				continue;
			}

			boolean invoiceOk = this.checkDetailExpenseInvoice(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
			// 明细未录入发票时提示错误
			if (!invoiceOk) {
				// The base hook does nothing, so a missing invoice produces a message only if a
				// subclass overrides addNoneInvoiceErrorMessage.
				this.addNoneInvoiceErrorMessage(dataEntity, bill, rowIndex, parentIndex);
			}
		}

	}

	/**
	 * 校验发票影像模板
	 * 
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 */
	protected void checkInvoiceImageTemp(DynamicObject bill, ExtendedDataEntity dataEntity) {
		DynamicObjectCollection invoiceEntries = bill.getDynamicObjectCollection("invoiceentry");
		// An empty invoiceentry ends the check before any company parameter is read.
		if (invoiceEntries.size() <= 0) {
			log.info("发票分录没有发票，不进行校验");
			return;
		}
		DynamicObject company = bill.getDynamicObject("company");
		String mainEntityId = bill.getDataEntityType().getName();
		if (company == null) {
			log.info("申请人公司为空，不进行校验");
			return;
		}
		Long companyId = (Long) company.getPkValue();
		boolean isImageTemp = SystemParamterUtil.isMapInvoiceCloudImage(companyId);
		// A print template form number must be configured for this entity and company only when
		// the company maps invoice cloud images; a blank number adds one error.
		if (isImageTemp) {
			String configPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(bill, mainEntityId, companyId);
			if (StringUtils.isBlank(configPrintTemplateFormId)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("未设置单据影像模板，请联系管理员。", "AbstractCheckInvoiceValidator_0",
						"fi-er-opplugin", new Object[0]));
			}
		} else {
			log.info("没有集成发票云影像，不进行校验");
		}

	}

	/**
	 * 校验是否必须关联发票
	 * 
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 */
	protected void checkMustMapInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
		// 是否强制校验
		boolean invoiceMustWithExpense = ErStdConfig.getInvoiceMustWithExpense();
		// This switch comes from ErStdConfig with no company argument, so it applies the same way
		// to every company.
		if (!invoiceMustWithExpense) {
			return;
		}

		// Whatever checkUnbindInvoice reports is passed on unchanged, with the levels it chose.
		InvoiceValidateResult checkResult = this.getInvoiceValidateService().checkUnbindInvoice(bill);
		this.applyResult(dataEntity, checkResult);
	}

	/**
	 * 校验单据总金额与发票金额是否关联
	 * 
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 */
	protected void checkInvoiceAmount(DynamicObject bill, ExtendedDataEntity dataEntity) {
		InvoiceBillMappingType billType = this.getEntityType();
		DynamicObject company = bill.getDynamicObject("company");
		Long companyId = (Long) company.getPkValue();

		InvoiceValidateService validateService = this.getInvoiceValidateService();

		// Three independent checks follow, each adding its own messages. The total amount check
		// runs when isAmountOverInvoice is false, the current amount check runs when isExcessReim
		// returns anything but "0" (null included), and the item equality check runs only when the
		// config value is "2". One bill can therefore collect messages from all three.
		Boolean allowOver = SystemParamterUtil.isAmountOverInvoice(companyId);
		if (!allowOver) {
			this.applyResult(dataEntity, validateService.checkTotalAmount(bill, billType));
		}

		String tipType = SystemParamterUtil.isExcessReim(companyId);
		if (!"0".equals(tipType)) {
			this.applyResult(dataEntity, validateService.checkCurrAmount(bill, billType, companyId));
		}

		String checkEquals = ErStdConfig.getInvoiceTotalAmountCheck();
		if ("2".equals(checkEquals)) {
			this.applyResult(dataEntity, validateService.checkInvoiceItemEqual(bill));
		}

	}

	/**
	 * 校验发票抬头与费用承担公司名称、税号是否匹配
	 * 
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 */
	private void checkInvoiceTitle(DynamicObject bill, ExtendedDataEntity dataEntity) {
		DynamicObject invoiceOrgDO = bill.getDynamicObject(this.getCostCompanyField());
		Long orgId = ErCommonUtils.getPk(invoiceOrgDO);

		InvoiceValidateService validateService = this.getInvoiceValidateService();
		// 校验抬头与名称和税号
		InvoiceValidateResult result = validateService.checkBuyerNameAndTaxNo(bill, orgId, invoiceOrgDO, false);
		if (result.isPassed()) {
			result = validateService.checkBuyerNameAndTaxNo(bill, orgId, invoiceOrgDO, true);
		}
		this.applyResult(dataEntity, result);

	}

	/**
	 * 校验报销外币金额和发票币种
	 * 
	 * @param billObject
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 */
	private void checkCurrency(DynamicObject billObject, ExtendedDataEntity dataEntity) {
		this.getEntityType();
		DynamicObject companyDynamicObj = billObject.getDynamicObject(this.getCompanyField());
		DynamicObject costCompanyDynamicObj = billObject.getDynamicObject(this.getCostCompanyField());
		// 校验报销外币币种与发票币种是否匹配
		String checkType = SystemParamterUtil.checkInvoiceCurrencyType(ErCommonUtils.getPk(companyDynamicObj));
		if (!"0".equals(checkType)) {
			// checkType "0" turns the currency check off; "2" makes each mismatch an Error, and
			// any other value, for example "1", makes it a Warning.
			ErrorLevel errorLevel = "2".equals(checkType) ? ErrorLevel.Error : ErrorLevel.Warning;
			// 根据不同单据获取费用明细
			List<DetailExpenseModel> detailExpenseEntry = this.getDetailExpenseEntry(billObject, dataEntity);

			// Rows come from the subclass, each with its row and parent indexes, so the subclass
			// can point its message at the right entry.
			for (DetailExpenseModel expenseModel : detailExpenseEntry) {
				int rowIndex = expenseModel.getRowIndex();
				int parentIndex = expenseModel.getParentIndex();
				DynamicObject detailExpense = expenseModel.getDynamicObject();
				// 明细分录处理外币币种与发票币种比较
				this.checkDetailCurrency(detailExpense, billObject, dataEntity, errorLevel, rowIndex, parentIndex);
			}

		}

		// 代扣税
		if (ErWorldConfig.hasConfig(ErCommonUtils.getPk(costCompanyDynamicObj))) {
			WorldConfigBo config = ErWorldConfig.getConfigBO(ErCommonUtils.getPk(costCompanyDynamicObj));
			// 启用代扣税配置
			if (config.enableWithholdingTax()) {
				this.checkWhTaxCurrency(billObject, dataEntity);
			}

		}
	}

	/**
	 * 获取承担公司
	 * @return
	 */
	public String getCostCompanyField() {
		// Subclasses override this when the cost-bearing company lives in another field;
		// checkCurrency and checkInvoiceTitle read it.
		return "costcompany";
	}

	/**
	 * 获取申请公司
	 * @return
	 */
	public String getCompanyField() {
		// Only checkCurrency reads this field name. The other checks read "company" directly, so
		// overriding this does not move them.
		return "company";
	}

	/**
	 * 业务单据类型,用于发票-业务单据 关联
	 * 
	 * @return
	 */
	public abstract InvoiceBillMappingType getEntityType();

	/**
	 * 根据不同单据获取费用明细 (给报销校验使用)
	 * 
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 * @return 费用事项明细实体
	 */
	public abstract List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity);

	/**
	 * 检查费用金额是否为0
	 * 
	 * @param detailExpense
	 *            费用事项明细实体
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 * @param rowIndex
	 *            行
	 * @param entityRowIndex
	 *            父分录行索引
	 * @return 是否继续校验
	 */
	public abstract boolean checkReimAmount(DynamicObject detailExpense, DynamicObject bill,
			ExtendedDataEntity dataEntity, int rowIndex, int entityRowIndex);

	/**
	 * 检查费用类型需不需要发票
	 * 
	 * @param detailExpense
	 *            费用事项明细实体
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 * @param rowIndex
	 *            行
	 * @param entityRowIndex
	 *            父分录行索引
	 * @return 是否继续校验
	 */
	public abstract boolean checkItem(DynamicObject detailExpense, DynamicObject bill, ExtendedDataEntity dataEntity,
			int rowIndex, int entityRowIndex);

	/**
	 * 检查单笔分录外币币种与发票币种比较 (给报销和填单校验使用)
	 * 
	 * @param detailExpense
	 *            费用事项明细实体
	 * @param billObject
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 * @param errorLevel
	 *            错误级别
	 * @param rowIndex
	 *            行索引
	 * @param entityRowIndex
	 *            父分录行索引
	 */
	public abstract void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject,
			ExtendedDataEntity dataEntity, ErrorLevel errorLevel, int rowIndex, int entityRowIndex);

	/**
	 * 检查代扣税币种
	 * 
	 * @param billObject
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 */
	public void checkWhTaxCurrency(DynamicObject billObject, ExtendedDataEntity dataEntity) {
		// 默认为空方法
	}

	/**
	 * 检查单笔分录是否录入发票，如果有发票需要校验 (给报销校验使用)
	 * 
	 * @param detailExpense
	 *            费用事项明细实体
	 * @param bill
	 *            单据对象
	 * @param dataEntity
	 *            数据实体
	 * @param rowIndex
	 *            行索引
	 * @param entityRowIndex
	 *            父分录行索引
	 * @return 是否已录入发票
	 */
	public abstract boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject bill,
			ExtendedDataEntity dataEntity, int rowIndex, int entityRowIndex);

	/**
	 * 对无发票分录进行处理 (给报销校验使用)
	 * 
	 * @param dataEntity
	 *            数据实体
	 * @param billObject
	 *            单据对象
	 * @param rowIndex
	 *            行索引
	 * @param entityRowIndex
	 *            父分录行索引
	 */
	public void addNoneInvoiceErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex,
			int entityRowIndex) {
		// 空方法
	}

	/**
	 * @param dataEntity
	 *            数据实体
	 * @param billObject
	 *            单据对象
	 * @param errorLevel
	 *            错误级别
	 * @param rowIndex
	 *            行索引
	 * @param entityRowIndex
	 *            父分录行索引
	 */
	public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel,
			int rowIndex, int entityRowIndex) {
		// 空方法
	}

	/**
	 * 消息通知
	 * 
	 * @param dataEntity
	 * @param result
	 */
	protected void applyResult(ExtendedDataEntity dataEntity, InvoiceValidateResult result) {
		// A passed result adds nothing. Otherwise each item keeps its own level, so a single
		// result can add both warnings and errors.
		if (result.isPassed()) {
			return;
		}
		for (InvoiceValidateItem item : result.getItems()) {
			this.addMessage(dataEntity, item.getMessage(), item.getLevel());
		}
	}

	/**
	 * 获取校验服务
	 * 
	 * @return
	 */
	protected InvoiceValidateService getInvoiceValidateService() {
		// Every call creates a fresh service, so the checks share no state through it; a subclass
		// can override this to supply another InvoiceValidateService.
		return new DefaultInvoiceValidateService();
	}
}
