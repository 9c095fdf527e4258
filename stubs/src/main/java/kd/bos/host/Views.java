/* Part of the platform stand-in: the forms an operation asked to show, printed by the runner. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Views {

    private static final List<Map<String, Object>> SHOWN = new ArrayList<>();

    private Views() {
    }

    public static synchronized void show(Map<String, Object> view) {
        SHOWN.add(view);
    }

    public static synchronized List<Map<String, Object>> shown() {
        return new ArrayList<>(SHOWN);
    }

    public static synchronized void clear() {
        SHOWN.clear();
    }
}
