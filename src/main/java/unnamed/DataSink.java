/*
 * Receives lists of entries and progress, and reports whether it is active.
 */
package unnamed;

import java.util.Vector;

public interface DataSink {
    void setEntries(Vector targets);
    boolean isActive();
    void setProgress(float progress);
}
