/*
 * Stand-in for the platform's image service. It holds one image per bill as a row of the entity
 * task_billimagemap ({billid, billno, billtype, imagenumber, creator, orgid, imagescan,
 * electricautocommit}); creating the image of a bill it holds already gives the number it holds,
 * otherwise it numbers a new image IMG<n> in the order it creates them. Its rows are an outside
 * system's: a rolled back operation leaves them as they are.
 */
package kd.bos.servicehelper.image;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;
import kd.bos.image.pojo.ImageInfo;

public final class ImageServiceHelper {

    private ImageServiceHelper() {
    }

    /** Creates (or finds) the image of each bill; the result by bill id. */
    public static Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> infos) {
        Map<Long, Map<String, Object>> images = Store.get().outsideRows("task_billimagemap");
        Map<String, ImageInfo> result = new LinkedHashMap<>();
        for (ImageInfo info : infos) {
            Map<String, Object> row = images.values().stream()
                    .filter(r -> info.getBillId().equals(r.get("billid"))).findFirst().orElse(null);
            if (row == null) {
                long id = Store.get().nextId();
                row = new LinkedHashMap<>(Map.of("id", id, "billid", info.getBillId(), "imagenumber", "IMG" + id));
                images.put(id, row);
            }
            row.put("billno", info.getBillNo());
            row.put("billtype", info.getBilltype());
            row.put("creator", info.getCreator());
            row.put("orgid", info.getOrgId());
            row.put("imagescan", info.getImageScan());
            row.put("electricautocommit", info.getElectricAutoCommit());
            info.setImageNo((String) row.get("imagenumber"));
            result.put(info.getBillId(), info);
        }
        return result;
    }

    /** Deletes the image of that number. */
    public static void deleteImage(String imageNo, String userName, String reason) {
        Store.get().outsideRows("task_billimagemap").values().removeIf(r -> imageNo.equals(r.get("imagenumber")));
    }
}
