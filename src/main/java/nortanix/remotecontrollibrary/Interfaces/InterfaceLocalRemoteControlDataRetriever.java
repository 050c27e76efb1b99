/*
 * Delivers, tagged with the caller's request code, the outcome of storing local remote-control
 * data and the lists read back.
 */
package nortanix.remotecontrollibrary.Interfaces;

import java.util.List;

import nortanix.remotecontrollibrary.Class.RemoteControlData;

public interface InterfaceLocalRemoteControlDataRetriever
{
    void OnLocalDataAdded(int reqCode, int result);
    void OnLocalDataRetrieved(int reqCode, List<RemoteControlData> list);
}
