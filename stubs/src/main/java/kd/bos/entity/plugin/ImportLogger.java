/* Stand-in for the platform's import log: messages per row and the counts of rows done and failed. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final List<Map<String, Object>> messages = new ArrayList<>();
    private int failed;
    private int succeeded;

    public ImportLogger log(Integer rowIndex, String message) {
        messages.add(Map.of("row", rowIndex == null ? -1 : rowIndex, "message", String.valueOf(message)));
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public ImportLogger success() {
        succeeded++;
        return this;
    }

    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }

    public int getSucceeded() {
        return succeeded;
    }
}
