package ValtaTo;

/**
 * One parameter of the drone. The value first received is the default. A new value (modifyValue,
 * restoreDefaultValue) stays unacked until the drone reports that value back; a different value
 * that the drone reports while nothing is pending is an update.
 */
public class OnboardParameter {
    private final String name;
    private final int index;
    private final float defaultValue;
    private float value;
    private float newValue;
    private boolean isAcked = true;
    private boolean isRestoringDefault = false;
    private long lastModificationTs = 0;
    private float minValue = 0;
    private float maxValue = 0;

    public OnboardParameter(String name, int index, float value) {
        this.name = name;
        this.index = index;
        this.defaultValue = value;
        this.value = value;
        this.newValue = value;
    }

    public String getName() {
        return name;
    }

    public float getNewValue() {
        return newValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public boolean isAcked() {
        return isAcked;
    }

    public boolean isRestoringDefault() {
        return isRestoringDefault;
    }

    public long getLastModificationTs() {
        return lastModificationTs;
    }

    public void setLastModificationTsToNow() {
        lastModificationTs = System.currentTimeMillis();
    }

    /**
     * Equal bounds mean the drone gave none.
     */
    public void setMinMaxBounds(float min, float max) {
        minValue = min;
        maxValue = max;
    }

    /**
     * @return false, and nothing changes, when the value is outside the bounds
     */
    public boolean modifyValue(float newValue) {
        if (minValue < maxValue && (newValue < minValue || newValue > maxValue)) {
            return false;
        }
        setNewValue(newValue);
        isRestoringDefault = false;
        return true;
    }

    public boolean restoreDefaultValue() {
        setNewValue(defaultValue);
        isRestoringDefault = true;
        return true;
    }

    private void setNewValue(float newValue) {
        this.newValue = newValue;
        isAcked = false;
        setLastModificationTsToNow();
    }

    /**
     * @return whether the parameter is acked now
     */
    public boolean tryAckNewValue(float reportedValue) {
        if (!isAcked && reportedValue == newValue) {
            value = reportedValue;
            isAcked = true;
            isRestoringDefault = false;
        }
        return isAcked;
    }

    public boolean isValueUpdated(float reportedValue) {
        if (isAcked && reportedValue != value) {
            value = reportedValue;
            newValue = reportedValue;
            return true;
        }
        return false;
    }
}
