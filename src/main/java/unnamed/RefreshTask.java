/*
 * Timer task that, each time it fires, runs the owner's opcodes at its repeat index.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
  private final ExecInterval owner;

  RefreshTask(ExecInterval owner)
  {
    this.owner = owner;
  }

  public final void run() {
    owner.runOpcodes(ExecInterval.REPEAT_INDEX);
  }
}
