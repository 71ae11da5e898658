/*
 * Sets up and drives the start form for importing insurance standards on top of the history-model
 * import base. When new data is created, it sets the title, points the import at a form id and
 * offers four key-field choices. On button clicks it clears a per-file cache on reset, and checks
 * permission before OK, logging and stopping when it is missing. After the base OK handling, it
 * stores the chosen update type in an app cache keyed by the file path.
 */
package kd.sit.sitbs.formplugin.web.sinsurstandard.imported;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisImportStartPlugin;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

public class SInsuranceStandardImportStartPlugin extends HisImportStartPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Base setup runs first; the title and the key-field choices are then set on top of it.
        super.afterCreateNewData(e);
        Label title = this.getView().getControl("title");
        title.setText(SocInsuranceErrInfoEnum.COMMON_FIELD_INSURANCE_STD.getErrInfo());
        this.refreshKeyFields();
    }

    @Override
    public void click(EventObject evt) {
        // The file path is read before dispatch because both the reset and OK branches use it as a
        // cache-key suffix, giving "cache_key" followed by the path.
        String url = (String) this.getModel().getValue("filepath");
        Control eventSource = (Control)evt.getSource();
        String key = eventSource.getKey();
        switch (key) {
            case "btnresetfile":
                if (StringUtils.isNotBlank(url)) {
                    // Skipped when no file is chosen; otherwise the HR app cache for this path is
                    // cleared before the base reset handling runs.
                    IHRAppCache appCache = HRAppCache.get("cache_key" + url);
                    appCache.clear();
                }
                super.click(evt);
                break;
            case "btnok":
                // the import permission on the insurance standard is required before importing
                if (!SITPermissionServiceHelper.hasPerm(AppHelper.getAppNumberById(
                        this.getView().getFormShowParameter().getCheckRightAppId()),
                        "sitbs_sinsurstd", "4730fc9f000003ae")) {
                    this.getView().showErrorNotification(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_WITHOUT_IMPORT_PERMISSION.getErrInfo());
                    // A refusal is logged under the checking app id and the form id, and the early
                    // return means the base OK handling never starts.
                    SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                            "sitbs_sinsurstd", SocInsuranceErrInfoEnum.COMMON_OP_IMPORT_DATA.getErrInfo(),
                            SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_WITHOUT_IMPORT_PERMISSION.getErrInfo());
                    return;
                }
                IPageCache cache = this.getView().getPageCache();
                cache.put("EntryHasNoId", null);
                super.click(evt);
                if (StringUtils.isNotBlank(url)) {
                    // Written only after the base OK handling and only when a file path is
                    // present, so the update type is stored per file.
                    ISITAppCache appCache = SITAppCache.get("cache_key" + url);
                    String updateType = (String)this.getModel().getValue("updatetype");
                    appCache.put("updatetype", updateType);
                }
                break;
            default:
                super.click(evt);
                break;
        }
    }

    private void refreshKeyFields() {
        this.getView().getFormShowParameter().setCustomParam("BillFormId", "sitbs_sinsurstdmd");
        // Re-caching the show parameter keeps the BillFormId set above for later requests on this
        // view.
        this.getView().cacheFormShowParameter();
        ComboEdit combo = this.getControl("keyfields");
        // The capacity of 10 is only an initial size; four items are added, each a localized label
        // paired with a field key.
        List<ComboItem> items = new ArrayList<>(10);
        items.add(new ComboItem(SocInsuranceErrInfoEnum.COMMON_FIELD_CREATE_ORG.getLocaleString(), "createorg"));
        items.add(new ComboItem(SocInsuranceErrInfoEnum.COMMON_FIELD_NUMBER.getLocaleString(), "number"));
        items.add(new ComboItem(SocInsuranceErrInfoEnum.COMMON_FIELD_NAME.getLocaleString(), "name"));
        items.add(new ComboItem(SocInsuranceErrInfoEnum.COMMON_FIELD_INSURANCE_AREA.getLocaleString(), "insurarea"));
        combo.setComboItems(items);
    }
}
