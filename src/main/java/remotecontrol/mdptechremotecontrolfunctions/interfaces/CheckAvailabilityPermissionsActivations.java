/*
 * Declares five callbacks that take no arguments and return nothing, with no shared state or
 * required order.
 */
package remotecontrol.mdptechremotecontrolfunctions.interfaces;

public interface CheckAvailabilityPermissionsActivations {

    void onReadBatteryLevel();
    void onAllPermissionsGiven();
    void onGpsCoarseActivated();
    void onBleActivated();
    void onTermsConditionAccepted();

}
