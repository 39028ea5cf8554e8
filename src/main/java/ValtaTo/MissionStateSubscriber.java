/*
 * Two callbacks, one when a mission starts and one when it finishes.
 */
package ValtaTo;

public interface MissionStateSubscriber {
    void missionStarted();
    void missionFinished();
}
