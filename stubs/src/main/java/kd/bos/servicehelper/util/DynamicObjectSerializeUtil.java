// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Writes objects of a type as JSON: an array of their values by name. */
public final class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object o : objs) {
            list.add(values((DynamicObject) o));
        }
        return JSON.toJSONString(list);
    }

    /** A reference as its pk, entry rows as their values, texts in the current language. */
    private static Map<String, Object> values(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        obj.getValues().forEach((name, v) -> {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(values(r)));
                v = rows;
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            }
            map.put(name, v);
        });
        return map;
    }
}
