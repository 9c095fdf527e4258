/*
 * Builds the message that blocks a new loan. It queries er_dailyloanbill for the given company and
 * applier with billstatus G and a balance above zero, optionally limited to the given expense
 * items. It then joins the matching bill numbers into one localized text.
 */
package kd.fi.er.business.servicehelper;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 借款余额服务
 */
public final class LoanBalanceServiceHelper {

    private LoanBalanceServiceHelper() {
    }

    /**
     * 存量借款控制：申请人在该公司已付款而尚有余额的借款单（费用项目在 itemIds 中；itemIds 为空时不限），
     * 有则返回提示，无则为空串。
     */
    public static String getloanBillMsg(DynamicObject company, DynamicObject applier, Set<Long> itemIds) {
        // A null company or applier is matched as primary key 0L rather than dropped, so the query
        // still runs.
        QFilter filter = new QFilter("company", "=", company == null ? 0L : company.getPkValue())
                .and(new QFilter("applier", "=", applier == null ? 0L : applier.getPkValue()))
                .and(new QFilter("billstatus", "=", "G"))
                .and(new QFilter("balanceamount", ">", 0));
        if (!itemIds.isEmpty()) {
            filter.and(new QFilter("expenseentryentity.expenseitem", "in", itemIds));
        }
        // The TreeSet merges a loan that matches through several expense rows and sorts the
        // numbers, e.g. LB002 and LB001 are listed as LB001，LB002.
        Set<String> billNos = new TreeSet<>();
        QueryServiceHelper.query("er_dailyloanbill", "billno", new QFilter[]{filter}).forEach(row -> billNos.add(row.getString("billno")));
        return billNos.isEmpty() ? "" : String.format(ResManager.loadKDString("申请人尚有未还清的借款单：%s，不能再借款。",
                "LoanBalanceServiceHelper_0", "fi-er-business"), String.join("，", billNos));
    }
}
