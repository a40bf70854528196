// Stand-in for the host platform: a variable of a warning formula.
package kd.bos.service.earlywarn.var;

public interface IVariableMode {
}
