package example;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part, once: store an enabled department fund rate, open a new one (its plug-in sets and locks the
 * start date), save a record whose range overlaps, and print what the form and the operation show.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("uav6_departmentfundrate");
		rate.set("number", "BMFL-001");
		rate.set("enable", "1");
		rate.set("uav6_effectivitystart", day.parse("2024-01-01"));
		rate.set("uav6_effectiveend", day.parse("2024-06-30"));
		SaveServiceHelper.save(new DynamicObject[] {rate});

		View form = View.create("uav6_departmentfundrate");
		System.out.println("start date: " + day.format(form.getModel().getValue("uav6_effectivitystart"))
				+ ", editable: " + form.isEnabled("uav6_effectivitystart"));

		form.getModel().setValue("number", "BMFL-002");
		form.getModel().setValue("uav6_effectivitystart", day.parse("2024-06-01"));
		form.getModel().setValue("uav6_effectiveend", day.parse("2024-12-31"));
		OperationResult result = form.invokeOperation("save");
		System.out.println("save: " + (result.isSuccess() ? "saved" : "refused: " + result.getMessage()));
	}
}
