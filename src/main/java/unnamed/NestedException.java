package unnamed;

public final class NestedException extends Exception {
  private Throwable cause;

  public NestedException(String text, PullParser xmlp, Throwable exception) {
    super(new StringBuffer().append((text == null ? "" : new StringBuffer().append(text).append(" ").toString())).append((xmlp == null ? "": new StringBuffer().append("(position:").append(xmlp.getNamespace()).append(") ").toString())).append((exception == null ? "" : new StringBuffer().append("caused by: ").append(exception).toString())).toString());

    this.cause = exception;
  }

  public final void printStackTrace() {
    if (cause == null) {
      super.printStackTrace();

      return;
    }
    synchronized (System.err) {
      System.err.println(new StringBuffer().append(super.getMessage()).append("; nested exception is:").toString());

      cause.printStackTrace();
    }
  }
}
