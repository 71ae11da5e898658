/*
 * Backs a test form that takes a cloud id, app id, service name, method name and a grid of typed
 * parameter rows, turns the rows into Java values, calls the named service and prints the result
 * in a code editor. Operations drive the flow: afterDoOperation validates the header with
 * checkServiceParams, and getParams converts each row through the deal*TypeData helpers.
 * invokeMethod then sends the call through SITMServiceUtils, while invokeSdkMethod finds the class
 * and method by reflection. handleResultInfo renders the return value, and saveToCache appends the
 * request to a per-user history list in the app cache; getDataFromCache redraws that list, and the
 * copy operation loads an entry back into the form. Switching to another app id reopens the same
 * form with the data serialized into custom parameters, and beforeBindData restores it and replays
 * the pending operation.
 */
package kd.sit.sitbs.formplugin.web.sdkspi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.annotation.SdkSPI;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 从服务操作进入的服务测试界面，支持反射调用云内部的任意服务。
 * 
 */
public class SitSdkSpiTestPlugin extends HRDataBaseEdit {

    /**
     * Button key for the message lookup; click handles it, and it is not an operation key.
     */
    private static final String SEARCHMSGBTN = "searchmsg";

    private static final String MSGNUMBER = "msgnumber";

    private static final String MSGENTRY = "msgentry";

    /**
     * Operation key for a microservice call through SITMServiceUtils; afterDoOperation matches it
     * by operation key, and click does not.
     */
    private static final String SERVICEBTN = "servicebtn";
    
    /**
     * Operation key for a reflective call; on this path the form may first be reopened under
     * another app id.
     */
    private static final String SDKBTN = "sdkbtn";

    private static final String CLOUDID = "cloudid";

    private static final String APPID = "appid";

    private static final String SERVICENAME = "servicename";

    private static final String METHODNAME = "methodname";

    private static final String ENTRYENTITY = "entryentity";

    private static final String PARAMTYPE = "paramtype";

    private static final String PARAMARRTYPE = "paramarrtype";

    private static final String PARAMKEY = "paramkey";

    /**
     * Visible parameter value field; getParams and both restore paths read the text from the
     * paramdata_tag field instead, and the restore paths write both fields.
     */
    private static final String PARAMDATA = "paramdata";

    /**
     * Key inside the map returned by getParams that holds whether every row converted;
     * afterDoOperation only invokes when it is true.
     */
    private static final String PARAMRESULT = "issuccess";

    /**
     * Key of the converted value list in the getParams result, and also the name of the serialized
     * message-center column.
     */
    private static final String PARAMS = "params";

    /**
     * Key of the declared class array in the getParams result; only the SDK path passes it on.
     */
    private static final String PARAM_TYPES = "paramTypes";
    
    private static final String SERVICERESPONSE = "serviceresponse";

    /**
     * Cache region passed to HRAppCache for the request history.
     */
    private static final String APPID_HJM = "hjm";

    /**
     * Joined with the current user id in getCacheKey, so each user has a separate history entry.
     */
    private static final String CACHE_KEY_PRE = "TestToolsPlugin-CACHE-";

    /**
     * Upper bound on how many converted values either invoke method accepts; it is also the
     * starting capacity in parseJsonArray.
     */
    private static final int MAX_PARAM_SIZE = 10;

    /**
     * Starting capacity for the small lists, sets and maps built here; parseJsonObject doubles it
     * to 16.
     */
    private static final int INIT_HASH_SIZE = 8;

    /**
     * History length at which saveToCache drops the oldest entry.
     */
    private static final int MAX_LIST_SIZE = 500;

    private static final String LISTENTRYENTITY = "listentryentity";

    private static final String LISTCLOUDID = "listcloudid";

    private static final String LISTAPPID = "listappid";

    private static final String LISTSERVICENAME = "listservicename";

    private static final String LISTMETHODNAME = "listmethodname";

    private static final String LISTPARAMS = "listparams";

    /**
     * Name of the timestamp in a history entry and of the list column that shows it.
     */
    private static final String SERVICEDATE = "servicedate";

    private static final String SEARCHSERVICEBTN = "searchservicebtn";

    /**
     * Operation key that copies a selected history row back into the form.
     */
    private static final String COPYSERVICEBTN = "copyservicebtn";

    /**
     * Message-center fields shown by setMsgInfo, one grid row per name in this order; "params" is
     * stored as a base64 serialized value.
     */
    private static final List<String> MSG_SHOW_COLS = Arrays.asList("number", "msgtitle", "msgtag", "sendtime",
            "params");

    /**
     * Cancels opening when the form has no parent page, or when the current user fails the
     * super-user check; the second case also shows an error notification.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // 无参数则不应该打开
        if (null == formShowParameter || null == formShowParameter.getParentPageId()) {
            args.setCancel(true);
            return;
        }

        if (!SITPermissionServiceHelper.isSuperUser()) {
            this.getView().showErrorNotification(ResManager.loadKDString("无全功能用户权限。", "SitSdkSpiTestPlugin_18",
                    "sit-sitbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        // Four buttons are wired to click, but click acts only on the two search buttons; the
        // service and SDK buttons are handled in afterDoOperation by operation key.
        super.registerListener(evt);
        Button buttonmsg = getView().getControl(SEARCHMSGBTN);
        buttonmsg.addClickListener(this);

        Button servicebtn = getView().getControl(SERVICEBTN);
        servicebtn.addClickListener(this);
        
        Button spibtn = getView().getControl(SDKBTN);
        spibtn.addClickListener(this);

        Button searchservicebtn = getView().getControl(SEARCHSERVICEBTN);
        searchservicebtn.addClickListener(this);
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        DynamicObject data = this.getModel().getDataEntity();
        if (HRStringUtils.equals(SEARCHMSGBTN, source.getKey())) {
            // The message grid is emptied before the code is checked, so a failed lookup leaves it
            // blank.
            this.getModel().deleteEntryData(MSGENTRY);
            String msgNumber = data.getString(MSGNUMBER);
            if (HRStringUtils.isEmpty(msgNumber)) {
                getView().showErrorNotification(ResManager.loadKDString("请填写消息编码进行查询", "SitSdkSpiTestPlugin_0",
                        "sit-sitbs-formplugin", new Object[0]));
                return;
            }
            // Loads one hrcs_msgcenter record whose number equals the entered code; if nothing is
            // found, a notification is shown and the grid stays empty.
            HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_msgcenter");
            DynamicObject msg = service.loadDynamicObject(new QFilter("number", "=", msgNumber));
            if (ObjectUtils.isEmpty(msg)) {
                getView().showErrorNotification(ResManager.loadKDString("没有查询到数据", "SitSdkSpiTestPlugin_16",
                        "sit-sitbs-formplugin", new Object[0]));
                return;
            }
            setMsgInfo(msg);
        } else if (HRStringUtils.equals(SEARCHSERVICEBTN, source.getKey())) {
            // Redraws the history grid from the cache entry of the current user.
            getDataFromCache();
        }
    }

    /**
     * 在前面的界面获取了数据，进行数据的初始化赋值
     *
     * @param event
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // parentData is set only when the SDK operation reopened this form under another app id;
        // it carries the previous data entity serialized to base64.
        String parentData = showParameter.getCustomParam("parentData");
        if (HRStringUtils.isEmpty(parentData)) {
            return;
        }
        DynamicObject data = (DynamicObject) SerializationUtils.deSerializeFromBase64(parentData);

        String cloudId = data.getString(CLOUDID) != null ? data.getString(CLOUDID).trim() : "";
        String appId = data.getString(APPID) != null ? data.getString(APPID).trim() : "";
        String serviceName = data.getString(SERVICENAME) != null ? data.getString(SERVICENAME).trim() : "";
        String methodName = data.getString(METHODNAME) != null ? data.getString(METHODNAME).trim() : "";

        this.getModel().setValue(CLOUDID, cloudId);
        getModel().setValue(APPID, appId);
        getModel().setValue(SERVICENAME, serviceName);
        getModel().setValue(METHODNAME, methodName);
        // The old parameter rows are cleared and exactly entries.size() new rows are created, so
        // source row i is written to row i here.
        this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY).clear();
        DynamicObjectCollection entries = data.getDynamicObjectCollection(ENTRYENTITY);
        if (entries.size() > 0) {
            // 批量创建数据
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, entries.size());
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entryInfo = entries.get(i);
            getModel().setValue(PARAMTYPE, entryInfo.getString(PARAMTYPE), i);
            getModel().setValue(PARAMARRTYPE, entryInfo.getString(PARAMARRTYPE), i);
            getModel().setValue(PARAMKEY, entryInfo.getString(PARAMKEY), i);
            // Both the shown value and paramdata_tag receive the tag text, because getParams reads
            // the tag field.
            getModel().setValue(PARAMDATA, entryInfo.getString("paramdata_tag"), i);
            getModel().setValue("paramdata_tag", entryInfo.getString("paramdata_tag"), i);
        }
        // Removing parentData stops a later bind from overwriting the user's edits with the old
        // snapshot.
        showParameter.getCustomParams().remove("parentData");

        // The reopened form now has the target app id, so replaying the stored operation passes
        // the app id check in afterDoOperation and goes on to the call. The key is removed first,
        // so it is replayed only once.
        String operateKey = this.getView().getFormShowParameter().getCustomParam("operateKey");
        // 切应用请求后恢复之前操作
        if (HRStringUtils.isNotEmpty(operateKey)) {
            this.getView().getFormShowParameter().getCustomParams().remove("operateKey");
            this.getView().invokeOperation(operateKey);
        }
    }

    /**
     * 操作事件的时候获取填写的参数，拼接参数，查询结果
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObject data = this.getModel().getDataEntity();
        // Trimmed copies are used for the call itself, while checkServiceParams receives the raw
        // field values.
        String cloudId = data.getString(CLOUDID) != null ? data.getString(CLOUDID).trim() : "";
        String appId = data.getString(APPID) != null ? data.getString(APPID).trim() : "";
        String serviceName = data.getString(SERVICENAME) != null ? data.getString(SERVICENAME).trim() : "";
        String methodName = data.getString(METHODNAME) != null ? data.getString(METHODNAME).trim() : "";

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SERVICEBTN.equals(operateKey)) {
            // Microservice path: the header must be complete and getParams must report success
            // before the converted values are sent to invokeMethod and the result is rendered.
            if (checkServiceParams(data.getString(CLOUDID), data.getString(APPID), data.getString(SERVICENAME),
                    data.getString(METHODNAME))) {
                try {
                    Map<String, Object> result = this.getParams();
                    if ((boolean) result.get(PARAMRESULT)) {
                        Object returnInfo =
                                this.invokeMethod(cloudId, appId, serviceName, methodName, (List) result.get(PARAMS));
                        this.handleResultInfo(returnInfo);
                    }
                } catch (Exception e) {
                    // An exception whose message contains the localized not-found text, or whose
                    // cause is a ClassNotFoundException, only shows a hint and is swallowed; any
                    // other exception is shown and then rethrown.
                    String errorMsg =
                            ResManager.loadKDString("微服务服务实现未找到", "SitSdkSpiTestPlugin_1", "sit-sitbs-formplugin",
                                    new Object[0]);
                    boolean notFindService = e.getMessage() != null && e.getMessage().indexOf(errorMsg) > -1;
                    if (e.getCause() instanceof ClassNotFoundException || notFindService) {
                        this.getView()
                                .showErrorNotification(
                                        ResManager.loadKDString("微服务不存在，请检查应用标识、服务配置以及参数",
                                                "SitSdkSpiTestPlugin_17", "sit-sitbs-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(e.getMessage());
                        throw e;
                    }
                }
            }
        } else if (SDKBTN.equals(operateKey)) {
            if (checkServiceParams(data.getString(CLOUDID), data.getString(APPID), data.getString(SERVICENAME),
                data.getString(METHODNAME))) {
                
                appId = appId.trim();
                // 如果应用id不相同，重新打开一个界面处理应用id
                if (!HRStringUtils.equals(appId, this.getView()
                    .getFormShowParameter()
                    .getAppId())) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    // 调用自己
                    showParameter.setFormId(this.getView().getEntityId());
                    // 修改应用标识
                    showParameter.setAppId(appId);
                    // 修改应用后，点击事件的按钮会丢失，存到自定义参数
                    showParameter.setCustomParam("operateKey", operateKey);
                    // The cached form configuration for this form id is also given the new app id
                    // before the form is shown.
                    FormConfig formConfig = FormMetadataCache.getFormConfig(showParameter.getFormId());
                    formConfig.setAppId(appId);
                    String parentData = SerializationUtils.serializeToBase64(this.getModel().getDataEntity(true));
                    showParameter.setCustomParam("parentData", parentData);// 传入当前数据进行赋值
                    // 是否单元测试
                    if (!Boolean.TRUE.toString()
                            .equals(this.getView().getFormShowParameter().getCustomParam("isUnitTest"))) {
                        this.getView().showForm(showParameter);
                        return;
                    }
                }
                // 非单元测试时关闭父页面
                if (!Boolean.TRUE.toString().equals(this.getView().getFormShowParameter().getCustomParam("isUnitTest"))
                    && this.getView().getParentView() != null) {
                    this.getView().getParentView().close();
                }
                this.getView().getFormShowParameter().setCustomParam("isCurrent", Boolean.TRUE.toString());
                try {
                    Map<String, Object> result = this.getParams();
                    if ((boolean) result.get(PARAMRESULT)) {
                        // Unlike the microservice path, the declared classes are passed so that
                        // invokeSdkMethod can pick between overloads; the cloud id and app id are
                        // not used for this call.
                        Object returnInfo = this.invokeSdkMethod(serviceName, methodName, (List) result.get(PARAMS),
                            (Class<?>[]) result.get(PARAM_TYPES));
                        this.handleResultInfo(returnInfo);
                    }
                } catch (Exception e) {
                    String errorMsg =
                        ResManager.loadKDString("SDK服务实现未找到", "SitSdkSpiTestPlugin_2", "sit-sitbs-formplugin", new Object[0]);
                    boolean notFindService = e.getMessage() != null && e.getMessage().indexOf(errorMsg) > -1;
                    if (e.getCause() instanceof ClassNotFoundException || notFindService) {
                        this.getView()
                            .showErrorNotification(ResManager.loadKDString("SDK服务不存在，请检查应用标识、服务配置以及参数",
                                "SitSdkSpiTestPlugin_3", "sit-sitbs-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(e.getMessage());
                        throw e;
                    }
                }
            }
        } else if (HRStringUtils.equals(COPYSERVICEBTN, afterDoOperationEventArgs.getOperateKey())) {
            // Exactly one history row must be selected; its index is used directly on the cached
            // list, which matches because getDataFromCache writes the grid rows in list order.
            EntryGrid entryGrid = this.getControl(LISTENTRYENTITY);
            int[] selectIndex = entryGrid.getSelectRows();
            if (selectIndex == null || selectIndex.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择数据", "SitSdkSpiTestPlugin_4",
                        "sit-sitbs-formplugin", new Object[0]));
                return;
            } else if (selectIndex.length > 1) {
                getView().showErrorNotification(ResManager.loadKDString("只能选择一条数据", "SitSdkSpiTestPlugin_5",
                        "sit-sitbs-formplugin", new Object[0]));
                return;
            }
            String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
            if (HRStringUtils.isNotEmpty(cacheStringData)) {
                List<Map<String, Object>> personalData =
                        (List) SerializationUtils.deSerializeFromBase64(cacheStringData);
                // If the index is past the end of the cached list, or nothing is cached, only the
                // view refresh below runs.
                if (!ObjectUtils.isEmpty(personalData) && personalData.size() > selectIndex[0]) {
                    Map<String, Object> info = personalData.get(selectIndex[0]);
                    this.getModel().setValue(CLOUDID, info.get(CLOUDID));
                    this.getModel().setValue(APPID, info.get(APPID));
                    this.getModel().setValue(SERVICENAME, info.get(SERVICENAME));
                    this.getModel().setValue(METHODNAME, info.get(METHODNAME));
                    this.getModel().deleteEntryData(ENTRYENTITY);
                    DynamicObjectCollection entries = (DynamicObjectCollection) info.get(ENTRYENTITY);
                    // Parameter rows are restored the same way as in beforeBindData, writing the
                    // tag text into both value fields.
                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, entries.size());
                    for (int i = 0; i < entries.size(); i++) {
                        DynamicObject entryInfo = entries.get(i);
                        this.getModel().setValue(PARAMTYPE, entryInfo.getString(PARAMTYPE), i);
                        this.getModel().setValue(PARAMARRTYPE, entryInfo.getString(PARAMARRTYPE), i);
                        this.getModel().setValue(PARAMKEY, entryInfo.getString(PARAMKEY), i);
                        this.getModel().setValue(PARAMDATA, entryInfo.getString("paramdata_tag"), i);
                        this.getModel().setValue("paramdata_tag", entryInfo.getString("paramdata_tag"), i);
                    }
                }
            }
            this.getView().updateView();
        }
    }

    /**
     * Renders a return value in the response editor. A single DynamicObject is serialized with its
     * own type, and a collection with the type of its first element, so an empty collection shows
     * empty text. Anything else, including null, becomes pretty-printed fastjson, with null
     * printed as "null". Every branch ends with saveToCache, so the request is recorded in the
     * history and the list is redrawn.
     */
    public void handleResultInfo(Object returnInfo) {
        // fastjson runs this filter on every value it writes, so DynamicObject values nested
        // anywhere in the result are turned into maps, lists and plain values by
        // dealDynaObjectData.
        ValueFilter valueFilter = (object, name, value) -> dealDynaObjectData(value);
        // 如果返回的是一个实体对象
        if (returnInfo instanceof DynamicObject) {
            CodeEdit edit = this.getView().getControl(SERVICERESPONSE);
            String serialize = DynamicObjectSerializeUtil.serialize(new DynamicObject[] {(DynamicObject) returnInfo},
                    ((DynamicObject) returnInfo).getDynamicObjectType());
            edit.setText(serialize);
            saveToCache();
        } else if (returnInfo instanceof DynamicObjectCollection) {
            CodeEdit edit = this.getView().getControl(SERVICERESPONSE);
            AtomicReference<String> text = new AtomicReference<>("");
            if (((DynamicObjectCollection) returnInfo).size() != 0) {
                DynamicObject dynamicObject = ((DynamicObjectCollection) returnInfo).get(0);
                String serialize = DynamicObjectSerializeUtil.serialize(((DynamicObjectCollection) returnInfo).toArray(),
                        dynamicObject.getDynamicObjectType());
                ((DynamicObjectCollection) returnInfo).forEach(key -> {
                    text.set(serialize);
                });
            }
            edit.setText(text.toString());
            saveToCache();
        } else {
            // PrettyFormat indents the output, WriteMapNullValue keeps null map entries,
            // WriteDateUseDateFormat writes dates as formatted text rather than epoch
            // milliseconds, and DisableCircularReferenceDetect writes repeated objects in full
            // rather than as "$ref" references.
            String pretty = JSON.toJSONString(returnInfo, valueFilter, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.DisableCircularReferenceDetect);
            CodeEdit edit = this.getView().getControl(SERVICERESPONSE);
            edit.setText(pretty);
            saveToCache();
        }
    }

    /**
     * Creates one grid row for each name in MSG_SHOW_COLS up front, five rows, then fills the
     * label, code and value of each. A name that is not among the entity's properties is skipped,
     * which leaves its row blank. The label comes from the property's display name.
     */
    public void setMsgInfo(DynamicObject msg) {
        IDataEntityType dataEntityType = msg.getDataEntityType();
        DataEntityPropertyCollection props = dataEntityType.getProperties();
        this.getModel().batchCreateNewEntryRow(MSGENTRY, MSG_SHOW_COLS.size());
        for (int i = 0; i < MSG_SHOW_COLS.size(); i++) {
            String col = MSG_SHOW_COLS.get(i);
            IDataEntityProperty prop = props.get(col);
            if (ObjectUtils.isEmpty(prop)) {
                continue;
            }
            getModel().setValue("msgcolname", prop.getDisplayName(), i);
            getModel().setValue("msgcolcode", col, i);
            if (HRStringUtils.equals(PARAMS, col)) {
                String info = msg.getString(col);
                if (HRStringUtils.isNotEmpty(info)) {
                    // The params column holds base64 serialized data, so it is deserialized before
                    // display; an empty value leaves the data cell unset. Every other column is
                    // written as read.
                    Object content = SerializationUtils.deSerializeFromBase64(info);
                    getModel().setValue("msgcoldata", content, i);
                }
            } else {
                getModel().setValue("msgcoldata", msg.get(col), i);
            }
        }
    }

    /**
     * Checks the cloud id, app id, service name and method name in that order, and stops at the
     * first empty one, so each call shows at most one notification.
     */
    public boolean checkServiceParams(String cloudId, String appId, String serviceName, String methodName) {
        if (HRStringUtils.isEmpty(cloudId)) {
            getView().showErrorNotification(ResManager.loadKDString("请填写云应用标识", "SitSdkSpiTestPlugin_6",
                    "sit-sitbs-formplugin", new Object[0]));
            return false;
        } else if (HRStringUtils.isEmpty(appId)) {
            getView().showErrorNotification(ResManager.loadKDString("请填写应用标识", "SitSdkSpiTestPlugin_7",
                    "sit-sitbs-formplugin", new Object[0]));
            return false;
        } else if (HRStringUtils.isEmpty(serviceName)) {
            getView().showErrorNotification(ResManager.loadKDString("请填写服务名称", "SitSdkSpiTestPlugin_8",
                    "sit-sitbs-formplugin", new Object[0]));
            return false;
        } else if (HRStringUtils.isEmpty(methodName)) {
            getView().showErrorNotification(ResManager.loadKDString("请填写服务方法", "SitSdkSpiTestPlugin_9",
                    "sit-sitbs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 获取所有的参数，并且处理为具体类型，放到参数集合里面
     */
    private Map<String, Object> getParams() {
        // Converts the parameter grid row by row. Rows with no type, key and data are skipped;
        // every other row is validated, and messages collect with 1-based row numbers. If any
        // message exists, PARAMRESULT is false and no values are returned. Otherwise PARAMS holds
        // the converted values in row order and PARAM_TYPES holds the matching declared classes.
        Map<String, Object> result = new HashMap<>(16);
        StringBuilder errorInfo = new StringBuilder();
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObjectCollection params = data.getDynamicObjectCollection(ENTRYENTITY);
        // An empty grid returns false without a notification, so the caller invokes nothing.
        if (ObjectUtils.isEmpty(params)) {
            result.put(PARAMRESULT, false);
            return result;
        }
        // Indexed by grid row, so skipped rows leave nulls that are dropped at the end. Example:
        // if rows 1 and 3 are int and string and row 2 is blank, [Integer, null, String] becomes
        // [Integer, String], matching the two values.
        Class<?>[] outParamTypes = new Class<?>[params.size()];
        // 参数集合
        List<Object> resultData = new ArrayList<>();
        for (int i = 0; i < params.size(); i++) {
            DynamicObject param = params.get(i);
            String paramtype = param.getString(PARAMTYPE);
            String paramarrtype = param.getString(PARAMARRTYPE);
            String paramkey = param.getString(PARAMKEY);
            String paramdata = param.getString("paramdata_tag");
            boolean success = true;
            // 如果填写了其中一个，那么就需要全部参数都得填写上
            if (HRStringUtils.isEmpty(paramtype) && HRStringUtils.isEmpty(paramkey)
                    && HRStringUtils.isEmpty(paramdata)) {
                continue;
            }
            if (HRStringUtils.isEmpty(paramtype)) {
                errorInfo.append(
                        String.format(
                                Locale.ROOT, ResManager.loadKDString("第%s行请选择参数类型。", "SitSdkSpiTestPlugin_10",
                                        "sit-sitbs-formplugin", new Object[0]),
                                i + 1));
                success = false;
            }
            if (HRStringUtils.isEmpty(paramarrtype)) {
                errorInfo.append(
                        String.format(
                                Locale.ROOT, ResManager.loadKDString("第%s行请选择参数集合类型。", "SitSdkSpiTestPlugin_11",
                                        "sit-sitbs-formplugin", new Object[0]),
                                i + 1));
                success = false;
            }
            // A dynamicObject row needs the entity number in the key, because the records are
            // loaded from that entity.
            if (HRStringUtils.equals("dynamicObject", paramtype) && HRStringUtils.isEmpty(paramkey)) {
                errorInfo.append(
                        String.format(
                                Locale.ROOT, ResManager.loadKDString("第%s行请选择实体编码。", "SitSdkSpiTestPlugin_12",
                                        "sit-sitbs-formplugin", new Object[0]),
                                i + 1));
                success = false;
            }
            // string, date and map rows may leave the value empty and then become a null argument;
            // every other type needs a value.
            if (!HRStringUtils.equals("string", paramtype) && !HRStringUtils.equals("date", paramtype)
                    && !HRStringUtils.equals("map", paramtype) && HRStringUtils.isEmpty(paramdata)) {
                errorInfo.append(
                        String.format(
                                Locale.ROOT, ResManager.loadKDString("第%s行请填写参数值。", "SitSdkSpiTestPlugin_13",
                                        "sit-sitbs-formplugin", new Object[0]),
                                i + 1));
                success = false;
            }
            // Trimming happens after validation, so conversion sees trimmed text, but spaces after
            // inner commas stay.
            paramtype = paramtype != null ? paramtype.trim() : "";
            paramarrtype = paramarrtype != null ? paramarrtype.trim() : "";
            paramkey = paramkey != null ? paramkey.trim() : "";
            paramdata = paramdata != null ? paramdata.trim() : "";
            if (success) {
                // 处理数据参数数据并封装进去
                try {
                    // Dispatch on container kind. A kind other than single, array, list or set
                    // adds neither a value nor a type.
                    if (HRStringUtils.equals("single", paramarrtype)) {
                        outParamTypes[i] = dealSingleTypeData(paramtype, paramkey, paramdata, resultData);
                    } else if (HRStringUtils.equals("array", paramarrtype)) {
                        outParamTypes[i] = dealArrayTypeData(paramtype, paramkey, paramdata, resultData);
                    } else if (HRStringUtils.equals("list", paramarrtype)) {
                        outParamTypes[i] = dealListTypeData(paramtype, paramkey, paramdata, resultData);
                    } else if (HRStringUtils.equals("set", paramarrtype)) {
                        outParamTypes[i] = dealSetTypeData(paramtype, paramkey, paramdata, resultData);
                    }
                } catch (Exception e) {
                    // Any conversion failure, including a wrapped load error from getDataFromDb,
                    // becomes a row message; the non-empty message text then sets PARAMRESULT to
                    // false below.
                    errorInfo.append(String.format(Locale.ROOT,
                            ResManager.loadKDString("第%s行参数值解析错误。", "SitSdkSpiTestPlugin_14", "sit-sitbs-formplugin"),
                            i + 1));
                    result.put(PARAMRESULT, false);
                }
            }
        }
        if (HRStringUtils.isNotEmpty(errorInfo.toString())) {
            this.getView().showErrorNotification(errorInfo.toString());
            result.put(PARAMRESULT, false);
        } else {
            result.put(PARAMS, resultData);
            result.put(PARAMRESULT, true);
            result.put(PARAM_TYPES, Arrays.stream(outParamTypes).filter(type -> type != null).toArray(Class<?>[]::new));
        }
        return result;
    }

    /**
     * Appends one converted value to resultData and returns the class that invokeSdkMethod matches
     * against. The classes are boxed types, for example Integer.class, so "42" with type int adds
     * Integer 42. An unknown type adds nothing and returns null. Number and date parse errors
     * propagate to the catch in getParams.
     */
    public Class<?> dealSingleTypeData(String paramtype, String paramkey, String paramdata, List<Object> resultData)
            throws ParseException {
        Class<?> classType = null;
        if (HRStringUtils.equals("int", paramtype)) {
            classType = Integer.class;
            resultData.add(Integer.parseInt(paramdata));
        } else if (HRStringUtils.equals("long", paramtype)) {
            classType = Long.class;
            resultData.add(Long.parseLong(paramdata));
        } else if (HRStringUtils.equals("boolean", paramtype)) {
            classType = Boolean.class;
            resultData.add(Boolean.parseBoolean(paramdata));
        } else if (HRStringUtils.equals("string", paramtype)) {
            classType = String.class;
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(paramdata);
            }
        } else if (HRStringUtils.equals("date", paramtype)) {
            classType = Date.class;
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(HRDateTimeUtils.parseDate(paramdata));
            }
        } else if (HRStringUtils.equals("bigdecimal", paramtype)) {
            classType = BigDecimal.class;
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(new BigDecimal(paramdata));
            }
        } else if (HRStringUtils.equals("map", paramtype)) {
            classType = Map.class;
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(parseJsonMap(paramdata));
            }
        } else if (HRStringUtils.equals("dynamicObject", paramtype)) {
            classType = DynamicObject.class;
            // Loads the records whose ids are listed in the value and passes only the first one;
            // if nothing is found, the argument is null.
            DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
            if (!ObjectUtils.isEmpty(datas)) {
                resultData.add(datas[0]);
            } else {
                resultData.add(null);
            }
        } else if (HRStringUtils.equals("qFilter", paramtype)) {
            classType = QFilter.class;
            // The value is read as JSON into a QFilter by SerializationUtils.
            QFilter filter = getFilter(paramdata);
            if (null != filter) {
                resultData.add(filter);
            } else {
                resultData.add(null);
            }
        }
        return classType;
    }
    
    /**
     * Empty text gives null, so a single qFilter argument becomes null.
     */
    private QFilter getFilter(String paramdata) {
        if (StringUtils.isEmpty(paramdata)) {
            return null;
        }
        return SerializationUtils.fromJsonString(paramdata, QFilter.class);
    }
    
    /**
     * Empty text gives an empty list, so array, list and set qFilter arguments become empty
     * containers rather than null.
     */
    private List<QFilter> getFilters(String paramdata) {
        if (StringUtils.isEmpty(paramdata)) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonStringToList(paramdata, QFilter.class);
    }

    /**
     * Parses JSON object text, then rebuilds it with parseJsonObject so that nested values are
     * converted.
     */
    private Map<String, Object> parseJsonMap(String paramdata) throws ParseException {
        Map<String, Object> map = (Map<String, Object>) JSON.parseObject(paramdata, Map.class);
        return parseJsonObject(map);
    }

    /**
     * Copies a map recursively. A string value ending in "DATE" is passed whole, suffix included,
     * to SITDateTimeUtils.parseDate; JSONArray values become lists and JSONObject values become
     * maps through recursion; every other value is copied unchanged. A parse failure propagates as
     * ParseException.
     */
    private Map<String, Object> parseJsonObject(Map<String, Object> value) throws ParseException {
        Map<String, Object> dataMap = new HashMap<>(INIT_HASH_SIZE * 2);
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            if (entry.getValue() instanceof String
                    && entry.getValue().toString().endsWith("DATE")) {
                dataMap.put(entry.getKey(), SITDateTimeUtils.parseDate(entry.getValue().toString()));
            } else if (entry.getValue() instanceof JSONArray) {
                dataMap.put(entry.getKey(), parseJsonArray((JSONArray) entry.getValue()));
            } else if (entry.getValue() instanceof JSONObject) {
                dataMap.put(entry.getKey(), parseJsonObject((JSONObject) entry.getValue()));
            } else {
                dataMap.put(entry.getKey(), entry.getValue());
            }
        }
        return dataMap;
    }

    /**
     * Applies the same rules to each element. Only objects and "DATE" strings are converted, so an
     * array nested directly in an array stays a JSONArray.
     */
    private List<Object> parseJsonArray(JSONArray value) throws ParseException {
        List<Object> list = new ArrayList<>(MAX_PARAM_SIZE);
        for (Object obj : value) {
            if (obj instanceof JSONObject) {
                list.add(parseJsonObject((JSONObject) obj));
            } else if (obj instanceof String && obj.toString().endsWith("DATE")) {
                list.add(SITDateTimeUtils.parseDate(obj.toString()));
            } else {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Builds arrays of boxed types from comma-separated text; for example "1,2,3" with type int
     * gives Integer[]{1,2,3} and Integer[].class. date, bigdecimal, string and map give null for
     * empty text. int, long and boolean have no such check, since validation already requires a
     * value for them.
     */
    private Class<?> dealArrayTypeData(String paramtype, String paramkey, String paramdata, List<Object> resultData)
            throws ParseException {
        Class<?> classType = null;
        if (HRStringUtils.equals("int", paramtype)) {
            classType = Integer[].class;
            resultData.add(parseIntegerList(paramdata).toArray(new Integer[0]));
        } else if (HRStringUtils.equals("long", paramtype)) {
            classType = Long[].class;
            resultData.add(parseLongList(paramdata).toArray(new Long[0]));
        } else if (HRStringUtils.equals("boolean", paramtype)) {
            classType = Boolean[].class;
            resultData.add(parseBooleanList(paramdata).toArray(new Boolean[0]));
        } else if (HRStringUtils.equals("date", paramtype)) {
            classType = Date[].class;
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(parseDateList(paramdata).toArray(new Date[0]));
            }
        } else if (HRStringUtils.equals("bigdecimal", paramtype)) {
            classType = BigDecimal[].class;
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(parseBigDecimalList(paramdata).toArray(new BigDecimal[0]));
            }
        } else if (HRStringUtils.equals("string", paramtype)) {
            classType = String[].class;
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(parseStringList(paramdata).toArray(new String[0]));
            }
        } else if (HRStringUtils.equals("map", paramtype)) {
            classType = Map[].class;
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                // Map arrays go through parseMapList, which splits on "}," and strips a "DATE"
                // suffix before parsing, unlike the JSON-array parsing used for map lists.
                resultData.add(parseMapList(paramdata).toArray(new Map[0]));
            }
        } else if (HRStringUtils.equals("dynamicObject", paramtype)) {
            classType = DynamicObject[].class;
            // The array is whatever the loader returns for the listed ids, in the loader's order.
            resultData.add(getDataFromDb(paramkey, paramdata));
        } else if (HRStringUtils.equals("qFilter", paramtype)) {
            classType = QFilter[].class;
            resultData.add(getFilters(paramdata).toArray(new QFilter[0]));
        }
        return classType;
    }

    /**
     * Builds lists with the same per-type rules as dealArrayTypeData. The declared type is
     * List.class for every element type, so invokeSdkMethod cannot tell a list of longs from a
     * list of strings when matching.
     */
    private Class<?> dealListTypeData(String paramtype, String paramkey, String paramdata, List<Object> resultData)
            throws ParseException {
        if (HRStringUtils.equals("int", paramtype)) {
            resultData.add(parseIntegerList(paramdata));
        } else if (HRStringUtils.equals("long", paramtype)) {
            resultData.add(parseLongList(paramdata));
        } else if (HRStringUtils.equals("boolean", paramtype)) {
            resultData.add(parseBooleanList(paramdata));
        } else if (HRStringUtils.equals("string", paramtype)) {
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(parseStringList(paramdata));
            }
        } else if (HRStringUtils.equals("date", paramtype)) {
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(parseDateList(paramdata));
            }
        } else if (HRStringUtils.equals("bigdecimal", paramtype)) {
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(parseBigDecimalList(paramdata));
            }
        } else if (HRStringUtils.equals("map", paramtype)) {
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                // Map lists take JSON array text, for example [{"a":1},{"b":2}], parsed through
                // parseJsonArray.
                resultData.add(parseJsonList(paramdata));
            }
        } else if (HRStringUtils.equals("dynamicObject", paramtype)) {
            DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
            // The loaded records are collected into a List in array order.
            resultData.add(Arrays.stream(datas).collect(Collectors.toList()));
        } else if (HRStringUtils.equals("qFilter", paramtype)) {
            resultData.add(getFilters(paramdata));
        }
        return List.class;
    }

    /**
     * long and string sets are built directly; every other type is converted by dealListTypeData
     * into a one-element scratch list and then copied into a HashSet, with null kept as null.
     * Duplicates collapse, so "1,1,2" with type int gives {1,2}.
     */
    private Class<?> dealSetTypeData(String paramtype, String paramkey, String paramdata, List<Object> resultData)
            throws ParseException {
        if (HRStringUtils.equals("long", paramtype)) {
            resultData.add(parseLongSet(paramdata));
        } else if (HRStringUtils.equals("string", paramtype)) {
            if (HRStringUtils.isEmpty(paramdata)) {
                resultData.add(null);
            } else {
                resultData.add(parseStringSet(paramdata));
            }
        } else {
            List<Object> list = new ArrayList<>(1);
            dealListTypeData(paramtype, paramkey, paramdata, list);
            resultData.add(list.get(0) == null ? null : new HashSet<>((List<?>) list.get(0)));
        }
        return Set.class;
    }

    private List<Object> parseJsonList(String paramdata) throws ParseException {
        // JSON.parseArray reads the whole text as one JSON array, which parseJsonArray then
        // converts element by element.
        return parseJsonArray(JSON.parseArray(paramdata));
    }

    /**
     * Splits on commas without trimming, so "1,2" works, but "1, 2" throws NumberFormatException
     * on " 2", which getParams reports as a row error.
     */
    private List<Integer> parseIntegerList(String paramdata) {
        List<Integer> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Integer.parseInt(data));
        }
        return result;
    }

    /**
     * new BigDecimal rejects surrounding spaces, so the same comma rule holds: "1.5,2" parses, but
     * "1.5, 2" fails.
     */
    private List<BigDecimal> parseBigDecimalList(String paramdata) {
        List<BigDecimal> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(new BigDecimal(data));
        }
        return result;
    }

    /**
     * BigDecimal equality compares scale, so "1.0,1.00" gives a set of two elements, while
     * "1.0,1.0" gives one.
     */
    public Set<BigDecimal> parseBigDecimalSet(String paramdata) {
        Set<BigDecimal> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(new BigDecimal(data));
        }
        return result;
    }

    /**
     * Same comma rule as parseLongList; repeated ids collapse in the set.
     */
    private Set<Long> parseLongSet(String paramdata) {
        Set<Long> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Long.parseLong(data));
        }
        return result;
    }

    private List<Long> parseLongList(String paramdata) {
        List<Long> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Long.parseLong(data));
        }
        return result;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case; every other piece, including
     * " true" with a leading space, becomes false.
     */
    private List<Boolean> parseBooleanList(String paramdata) {
        List<Boolean> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Boolean.parseBoolean(data));
        }
        return result;
    }

    /**
     * Each piece goes through HRDateTimeUtils.parseDate; the first piece that fails stops the loop
     * with a ParseException.
     */
    private List<Date> parseDateList(String paramdata) throws ParseException {
        List<Date> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(HRDateTimeUtils.parseDate(data));
        }
        return result;
    }

    /**
     * Pieces are kept verbatim: "a, b" gives "a" and " b". String.split drops trailing empty
     * pieces, so "a,b," gives two elements.
     */
    private Set<String> parseStringSet(String paramdata) {
        Set<String> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(data);
        }
        return result;
    }

    private List<String> parseStringList(String paramdata) {
        List<String> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(data);
        }
        return result;
    }

    /**
     * Splits the text on "}," and puts back the brace that the split removed:
     * "{\"a\":1},{\"b\":2}" becomes "{\"a\":1" and "{\"b\":2}", and the first gets "}" appended.
     * The split is purely textual, so a "}," inside a nested object or a string value also splits
     * there.
     */
    public List<Map> parseMapList(String paramdata) throws ParseException {
        List<Map> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split("},");
        for (String data : datas) {
            data = data.trim();
            if (!data.endsWith("}")) {
                data = data + "}";
            }
            Map<String, Object> mapdata = (Map<String, Object>) JSON.parseObject(data, Map.class);
            for (Map.Entry<String, Object> entry : mapdata.entrySet()) {
                // A value whose text ends in "DATE" loses those four characters before being
                // parsed as a date. Replacing values of existing keys while iterating does not
                // change the map's structure.
                if (String.valueOf(entry.getValue()).endsWith("DATE")) {
                    String dealData = String.valueOf(entry.getValue());
                    dealData = dealData.substring(0, dealData.length() - 4);
                    mapdata.put(entry.getKey(), HRDateTimeUtils.parseDate(dealData));
                }
            }
            result.add(mapdata);
        }
        return result;
    }

    /**
     * Reads comma-separated ids, loads the records with those ids from the entity named by
     * paramkey, and wraps any failure in a KDBizException carrying e.toString(). In getParams this
     * surfaces as a row parse error.
     */
    public DynamicObject[] getDataFromDb(String paramkey, String paramdata) {
        try {
            List<Long> searchIds = parseLongList(paramdata);
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(paramkey);
            return baseServiceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", searchIds)});
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }
    }

    /**
     * 反射调用微服务的方法
     * 
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param methodName
     * @param params
     * @return
     */
    public Object invokeMethod(String cloudId, String appId, String serviceName, String methodName,
            List<Object> params) {
        // More than ten values shows a notification and returns null; handleResultInfo then prints
        // "null" and still records the request.
        if (params != null && params.size() > MAX_PARAM_SIZE) {
            this.getView()
                    .showErrorNotification(
                            String.format(
                                    Locale.ROOT,
                                    ResManager.loadKDString("参数条目不能大于%s", "SitSdkSpiTestPlugin_15",
                                            "sit-sitbs-formplugin", new Object[0]),
                                    MAX_PARAM_SIZE));
            return null;
        }
        // The call goes to the named service through SITMServiceUtils, with the values passed as
        // an array in row order.
        return SITMServiceUtils.invokeBizService(cloudId, appId, serviceName, methodName,
                params == null ? null : params.toArray());
    }

    /**
     * 调用SDK的服务
     * 
     * @param serviceName
     * @param methodName
     * @return
     */
    public Object invokeSdkMethod(String serviceName, String methodName, List<Object> params,
            Class<?>[] paramTypes) {
        // Same ten-value limit as invokeMethod.
        if (params != null && params.size() > MAX_PARAM_SIZE) {
            this.getView()
                .showErrorNotification(
                    String.format(Locale.ROOT,
                        ResManager.loadKDString("参数条目不能大于%s", "SitSdkSpiTestPlugin_15", "sit-sitbs-formplugin",
                            new Object[0]),
                        MAX_PARAM_SIZE));
            return null;
        }
        Object result = null;
        try {
            if (paramTypes == null) {
                paramTypes = new Class[] {};
            }
            // The class is resolved by name through TypesContainer; any failure here is wrapped by
            // the catch below, with the original exception kept as the cause that afterDoOperation
            // inspects.
            Class<?> serviceClass = TypesContainer.getOrRegister(serviceName);
            Object instance = null;
            // A class annotated with SdkSPI gets its instance from a static factory. Otherwise a
            // new instance is created for each non-static candidate, and static methods are
            // invoked with a null instance.
            boolean isSpiService = serviceClass.isAnnotationPresent(SdkSPI.class);
            if (isSpiService) {
                instance = getSpiInstance(serviceClass);
            }
            Method[] srcMethods = serviceClass.getMethods();
            Method targetMethod = null;
            // A candidate must have the same name and parameter count, and each declared type must
            // be assignable from the converted class. targetMethod keeps the latest candidate with
            // that name and count, and the loop stops early only on a full type match. A declared
            // primitive such as int is not assignable from Integer.class, so it never counts as a
            // full match. Example: with [List.class, Long.class], both foo(List, Long) and
            // foo(Collection, Long) match fully.
            for (Method srcMethod : srcMethods) {
                if (srcMethod.getName().equals(methodName)) {
                    if (!isSpiService && !Modifier.isStatic(srcMethod.getModifiers())) {
                        instance = TypesContainer.createInstance(serviceClass);
                    }
                    Class<?>[] srcParameterTypes = srcMethod.getParameterTypes();
                    if (srcParameterTypes.length == paramTypes.length) {
                        targetMethod = srcMethod;
                        boolean isAllMatch = true;
                        for (int i = 0; i < srcParameterTypes.length; i++) {
                            Class<?> srcParameterType = srcParameterTypes[i];
                            Class<?> paramType = paramTypes[i];
                            if (srcParameterType == null || !srcParameterType.isAssignableFrom(paramType)) {
                                isAllMatch = false;
                                break;
                            }
                        }
                        if (isAllMatch) {
                            break;
                        }
                    }
                }
            }
            // No public method with that name and parameter count raises a "no such method" error,
            // which the catch below wraps.
            if (targetMethod == null) {
                throw new KDBizException("no such method");
            }
            Object[] paramValues = new Object[] {};
            if (params != null) {
                paramValues = params.toArray();
            }
            // Method.invoke unboxes wrapper values for primitive parameters. An exception thrown
            // by the target arrives as an InvocationTargetException and is wrapped like every
            // other failure.
            result = targetMethod.invoke(instance, paramValues);
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("", ex.toString()));
        }
        return result;
    }

    /**
     * 拿到服务的实例
     * 
     * @param serviceClass
     * @return
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object getSpiInstance(Class<?> serviceClass)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethods has no fixed order, so if several public static methods return the service
        // class or a subtype, whichever comes first is used. Without one, a public no-argument
        // method named "get" is looked up, and its absence throws NoSuchMethodException. The
        // method found is invoked statically.
        Method[] methods = serviceClass.getMethods();
        Method instanceMethod = null;
        for (Method srcMethod : methods) {
            if (Modifier.isStatic(srcMethod.getModifiers())
                    && serviceClass.isAssignableFrom(srcMethod.getReturnType())) {
                instanceMethod = srcMethod;
                break;
            }
        }
        if (instanceMethod == null) {
            instanceMethod = serviceClass.getMethod("get");
        }
        return instanceMethod.invoke(null);
    }

    /**
     * 把数据存入缓存
     */
    public void saveToCache() {
        // Snapshots the header fields, the parameter collection and the current time into one
        // history entry.
        DynamicObject data = this.getModel().getDataEntity();
        String cloudId = data.getString(CLOUDID);
        String appId = data.getString(APPID);
        String serviceName = data.getString(SERVICENAME);
        String methodName = data.getString(METHODNAME);
        DynamicObjectCollection params = data.getDynamicObjectCollection(ENTRYENTITY);
        Map<String, Object> datas = new HashMap<>(INIT_HASH_SIZE);
        datas.put(CLOUDID, cloudId);
        datas.put(APPID, appId);
        datas.put(SERVICENAME, serviceName);
        datas.put(METHODNAME, methodName);
        datas.put(ENTRYENTITY, params);
        datas.put(SERVICEDATE, new Date());

        // The history is one base64 serialized list per user; a missing or empty cache value
        // starts a new list.
        String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
        List<Map<String, Object>> personalData = null;
        if (HRStringUtils.isNotEmpty(cacheStringData)) {
            personalData = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheStringData);
        }
        if (personalData == null) {
            personalData = new ArrayList<>();
        }
        // 批量写数据的话，就不放到列表里面去了。
        if (!methodName.contains("saveBizData")) {
            personalData.add(datas);
        }
        // 达到缓存上限时移除最早的一条
        if (personalData.size() >= MAX_LIST_SIZE) {
            personalData.remove(0);
        }
        // The whole list is written back as a new base64 string under the same per-user key.
        HRAppCache.get(APPID_HJM).remove(getCacheKey());
        HRAppCache.get(APPID_HJM).put(getCacheKey(), SerializationUtils.serializeToBase64(personalData));
        // 刷新列表
        this.getDataFromCache();
    }

    /**
     * Redraws the history grid, where row i shows cache entry i; the copy operation relies on this
     * order. The params column shows each parameter row converted to map text, with rows separated
     * by a tab and a newline. Any exception, such as unreadable cache data, removes the user's
     * cache entry, so the next read starts empty, and the grid stays cleared.
     */
    private void getDataFromCache() {
        try {
            this.getModel().deleteEntryData(LISTENTRYENTITY);
            String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
            List<Map<String, Object>> personalData = null;
            if (HRStringUtils.isNotEmpty(cacheStringData)) {
                personalData = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheStringData);
                this.getModel().batchCreateNewEntryRow(LISTENTRYENTITY, personalData.size());
                for (int i = 0; i < personalData.size(); i++) {
                    Map<String, Object> datainfo = personalData.get(i);
                    getModel().setValue(LISTCLOUDID, datainfo.get(CLOUDID), i);
                    getModel().setValue(LISTAPPID, datainfo.get(APPID), i);
                    getModel().setValue(LISTSERVICENAME, datainfo.get(SERVICENAME), i);
                    getModel().setValue(LISTMETHODNAME, datainfo.get(METHODNAME), i);
                    DynamicObjectCollection params = (DynamicObjectCollection) datainfo.get(ENTRYENTITY);
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject entry : params) {
                        sb.append(HRDynamicObjectUtils.convertDynamicObjectToMap(entry));
                        sb.append("\t\n");
                    }
                    getModel().setValue(LISTPARAMS, sb, i);
                    getModel().setValue(SERVICEDATE, datainfo.get(SERVICEDATE), i);
                }
            }
        } catch (Exception ex) {
            HRAppCache.get(APPID_HJM).remove(getCacheKey());
        }
    }

    /**
     * For example, user id 100 gives "TestToolsPlugin-CACHE-100".
     */
    private String getCacheKey() {
        return CACHE_KEY_PRE + RequestContext.get().getCurrUserId();
    }

    /**
     * 处理返回结果里面的动态对象dynamicobject
     * 
     * @param datas
     * @return
     */
    public Object dealDynaObjectData(Object datas) {
        // Recursively turns values into JSON-friendly forms. A record collection becomes a list of
        // maps, List and Object[] become new lists of converted items, a single DynamicObject
        // becomes a map, and a Map has its values replaced in place and is returned itself. Any
        // other value, including primitive arrays such as int[], is returned unchanged.
        if (datas == null) {
            return null;
        }
        // 处理动态对象类型的数据
        if (datas instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) datas;
            List<Map<String, Object>> returnInfo = new ArrayList<>(coll.size());
            for (DynamicObject row : coll) {
                Map<String, Object> map =
                        (HashMap<String, Object>) HRDynamicObjectUtils.convertDynamicObjectToMap(row);
                returnInfo.add(map);
            }
            return returnInfo;
        }
        // 参数是List类型
        if (datas instanceof List) {
            List<Object> coll = (List<Object>) datas;
            List<Object> returnInfo = new ArrayList<>(coll.size());
            for (Object item : coll) {
                returnInfo.add(dealDynaObjectData(item));
            }
            return returnInfo;
        }
        // 参数是数组类型
        if (datas instanceof Object[]) {
            Object[] arrs = (Object[]) datas;
            List<Object> returnInfo = new ArrayList<>(arrs.length);
            for (Object item : arrs) {
                returnInfo.add(dealDynaObjectData(item));
            }
            return returnInfo;
        }
        if (datas instanceof DynamicObject) {
            HashMap<String, Object> map =
                    (HashMap<String, Object>) HRDynamicObjectUtils.convertDynamicObjectToMap((DynamicObject) datas);
            return map;
        }
        if (datas instanceof Map) {
            Map<Object, Object> mapdata = (Map<Object, Object>) datas;
            for (Map.Entry<Object, Object> entry : mapdata.entrySet()) {
                // Only values of existing keys are replaced, so the map's structure is unchanged
                // while it is iterated, and the caller's own map is modified.
                mapdata.put(entry.getKey(), dealDynaObjectData(entry.getValue()));
            }
            return mapdata;
        }
        return datas;
    }

}
