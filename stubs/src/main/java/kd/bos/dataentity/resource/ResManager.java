// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Returns the given text, with {0}-style arguments filled in. */
public class ResManager {
    public static String loadKDString(String text, String key, String module, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String module) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
