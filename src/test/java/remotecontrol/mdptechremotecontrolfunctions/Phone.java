package remotecontrol.mdptechremotecontrolfunctions;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentMain;
import standin.RemoteControlBoard;

/**
 * A phone as the app expects one: Bluetooth LE on, location on, a charged battery, permissions
 * given, sounds that play, and the board stand-in in range.
 */
public final class Phone {
    private Phone() {
    }

    public static RemoteControlBoard setUp(int buttons) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setBattery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        RemoteControlBoard board = new RemoteControlBoard("RC-Board 01", buttons);
        board.putInRange(app);
        return board;
    }

    /** Starts the app as a user does, from the launcher. */
    public static MasterActivity start() {
        return Robolectric.buildActivity(MasterActivity.class).setup().get();
    }

    public static void acceptTerms() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Agree", true).commit();
    }

    /** Starts the app with the terms already accepted and runs it until the keyboard shows. */
    public static MasterActivity startToKeyboard() {
        acceptTerms();
        final MasterActivity activity = start();
        waitFor(() -> current(activity) instanceof FragmentMain);
        run(500);
        return activity;
    }

    /** The first view under root whose text is the given one. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Touches a view with a finger (ACTION_DOWN) or lifts it (ACTION_UP). */
    public static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** The text of a view of the dialog on top. */
    public static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    public static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The text of the Snackbar showing in the given window, or null. */
    public static String snackbarText(View root) {
        TextView text = root.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Opens a private-area screen as a correct password does: the tests begin behind the
     * password check (sender 624 settings, 153 diagnostics).
     */
    public static void behindThePassword(MasterActivity activity, int sender) throws Exception {
        Method success = MasterActivity.class.getDeclaredMethod("onPasswordSuccess", int.class, ImageButton.class);
        success.setAccessible(true);
        success.invoke(activity, sender, null);
        run(1800);
    }

    public static Fragment current(MasterActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentAnchor);
    }

    public static void setBattery(int level, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Lets the main looper and the app's own threads run for the given time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the condition holds, for five seconds at most; tells whether it held. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) run(100);
        return condition.getAsBoolean();
    }

    /** Writes the screen, with the dialogs on top, as a PNG. */
    public static void screenshot(View decor, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
