// Stand-in for the host platform: a view (form or list) with its plug-ins, recording what a person would see.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Simulates a form or list view in memory. show opens a view from a show parameter and loads the
 * stored object through Store. It then creates the plug-ins bound to the entity and fires the
 * opening events through fire, which calls each plug-in in order over a copy of the list. The
 * click, select and operation methods stand in for what a person does. What the plug-ins would
 * show (notifications, messages, enabled and visible keys, refreshed keys and child views) is only
 * recorded in fields to be read back.
 */
public class View implements IFormView {
	private static final String[] CONTROLS = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.ext.form.control.", "kd.bos.list."};
	private final String entityId;
	private FormShowParameter showParameter = new FormShowParameter();
	private Model model;
	private boolean list;
	private View parent;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final List<String> notifications = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private final List<View> children = new ArrayList<>();
	private final Set<String> updated = new LinkedHashSet<>();
	private final Map<String, String> pageCache = new HashMap<>();
	private List<QFilter> listFilters = new ArrayList<>();
	private Object returnData;
	private boolean closed;

	public View(String entityId) {
		this.entityId = entityId;
	}

	/** Opens a new form of the entity. */
	public static View create(String entity) {
		View v = new View(entity);
		v.open(null);
		return v;
	}

	/** Opens the stored object of the entity. */
	public static View edit(String entity, Object pk) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(entity);
		p.setPkId(pk);
		return show(p, null);
	}

	/** Opens the list of the entity. */
	public static View list(String entity) {
		return show(ShowFormHelper.createShowListForm(entity, false), null);
	}

	/** Opens what a show parameter names, as a child of {@code parent} (may be null). */
	public static View show(FormShowParameter p, View parent) {
		boolean isList = p instanceof ListShowParameter;
		View v = new View(isList ? ((ListShowParameter) p).getBillFormId() : p.getFormId());
		v.showParameter = p;
		v.parent = parent;
		v.list = isList;
		// a bill opened in ADDNEW status is a new bill, whatever pk it names
		Object pk = p instanceof BillShowParameter && p.getStatus() != OperationStatus.ADDNEW ? ((BillShowParameter) p).getPkId() : null;
		v.open(pk == null ? null : Store.find(v.entityId, pk));
		return v;
	}

	/** Creates the plug-ins bound to the entity and fires the opening events. */
	protected void open(DynamicObject data) {
		model = new Model(this, entityId, data == null ? DynamicObject.create(entityId) : data);
		if (data == null && !list) {
			model.getDataEntity().set(Forms.statusField(entityId), "A");
		}
		for (String key : Forms.list(entityId + ".locked")) {
			enabled.put(key, false);
		}
		for (Object p : Forms.plugins(entityId + (list ? ".list" : ".form"))) {
			AbstractFormPlugin plugin = (AbstractFormPlugin) p;
			plugin.initialize(this);
			plugins.add(plugin);
		}
		EventObject e = new EventObject(this);
		fire(p -> p.registerListener(e));
		if (list) {
			SetFilterEvent filter = new SetFilterEvent(this, new QFilter("org", "=", RequestContext.get().getOrgId()));
			fire(p -> ((AbstractListPlugin) p).setFilter(filter));
			listFilters = new ArrayList<>(filter.getQFilters());
			listFilters.addAll(((ListShowParameter) showParameter).getListFilterParameter().all());
			if (filter.getSpecialDataPermQFilter() != null) {
				listFilters.add(filter.getSpecialDataPermQFilter());
			}
			return;
		}
		if (data == null) {
			Defaults.apply(model, entityId);
			fire(p -> p.afterCreateNewData(e));
		}
		fire(p -> p.beforeBindData(e));
		fire(p -> p.afterBindData(e));
	}

	/** Calls every plug-in of the view, in order. */
	public void fire(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			event.accept(p);
		}
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	// ---- what a person does ----

	/** Clicks a button or field that plug-ins listen to. */
	public void click(String key) {
		Button source = new Button();
		source.initialize(key, this);
		EventObject e = new EventObject(source);
		fire(p -> {
			if (p.getClickKeys().contains(key)) {
				p.click(e);
			}
		});
	}

	/** Clicks a toolbar item. */
	public void itemClick(String itemKey) {
		ItemClickEvent e = new ItemClickEvent(this, itemKey);
		fire(p -> p.itemClick(e));
	}

	/** Clicks a hyperlink of a list row, which focuses that row (the checked rows stay as they are); returns whether a plug-in cancelled the default. */
	public boolean hyperLinkClick(String fieldName, int row) {
		((BillList) getControl("billlistap")).setCurrentSelectedRowInfo(listRow(getListRows().get(row).getPkValue()));
		HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName, row);
		fire(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
		return args.isCancel();
	}

	/** Opens the F7 picker of a reference field; returns the picker's show parameter with its filters. */
	public ListShowParameter f7(String key, int row) {
		BasedataEdit edit = getControl(key);
		String entry = model.entryOf(key);
		String ref = model.getDataEntityType().refEntity(key, entry == null ? model.getDataEntity() : model.getEntryRowEntity(entry, row));
		ListShowParameter p = ShowFormHelper.createShowListForm(ref, true);
		IDataEntityProperty prop = model.property(key);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, p);
		for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
			l.beforeF7Select(e);
		}
		return p;
	}

	public ListShowParameter f7(String key) {
		return f7(key, 0);
	}

	/** Focuses a row of an entry. */
	public void setCurrentRow(String entryKey, int row) {
		model.setCurrentRow(entryKey, row);
	}

	/** Selects list rows by bill pk. */
	public void select(Object... pks) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (Object pk : pks) {
			rows.add(listRow(pk));
		}
		select(rows);
	}

	private ListSelectedRow listRow(Object pk) {
		ListSelectedRow row = new ListSelectedRow(pk);
		DynamicObject obj = Store.find(bills(), pk);
		if (obj != null) {
			row.setBillNo(obj.getString("billno"));
			row.setMainOrgId(obj.getLong("org.id"));
		}
		return row;
	}

	public void select(ListSelectedRowCollection rows) {
		BillList list = getControl("billlistap");
		list.setSelectedRows(rows);
	}

	/** The stored objects a list shows under its filters. */
	public List<DynamicObject> getListRows() {
		return Query.load(bills(), listFilters.toArray(new QFilter[0]), null);
	}

	/** The entity whose bills a list form shows: {@code <list>.bills} in the forms file, else its own. */
	private String bills() {
		String bills = Forms.get(entityId + ".bills");
		return bills == null ? entityId : bills;
	}

	public List<QFilter> getListFilters() {
		return listFilters;
	}

	// ---- what a person sees ----

	public List<String> getNotifications() {
		return notifications;
	}

	public List<String> getMessages() {
		return messages;
	}

	/** Enabled unless a plug-in disabled the key. */
	public boolean isEnabled(String key) {
		return enabled.getOrDefault(key, true);
	}

	public boolean isVisible(String key) {
		return visible.getOrDefault(key, true);
	}

	public List<View> getChildren() {
		return children;
	}

	/** The last view this one showed. */
	public View lastChild() {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public boolean isClosed() {
		return closed;
	}

	public Object getReturnData() {
		return returnData;
	}

	/** The keys refreshed by updateView ("" for the whole view). */
	public Set<String> getUpdated() {
		return updated;
	}

	// ---- IFormView ----

	@Override
	public Model getModel() {
		return model;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			c = newControl(key);
			if (c == null) {
				return null;
			}
			c.initialize(key, this);
			controls.put(key, c);
		}
		return (T) c;
	}

	private Control newControl(String key) {
		String declared = Forms.get(entityId + ".control." + key);
		if (declared != null) {
			for (String pkg : CONTROLS) {
				try {
					return (Control) Class.forName(declared.contains(".") ? declared : pkg + declared).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					// next package
				}
			}
			throw new IllegalStateException("control class " + declared);
		}
		if (list && "billlistap".equals(key)) {
			return new BillList();
		}
		kd.bos.entity.MainEntityType type = model.getDataEntityType();
		if (type.isEntry(key) || model.getDataEntity().values().get(key) instanceof List) {
			return new kd.bos.form.control.EntryGrid();
		}
		if (type.refEntity(key) != null) {
			return new kd.bos.form.field.RefBillEdit();
		}
		if (Forms.get(entityId + ".combo." + key) != null) {
			return new kd.bos.form.field.ComboEdit();
		}
		return model.hasField(key) ? new Control() : null;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public View getParentView() {
		return parent;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return pageCache.get(key);
			}

			@Override
			public void put(String key, String value) {
				pageCache.put(key, value);
			}

			@Override
			public void remove(String key) {
				pageCache.remove(key);
			}
		};
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	@Override
	public void setVisible(Boolean show, String... keys) {
		for (String key : keys) {
			visible.put(key, show);
		}
	}

	@Override
	public void updateView() {
		// Only records that the whole view was asked to refresh and redraws nothing, unlike the
		// platform, which pushes the refreshed view to the client.
		updated.add("");
	}

	@Override
	public void updateView(String key) {
		updated.add(key);
	}

	@Override
	public void showTipNotification(String message) {
		// Tip, error and success notifications all go into the same list, so their kind is lost;
		// the platform shows each one to the user.
		notifications.add(message);
	}

	@Override
	public void showMessage(String message) {
		messages.add(message);
	}

	@Override
	public void showErrorNotification(String message) {
		notifications.add(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		notifications.add(message);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		// The child view is opened at once, in process, and kept in children, where the platform
		// would send the form to the client.
		children.add(show(parameter, this));
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	/** Closes the view; the parent plug-in named in the close callback hears of it with the return data. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		CloseCallBack callBack = showParameter.getCloseCallBack();
		if (parent != null && callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
			((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
		}
	}

	/** Closes the view with return data, as a picker does. */
	public void close(Object data) {
		returnDataToParent(data);
		close();
	}

	@Override
	public void sendFormAction(IFormView view) {
		// nothing to push: views here are in process
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	/** Runs an operation the way a toolbar button does. */
	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		FormOperate operate = new FormOperate(operateKey, option);
		ListSelectedRowCollection selected = list ? ((BillList) getControl("billlistap")).getSelectedRows() : new ListSelectedRowCollection();
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
		fire(p -> p.beforeDoOperation(before));
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			return result;
		}
		if ("refresh".equals(operateKey)) {
			DynamicObject stored = Store.find(entityId, model.getDataEntity().getPkValue());
			if (stored != null) {
				model.reload(stored);
				EventObject e = new EventObject(this);
				fire(p -> p.beforeBindData(e));
				fire(p -> p.afterBindData(e));
			}
		} else if ("close".equals(operateKey)) {
			close();
		} else if (Operations.isServerOperation(bills(), operateKey)) {
			DynamicObject[] objs;
			if (list) {
				List<DynamicObject> rows = new ArrayList<>();
				for (Object pk : selected.getPrimaryKeyValues()) {
					rows.add(Store.find(bills(), pk));
				}
				objs = rows.toArray(new DynamicObject[0]);
			} else {
				objs = new DynamicObject[] {model.getDataEntity()};
			}
			result = Operations.run(operateKey, bills(), objs, option);
			if (!result.isSuccess()) {
				showErrorNotification(result.getMessage());
			}
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
		fire(p -> p.afterDoOperation(after));
		return result;
	}

	/** The model as the plug-ins' interface. */
	public IDataModel model() {
		return model;
	}
}
