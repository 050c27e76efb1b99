/*
 * Robolectric tests of the keyboard screen and its Bluetooth link to the board. They cover finding
 * and reading the board, button packets while a button is held, release on focus loss, pages of
 * buttons, and the battery, signal and link icons. They also cover reconnection after link drops
 * and after the radio is switched off and on. Each test builds the phone with Phone.setUp for a
 * given number of buttons and reads what the board received through getButtonPackets.
 */
package remotecontrol.mdptechremotecontrolfunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.itsronald.widget.ViewPagerIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import nortanix.remotecontrollibrary.ButtonWriter;
import nortanix.remotecontrollibrary.CustomPagerAdapter;

import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentMain;
import standin.RemoteControlBoard;

/** Jobs 6, 8 and 9: the connection, the keyboard and the status icons. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private static View keyboard(MasterActivity activity) {
        return activity.findViewById(R.id.buttonContainer);
    }

    /**
     * The packet most recently received; the list must not be empty.
     */
    private static byte[] last(List<byte[]> packets) {
        return packets.get(packets.size() - 1);
    }

    /**
     * Reads by reflection a private field declared on the owner's own class; the tests use it for
     * the ButtonWriter and for the BLE connection object with its GATT client and thread pool.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theAppFindsTheBoardReadsItAndShowsItsButtons() {
        Phone.setUp(3);
        Phone.acceptTerms();
        MasterActivity activity = Phone.start();
        // While connecting, ConnectionFeed shows the downloading-configuration text before the
        // keyboard fragment arrives.
        assertTrue(Phone.waitFor(() -> activity.findViewById(R.id.ConnectionFeed) != null && activity.getString(
                R.string.downloading_remote_configuration_label).equals(((TextView) activity.findViewById(R.id.ConnectionFeed)).getText().toString())));
        assertTrue(Phone.waitFor(() -> Phone.current(activity) instanceof FragmentMain));
        Phone.run(300);
        // With three buttons, button 3 shows, and the slot for button 4 exists but is invisible.
        assertEquals(View.VISIBLE, Phone.withText(keyboard(activity), "3").getVisibility());
        assertEquals(View.INVISIBLE, Phone.withText(keyboard(activity), "4").getVisibility());
        assertNotNull(Phone.withText(keyboard(activity), activity.getString(R.string.start)));
    }

    @Test
    public void holdingAButtonWritesItsPacketUntilReleased() throws Exception {
        RemoteControlBoard board = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        View three = Phone.withText(keyboard(activity), "3");
        // Held for 500 ms, the button is written repeatedly, at least four times, and the latest
        // packet has the bytes expected for button 3.
        Phone.touch(three, MotionEvent.ACTION_DOWN);
        Phone.run(500);
        int written = board.getButtonPackets().size();
        assertTrue(written >= 4);
        assertArrayEquals(new byte[] {1, 16, 0}, last(board.getButtonPackets()));
        // After release, at most three more packets arrive within 200 ms, and none arrive in the
        // 300 ms after that.
        Phone.touch(three, MotionEvent.ACTION_UP);
        Phone.run(200);
        int released = board.getButtonPackets().size();
        Phone.run(300);
        assertEquals(released, board.getButtonPackets().size());
        assertTrue(released - written <= 3);

        ((ButtonWriter) field(activity, "mButtonWriter")).Stop();
        Phone.touch(three, MotionEvent.ACTION_DOWN);
        Phone.run(300);
        Phone.touch(three, MotionEvent.ACTION_UP);
        assertTrue(board.getButtonPackets().size() > released);
    }

    @Test
    public void losingFocusSendsStopAndReleasesEveryButton() {
        RemoteControlBoard board = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        Phone.touch(Phone.withText(keyboard(activity), "1"), MotionEvent.ACTION_DOWN);
        Phone.run(300);
        int before = board.getButtonPackets().size();
        // Window focus is lost while button 1 is held: within 700 ms the {1, 2, 0} packet is among
        // those written, and writing then stops.
        activity.onWindowFocusChanged(false);
        Phone.run(700);
        List<byte[]> after = board.getButtonPackets().subList(before, board.getButtonPackets().size());
        assertTrue(after.stream().anyMatch(packet -> Arrays.equals(new byte[] {1, 2, 0}, packet)));
        int stopped = board.getButtonPackets().size();
        Phone.run(300);
        assertEquals(stopped, board.getButtonPackets().size());
    }

    @Test
    public void pagesHoldEightButtonsAndTheirPacketsCarryThePage() {
        // Sixteen buttons fill two pages; the first page's view has four children, and a
        // ViewPagerIndicator sits among the pager's children.
        RemoteControlBoard board = Phone.setUp(16);
        MasterActivity activity = Phone.startToKeyboard();
        // The pager is the second child of the first child of buttonContainer.
        ViewPager pager = (ViewPager) ((ViewGroup) ((ViewGroup) keyboard(activity)).getChildAt(0)).getChildAt(1);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) ((CustomPagerAdapter) pager.getAdapter()).getView(0)).getChildCount());
        boolean indicator = false;
        for (int i = 0; i < pager.getChildCount(); i++) indicator |= pager.getChildAt(i) instanceof ViewPagerIndicator;
        assertTrue(indicator);

        // Buttons 7 and 16 each write a packet whose bytes the test fixes; button 16 is on the
        // second page.
        View seven = Phone.withText(keyboard(activity), "7");
        Phone.touch(seven, MotionEvent.ACTION_DOWN);
        Phone.run(200);
        Phone.touch(seven, MotionEvent.ACTION_UP);
        assertArrayEquals(new byte[] {1, 0, 1}, last(board.getButtonPackets()));
        View sixteen = Phone.withText(keyboard(activity), "16");
        Phone.touch(sixteen, MotionEvent.ACTION_DOWN);
        Phone.run(200);
        Phone.touch(sixteen, MotionEvent.ACTION_UP);
        assertArrayEquals(new byte[] {1, 0, 34}, last(board.getButtonPackets()));
    }

    @Test
    public void statusIconsShowBatterySignalAndLink() {
        RemoteControlBoard board = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        ImageView battery = activity.findViewById(R.id.batteryIv);
        // Phone.setUp broadcast an 80 % battery, which sets both the icon's level and the toast
        // text.
        assertEquals(80, battery.getDrawable().getLevel());
        battery.performClick();
        assertEquals(activity.getString(R.string.battery_level_label) + " 80%", ShadowToast.getTextOfLatestToast());

        ImageView signal = activity.findViewById(R.id.signalIv);
        // -75 dBm shows the signal2 icon, and the toast marks it Not good; the 1200 ms run lets
        // the app pick up the new value.
        board.setRssi(-75);
        Phone.run(1200);
        assertEquals(R.drawable.signal2, shadowOf(signal.getDrawable()).getCreatedFromResId());
        signal.performClick();
        assertEquals(activity.getString(R.string.rss_level_label) + " -75dBm (Not good)", ShadowToast.getTextOfLatestToast());

        ImageView link = activity.findViewById(R.id.bleStatusIv);
        assertEquals(R.drawable.ic_bluetooth_connected, shadowOf(link.getDrawable()).getCreatedFromResId());
        // A dropped link shows the disconnected icon with an animation and the signal0 icon; on
        // reconnect the connected icon returns and the animation is cleared.
        board.dropLink();
        Phone.run(500);
        assertEquals(R.drawable.ic_bluetooth_disconnected, shadowOf(link.getDrawable()).getCreatedFromResId());
        assertNotNull(link.getAnimation());
        assertEquals(R.drawable.signal0, shadowOf(signal.getDrawable()).getCreatedFromResId());
        board.restoreLink();
        assertTrue(Phone.waitFor(activity::isBleConnectionActive));
        assertEquals(R.drawable.ic_bluetooth_connected, shadowOf(link.getDrawable()).getCreatedFromResId());
        assertNull(link.getAnimation());
    }

    @Test
    public void theLinkComesBackAfterEveryDropOnANewClient() throws Exception {
        RemoteControlBoard board = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        // The first GATT client and the scheduled pool are kept before the drops.
        Object connection = field(activity, "mBleConnection");
        BluetoothGatt first = (BluetoothGatt) field(connection, "gatt");
        ScheduledThreadPoolExecutor queues = (ScheduledThreadPoolExecutor) field(connection, "schPool");
        // There are ten drops and reconnects, and each time the link must come back; afterwards
        // the first client is closed and the first pool is shut down, so the reconnects run on new
        // ones.
        for (int drop = 0; drop < 10; drop++) {
            board.dropLink();
            Phone.run(300);
            assertTrue(!activity.isBleConnectionActive());
            board.restoreLink();
            assertTrue(Phone.waitFor(activity::isBleConnectionActive));
        }
        assertTrue(shadowOf(first).isClosed());
        assertTrue(queues.isShutdown());
    }

    @Test
    public void theConnectionResumesWhenTheRadioComesBackOn() {
        RemoteControlBoard board = Phone.setUp(4);
        MasterActivity activity = Phone.startToKeyboard();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is disabled and the STATE_OFF broadcast is sent, as when Bluetooth is
        // switched off; the link then drops and stays down for 1500 ms.
        shadowOf(adapter).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.run(100);
        board.dropLink();
        Phone.run(1500);
        assertTrue(!activity.isBleConnectionActive());

        // The board is back in range and the radio is on again, so the STATE_ON broadcast must
        // bring the link back within the five seconds Phone.waitFor allows.
        board.restoreLink();
        shadowOf(adapter).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(Phone.waitFor(activity::isBleConnectionActive));
    }
}
