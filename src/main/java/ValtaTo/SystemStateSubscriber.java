package ValtaTo;

/**
 * Follows the drone's state as SystemManager decodes it from HEARTBEAT and SYS_STATUS.
 */
public interface SystemStateSubscriber {
    void systemStateReceived(int flightState, boolean isHeadfreeEnable, boolean isImuCalibrated, boolean isMotionless);
    void deviceConnected();
    void deviceDisconnected();
    void updateBatteryStatus(int batteryVoltage, int batteryCurrent);
    void heartbeatReceived(long loopIntervalMicros, String stateName, boolean isImuCalibrated);
}
