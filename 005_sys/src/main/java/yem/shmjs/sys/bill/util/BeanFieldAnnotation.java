/*
 * Runtime field annotation that maps a bean field to a named dynamic field, giving its value type
 * (String by default) and decimal scale (2 by default).
 */
package yem.shmjs.sys.bill.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface BeanFieldAnnotation {
    String dynamicFiled();//映射的字段名
    Class classType() default String.class;//字段的类型
    int scale() default 2;//保留的小数位
}
