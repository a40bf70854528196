// Stand-in for the host platform: reflection helpers.
package kd.bos.orm.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
	private ReflectionUtils() {
	}

	public static void makeAccessible(Method method) {
		method.setAccessible(true);
	}

	public static void makeAccessible(Field field) {
		field.setAccessible(true);
	}
}
