// Stand-in for the host platform: the driver. It plays the user and the host's event loop: it
// logs a user in, opens forms (plug-ins, events and data in the host's order), and acts on them.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.GaugeChart;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public final class Host {
    private static int pages;

    private Host() {
    }

    /** A fresh host: empty tables, no grants, no workflow plug-ins, nobody logged in. */
    public static void reset() {
        try {
            DB.connection();
            DB.createSchema();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        PermissionServiceHelper.revokeAll();
        WorkflowServiceHelper.clear();
        login(0L, null, 0L);
    }

    public static void login(long userId, String userName, long orgId) {
        RequestContext.set(new RequestContext(userId, userName, orgId));
    }

    /** Opens a form by id, as the host does: the licence check in preOpenForm included. */
    public static View open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    public static View open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static View open(FormShowParameter parameter, View parent) {
        View view = build(parameter, parent);
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.preOpenForm(e);
        }
        if (e.isCancel()) {
            view.refusal = e.getCancelMessage();
            (parent == null ? view : parent).showMessage(e.getCancelMessage());
            return view;
        }
        bind(view);
        return view;
    }

    /** Builds a form's view: its controls, model and plug-ins, through initialize and registerListener. */
    public static View build(FormShowParameter parameter, View parent) {
        View view = new View(parameter, parent, formMeta(parameter));
        JSONObject meta = view.meta;
        for (Map.Entry<String, Object> c : meta.getJSONObject("controls").entrySet()) {
            view.controls.put(c.getKey(), control(view, c.getKey(), c.getValue().toString()));
        }
        List<String> classes = meta.getJSONArray("plugins").toJavaList(String.class);
        classes.addAll(parameter.getCustPlugins());
        for (String name : classes) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.registerListener(new EventObject(view));
        }
        return view;
    }

    /** What follows preOpenForm: new or loaded data, beforeBindData, afterBindData, filter panels, lists. */
    public static void bind(View view) {
        Object pk = view.parameter instanceof BillShowParameter ? ((BillShowParameter) view.parameter).getPkId() : null;
        String entity = view.meta.getString("entity");
        view.model.data = pk != null && entity != null ? BusinessDataServiceHelper.loadSingle(pk, entity) : new DynamicObject(view.model.type);
        if (pk == null) {
            for (AbstractFormPlugin plugin : view.plugins) {
                plugin.afterCreateNewData(new EventObject(view));
            }
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.beforeBindData(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterBindData(new EventObject(view));
        }
        view.model.changed = false;
        JSONObject filters = view.meta.getJSONObject("filters");
        if (filters != null) {
            for (String kind : filters.keySet()) {
                List<FilterColumn> columns = new ArrayList<>();
                for (Object field : filters.getJSONArray(kind)) {
                    columns.add("common".equals(kind) ? new CommonFilterColumn(field.toString()) : new FilterColumn(field.toString()));
                }
                view.filterColumns.put(kind, columns);
            }
            for (AbstractFormPlugin plugin : view.plugins) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).filterContainerInit(new FilterContainerInitArgs(view.columns("common"), view.columns("fast")));
                }
            }
            for (Control c : view.controls.values()) {
                if (c instanceof FilterContainer) {
                    for (FilterContainerInitListener l : ((FilterContainer) c).getInitListeners()) {
                        l.filterContainerInit(new FilterContainerInitEvent(view.columns("scheme"), view.columns("fast")));
                    }
                }
            }
        }
        view.loadData();
    }

    private static JSONObject formMeta(FormShowParameter parameter) {
        JSONObject meta = EntityMetadataCache.getFormMeta(parameter.getFormId());
        if (parameter instanceof ListShowParameter && "bos_list".equals(parameter.getFormId())) {
            meta = EntityMetadataCache.getFormMeta(((ListShowParameter) parameter).getBillFormId() + "_list");
        }
        if (meta == null) {
            // A form with no metadata opens bare: it only keeps its show parameter.
            meta = new JSONObject();
        }
        for (String key : new String[]{"controls", "operations", "model"}) {
            meta.putIfAbsent(key, new JSONObject());
        }
        meta.putIfAbsent("plugins", new JSONArray());
        return meta;
    }

    private static Control control(View view, String key, String spec) {
        String[] kind = spec.split(":");
        switch (kind[0]) {
            case "Label": return new Label(key);
            case "Button": return new Button(key);
            case "TextEdit": return new TextEdit(key);
            case "BasedataEdit": return new BasedataEdit(key);
            case "ComboEdit": return new ComboEdit(key);
            case "EntryGrid": return new EntryGrid(key);
            case "Toolbar": return new Toolbar(key);
            case "RichTextEditor": return new RichTextEditor(key);
            case "GaugeChart": return new GaugeChart(key);
            case "FilterContainer": return new FilterContainer(key);
            case "BillList": return new BillList(key, kind.length > 1 ? kind[1] : view.meta.getString("list"), () -> view.loadList(key));
            default: return new Control(key);
        }
    }

    // ---- what the user does ----

    /** The user types a value; a cell makes its row the entry's current row. */
    public static void setValue(View view, String field, Object value, int row) {
        Property entry = view.model.entryOf(field, row);
        if (entry != null && row >= 0) {
            view.model.current.put(entry.name, row);
        }
        view.model.setValue(field, value, row);
    }

    public static void setValue(View view, String field, Object value) {
        setValue(view, field, value, -1);
    }

    /** The user adds an entry row; it becomes the current row. */
    public static int addRow(View view, String entry) {
        int row = view.model.createNewEntryRow(entry);
        view.model.changed = true;
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(new RowDataEntity[]{
                new RowDataEntity(row, view.model.getEntryEntity(entry).get(row))});
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterAddRow(e);
        }
        return row;
    }

    /** The user selects rows of an entry grid or a list. */
    public static void selectRows(View view, String key, int... rows) {
        Control c = view.getControl(key);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).getEntryState().setSelectedRows(rows);
        } else {
            BillList list = (BillList) c;
            list.clearSelection();
            for (int row : rows) {
                list.getSelectedRows().add(new ListSelectedRow(list.getRows().get(row).getPkValue(), row));
            }
        }
    }

    /** The user clicks a control (a label, a button, a field's button). */
    public static void click(View view, String key) {
        Control c = view.getControl(key);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(new EventObject(c));
        }
    }

    /** The user clicks the button of a field in an entry row; the row becomes current. */
    public static void click(View view, String key, int row) {
        view.model.current.put(view.model.entryOf(key, row).name, row);
        click(view, key);
    }

    public static void itemClick(View view, String toolbar, String itemKey) {
        Toolbar c = view.getControl(toolbar);
        for (ItemClickListener l : new ArrayList<>(c.getItemClickListeners())) {
            l.itemClick(new ItemClickEvent(c, itemKey));
        }
    }

    /** The user runs an operation; null when a plug-in cancelled it. */
    public static OperationResult invoke(View view, String key) {
        String kind = view.meta.getJSONObject("operations").getString(key);
        if (kind == null) {
            throw new IllegalArgumentException("no operation " + key + " on " + view.parameter.getFormId());
        }
        FormOperate op = "donothing".equals(kind) ? new Donothing(key) : "save".equals(kind) ? new Save(key)
                : "saveandnew".equals(kind) ? new SaveAndNew(key) : "delete".equals(kind) ? new Delete(key)
                : "exportlist".equals(kind) ? new ExportList(key) : new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        List<Object> selected = Arrays.asList(view.getSelectedRows().getPrimaryKeyValues());
        String entity = view.meta.getString("list");
        switch (kind) {
            case "save":
            case "submit":
            case "saveandnew":
                SaveServiceHelper.save(new DynamicObject[]{view.model.data});
                break;
            case "delete":
                DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", selected)});
                view.loadData();
                break;
            case "new":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(view.meta.getString("bill"));
                view.showForm(bill);
                break;
            case "enable":
            case "disable":
                for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", selected)})) {
                    obj.set("enable", "enable".equals(kind) ? "1" : "0");
                    SaveServiceHelper.update(new DynamicObject[]{obj});
                }
                view.loadData();
                break;
            case "refresh":
                view.loadData();
                break;
            default:
                break;
        }
        OperationResult result = new OperationResult(true, null);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The user clicks a hyperlink cell of a list row; the selection stays as it is. */
    public static void clickLink(View view, String listKey, String field, int row) {
        BillList list = view.getControl(listKey);
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, field, row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        for (HyperLinkClickListener l : list.getHyperLinkListeners()) {
            l.hyperLinkClick(e);
        }
    }

    /** The user answers the open confirm: OK or Yes answers Yes, the other button No. */
    public static void answer(View view, boolean affirmative) {
        ConfirmCallBackListener listener = view.confirmListener;
        view.confirm = null;
        view.confirmListener = null;
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(),
                affirmative ? MessageBoxResult.Yes : MessageBoxResult.No);
        for (AbstractFormPlugin plugin : view.plugins) {
            if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(e);
            }
        }
    }

    /** The user searches from the filter panel with scheme and fast filters. */
    public static void search(View view, String key, List<QFilter> scheme, List<QFilter> fast) {
        FilterContainer c = view.getControl(key);
        for (SearchClickListener l : c.getSearchListeners()) {
            l.click(new SearchClickEvent(new FilterParameter(new ArrayList<>(scheme), null), new ArrayList<>(fast)));
        }
    }

    public static void clickNode(View view, String nodeId) {
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).treeNodeClick(new TreeNodeEvent(view, nodeId));
            }
        }
    }

    /** The rows a base data field offers the user, after its plug-ins filtered them. */
    public static DynamicObjectCollection f7(View view, String key) {
        BasedataEdit c = view.getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(view.model.entryOrMain(key).ref);
        for (BeforeF7SelectListener l : c.getBeforeF7SelectListeners()) {
            l.beforeF7Select(new BeforeF7SelectEvent(c, list));
        }
        return QueryServiceHelper.query(list.getBillFormId(), "id", list.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
    }

    /** Imports a row into the bill form's entity; a refused row shows its message and is not stored. */
    public static boolean importData(View view, Map<String, Object> data) {
        try {
            for (AbstractFormPlugin plugin : view.plugins) {
                plugin.beforeImportData(new BeforeImportDataEventArgs(data));
            }
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return false;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(view.meta.getString("entity"));
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String[] path = e.getKey().split("\\.");
            if (path.length == 1) {
                obj.set(path[0], e.getValue());
            } else if ("number".equals(path[1])) {
                DynamicObject ref = QueryServiceHelper.queryOne(obj.getDynamicObjectType().getProperty(path[0]).ref, "id",
                        new QFilter[]{new QFilter("number", "=", e.getValue())});
                obj.set(path[0], ref == null ? null : ref.getPkValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return true;
    }

    /** A form's view: its plug-ins, model, controls, page cache and what it showed. */
    public static final class View implements IListView, IFormController {
        public final FormShowParameter parameter;
        public final View parent;
        final JSONObject meta;
        final List<AbstractFormPlugin> plugins = new ArrayList<>();
        final Map<String, Control> controls = new LinkedHashMap<>();
        final Model model;
        final Map<String, String> cache = new HashMap<>();
        final Map<String, List<FilterColumn>> filterColumns = new HashMap<>();
        final ControlFilters controlFilters = new ControlFilters();
        /** Notifications and messages in the order shown, each as "kind: text". */
        public final List<String> shown = new ArrayList<>();
        public final List<View> children = new ArrayList<>();
        public final Set<String> hidden = new HashSet<>();
        public final Set<String> disabled = new HashSet<>();
        public String refusal;
        public String title;
        public String confirm;
        ConfirmCallBackListener confirmListener;
        Object returnData;
        public boolean closed;
        private final String pageId = "page" + (++pages);

        View(FormShowParameter parameter, View parent, JSONObject meta) {
            this.parameter = parameter;
            this.parent = parent;
            this.meta = meta;
            String entity = meta.getString("entity");
            DynamicObjectType type = entity != null ? EntityMetadataCache.getDataEntityType(entity)
                    : EntityMetadataCache.buildType(parameter.getFormId(), null, meta.getJSONObject("model"));
            this.model = new Model(this, type);
        }

        /** The last notification or message shown, or null. */
        public String last() {
            return shown.isEmpty() ? null : shown.get(shown.size() - 1);
        }

        public List<FilterColumn> columns(String kind) {
            return filterColumns.computeIfAbsent(kind, k -> new ArrayList<>());
        }

        /** The newest child form this one opened. */
        public View child() {
            return children.isEmpty() ? null : children.get(children.size() - 1);
        }

        public DynamicObjectCollection rows(String listKey) {
            return this.<BillList>getControl(listKey).getRows();
        }

        void loadList(String key) {
            BillList list = getControl(key);
            List<QFilter> filters = new ArrayList<>();
            if (parameter instanceof ListShowParameter) {
                filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            }
            // The filter panel's default values filter the list; a list given as one value counts as its items.
            for (String kind : new String[]{"common", "fast"}) {
                for (FilterColumn column : columns(kind)) {
                    List<Object> values = new ArrayList<>();
                    for (Object value : column.getDefaultValues()) {
                        values.addAll(value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value));
                    }
                    if (!values.isEmpty()) {
                        filters.add(new QFilter(column.getFieldName(), "in", values));
                    }
                }
            }
            SetFilterEvent e = new SetFilterEvent(filters);
            for (AbstractFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).setFilter(e);
                }
            }
            filters.addAll(list.getClientQueryFilterParameter().getQFilters());
            filters.addAll(list.getQueryFilterParameter().getQFilters());
            String columns = meta.getString("columns");
            list.setRows(QueryServiceHelper.query(list.getEntity(), "id" + (columns == null ? "" : "," + columns),
                    filters.toArray(new QFilter[0]), meta.getString("order")));
        }

        @Override
        public void loadData() {
            for (Control c : controls.values()) {
                if (c instanceof BillList) {
                    loadList(c.getKey());
                }
            }
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Control> T getControl(String key) {
            return (T) controls.get(key);
        }

        @Override
        public IPageCache getPageCache() {
            return new IPageCache() {
                @Override
                public String get(String key) {
                    return cache.get(key);
                }

                @Override
                public void put(String key, String value) {
                    cache.put(key, value);
                }

                @Override
                public void put(Map<String, String> values) {
                    cache.putAll(values);
                }

                @Override
                public void remove(String key) {
                    cache.remove(key);
                }
            };
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return parameter;
        }

        @Override
        public IFormView getParentView() {
            return parent;
        }

        @Override
        public String getPageId() {
            return pageId;
        }

        @Override
        public <T> T getService(Class<T> type) {
            return type.isInstance(this) ? type.cast(this) : null;
        }

        @Override
        public void close() {
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeClosed(e);
            }
            if (e.isCancel()) {
                return;
            }
            closed = true;
            if (parent != null && parameter.getCloseCallBack() != null) {
                ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
                ((AbstractFormPlugin) parameter.getCloseCallBack().getPlugin()).closedCallBack(closedEvent);
            }
        }

        @Override
        public void returnDataToParent(Object data) {
            returnData = data;
        }

        @Override
        public void setEnable(Boolean enable, String... keys) {
            for (String key : keys) {
                if (enable) {
                    disabled.remove(key);
                } else {
                    disabled.add(key);
                }
            }
        }

        @Override
        public void setVisible(Boolean visible, String... keys) {
            for (String key : keys) {
                if (visible) {
                    hidden.remove(key);
                } else {
                    hidden.add(key);
                }
            }
        }

        @Override
        public void setFormTitle(LocaleString title) {
            this.title = title.getLocaleValue();
        }

        @Override
        public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            // The options argument is ignored in this stub. The message is recorded and the
            // listener kept, whatever buttons were asked for, whereas the platform's confirm box
            // shows the buttons that the options choose.
            confirm = message;
            confirmListener = listener;
            shown.add("confirm: " + message);
        }

        @Override
        public void showConfirm(String message, MessageBoxOptions options) {
            showConfirm(message, options, null);
        }

        @Override
        public void showForm(FormShowParameter parameter) {
            children.add(open(parameter, this));
        }

        @Override
        public void showMessage(String message) {
            shown.add("message: " + message);
        }

        @Override
        public void showErrMessage(String message, String detail) {
            shown.add("error: " + message + " " + detail);
        }

        @Override
        public void showErrorNotification(String message) {
            shown.add("error: " + message);
        }

        @Override
        public void showSuccessNotification(String message) {
            shown.add("success: " + message);
        }

        @Override
        public void showSuccessNotification(String message, int duration) {
            // The duration is ignored in this stub, while the platform keeps the notification on
            // screen for the given time.
            showSuccessNotification(message);
        }

        @Override
        public void showTipNotification(String message) {
            shown.add("tip: " + message);
        }

        @Override
        public void showTipNotification(String message, int duration) {
            // As with success notifications, this stub drops the duration that the platform uses
            // to decide how long the tip stays on screen.
            showTipNotification(message);
        }

        /**
         * The updateView overloads have empty bodies in this stub because it has no client to
         * refresh. On the platform, they send the current values of the whole form, of one
         * control, or of one entry row to the client.
         */
        @Override
        public void updateView() {
        }

        @Override
        public void updateView(String key) {
        }

        @Override
        public void updateView(String key, int row) {
        }

        @Override
        public ListSelectedRowCollection getSelectedRows() {
            BillList list = getControl("billlistap");
            return list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
        }

        @Override
        public ControlFilters getControlFilters() {
            return controlFilters;
        }

        @Override
        public TreeModel getTreeModel() {
            return new TreeModel(new TreeNode(meta.getString("treeRoot")));
        }
    }

    /** A form's data: one object of the form's type, with entries, current rows and a changed flag. */
    public static final class Model implements IDataModel {
        private final View view;
        final DynamicObjectType type;
        DynamicObject data;
        final Map<String, Integer> current = new HashMap<>();
        private int init;
        boolean changed;

        Model(View view, DynamicObjectType type) {
            this.view = view;
            this.type = type;
        }

        /** The entry holding a field: when a row is given, an entry's field wins over a main one. */
        Property entryOf(String field, int row) {
            if (row < 0 && type.getProperty(field) != null) {
                return null;
            }
            for (Property p : type.props.values()) {
                if ("entry".equals(p.type) && p.entryType.getProperty(field) != null) {
                    return p;
                }
            }
            return null;
        }

        Property entryOrMain(String field) {
            Property entry = entryOf(field, -1);
            return entry == null ? type.getProperty(field) : entry.entryType.getProperty(field);
        }

        private DynamicObject target(String field, int row) {
            Property entry = entryOf(field, row);
            if (entry == null) {
                if (type.getProperty(field) == null) {
                    throw new IllegalArgumentException("no field " + field + " on " + type.getName());
                }
                return data;
            }
            return getEntryEntity(entry.name).get(row < 0 ? getEntryCurrentRowIndex(entry.name) : row);
        }

        @Override
        public Object getValue(String name) {
            return getValue(name, -1);
        }

        @Override
        public Object getValue(String name, int row) {
            return target(name, row).get(name);
        }

        @Override
        public void setValue(String name, Object value) {
            setValue(name, value, -1);
        }

        @Override
        public void setValue(String name, Object value, int row) {
            Property entry = entryOf(name, row);
            int index = entry == null ? -1 : row < 0 ? getEntryCurrentRowIndex(entry.name) : row;
            DynamicObject target = target(name, index);
            Object old = target.get(name);
            target.set(name, value);
            Object now = target.get(name);
            if (init > 0 || same(old, now)) {
                return;
            }
            changed = true;
            PropertyChangedArgs e = new PropertyChangedArgs(target.getDynamicObjectType().getProperty(name),
                    new ChangeData[]{new ChangeData(index, target, old, now)});
            for (AbstractFormPlugin plugin : view.plugins) {
                plugin.propertyChanged(e);
            }
        }

        private static boolean same(Object a, Object b) {
            if (a instanceof BigDecimal && b instanceof BigDecimal) {
                return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
            }
            if (a instanceof DynamicObject || b instanceof DynamicObject) {
                return a != null && b != null && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
            }
            return Objects.equals(a, b);
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entry) {
            return data.getDynamicObjectCollection(entry);
        }

        @Override
        public int getEntryCurrentRowIndex(String entry) {
            return current.getOrDefault(entry, getEntryEntity(entry).isEmpty() ? -1 : 0);
        }

        @Override
        public int getEntryRowCount(String entry) {
            return getEntryEntity(entry).size();
        }

        @Override
        public int createNewEntryRow(String entry) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
            current.put(entry, rows.size() - 1);
            return rows.size() - 1;
        }

        @Override
        public int[] batchCreateNewEntryRow(String entry, int count) {
            int[] rows = new int[count];
            for (int i = 0; i < count; i++) {
                rows[i] = createNewEntryRow(entry);
            }
            return rows;
        }

        @Override
        public void deleteEntryData(String entry) {
            getEntryEntity(entry).clear();
            current.remove(entry);
        }

        @Override
        public void deleteEntryRows(String entry, int[] rows) {
            BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(rows);
            for (AbstractFormPlugin plugin : view.plugins) {
                plugin.beforeDeleteRow(e);
            }
            int[] sorted = rows.clone();
            Arrays.sort(sorted);
            for (int i = sorted.length - 1; i >= 0; i--) {
                getEntryEntity(entry).remove(sorted[i]);
            }
            current.remove(entry);
            changed = true;
        }

        @Override
        public void beginInit() {
            init++;
        }

        @Override
        public void endInit() {
            init--;
        }

        @Override
        public boolean getDataChanged() {
            return changed;
        }

        @Override
        public void setDataChanged(boolean changed) {
            this.changed = changed;
        }
    }
}
