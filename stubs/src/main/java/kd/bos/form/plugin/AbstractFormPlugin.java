// Stand-in for the host platform: the base of form plug-ins, with the events a view fires.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin {
	private IFormView view;
	private final Set<String> clickKeys = new LinkedHashSet<>();
	private final Set<String> itemClickKeys = new LinkedHashSet<>();

	/** Called by the host when the view creates the plug-in. */
	public void initialize(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public <T> T getControl(String key) {
		return view.getControl(key);
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	/**
	 * Only records the keys; the platform's method finds each keyed control and adds this plug-in
	 * as its click listener.
	 */
	public void addClickListeners(String... keys) {
		clickKeys.addAll(java.util.Arrays.asList(keys));
	}

	/**
	 * Only records the keys, unlike the platform, which registers this plug-in for item clicks.
	 */
	public void addItemClickListeners(String... keys) {
		itemClickKeys.addAll(java.util.Arrays.asList(keys));
	}

	/** The keys whose clicks this plug-in listens to. */
	public Set<String> getClickKeys() {
		return clickKeys;
	}

	public Set<String> getItemClickKeys() {
		return itemClickKeys;
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	public void click(EventObject evt) {
	}

	public void itemClick(ItemClickEvent evt) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void beforeImportEntry(BeforeImportEntryEventArgs e) {
	}
}
