/*
 * Drives the password dialog, the action dialog and the settings pager of the activity through
 * clicks, touch events and dialog buttons. Each test checks what shows on screen and what the
 * board received. The blank helper builds an all-off configuration that the other test classes
 * also use as a starting point. The swipe helper moves the pager with synthetic touch events
 * rather than by setting the page directly, so the pager's own gesture handling decides the page.
 */
package remotecontrol.mdptechremotecontrolfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.RemoteDataManager;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.ConfigRemoteControlFrag;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentDiagnostics;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentSettingsPages;
import standin.RemoteControlBoard;

/** Jobs 10 to 13: the private area and the three settings pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** A configuration as the board stand-in starts: nothing set on any of its buttons. */
    static RemoteControlData blank(String name, int buttons) {
        // One empty function list per button, so later code can index any button from 0 to buttons
        // minus 1.
        List<List<FunctionItem>> functions = new ArrayList<>();
        for (int i = 0; i < buttons; i++) functions.add(new ArrayList<>());
        Boolean[] no = new Boolean[buttons];
        Arrays.fill(no, false);
        // Each flag list is its own ArrayList copied from the same all-false array; passing bare
        // Arrays.asList views would let a set on one list write through the shared array into all
        // the others.
        RemoteControlData data = new RemoteControlData(name, buttons, new ArrayList<>(Arrays.asList(no)), functions,
                new ArrayList<>(Arrays.asList(no)), 300, false, false, 0, new ArrayList<>(Arrays.asList(no)),
                new ArrayList<>(Arrays.asList(no)), 0, new ArrayList<>(Arrays.asList(no)));
        // An empty CAN address list, so a configuration from blank carries no addresses.
        data.setListCanAddress(new ArrayList<>());
        return data;
    }

    /** Swipes the settings pager one page on, right to left, as a finger does; gives the new title. */
    private static String swipe(MasterActivity activity) {
        ViewPager pager = activity.findViewById(R.id.Pager);
        // Touches at mid-height, 90% of the way across, and moves 8% of the width per step; with a
        // width of 1000 the finger goes from 900 to 100 in ten steps of 80.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f, step = pager.getWidth() * 0.08f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Move events 10 ms apart give the pager a velocity as well as a distance, and the up
            // event at 110 ms lifts the finger where the last move ended.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * step, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from - 10 * step, y, 0));
        // Lets the page scroll settle before the title is read.
        Phone.run(500);
        return ((TextView) activity.findViewById(R.id.pageTitleTv)).getText().toString();
    }

    @Test
    public void thePasswordDialogShowsANewKeyAndRefusesAWrongPassword() {
        Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        activity.findViewById(R.id.settingsIv).performClick();
        String key = Phone.dialogText(R.id.txtKey);
        // The key is seven letters, upper or lower case.
        assertTrue(key.matches("[A-Za-z]{7}"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtPassword)).setText("1234567");
        // The key is random, so this fixed text is expected to be refused with the wrong-password
        // toast.
        Phone.clickInDialog(R.id.confirmBtn);
        assertEquals(activity.getString(R.string.password_wrong_label), ShadowToast.getTextOfLatestToast());
        Phone.clickInDialog(R.id.cancelBtn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.settingsIv).performClick();
        // Opening the dialog again must show a new key, not the one from the cancelled attempt.
        assertFalse(key.equals(Phone.dialogText(R.id.txtKey)));
    }

    @Test
    public void theActionDialogOffersDiagnosticsBehindThePassword() throws Exception {
        Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        activity.showSelectActionDialog();
        Phone.clickInDialog(R.id.diagnosticsBtn);
        assertTrue(Phone.dialogText(R.id.txtKey).matches("[A-Za-z]{7}"));
        Phone.clickInDialog(R.id.cancelBtn);
        Phone.behindThePassword(activity, 153);
        assertTrue(Phone.current(activity) instanceof FragmentDiagnostics);
    }

    @Test
    public void savedConfigurationsAreListedAndDeletedAfterAConfirmation() throws Exception {
        Phone.setUp(4);
        // Accepting the terms beforehand keeps the terms dialog from blocking the start.
        Phone.acceptTerms();
        RemoteControlData other = blank("Other one", 4);
        other.getListLatchUnlatch().set(0, true);
        MasterActivity activity = Phone.start();
        RemoteDataManager manager = new RemoteDataManager(activity);
        manager.addLocally(blank("Saved one", 4));
        // Other one differs from the board's all-off state only by latch on button 0, so only
        // Saved one matches, as the current-configuration label below shows.
        manager.addLocally(other);
        // Waits for an active connection and then one more second, giving time for the board's
        // configuration to arrive before the settings open.
        assertTrue(Phone.waitFor(activity::isBleConnectionActive));
        Phone.run(1000);
        Phone.behindThePassword(activity, 624);
        assertTrue(Phone.current(activity) instanceof FragmentSettingsPages);
        View page = activity.findViewById(R.id.configsListView);
        assertEquals(activity.getString(R.string.current_upper_label) + " (Saved one)",
                ((Button) activity.findViewById(R.id.currentConfigBtn)).getText().toString());
        assertNotNull(Phone.withText(page, "Saved one (4 btn)"));

        // The delete button sits in the same row as the name text, so the row is that text view's
        // parent.
        View row = (View) Phone.withText(page, "Other one (4 btn)").getParent();
        row.findViewById(R.id.deleteConfigBtn).performClick();
        assertEquals(activity.getString(R.string.delete_local_config_expl_label, "Other one"), Phone.dialogText(R.id.descriptionTv));
        Phone.clickInDialog(R.id.deleteBtn);
        Phone.run(300);
        // A snackbar on the pager's root view confirms the removal, and the manager no longer
        // knows the name.
        assertEquals(activity.getString(R.string.configuration_removed_label), Phone.snackbarText(activity.findViewById(R.id.Pager).getRootView()));
        assertNull(Phone.withText(page, "Other one (4 btn)"));
        assertFalse(manager.checkIfConfigurationNameExistsLocally("Other one"));

        row = (View) Phone.withText(page, "Saved one (4 btn)").getParent();
        row.findViewById(R.id.deleteConfigBtn).performClick();
        Phone.clickInDialog(R.id.deleteBtn);
        Phone.run(300);
        // With the last configuration gone, the empty-list text becomes visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noConfigsTv).getVisibility());
    }

    @Test
    public void currentNewAndSavedConfigurationsOpenInTheEditor() throws Exception {
        Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        new RemoteDataManager(activity).addLocally(blank("Saved one", 4));
        Phone.behindThePassword(activity, 624);

        // Clicking a saved row opens the editor under that name; back returns to the settings
        // pages.
        Phone.withText(activity.findViewById(R.id.configsListView), "Saved one (4 btn)").performClick();
        Phone.run(1000);
        assertTrue(Phone.current(activity) instanceof ConfigRemoteControlFrag);
        assertEquals(activity.getString(R.string.config_name_label) + " Saved one", ((TextView) activity.findViewById(R.id.configNameTv)).getText().toString());
        activity.onBackPressed();
        Phone.run(1000);

        activity.findViewById(R.id.newConfigBtn).performClick();
        Phone.run(1000);
        assertEquals(activity.getString(R.string.UnnamedConfiguration), ((TextView) activity.findViewById(R.id.configNameTv)).getText().toString());
        // For the 4-button board, the button spinner offers four entries.
        assertEquals(4, ((Spinner) activity.findViewById(R.id.buttonsSpinner)).getAdapter().getCount());
        activity.onBackPressed();
        Phone.run(1000);

        activity.findViewById(R.id.currentConfigBtn).performClick();
        Phone.run(1000);
        // The current configuration opens in the editor without a name.
        assertEquals(activity.getString(R.string.current_config_unnamed_label), ((TextView) activity.findViewById(R.id.configNameTv)).getText().toString());
    }

    @Test
    public void areaPositionBoosterAndTxLevelAreSentAndAppliedWhenConfirmed() throws Exception {
        RemoteControlBoard board = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        Phone.behindThePassword(activity, 624);
        // The first swipe leads to the area position page.
        assertEquals(activity.getString(R.string.TitleAreaPosition), swipe(activity));
        activity.findViewById(R.id.areaPositionSwitch).performClick();
        Phone.run(500);
        // Each control acts at once. The area position switch sets bit 0 and the booster sets bit
        // 1. After tx level 2 is chosen, the whole value is 0b1111, so the level shows in the bits
        // above those two.
        assertEquals(0b01, board.getAreaPosition() & 0b11);
        // A scale of 1 on the feedback button marks the change as applied.
        assertEquals(1f, activity.findViewById(R.id.areaPositionBtn).getScaleX(), 0);
        activity.findViewById(R.id.boosterSwitch).performClick();
        Phone.run(500);
        assertEquals(0b11, board.getAreaPosition() & 0b11);
        ((Spinner) activity.findViewById(R.id.txLevelSpinner)).setSelection(2);
        Phone.run(500);
        assertEquals(0b1111, board.getAreaPosition());

        activity.onBackPressed();
        Phone.run(1000);
        // Leaving the settings and coming back shows the switches and the spinner still set to
        // what was sent.
        Phone.behindThePassword(activity, 624);
        assertTrue(((Switch) activity.findViewById(R.id.areaPositionSwitch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.boosterSwitch)).isChecked());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.txLevelSpinner)).getSelectedItemPosition());
    }

    @Test
    public void rfidCommandsAreSentAndTheirFeedbackShowsOnConfirmation() throws Exception {
        RemoteControlBoard board = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        Phone.behindThePassword(activity, 624);
        swipe(activity);
        // The RFID page is two swipes on.
        assertEquals(activity.getString(R.string.TitleRFID), swipe(activity));
        activity.findViewById(R.id.programMasterBtn).performClick();
        activity.findViewById(R.id.resetSlaveBtn).performClick();
        Phone.run(500);
        // The board records both codes in click order, 64 then 67.
        assertEquals(Arrays.asList(64, 67), board.getRfidCodes());
        assertEquals(1f, activity.findViewById(R.id.resetSlaveFeedBtn).getScaleX(), 0);
        // Only the reset-slave feedback shows; the program-slave feedback stays at scale 0 because
        // that command was never sent.
        assertEquals(0f, activity.findViewById(R.id.progSlaveFeedBtn).getScaleX(), 0);
    }
}
