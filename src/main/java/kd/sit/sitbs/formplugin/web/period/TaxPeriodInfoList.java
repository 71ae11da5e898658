/*
 * Sets the caption of the period detail list opened as a popup. Before its controls load, it reads
 * a one-shot flag from the parent page's cache and switches the caption to a localized period
 * title when the flag is set. It then removes the flag, so later openings keep the default
 * caption.
 */
package kd.sit.sitbs.formplugin.web.period;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.mvc.cache.PageCache;
import kd.bos.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 期间明细列表（弹窗）插件
 */
public class TaxPeriodInfoList extends HRDataBaseList {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs ex) {
        FormShowParameter source = (FormShowParameter) ex.getSource();
        String parentFormId = source.getParentPageId();
        if (!StringUtils.isEmpty(parentFormId)) {
            PageCache pageCache = new PageCache(parentFormId);
            String changeF7Caption = pageCache.get("changeF7caption");
            if (!StringUtils.isEmpty(changeF7Caption)) {
                // 父页面要求时，F7标题切换成期间
                source.setCaption(ResManager.loadKDString("\u671f\u95f4","TaxPeriodInfoList_0","sit-sitbs-formplugin",new Object[0]));
            }
            pageCache.remove("changeF7caption");
        }

        super.loadCustomControlMetas(ex);
    }
}
