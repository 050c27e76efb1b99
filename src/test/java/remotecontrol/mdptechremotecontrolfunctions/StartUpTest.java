/*
 * Starts the activity under different phone conditions and checks how start-up reacts. It covers
 * the splash content, a one-time shortcut, the terms dialog, and the battery, permission,
 * location, Bluetooth and Bluetooth LE checks. Most tests accept the terms first, change one
 * condition through Robolectric shadows and let time run. They then answer the dialog that appears
 * and check that the app either reaches an active BLE connection or shows an error, several of
 * which finish the activity.
 */
package remotecontrol.mdptechremotecontrolfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentSplash;

/** Jobs 1 to 3: the splash, the terms and the start-up checks. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void splashShowsTheVersionAndTheShortcutIsRequestedOnce() {
        Phone.setUp(4);
        MasterActivity activity = Phone.start();
        assertTrue(Phone.current(activity) instanceof FragmentSplash);
        assertEquals("V1.0", ((TextView) activity.findViewById(R.id.appVersionTv)).getText().toString());
        // Exactly one pinned shortcut exists, and the preference flag stored with it is set.
        assertEquals(1, activity.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("remotecontrol.mdptechremotecontrolfunctions.shortcutAdded", false));
    }

    @Test
    public void termsNeedTheBoxTickedAndAreRemembered() {
        Phone.setUp(4);
        MasterActivity activity = Phone.start();
        // OK with the box unticked gives the accept-to-continue toast and leaves the dialog open.
        Phone.clickInDialog(R.id.okBtn);
        assertEquals(activity.getString(R.string.accept_to_continue_label), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.acceptConditionCb)).setChecked(true);
        Phone.clickInDialog(R.id.okBtn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Acceptance is kept in the default preferences under Agree, and four seconds later the
        // connection is active.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Agree", false));
        Phone.run(4000);
        assertTrue(activity.isBleConnectionActive());
    }

    @Test
    public void cancellingTheTermsClosesTheApp() {
        Phone.setUp(4);
        MasterActivity activity = Phone.start();
        Phone.clickInDialog(R.id.cancelBtn);
        // Cancelling finishes the activity instead of going on.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowBatteryNotChargingAsksBeforeGoingOn() {
        Phone.setUp(4);
        // A level of 15 while discharging brings up the low-battery question; accepting it lets
        // start-up go on to the connection.
        Phone.setBattery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Phone.acceptTerms();
        MasterActivity activity = Phone.start();
        Phone.run(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.low_level_battery_title_label), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(4000);
        assertTrue(activity.isBleConnectionActive());
    }

    @Test
    public void aDeniedPermissionShowsAnErrorThatClosesTheApp() {
        Phone.setUp(4);
        // Coarse location is denied, so the app has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Phone.acceptTerms();
        MasterActivity activity = Phone.start();
        Phone.run(1500);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        // Robolectric records the permission request but does not answer it, so the denial is
        // delivered by hand with request code 102.
        activity.onRequestPermissionsResult(102, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.gps_blueooth_permissions_mandatory_label), Phone.dialogText(R.id.descriptionTv));
        Phone.clickInDialog(R.id.okBtn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationOffOpensTheSettingsAndIsCheckedAgainOnReturn() {
        Phone.setUp(4);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Both location providers are off, so the location dialog appears.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Phone.acceptTerms();
        MasterActivity activity = Phone.start();
        Phone.run(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gps_network_not_enabled), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(100);
        // The positive button starts the location settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Network location is turned on before the result comes back as cancelled. Start-up still
        // continues, so the providers are checked again rather than the result code being trusted.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Phone.run(4000);
        assertTrue(activity.isBleConnectionActive());
    }

    @Test
    public void bluetoothOffIsAskedForAndARefusalShowsAnError() {
        Phone.setUp(4);
        // Bluetooth is off, so the app asks for it to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Phone.acceptTerms();
        MasterActivity activity = Phone.start();
        Phone.run(2500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ble_not_enabled_label), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(100);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing the enable request leaves the Bluetooth-mandatory error on screen.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.ble_mandatory_label), Phone.dialogText(R.id.descriptionTv));
    }

    @Test
    public void aPhoneWithoutBluetoothLeShowsAnErrorThatClosesTheApp() {
        Phone.setUp(4);
        // Without the BLE feature, the error shows straight after start, with the terms never
        // accepted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MasterActivity activity = Phone.start();
        assertEquals(activity.getString(R.string.ble_not_available_label), Phone.dialogText(R.id.descriptionTv));
        Phone.clickInDialog(R.id.okBtn);
        assertTrue(activity.isFinishing());
    }
}
