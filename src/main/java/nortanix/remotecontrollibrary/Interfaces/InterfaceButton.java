/*
 * Callbacks a host uses to serve the configuration screens: button presses and layouts, saving or
 * sending remote-control data, and switching between editing fragments. ByPassSettingsFragment
 * casts its Context to this type in onCreate and reports itself through onResumedFragment on every
 * resume. When its next arrow is pressed, it passes its edited data and current-configuration flag
 * to showSendConfigurationFragment.
 */
package nortanix.remotecontrollibrary.Interfaces;

import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import java.util.List;

import nortanix.remotecontrollibrary.Class.ButtonInformation;
import nortanix.remotecontrollibrary.Class.RemoteControlData;

public interface InterfaceButton
{
    void ButtonDown(ButtonInformation button);
    void ButtonUp(ButtonInformation button);
    void OnLayoutCreated(int state, LinearLayout layout, List<ButtonInformation> buttonlist);
    void SaveRemoteControlData(RemoteControlData remoteControlData);
    void sendToRemoteControl(RemoteControlData remoteControlData);
    /**
     * Sends a single setting as a type code and one byte rather than a whole RemoteControlData.
     */
    void sendToRemoteControl(int configType, byte value);
    void showSendConfigurationFragment(RemoteControlData remoteControlData, boolean isCurrentConfigChosen);
    void showDoubleClickTimeFragment(RemoteControlData remoteControlData, boolean isCurrentConfigChosen);
    void showByPassSettingsFragment(RemoteControlData remoteControlData, boolean isCurrentConfigChosen);
    void buttonsConfigurationPressed(RemoteControlData remoteControlData, boolean isCurrentConfigChosen);
    void editLocalRemoteControlData(RemoteControlData remoteControlData);
    void editCurrentRemoteControlData(RemoteControlData remoteControlData, boolean isCurrentConfigChosen);
    void editNewRemoteControlData(RemoteControlData remoteControlData);
    void onResumedFragment(Fragment fragment);
    void onUploadDoneSuccess();

}
