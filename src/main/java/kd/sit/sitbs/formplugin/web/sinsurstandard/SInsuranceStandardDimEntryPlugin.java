/*
 * Builds and maintains an entry grid whose columns, fields and runtime controls are generated at
 * runtime from a DetailStandardDimDTO, which is looked up by the parent page id and an insurance
 * type id passed in the custom parameters. Metadata is assembled in two places:
 * loadCustomControlMetas sends column definitions to the client through initEntryAp, and
 * getEntityType clones the entity type and adds properties through registerDynamicProps. Both
 * paths run the three listed DyStandardEntityService names through executeCommand. createNewData
 * seeds rows from the DTO's value maps, and later edits, added lines and deleted lines are written
 * back to the parent page's cache by setStdDimDataToCache. An edit to a bt-prefixed field is
 * rejected when it repeats another row's dimension combination, and added lines are capped by the
 * number of possible combinations.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.dto.DetailStandardDimDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;
import kd.sit.sitbs.business.socinsurance.standard.service.DyStandardEntityService;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * 模型：社保标准-标准维度组合
 *
 */
public class SInsuranceStandardDimEntryPlugin extends HRDataBaseEdit {

    /**
     * 根据标准数据维度组合动态拼装表单分录Ap
     */
    private static final String COMMAND_CREATE_ENTRYAP = "createEntryAp";

    /**
     * 根据参保地险种配置标准数据维度组合动态注册表单属性
     */
    private static final String COMMAND_CREATE_PROPERTIES = "createProperties";

    /**
     * Keys of the parameter map passed to executeCommand: the entry-Ap command reads this key and
     * TMP_KEY_ENTRY_AP, while the properties command reads only TMP_KEY_ENTRY_TYPE.
     */
    private static final String TMP_KEY_ENTITY_META_DATA = "entitymetadata";

    private static final String TMP_KEY_ENTRY_AP = "entryAp";
    private static final String TMP_KEY_ENTRY_TYPE = "entryType";

    /**
     * 动态服务类名称集合
     */
    private static final List<String> DY_STANDARD_ENTITY_SERVICE_NAMES = Arrays.asList("DimDyStandardEntityService",
            "ItemDyStandardEntityService", "RoundTypeDyStandardEntityService");

    /**
     * Sends the generated columns to the client as a custom control meta for the grid
     * "entryentity". When initEntryAp returns null, for example because no DTO is found for this
     * page, nothing is added.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs ex) {
        super.loadCustomControlMetas(ex);
        FormShowParameter formShow = (FormShowParameter) ex.getSource();
        EntryAp dynamicEntryAp = initEntryAp(formShow);
        if (null == dynamicEntryAp) {
            return;
        }
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        // Only the "columns" part of the built control map is forwarded, and the id ties it to the
        // entry grid key.
        mapEntry.put("columns", dynamicEntryAp.createControl().get("columns"));
        ex.getItems().add(mapEntry);
    }

    /**
     * Replaces the form's entity type with a clone that carries the dynamic properties, so
     * properties are added to the copy and not to the original type object. A clone failure
     * becomes a KDBizException with an empty error code.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs ex) {
        MainEntityType oldMainType = ex.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exception) {
            throw new KDBizException(exception, new ErrorCode("", exception.toString()));
        }
        // registerDynamicProps adds fields only when the view has a parent view; otherwise the
        // clone is set unchanged.
        registerDynamicProps(newMainType);
        ex.setNewEntityType(newMainType);
    }


    /**
     * Supplies controls for the dynamically generated keys, which are chosen by their bt, it or rt
     * prefix; every other key is left untouched here.
     */
    @Override
    public void onGetControl(OnGetControlArgs ex) {
        String key = ex.getKey();
        if (key.startsWith("bt") || key.startsWith("it") || key.startsWith("rt")) {
            createGetControlByType(ex);
        }
    }

    /**
     * Adds the generated controls to the grid before data binding. getControls rebuilds the
     * EntryAp on each call, so these are new control instances, each attached to this view.
     */
    @Override
    public void beforeBindData(EventObject ex) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        List<Control> allControls = getControls();
        if (allControls.isEmpty()) {
            return;
        }
        for (Control control : allControls) {
            control.setView(this.getView());
            entryGrid.getItems().add(control);
        }
    }

    /**
     * Builds the initial data entity from the DTO: each value map becomes one entry row, with one
     * cell per field-set key in set order. Passing false makes getDetailStandardDimDTO return null
     * when there are no value maps, and in that case no data entity is set.
     */
    @Override
    public void createNewData(BizDataEventArgs ex) {
        DetailStandardDimDTO detailStandardDimDTO = getDetailStandardDimDTO(getView().getFormShowParameter(), false);
        if (detailStandardDimDTO == null) {
            return;
        }
        List<LinkedHashMap<String, String>> itemValueLinkedMaps = detailStandardDimDTO.getValueMaps();
        LinkedHashSet<String> fieldKeyLinkedSet = detailStandardDimDTO.getFieldSet();

        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        for (LinkedHashMap<String, String> detailItemValueLinkedMap : itemValueLinkedMaps) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            for (String fieldKey : fieldKeyLinkedSet) {
                String cellValue = detailItemValueLinkedMap.get(fieldKey);
                // Keys containing "it" are parsed as BigDecimal, so "12.5" becomes 12.5 and a
                // missing value stays null; a non-numeric string would throw
                // NumberFormatException. All other keys keep the string.
                if (fieldKey.contains("it")) {
                    newRow.set(fieldKey, cellValue != null ? new BigDecimal(cellValue) : null);
                } else {
                    newRow.set(fieldKey, cellValue);
                }
            }
            rows.add(newRow);
        }
        ex.setDataEntity(dataEntity);

    }

    /**
     * Only the first change in the set is examined. A bt-prefixed edit that duplicates another row
     * is rejected and not cached. A real rt-prefixed change is copied to every row. Every accepted
     * bt, it or rt change is then written to the parent cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs ex) {
        super.propertyChanged(ex);
        String key = ex.getProperty().getName();
        ChangeData[] changes = ex.getChangeSet();
        ChangeData changeData = changes[0];
        if (key.startsWith("bt")) {
            // On a duplicate, checkStdDimExists has already shown a tip and cleared the cell, so
            // caching is skipped for this change.
            if (checkStdDimExists(key, changeData)) {
                return;
            }
            setStdDimDataToCache();
        } else if (key.startsWith("rt")) {
            // Only a non-null value that differs from the old one is copied, and it goes to every
            // row, including the row that was edited.
            if (changeData != null && changeData.getNewValue() != null
                    && !changeData.getNewValue().equals(changeData.getOldValue())) {
                DynamicObjectCollection stdDimDatas = this.getModel().getEntryEntity("entryentity");
                for (int i = 0; i < stdDimDatas.size(); i++) {
                    getModel().setValue(key, changeData.getNewValue(), i);
                }
            }
            setStdDimDataToCache();
        } else if (key.startsWith("it")) {
            setStdDimDataToCache();
        }
    }

    /**
     * Cancels "addline" with a tip when one more row would exceed the limit from checkSizeInvalid.
     * The DTO is read with true, so an empty value list still yields a DTO instead of null.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), "addline")) {
            DetailStandardDimDTO detailStandardDimDTO = getDetailStandardDimDTO(getView().getFormShowParameter(), true);
            if (checkSizeInvalid(detailStandardDimDTO)) {
                this.getView().showTipNotification(SocInsuranceErrInfoEnum.STD_DIM_ENTITY_REACTH_MAX.getErrInfo());
                args.setCancel(true);
            }
        }
    }

    /**
     * After "addline", a row is created between beginInit and endInit, and its values are then
     * sent to the client as a raw row array through IClientViewProxy.appendRow. After "delline",
     * only the cache is rewritten from the remaining rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals(operateKey, "addline")) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            int rowIndex = model.createNewEntryRow("entryentity");
            DynamicObject rowDataEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            model.endInit();
            BindingContext bindCtx = new BindingContext(rowDataEntity.getDataEntityType(), rowDataEntity,
                    rowDataEntity.getInt("seq") - 1);
            List<Object> rowValues = getRowBindValue(bindCtx, this.getView());
            // An empty list means no generated controls exist, so nothing is appended and the
            // cache is not updated.
            if (HRObjectUtils.isEmpty(rowValues) || rowValues.size() == 0) {
                return;
            }
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            EntryGrid grid = this.getControl("entryentity");
            proxy.appendRow(grid.getKey(), rowValues);
            setStdDimDataToCache();
        } else if (HRStringUtils.equals(operateKey, "delline")) {
            setStdDimDataToCache();
        }
    }


    /**
     * 检查是否允许新增行
     */
    private boolean checkSizeInvalid(DetailStandardDimDTO detailStandardDimDTO) {
        // Without value maps or names, no limit applies and the line may be added.
        if (detailStandardDimDTO == null || detailStandardDimDTO.getValueMaps().isEmpty()
                || detailStandardDimDTO.getNameMap().isEmpty()) {
            return false;
        }
        // The limit is the number of bt0_ names times the number of bt1_ names, using 1 for an
        // absent field or map. For example, 3 and 2 names allow 6 rows, so with 6 cached rows, 6 +
        // 1 > 6 refuses a seventh.
        int maxSize = 1;
        if (detailStandardDimDTO.getFieldSet().contains("bt0_")) {
            LinkedHashMap<String, Object> dimNameMap = detailStandardDimDTO.getNameMap().get("bt0_");
            maxSize = dimNameMap == null ? 1 : dimNameMap.size();
        }
        if (detailStandardDimDTO.getFieldSet().contains("bt1_")) {
            LinkedHashMap<String, Object> dimNameMap = detailStandardDimDTO.getNameMap().get("bt1_");
            maxSize = dimNameMap == null ? maxSize : maxSize * dimNameMap.size();
        }
        // 当前值集+1
        return detailStandardDimDTO.getValueMaps().size() + 1 > maxSize;
    }

    /**
     * Builds one row in array form. The order is: row index, sequence number, two or three node
     * slots, one value per non-flat field or operation column in control order, then four empty
     * maps. An empty list is returned when there are no generated controls.
     */
    private List<Object> getRowBindValue(BindingContext arg, IFormView view) {
        List<Object> entryRow = new ArrayList<>(10);
        // The shown number is the index plus one, so index 0 appears as 1.
        entryRow.add(arg.getRowIndex());
        entryRow.add(arg.getRowIndex() + 1);
        // For a tree entry, the key, parent key and group flag are sent; otherwise two nulls take
        // their place.
        if (arg.getDataEntity() instanceof DynamicObject && arg.getEntityEntityType() != null
                && arg.getEntityEntityType() instanceof TreeEntryType) {
            DynamicObject obj = (DynamicObject) arg.getDataEntity();
            entryRow.add("" + obj.getPkValue());
            entryRow.add("" + obj.get("pid"));
            entryRow.add(obj.get("isGroupNode"));
        } else {
            entryRow.add(null);
            entryRow.add(null);
        }
        List<Control> allControls = getControls();
        if (HRObjectUtils.isEmpty(allControls) || allControls.size() == 0) {
            return new ArrayList<>(0);
        }
        for (Control ctl : allControls) {
            Object formatVal = null;
            List operationColItems = new ArrayList(10);
            // Only LargeTextOtherEdit gets a value computed here: the row's companion "_tag"
            // field, falling back to the binding value when the tag is blank. Other fields pass
            // null as the format value.
            if (ctl instanceof FieldEdit) {
                FieldEdit fldEdit = (FieldEdit) ctl;
                if (fldEdit instanceof LargeTextOtherEdit) {
                    formatVal = view.getModel().getValue(fldEdit.getFieldKey() + "_tag", arg.getRowIndex());
                    if (StringUtils.isBlank(formatVal)
                            && StringUtils.isNotBlank(fldEdit.getBindingValue(arg)) /* 默认值 */) {
                        formatVal = fldEdit.getBindingValue(arg);
                    }
                }
            } else if (ctl instanceof OperationColumn) {
                // Operation column items are copied for each row, so a row's items are separate
                // objects from the column's own list.
                for (OperationColItem operationColItem : ((OperationColumn) ctl).getOperationColItems()) {
                    OperationColItem newOperationColItem = new OperationColItem(operationColItem);
                    operationColItems.add(newOperationColItem);
                }
                formatVal = operationColItems;
            }

            PackageDataEvent packageDataEvent = new PackageDataEvent(ctl, (DynamicObject) arg.getDataEntity(),
                    formatVal);
            // Operation columns add their bound items, non-flat fields add the formatted value,
            // and flat fields add no cell to the row.
            if (ctl instanceof OperationColumn) {
                entryRow.add(((OperationColumn) ctl).getBindingOperationColItems(operationColItems));
            } else if (ctl instanceof FieldEdit && !((FieldEdit) ctl).isFlatField()) {
                entryRow.add(packageDataEvent.getFormatValue());
            }
        }
        entryRow.add(new HashMap(0));
        entryRow.add(new HashMap(0));
        entryRow.add(new HashMap(0));
        entryRow.add(new HashMap(0));
        return entryRow;
    }


    /**
     * Rewrites the parent page's cached DTO from the current grid rows. With no rows, the cached
     * value maps are cleared and saved. Otherwise a DTO from updateInstance(null) takes the old
     * field set and use-std-dim flag, plus one string map per row keyed in field-set order. Values
     * are stored with String.valueOf, so a BigDecimal 12.50 is cached as "12.50".
     */
    private void setStdDimDataToCache() {
        DynamicObjectCollection stdDimDatas = this.getModel().getEntryEntity("entryentity");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DetailStandardDimDTO oldDetailStandardDimDTO = getDetailStandardDimDTO(formShowParameter, true);
        if (stdDimDatas == null || stdDimDatas.size() == 0) {
            if (oldDetailStandardDimDTO != null) {
                oldDetailStandardDimDTO.getValueMaps().clear();
                updateDetailDataToUpLevelCache(oldDetailStandardDimDTO, formShowParameter);
            }
            return;
        }
        // Without a cached DTO there is no field set to copy, so nothing is written.
        if (oldDetailStandardDimDTO == null) {
            return;
        }
        DetailStandardDimDTO newDetailStandardDimDTO = DetailStandardDimDTO.updateInstance(null);
        newDetailStandardDimDTO.getFieldSet().addAll(oldDetailStandardDimDTO.getFieldSet());
        newDetailStandardDimDTO.setUseStdDim(oldDetailStandardDimDTO.getUseStdDim());
        int index = 0;
        for (DynamicObject dataObj : stdDimDatas) {
            // 从1开始
            index++;
            List<LinkedHashMap<String, String>> itemValueLinkedHashMaps = newDetailStandardDimDTO.getValueMaps();
            LinkedHashMap<String, String> itemValueLinkedHashMap = new LinkedHashMap<>(16);
            for (String fieldKey : newDetailStandardDimDTO.getFieldSet()) {
                // A key in the field set that is not a property of the row type is cached as null.
                Object value = dataObj.getDynamicObjectType().getProperties().containsKey(fieldKey) ? dataObj.get(fieldKey) : null;
                itemValueLinkedHashMap.put(fieldKey, value == null ? null : String.valueOf(value));
            }
            itemValueLinkedHashMaps.add(itemValueLinkedHashMap);
        }

        updateDetailDataToUpLevelCache(newDetailStandardDimDTO, formShowParameter);
    }

    /**
     * Builds a cached row's combination key from its bt0_ and bt1_ values, using only the fields
     * present in the set and joining two values with a comma. For example, "A" and "B" give "A,B",
     * and only bt1_ "B" gives "B". The result is null when a present field has no value, so
     * incomplete rows never match.
     */
    private String getStdDimKey(LinkedHashSet<String> fieldSet,
                                LinkedHashMap<String, String> detailStandardDimDTOValueMap) {
        String stdDimType = null;
        if (fieldSet.contains("bt0_")) {
            stdDimType = detailStandardDimDTOValueMap.get("bt0_");
            if (stdDimType == null) {
                return null;
            }
        }
        String stdDimPro = null;
        if (fieldSet.contains("bt1_")) {
            stdDimPro = detailStandardDimDTOValueMap.get("bt1_");
            if (stdDimPro == null) {
                return null;
            }
        }
        return stdDimType == null ? stdDimPro : (stdDimPro == null ? stdDimType : stdDimType + ',' + stdDimPro);
    }

    /**
     * 动态注册表单属性
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // Adds the generated properties to the cloned entry type; nothing is added when there is
        // no parent view.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        IFormView parentView = this.getView().getParentView();
        if (HRObjectUtils.isEmpty(parentView)) {
            return;
        }
        FormShowParameter formShow = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put(TMP_KEY_ENTRY_TYPE, entryType);
        this.executeCommand(formShow, COMMAND_CREATE_PROPERTIES, paramMap);
    }

    /**
     * 执行命令
     *
     * @param command  创建分录Ap或创建表单属性
     * @param paramMap 参数集合
     */
    private boolean executeCommand(FormShowParameter formShow, String command, Map<String, Object> paramMap) {
        // Nothing runs without a command and parameters, or without a cached DTO for this page.
        if (HRStringUtils.isEmpty(command) || paramMap.isEmpty()) {
            return false;
        }
        DetailStandardDimDTO detailStandardDimDTO = getDetailStandardDimDTO(formShow, true);
        if (detailStandardDimDTO == null) {
            return false;
        }
        // Each listed service runs the command in list order. A missing required parameter returns
        // false at once, before any service runs. true is returned only after every service has
        // run.
        for (String dyStandardEntityServiceName : DY_STANDARD_ENTITY_SERVICE_NAMES) {
            DyStandardEntityService dimDyStandardService = DyStandardEntityService.getService(detailStandardDimDTO,
                    dyStandardEntityServiceName);
            switch (command) {
                case COMMAND_CREATE_PROPERTIES:
                    EntryType entryType = (EntryType) paramMap.get(TMP_KEY_ENTRY_TYPE);
                    if (entryType == null) {
                        return false;
                    }
                    dimDyStandardService.createProperties(entryType);
                    break;
                case COMMAND_CREATE_ENTRYAP:
                    EntityMetadata entityMetadata = (EntityMetadata) paramMap.get(TMP_KEY_ENTITY_META_DATA);
                    EntryAp entryAp = (EntryAp) paramMap.get(TMP_KEY_ENTRY_AP);
                    if (entityMetadata == null || entryAp == null) {
                        return false;
                    }
                    dimDyStandardService.createEntryAp(entityMetadata, entryAp);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * 取上级页面带来的唯一标识
     */
    private Long getInsurTypeId(FormShowParameter formShow) {
        // The parameter key is the parent page id followed by "insurtype.id", so each parent page
        // passes its own value; parent id "p1" reads "p1insurtype.id". The value is cast to String
        // and parsed as a long, and null is returned when it is absent.
        Map<String, Object> customParams = formShow.getCustomParams();
        String insurTypeIdStr;
        if (customParams != null && !customParams.isEmpty()
                && (insurTypeIdStr = (String) customParams.get(formShow.getParentPageId() + "insurtype.id")) != null) {
            return Long.parseLong(insurTypeIdStr);
        }
        return null;
    }

    /**
     * bt and rt keys get a ComboEdit. For other keys, the text after "it" is parsed as an
     * insurance item id, so "it1001" gives 1001. The item's data type then chooses DecimalEdit for
     * NUMBER and AmountEdit otherwise. An id of 0 or a null item yields no control.
     */
    private void createGetControlByType(OnGetControlArgs ex) {
        String key = ex.getKey();
        FieldEdit editControl = null;
        if (key.contains("bt") || key.contains("rt")) {
            editControl = new ComboEdit();
        } else {
            int index;
            Long insurItemId;
            if ((index = key.indexOf("it")) > -1 && (insurItemId = Long.parseLong(key.substring(index + "it".length()))) != 0L) {
                DynamicObject insurItemInfo = SocInsuranceStandardHelper
                        .queryInsurItemInfoById(Collections.singletonList(insurItemId), null).get(0);
                if (insurItemInfo != null) {
                    long dataTypeId = SitDataTypeEnum.getEnumById(insurItemInfo.getLong("datatype.id")).getId();
                    editControl = dataTypeId == SitDataTypeEnum.NUMBER.getId() ? new DecimalEdit() : new AmountEdit();
                }
            }
        }
        if (editControl != null) {
            editControl.setKey(key);
            editControl.setEntryKey("entryentity");
            editControl.setView(this.getView());
            // The control is bound to the "entryentity" grid, this view and its model, and its
            // field key is the lower-cased control key.
            editControl.setFieldKey(key.toLowerCase());
            editControl.setModel(this.getView().getModel());
            ex.setControl(editControl);
        }
    }

    /**
     * Flattens the runtime controls of a newly built EntryAp into grid order. An empty list is
     * returned when the EntryAp cannot be built.
     */
    private List<Control> getControls() {
        EntryAp dynamicEntryAp = initEntryAp(this.getView().getFormShowParameter());
        if (dynamicEntryAp == null) {
            return new ArrayList<>(0);
        }
        List<Control> allControls = new ArrayList<>(10);
        List<Control> fieldEdits = dynamicEntryAp.buildRuntimeControl().getItems();
        for (Control fieldEdit : fieldEdits) {
            // MultiColumnContainer
            if (fieldEdit instanceof Container) {
                // Container children are opened one level deep, so fields inside a container
                // appear in the list as separate controls.
                allControls.addAll(((Container) fieldEdit).getItems());
            } else {
                allControls.add(fieldEdit);
            }
        }
        return allControls;
    }

    /**
     * Reads the runtime metadata of entity "sitbs_sinsurstandardent" on each call and lets the
     * services add columns to a new EntryAp keyed "entryentity". The result is null when
     * executeCommand returns false, for example when no DTO is cached for the page.
     */
    private EntryAp initEntryAp(FormShowParameter formShow) {
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("sitbs_sinsurstandardent", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put(TMP_KEY_ENTITY_META_DATA, entityMetadata);
        paramMap.put(TMP_KEY_ENTRY_AP, entryAp);
        if (!this.executeCommand(formShow, COMMAND_CREATE_ENTRYAP, paramMap)) {
            return null;
        }
        // The display flags are applied only after the services have added the columns.
        entryAp.setShowSeq(true);
        entryAp.setOrderAndFilter(1);
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setAutoRowHeight(true);
        return entryAp;
    }


    /**
     * Loads the DTO by parent page id and insurance type id. With notAllowValue false, an empty
     * value list returns null; with true, it is accepted. A DTO is returned only when its field
     * set and name map are non-empty, and without an insurance type id the result is null.
     */
    private DetailStandardDimDTO getDetailStandardDimDTO(FormShowParameter formShow, boolean notAllowValue) {
        Long insurTypeId = getInsurTypeId(formShow);
        if (insurTypeId != null) {
            DetailStandardDimDTO detailStandardDimDTO = SocInsuranceStandardService
                    .getDetailStandardDimDTO(formShow.getParentPageId(), insurTypeId);
            // 判断是否允许值为空
            if (!notAllowValue && detailStandardDimDTO.getValueMaps().isEmpty()) {
                return null;
            }
            if (detailStandardDimDTO.getFieldSet() != null && !detailStandardDimDTO.getFieldSet().isEmpty()
                    && !detailStandardDimDTO.getNameMap().isEmpty()) {
                return detailStandardDimDTO;
            }
        }
        return null;
    }

    /**
     * Writes the DTO back under the same parent page id and insurance type id used to read it;
     * without an id, nothing is written.
     */
    private void updateDetailDataToUpLevelCache(DetailStandardDimDTO detailStandardDimDTO,
                                                FormShowParameter formShow) {
        Long insurTypeId = getInsurTypeId(formShow);
        if (insurTypeId != null) {
            SocInsuranceStandardService.updateDetailDataToUpLevelCache(insurTypeId, formShow.getParentPageId(),
                    detailStandardDimDTO);
        }
    }

    /**
     * Returns true, after showing a tip and clearing the edited cell, when the edited row's new
     * bt0_/bt1_ combination equals another cached row's combination. The other half of the
     * combination is read from the cached DTO, not from the model, so the check relies on the
     * cache being kept current by setStdDimDataToCache.
     */
    private boolean checkStdDimExists(String key, ChangeData changeData) {
        if (changeData == null) {
            return false;
        }
        String currStdDimVal = (String) changeData.getNewValue();
        if (currStdDimVal == null || currStdDimVal.equals(changeData.getOldValue())) {
            return false;
        }
        // 维度
        DetailStandardDimDTO detailStandardDimDTO = getDetailStandardDimDTO(this.getView().getFormShowParameter(), true);
        if (detailStandardDimDTO == null) {
            return false;
        }
        // A row that is not yet in the cached value maps is not checked.
        if (changeData.getRowIndex() >= detailStandardDimDTO.getValueMaps().size()) {
            return false;
        }
        int index = changeData.getRowIndex();
        String typeVal = null;
        String proVal = null;
        LinkedHashSet<String> fieldSet = detailStandardDimDTO.getFieldSet();
        // For a bt0_ edit, the new value is the first part and bt1_ comes from the cache. For any
        // other bt key, the new value is the second part and bt0_ comes from the cache. A missing
        // counterpart ends the check with false.
        if ("bt0_".equals(key)) {
            typeVal = currStdDimVal;
            if (fieldSet.contains("bt1_")) {
                if ((proVal = detailStandardDimDTO.getValueMaps().get(index).get("bt1_")) == null) {
                    return false;
                }
            }
        } else {
            if (fieldSet.contains("bt0_")) {
                if ((typeVal = detailStandardDimDTO.getValueMaps().get(index).get("bt0_")) == null) {
                    return false;
                }
            }
            proVal = currStdDimVal;
        }
        // Joined the same way as getStdDimKey, so type "A" with pro "B" gives "A,B" and can be
        // compared with other rows' keys.
        String currStdKey = typeVal == null ? proVal : (proVal == null ? typeVal : typeVal + ',' + proVal);
        for (int i = 0; i < detailStandardDimDTO.getValueMaps().size(); i++) {
            if (i == index) {
                continue;
            }
            String stdDim = getStdDimKey(fieldSet, detailStandardDimDTO.getValueMaps().get(i));
            if (stdDim != null && stdDim.equals(currStdKey)) {
                // The message receives the 1-based number of the matching row, so index 2 reads as
                // row 3. It is followed by the labels for the fields present, joined with the AND
                // text when both exist.
                String errInfo = MessageFormat.format(SocInsuranceErrInfoEnum.STD_DIM_ARE_SAME.getErrInfo(), i + 1);
                String tmpErrInfo = null;
                if (fieldSet.contains("bt0_")) {
                    tmpErrInfo = SocInsuranceErrInfoEnum.CENSUS_REGISTER_TYPE.getErrInfo();
                    errInfo = errInfo + tmpErrInfo;
                }
                if (fieldSet.contains("bt1_")) {
                    errInfo = tmpErrInfo != null ? (errInfo + SocInsuranceErrInfoEnum.AND.getErrInfo()
                            + SocInsuranceErrInfoEnum.HOUSEHOLD_TYPE.getErrInfo())
                            : (errInfo + SocInsuranceErrInfoEnum.HOUSEHOLD_TYPE.getErrInfo());
                }
                this.getView().showTipNotification(errInfo);
                // Clearing the edited cell keeps the duplicate combination out of the model, and
                // the caller then skips the cache update.
                this.getModel().setValue(key, null, index);
                return true;
            }
        }
        return false;
    }

}
