/* Stand-in for the platform's typed SQL parameter. */
package kd.bos.db;

public class SqlParameter {

    private final String name;
    /**
     * This stub never binds with this type, unlike the platform, which binds with it.
     */
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
