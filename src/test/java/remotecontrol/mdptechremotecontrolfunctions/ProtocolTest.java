/*
 * Sends one configuration to a 10-button board and checks the bytes the board records and what the
 * app reads back afterwards. A named copy is saved locally first. An unnamed copy is then sent
 * through the activity. The test compares the start of the last packet the board kept for each
 * command byte, and the function bytes kept per button. Last, it opens the settings to check the
 * current-configuration label and, through reflection on a private field, the CAN addresses read
 * from the board.
 */
package remotecontrol.mdptechremotecontrolfunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.RemoteDataManager;
import standin.RemoteControlBoard;

/** The board's byte protocol as BleConnection builds and parses it. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Keeps only the first length bytes so just the asserted prefix is compared; Arrays.copyOf
     * pads a shorter packet with zeros, so missing bytes compare as 0.
     */
    private static byte[] head(byte[] packet, int length) {
        return Arrays.copyOf(packet, length);
    }

    @Test
    public void aSentConfigurationIsEncodedBitByBitAndReadsBackTheSame() throws Exception {
        RemoteControlBoard board = Phone.setUp(10);
        board.setCanAddresses(5, 0x85, 0, 0, 0, 1);
        RemoteControlData sent = SettingsTest.blank(null, 10);
        sent.getListLatchUnlatch().set(0, true);
        sent.getListLatchUnlatch().set(9, true);
        sent.getListSingleDoubleClick().set(0, true);
        sent.getListSingleDoubleClick().set(6, true);
        sent.setWaitDoubleClickTime(250);
        sent.getListByPass().set(8, true);
        sent.setByPassOutput(3);
        sent.getListWithFunction().set(1, true);
        sent.getFunctionItemsList().get(1).addAll(Arrays.asList(new FunctionItem(6, 1500, true), new FunctionItem(1, 3, true)));
        sent.getListStepControl().set(2, true);
        sent.getFunctionItemsList().get(2).addAll(Arrays.asList(new FunctionItem(4, 150, true), new FunctionItem(5, 20, true),
                new FunctionItem(8, 30, true), new FunctionItem(7, 90, true), new FunctionItem(9, 200, true)));
        MasterActivity activity = Phone.startToKeyboard();
        // The object sent to the board carries no name, so the "(Sent)" label asserted later has
        // to come from the locally saved copy.
        sent.setName("Sent");
        new RemoteDataManager(activity).addLocally(sent);
        sent.setName(null);

        activity.sendToRemoteControl(sent);
        Phone.run(3500);
        // Latch is on for buttons 0 and 9: button 0 shows as 1 in the first byte after the
        // command, and button 9 as 2 in the second byte.
        assertArrayEquals(new byte[] {32, 1, 2, 0}, head(board.getLastPacket(32), 4));
        assertArrayEquals(new byte[] {35, 25, 4, 1, 0}, head(board.getLastPacket(35), 5));
        assertArrayEquals(new byte[] {36, 3, 0, 1, 0}, head(board.getLastPacket(36), 5));
        assertArrayEquals(new byte[] {6, (byte) 150, 1, 3, (byte) 0xFF}, head(board.getFunctions(1), 5));
        // The step-control bytes hold a leading 0xFE, then the five values in list order without
        // their type codes.
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 150, 20, 30, 90, (byte) 200}, head(board.getFunctions(2), 6));

        Phone.behindThePassword(activity, 624);
        assertEquals(activity.getString(R.string.current_upper_label) + " (Sent)",
                ((Button) activity.findViewById(R.id.currentConfigBtn)).getText().toString());
        Field current = MasterActivity.class.getDeclaredField("mRemoteControlData");
        current.setAccessible(true);
        // Each non-zero address set on the board is expected back 256 higher (5 to 261, 0x85 to
        // 389, 1 to 257), while zeros stay 0.
        assertEquals(Arrays.asList(261, 389, 0, 0, 0, 257), ((RemoteControlData) current.get(activity)).getListCanAddress());
    }
}
