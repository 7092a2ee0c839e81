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
      repaintPending = false;

      host.canvas.repaint();

      if (!repaintPending)
        synchronized (this) {
          try {
            if (!repaintPending)
              wait();
          }
          catch (InterruptedException ie) {
            ie.printStackTrace();
          }
        }
    }
  }

  static boolean stopRunning(RepaintThread x, boolean value) {
    x.running = false;
    synchronized (x) {
      x.notifyAll();
    }

    return false;
  }

  static void requestRepaint(RepaintThread x) {
    x.repaintPending = true;

    if (x.thread != null) {
      synchronized (x) {
        x.notifyAll();
      }
    }
    else {
      x.thread = new Thread(x);

      x.thread.start();
    }
  }
}
