/*
 * Marks chosen columns of a list as fixed, picking them by the list's bill form id from a map
 * built in initialize. beforeCreateListColumns looks up the form id, fixes the matching columns
 * and stores a page-cache marker, so later column rebuilds on the same page leave the columns
 * alone. Lists opened as lookups are skipped entirely.
 */
package kd.sit.sitbs.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 个税基础数据列表固定列表插件
 */
public class SITBSFixedFieldListPlugin extends AbstractListPlugin {

    /**
     * Maps a bill form id to the list field keys to fix; it is filled in initialize, so it is null
     * before that call.
     */
    private Map<String, List<String>> fixFieldListMap;

    /**
     * Page-cache key whose presence means the columns were already fixed on this page; the stored
     * value itself is never read.
     */
    private final static String PARAM_ISFIXED = "param_isfixed";

    @Override
    public void initialize() {
        super.initialize();
        initFixFieldListMap();
    }

    /**
     * 创建列表列之前
     *
     * @param args {@link kd.bos.form.events.BeforeCreateListColumnsArgs}
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //查找场景不处理
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        //获取固定列列表
        List<String> fixedFieldKeyList = getFixedFieldKeyList();
        if (CollectionUtils.isEmpty(fixedFieldKeyList)) {
            return;
        }
        IPageCache pageCache = getView().getPageCache();
        String isFixed = pageCache.get(PARAM_ISFIXED);
        // Any non-empty value stops the work, so fixing runs at most once per page even if the
        // columns are created again.
        if (HRStringUtils.isNotEmpty(isFixed)) {
            return;
        }
        //设置列固定
        List<IListColumn> fixedColumns = args.getListColumns().stream()
                .filter(e -> fixedFieldKeyList.contains(e.getListFieldKey())).collect(Collectors.toList());
        fixedColumns.forEach(e -> e.setFixed(true));
        // Written even when no column matched, so a later rebuild does not try again.
        pageCache.put(PARAM_ISFIXED, Boolean.TRUE.toString());
    }

    /**
     * 获取固定列的标识集合
     */
    private List<String> getFixedFieldKeyList() {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        //获取单据标识
        String formId = listShowParameter.getBillFormId();
        // Null for any form id not put in initFixFieldListMap, which beforeCreateListColumns
        // treats as nothing to fix.
        return fixFieldListMap.get(formId);
    }

    /**
     * 初始化单据固定列的Map
     */
    private void initFixFieldListMap() {
        fixFieldListMap = new HashMap<String, List<String>>(16);
        List<String> taxItemFixFieldList = new ArrayList<String>();
        taxItemFixFieldList.add("number");
        taxItemFixFieldList.add("name");
        fixFieldListMap.put("sitbs_taxitem", taxItemFixFieldList);

        List<String> taxDataGradeFixFieldList = new ArrayList<String>();
        // Keys are compared with IListColumn.getListFieldKey, so reference fields need their
        // dotted list key such as createorg.name.
        taxDataGradeFixFieldList.add("createorg.name");
        taxDataGradeFixFieldList.add("number");
        taxDataGradeFixFieldList.add("name");
        fixFieldListMap.put("sitbs_datagrade", taxDataGradeFixFieldList);
    }
}
