/*
 * Reads the header row of an uploaded Excel file and turns each non-blank header cell into a row
 * of the entryentity grid. upload fetches the file through the attachment file service and
 * collects the cells of the row whose number equals the headerlinenumber field into a map from
 * column index to title. It then passes that map to setEntry. For scene "3" or "4", setEntry first
 * drops headers whose star-free text equals a system field name from TaxTemplateImportTaxDataEnum.
 * entryImportData then adds one grid row per remaining header and tries to bind it, first to a
 * cached tax item and then to a cached query field, before calling toNextPage.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sit.sitbp.common.enums.TaxTemplateImportTaxDataEnum;
import kd.sit.sitbs.business.model.TaxItemEntity;
import kd.sit.sitbs.business.taxtemplate.TaxTemplateHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 导入导出模版-快速导入时，设置导入导出、模板信息（实体分录中的字段以及税项等分录数据）
 */
public class UploadHeaderEdit extends AbstractTaxImportExportTemplate implements UploadListener {

    /**
     * One logger for the class; read and close failures of the uploaded stream are logged here and
     * not rethrown.
     */
    private static Log logger = LogFactory.getLog(UploadHeaderEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same button is registered for clicks and, through addUploadListener, for uploads, so
        // upload below runs when a file is sent from it; without an btnuploadexcel control only
        // the click registration is made.
        addClickListeners("btnuploadexcel");
        final Button button = this.getControl("btnuploadexcel");
        if (null != button) {
            button.addUploadListener(this);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        // Only the first URL is read. An empty array or a blank first URL shows the same
        // notification and leaves the grid unchanged.
        if (urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "UploadHeaderEdit_0", "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        String url = (String) urls[0];
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "UploadHeaderEdit_0", "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        // Filled from inside the anonymous SheetHandler, which is why it must be effectively
        // final; keys are the column indexes the reader reports.
        final Map<Integer, String> title = new HashMap<Integer, String>();
        // Compared directly with ParsedRow.getRowNum, so it must follow the reader's row
        // numbering: if it is 2, only the row whose getRowNum() is 2 supplies titles and every
        // other row is ignored.
        final int headerlinenumber = this.getModel().getDataEntity().getInt("headerlinenumber");
        InputStream inputStream = null;
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            inputStream = service.getInputStream(url);
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow parsedRow) {
                    int rowNum = parsedRow.getRowNum();
                    Map<Integer, String> rowTitle = parsedRow.getData();
                    if(rowNum==headerlinenumber){
                        // Blank cells are skipped, so a header row {0:"Name", 1:"", 2:"Amount"}
                        // yields title {0:"Name", 2:"Amount"}.
                        rowTitle.forEach((index, titleName)->{
                            if(StringUtils.isNotBlank(titleName)){
                                title.put(index, titleName);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // A read failure is only logged. title then stays empty, or partly filled if rows were
            // handled before the error, and the size check below decides what the user sees.
            logger.error(e);
        } finally {
            // The stream is closed here so that it is released whether or not reading threw.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
        // 未获取到标题，提示用户上传模板
        if (title.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "UploadHeaderEdit_0", "sit-sitbs-formplugin", new Object[0]));
            // Cancelling the event marks the upload as rejected; with no titles, setEntry is never
            // reached.
            evt.setCancel(true);
            return;
        }
        setEntry(title);

    }

    /**
     * 比对扣缴申报或扣缴申报反馈，替换掉与系统相同的部分
     */
    private void setEntry(Map<Integer, String> title) {
        String scene = getModel().getDataEntity().getString("scene");
        // For any scene other than "3" or "4", every header becomes a grid row.
        if (StringUtils.equals("3", scene) || StringUtils.equals("4", scene)) {
            //去掉与系统字段相同的模板标题
            mergeMustInputData(title);
        }


        entryImportData(title);

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("sitbs_entryimport".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) {
                return;
            }

        }

    }

    private void mergeMustInputData(Map<Integer, String> titles) {
        //扣缴申报直接设置必填项与字段
        TaxTemplateHelper.setMustInputItem(getModel(), getView());
        // The localized system field name of each enum constant is compared with every remaining
        // title. Matching entries are removed through the iterator, which allows removal during
        // the loop without a ConcurrentModificationException.
        for (TaxTemplateImportTaxDataEnum value : TaxTemplateImportTaxDataEnum.values()) {
            String aliasName = value.getSystemFieldName().loadKDString();
            Set<Map.Entry<Integer, String>> entrySet = titles.entrySet();
            Iterator<Map.Entry<Integer, String>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = iterator.next();
                String title = entry.getValue();
                if (StringUtils.isBlank(title)) {
                    continue;
                }
                // Stars are stripped only from the local copy used for comparison; a kept entry
                // still carries its stars into entryImportData. "*Name" is compared as "Name",
                // while "Na*me" is compared unchanged because it neither starts nor ends with a
                // star.
                if (title.startsWith("*") || title.endsWith("*")) {
                    //去掉*
                    title = title.replaceAll("\\*", "");
                }
                if (aliasName.equals(title)) {
                    //与系统字段别名相同的标题已由系统设置，不再添加到导入导出模板
                    iterator.remove();
                }
            }
        }

    }

    private void entryImportData(Map<Integer, String> titles) {
        // When no titles are left, for example because mergeMustInputData removed them all, no
        // rows are added but toNextPage is still called.
        if (null == titles || titles.size() == 0) {
            toNextPage();
            return;
        }

        IDataModel model = this.getModel();
        String tmpType = this.getModel().getDataEntity().getString("templatetype");
        for(Map.Entry<Integer, String> entry:titles.entrySet()){
            String title = entry.getValue();
            // A row is created before any match is tried, so a header that matches neither cache
            // still appears as a row that carries only its title.
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            // A leading or trailing star marks a required column. All stars are removed from the
            // stored title, so "Amount*" becomes "Amount", and the row is flagged isexport and
            // ismustinput only when templatetype is "2".
            if (title.startsWith("*") || title.endsWith("*")) {
                title = title.replaceAll("\\*", "");
                if(StringUtils.equals("2", tmpType)){
                    //设置导出标识
                    model.setValue("isexport", Boolean.TRUE, rowIndex);
                    model.setValue("ismustinput", Boolean.TRUE, rowIndex);
                }
            }

            // When templatetype is "1" the title goes into importfield; any other value uses
            // exportfield. Both branches then run the same lookup.
            if(StringUtils.equals("1", tmpType)){
                model.setValue("importfield", title, rowIndex);
                //根据题头获取选择的字段
                matchField(title, rowIndex);
            }else{
                model.setValue("exportfield", title, rowIndex);
                //根据题头获取选择的字段
                matchField(title, rowIndex);
            }
        }
        toNextPage();

    }

    /**
     * 去快速引入字段缓存查找对应的实体和字段，如果两个都未找到则字段为空
     * @param title
     *          模板中的标题名称
     * @param rowIndex
     *          匹配到当前的行号，方便设置字段信息
     */
    private void matchField(String title, int rowIndex) {
        // Both caches are read as JSON text. A blank or absent entry skips that lookup and leaves
        // the row with its title only.
        HRPageCache pageCache = new HRPageCache(this.getView());

        String taxfileCache = pageCache.get("itc_taxfilequery_cache", String.class);
        boolean isItemMatch = false;


        //item cache 优先级高于file，先匹配税项
        String taxitemCache = pageCache.get("sitbs_taxitem_cache", String.class);
        if(StringUtils.isNotBlank(taxitemCache)){
            // The cached JSON is parsed again on every call, that is, once for each header row.
            List<TaxItemEntity> taxitems = JSONArray.parseArray(taxitemCache, TaxItemEntity.class);
            // isItemMatch holds whether a tax item matched. A match skips the file-field lookup.
            isItemMatch = doMatchTaxItem(title, taxitems, rowIndex);
        }
        if(isItemMatch){
            return;
        }
        //税项未匹配时再匹配档案字段
        if (StringUtils.isNotBlank(taxfileCache)) {
            List<QuerySelectField> selectFields = JSONArray.parseArray(taxfileCache, QuerySelectField.class);
            doMatchTaxFile(title, selectFields, rowIndex);
        }
    }

    /**
     * 匹配税项，匹配上则将税项名称和税项设置到分录行
     */
    private boolean doMatchTaxItem(String title, List<TaxItemEntity> taxitems, int rowIndex){
        // The match is an exact, case-sensitive comparison with the name. The first tax item in
        // list order wins, so a name that appears twice binds to the earlier entry.
        for(TaxItemEntity taxitem: taxitems){
            String name = taxitem.getName();
            if(StringUtils.equals(title, name)){
                //设置字段
                setItemToEntry(taxitem, rowIndex);
                return true;
            }
        }
        return false;
    }

    private void setItemToEntry(TaxItemEntity taxitem, int rowIndex){

        IDataModel model = this.getModel();
        model.setValue("taxdisplayname", taxitem.getName(), rowIndex);
        model.setValue("taxitem", taxitem.getId(), rowIndex);

        // The taxitemnumber control for this row is refreshed after the tax item id is written.
        this.getView().updateView("taxitemnumber", rowIndex, 0);
    }


    /**
     * 匹配档案字段，匹配上则将显示名称和字段别名设置到分录行
     */
    private boolean doMatchTaxFile(String title, List<QuerySelectField> selectFields, int rowIndex){
        // Uses the same first exact match rule as doMatchTaxItem, but against the field's display
        // name.
        for(QuerySelectField qField: selectFields){
            String displayName = qField.getDisplayName();
            if(StringUtils.equals(title, displayName)){
                //设置字段
                setFileToEntry(qField, rowIndex);
                return true;
            }
        }
        return false;
    }
    private void setFileToEntry(QuerySelectField qField, int rowIndex){
        IDataModel model = this.getModel();
        model.setValue("taxdisplayname", qField.getDisplayName(), rowIndex);
        // The field's alias, not its display name, is stored as fieldkey.
        model.setValue("fieldkey", qField.getAlias(), rowIndex);
    }
}
