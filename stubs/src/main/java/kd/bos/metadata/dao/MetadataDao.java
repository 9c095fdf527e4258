/* Stand-in for the platform's metadata store: a form is present when its metadata file ships. */
package kd.bos.metadata.dao;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The form's metadata id (here its number), or null when the form has no metadata. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataDao.class.getResource("/metadata/" + number + ".json") == null ? null : number;
    }
}
