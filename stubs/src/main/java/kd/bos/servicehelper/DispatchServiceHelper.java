// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Layouts;
import kd.bos.web.actions.export.ExportWriterFormat;

/** Calls a service of the host by name. */
public final class DispatchServiceHelper {
    private static final java.util.Map<String, Object> BIZ_SERVICES = new java.util.concurrent.ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    /** Registers the object that serves a business microservice of a cloud and app under its name. */
    public static void registerBizService(String cloudId, String appId, String serviceName, Object service) {
        BIZ_SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    /**
     * Calls the method of the registered business service by reflection: the first public method of
     * that name whose parameters take the arguments. An unknown service fails with a
     * ClassNotFoundException as the cause.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        Object service = BIZ_SERVICES.get(key);
        if (service == null) {
            throw new kd.bos.exception.KDBizException(new ClassNotFoundException(key),
                    new kd.bos.exception.ErrorCode("", "no service " + key));
        }
        Object[] values = args == null ? new Object[0] : args;
        for (java.lang.reflect.Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && takes(m.getParameterTypes(), values)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(service, values);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new kd.bos.exception.KDBizException(e.getCause(), new kd.bos.exception.ErrorCode("", e.getCause().toString()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new kd.bos.exception.KDBizException("no method " + methodName + " of " + key + " takes these arguments");
    }

    private static boolean takes(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (values[i] == null ? types[i].isPrimitive() : !t.isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if ("MetadataService".equals(serviceName) && "getExportWriter".equals(methodName)) {
            return getExportWriter((String) args[0]);
        }
        throw new IllegalArgumentException("no service " + serviceName + "." + methodName + " in the stand-in");
    }

    /**
     * The columns of the import template of a form, as JSON: each header field of its entity, a
     * reference by its number ("group.number").
     */
    private static String getExportWriter(String formId) {
        MainEntityType type = Layouts.type(formId);
        List<ExportWriterFormat> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof FieldProp) || p instanceof EntryProp || "id".equals(p.getName())) {
                continue;
            }
            ExportWriterFormat column = new ExportWriterFormat();
            boolean ref = p instanceof BasedataProp || p instanceof MulBasedataProp;
            column.setKey(ref ? p.getName() + ".number" : p.getName());
            column.setName(((FieldProp) p).getDisplayName().getLocaleValue());
            columns.add(column);
        }
        return JSON.toJSONString(columns);
    }
}
