// Stand-in for the host platform: the editor of a field referencing a bill.
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
}
