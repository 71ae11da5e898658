/*
 * Tests a developer tool form that calls a registered microservice or a static SDK method and
 * shows the result as JSON. Each argument comes from one entry row giving its type, shape and
 * text. setUp clears the store and the hjm app cache, makes the current user a super user,
 * registers an Echo as service Svc of cloud sit and app sitbs, and opens a parent page, since the
 * tool opens only as a child. tool fills cloud, app, service and method and adds one single
 * parameter row; param adds further rows, and response reads the result editor.
 */
package kd.sit.sitbs.formplugin.web.sdkspi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

public class SitSdkSpiTestPluginTest {
    private static final String FORM = "sitbs_sdkspitest";
    private FormView parent;

    /** A microservice and an SDK class the tool calls. */
    public static class Echo {
        /**
         * Echo's instance methods are reached as microservice methods of Svc, and its static
         * methods as SDK methods addressed by the class name. The two pick overloads show which
         * overload an argument type selects.
         */
        public Map<String, Object> m(Long a) {
            return Map.of("a", a);
        }

        /**
         * Returning a primitive long array checks how primitive arrays in a result are shown: 5
         * gives [5,6].
         */
        public Map<String, Object> ids(Long a) {
            return Map.of("ids", new long[] {a, a + 1});
        }

        /**
         * A call to saveBizData returns its result but leaves the history unchanged, as
         * batchSaveCallsLeaveTheHistoryAsItWas checks.
         */
        public String saveBizData(Long a) {
            return "saved";
        }

        public static String echo(String s) {
            return s;
        }

        /**
         * A null object gives "none". The test passes id 999 of sitbs_taxgroup on an emptied store
         * and gets "none x".
         */
        public static String pair(DynamicObject o, String s) {
            return (o == null ? "none " : o.getString("number") + " ") + s;
        }

        public static String pick(QFilter f) {
            return f == null ? "no filter" : f.getProperty();
        }

        public static String pick(DynamicObject o) {
            return "object";
        }

        /**
         * Returns the array length, so a two-element JSON array argument yields 2.
         */
        public static int count(QFilter[] filters) {
            return filters.length;
        }

        /**
         * Sums the set, so 1,2 given with set shape yields 3.
         */
        public static int total(Set<Integer> s) {
            return s.stream().mapToInt(Integer::intValue).sum();
        }
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        HRAppCache.get("hjm").clear();
        superUser(true);
        DispatchServiceHelper.registerBizService("sit", "sitbs", "Svc", new Echo());
        parent = Host.open(page("sitbs_previewtoppage"));
    }

    /**
     * Saves a bos_user row for the current request user with issuperuser set; the tool checks this
     * flag when it opens.
     */
    static void superUser(boolean yes) {
        DynamicObject user = Store.newObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        user.set("issuperuser", yes);
        Store.save(user);
    }

    /**
     * Every page here opens under app sitbs; the SDK test changes appid to show the tool reopening
     * under another app.
     */
    static FormShowParameter page(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setAppId("sitbs");
        return p;
    }

    private FormView tool(String service, String method, String type, String value) {
        FormView view = Host.open(page(FORM), parent);
        IDataModel m = view.getModel();
        m.setValue("cloudid", "sit");
        m.setValue("appid", "sitbs");
        m.setValue("servicename", service);
        m.setValue("methodname", method);
        param(view, type, "single", value);
        return view;
    }

    /**
     * Each argument is one entryentity row. These tests use the shapes single, array and set.
     */
    private static void param(FormView view, String type, String arrType, String value) {
        IDataModel m = view.getModel();
        int row = m.createNewEntryRow("entryentity");
        m.setValue("paramtype", type, row);
        m.setValue("paramarrtype", arrType, row);
        m.setValue("paramdata", value, row);
    }

    private static String response(FormView view) {
        return ((CodeEdit) view.getControl("serviceresponse")).getText();
    }

    @Test
    void onlySuperUsersOpenItFromAnotherPage() {
        // With no parent the tool does not open. A user who is not a super user gets an error
        // posted on the parent instead.
        assertNull(Host.open(page(FORM)));
        superUser(false);
        assertNull(Host.open(page(FORM), parent));
        assertEquals(List.of("无全功能用户权限。"), parent.getNotifications("error"));
        superUser(true);
        assertNotNull(Host.open(page(FORM), parent));
    }

    @Test
    void messageIsLookedUpByNumber() {
        // Message params are stored Base64-serialized. Searching without a number is refused. With
        // M1, five rows are shown: row 1 is the title, and row 4 is the deserialized params.
        DynamicObject msg = Store.newObject("hrcs_msgcenter");
        msg.set("number", "M1");
        msg.set("msgtitle", "T");
        msg.set("params", SerializationUtils.serializeToBase64("p"));
        Store.save(msg);
        FormView view = Host.open(page(FORM), parent);
        Host.click(view, "searchmsg");
        assertEquals(List.of("请填写消息编码进行查询"), view.getNotifications("error"));
        view.getModel().setValue("msgnumber", "M1");
        Host.click(view, "searchmsg");
        List<DynamicObject> rows = view.getModel().getEntryEntity("msgentry");
        assertEquals(5, rows.size());
        assertEquals("消息标题", rows.get(1).getString("msgcolname"));
        assertEquals("T", rows.get(1).getString("msgcoldata"));
        assertEquals("p", rows.get(4).getString("msgcoldata"));
    }

    @Test
    void microserviceIsCalledWithTypedArgumentsAndLogged() {
        // The text 5 typed long reaches m as a Long and comes back as "a":5. The call is logged as
        // one history row.
        FormView view = tool("Svc", "m", "long", "5");
        Host.click(view, "servicebtn");
        assertTrue(response(view).replaceAll("\\s", "").contains("\"a\":5"));
        assertEquals(1, view.getModel().getEntryRowCount("listentryentity"));
        view.getModel().setValue("paramtype", "int", 0);
        // Each click adds one error: first for the empty value in row 1, then for the cleared
        // cloud id.
        view.getModel().setValue("paramdata", null, 0);
        Host.click(view, "servicebtn");
        view.getModel().setValue("cloudid", null);
        Host.click(view, "servicebtn");
        assertEquals(List.of("第1行请填写参数值。", "请填写云应用标识"), view.getNotifications("error"));
    }

    @Test
    void unknownMicroserviceIsReported() {
        // A service name that was never registered gives the not-found error.
        FormView view = tool("Nothing", "m", "long", "5");
        Host.click(view, "servicebtn");
        assertEquals(List.of("微服务不存在，请检查应用标识、服务配置以及参数"), view.getNotifications("error"));
    }

    @Test
    void sdkMethodIsCalledAfterSwitchingToItsApp() {
        // Setting appid to another app before sdkbtn reopens the tool in the current form under
        // that app and closes the old view. The new view keeps the parameters, shows "hi" as JSON
        // and still holds hi in row 0.
        FormView view = tool(Echo.class.getName(), "echo", "string", "hi");
        view.getModel().setValue("appid", "other");
        Host.click(view, "sdkbtn");
        FormView switched = view.getChildren().get(0);
        assertEquals(ShowType.InCurrentForm, switched.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("other", switched.getFormShowParameter().getAppId());
        assertTrue(view.isClosed());
        assertEquals("\"hi\"", response(switched));
        assertEquals("hi", switched.getModel().getValue("paramdata", 0));
    }

    @Test
    void earlierCallIsCopiedBackFromTheHistory() {
        FormView view = tool("Svc", "m", "long", "5");
        Host.click(view, "servicebtn");
        view.getModel().setValue("servicename", "Other");
        // The service and parameters are changed away from the logged call so the copy can be seen
        // restoring them. With no history row selected, the copy errors.
        view.getModel().deleteEntryData("entryentity");
        Host.click(view, "copyservicebtn");
        assertEquals(List.of("请选择数据"), view.getNotifications("error"));
        ((EntryGrid) view.getControl("listentryentity")).selectRows(0);
        Host.click(view, "copyservicebtn");
        assertEquals("Svc", view.getModel().getValue("servicename"));
        assertEquals("5", view.getModel().getValue("paramdata", 0));
    }

    @Test
    void sdkArgumentsKeepInStepWithTheirTypes() {
        // pair gets a dynamicObject row keyed to sitbs_taxgroup, a string row x and an empty third
        // row. The call still resolves to the two-argument pair and returns "none x".
        FormView view = tool(Echo.class.getName(), "pair", "dynamicObject", "999");
        view.getModel().setValue("paramkey", "sitbs_taxgroup", 0);
        param(view, "string", "single", "x");
        view.getModel().createNewEntryRow("entryentity");
        Host.click(view, "sdkbtn");
        assertEquals("\"none x\"", response(view));
        // A qFilter row given as JSON selects the QFilter overload, which reads property number.
        // The text null passes a null filter, giving "no filter".
        view = tool(Echo.class.getName(), "pick", "qFilter", "{\"property\":\"number\",\"cp\":\"=\",\"value\":\"A\"}");
        Host.click(view, "sdkbtn");
        assertEquals("\"number\"", response(view));
        view.getModel().setValue("paramdata", "null", 0);
        Host.click(view, "sdkbtn");
        assertEquals("\"no filter\"", response(view));
        // Switching to count with array shape turns a JSON array of two filters into a QFilter
        // array of length 2.
        view.getModel().setValue("methodname", "count");
        view.getModel().setValue("paramarrtype", "array", 0);
        view.getModel().setValue("paramdata", "[{\"property\":\"a\"},{\"property\":\"b\"}]", 0);
        Host.click(view, "sdkbtn");
        assertEquals("2", response(view));
        // Type int with set shape turns 1,2 into a set, which total sums to 3.
        view = tool(Echo.class.getName(), "total", "int", "1,2");
        view.getModel().setValue("paramarrtype", "set", 0);
        Host.click(view, "sdkbtn");
        assertEquals("3", response(view));
    }

    @Test
    void primitiveArraysOfTheResultAreShown() {
        FormView view = tool("Svc", "ids", "long", "5");
        Host.click(view, "servicebtn");
        assertTrue(response(view).replaceAll("\\s", "").contains("\"ids\":[5,6]"));
    }

    @Test
    void batchSaveCallsLeaveTheHistoryAsItWas() {
        // After the logged call to m, saveBizData returns "saved" but adds no history row, so the
        // only entry still names m.
        FormView view = tool("Svc", "m", "long", "5");
        Host.click(view, "servicebtn");
        view.getModel().setValue("methodname", "saveBizData");
        Host.click(view, "servicebtn");
        assertEquals("\"saved\"", response(view));
        assertEquals(1, view.getModel().getEntryRowCount("listentryentity"));
        assertEquals("m", view.getModel().getValue("listmethodname", 0));
    }
}
