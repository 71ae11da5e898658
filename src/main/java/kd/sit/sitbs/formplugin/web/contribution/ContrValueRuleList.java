/*
 * Tree list for contribution base value rules, with base types as tree nodes and the rules listed
 * under them. Initialization sets the search box's empty tip in the current language and hides the
 * two tree-scope checkboxes. Clicking the edit or view button opens the selected type node in a
 * modal form in view status, and the root node is refused. Before operations run, the plugin
 * blocks creating a rule under the root and rebuilds the tree on refresh for one specific entity.
 */
package kd.sit.sitbs.formplugin.web.contribution;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 差额/基数取值规则类型 树列表插件
 */
public class ContrValueRuleList extends AbstractTreeListPlugin {

    private static final String BTN_EDIT = "btnedit";

    private static final String BTN_VIEW = "btnview";

    /**
     * 注册监听事件
     *
     * @param event
     *            事件对象
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Vector vector = this.getView().getControl(BTN_VIEW);
        // The null check lets the plugin run on list layouts that have no view button.
        if(vector != null){
            vector.addClickListener(this);
        }
    }

    /**
     * 初始化
     */
    @Override
    public void initialize(){
        super.initialize();
        LocaleString localeString = ResManager.getLocaleString("请输入基数类型名称", "ContrValueRuleEdit_1" ,"sit-sitbs-formplugin");
        // The empty tip is sent as a map from language name to text, holding only the current
        // request's language.
        String localLangValue = localeString.get(RequestContext.get().getLang().name());
        String langKey = RequestContext.get().getLang().name();
        Map<String, Object> searchapCtrl = new HashMap(16);
        Map<String, String> searchapName = new HashMap(16);
        searchapName.put(langKey, localLangValue);
        searchapCtrl.put("emptytip", searchapName);
        this.getView().updateControlMetadata("searchap", searchapCtrl);
        this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainlower"});
    }

    /**
     * 单击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        ITreeModel treeModel = this.getTreeModel();
        String currentNodeId = (String)treeModel.getCurrentNodeId();
        // Clicks from any other control fall into this empty branch and do nothing.
        if (!ctl.getKey().equals(BTN_EDIT) && !ctl.getKey().equals(BTN_VIEW)) {
        } else if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点", "StandardTreeListPlugin_0", "bos-form-core", new Object[0]));
        } else {
            IPageCache pageCache = this.getPageCache();
            pageCache.put("contrvaluerulepageid", this.getView().getPageId());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("sitbs_contributiontype");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The selected tree node id is used as the primary key of the type record, which opens
            // in view status rather than edit status.
            parameter.setPkId(this.getTreeModel().getCurrentNodeId());
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 操作前事件
     *
     * @param args             事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        String entityName = this.getModel().getDataEntityType().getName();
        switch (operateKey) {
            case "new":
                ITreeModel treeModel = this.getTreeModel();
                String currentNodeId = (String)treeModel.getCurrentNodeId();
                // A new rule must sit under a concrete type, so with the root selected the
                // operation is cancelled and a tip is shown.
                if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个基数类型", "ContrValueRuleEdit_0" ,"sit-sitbs-formplugin"));
                }
                break;
            case "refresh":
                // Refresh rebuilds the tree only when the list's entity is
                // sitbp_templatetreeliststd, passing a throwaway event source; for other entities
                // refresh runs without touching the tree.
                if (StringUtils.equals("sitbp_templatetreeliststd", entityName)) {
                    this.initializeTree(new EventObject(new Object()));
                }
                break;
            default:
        }
    }


}
