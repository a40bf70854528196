// Stand-in for the host platform: a write-back value was computed.
package kd.bos.entity.botp.plugin.args;

public class AfterCalcWriteValueEventArgs {
}
