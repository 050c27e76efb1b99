/*
 * Reports, per request code, the result of a configuration check and the loaded Configuration.
 */
package nortanix.remotecontrollibrary.Interfaces;

import nortanix.remotecontrollibrary.Class.Configuration;

public interface InterfaceConfigurationRetriever
{
    void OnResultConfigurationCheck(int reqCode, int result);
    void onConfigurationLoaded(int reqCode, Configuration configuration);
}
