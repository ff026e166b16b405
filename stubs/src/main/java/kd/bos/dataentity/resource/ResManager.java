// Stand-in for the host platform: localized texts; the given text is the text of the one locale.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
