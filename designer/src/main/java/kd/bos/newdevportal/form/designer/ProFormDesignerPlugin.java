/*
 * Runs the unified form designer page. It loads a form's designer metadata by id, opens it in the
 * designer control together with list and mobile views built from it, and hosts side tab pages
 * (rules, plugins, operations, permissions, batch edit, base info) inside that control. Almost all
 * state between requests lives in the page cache: the form id, the model type, the focused tab id,
 * a JSON map from tab key to sub page id, the current designer content, modify-time and version
 * stamps, and locale items. Bar clicks, metadata-menu switches and saves first fire events to the
 * focused tab's sub-page plugin, or to every open one, and stop when a plugin cancels. Saving
 * checks the environment and concurrent-edit stamps, merges tab data, writes list designer output
 * back into the form, then persists the result and updates caches and logs.
 */
package kd.bos.newdevportal.form.designer;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ExchangeRateGroupCreateUIElemntListener;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.DesignerBarListener;
import kd.bos.form.control.DesignerCallListener;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.ProFormDesigner;
import kd.bos.form.control.events.DesignerBarAction;
import kd.bos.form.control.events.DesignerBarEvent;
import kd.bos.form.control.events.DesignerCallEvent;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.newdevportal.app.my.PageType;
import kd.bos.newdevportal.designer.AbstractFormDesignerTabPlugin;
import kd.bos.newdevportal.designer.DesignerTabCloseEvent;
import kd.bos.newdevportal.designer.DesignerTabEvent;
import kd.bos.newdevportal.designer.DesignerTabReLoadEvent;
import kd.bos.newdevportal.designer.DesignerTabRefreshEvent;
import kd.bos.newdevportal.designer.IDesignerSubPagePlugin;
import kd.bos.newdevportal.designer.MergeDesignerTabDataEvent;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.AbstractEntityDesignerSubPagePlugin;
import kd.bos.newdevportal.entity.IEntityDesignerMergeModel;
import kd.bos.newdevportal.formula.FormulaValiate;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.newdevportal.util.RuleDesignMetaHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * @Description 表单统一设计器
 *
 */
public class ProFormDesignerPlugin extends AbstractFormDesignerPlugin
        implements TabSelectListener, ShortCutKeyListener,DesignerBarListener, DesignerCallListener
{
    /**
     * Logger used for the merge-version conflict message in checkMetadataVersion and for failures
     * while writing the metadata log in writeLog.
     */
    private static Log log = LogFactory.getLog(ProFormDesignerPlugin.class);


    /**
     * Map key under which openSubDesigner stores the item id and meta type of a sub designer's
     * data; commitSubDesignerData reads the same map back and adds the property name before asking
     * the sub plugin for its return data.
     */
    private static final String DESIGNER_PARAMS = "designerparams";
    private static final String BIZ_APPID = "bizappid";
    private static final String OPEN_FORM_ID = "openformid";
    private static final String GET_USER_THEME = "getUserTheme";
    public static final String NUMBER = "number";
    private static final String PREVIEW = "preview";
    private static final String EXPORT = "export";
    private static final String LIST_PREVIEW = "listpreview";
    private static final String PUBLISH = "publish";

    private static final String SAVE = "save";
    private static final String BTN_PC = "btnpc";


    private static final String BTN_MOBILE = "btnmobile";

    private static final String BTN_PC_LIST = "btnpclist";

    private static final String BTN_MOBILE_LIST = "btnmobilelist";

    private static final String BTN_XML = "btnxml";
    private static final String BTN_USER = "btnuser";

    /**
     * Property names on the form's root item that hold list, mobile and mobile-list layouts;
     * commitSubDesignerData writes a sub designer's result back under one of these names.
     */
    private static final String LIST_META = "ListMeta";
    private static final String MOB_META = "MobMeta";
    private static final String MOB_LIST_META = "MobListMeta";

    /**
     * Key of the designer control. Several methods use this constant directly rather than
     * getDesignerKey, so an override of getDesignerKey does not reach those calls.
     */
    private static final String PROFORM_DESIGNER = "proformdesigner";

    private static final String SUB_FORM_DESIGNER = "subformdesigner";

    private static final String TAB_DESIGNERS = "tabdesigners";

    private static final String DESIGNER = "designer";

    /**
     * Used both as a page cache key and as a key in the loaded designer metadata; afterBindData
     * caches the loaded value and checkMetadataVersion compares it with the database value before
     * a save.
     */
    private static String mergeVersion = "mergeVersion";

    /**
     * Custom parameter name that passes the preview language to every preview form built by
     * createListShowParam, createMobShowParam and createFormShowParam.
     */
    private static String showFormLangParam = "formConfigShowLang";

    /**
     * Static and shared by all instances; getDesignerKey returns it, and the client-method calls
     * that target the designer read it directly.
     */
    private static String designerKey = PROFORM_DESIGNER;

    /**
     * Page cache key for the form number read by id in afterBindData.
     */
    private static String CACHEKEY_OLDFORMNUM = "cache_oldformnum";
    private static final String META_TYPE_FORM_META = "formmeta";
    private static final String META_TYPE_ENTITY_META = "entitymeta";

    private static final String CALL_ACTION_PARSE_RISE_EVENT_TYPES = "parseRiseEventTypes";
    private static final String CALL_ACTION_SET_RISE_EVENT_TYPES = "setRiseEventTypes";
    private static final String CALL_ACTION_PARSE_RISE_EVENT_VALUES = "parseRiseEventValues";
    private static final String CALL_ACTION_SET_RISE_EVENT_VALUES = "setRiseEventValues";
    /**
     * Starting value for the raise-event calculation in doCall: the value of each event type that
     * is unsupported or unchecked is subtracted from it.
     */
    private static final int ALL_RAISE_EVENT_TYPE = 255;

    private static final String CALL_ACTION_SHOW_FUNCTION_SETTING = "showFunctionSetting";

    private static final String CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING = "showCustomRuleServiceSetting";

    private static final String SET_CUSTOM_RULE_ACTION = "setCustomRuleAction";

    private static final String VALIDATE_FORMULA = "validateFormula";

    /**
     * 缓存所有的元数据
     */
    public static final String CACHE_KEY_ALLMETADATA = "cache_all_metadata";

    // json转base64白名单
    private static String[] whiteArray = {"Description", "PreDescription", "PreCondition","Expression"};


    /**
     * Help-link prefixes keyed by model type, plus the extra key "layout" used for bill and base
     * forms; initDesignerBar appends the URL-encoded channel level to the chosen prefix.
     */
    private static Map<String, String> helpLinkMap = new HashMap<>(16);
    static{
        helpLinkMap.put("DynamicFormModel","https://help.example/knowledge/designer?channel_level=");
        helpLinkMap.put("CardModel","https://help.example/knowledge/card?channel_level=");
        helpLinkMap.put("WidgetFormModel","https://help.example/knowledge/card?channel_level=");
        helpLinkMap.put("layout","https://help.example/knowledge/layout?channel_level=");
    }

    /**
     * Model types handled as plain pages. For any other model type, saveData replaces the entity
     * metadata and its locale data with the copy stored in the database before saving.
     */
    private static List<String> pageTypes = Arrays.asList("UserGuideFormModel", "CardModel", "DynamicFormModel","WidgetFormModel","MobileFormModel");

    /**
     * Menu tree built once per plugin instance by getAllMenuNode and reused on every later call.
     */
    private TreeNode allMenuNode;

    /**
     * 获取设计器控件key
     * @return
     */
    protected String getDesignerKey() {
        // Returns the shared static key; afterBindData, clientCallBack, registerListener and the
        // client-method calls all locate the designer control through it.
        return designerKey;
    }

    @Override
    public void initialize() {
        // Copies the id and number show-parameters into the page cache, because later requests
        // read them only from the cache, and closedCallBack overwrites the cached id when another
        // layout is chosen.
        super.initialize();
        // 如果存在id参数，则取出并缓存
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String id = (String) showParameter.getCustomParam("id");
        if (id != null) {
            this.getPageCache().put("id", id);
        }
        String number = (String) showParameter.getCustomParam("number");
        if (number != null) {
            this.getPageCache().put("number", number);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        ProFormDesigner designer = getView().getControl(this.getDesignerKey());
        designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(this.getView()));
        // 监听界面折叠条，对于在需要时重新刷新，进行特定的处理
        designer.addBarListener(this);
        designer.addCallListener(this); // 监听卡片区的回掉事件的监听，目前主要使用它进行函数配置编辑器的唤起。
        // While the list menu is active, list element creation and property-button clicks are
        // routed to a list designer plugin bound to this view, and the base class listeners are
        // not registered.
        if(this.getPageCache() != null && "listmeta".equals(this.getPageCache().get("metaMenuId"))){
            designer.addCreateUIElemntListener(new ListCreateUIElemntListener(this.getView()));
            // 监听界面属性编辑按钮
            AbstractFormDesignerPlugin listPlugin = this.getListDesignerPlugin();
            listPlugin.setView(this.getView());
            designer.addPropertyButtonClickListener(listPlugin);
        }else{
            super.registerListener(e);
        }

        // Buttons whose clicks reach click(EventObject); only save and preview are handled there.
        this.addClickListeners(SAVE, PREVIEW,EXPORT,PUBLISH,BTN_PC,BTN_MOBILE,BTN_PC_LIST,BTN_MOBILE_LIST,BTN_XML,BTN_USER);
        designer.addShortCutKeyListener(this);
        designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());
    }

    private AbstractFormDesignerPlugin getListDesignerPlugin(){
        return new BillListCDWDesignerPlugin();
    }

    @Override
    public void afterCreateNewData(EventObject evt) {

        // In a production environment the save button is hidden; saveData also refuses to save
        // there, which covers Ctrl-key and bar-triggered saves.
        if(EnvTypeHelper.isProductEnv()){
            getView().setVisible(false, SAVE);
        }

        if(EnvTypeHelper.isDeploying()){
            String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", "bos-designer-plugin");
            getView().showMessage(msg);
        }

        // Clears the focused tab so that the next bar click is never taken as "same tab" and
        // ignored.
        this.setFocusDesignerTabId("");
        Set<String> openedBarItems =  this.getDesignerTabPage().keySet();
        // The keys are copied into an array first because closeTabView and removeDesignerTabPage
        // remove entries from the same map; removing while iterating the live key set would throw
        // a ConcurrentModificationException.
        String[] tabIds = openedBarItems.toArray(new String[openedBarItems.size()]);
        for (String tabId : tabIds) {
            // Base-info tabs (keys starting "baseinfo_") stay open; afterBindData reloads them
            // through reloadBaseInfoSlide.
            if(!isBaseInfoTab(tabId)){
                closeTabView(tabId);
                this.removeDesignerTabPage(tabId);
            }
        }

    }

    /**
     * Base-info tab keys carry the metadata menu id as a suffix, e.g. "baseinfo_formmeta" or
     * "baseinfo_listmeta", so a prefix test matches the tab of every menu.
     */
    private boolean isBaseInfoTab(String tabId){
        return StringUtils.startsWith(tabId, "baseinfo_");
    }

    /**
     * Builds view data for the list or mobile sub designer from the full designer content, which
     * must contain "formmeta" with its root item at Items[0], plus "entitymeta". The result is
     * tagged with the root item id, the meta type and the sub designer name, so that
     * commitSubDesignerData can later write the edited value back onto that root item under the
     * same property name.
     */
    public Map<String, Object> openSubDesigner(Map<String, Object> content, String subDesignerName){

        Map<String, Object> formMeta = (Map<String, Object>) content.get(META_TYPE_FORM_META);
        Map<String, Object> entityMeta = (Map<String, Object>) content.get( META_TYPE_ENTITY_META);

        List<Map<String, Object>> items =  (List<Map<String, Object>>)formMeta.get("Items");
        Map<String, Object> formAp = items.get(0);

        String itemId = (String) formAp.get("Id");
        Map<String, Object> param = new HashMap<>(2);
        param.put("value", formAp.get(subDesignerName));

        param.put("language", content.get("language"));

        Object modelType = formMeta.get("ModelType");
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType.toString());
        FormMetadata meta = (FormMetadata) template.deserializeFromMap(formMeta, null);

        FormMetadata listMeta = null;
        if (meta.getRootAp() instanceof BillFormAp){
            listMeta = ((BillFormAp)meta.getRootAp()).getListMeta();
            // Follows nested list layouts until the root is no longer a bill form, so the
            // innermost list layout is used. Example: form → list A (bill root) → list B (plain
            // root) gives list B; when no list layout exists, listMeta stays null.
            while(listMeta !=null && (listMeta.getRootAp() instanceof BillFormAp)){
                listMeta = ((BillFormAp)listMeta.getRootAp()).getListMeta();
            }
        }

        // The mobile designer needs both form items and entity items as its context, in that
        // order; the list designers receive only the entity items.
        if (MOB_META.equals(subDesignerName)){
            List<Object> context = new ArrayList<>(2);
            items =  (List<Map<String, Object>>)formMeta.get("Items");
            context.add(items);
            context.add(entityMeta.get("Items"));
            param.put("context", context);
        }else{
            param.put("context", entityMeta.get("Items"));
        }


        Map<String, Object> tMap;
        // 手机
        if(MOB_META.equals(subDesignerName)){
            MobBillDesignerPlugin plugin = new MobBillDesignerPlugin();
            plugin.setView(this.getView());
            tMap = plugin.loadData(null, param.get("context"), subDesignerName,
                    param.get("value"), (String)param.get("language"));

        } else{
            BillListCDWDesignerPlugin plugin = new BillListCDWDesignerPlugin();
            plugin.setView(this.getView());
            // The list designer is given the serialized innermost list layout when one was found,
            // and otherwise the raw value of the requested root-item property.
            tMap = plugin.loadData(null, param.get("context"), subDesignerName,
                    listMeta == null ? param.get("value") : template.serializeToMap(listMeta),
                    (String)param.get("language"));
        }

        Map<String, Object> params = new HashMap<>(3);
        params.put("itemId",itemId);
        params.put("metaType", "formmeta");
        tMap.put(DESIGNER_PARAMS, params);
        tMap.put(DESIGNER, subDesignerName);

        return tMap;
    }

    /**
     * Sends the designer bar its switch options, menu options and help link. Example:
     * "BillFormModel" gives form and list options and the "layout" help key; "MobileBillFormModel"
     * starts with "Mob" and gives mobile form and mobile list. An "isPC" entry in doc overrides
     * the prefix test.
     */
    private void initDesignerBar(String modelType, Map<String, Object> doc, List<Object> menuOps){
        Map<String, Object> properties = new HashMap<>(3);
        List<Map<String, String>> selectOptions = new ArrayList<>(2);
        String helpLinkKey = modelType;
        boolean isPC = !modelType.startsWith("Mob");

        if (doc.containsKey("isPC")) {
            isPC = (boolean) doc.get("isPC");
        }

        if (isPC) {
            Map<String, String> map = new HashMap<>(2);
            map.put("id", BTN_PC);
            map.put("value", "表单");
            selectOptions.add(map);

            if (StringUtils.equalsIgnoreCase("BillFormModel",modelType) || StringUtils.equalsIgnoreCase("BaseFormModel",modelType)) {
                Map<String, String> map1 = new HashMap<>(2);
                map1.put("id", BTN_PC_LIST);
                map1.put("value", "列表");
                selectOptions.add(map1);
                helpLinkKey = "layout";
            }


        } else {
            Map<String, String> map = new HashMap<>(2);
            map.put("id", BTN_MOBILE);
            map.put("value", "移动表单");
            selectOptions.add(map);

            Map<String, String> map1 = new HashMap<>(2);
            map1.put("id", BTN_MOBILE_LIST);
            map1.put("value", "移动列表");
            selectOptions.add(map1);
        }

        properties.put("selectOptions", selectOptions);
        // The selected value is btnpc for every model type, including mobile ones.
        properties.put("selectValue", BTN_PC);
        properties.put("menuOptions", menuOps);
        properties.put("guideProcessValue", 10);

        // The channel level is URL-encoded once here; license mode type 1 swaps in a different
        // channel string, and the encoded text is appended to the help link at the end.
        String channelLevel = URLEncoder.encode("示例云平台|社区版|开发服务云|开发平台（New）|设计器");

        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        int productType = licenseService.getModeType();
        if(productType == 1){ // 旗舰版
            channelLevel = URLEncoder.encode("示例云平台|旗舰版|开发服务云|开发平台（New）|设计器");
        }

        // Default help link used when the help key has no entry in helpLinkMap.
        String helpLink = "https://help.example/knowledge/designer?channel_level=";
        if(helpLinkMap.get(helpLinkKey) != null){
            helpLink = helpLinkMap.get(helpLinkKey);
        }
        properties.put("helpLink", helpLink + channelLevel);

        ProFormDesigner designer = getView().getControl(PROFORM_DESIGNER);
        designer.setProFormDesignerBar(properties);

    }

    /**
     * Builds the menu tree once. The root's children, in order, are mainpage, operation,
     * pluginmanage (with child plugins), permcontrol, batchedit and rulesetting_new (with child
     * businessrules_new). The root itself is never shown: buildMenuOptions starts from its
     * children.
     */
    private TreeNode getAllMenuNode(){
        if(allMenuNode != null){
            return allMenuNode;
        }
        TreeNode root = new TreeNode("", "root", "root"); // root节点不需要收集到界面上
        TreeNode mainPageNode = new TreeNode("", "mainpage", "页面设计");
        TreeNode clientRuleNode = new TreeNode("", "rulesetting_new", "页面规则");
        TreeNode bizRuleNode = new TreeNode("", "businessrules_new", "业务规则");

        clientRuleNode.addChild(bizRuleNode);

        TreeNode bizOpNode = new TreeNode("", "operation", "业务操作");
        TreeNode pluginNode = new TreeNode("", "pluginmanage", "插件管理");

        TreeNode opPluginNode = new TreeNode("", "plugins", "操作插件");

        pluginNode.addChild(opPluginNode);


        TreeNode permNode = new TreeNode("", "permcontrol", "权限控制");

        TreeNode batchEditNode = new TreeNode("", "batchedit", "批量编辑");

        TreeNode baseInfoNode = new TreeNode("", "baseinfo", "基本信息");

        root.addChild(mainPageNode);
        root.addChild(bizOpNode);
        root.addChild(pluginNode);
        root.addChild(permNode);
        root.addChild(batchEditNode);
        root.addChild(clientRuleNode);

        allMenuNode =  root;
        return allMenuNode;
    }

    /**
     * Looks up the application id of a form row by id and returns an empty string when no row
     * matches.
     */
    private String getAppIdByFormId(String id){
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fbizappid from t_meta_formdesign where ");
        builder.appendIn("fid", new String[]{id});
        return DB.query(DBRoute.meta, builder, rs -> {
            String appId = "";
            if (rs.next()) {
                appId = rs.getString(1);
            }
            return appId;
        });
    }

    @Override
    protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
        super.beforeShowPropertyEdit(e, showParameter);
        // The base data number editor is opened with the access right already set.
        if ("BasdataNumber".equals(e.getPropertName())) {
            showParameter.setHasRight(true);
        }
        // 编辑实体时实体id
        showParameter.setCustomParam("fromProFormDesigner", "true");
        // Property editors receive the entity id and the cached entity version so they can tell
        // whether the entity has changed since the designer loaded it.
        showParameter.setCustomParam("designerEntityId", this.getView().getPageCache().get("entityId"));
        showParameter.setCustomParam("lastEntityVersion", getCachedEntityVersion());
        if(this.getPageCache() == null || this.getPageCache().get("metaMenuId") == null){
            return;
        }
        String metaMenuId = this.getPageCache().get("metaMenuId");
        BillListCDWDesignerPlugin listPlugin = null;
        // Only the list menu adds list-specific editor setup; every other menu id keeps the base
        // behaviour.
        switch (metaMenuId){
            case "listmeta":
                listPlugin = new BillListCDWDesignerPlugin();
                listPlugin.setView(this.getView());
                listPlugin.beforeShowPropertyEdit(e,showParameter);
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        FormDesigner designer = getView().getControl(this.getDesignerKey());

        String id = this.getPageCache().get("id");
        String openFormId = "";
        String modelType = "";
        Map<String, Object> designerMetadata = null;
        // Before reloading, the sub view of the focused tab is closed on the server and the close
        // is sent to the client, and the tab is removed from the tab-page map, so the reload
        // starts on the main page.
        String focusBar = this.getFocusDesignerTabId();
        if(StringUtils.isNotBlank(focusBar)){
            String pageId = this.getDesignerTabPage().get(focusBar);
            if(StringUtils.isNotBlank(pageId)){
                IFormView subView = this.getView().getViewNoPlugin(pageId);

                if(subView != null){
                    subView.close();
                    this.getView().sendFormAction(subView);
                }
                this.getDesignerTabPage().remove(pageId);
            }
            this.removeDesignerTabPage(focusBar);
        }
        // A form id is required; when none is cached the method throws instead of showing an empty
        // designer.
        if (id != null) {
            String oldFormNum = MetadataDao.getNumberById(id);
            this.getPageCache().put(CACHEKEY_OLDFORMNUM, oldFormNum);
            designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());

            openFormId = (String) ((Map) designerMetadata.get("formmeta")).get("Key");

            Object formIsv = ((Map) designerMetadata.get("formmeta")).get("Isv");
            // The form's ISV is cached for resourceCheck; a blank ISV is stored as an empty
            // string.
            this.getPageCache().put("FORM_ISV",StringUtils.isBlank(formIsv)?"": formIsv.toString());
            // The load-time modify stamp is kept so checkMetaModifier can detect saves by other
            // users between this load and the next save.
            this.recordModifyDate(openFormId, designerMetadata);
            this.getPageCache().put(mergeVersion, (String) designerMetadata.get(mergeVersion));
            modelType = (String) designerMetadata.get("modelType");
            this.getPageCache().put("modelType", modelType);

            designerMetadata.put("subSystem", 1);
            designerMetadata.put("isv", ISVService.getISVInfo().getId());
            // The application id comes from the show parameter and falls back to the form row in
            // the database when blank.
            String bizappId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APPID);
            if(StringUtils.isBlank(bizappId)){
                 bizappId = getAppIdByFormId(id);
            }
            this.getView().setVisible(false, PUBLISH);
            designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
            designerMetadata.put(BIZ_APPID, bizappId);
            this.getPageCache().put("bizappid", bizappId);
            // Tab list passed to the client's open call; each entry has an id, name, PC flag, data
            // and caption, with the form first, then list, mobile form and mobile list where they
            // apply.
            List<Object> prodesignerData = new ArrayList<Object>();
            Map<String, Object> formData = new HashMap<>();
            formData.put("id", META_TYPE_FORM_META);
            Object formName = designerMetadata.get("caption");
            formData.put("name",  String.valueOf(formName));
            formData.put("isPC", true);
            formData.put("data", designerMetadata);
            formData.put("type", "表单");
            prodesignerData.add(formData);
            Map<String, Object> allMetaViewData = new HashMap<>(3);
            allMetaViewData.put(META_TYPE_FORM_META, designerMetadata);

            // Only bill and base forms get a list view, and only they are checked for a mobile
            // layout.
            if (StringUtils.equalsIgnoreCase("BillFormModel",modelType)
                    || StringUtils.equalsIgnoreCase("BaseFormModel",modelType)) {
                Map<String, Object> listViewMeta = openSubDesigner(designerMetadata, "ListMeta");
                Map<String, Object> listData = new HashMap<>();
                listData.put("id", "listmeta");
                listData.put("name",  String.valueOf(formName));
                listData.put("isPC", true);
                listData.put("data", listViewMeta);
                listData.put("type", "列表");
                prodesignerData.add(listData);

                String layoutId = (String) ((Map) designerMetadata.get("formmeta")).get("Id");
                FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(layoutId, MetaCategory.Form);
                FormMetadata mobForm = ((BillFormAp) metadata.getRootAp()).getMobMeta();
                if(mobForm != null){

                    // 移动表单
                    Map<String, Object> designerMobMetadata = SerializationUtils.fromJsonString(
                            SerializationUtils.toJsonString(designerMetadata), Map.class);
                    Map<String, Object> mobViewMeta = openSubDesigner(designerMobMetadata, "MobMeta");
                    Map<String, Object> mobData = new HashMap<>(5);
                    mobData.put("id", "mobmeta");
                    mobData.put("name",  String.valueOf(formName));
                    mobData.put("isPC", false);
                    mobData.put("data", mobViewMeta);
                    mobData.put("type", "移动表单");
                    prodesignerData.add(mobData);

                    // 移动列表
                    Map<String, Object> mobListViewMeta = openSubDesigner(designerMobMetadata, "MobListMeta");
                    Map<String, Object> mobListData = new HashMap<>(5);
                    mobListData.put("id", "moblistmeta");
                    mobListData.put("name",  String.valueOf(formName));
                    mobListData.put("isPC", false);
                    mobListData.put("data", mobListViewMeta);
                    mobListData.put("type", "移动列表");
                    prodesignerData.add(mobListData);


                    allMetaViewData.put("mobmeta", mobViewMeta.get(META_TYPE_FORM_META));
                    allMetaViewData.put("moblistmeta", mobListViewMeta.get(META_TYPE_FORM_META));

                }

                allMetaViewData.put("listmeta", listViewMeta.get(META_TYPE_FORM_META));
            }

            // The content is cached before the client opens it, so later cached reads (function
            // settings, formula checks) have data even before any bar click.
            cacheProDesignerContent(allMetaViewData);
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(this.getDesignerKey(), "open", new Object[]{modelType, true, prodesignerData});

            if (StringUtils.isNotBlank(id)) {
                this.getPageCache().put("openformid", openFormId);
            }

            if (designerMetadata != null) {
                // Locale items are taken out of the metadata here, so the "oldmetadata" and
                // "originMetadata" snapshots below exclude them; saveData puts the cached locale
                // items back before saving.
                this.getPageCache().put("localeItems", SerializationUtils.toJsonString(designerMetadata.remove("localeItems")));
            }
            // 实体ID记录在缓存中
            String entityId = ((Map) designerMetadata.get("formmeta")).get("EntityId").toString();
            String entityModelType = modelType;

            if(designerMetadata.get("entitymeta") != null){
                entityModelType = ((Map) designerMetadata.get("entitymeta")).getOrDefault("modelType", modelType).toString();
            }

            this.getPageCache().put("entityModelType",entityModelType);
            this.getPageCache().put("entityId", entityId);
            // The entity version is stored under a key that depends on the metadata menu, which is
            // still blank at first load, so it resolves to the formmeta key.
            this.getPageCache().put(getEntityVersionCacheKey(), String.valueOf(getLatestEntityVersion()));
            // layout_entityId is set only once, so it keeps the entity of the first layout opened
            // even after closedCallBack switches to another layout.
            if(StringUtils.isBlank(this.getPageCache().get("layout_entityId"))){
                this.getPageCache().put("layout_entityId", entityId);
            }

            this.initDesignerBar(modelType, designerMetadata, this.buildMenuOptions(modelType, "formmeta"));

            this.getView().setVisible(false, "back");
            this.getPageCache().remove(DESIGNER);

            if("QueryListModel".equals(modelType)){
                designer.resetSideBar(new String[]{"entitytree","outline"});
            }
            this.getView().getPageCache().put("metaMenuId","formmeta");
            // 老的元数据
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(designerMetadata));

            // 元数据缓存一份
            this.getPageCache().put("originMetadata", SerializationUtils.toJsonString(designerMetadata));
            if( null != designerMetadata && !designerMetadata.isEmpty()){
                this.resourceCheck(designerMetadata);
            }

            // 设置控件预览语言
            switchPreviewLang(RequestContext.get().getLang().toString());

            // Every model type except dynamic forms gets a layout suffix on the caption.
            if(!"DynamicFormModel".equalsIgnoreCase((String) designerMetadata.get("modelType"))){
                this.getView().executeClientCommand("setCaption", new Object[]{(String) designerMetadata.get("caption") + "(布局)"});
            }else{
                this.getView().executeClientCommand("setCaption", new Object[]{(String) designerMetadata.get("caption")});
            }

            this.setBaseInfoSlide(modelType, "formmeta");

            this.sendBase64Order();

            // Base-info tabs left open by afterCreateNewData are reloaded last, after the new
            // metadata has been cached.
            reloadBaseInfoSlide();
            return;
        }
        // Reached only when no form id was cached.
        throw new KDBizException("formId is empty");
    }

    /**
     * Reloads the data of every open base-info tab and pushes the result to the client; entries
     * without a page id or a live view are skipped.
     */
    private void reloadBaseInfoSlide(){
        for(Map.Entry<String, String> it : this.getDesignerTabPage().entrySet()){
            if(isBaseInfoTab(it.getKey()) && StringUtils.isNotBlank(it.getValue())){
                IFormView subView = this.getView().getView(it.getValue());
                if(subView == null){
                    continue;
                }
                IFormController formController = subView.getService(IFormController.class);
                formController.loadData();
                this.getView().sendFormAction(subView);
            }
        }
    }

    private void sendBase64Order() {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Tells the client designer to base64-encode the values of the whitelisted property names.
        clientViewProxy.invokeControlMethod(PROFORM_DESIGNER, "transformModel",new Object[]{"base64",whiteArray});
    }


    private void recordModifyDate(String formId, Map<String, Object> designerMetadata) {
        Date date = (Date) designerMetadata.get("modifyDate");
        // A missing modify date is recorded as 0.
        long modifyDate = date == null ? 0 : date.getTime();
        this.getPageCache().put("modifyDate", String.valueOf(modifyDate));
    }

    /**
     * Flattens each top-level menu node with its visible descendants. One visible entry is added
     * as a single option and several are added as a nested group. Example for BillFormModel:
     * mainpage, pluginmanage (plugins hidden), batchedit and rulesetting_new become single
     * options, and operation and permcontrol drop out. For DynamicFormModel, pluginmanage and
     * plugins form a group, as do the two rule entries.
     */
    private List<Object> buildMenuOptions(String modelType, String menuId){
        List<Object> data = new ArrayList<>(10);
        boolean isDynamicModel = StringUtils.equals("DynamicFormModel",modelType)||StringUtils.equals("WidgetFormModel",modelType);
        boolean isListMenu = "listmeta".equals(menuId);
        for(TreeNode node : this.getAllMenuNode().getChildren()){
            List<Map<String, String>> childData = buildMenuOptionData(node, isDynamicModel, isListMenu);
            if(childData != null && !childData.isEmpty()){

                if(childData.size() == 1){
                    data.add(childData.get(0));
                }else{
                    data.add(childData);
                }
            }
        }
        return data;
    }


    /**
     * For non-dynamic models, business rules, business control, permission control, plugins and
     * operation are hidden; on the list menu, batch edit is hidden for every model type.
     */
    private boolean isHidden(TreeNode menuNode, boolean isDynamicModel, boolean isListMenu){
        if(!isDynamicModel && (StringUtils.equals(menuNode.getId(), "businessrules_new")
                || StringUtils.equals(menuNode.getId(),"businessrules")
                || StringUtils.equals(menuNode.getId(),"businesscontrol")
                || StringUtils.equals(menuNode.getId(), "permcontrol")
                || StringUtils.equals(menuNode.getId(), "plugins")
                || StringUtils.equals(menuNode.getId(), "operation")) ||
                   (isListMenu && StringUtils.equals(menuNode.getId(), "batchedit"))){
            return true;
        }
        return false;
    }


    /**
     * Walks the tree depth-first, parent before children. A hidden parent still lets its visible
     * children through, and a null node yields null, which buildMenuOptions treats as nothing to
     * add.
     */
    private List<Map<String, String>> buildMenuOptionData(TreeNode node, boolean isDynamicModel, boolean isListMenu){
        if(node == null){
            return null;
        }

        List<Map<String, String>> datas = new ArrayList<>(10);
        if(!isHidden(node, isDynamicModel, isListMenu)){
            Map<String, String> map = new HashMap<>();
            map.put("id", node.getId());
            map.put("value",node.getText());
            datas.add(map);
        }

        if(node.getChildren() == null || node.getChildren().isEmpty()){
            return datas;
        }
        for(TreeNode child : node.getChildren()){
            List<Map<String, String>> childData =  buildMenuOptionData(child,isDynamicModel, isListMenu);
            datas.addAll(childData);
        }

        return datas;
    }


    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        switch (btn.getKey()){
            case SAVE:
                saveData();
                break;
            case PREVIEW:
                doPreview();
                break;
        }
    }


    /**
     * Opens the page-layout manager as a fixed-size modal; its close callback "OpenLayouList" is
     * handled in closedCallBack, which switches the designer to the chosen layout.
     */
    private void openLayoutManagerPage(){
        String entityId = this.getPageCache().get("entityId");
        String layoutEntityId = this.getPageCache().get("layout_entityId");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_devpn_pagelayout");
        fsp.setCustomParam("entityId", entityId);
        fsp.setCustomParam("layout_entityId", layoutEntityId);
        fsp.setCustomParam("formId", this.getPageCache().get("id"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(false);
        fsp.setShowClose(false);
        StyleCss css1 = new StyleCss();
        css1.setWidth("1000");
        css1.setHeight("800");
        fsp.getOpenStyle().setInlineStyleCss(css1);

        CloseCallBack callBack = new CloseCallBack(this, "OpenLayouList");
        fsp.setCloseCallBack(callBack);
        fsp.setCustomParam("fromProDesigner", "true");
        fsp.setCustomParam(BIZ_APPID, this.getPageCache().get(BIZ_APPID));
        this.getView().showForm(fsp);
    }

    public void designerBarClick(DesignerBarEvent e){


        if(DesignerBarAction.OpenLayoutList == e.getActionId()){
            this.openLayoutManagerPage();
        } else if(DesignerBarAction.Click == e.getActionId()) {
            // The bar key is lowercased so the cases below match whatever case the client sends;
            // the metadata menu comes from the event parameters and falls back to the cached one.
            String barItemKey = e.getBarItemKey().toLowerCase(Locale.ENGLISH);
            String metaTypeId = (String) e.getParam().getOrDefault("metaMenuId", this.getPageCache().get("metaMenuId"));
            switch (barItemKey){
                case SAVE:
                    this.saveData();
                    break;

                case "preview":
                    this.doPreview();
                    break;

                // 切换界面属性卡片区
                case "batchedit":
                case "pluginmanage":

                case "mainpage":

                case "rulesetting":
                case "businessrules":
                case "plugins":
                case "businesscontrol":
                    // 即将切换到卡片区，刷新一下。
                case "permcontrol":
                case "operation":
                    // Every case from batchedit to operation falls through to here: the current
                    // designer content is cached first, so the tab page opened next reads
                    // up-to-date metadata.
                    FormDesigner designer = getView().getControl(PROFORM_DESIGNER);
                    Map<String, Object> proContent = designer.getContent();
                    if(proContent != null){
                        cacheProDesignerContent(proContent);
                    }
                    showSubBarTabPage(barItemKey, metaTypeId);
                    break;
                case "baseinfo":
                    // Base info opens as a client slide panel rather than as a tab; its show
                    // parameters are cached under "<formId>_subFormShowParameter" (empty when none
                    // were built) for the slide form to read.
                    Map<String, String> slideBill = new HashMap<>(1);
                    slideBill.put("formId", getBaseInfoFormId(null));
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    // 通知客户端打开侧滑的基本信息界面
                    proxy.addAction("showSlideBill", slideBill);

                    FormShowParameter subfsp = createSubDesignerTabShowParam(barItemKey, metaTypeId);
                    getPageCache().put(String.format("%s_%s", slideBill.get("formId"), "subFormShowParameter"), subfsp == null? "":SerializationUtils.toJsonString(subfsp.getCustomParams()));
                    break;

                case "rulesetting_new":
                    // Rule tabs are opened only if the focused tab's plugin does not cancel the
                    // switch; the integer passed depends only on whether the list menu is active
                    // (8 or 2 on the list menu, 1 otherwise).
                    if(checkSwitchTabPage(barItemKey,metaTypeId)) {
                        sendRuleDesignMeta("rulesetting_new", "formmeta",
                                "listmeta".equals(this.getPageCache().get("metaMenuId")) ? 8 : 1);
                    }
                    break;

                case "businessrules_new":
                    if(checkSwitchTabPage(barItemKey,metaTypeId)) {
                        sendRuleDesignMeta("businessrules_new", "entitymeta",
                                "listmeta".equals(this.getPageCache().get("metaMenuId")) ? 2 : 1);
                    }
                    break;

                case "gotoentity":
                    this.gotoEntityDesigner();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Opens the entity designer for the entity behind this form. Among all design rows sharing
     * that master id, it takes the row with the longest comma-separated inherit path. Example:
     * paths "a" and "a,b" pick the id of "a,b"; on equal lengths the first row met wins because
     * the comparison is strict; with no rows the cached entity id is used.
     */
    private void gotoEntityDesigner() {
        String entityId = this.getPageCache().get("entityId");
        String sql = "select finheritpath, fid from t_meta_formdesign where fmasterid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, entityId);
        Map<String, String[]> map = new HashMap<>(16);
        Map<String, String[]> inheritPaths = DB.query(DBRoute.meta, sql, params, rs -> {
            String[] inheritIdArray = null;
            try {
                while(rs.next()){
                    String inheritPathStr = rs.getString(1);
                    inheritIdArray = inheritPathStr.split(",");
                    map.put(rs.getString(2), inheritIdArray);
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
            }
            return  map;
        });

        if(inheritPaths != null && !inheritPaths.isEmpty()){
            String id = null;
            int count = 0;
            for(Map.Entry<String,String[]> m : inheritPaths.entrySet()){

                if(m.getValue().length > count){
                    count = m.getValue().length;
                    id = m.getKey();
                }
            }
            entityId = id;
        }

        GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(),this.getView(), entityId);
    }


    /**
     * Runs before a bar click is handled and reports through "doNextStep" whether the click may
     * proceed. It defaults to "true" and is set to "false" only when the focused tab's plugin
     * cancels the switch. Pending property actions returned by that plugin are replayed as a
     * "propertyEdit" closed callback.
     */
    public void beforeDesignerBarClick(DesignerBarEvent e){

        e.getParam().put("doNextStep", "true");
        String barItemkey = e.getBarItemKey().toLowerCase();
        String focusBarItem = getFocusDesignerTabId();

        if(StringUtils.equalsIgnoreCase(focusBarItem,barItemkey)){
            return;
        }

        String page = this.getDesignerTabPage().get(focusBarItem);
        if(StringUtils.isBlank(page)){
            return;
        }

        IDesignerSubPagePlugin focusTabPlugin = this.getFocusDesignerTabPlugin();
        if(focusTabPlugin == null){
            return;
        }

        DesignerTabEvent event = new SwitchDesignerTabEvent(this, this.getView());
        focusTabPlugin.fireEvent(event);

        if(event.isCancel()){
            getView().showErrorNotification(event.getCancelMsg());
            e.getParam().put("doNextStep", "false");
            return;
        }

        // 通知插件更新设置以外的数据
        if(!event.getSetPropActionDatas().isEmpty()){
            ClosedCallBackEvent cb = new ClosedCallBackEvent(this.getView(),"propertyEdit", event.getSetPropActionDatas());
            this.closedCallBack(cb);
            return;
        }
    }


    /**
     * Finds the plugin driving a tab: the first IDesignerSubPagePlugin among the tab view's
     * plugins. It returns null when the tab has no page id, the view is gone or the view has no
     * data model.
     */
    private IDesignerSubPagePlugin getDesignerTabPlugin(String tabId){
        String pageId = this.getDesignerTabPage().get(tabId);

        if(StringUtils.isBlank(pageId)){
            // 不需要处理
            return null;
        }

        FormView subView = (FormView) this.getView().getView(pageId);

        if(subView == null){
            // 不需要处理
            return null;
        }

        IDataModel model =  subView.getService(IDataModel.class);
        if(model == null){
            // 不需要处理
            return null;
        }
        // 最外层tab界面
        FormViewPluginProxy pluginProxy = subView.getService(FormViewPluginProxy.class);
        for(IFormPlugin plugin : pluginProxy.getPlugIns()){
            if(plugin instanceof  IDesignerSubPagePlugin){
                return (IDesignerSubPagePlugin)plugin;
            }
        }
        return null;
    }

    private IDesignerSubPagePlugin getFocusDesignerTabPlugin(){
        String tabId = this.getFocusDesignerTabId();
        return this.getDesignerTabPlugin(tabId);

    }

    /**
     * Tells the client which tab page to show and records that tab as focused; both must happen
     * together, or the server's idea of the focused tab drifts from the screen.
     */
    private void sendSwitchDesignerTab(String menuId, String pageId){
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> tabChangeData = new HashMap<>(2);
        tabChangeData.put("pageId", pageId);
        tabChangeData.put("menuId", menuId);
        proxy.invokeControlMethod(this.designerKey, "setProformdesignerVisibleId", new Object[]{tabChangeData});
        this.setFocusDesignerTabId(menuId);
    }

    /**
     * Switches to a tab that is shown inside the designer. Clicking the focused tab does nothing,
     * and the focused tab's plugin may veto the switch. An already open page is shown again and
     * sent a refresh event; otherwise a page is created, registered in the tab-page map and
     * rendered. A key with no known form falls back to the main page.
     */
    private void showSubBarTabPage(String barItemKey, String metaType){

        String targetPageId = this.getDesignerTabPage().get(barItemKey);
        String focusItem = this.getFocusDesignerTabId();
        SwitchDesignerTabEvent event = new SwitchDesignerTabEvent(this, this.getView());
        IDesignerSubPagePlugin focusTabPlugin = this.getDesignerTabPlugin(focusItem);

        if(StringUtils.equalsIgnoreCase(focusItem, barItemKey)){
            // 当前页面
            return;
        }

        if(focusTabPlugin != null){
            focusTabPlugin.fireEvent(event);
        }

        if(event.isCancel()){
            return;
        }

        if(targetPageId != null){
            sendSwitchDesignerTab(barItemKey, targetPageId);
            DesignerTabRefreshEvent refreshEvent = new DesignerTabRefreshEvent(this, this.getView());
            IDesignerSubPagePlugin targetTabPlugin = this.getDesignerTabPlugin(barItemKey);
            if(targetTabPlugin != null){
                targetTabPlugin.fireEvent(refreshEvent);
            }

        }else{

            FormShowParameter parameter = this.createSubDesignerTabShowParam(barItemKey, metaType);
            if(parameter != null){
                this.updateDesignerTabPage(barItemKey,parameter.getPageId());
                this.sendSwitchDesignerTab(barItemKey, parameter.getPageId());
                reRenderSubDesignView(this.getView(),parameter);
            }else{
                this.sendSwitchDesignerTab("mainpage","");
            }
        }
    }


    /**
     * Same veto check as showSubBarTabPage without switching: returns true for the focused tab
     * itself or when no plugin cancels, and passes along the current metadata menu id.
     */
    private boolean checkSwitchTabPage(String targetTabId,String metaViewType){

        String focusItem = this.getFocusDesignerTabId();
        SwitchDesignerTabEvent event = new SwitchDesignerTabEvent(this, this.getView());
        String metaMenuId = this.getPageCache().get("metaMenuId");
        if(StringUtils.isNotBlank(metaMenuId)){
            event.setMetaMenuId(metaMenuId);
        }
        IDesignerSubPagePlugin focusTabPlugin = this.getDesignerTabPlugin(focusItem);

        if(StringUtils.equalsIgnoreCase(focusItem, targetTabId)){
            // 当前页面
            return true;
        }

        if(focusTabPlugin != null){
            focusTabPlugin.fireEvent(event);
        }

        if(event.isCancel()){
            return false;
        }
        return true;
    }

    /**
     * Per-instance copy of the page-cached tab-page map (tab key to sub page id). Being
     * case-insensitive, keys differing only in case share one entry.
     */
    private Map<String,String> designerBarPage = new CaseInsensitiveMap();
    private static final String ENTITY_ID_KEY = "entityId";
    private static final String DB_ROUTE = "dbroute";
    private static final String CURRENT_METADATA = "current_metadata";
    private static final String ERRORS = "errors";


    /**
     * //缓存获取focus designertab page id
     * @return
     */
    private String getFocusDesignerTabId(){
        // The focused tab id is kept only in the page cache, so it survives across requests even
        // though plugin instances do not.
        return this.getPageCache().get("proformdesigner.designerbar.focuspage");
    }

    private void setFocusDesignerTabId(String tabId){
        this.getPageCache().put("proformdesigner.designerbar.focuspage", tabId);
    }

    /**
     * //缓存获取所有的designertab page
     * @return
     */

    private Map<String,String> getDesignerTabPage(){
        if(designerBarPage.isEmpty()){
            String json = this.getPageCache().get("proformdesigner.designerbar.page");
            if(StringUtils.isNotBlank(json)){
                designerBarPage.putAll((Map<String, String>) SerializationUtils.fromJsonString(json, Map.class));
            }
        }

        designerBarPage.put("mainpage", "");
        return designerBarPage;
    }

    /**
     * 移除图标按钮所关联的页面
     * @param barItemKeys
     */
    private void removeDesignerTabPage(String... barItemKeys){
        Map<String,String> cacheData =  this.getDesignerTabPage();

        for (String barItemKey : barItemKeys) {
            cacheData.remove(barItemKey);
        }
        this.getPageCache().put("proformdesigner.designerbar.page", SerializationUtils.toJsonString(cacheData));
    }

    private void updateDesignerTabPage(String barItemKey, String pageId){
        Map<String,String> cacheData =  this.getDesignerTabPage();
        cacheData.put(barItemKey, pageId);
        this.getPageCache().put("proformdesigner.designerbar.page", SerializationUtils.toJsonString(cacheData));

    }



    /**
     * Builds the show parameters for a tab hosted inside the designer control; unknown keys such
     * as rulesetting_new or mainpage give null. The page id is the parent page id plus the form
     * id, so reopening a tab reuses the same page and reRenderSubDesignView can find it. Base info
     * adds the current time, so each opening gets a new page.
     */
    private FormShowParameter createSubDesignerTabShowParam(String tabkey, String metaType){
        String formId = "";
        Map<String, Object> cusParams = new HashMap<>(10);
        Map<String, Object> proContent = ((ProFormDesigner) this.getView().getControl(this.getDesignerKey())).getContent();
        Object formModelType = ((Map<String, Object>)proContent.get("formmeta")).get("modelType");
        FormShowParameter showParameter = new FormShowParameter();
        String pageId = null;
        switch (tabkey){
            case "rulesetting":
                formId = "devpn_formrule";
                cusParams.put("metaType", "formmeta");
                break;
            case "pluginmanage":
                formId = "devpn_formplugin";
                cusParams.put("metaType", "formmeta");
                break;
            case "batchedit":
                formId = "devpn_batcheditfield";
                cusParams.put("metaType", "formmeta");
                break;

            case "baseinfo":
                formId = "devpn_baseinfo";
                pageId = this.getView().getPageId() + formId + System.currentTimeMillis();
            break;

            case "plugins":
                formId = "bos_devpn_plugin";
                cusParams.put("isEntityPropEdit", "true");
                break;

            case "businesscontrol":
                formId = "bos_devpn_businesscontrol";
                cusParams.put("isEntityPropEdit", "true");
                break;

            case "permcontrol":
                formId = "bos_devpn_permcontrol";
                cusParams.put("isEntityPropEdit", "true");
                break;

            case "operation":
                formId = "bos_devpn_busoperation";
                cusParams.put("isEntityPropEdit", "true");
                break;
            case "businessrules":
                formId = "bos_devpn_businessrule";
                cusParams.put("isEntityPropEdit", "true");
                break;
            default:
                formId = "";
                break;
        }

        if(StringUtils.isBlank(formId)){
            return null;
        }

        showParameter.setFormId(formId);
        showParameter.setPageId(this.getView().getPageId() + formId);
        if(pageId != null){
            showParameter.setPageId(pageId);
        }

        // The sub page is rendered inside the designer control instead of a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(this.getDesignerKey());
        cusParams.put("metaMenuId", metaType);
        cusParams.put("formModelType",formModelType);
        cusParams.put("fromProFormDesigner", "true");
        cusParams.put(ENTITY_ID_KEY, this.getPageCache().get("id"));// 这里表单ID
        showParameter.setCustomParams(cusParams);
        Map<String,String> cusOpenStyleParam = new HashMap<>();
        // onlyOne is set to false in the custom open-style parameters.
        cusOpenStyleParam.put("onlyOne", "false");
        showParameter.getOpenStyle().setCustParam(cusOpenStyleParam);

        // The close callback's action id is the tab key itself.
        CloseCallBack cb = new CloseCallBack(this, tabkey);
        showParameter.setCloseCallBack(cb);

        return showParameter;
    }

    /**
     * The type argument is not used; the sidebar is reset in clientCallBack once the client calls
     * back, so the reset happens after the client has applied the menu switch.
     */
    private void reSetSideBar(String type){
        this.getView().addClientCallBack("reSetSideBar");
    }

    public void clientCallBack(ClientCallBackEvent e) {
        // The list menu gets a sidebar without the toolbox and marks the page cache designer as
        // "ListMeta"; the form menu restores the toolbox and clears that mark.
        if("reSetSideBar".equals(e.getName())){
            String menuId = this.getView().getPageCache().get("metaMenuId");
            ProFormDesigner designer = this.getView().getControl(this.getDesignerKey());
            if("listmeta".equals(menuId)){
                designer.resetSideBar(new String[]{"outline","entitytree"});
                this.getPageCache().put("designer", "ListMeta");
            } else if("formmeta".equals(menuId)){
                designer.resetSideBar(new String[]{"toolbox", "outline","entitytree"});
                this.getPageCache().remove("designer");
            }
        }
    }

    /**
     * Handles the designer's metadata-type switch: form and list stay in this page, the mobile
     * types open another designer window, and save and preview are also accepted here.
     */
    public void designerTypeChange(DesignerBarEvent e) {
        String key = e.getBarItemKey();

        switch (key){
            case META_TYPE_FORM_META:
            case "listmeta":
                this.switchMetaMenu(key);
                break;
            case "mobmeta":
            case "moblistmeta":
                switchMetaMenuMob(key);
                break;
            case SAVE:
                saveData();
                break;
            case PREVIEW:
                doPreview();
                break;
            case "back":
            default:
                break;
        }
    }

    /**
     * Opens the mobile layouts in the deployment designer in a new window, passing the requested
     * tab through "tabKey". This needs a page permission and the form's application relation; when
     * either is missing a message is shown and nothing opens.
     */
    private void switchMetaMenuMob(String key){
        final IFormView view = this.getView();
        final String id = this.getPageCache().get("id");
        boolean hasPermission = AppUtils.checkPagePermission("bos_devn_appdetail", "4715a0df000000ac");
        if(!hasPermission){
            view.showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "DevportalUtil_4", "bos_devportal_bizapp"));
            return;
        }
        final QFilter qFormId = new QFilter("form", "=", id);
        final DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit", new QFilter[] { qFormId });
        if (StringUtils.isBlank(pageRelInfo)) {
            view.showTipNotification(ResManager.loadKDString("页面跳转失败，编码为【bos_devn_appdetailDevportalUtil_5", "DevportalUtil_5", "bos_devportal_bizapp"));
            return;
        }
        final String appId = pageRelInfo.getString("bizapp");
        DynamicObject pageInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta");
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_formdesigner");//跳转到新的页面部署设计器
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("number", pageInfo.get("number"));
        parameter.setCustomParam(BIZ_APPID, appId);
        parameter.setClientParam("modeltype", pageInfo.get("modeltype"));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.setCustomParam("hideFormListButton", "yes");//隐藏动态表单和列表
        parameter.setCustomParam("tabKey", key);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(parameter);
    }

    /**
     * Switches the designer between form and list metadata. Order matters: the focused tab may
     * veto, its pending property edits are applied, old base info is merged, the client switches
     * menus, open tab data is merged into the content, and only then is the content cached and
     * every remaining tab reloaded for the new menu.
     */
    private void switchMetaMenu(String menuId){
        //获取菜单选项数据
        List<Object> menuOps = new ArrayList<>(5);
        menuOps.addAll(this.buildMenuOptions(this.getPageCache().get("modelType"), menuId));

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);

        boolean jumpToMainpage = false;
        String oldMenuId = this.getView().getPageCache().get("metaMenuId");

        //1. 当切换到列表的时候，如果当前页面已经焦点是在批量编辑那么就需要 切换到页面设计器
        if("listmeta".equals(menuId) && "batchedit".equals(this.getFocusDesignerTabId())){
            jumpToMainpage = true;
        }

        // Leaving the rules tab always returns to the main page, because rule tabs are not rebuilt
        // for the new menu.
        if("rulesetting_new".equals(this.getFocusDesignerTabId())){
            jumpToMainpage = true;
        }

        String tabId = this.getFocusDesignerTabId();
        IDesignerSubPagePlugin focusTabPlugin = this.getFocusDesignerTabPlugin();
        boolean enableSwitch = true;
        List<Map<String, Object>> setPropActionDatas = null;
        SwitchDesignerTabEvent switchEvent = new SwitchDesignerTabEvent(this, this.getView());
        // The switch event goes only to the focused tab's plugin; a cancel shows its message and
        // stops the switch before anything changes.
        if(focusTabPlugin != null){
            focusTabPlugin.fireEvent(switchEvent);
            setPropActionDatas =  switchEvent.getSetPropActionDatas();
            if(switchEvent.isCancel()){
                getView().showErrorNotification(switchEvent.getCancelMsg());
                enableSwitch = false;
            }
        }

        if(!enableSwitch){
            return;
        }

        // 通知插件更新设置以外的数据
        if(setPropActionDatas != null){
            ClosedCallBackEvent cb = new ClosedCallBackEvent(this.getView(),"propertyEdit", setPropActionDatas);
            this.closedCallBack(cb);
        }

        //合并老的基本信息数据到entity界面
        if(!this.mergeBaseInfo2Web(oldMenuId)){
            return;
        }

        // The client designer switches to the new menu before the bar is rebuilt.
        proxy.invokeControlMethod(this.getDesignerKey(), "setProformdesignerDesignerId", new Object[]{menuId});
        //菜单选项切换就需要更新菜单项了
        this.initDesignerBar(this.getPageCache().get("modelType"), Collections.<String, Object>emptyMap(), menuOps);

        if(jumpToMainpage){
            this.sendSwitchDesignerTab(menuId, this.getDesignerTabPage().get("mainpage"));
        }

        FormDesigner designer = getView().getControl(PROFORM_DESIGNER);
        Map<String, Object> proContent = designer.getContent();

        // The merge event carries the old menu id, so the plugins merge data for the menu being
        // left. Only the focused tab's plugin and the old base-info plugin take part, and only
        // when they extend the two designer tab base classes.
        MergeDesignerTabDataEvent mergeEvent = new MergeDesignerTabDataEvent(this,this.getView(),proContent);
        mergeEvent.setMetaMenuId(oldMenuId);

        List<IDesignerSubPagePlugin> mergeDesignerList = new ArrayList<>(10);

        if(focusTabPlugin != null){
            mergeDesignerList.add(focusTabPlugin);
        }

        IDesignerSubPagePlugin baseInfoPlugin = getDesignerTabPlugin(String.format("baseinfo_%s",oldMenuId));
        if(baseInfoPlugin != null) {
            mergeDesignerList.add(baseInfoPlugin);
        }

        for (IDesignerSubPagePlugin mergePlugin : mergeDesignerList) {
            if(mergePlugin instanceof AbstractFormDesignerTabPlugin || mergePlugin instanceof AbstractEntityDesignerSubPagePlugin){
                mergePlugin.fireEvent(mergeEvent);
                if(mergeEvent.isCancel()){
                    getView().showErrorNotification(mergeEvent.getCancelMsg());
                    return;
                }
            }
        }

        // The merged content is cached before any tab reloads, because the reloaded tabs read the
        // cached metadata.
        cacheProDesignerContent(proContent);

        FormShowParameter fsp = createSubDesignerTabShowParam(tabId, menuId);

        // The reload event carries the focused tab's parameters rebuilt for the new menu (an empty
        // map when that tab has no form) and is forced.
        DesignerTabReLoadEvent reLoadEvent = new DesignerTabReLoadEvent(this,this.getView(),fsp == null? new HashMap<String,Object>(3):fsp.getCustomParams());
        reLoadEvent.setForce(true);
        List<String> ignoreList = new ArrayList<>(2);
        ignoreList.add("baseinfo");
        ignoreList.add("batchedit");

        // When base info was focused, base info and batch edit are closed and the base-info click
        // is replayed for the new menu. The new menu id is saved first, so getBaseInfoFormId picks
        // the form of the new menu.
        if("baseinfo".equals(tabId)){
            closeTabView("baseinfo","batchedit");
            this.setFocusDesignerTabId("");
            DesignerBarEvent e = new DesignerBarEvent();
            e.setActionId(DesignerBarAction.Click);
            Map<String, Object> param = new HashMap<>();
            param.put("batItemKey", tabId);
            param.put("metaMenuId",menuId);
            e.setBarItemKey(tabId);
            e.setParam(param);
            this.getView().getPageCache().put("metaMenuId", menuId);
            this.getView().getPageCache().saveChanges();
            designerBarClick(e);
            // 处理所有子页面
            fireAllSubTabEvent(reLoadEvent, ignoreList);
            return;
        }

        // 关闭所有需要忽略关闭的界面
        closeTabView("baseinfo","batchedit");

        // Saved explicitly so sub pages reloading in this same request read the new menu id.
        this.getView().getPageCache().put("metaMenuId", menuId);
        this.getView().getPageCache().saveChanges();
        // 处理所有子页面
        fireAllSubTabEvent(reLoadEvent, ignoreList);
        if(jumpToMainpage){
            this.setFocusDesignerTabId("");
        }
        reSetSideBar(menuId);

        this.setBaseInfoSlide(this.getPageCache().get("modelType"), menuId);
        // The entity tree may be stale after the switch, so it is refreshed when the entity
        // version has moved.
        refreshEntityData();
    }

    /**
     * Closes each listed tab on the server, tells the client, and drops its map entry. Tabs
     * without a page id or live view are left untouched, including their map entries.
     */
    private void closeTabView(String... tabIds){
        for (String tabId : tabIds) {
            IFormView tabView = null;
            String pageId = this.getDesignerTabPage().get(tabId);
            if(StringUtils.isNotBlank(pageId)){
                tabView = this.getView().getView(pageId);
            }

            if(tabView != null){
                tabView.close();
                this.getView().sendFormAction(tabView);
                this.removeDesignerTabPage(tabId);
            }
        }
    }


    /**
     * Fires one event at the plugin of every open tab except mainpage, tabs in the ignore list,
     * tabs without a live view or data model, and tabs without a designer plugin. It stops at the
     * first cancel and returns false; remaining tabs then do not receive the event.
     */
    private boolean fireAllSubTabEvent(DesignerTabEvent e, List<String> ignoreList){
        for(Map.Entry<String, String> it : this.getDesignerTabPage().entrySet()){
            if(StringUtils.isBlank(it.getValue())){
                // mainpage
                continue;
            }
            String pageId = it.getValue();
            FormView tabView = (FormView)this.getView().getView(pageId);
            if(tabView == null){
                continue;
            }

            if(ignoreList != null && !ignoreList.isEmpty() &&
                    ignoreList.contains(it.getKey())){
                continue;
            }
            IDataModel model =  tabView.getService(IDataModel.class);
            if(model == null){
                // 不需要处理
                continue;
            }

             // 最外层tab界面
             FormViewPluginProxy pluginProxy = tabView.getService(FormViewPluginProxy.class);
             IDesignerSubPagePlugin tabPlugin = null;
             for(IFormPlugin plugin : pluginProxy.getPlugIns()){
                 if(plugin instanceof IDesignerSubPagePlugin){
                     tabPlugin = (IDesignerSubPagePlugin)plugin;
                     break;
                 }
             }
             if(tabPlugin != null){
                 tabPlugin.fireEvent(e);
                 if(e.isCancel()){
                     return false;
                 }
             }
        }

        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Switches to the layout chosen in the layout manager; returning the current id or nothing
        // does nothing. Every open tab must accept a forced close first. Then id, number and app
        // id in the show parameters and page cache are replaced, the view's data is reloaded, and
        // the client is sent back to the main page.
        if("OpenLayouList".equals(e.getActionId())){
            Object layoutid = e.getReturnData();
            String id = this.getPageCache().get("id");
            if( layoutid != null && !layoutid.toString().equals(id)){

                if(this.getView() == null){
                    return;
                }

                IFormController formController = this.getView().getService(IFormController.class);
                if(formController == null){
                    return;
                }

                if(!forceCloseSubTab()){
                    return;
                }

                FormShowParameter showParameter = this.getView().getFormShowParameter();
                showParameter.getCustomParams().put("id", layoutid);
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(layoutid.toString(), MetaCategory.Form);
                showParameter.getCustomParams().put("number", formMetadata.getKey());
                showParameter.getCustomParams().put(BIZ_APPID, formMetadata.getBizappId());
                this.getView().getPageCache().put("id",layoutid.toString());
                this.getView().cacheFormShowParameter();
                this.getView().getPageCache().saveChanges();
                formController.loadData();

                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                if (proxy != null) {
                    Map<String, Object> tabChangeData = new HashMap<>(2);
                    tabChangeData.put("pageId", "");
                    tabChangeData.put("menuId", "mainpage");
                    proxy.invokeControlMethod(this.designerKey, "setProformdesignerVisibleId", new Object[]{tabChangeData});
                }
            }

            return;
        }

        // The returned library address is kept in the session.
        if("setaddresscallback".equals(e.getActionId()) && e.getReturnData() != null){
            String libAddress = (String)e.getReturnData();
            SessionManager.getCurrent().put("libaddress", libAddress);
        }

        // The function setting string from the function dialog is passed straight to the client
        // designer.
        if("showFunction".equals(e.getActionId()) && e.getReturnData() != null){

            String functionSetting = (String) e.getReturnData();

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "setFunctionParams", new Object[]{functionSetting});
        }


        if("showCustomRuleServiceSetting".equalsIgnoreCase(e.getActionId())){
            Map setting = (Map) e.getReturnData();
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getDesignerKey(), "setCustomRuleAction", new Object[]{setting});
        }

        // Every action except the layout switch also reaches the base class handler.
        super.closedCallBack(e);
    }

    /**
     * Sends a forced close event, tagged with the current menu id, to every open tab; returns
     * false when one of them cancels.
     */
    private boolean forceCloseSubTab(){
        // 通知所有子页面强制关闭
        DesignerTabCloseEvent tabCloseEvent = new DesignerTabCloseEvent(this,this.getView(), true);
        String metaMenuId = this.getPageCache().get("metaMenuId");
        if(StringUtils.isNotBlank(metaMenuId)){
            tabCloseEvent.setMetaMenuId(metaMenuId);
        }

        return fireAllSubTabEvent(tabCloseEvent,null);
    }

    /**
     * A "No" answer on any message box other than the two extension prompts disables the designer
     * header.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if("createextendappandpage".equals(messageBoxClosedEvent.getCallBackId())){
            String errorMsg =  ResManager.loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。", "FormDesignerPlugin_27", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
        } else if("openeextendappandpage".equals(messageBoxClosedEvent.getCallBackId())){
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                FormController srv = (FormController)this.getView().getService(IFormController.class);
                String extFormId = this.getPageCache().get("extNum");
                srv.showDesigner(extFormId);
            }
        } else if (MessageBoxResult.No == messageBoxClosedEvent.getResult()){
            // 点击否的时候直接将界面锁住
            this.getView().setEnable(false, "designerheader");
        }
    }

    /**
     * 创建列表打开参数
     *
     * @return
     */
    private ListShowParameter createListShowParam() {
        String id = this.getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);

        String modelType = this.getPageCache().get("modelType");
        if (modelType != null && !modelType.equalsIgnoreCase("WidgetFormModel") && !modelType.equalsIgnoreCase("DynamicFormModel")) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(key);
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            parameter.setCustomParam(showFormLangParam, this.getPreviewLang());
            return parameter;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("动态表单不存在列表，无法预览！", "FormDesignerPlugin_10", "bos-designer-plugin"));
            return null;
        }
    }


    private FormShowParameter createMobListShowParam(){
        String id = this.getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        String key = DesignerData.getNumberById(masterId);
        return createMobShowParam(key, "MobileListModel");
    }

    /**
     * 创建移动端打开参数
     *
     * @Param formId 表单编码
     * @return
     */
    private FormShowParameter createMobShowParam(String formId, String modelType) {
        if (StringUtils.isNotBlank(formId)) {
            Map<String, Object> para = new HashMap<>();

            String tempNumber = formId;
            if (modelType.startsWith("Mob")) {
                //设置特定的表单
                tempNumber = "bos_mobilepreview";//移动终端控件统一走预览入口
            }
            para.put("formId", tempNumber);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            if (modelType.startsWith("Mob")) {
                showParameter.setCustomParam("number", formId);
                showParameter.setCustomParam("modelType", modelType);
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                showParameter.setClientParam("preview", "true");
            } else {
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            }

            showParameter.setCustomParam(showFormLangParam, this.getPreviewLang());
            return showParameter;
        }
        return null;
    }

    /**
     * 预览区域按钮功能
     */
    private void doPreview() {
        String id = this.getPageCache().get("id");
        String masterId = DesignerData.getMasterId(id);
        String metaTypeId = this.getPageCache().get("metaMenuId") == null?"":this.getPageCache().get("metaMenuId");
        FormShowParameter showParameter = null;
        switch (metaTypeId){
            case "listmeta":
                showParameter = createListShowParam();
                break;
            case "moblistmeta":
                showParameter = createMobListShowParam();
                break;
            case "mobmeta":
                String key = DesignerData.getNumberById(masterId) + "_mob";
                showParameter = createMobShowParam(key, "MobileBillFormModel");
                break;
            default:
                String number = DesignerData.getNumberById(masterId);
                if(StringUtils.isBlank(number)){
                    return;
                }
                showParameter = createFormShowParam(number);
                break;
        }

        if(showParameter == null){
            return;
        }

        showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        FormShowParameter previewPage = createFormShowParam("devpn_formpreview");
        previewPage.setCustomParam("preformshow", showParameter.toString());
        String caption = showParameter.getCaption();
        caption = tryGetCaptionFromFormMetadata(masterId, caption);
        previewPage.setCaption(caption);
        this.getView().showForm(previewPage);
    }


    /**
     * Only a blank caption is replaced, with the cached form configuration's localized caption
     * when that configuration exists.
     */
    private String tryGetCaptionFromFormMetadata(String masterId, String caption){
        if (StringUtils.isBlank(caption)) {
            String number = DesignerData.getNumberById(masterId);
            FormConfig fConfig = FormMetadataCache.getFormConfig(number);
            if (fConfig != null) {
                caption = fConfig.getCaption().getLocaleValue();
            }
        }

        return caption;
    }


    /**
     * 创建预览打开参数
     *
     * @return
     */
    private FormShowParameter createFormShowParam(String number) {
        Map<String, Object> para = new HashMap<>();

        para.put("formId", number);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setAppId((String) null);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setCustomParam(showFormLangParam, this.getPreviewLang());
        return showParameter;
    }

    /**
     * 校验表单元数据修改人与修改时间
     *
     * @param latestMetadata
     * @return
     */
    private boolean checkMetaModifier(Map<String, Object> latestMetadata, String modifyTimeStamp, StringBuilder errMsgBuilder) {
        if (modifyTimeStamp == null) {
            return true;
        }
        Date latestModifyDate = (Date) latestMetadata.get("modifyDate");
        String modifyId = (String) latestMetadata.get("modifierId");
        if (!StringUtils.equals(RequestContext.get().getUserId(),modifyId) && (latestModifyDate != null && latestModifyDate.getTime() >= Long.parseLong(modifyTimeStamp) + 5000)) {
            if (StringUtils.isNotBlank(modifyId)) {
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(modifyId));
                if (userInfo != null) {
                    errMsgBuilder.append(ResManager.loadKDString("该表单元数据已经被", "FormDesignerPlugin_12", "bos-designer-plugin")).append(userInfo.get("name")).append(ResManager.loadKDString("在", "FormDesignerPlugin_13", "bos-designer-plugin")).append(DateFormat.getDateTimeInstance().format(latestModifyDate)).append(ResManager.loadKDString("保存，可能存在版本冲突，请刷新页面后修改", "FormDesignerPlugin_14", "bos-designer-plugin"));
                }
            } else {
                errMsgBuilder.append(ResManager.loadKDString("该表单元数据已经被其他用户保存，可能存在版本冲突，请刷新页面后修改", "FormDesignerPlugin_15", "bos-designer-plugin"));
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * 校验表单元数据是否被其他用户修改
     *
     * @return true 没有其他用户修改,false 被其他用户修改
     */
    private boolean checkMetadataVersion() {
        String id = this.getPageCache().get("id");
        if (StringUtils.isBlank(id)) {
            return true;
        }

        String modifyDate = this.getPageCache().get("modifyDate");
        //获取数据库中现有的数据
        Map<String, Object> latestMetadata = MetadataDao.loadDesignerMetadata(id);
        //校验表单元数据修改者、修改时间
        StringBuilder errMsgBuilder = new StringBuilder();
        if (!this.checkMetaModifier(latestMetadata, modifyDate, errMsgBuilder)) {
            this.getView().showErrorNotification(errMsgBuilder.toString());
            return false;
        } else {
            String oldMergeVer = this.getPageCache().get(mergeVersion);
            if (!StringUtils.isBlank(oldMergeVer)) {
                String newMergeVer = (String) latestMetadata.get(mergeVersion);
                if (!oldMergeVer.equals(newMergeVer)) {
                    log.info(String.format("该表单元数据或源页面已经被其他用户保存，可能存在版本冲突，请刷新页面后修改,设计器缓存版本：%s,新版本：%s", oldMergeVer, newMergeVer));
                    this.getView().showErrorNotification(ResManager.loadKDString("该表单元数据或源页面已经被其他用户保存，可能存在版本冲突，请刷新页面后修改", "FormDesignerPlugin_15", "bos-designer-plugin"));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * 校验配置的资源是否属于当前所登录的开发商
     * @param content
     * @return
     */
    private boolean resourceCheck(Map<String,Object> content){
        String currentIsv = ISVService.getISVInfo().getId();

        if (StringUtils.isBlank(currentIsv)){
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商！","DesignerData_1", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        String metadataIsv = this.getPageCache().get("FORM_ISV");
        if("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)){
            metadataIsv = currentIsv;
        }

        Boolean isDeveloper = (Boolean)content.get("isDeveloper");
        if(null != isDeveloper && !isDeveloper){
            return true;
        }

        if(StringUtils.equals(currentIsv, metadataIsv)){
            return true;
        } else{
            String errorMsg =  ResManager.loadKDString("资源不属于当前开发商，请通过开发平台应用和资源扩展按钮扩展后再进行编辑。", "FormDesignerPlugin_27", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
    }

    /**
     * 保存按钮功能
     */
    private void saveData() {
        // 生产环境下默认禁止保存元数据
        if(EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据",
                    "FormDesignerPlugin_28",
                    "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        if(EnvTypeHelper.isDeploying()){
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", "bos-designer-plugin");
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        // The save reads the full multi-view content from the designer; its "formmeta" part is
        // what gets saved.
        FormDesigner designer = this.getView().getControl("proformdesigner");
        Map<String, Object> proContent = designer.getContent();
        Map<String, Object> content = (Map<String, Object>) proContent.get("formmeta");
        if (content == null) {
            return;
        }
        // The concurrency check runs before tab data is merged, so a conflicting save leaves the
        // tabs untouched.
        if(!this.checkMetadataVersion()){
            return;
        }

        // 先合并各子页面数据
        boolean mergeResult = mergeAllTabData(proContent);
        if(!mergeResult){
            return;
        }

        String modelType = (String)content.get("modelType");

        // The list designer's output is written onto the form's root item before saving; a String
        // returned by that step aborts the save.
        Map<String, Object> subContent = (Map<String, Object>)proContent.get("listmeta");
        boolean isCommit = this.commitSubDesignerData(content,subContent);

        // 取消保存元数据时中断保存动作
        if(!isCommit || content.isEmpty()){
            return;
        }

        DesignerData designerData = new DesignerData();

        if(!resourceCheck(content)){
            return;
        }

        // The snapshot taken at load or last save is the baseline passed to the save call.
        String oldContent = this.getPageCache().get("oldmetadata");
        Map<String, Object> saveData = new HashMap<>(10);
        saveData.putAll(content);

        // 现有的本地化数据，这里修改数据需要仔细
        Map<String, Object> allLocaleData = SerializationUtils.fromJsonString(this.getPageCache().get("localeItems"), Map.class);

        String id = this.getPageCache().get("id");

        //1. 非页面形态的需要把之前的实体设计器的数据更新回来
        if(!pageTypes.contains(modelType)){
            //1.1 把之前的实体元数据清掉
            saveData.remove(META_TYPE_ENTITY_META);
            // The entity locale entry is dropped and, only if there was one, replaced with the
            // entity locale loaded from the database, keeping locale data in step with the
            // restored entity metadata.
            Object oldEntityLocale = allLocaleData.remove("entity");
            //1.2 从DB中把最新的实体元数据保存到缓存中
            Map<String, Object> dbMetaData = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            saveData.put(META_TYPE_ENTITY_META, dbMetaData.get(META_TYPE_ENTITY_META));
            if(oldEntityLocale != null){
                allLocaleData.put("entity", ((Map)dbMetaData.get("localeItems")).get("entity"));
            }
        }

        // 更新本地化数据
        saveData.put("localeItems", allLocaleData);

        Map<String, Object> oldMetadata = SerializationUtils.fromJsonString(oldContent, Map.class);
        Map<String, Object> result = designerData.save(saveData, oldMetadata);
        Date date = (Date) result.get("modifyDate");
        // The modify stamp moves to the saved time (or now when the result has none), so the next
        // save by this user compares against it.
        this.getPageCache().put("modifyDate", String.valueOf(date == null ? System.currentTimeMillis() : date.getTime()));

        this.analyseSaveResult(content, result);
    }

    /**
     * Gives every open tab except mainpage a chance to merge its edits into the content being
     * saved, using the current menu id. The first cancel shows its message and returns false,
     * which aborts saveData.
     */
    private boolean mergeAllTabData(Map<String, Object> proDesignerContent){
        MergeDesignerTabDataEvent event = new MergeDesignerTabDataEvent(this,this.getView(), proDesignerContent);
        String metaMenuId = this.getPageCache().get("metaMenuId");
        if(StringUtils.isNotBlank(metaMenuId)){
            event.setMetaMenuId(metaMenuId);
        }
        for(Map.Entry<String, String> it : this.getDesignerTabPage().entrySet()){
            if(StringUtils.isBlank(it.getValue())){
                // mainpage
                continue;
            }
            String pageId = it.getValue();
            FormView subView = (FormView)this.getView().getView(pageId);

            if(subView == null){
                continue;
            }

            IDataModel model =  subView.getService(IDataModel.class);
            if(model == null){
                // 不需要处理
                continue;
            }

            // 最外层tab界面
            FormViewPluginProxy pluginProxy = subView.getService(FormViewPluginProxy.class);
            IDesignerSubPagePlugin tabPlugin = null;
            for(IFormPlugin plugin : pluginProxy.getPlugIns()){
                if(plugin instanceof  IDesignerSubPagePlugin){
                    tabPlugin = (IDesignerSubPagePlugin)plugin;
                    break;
                }
            }
            if(tabPlugin != null){
                tabPlugin.fireEvent(event);
                if(event.isCancel()){
                    getView().showErrorNotification(event.getCancelMsg());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * On success the content becomes the new baseline, the cached id and number follow the saved
     * form, bill types are moved to the new form key when the key changed, and save logs are
     * written. On failure the error objects are turned into plain maps through JSON for the
     * designer and joined into one message.
     */
    private void analyseSaveResult(Map<String, Object> content, Map<String, Object> result) {
        FormDesigner designer = this.getView().getControl("proformdesigner");
        boolean success = (Boolean)result.get("success");
        if (success) {
            String originMetaCache = this.getPageCache().get("originMetadata");
            MetaIsvCheck.check(getView(), content, originMetaCache);
            //更新原始缓存
            this.getPageCache().put("oldmetadata", SerializationUtils.toJsonString(content));
            String openformId = (String)((Map)content.get("formmeta")).get("Key");
            String oldKey = this.getPageCache().get("openformid");
            if (!openformId.equals(oldKey)) {
                this.getPageCache().put("openformid", openformId);
                BillTypeServiceHelper.updateBillTypeFormId(openformId, oldKey);
            }

            Map<String, Object> contentMap = (Map)content.get("formmeta");
            Map<String, String> cacheValues = new HashMap<>(3);
            cacheValues.put("openformid", openformId);
            cacheValues.put("id", (String)contentMap.get("Id"));
            cacheValues.put("number", (String)contentMap.get("Key"));
            this.getPageCache().put(cacheValues);
            this.buildLogInfo(openformId);
            this.writeLog((String)contentMap.get("Id"), openformId);
            if (Boolean.TRUE.equals(result.get("warning"))) {
                this.getView().showTipNotification((String)result.get("message"));
            } else {
                this.getView().showSuccessNotification((String)result.get("message"));
            }
        } else {
            List<ErrorInfo> errorList = (List)result.get("errors");
            String strError = SerializationUtils.toJsonString(errorList);
            List<Map<String, Object>> errorMaps = (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(strError, Map.class);
            designer.showErrors(errorMaps);
            this.getView().showErrorNotification(buildErrMsg(errorList));
        }
    }

    /**
     * 构建元数据保存错误信息
     * @param errorList 错误列表
     * @return 拼接好的错误信息
     */
    private String buildErrMsg(List<ErrorInfo> errorList) {
        // Joins all error texts and turns every full-width period except the last character into a
        // full-width comma. Example: "A。B。" becomes "A，B。".
        List<String> list = new ArrayList<>(10);
        for(ErrorInfo error:errorList){
            list.add(error.getError());
        }
        StringBuilder str = new StringBuilder();
        for(String c:list){
            str.append(c);
        }
        for(int i=0;i<str.length()-1;i++){
            if(str.charAt(i)=='。'){
                str.setCharAt(i,'，');
            }
        }
        return str.toString();
    }

    /**
     * Writes a list or mobile sub designer's result back onto the form's root item (formmeta
     * Items[0]). A null map or a blank designer name means nothing to commit. A String result
     * means the sub designer refused: a non-blank message is shown and false stops the save.
     * Example: "ListMeta" stores the returned value under the root item's "ListMeta" property.
     */
    public boolean commitSubDesignerData( Map<String, Object> content,Map<String, Object> tmap ){
        if(tmap == null){
            return true;
        }

        String designerName = (String)tmap.get("designer");
        if(StringUtils.isBlank(designerName)){
            return true;
        }

        ISubDesginer plugin = null;
        Map<String, Object> formMeta = (Map<String, Object>)content.get(META_TYPE_FORM_META);
        List<Map<String, Object>> items =  (List<Map<String, Object>>)formMeta.get("Items");
        Map<String, Object> formAp = items.get(0);

        if( LIST_META.equals(designerName) || "MobListMeta".equals(designerName)){
            plugin = new BillListCDWDesignerPlugin();
        } else if(MOB_META.equals(designerName)){
            plugin = new MobBillDesignerPlugin();
        }

        if( plugin != null){
            if(plugin instanceof IFormPlugin){
                ((IFormPlugin)plugin).setView(this.getView());
            }

            Map<String, Object> params = (Map<String, Object>)tmap.get(DESIGNER_PARAMS);
            params.put("propertyName", designerName);
            Object v = plugin.getReturnData((Map<String, Object>)tmap.get("formmeta"), params);

            if (v instanceof String){
                if(StringUtils.isNotBlank((String) v)){
                    this.getView().showTipNotification((String)v);
                }
                return false;
            }else{
                Map<String, Object> value = (Map<String, Object>)v;
                // 先保存掉
                formAp.put((String)value.get("propertyName"),  value.get("value"));
            }

        }
        return true;
    }


    public void afterSetProperty(PropertyEvent e) {
        String propertyName = e.getPropertName();
        // Changing the designer language rebuilds the metadata in that language from the current
        // content plus the cached locale items, restores Inherit flags from the stored copy,
        // reopens the designer, and caches the new locale items.
        if("Language".equals(propertyName)){
            FormDesigner designer = this.getView().getControl("proformdesigner");//get the format designer control
            Map<String, Object> content = designer.getContent();
            String lang = (String)e.getParam().get("value");


            content.put("localeItems", SerializationUtils.fromJsonString(this.getPageCache().get("localeItems"), Map.class));
            DesignerData designerData = new DesignerData();

            Map<String, Object> tMap = designerData.getMeatadata(content, lang);
            String modelType = (String)tMap.get("modelType");
            fillInheritProperty(tMap, lang);
            // 将预览也设置为选择的语言
            switchPreviewLang(lang);
            designer.open(modelType, tMap);
            this.getPageCache().put("localeItems", SerializationUtils.toJsonString(tMap.remove("localeItems")));
        }
    }

    /**
     * Inherit flags are taken from the stored metadata by item id and copied onto matching items
     * of the rebuilt form and entity metadata; without an id or stored copy nothing changes.
     */
    private void fillInheritProperty(Map<String, Object> designMeta, String lang){
        if(null == designMeta){
            return;
        }

        String id = (String)designMeta.get("id");
        if(StringUtils.isBlank(id)){
            return;
        }

        Map<String, Object> originDesignMeta = MetadataDao.loadDesignerMetadata(id, lang);

        if(null == originDesignMeta){
            return;
        }

        Map<String, Object> originFormMeta = (Map<String, Object>)originDesignMeta.get("formmeta");
        Map<String, Object> originEntityMeta = (Map<String, Object>)originDesignMeta.get("entitymeta");

        Map<String, Boolean> originControlInheritMap = getInheritMap(originFormMeta);
        Map<String, Boolean> originEntityInheritMap = getInheritMap(originEntityMeta);

        Map<String, Object> formMeta = (Map<String, Object>) designMeta.get("formmeta");
        Map<String, Object> entityMeta = (Map<String, Object>) designMeta.get("entitymeta");

        fillInherit(formMeta, originControlInheritMap);
        fillInherit(entityMeta, originEntityInheritMap);
    }

    /**
     * Only items whose id appears in the map get their Inherit flag replaced; other items keep
     * theirs.
     */
    private void fillInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap){
        if(null == meta){
            return;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
        if(null == items){
            return;
        }
        for(Map<String, Object> item : items){
            String id = (String)item.get("Id");
            if(StringUtils.isNotBlank(id) && inheritMap.containsKey(id)){
                item.put("Inherit", inheritMap.get(id));
            }
        }
    }

    /**
     * Collects item id to Inherit flag for items that have both; a missing meta or item list gives
     * an empty map.
     */
    private Map<String, Boolean> getInheritMap(Map<String, Object> meta){

        Map<String, Boolean> inheritMap = new HashMap<>();
        if(null == meta){
            return inheritMap;
        }

        List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
        if(null == items){
            return inheritMap;
        }
        for(Map<String, Object> item : items){
            String id = (String)item.get("Id");
            Boolean inherit = (Boolean) item.get("Inherit");
            if(StringUtils.isNotBlank(id) && null != inherit){
                inheritMap.put(id, inherit);
            }
        }
        return inheritMap;
    }

    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        Long userID = 0L; //当前用户的ID
        Long themeID = 0L; //当前选择的主题的ID
        String userIDStr = null;
        String themeIDStr = null;
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        switch (key){
            // A user id that cannot be parsed as a long ends the event without any reply to the
            // client.
            case "getUserTheme" :
                userIDStr = RequestContext.get().getUserId();
                try {
                    userID = Long.parseLong(userIDStr);
                } catch(Exception ex){
                    return;
                }

                Map<String,Object> theme = UserServiceHelper.getUserTheme(userID);
                clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme", new Object[]{theme});
                break;
            case "setUserTheme" :
                userIDStr = RequestContext.get().getUserId();
                themeIDStr = e.getEventArgs();

                try {
                    userID = Long.parseLong(userIDStr);
                } catch (Exception ex) {
                    return;
                }

                // A theme argument that is not numeric, or is 0, is saved by its text; otherwise
                // it is saved as a numeric id. Either way the text is cached as "themeNum" under
                // "theme" plus the user id.
                try {
                    themeID = Long.parseLong(themeIDStr);
                } catch(Exception ex){
                    themeID = 0L;
                }

                if(themeID == 0L){
                    UserServiceHelper.setUserTheme(userID, themeIDStr);
                } else {
                    UserServiceHelper.setUserTheme(userID, themeID);
                }

                Map<String, Object> result = new HashMap<>();
                result.put("themeNum", themeIDStr);

                AppCache.get("bos").put("theme" + userID, SerializationUtils.toJsonString(result));
                break;
            case "getThemeCSS":
                String themeNum = e.getEventArgs();
                if (StringUtils.isEmpty(themeNum)) {
                    // A missing theme number is reported through the client's getUserTheme method.
                    String errorMessage = ResManager.loadKDString("参数解析异常： 不存在参数 themeNum", "FormDesignerPlugin_21", "bos-designer-plugin");
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getUserTheme", new Object[]{errorMessage});
                } else {
                    String css = UserServiceHelper.getThemeCSS(themeNum);
                    clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[]{css});
                }
                break;
            case "showMobileCtrl":
                FormShowParameter showParameter = this.createMobShowParam("cos_component", "MobileBillFormModel");
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    public void keyDown(KeyPressArgs keys) {
        // Ctrl plus key code 83 runs the same save as the save button.
        if(keys.isCtrlKey() && keys.getKeyCode() == 83) {
            this.saveData();
        }
    }

    /**
     * 构建保存动作的日志信息
     *
     * @param formId 表单ID
     */
    private void buildLogInfo(String formId) {
        // Writes an application log entry for the successful save through the log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        String msg = ResManager.loadKDString("表单元数据保存成功", "FormDesignerPlugin_22", "bos-designer-plugin");
        AppLogInfo logInfo = this.doBuildLogInfo(formId, msg);
        logService.addLog(logInfo);
    }

    private AppLogInfo doBuildLogInfo(String formId, String msg) {
        AppLogInfo logInfo = new AppLogInfo();
        // The user id from the request context is parsed as a long, and the business app is looked
        // up by the number "ide".
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(ResManager.loadKDString("保存表单元数据", "FormDesignerPlugin_23", "bos-designer-plugin"));
        logInfo.setOpDescription(msg);
        return logInfo;
    }



    /**
     * Failures are logged and swallowed, so a log write problem never undoes a save that has
     * already succeeded.
     */
    private void writeLog(String formId, String formNumber) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }


    /**
     * Builds an extension number: lowercase, prefix a non-blank ISV other than the built-in one,
     * then add "_ext", keeping at most 25 characters. Example: ISV "abc", "My_Form" gives
     * "abc_my_form_ext"; a 30-character result keeps its first 21 characters and then "_ext".
     */
    public String autoExtendedNumber(String number)
    {
        String isv = ISVService.getISVInfo().getId();

        number = number.toLowerCase(Locale.ENGLISH);
        if((!"kingdee".equalsIgnoreCase(isv))&&StringUtils.isNotBlank(isv)){
            if(!number.startsWith(isv.toLowerCase(Locale.ENGLISH)+"_")) {
                number = isv.toLowerCase(Locale.ENGLISH)+"_" + number;
            }
        }
        String tag = "_ext";
        number += tag;
        if (number.length() > 25) {
            int tagLen = tag.length();
            number = number.substring(0, 25- tagLen) + tag;
        }

        return number;
    }

    /**
     * Adds the count of existing design rows as a suffix. Example: "abc_form" with 2 rows gives
     * "abc_form2". A number over 25 characters is cut to 21 plus the tag, and with 3 rows to 20
     * plus tag plus "3", so the result stays at 25.
     */
    public String autoFormNumber(String formNumber, String tag, String formId, String masterId)
    {
        int formCounts = getExtFormCounts(formId, masterId);
        if (formNumber.length() <= 25 ) {
            if(formCounts > 0){
                formNumber = formNumber+String.valueOf(formCounts);
            }
        } else {
            int tagLen = tag.length();
            formNumber = formNumber.substring(0, 25- tagLen) + tag;
            if(formCounts > 0){
                int countLen = String.valueOf(formCounts).length();
                formNumber = formNumber.substring(0, 25- tagLen-countLen) + tag + formCounts;
            }
        }
        return formNumber;
    }

    public int getExtFormCounts(String formId, String masterId)
    {
        String sql = String.format("select count(1) from %s where FMASTERID = ? ", new Object[]{"T_META_FORMDESIGN"});
        SqlParameter[] params  = new SqlParameter[1];
        // Rows are matched on the master id, or on the form id when the master id is blank.
        if(StringUtils.isBlank(masterId)){
            params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, formId);
        } else{
            params[0] = new SqlParameter(":FMASTERID", Types.VARCHAR, masterId);
        }

        // Counts rows sharing the master id; an empty result counts as 0.
        return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Integer>(){
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int count = 0;
                if(rs.next()) {
                    count = rs.getInt(1);
                }
                return count;
            }
        });

    }


    @Override
    public void tabSelected(TabSelectEvent e) {
    }


    /**
     * Lets a tab's merge plugin fold its model into the main entity (entitymeta Items[0]). A
     * missing tab, model, plugin or result counts as success; a non-blank "errors" text is shown
     * and returns false.
     */
    private boolean mergeCurrentContent(Map<String,Object> context, String subId){
        IDataModel subModel = getSubModel(subId);
        if(subModel == null){
            return true;
        }

        IEntityDesignerMergeModel modelMerger = getModelMerger(subId);

        if(modelMerger == null){
            return true;
        }

        Map<String, Object> entityMeta = (Map<String, Object>) context.get(META_TYPE_ENTITY_META);
        List<Map<String, Object>> items = (List<Map<String, Object>>)entityMeta.get("Items");
        Map<String, Object> mainEntity = items.get(0);

        Map<String, Object> result = modelMerger.mergeModel(subModel,mainEntity,entityMeta);

        if(result == null){
            return true;
        }

        String sErrors = (String) result.get(ERRORS);
        if(StringUtils.isNotBlank(sErrors)){
            this.getView().showErrorNotification(sErrors);
            return false;
        }else{
            return true;
        }

    }


    private IEntityDesignerMergeModel getModelMerger(String subId){
        String pageId = this.getDesignerTabPage().get(subId);
        if(StringUtils.isBlank(pageId)){
            return null;
        }

        // The tab view is looked up through the current session rather than this view.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if(view == null){
            return null;
        }
        // 最外层tab界面
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        for( IFormPlugin plugIn : pluginProxy.getPlugIns()){
            if(plugIn instanceof IEntityDesignerMergeModel){
                return (IEntityDesignerMergeModel)plugIn;
            }
        }
        return null;
    }

    private IDataModel getSubModel(String subId){
        String pageId = this.getDesignerTabPage().get(subId);
        if(StringUtils.isBlank(pageId)){
            return null;
        }
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if(view == null){
            return null;
        }

        return view.getModel();
    }


    /**
     * An existing sub page that edits entity properties is left as it is. Any other existing page
     * gets its custom parameters replaced, its page cache wiped, the parameters cached again and
     * its data reloaded, so it shows the new menu. A page that does not exist yet is opened.
     */
    private void  reRenderSubDesignView(IFormView parentView, FormShowParameter fsp){
        String pageId = fsp.getPageId();
        boolean exist = parentView.getViewNoPlugin(pageId) !=null;
        if(exist){
            if(Boolean.parseBoolean((String)fsp.getCustomParam("isEntityPropEdit"))){
                return;
            }
            IFormView subView = parentView.getView(pageId);
            FormShowParameter subFsp = subView.getFormShowParameter();
            Map<String, Object> cusParams = subFsp.getCustomParams();
            cusParams.clear();
            cusParams.putAll(fsp.getCustomParams());
            IFormController formController = subView.getService(IFormController.class);
            subView.getPageCache().batchRemove(new ArrayList(subView.getPageCache().getAll().keySet()));
            subView.cacheFormShowParameter();
            subView.getPageCache().saveChanges();
            formController.loadData();
            this.getView().sendFormAction(subView);
        }else{
            this.getView().showForm(fsp);
        }

    }


    private void sendRuleDesignMeta(String tabId, String metaType, int serviceType){
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> tabChangeData = new HashMap<>(2);
        tabChangeData.put("pageId", tabId);
        tabChangeData.put("menuId", tabId);
        // Rule tabs have no sub page, so the tab id is also used as the page id the client shows.
        proxy.invokeControlMethod(this.designerKey, "setProformdesignerVisibleId", new Object[]{tabChangeData});
        this.setFocusDesignerTabId(tabId);

        FormDesigner designer = this.getView().getControl(PROFORM_DESIGNER);
        Map<String, Object> proContent = designer.getContent();
        Map<String, Object> formMeta = (Map<String, Object>)proContent.get("formmeta");
        // The designer content's "formmeta" entry itself contains a "formmeta" map whose Items[0]
        // is the form's root item.
        List<Map<String, Object>> items =  (List<Map<String, Object>>)((Map<String, Object>) formMeta.get("formmeta")).get("Items");
        Map<String, Object> formAp = items.get(0);

        // When the list content is present, its layout is attached to the root item under
        // "ListMeta", so list rules are built against the list layout.
        if(proContent.get("listmeta") != null){
            Map<String, Object> listMeta = (Map<String, Object>)proContent.get("listmeta");
            formAp.put(LIST_META, listMeta.get("formmeta"));
        }

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        String xmlFuncs = (String) this.getView().getFormShowParameter().getCustomParam("functiontypes");
        // The rule metadata is built from the form content and the function types passed to this
        // page, then sent to the client designer.
        Map<String, Object> ret = RuleDesignMetaHelper.getRuleDesignMeta(metaType, serviceType, formMeta, true, xmlFuncs);

        clientViewProxy.invokeControlMethod(this.designerKey, "setDesignMeta", new Object[]{ret});
    }


    public void doCall(DesignerCallEvent e) {
        List<FormRuleActionType> formRuleActionTypes = FormRuleActionTypeCache.getFormRuleActionTypesWithoutExt();
        // For each entry, the stored event value is turned into the list of checked event names of
        // the matching action type (matched case-insensitively). An unknown type gets an empty
        // list.
        if(CALL_ACTION_PARSE_RISE_EVENT_TYPES.equalsIgnoreCase(e.getActionId())){
            List<Map<String, Object>> rets = (List<Map<String, Object>>)e.getParam();
            for (Map<String, Object> ret : rets) {

                String serviceTypeId = (String) ret.get("type");
                Integer retVal = (Integer) ret.get("ret");
                List<String> checkedList = new ArrayList<>(10);
                Optional<FormRuleActionType> first = formRuleActionTypes.stream().filter(f -> f.getId().equalsIgnoreCase(serviceTypeId)).findFirst();
                if (first.isPresent()) {
                    FormRuleActionType ruleType = first.get();
                    checkedList = RuleDesignMetaHelper.parseRet(ruleType, retVal);
                }
                ret.put("checked", checkedList);
            }
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setRiseEventTypes", new Object[]{rets});
        }else if(CALL_ACTION_PARSE_RISE_EVENT_VALUES.equalsIgnoreCase(e.getActionId())){
            List<Map<String, Object>> rets = (List<Map<String, Object>>)e.getParam();
            for (Map<String, Object> ret: rets) {
                String serviceTypeId = (String) ret.get("type");
                List<String> checkedList =  (List<String>)ret.get("checked");
                Optional<FormRuleActionType> first = formRuleActionTypes.stream().filter(f -> f.getId().equalsIgnoreCase(serviceTypeId)).findFirst();
                if (first.isPresent()) {
                    FormRuleActionType ruleType = first.get();
                    // Starts from all events and subtracts the value of each event type that the
                    // action type does not support or the user did not check. Example:
                    // FieldChanged checked and supported, Initialized and ItemAdded unchecked
                    // gives 255 minus Initialized's value minus ItemAdded's value.
                    Integer raiseEventType = ALL_RAISE_EVENT_TYPE;
                    boolean isFieldChanged = checkedList.contains(RaiseEventType.FieldChanged.name());
                    raiseEventType = ruleType.isSupportFieldChanged() &&isFieldChanged ? raiseEventType: (raiseEventType - RaiseEventType.FieldChanged.getValue());

                    boolean isLoad = checkedList.contains(RaiseEventType.Initialized.name());
                    raiseEventType = ruleType.isSupportInitialized() &&isLoad ? raiseEventType: (raiseEventType - RaiseEventType.Initialized.getValue());

                    boolean isAdd = checkedList.contains(RaiseEventType.ItemAdded.name());
                    raiseEventType = ruleType.isSupportItemAdded() &&isAdd ? raiseEventType: (raiseEventType - RaiseEventType.ItemAdded.getValue());
                    ret.put("ret", raiseEventType);
                }

            }
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getDesignerKey(), "setRiseEventValues", new Object[]{rets});
        }else if(CALL_ACTION_SHOW_FUNCTION_SETTING.equalsIgnoreCase(e.getActionId())) {
            Map param = (Map) e.getParam();
            String functionId = (String) param.get("fuctionId");
            String fieldTreeStr = (String) param.get("fieldTreeStr");
            String xmlFuncs = (String) this.getView().getFormShowParameter().getCustomParam("functiontypes");
            FunctionType functionType = RuleDesignMetaHelper.getFunctionType(functionId, xmlFuncs);
            // The function setting dialog opens only for function types that have a setting form.
            // It receives the entity items of the cached current metadata and the serialized
            // function types, and returns through the "showFunction" callback.
            if (functionType != null && StringUtils.isNotBlank(functionType.getSettingFormId())) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_devp_function");
                showParameter.setCaption(functionType.getName().getLocaleValue());
                Map<String, Object> cusParams = showParameter.getCustomParams();
                cusParams.put("funcid", functionId);
                CloseCallBack callBack = new CloseCallBack(this, "showFunction");
                showParameter.setCloseCallBack(callBack);
                Map<String, Object> proContent = SerializationUtils.fromJsonString(this.getPageCache().get(CURRENT_METADATA), Map.class);
                //1. 获取实体设计器当前编辑的信息
                List<Map<String, Object>> designItems = null;
                Map<String, Object> curEntityMeta = (Map<String, Object>)proContent.get(META_TYPE_ENTITY_META);
                if(curEntityMeta != null ){
                    designItems = (List<Map<String, Object>>)curEntityMeta.get("Items");
                }

                showParameter.setCustomParam("entityItems", designItems);
                showParameter.setCustomParam("entitynumber", this.getView().getFormShowParameter().getCustomParam("entitynumber"));
                FunctionTypes functionTypes = FunctionTypes.get();
                String funcsXml = FunctionTypes.serializeToXML(functionTypes);
                showParameter.getCustomParams().put("functiontypes", funcsXml);
                showParameter.setCustomParam("vars", fieldTreeStr);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }

        else if(VALIDATE_FORMULA.equalsIgnoreCase(e.getActionId())) {
            // Formulas are checked against entity metadata built from the cached entity items;
            // with no cached entity metadata the client gets no reply.
            Map<String, Object> proContent = SerializationUtils.fromJsonString(this.getPageCache().get(CURRENT_METADATA), Map.class);
            //1. 获取实体设计器当前编辑的信息
            List<Map<String, Object>> designItems = null;
            Map<String, Object> curEntityMeta = (Map<String, Object>)proContent.get(META_TYPE_ENTITY_META);
            if(curEntityMeta != null ){
                designItems = (List<Map<String, Object>>)curEntityMeta.get("Items");

                EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(designItems);
                String formula = (String)e.getParam();
                FormulaValiate formulaValiate = new FormulaValiate(this,entityMetadata);
                StringBuilder parseResult = formulaValiate.parseFormula(formula);

                Map<String,StringBuilder> result  = formulaValiate.checkFunction(parseResult);

                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(getDesignerKey(), VALIDATE_FORMULA, new Object[]{result});
            }
        }

        else if(CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING.equalsIgnoreCase(e.getActionId())){
            // Opens the custom rule service setting only for a non-blank parameter string; the
            // result returns through closedCallBack under the same action id.
            String  paramStr = (String) e.getParam();
            if(StringUtils.isNotBlank(paramStr)){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_devp_customserviceset");
                showParameter.getCustomParams().put("paramStr", paramStr);
                showParameter.getCustomParams().put(CURRENT_METADATA, this.getPageCache().get(CURRENT_METADATA));
                CloseCallBack callBack = new CloseCallBack(this, CALL_ACTION_SHOW_CUSTOM_RULE_SERVICE_SETTING);
                showParameter.setCloseCallBack(callBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }

        else if ("refreshEntityData".equals(e.getActionId())){
            this.refreshEntityData();
        }
    }

    @Override
    public void click(PropertyEvent e) {

        // When the entity has moved on since the cached version, the entity data is refreshed
        // first and the property editor is sent straight to the client, instead of going through
        // the base handling.
        if(!needRefreshEntityData()){
            super.click(e);
            return;
        }


        refreshEntityData();
        Property prop = PropertyEditHelper.getPropertyFromEvent(this.getView(), e);
        if (prop == null) {
            super.click(e);

            return;
        }

        Map<String, Object> editor = prop.getEditor();
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> data = new HashMap<>(3);
        data.put("itemId", e.getItemId());
        data.put("propertyName", e.getPropertName());
        data.put("data", editor);
        data.put("metaType", e.getMetaType());
        clientViewProxy.invokeControlMethod(this.getDesignerKey(), "propertyClick", new Object[]{data});

    }

    /**
     * Only bill and base forms track entity versions. A refresh is needed whenever the cached
     * version text differs from the stored entity version, including when nothing is cached yet.
     */
    private boolean needRefreshEntityData(){
        if(!"BillFormModel".equals(this.getPageCache().get("modelType")) &&
            !"BaseFormModel".equals(this.getPageCache().get("modelType"))){
            return false;
        }

        long latestVersion = getLatestEntityVersion();

        if(StringUtils.equals(getCachedEntityVersion(), String.valueOf(latestVersion))){
            return false;
        }
        return true;
    }

    /**
     * The version key depends on the metadata menu. Example: "listmeta" gives
     * "listmeta_latestEntityVersion"; a blank menu uses "formmeta".
     */
    private String getEntityVersionCacheKey(){
        String menuId = this.getPageCache().get("metaMenuId");

        if(StringUtils.isBlank(menuId)){
            menuId = "formmeta";
        }

        return String.format("%s_%s", menuId,"latestEntityVersion");
    }

    private String getCachedEntityVersion(){
        return this.getPageCache().get(getEntityVersionCacheKey());
    }


    /**
     * Sends the stored entity metadata and a matching entity tree (from the list sub designer on
     * the list menu) to the client, then records the version so the next check sees no change.
     */
    private void refreshEntityData(){
        if(!needRefreshEntityData()){
            return;
        }

        long latestVersion = getLatestEntityVersion();

        String id = this.getPageCache().get("id");
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
        Map<String, Object> result = new HashMap<>(2);

        result.put("entitymeta", designerMetadata.get("entitymeta"));

        if("listmeta".equals(this.getPageCache().get("metaMenuId"))){
            Map<String, Object> listViewMeta = this.openSubDesigner(designerMetadata,"ListMeta");
            result.put("entitytree",listViewMeta.get("entitytree"));
            result.put("designerType","listmeta");
        } else{
            result.put("entitytree",designerMetadata.get("entitytree"));
            result.put("designerType","formmeta");
        }

        sendRefreshEntityData(result);
        this.getPageCache().put(getEntityVersionCacheKey(), String.valueOf(latestVersion));
    }

    private void cacheProDesignerContent(Map<String, Object> proContent){
        if(proContent != null){
            // The current-metadata key holds only the form part of the content, which is what the
            // function and formula actions read; the other key holds every view.
            this.getPageCache().put(CURRENT_METADATA, SerializationUtils.toJsonString(proContent.get("formmeta")));
            this.getPageCache().put(CACHE_KEY_ALLMETADATA, SerializationUtils.toJsonString(proContent));
        }
    }

    private void sendRefreshEntityData( Map<String, Object> data){
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getDesignerKey(), "refreshEntityData", new Object[]{data});
    }



    private long getLatestEntityVersion(){
        String entityId = this.getPageCache().get(ENTITY_ID_KEY);
        // The entity's design row is read by the cached entity id, and its version is the number
        // used in the refresh checks.
        DesignEntityMeta data = (DesignEntityMeta) BusinessDataReader.read(entityId, OrmUtils.getDataEntityType(DesignEntityMeta.class),false);
       return  data.getVersion();

    }


    /**
     * Caches the base-info show parameters under "subFormShowParameter" and tells the client which
     * form the base-info slide opens and where it is placed.
     */
    private void setBaseInfoSlide(String formModelType,String metaMenuId){
        String formId = this.getBaseInfoFormId(metaMenuId);

        Map<String, Object> cusParams = new HashMap<>(10);
        cusParams.put("metaMenuId", metaMenuId);
        cusParams.put("formModelType",formModelType);
        cusParams.put("fromProFormDesigner", "true");
        cusParams.put(ENTITY_ID_KEY, this.getPageCache().get("id"));
        getPageCache().put("subFormShowParameter", SerializationUtils.toJsonString(cusParams));

        Map<String,Object>  map = new HashMap<>();
        map.put("direction","left");
        map.put("top",30);
        map.put("formId",formId);
        Map<String,Object> offset = new HashMap<>();
        offset.put("top","40");
        map.put("offsetInAllDC",offset);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setSlideBillFormId", map);
    }

    /**
     * The menu id comes from the argument, then the page cache, then defaults to "formmeta"; only
     * "listmeta" selects the list base-info form.
     */
    private String getBaseInfoFormId(String metaMenuId){
        if(StringUtils.isBlank(metaMenuId)){
            metaMenuId = this.getPageCache().get("metaMenuId");
        }
        String formId = "devpn_baseinfo";

        if(StringUtils.isBlank(metaMenuId)) {
            metaMenuId = "formmeta";
        }

        if("listmeta".equals(metaMenuId)){
            formId = "devpn_baseinfo_list";
        }
        return formId;
    }


    //合并老的基本信息数据到entity界面
    private boolean mergeBaseInfo2Web(String oldMenuId){
        // Fires a switch event at the base-info tab of the menu being left; its pending property
        // actions are replayed like a closed property editor. A cancel shows its message and
        // returns false, which stops the menu switch.
        IDesignerSubPagePlugin baseInfoTabPlugin = getDesignerTabPlugin(String.format("baseinfo_%s",oldMenuId));
        List<Map<String, Object>> setPropActionDatas = null;
        SwitchDesignerTabEvent switchEvent = new SwitchDesignerTabEvent(this, this.getView());
        // 合并当前entity
        if(baseInfoTabPlugin != null){
            baseInfoTabPlugin.fireEvent(switchEvent);
            setPropActionDatas =  switchEvent.getSetPropActionDatas();
            if(switchEvent.isCancel()){
                getView().showErrorNotification(switchEvent.getCancelMsg());
                return false;
            }
        }


        // 通知插件更新设置以外的数据
        if(setPropActionDatas != null){
            ClosedCallBackEvent cb = new ClosedCallBackEvent(this.getView(),"propertyEdit", setPropActionDatas);
            this.closedCallBack(cb);
        }

        return true;
    }
}
