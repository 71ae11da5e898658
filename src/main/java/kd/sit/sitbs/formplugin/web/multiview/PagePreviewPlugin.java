/*
 * Preview form that builds its layout from a stored combined page configuration whose id arrives
 * as the custom parameter "id". While control metadata loads, the items of a panel built for that
 * id are attached to this form's "dynpanelap" panel. After data binding, the cached
 * configuration's PageJson is read and the sitbs_previewtoppage form is opened in view status
 * inside the container keyed by the number of the first top page entry.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;
import kd.sit.sitbp.business.multiview.PageFrameLoadMetaHelper;

public class PagePreviewPlugin extends AbstractFormPlugin {

    private static final String PANEL_DYNPANELAP = "dynpanelap";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        // The id parameter arrives as text, for example from the list's preview action, and is
        // turned into a Long here.
        Long cfgId = HRJSONUtils.getLongValOfCustomParam(showParameter.getCustomParam("id"));
        FlexPanelAp dynamicPanelAp = PageFrameLoadMetaHelper.getInstance().createDynamicPanelAp(cfgId);
        Map<String, Object> dynamicPanelMap = new HashMap<>(16);
        dynamicPanelMap.put("id", PANEL_DYNPANELAP);
        // Only the generated panel's "items" entry is kept; the id is forced to dynpanelap, so the
        // items land in this form's existing panel.
        dynamicPanelMap.put("items", dynamicPanelAp.createControl().get("items"));
        args.getItems().add(dynamicPanelMap);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        useFakeTopPage();
    }

    private void useFakeTopPage() {
        Long cfgId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        Map<String, Object> dynFileAllCnf = CombinePageCfgCacheService.getInstance().getCfg(cfgId);
        // The cached entry must hold the serialized page layout under the key "PageJson".
        String pageJson = (String) dynFileAllCnf.get("PageJson");
        Map<String, List<Map<String, Object>>> pageConfig = SerializationUtils.fromJsonString(pageJson, Map.class);
        // 取顶部页面配置
        Map<String, Object> topPageInfo = pageConfig.get("toppage").get(0);
        String pageKey = String.valueOf(topPageInfo.get("number"));
        FormShowParameter formShowParameter = new FormShowParameter();
        // The target key is the top page's number, so the child form renders in the control with
        // that key.
        formShowParameter.getOpenStyle().setTargetKey(pageKey);
        formShowParameter.setSendToClient(true);
        formShowParameter.setFormId("sitbs_previewtoppage");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

}
