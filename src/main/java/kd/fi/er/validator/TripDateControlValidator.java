/*
 * Checks the order of start and end dates on each trip row and on each detail row under it, adding
 * one message per offending row. A row missing either date is not reported here.
 */
package kd.fi.er.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 行程日期校验：行程（startdate、enddate）与明细行程期间（trip2startdate、trip2enddate）的开始日期不得晚于结束日期。
 */
public class TripDateControlValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection trips = dataEntity.getDataEntity().getDynamicObjectCollection("tripentry");
            for (int i = 0; i < trips.size(); i++) {
                // The trip-level and detail-level checks are independent, so one trip can produce
                // a trip message and several detail messages.
                if (after(trips.get(i), "startdate", "enddate")) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s段行程开始日期不能晚于结束日期。",
                            "TripDateControlValidator_0", "fi-er-opplugin"), i + 1));
                }
                DynamicObjectCollection entrys = trips.get(i).getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entrys.size(); j++) {
                    if (after(entrys.get(j), "trip2startdate", "trip2enddate")) {
                        // The message carries both one-based indexes: detail j = 0 under trip i =
                        // 1 reads as trip 2, row 1.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s段行程第%2$s行明细开始日期不能晚于结束日期。",
                                "TripDateControlValidator_1", "fi-er-opplugin"), i + 1, j + 1));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when both dates are present and the start is strictly later than the end,
     * so equal dates, as on a same-day trip, pass.
     */
    private static boolean after(DynamicObject row, String startKey, String endKey) {
        Date start = row.getDate(startKey);
        Date end = row.getDate(endKey);
        return start != null && end != null && start.after(end);
    }
}
