/*
 * Edits the precondition expression of a designer business rule. When the dialog is created it
 * builds a field tree from the form or entity metadata passed in custom parameters, shows it, and
 * caches it as JSON in the page cache. Operator buttons, leaf clicks in the tree and the function
 * picker all insert text into the expression text area through FormulaEditHelper. In standalone
 * mode OK checks the expression and description and returns an Id, type, description and condition
 * map to the parent. With the InContainer parameter, OK and Cancel are hidden and the expression
 * is parsed and returned as it closes; checkConfig and getOutConfig serve the host rule editor.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 前置条件编辑
 */
public class PreConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener, IBizRuleEditor {
    /**
     * Maps each operator button key to the text it inserts into the expression; initialize
     * registers a click listener for every key, so a button with that key must exist on the form.
     */
    final static Map<String, String> operationCharacter;

    static {
        operationCharacter = new HashMap<String, String>() {
            private static final long serialVersionUID = -6264470238648123248L;

            {
                put("plus", "+");
                put("subtract", "-");
                put("multiple", "*");
                put("divide", "/");
                put("equal", "=");

                put("less", "<");
                put("lessequal", "<=");
                put("leftparentheses", "(");
                put("greater", ">");
                put("greaterequal", ">=");
                put("squarebrackets", "<>");
                put("rightparentheses", ")");

                put("and", "and");
                put("in", "IN");
                put("notin", "NOTIN");
                put("not", "NOT");
                put("like", "LIKE");

                put("notlike", "NOT LIKE");
                put("or", "or");
                // These last two entries are commands rather than text: operation checks their
                // values and clears the expression or deletes from it instead of inserting them.
                put("clr", "CLR");
                put("backspace", "Backspace");

            }
        };
    }

    /**
     * The lowercase key is used for control-level calls and for clearing the text area, while
     * TEXT_AREA_FIELD is used when the model value is read or loaded.
     */
    final static String Key_ExpressionText = "textareafield";
    final static String Key_btnFunction = "btnfunction";
    private final static String BTN_OK = "btnok";
    private final static String BTN_CANCEL = "btncancel";
    private final static String IN_CONTAINER = "InContainer";
    private final static String TEXT_AREA_FIELD = "TextAreaField";
    private final static String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private final static String EXPRESSION = "Expression";
    private final static String CONDITION_DESCRIPT = "ConditionDescript";
    /**
     * Used both to read the appearance type from the context entries and as the type marker
     * written into the map returned on OK.
     */
    private static final String TYPE = "_Type_";
    private static final String FIELD_TREE = "fieldTree";
    private static final String CONTEXT = "context";
    private static final String FORM_META = "formmeta";

    @Override
    public void initialize() {
        // The keys are already lowercase, so toLowerCase matches the map key to the button key as
        // written.
        for (Map.Entry<String, String> entry : operationCharacter.entrySet()) {
            String key = entry.getKey().toLowerCase();
            Button btn = this.getControl(key);
            btn.addClickListener(this);
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // For rules triggered from a list or card container, the function picker button is hidden
        // and only operators and fields can be inserted.
        if (customParams != null && (RuleTriggerContainer.List.toString().equals(customParams.get("triggerContainer"))
                || RuleTriggerContainer.Card.toString().equals(customParams.get("triggerContainer")))) {
            this.getView().setVisible(false, Key_btnFunction);
        }
        // OK, Cancel and the function button use the same click handler; click tells them apart by
        // key before falling through to the operator handling.
        this.addClickListeners(Key_btnFunction, BTN_OK, BTN_CANCEL);
        TreeView tree = this.getView().getControl("TreeViewAp");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            this.closeAndReturn();
        } else if (BTN_CANCEL.equalsIgnoreCase(key)) {
            this.getView().close();
        } else if (Key_btnFunction.equalsIgnoreCase(key)) {
            this.showFuncSetting();
        } else if (key != null) {
            // Any other key here comes from one of the operator buttons registered in initialize,
            // so it is a key of operationCharacter.
            this.operation(key);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after each data binding, so both text controls get the instruction after their
        // values are in place.
        sendBase64Order();
    }

    private void sendBase64Order() {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The description control is addressed by its lowercase key; the expression control
        // already uses a lowercase key.
        clientViewProxy.invokeControlMethod(CONDITION_DESCRIPT.toLowerCase(), "transformModel", new Object[]{"base64"});
        clientViewProxy.invokeControlMethod(Key_ExpressionText, "transformModel", new Object[]{"base64"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the function picker opened by showFuncSetting uses this action id; other closed
        // dialogs are ignored here.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction)) { // 选择函数方法后的回调
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                return;
            }
            // A blank return means the picker was closed without choosing, so nothing is inserted.
            this.receiveFuncSetting((String) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * @Description: 公式编辑操作
     */
    public void operation(String operationKey) {
        String character = operationCharacter.get(operationKey);
        // Matches the value "CLR": the text area is emptied and the cursor is put back at position
        // 0 so the next insertion starts at the beginning.
        if (character.equalsIgnoreCase("clr")) {
            this.getModel().setValue(Key_ExpressionText, "");
            FormulaEditHelper.setCursorIndex(this.getView(), Key_ExpressionText, 0);
        } else if ("backspace".equalsIgnoreCase(character)) {
            // Matches the value "Backspace"; the helper edits the text area itself, and no map
            // value is inserted.
            FormulaEditHelper.backSpaceExpression(this.getView(), operationKey, Key_ExpressionText);
        } else {
            // Every other operator inserts its mapped text, for example the key "lessequal"
            // inserts "<=".
            FormulaEditHelper.insertExpression(this.getView(), operationKey, Key_ExpressionText, character);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent close) {
        // Only embedded use returns data on close; the standalone dialog returns its data from
        // closeAndReturn before closing.
        String inContainer = (String) this.getView().getFormShowParameter().getCustomParams().get(IN_CONTAINER);
        if (inContainer != null) {
            Map<String, Object> expField = new HashMap<>();
            String expression = (String) this.getModel().getValue(TEXT_AREA_FIELD);
            // 先解析表达式，有问题就提示无效的表达式
            try {
                // An expression that fails to parse is reported with the parser message appended.
                FormulaEngine.parseFormula(expression);
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("表达式有误:", "PreConditionEdit_0", BOS_DESIGNER_PLUGIN) + e.getMessage());
                // Returning here skips returnDataToParent, so the parent receives nothing for an
                // expression that does not parse.
                return;
            }
            expField.put(EXPRESSION, expression);
            // The parent receives only the raw expression under the key Expression, which is the
            // same shape getOutConfig serialises.
            this.getView().returnDataToParent(expField);
        }
    }

    /**
     * 点确定返回条件信息
     */
    private void closeAndReturn() {
        Map<String, Object> textMap = new HashMap<>();
        String textAreaField = null;
        String conditionDescript = null;
        // In embedded mode OK is hidden and beforeClosed returns the data, so this method does
        // nothing there.
        if (this.getView().getFormShowParameter().getCustomParams().get(IN_CONTAINER) != null) {
            return;
        }
        // A description value that is present but blank still enters this branch and is later
        // replaced by the expression text.
        if (this.getModel().getValue(CONDITION_DESCRIPT) != null) {
            // 压缩表达式中多余的空格并去掉换行
            if (this.getModel().getValue(TEXT_AREA_FIELD) != null) {
                // Runs of spaces become one space and line feeds are removed, for example "a  >
                // 1\n" becomes "a > 1"; tabs and carriage returns are left as they are.
                textAreaField = this.getModel().getValue(TEXT_AREA_FIELD).toString().replaceAll(" +", " ")
                        .replaceAll("\n", "");
                if (StringUtils.isBlank(textAreaField)) {
                    this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN));
                    return;
                }
                // The field tree is only cached when afterCreateNewData gets past its check of the
                // context and metaType parameters, so a missing tree means the dialog had no field
                // data.
                Object fieldTree = this.getPageCache().get(FIELD_TREE);
                if (fieldTree == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先添加字段", "PreConditionEdit_2", BOS_DESIGNER_PLUGIN));
                    return;
                }
                conditionDescript = this.getModel().getValue(CONDITION_DESCRIPT).toString();
                // A new string id is generated on each OK, so confirming an existing rule again
                // returns a different Id.
                textMap.put("Id", DBServiceHelper.genStringId());
                textMap.put(TYPE, "PreCondition");
                // A blank description falls back to the compressed expression, so the rule list
                // always shows some text.
                if (StringUtils.isBlank(conditionDescript)) {
                    conditionDescript = textAreaField;
                }
                textMap.put("RuleDescription", conditionDescript);
                textMap.put("RuleCondition", textAreaField);
                this.getView().returnDataToParent(textMap);
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN));
            }
        } else {
            // With neither description nor expression there is nothing to save and the dialog
            // closes without returning data; an expression without a description is refused.
            if (this.getModel().getValue(TEXT_AREA_FIELD) == null) {
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("条件描述不能为空", "PreConditionEdit_3", BOS_DESIGNER_PLUGIN));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Read before the null check below because the List and Card trigger containers change how
        // the tree is assembled later.
        Object triggerContainer = params.get("triggerContainer");
        boolean isProFormDesign = Boolean
                .parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isproformdesign"));
        boolean isEntityDesign = Boolean
                .parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isEntityDesign"));// 是否实体设计器
        // Both context and metaType are required; without them no tree is built or cached, and OK
        // later reports that fields must be added.
        if ((params.get(CONTEXT) == null) || (params.get("metaType") == null)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据为空,请重试", "PreConditionEdit_4", BOS_DESIGNER_PLUGIN));
            return;
        }
        boolean isInContainer = params.get(IN_CONTAINER) != null;
        if (isInContainer) {
            // Embedded mode hides OK, Cancel, the description control and a panel, leaving only
            // the expression editor.
            this.getView().setVisible(false, BTN_OK, BTN_CANCEL, CONDITION_DESCRIPT.toLowerCase(), "flexpanelap11");
        }

        List<Map<String, Object>> context = null;
        String metaType = params.get("metaType").toString();
        // These two flags decide the tree: isOnlyHeader limits it to header fields, and
        // buildByForm picks the form field tree over the entity field tree.
        boolean isOnlyHeader = true; // 是否只获取单据头字段
        boolean buildByForm = false; // 是否通过界面设计来获取字段
        // 构建树
        TreeNode root = new TreeNode();

        // 获取表单meta
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();

        // Multilingual text fields and auxiliary property fields are kept out of both option sets
        // so they cannot be picked.
        EntityFieldTreeBuildOption entityOption = new EntityFieldTreeBuildOption();
        entityOption.addInvalidClassTypes(MuliLangTextField.class); // 不需要显示多语字段
        entityOption.addInvalidClassTypes(MuliLangTextProp.class); // 不需要显示多语字段
        entityOption.addInvalidClassTypes(BasedataPropField.class); // 不需要显示辅助属性字段


        FormFieldTreeBuildOption formOption = new FormFieldTreeBuildOption();
        formOption.addInvalidClassTypes(MuliLangTextField.class); // 不需要显示多语字段
        formOption.addInvalidClassTypes(MuliLangTextProp.class); // 不需要显示多语字段
        formOption.addInvalidClassTypes(BasedataPropField.class); // 不需要显示辅助属性字段

        // In the card layout form designer, FlatFieldAp is also excluded from both trees.
        if (isProFormDesign) {
            formOption.addInvalidClassTypes(FlatFieldAp.class);
            entityOption.addInvalidClassTypes(FlatFieldAp.class);
        }
        if (FORM_META.equalsIgnoreCase(metaType)) {
            List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) params.get(CONTEXT);
            // 获取表单上实体meta
            context = propertyEditHelper.getEntityMeta(this.getView());
            // The third context list holds the selected appearance; its first entry's type decides
            // the scope, and without that list entry fields are included.
            if (contextList.size() > 2 && contextList.get(2) != null) {
                String apType = (String) contextList.get(2).get(0).get(TYPE);
                // For example "EntryAp" or "CardEntryRowAp" includes entry fields and "FieldAp"
                // keeps only header fields; a blank type keeps only header fields.
                isOnlyHeader = (StringUtils.isNotBlank(apType) && ((apType.contains("EntryAp")) || (apType.contains("Mobile"))
                        || (apType.startsWith("CardRow")) || (apType.startsWith("CardEntryRow")) || (apType.contains("ReportListAp"))
                        || (apType.contains("ListGridViewAp")))) ? false : true;
                if (isOnlyHeader == false) {
                    buildByForm = true;
                }
                // After the check above, a type containing "EntryAp" still includes entry fields
                // but uses the entity tree, while "CardEntryRowAp" does not contain that text and
                // uses the form tree.
                if (StringUtils.isNotBlank(apType) && apType.contains("EntryAp")) {
                    buildByForm = false;// 单据体表格AP,需要直接读取实体字段
                }
            } else {
                isOnlyHeader = false;
            }
        } else {
            if (isInContainer) {
                // When embedded, the context is already a flat list of entity items and entry
                // fields are always offered.
                context = (List<Map<String, Object>>) params.get(CONTEXT);
                isOnlyHeader = false;
            } else {
                List<List<Map<String, Object>>> contextEntityMeta = (List<List<Map<String, Object>>>) params.get(CONTEXT);
                context = contextEntityMeta.get(0);
                // Otherwise the first context list is the entity metadata and the first entry of
                // the second list names the selected item; a type ending in "EntryEntity" includes
                // entry fields.
                String entryType = (String) contextEntityMeta.get(1).get(0).get(TYPE);
                isOnlyHeader = (StringUtils.isNotBlank(entryType) && entryType.endsWith("EntryEntity")) ? false : true;
            }
            // Report forms override the choice above and show only main entity fields.
            if (Boolean.TRUE.equals(params.get("isReportForm"))) {
                // 报表只获取主实体字段
                isOnlyHeader = true;
            }
        }
        // 可以获取分录的实体字段
        if (!isOnlyHeader && (propertyEditHelper.getDesignFormView(getView()) != null || isProFormDesign)) {
            boolean includeParentEntity = true;
            // The selected item's id becomes the current entity, so the tree is scoped to that
            // entry and its parent but never its child entities.
            String itemId = propertyEditHelper.getItemId(this.getView());
            if (FORM_META.equalsIgnoreCase(metaType)) {
                Object form = propertyEditHelper.getFormMeta(this.getView());
                if (form != null) {
                    FormMetadata formMeta = FormTreeBuilder.deserialzeFormMetadata((List<Map<String, Object>>) form);
                    List<ControlAp<?>> aps = formMeta.getItems();
                    for (ControlAp<?> ap : aps) {
                        // Only the appearance whose id equals the selected item matters; the loop
                        // stops at the first match.
                        if (!ap.getId().equals(itemId)) {
                            continue;
                        }
                        if (ap instanceof EntryAp) {// 单据体编码
                            // A grid appearance's own id differs from its entry id, so the entry
                            // id is used as the current entity instead.
                            itemId = ((EntryAp) ap).getEntryId();
                            break;
                        } else if (ap instanceof CardEntryRowAp || ap instanceof CardRowPanelAp) {
                            // Card entry rows and card row panels leave out parent entity fields
                            // while keeping the appearance id as the current entity.
                            includeParentEntity = false;
                        }
                        break;
                    }
                }
            }
            entityOption.setCurrentEntity(itemId);
            entityOption.setIncludeChildEntity(false);
            entityOption.setIncludeParentEntity(includeParentEntity);

            formOption.setCurrentEntityId(itemId);
            formOption.setIncludeChildEntity(false);
            formOption.setIncludeParentEntity(includeParentEntity);

            // 卡片式布局表单设计器直接从formShowParameter中取值
            if (isProFormDesign) {
                // The card layout designer passes the entity id, form item id and parent flag
                // directly, and these replace the values worked out above.
                entityOption.setCurrentEntity(
                        (String) this.getView().getFormShowParameter().getCustomParam("entityItemId"));
                entityOption.setIncludeParentEntity(Boolean.parseBoolean(
                        (String) this.getView().getFormShowParameter().getCustomParam("includeParentEntity")));
                formOption.setCurrentEntityId((String) this.getView().getFormShowParameter().getCustomParam("itemId"));
                formOption.setIncludeParentEntity(Boolean.parseBoolean(
                        (String) this.getView().getFormShowParameter().getCustomParam("includeParentEntity")));
            }
        }else if( !isOnlyHeader  &&(  propertyEditHelper.getDesignFormView(getView()) != null ||  isEntityDesign) ){
            //获取实体字段
            boolean includeParentEntity = true;
            // In the entity designer the selected item id comes straight from the custom
            // parameters and parent entity fields are always included.
            String itemId = (String)this.getView().getFormShowParameter().getCustomParam("itemId");
            entityOption.setCurrentEntity(itemId);
            entityOption.setIncludeChildEntity(false);
            entityOption.setIncludeParentEntity(includeParentEntity);

            formOption.setCurrentEntityId(itemId);
            formOption.setIncludeChildEntity(false);
            formOption.setIncludeParentEntity(includeParentEntity);
        }
        // Set last so that both option sets follow the final scope decision whichever branch ran
        // above.
        entityOption.setOnlyBillHead(isOnlyHeader);
        formOption.setOnlyBillHead(isOnlyHeader);
        if (FORM_META.equalsIgnoreCase(metaType)) {
            List<Map<String, Object>> formMetas = propertyEditHelper.getFormMeta(this.getView());
            List<Map<String, Object>> entityMetas = propertyEditHelper.getEntityMeta(this.getView());
            if (isProFormDesign) { // 卡片式布局表单设计器直接从formShowParameter中取值
                // The card layout designer supplies form and entity metadata as JSON strings, and
                // these replace what the helper returned.
                String formStr = (String) this.getView().getFormShowParameter().getCustomParam("proFormStr");
                String entityStr = (String) this.getView().getFormShowParameter().getCustomParam("proEntityStr");
                formMetas = SerializationUtils.fromJsonStringToList(formStr, Map.class);
                entityMetas = SerializationUtils.fromJsonStringToList(entityStr, Map.class);
            }
            TreeNode otherNode = null;
            // Without entity metadata the form field tree is the only one that can be built,
            // whatever buildByForm says.
            if (buildByForm || entityMetas == null) {//填充字段
                otherNode = FormTreeBuilder.buildFormFieldTree(formMetas, entityMetas, formOption);
            }else{
                otherNode = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
            }
            // For list and card triggers the root is the entity field tree, and the children of
            // the tree built above are appended under it so both field sets can be picked.
            if (RuleTriggerContainer.List.toString().equals(triggerContainer)
                    || RuleTriggerContainer.Card.toString().equals(triggerContainer)) {
                // 追加多级列表根字段
                root = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
                // If the root has no child list yet, it takes the other node's list itself instead
                // of copying into it.
                if (otherNode != null && otherNode.getChildren() != null) {
                    // 追加根字段（主界面）节点
                    if (root.getChildren() == null) {
                        root.setChildren(otherNode.getChildren());
                    } else {
                        root.getChildren().addAll(otherNode.getChildren());
                    }
                }
            } else {// 非多级列表直接赋值
                // In other cases the root is exactly the tree built above.
                root = otherNode;
            }
        } else {
            // Entity metadata contexts always use the entity field tree scoped by entityOption.
            root = FormTreeBuilder.buildEntityFieldsTree(context, entityOption);
        }

        TreeView tree = this.getView().getControl("TreeViewAp");
        // The root is shown expanded so its first level of fields is visible when the dialog
        // opens.
        root.setIsOpened(true);
        // 添加节点
        tree.addNode(root);

        // 主界面部分赋值
        Object valueOb = params.get("value");
        // A value is passed only when an existing condition is being edited; a new one starts
        // empty.
        if (valueOb != null) {
            Map<String, Object> value;
            String expre = "";
            if (params.get(IN_CONTAINER) != null) {
                // Embedded callers pass the value as a JSON string in the same Expression shape
                // that getOutConfig produces.
                value = (Map<String, Object>) SerializationUtils.fromJsonString((String) valueOb, Map.class);
                if (value.containsKey(EXPRESSION)) {
                    expre = (String) value.get(EXPRESSION);
                }
            } else {
                // Standalone callers pass a map with the same RuleDescription and RuleCondition
                // keys that closeAndReturn returns.
                value = (Map<String, Object>) valueOb;
                this.getModel().setValue(CONDITION_DESCRIPT, value.get("RuleDescription"));
                expre = (String) value.get("RuleCondition");
            }
            this.getModel().setValue(TEXT_AREA_FIELD, expre);
        }
        // The tree is cached as JSON because treeNodeClick and showFuncSetting rebuild it from
        // here, and closeAndReturn requires it. If the early return above fires, nothing is cached
        // and OK reports that fields must be added.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    }

    /**
     * Double clicks are ignored; single clicks already insert the field.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    /**
     * 单击field树，将选择的字段名插入字段表达式中
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        //加载属性树，查找节点是否为叶子节点
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        // Identifies which rule designer opened the dialog; it only changes how field ids are
        // written.
        String ruleFormId = (String) this.getView().getFormShowParameter().getCustomParam("ruleFormId");
        // Clicks with no node id or a blank one insert nothing.
        if (e.getNodeId() != null && !"".equals(e.getNodeId().toString().trim())) {
            TreeNode node = root.getTreeNode((String) e.getNodeId(), 16);
            // Only leaf nodes are inserted; clicking a node that has children does nothing.
            if (!StringUtils.isBlank(node.getChildren())) { // 父节点不填充
                return;
            } else { // 填充叶节点
                String character = e.getNodeId().toString();
                // 列表业务规则中字段标识的点替换为下划线
                if ("ide_listclientrules".equals(ruleFormId)) {
                    // List rules replace dots with underscores, for example "entry.field" becomes
                    // "entry_field".
                    character = character.replaceAll("\\.", "_");
                }
                // The node id itself, not its display text, becomes the field reference in the
                // expression.
                FormulaEditHelper.insertExpression(this.getView(), "treeviewap", Key_ExpressionText, character);
            }
        }
    }

    /**
     * 校验配置合法性
     */
    public boolean checkConfig() {
        // Lets the host rule editor check the expression before it calls getOutConfig, with the
        // same parse and message as beforeClosed.
        String expression = (String) this.getModel().getValue(TEXT_AREA_FIELD);
        // 先解析表达式，有问题就提示无效的表达式
        try {
            FormulaEngine.parseFormula(expression);
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("表达式有误:", "PreConditionEdit_0", BOS_DESIGNER_PLUGIN) + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 获取输出参数
     */
    @Override
    public String getOutConfig() {
        // The expression is serialised as it stands, without the space and line feed compression
        // applied on OK.
        Map<String, Object> expField = new HashMap<>();
        String expression = (String) this.getModel().getValue(TEXT_AREA_FIELD);
        expField.put(EXPRESSION, expression);
        return SerializationUtils.toJsonString(expField);
    }

    private void showFuncSetting() {
        FunctionTypes functionTypes = FunctionTypes.get();
        // Reuses the tree cached by afterCreateNewData so the picker offers the same fields as
        // this dialog.
        String jsonNode = getPageCache().get(FIELD_TREE);
        TreeNode root = SerializationUtils.fromJsonString(jsonNode, TreeNode.class);
        List<Map<String, Object>> entityItems = getDesignItems();
        // The callback's action id matches the check in closedCallBack, which sends the chosen
        // function to receiveFuncSetting.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
        FuncSettingHelper.show(functionTypes, entityItems, root, null, this.getView(), closeCallBack);
    }

    private void receiveFuncSetting(String funcSetting) {
        // The text returned by the function picker is inserted as it is, the same way as an
        // operator or field.
        FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, Key_ExpressionText, funcSetting);
    }

    private List<Map<String, Object>> getDesignItems() {
        // 获取表单上的实体meta
        PropertyEditHelper helper = new PropertyEditHelper();
        // The design view's entity metadata comes first; the custom parameters are used only when
        // it is null.
        List<Map<String, Object>> items = helper.getEntityMeta(this.getView());
        boolean isProFormDesign = Boolean
                .parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isproformdesign"));
        boolean isEntityDesign = Boolean
                .parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isEntityDesign"));
        // When later branches also apply, each replaces the items, so the entity designer context
        // wins over card layout metadata, which wins over the raw context.
        if (items == null) {
            items = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
            if (isProFormDesign) {
                String entityStr = (String) this.getView().getFormShowParameter().getCustomParam("proEntityStr");
                // In the card layout designer the entity metadata is parsed from the proEntityStr
                // JSON string.
                items = SerializationUtils.fromJsonStringToList(entityStr, Map.class);
            }
            if(isEntityDesign){
                List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParam(CONTEXT);
                // In the entity designer the context is a list of lists, and its first list holds
                // the entity items.
                items = context.get(0);
            }
        }
        return items;
    }
}
