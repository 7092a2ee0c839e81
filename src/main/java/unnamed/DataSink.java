package unnamed;

import java.util.Vector;

public interface DataSink {
    void setEntries(Vector sensorEntries);
    boolean isActive();
    void setScale(float fsf);
}
