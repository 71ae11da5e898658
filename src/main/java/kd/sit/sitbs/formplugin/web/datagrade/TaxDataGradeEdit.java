/*
 * Edit page for a tax data grade record. The country type field is replaced by a lockable combo
 * control through initialize and onGetControl. Before binding, the country fields are filled from
 * the user's country permission and locked, and the model is marked unchanged. Picking a tax
 * category opens an F7 list filtered by enable, status and the chosen country or country type, and
 * changing the tax category clears the selected data grade parameter. A history view, flagged by a
 * show parameter, disables the configuration button.
 */
package kd.sit.sitbs.formplugin.web.datagrade;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.tree.TreeFilterParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.field.LockableComboEdit;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;

/**
 * 编辑界面
 *
 */
public class TaxDataGradeEdit extends HRDataBaseEdit implements BeforeF7SelectListener
{
    /**
     * 使用可锁定下拉控件的字段
     **/
    private final Set<String> combos = Sets.newHashSet("countrytype");

    /**
     * 初始化方法
     */

    @Override
    public void initialize() {
        // Registers every key in combos so that onGetControl below can supply the control for it.
        getView().addCustomControls(combos.toArray(new String[]{}));
    }

    /**
     * 获取控件时触发，为指定字段提供可锁定下拉控件
     *
     * @param args
     */
    @Override
    public void onGetControl(OnGetControlArgs args)
    {
        super.onGetControl(args);
        String key = args.getKey();
        if (combos.contains(key))
        {
            // The replacement control gets the same key and this view so that it binds to the
            // existing field.
            LockableComboEdit edit = new LockableComboEdit();
            edit.setKey(key);
            edit.setView(getView());
            args.setControl(edit);
        }
    }

    /**
     * 注册的控件及事件
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt)
    {
        super.registerListener(evt);
        BasedataEdit countryBE = this.getControl("country");
        BasedataEdit taxCategoryBE = this.getControl("taxcategories");
        // Both fields report to beforeF7Select, which acts only on taxcategories; country
        // selection passes through unchanged.
        countryBE.addBeforeF7SelectListener(this);
        taxCategoryBE.addBeforeF7SelectListener(this);
    }

    /**
     * 基础资料F7。
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt)
    {
        BasedataEdit source = (BasedataEdit)evt.getSource();
        String fieldKey = source.getKey();
        if ("taxcategories".equals(fieldKey))
        {
            this.showTaxCategoryF7(evt);
        }
    }

    /**
     * 绑定数据前触发
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt)
    {
        super.beforeBindData(evt);
        //设置境内、境外数据
        setCountry();
        // setCountry writes values through the model, so the dirty flag is reset afterwards;
        // without this, a freshly opened record would count as modified.
        this.getModel().setDataChanged(false);
        setParamBtn();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // 纳税项目类别变化，清空已选数据权限值
        if ("taxcategories".equals(name)) {
            // Existing data grade parameter values are dropped and the field is redrawn whenever
            // the tax category changes.
            getModel().getDataEntity().set("datagradeparam",null);
            getView().updateView("datagradeparam");
        }
    }

    /*
     * 权限-国家
     */
    private void setCountry() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取AppId
        String appId = HRPermUtil.getAppIdFromShowParam(formShowParameter);

        // 根据应用、实体编码和权限项获取国家/地区权限范围
        Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem(appId, "sitbs_datagrade", "47150e89000000ac");
        // Worked cases: a permission set without the China id clears both fields and shows an
        // error; a set that contains it, or an empty set, selects country type 1 and China.
        if (!CollectionUtils.isEmpty(countryIds) && !countryIds.contains(SInsuranceConstants.COUNTRY_ID_CHINA)) {
            this.getModel().setValue("countrytype", null);
            this.getModel().setValue("country", null);
            this.getView().showErrorNotification(ResManager.loadKDString("无当前国家/地区业务数据权限，请联系管理员。", "TaxAppItemEdit_0"
                    ,"sit-sitbs-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("countrytype","1");
            this.getModel().setValue("country", SInsuranceConstants.COUNTRY_ID_CHINA);
        }
        // 国家不可修改
        this.getView().setEnable(Boolean.FALSE, new String[]{"countrytype", "country"});
    }

    /*
     * 纳税项目类别
     */
    private void showTaxCategoryF7(BeforeF7SelectEvent evt){
        IFormView view = this.getView();
        IDataModel model = getModel();
        String countryType = model.getDataEntity().getString("countrytype");
        DynamicObject country = model.getDataEntity().getDynamicObject("country");
        // Country type 1 with no country set cancels the F7 and shows an error instead of opening
        // an unfiltered list.
        if (null == country && "1".equals(countryType)) {
            evt.setCancel(true);
            view.showErrorNotification(ResManager.loadKDString("请先选择指定国家/地区。", "CalRuleEdit_6"
                    ,"sit-sitbs-formplugin", new Object[0]));
            return;
        }
        // The filter always requires enable 1 and status C; type 0 adds countrytype 0, and type 1
        // with a country adds that country's id, so type 1 with China yields enable, status and
        // country conditions.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        if("0".equals(countryType)){
            qFilter.and(new QFilter("countrytype", "=", "0"));
        }
        if (null != country && "1".equals(countryType)) {
            Long countryId = country.getLong("id");
            qFilter.and(new QFilter("country", "=", countryId));
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // The same filter goes to both the list and its tree panel so the two views offer the same
        // categories.
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        TreeFilterParameter treeFilterParameter =  listShowParameter.getTreeFilterParameter();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        treeFilterParameter.setQFilters(qFilters);
    }

    private void setParamBtn() {
        if(isHisPage(this.getView())){
            this.getView().setEnable(Boolean.FALSE, new String[]{"configurationbtn"});
        }
    }

    public static boolean isHisPage(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        Object fromPage = params.get("fromPage");
        // Any fromPage value other than fromHisAction, or none at all, means a normal page.
        if (fromPage != null) {
            return "fromHisAction".equals(fromPage);
        } else {
            return false;
        }
    }
}
