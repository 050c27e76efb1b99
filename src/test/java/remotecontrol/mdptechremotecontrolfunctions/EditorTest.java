/*
 * Robolectric tests of the configuration editor reached from the settings screen. They cover item
 * validation and limits, the double-click time and by-pass steps, the send screen with its link
 * check and naming dialog, the rate of button writes after a send, and the Back and Up dialogs.
 * Most tests start through editCurrent, which opens the current configuration behind the password.
 * The helpers then drive rows inside functionsContainerLayout and the Next button, and each action
 * is followed by Phone.run so queued UI work settles before the next check.
 */
package remotecontrol.mdptechremotecontrolfunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import nortanix.remotecontrollibrary.RemoteDataManager;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.ByPassSettingsFragment;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.ConfigRemoteControlFrag;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.DoubleClickTimeFragment;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentMain;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentSettingsPages;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.SendConfigurationFrag;
import standin.RemoteControlBoard;

/** Jobs 14 to 17: the configuration editor, the double-click time, the send screen, Back and Up. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Fills board[0] through the array so the caller can reach the board for link drops and
     * readback; 624 opens the settings screen as Phone describes, and currentConfigBtn opens the
     * editor.
     */
    private static MasterActivity editCurrent(RemoteControlBoard[] board) throws Exception {
        board[0] = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        Phone.behindThePassword(activity, 624);
        activity.findViewById(R.id.currentConfigBtn).performClick();
        Phone.run(1500);
        return activity;
    }

    private static ViewGroup items(MasterActivity activity) {
        return activity.findViewById(R.id.functionsContainerLayout);
    }

    /**
     * Finds the template by its label text and clicks the label's parent view, which adds that
     * item to the list.
     */
    private static void addTemplate(MasterActivity activity, int label) {
        ((View) Phone.withText(items(activity), activity.getString(label)).getParent()).performClick();
        Phone.run(400);
    }

    /** Types a value into an item row and taps its check icon. */
    private static void validate(View row, String value) {
        ((EditText) row.findViewById(R.id.editValue)).setText(value);
        // imgRemove doubles as the check icon: tapping it validates the row, and on a validated
        // row it shows delete_icon and removes the row.
        row.findViewById(R.id.imgRemove).performClick();
        Phone.run(400);
    }

    private static void next(MasterActivity activity) {
        activity.findViewById(R.id.nextBtn).performClick();
        Phone.run(1000);
    }

    @Test
    public void itemsAreValidatedInTheirRangesDeletedAndCappedAndBlockNext() throws Exception {
        MasterActivity activity = editCurrent(new RemoteControlBoard[1]);
        // Turning on functions shows the template rows; the container holds four children before
        // any item is added, so the first added item is child 4.
        activity.findViewById(R.id.withFunctionCb).performClick();
        Phone.run(300);
        addTemplate(activity, R.string.wait_label);
        View row = items(activity).getChildAt(4);
        // Next with an unvalidated item shows the not-validated dialog, and OK keeps the editor
        // open.
        next(activity);
        assertEquals(activity.getString(R.string.not_validated_fields_title_label), Phone.dialogText(R.id.titleTv));
        Phone.clickInDialog(R.id.okBtn);
        assertTrue(Phone.current(activity) instanceof ConfigRemoteControlFrag);

        // 3000 ms is out of range for a wait: a toast reports it, and the field is reset to
        // 1500ms.
        validate(row, "3000ms");
        assertEquals(activity.getString(R.string.ErrorInvalidValue), ShadowToast.getTextOfLatestToast());
        assertEquals("1500ms", ((EditText) row.findViewById(R.id.editValue)).getText().toString());
        validate(row, "250ms");
        ImageButton icon = row.findViewById(R.id.imgRemove);
        assertEquals(R.drawable.delete_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A second tap on the now-validated row deletes it, leaving the four starting children.
        icon.performClick();
        Phone.run(400);
        assertEquals(4, items(activity).getChildCount());

        // Nine adds produce only eight rows; the ninth add shows the MaxItemNumber toast instead.
        for (int i = 0; i < 9; i++) addTemplate(activity, R.string.set_label);
        assertEquals(4 + 8, items(activity).getChildCount());
        assertEquals(activity.getString(R.string.MaxItemNumber), ShadowToast.getTextOfLatestToast());
        // Output 5 is not accepted here, and the row shows Output 1 instead.
        validate(items(activity).getChildAt(4), "Set Output 5");
        assertEquals("Set Output 1", ((EditText) items(activity).getChildAt(4).findViewById(R.id.editValue)).getText().toString());

        ((Spinner) activity.findViewById(R.id.buttonsSpinner)).setSelection(1);
        Phone.run(500);
        // Step control on button 1 fills the list with five items after one fixed child.
        activity.findViewById(R.id.stepControlCb).performClick();
        Phone.run(500);
        assertEquals(1 + 5, items(activity).getChildCount());
        row = items(activity).getChildAt(1);
        // 1.26 s is kept to one decimal and shows as 1.3s.
        validate(row, "1.26s");
        assertEquals("1.3s", ((EditText) row.findViewById(R.id.editValue)).getText().toString());
        // While step control is on, the latch box refuses to be checked.
        activity.findViewById(R.id.latchUnlatchCb).performClick();
        assertFalse(((CheckBox) activity.findViewById(R.id.latchUnlatchCb)).isChecked());
    }

    @Test
    public void anEditIsTimedSentReadBackNamedAndSaved() throws Exception {
        // The one-slot array lets editCurrent hand back the board that this test drops and reads.
        RemoteControlBoard[] board = new RemoteControlBoard[1];
        MasterActivity activity = editCurrent(board);
        // With double click on, Next from the editor leads to the double-click time screen.
        activity.findViewById(R.id.doubleClickCb).performClick();
        ((Spinner) activity.findViewById(R.id.buttonsSpinner)).setSelection(1);
        Phone.run(500);
        activity.findViewById(R.id.withFunctionCb).performClick();
        Phone.run(300);
        addTemplate(activity, R.string.wait_label);
        validate(items(activity).getChildAt(4), "250ms");
        next(activity);

        assertTrue(Phone.current(activity) instanceof DoubleClickTimeFragment);
        EditText time = activity.findViewById(R.id.doubleClickTimeEt);
        // 234 becomes 230, a multiple of ten, and text that is not a number becomes the default
        // value.
        time.setText("234");
        activity.findViewById(R.id.applyTimeBtn).performClick();
        assertEquals("230", time.getText().toString());
        time.setText("abc");
        activity.findViewById(R.id.applyTimeBtn).performClick();
        assertEquals(activity.getString(R.string.DefaultValueDoubleClickTime), time.getText().toString());
        time.setText("250");
        activity.findViewById(R.id.applyTimeBtn).performClick();
        next(activity);

        // The by-pass screen follows, and the third entry of its output spinner is selected.
        assertTrue(Phone.current(activity) instanceof ByPassSettingsFragment);
        ((Spinner) activity.findViewById(R.id.spinnerByPassOutput)).setSelection(2);
        Phone.run(300);
        next(activity);

        assertTrue(Phone.current(activity) instanceof SendConfigurationFrag);
        // The summary lists the validated wait as WAIT 250ms.
        assertTrue(((TextView) activity.findViewById(R.id.configChangesTv)).getText().toString().contains("WAIT 250ms"));
        // With the link down, Send only shows the connection-down snackbar; once the link returns,
        // three more seconds pass before the real send.
        board[0].dropLink();
        Phone.run(500);
        activity.findViewById(R.id.sendConfigurationBtn).performClick();
        Phone.run(100);
        assertEquals(activity.getString(R.string.ble_connection_down_label), Phone.snackbarText(activity.findViewById(R.id.configChangesTv).getRootView()));
        board[0].restoreLink();
        assertTrue(Phone.waitFor(activity::isBleConnectionActive));
        Phone.run(3000);

        activity.findViewById(R.id.sendConfigurationBtn).performClick();
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.configNameEt) != null));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configNameEt)).setText("abc");
        // A three-letter name is refused with the length error, and Evening is accepted.
        Phone.clickInDialog(R.id.saveBtn);
        assertEquals(activity.getString(R.string.config_name_length_label), Phone.dialogText(R.id.errorTv));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configNameEt)).setText("Evening");
        Phone.clickInDialog(R.id.saveBtn);
        Phone.run(1000);
        // Saving stores the configuration locally under its name, returns to the settings pages
        // and adds the name to the current-configuration button.
        assertTrue(new RemoteDataManager(activity).checkIfConfigurationNameExistsLocally("Evening"));
        assertTrue(Phone.current(activity) instanceof FragmentSettingsPages);
        assertEquals(activity.getString(R.string.current_upper_label) + " (Evening)",
                ((Button) activity.findViewById(R.id.currentConfigBtn)).getText().toString());

        // These are the first three bytes the board holds for button 1's functions: type 6 is the
        // wait code from FunctionItem, and the 250 ms entered earlier arrives as 25.
        byte[] wait = Arrays.copyOf(board[0].getFunctions(1), 3);
        assertArrayEquals(new byte[] {6, 25, (byte) 0xFF}, wait);
    }

    @Test
    public void cancellingByPassOverConfirmedItemsLeavesByPassOff() throws Exception {
        MasterActivity activity = editCurrent(new RemoteControlBoard[1]);
        activity.findViewById(R.id.withFunctionCb).performClick();
        Phone.run(300);
        addTemplate(activity, R.string.wait_label);
        validate(items(activity).getChildAt(4), "600ms");
        // Turning by-pass on over a validated item asks first, and Cancel leaves the box
        // unchecked.
        activity.findViewById(R.id.byPassCb).performClick();
        Phone.clickInDialog(R.id.cancelBtn);
        assertFalse(((CheckBox) activity.findViewById(R.id.byPassCb)).isChecked());
        // Three Next presses reach the send screen, whose summary keeps the wait and lacks the
        // by-pass line.
        for (int i = 0; i < 3; i++) next(activity);
        String changes = ((TextView) activity.findViewById(R.id.configChangesTv)).getText().toString();
        assertTrue(changes.contains("WAIT 600ms"));
        assertFalse(changes.contains("+ by pass: active"));
    }

    @Test
    public void latchCanBeSetAgainOnceStepControlIsConfirmedAway() throws Exception {
        MasterActivity activity = editCurrent(new RemoteControlBoard[1]);
        // A validated step-control item is on the list, so turning step control off asks; OK
        // confirms it, after which the latch box accepts a tap again.
        activity.findViewById(R.id.stepControlCb).performClick();
        Phone.run(500);
        validate(items(activity).getChildAt(1), "1.26s");
        activity.findViewById(R.id.stepControlCb).performClick();
        Phone.clickInDialog(R.id.okBtn);
        Phone.run(300);
        CheckBox latch = activity.findViewById(R.id.latchUnlatchCb);
        Phone.touch(latch, MotionEvent.ACTION_DOWN);
        Phone.touch(latch, MotionEvent.ACTION_UP);
        Phone.run(200);
        assertTrue(latch.isChecked());
    }

    /** Holds button 3 on the keyboard for one second of real time; gives the packets written meanwhile. */
    private static int holdThree(MasterActivity activity, RemoteControlBoard board) {
        int before = board.getButtonPackets().size();
        View three = Phone.withText(activity.findViewById(R.id.buttonContainer), "3");
        Phone.touch(three, MotionEvent.ACTION_DOWN);
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) Phone.run(50);
        Phone.touch(three, MotionEvent.ACTION_UP);
        Phone.run(300);
        return board.getButtonPackets().size() - before;
    }

    @Test
    public void aHeldButtonIsWrittenAsOftenAfterASendAsBefore() throws Exception {
        RemoteControlBoard board = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        int before = holdThree(activity, board);
        Phone.behindThePassword(activity, 624);
        activity.findViewById(R.id.currentConfigBtn).performClick();
        Phone.run(1500);
        // Latch is toggled so there is a change to send; after Send, the dialog's Skip is pressed
        // and the app is given three seconds.
        activity.findViewById(R.id.latchUnlatchCb).performClick();
        for (int i = 0; i < 3; i++) next(activity);
        activity.findViewById(R.id.sendConfigurationBtn).performClick();
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.skipBtn) != null));
        Phone.clickInDialog(R.id.skipBtn);
        Phone.run(3000);
        // Up returns to the keyboard for the second hold.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Phone.run(1000);
        assertTrue(Phone.current(activity) instanceof FragmentMain);
        int after = holdThree(activity, board);
        // The second count must stay under one and a half times the first: with 20 packets before,
        // at most 29 are allowed after, so a doubled write rate fails.
        assertTrue(after + " packets after a send, " + before + " before", after < before * 3 / 2);
    }

    @Test
    public void backAsksBeforeLosingChangesAndElsewhereBeforeClosing() throws Exception {
        MasterActivity activity = editCurrent(new RemoteControlBoard[1]);
        // Toggling latch is an unsaved change, so Back asks; Cancel stays in the editor, and Exit
        // returns to the settings pages.
        activity.findViewById(R.id.latchUnlatchCb).performClick();
        activity.onBackPressed();
        Phone.clickInDialog(R.id.cancelBtn);
        assertTrue(Phone.current(activity) instanceof ConfigRemoteControlFrag);
        activity.onBackPressed();
        Phone.clickInDialog(R.id.exitBtn);
        Phone.run(500);
        assertTrue(Phone.current(activity) instanceof FragmentSettingsPages);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Phone.run(1000);
        assertTrue(Phone.current(activity) instanceof FragmentMain);
        // On the keyboard, Back asks before closing; OK finishes the activity, and the BLE
        // connection is no longer active.
        activity.onBackPressed();
        Phone.clickInDialog(R.id.okBtn);
        Phone.run(3000);
        assertTrue(activity.isFinishing());
        assertFalse(activity.isBleConnectionActive());
    }
}
