/*
 * Background loop that repaints the controller's canvas on demand. requestRepaint starts the
 * thread on its first call and only wakes it afterwards. stopRunning ends the loop and always
 * returns false.
 */
package unnamed;

final class RepaintThread
  implements Runnable
{
  private Thread thread;
  private boolean running;
  private boolean repaintPending;
  private final ContentController host;

  RepaintThread(ContentController controller)
  {
    host = controller;

    running = true;

    repaintPending = true;
  }

  public final void run() {
    while (running) {
      // The flag is cleared before painting, so a request arriving during the repaint sets it
      // again and prevents the wait.
      repaintPending = false;

      host.canvas.repaint();

      if (!repaintPending)
        synchronized (this) {
          try {
            // Checked again under the lock so a notify sent between the first check and wait() is
            // not lost.
            if (!repaintPending)
              wait();
          }
          catch (InterruptedException ie) {
            ie.printStackTrace();
          }
        }
    }
  }

  static boolean stopRunning(RepaintThread worker, boolean value) {
    worker.running = false;
    synchronized (worker) {
      worker.notifyAll();
    }

    return false;
  }

  static void requestRepaint(RepaintThread worker) {
    worker.repaintPending = true;

    if (worker.thread != null) {
      synchronized (worker) {
        worker.notifyAll();
      }
    }
    else {
      worker.thread = new Thread(worker);

      worker.thread.start();
    }
  }
}
