/*
 * Robolectric tests of how the app gets its board configuration: downloaded and cached under its
 * key on first start, read from the cache without network, replaced when the database holds a
 * newer version, an error snackbar when the key is missing or when there is neither network nor
 * cache, a key typed on the request-code screen, and a company logo cached for the next start.
 * Each test sets up the phone through Phone, starts MasterActivity, lets it run, then reads its
 * fragments, views and default preferences.
 */
package remotecontrol.mdptechremotecontrolfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import nortanix.remotecontrollibrary.ConfigurationRetriever;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentConnection;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentRequestCode;

/** Jobs 4, 5 and 7: the configuration, the request-code screen and the custom logo. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * A cached configuration with version 0.5 under the default key; the board name Cached-Board
     * shows when the app used the cache rather than the database copy, which has version 1.0 and
     * board RC-Board.
     */
    private static final String CACHED = "{\"Name\":\"Old\",\"BoardName\":\"Cached-Board\",\"Version\":0.5,\"Key\":\"DefaultNortaNix\"}";

    /**
     * System properties outlive a test, so both are cleared after each one; otherwise a database
     * file or an empty storage directory set by one test would feed the next.
     */
    @After
    public void serveTheShippedData() {
        System.clearProperty("firebase.database.file");
        System.clearProperty("firebase.storage.dir");
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes the JSON to a temporary file and points the firebase.database.file property at it, so
     * the app reads that data for the rest of the test.
     */
    private static void database(String json) throws Exception {
        File file = File.createTempFile("database", ".json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty("firebase.database.file", file.getPath());
    }

    /**
     * With no active network info the app sees no connection.
     */
    private static void noNetwork() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void theFirstStartDownloadsAndCachesTheConfiguration() {
        Phone.setUp(4);
        MasterActivity activity = Phone.start();
        Phone.run(2000);
        assertTrue(Phone.current(activity) instanceof FragmentConnection);
        assertEquals("RC-Board", activity.configuration.getBoardName());
        // The key is stored under KeyConfig, and the configuration JSON is stored under the key
        // itself.
        assertEquals("DefaultNortaNix", preferences().getString("KeyConfig", null));
        assertTrue(preferences().getString("DefaultNortaNix", "").contains("\"BoardName\":\"RC-Board\""));
    }

    @Test
    public void theCachedConfigurationIsUsedWithoutNetwork() {
        Phone.setUp(4);
        preferences().edit().putString("DefaultNortaNix", CACHED).commit();
        noNetwork();
        MasterActivity activity = Phone.start();
        Phone.run(2000);
        assertEquals("Cached-Board", activity.configuration.getBoardName());
    }

    @Test
    public void aNewerVersionInTheDatabaseIsDownloaded() {
        Phone.setUp(4);
        // Version 0.5 in the cache is older than the database's 1.0, so the network copy replaces
        // it even though a cache exists.
        preferences().edit().putString("DefaultNortaNix", CACHED).commit();
        MasterActivity activity = Phone.start();
        Phone.run(2000);
        assertEquals("RC-Board", activity.configuration.getBoardName());
        assertTrue(preferences().getString("DefaultNortaNix", "").contains("\"Version\":1.0"));
    }

    @Test
    public void aKeyTheDatabaseDoesNotHoldShowsTheNoConfigurationError() throws Exception {
        Phone.setUp(4);
        // A Configuration node with no entries, so the default key is not found.
        database("{\"Configuration\":{}}");
        MasterActivity activity = Phone.start();
        Phone.run(700);
        assertEquals(activity.getString(R.string.ErrorNoConfig), Phone.snackbarText(activity.getWindow().getDecorView()));
    }

    @Test
    public void noNetworkAndNothingCachedShowsTheNoInternetError() {
        Phone.setUp(4);
        noNetwork();
        MasterActivity activity = Phone.start();
        Phone.run(700);
        assertEquals(activity.getString(R.string.ErrorNoInternet), Phone.snackbarText(activity.getWindow().getDecorView()));
    }

    @Test
    public void aKeySearchedOnTheRequestCodeScreenDownloadsThatConfiguration() throws Exception {
        Phone.setUp(4);
        database("{\"Configuration\":{\"Customer42\":{\"BoardName\":\"RC-Board\",\"Version\":2.0}}}");
        MasterActivity activity = Phone.start();
        Phone.run(700);
        // A failed check with this request code opens the request-code screen.
        activity.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, 6622);
        Phone.run(500);
        FragmentRequestCode requestCode = (FragmentRequestCode) Phone.current(activity);
        ImageButton search = requestCode.getView().findViewById(R.id.imgSearch);

        ((EditText) requestCode.getView().findViewById(R.id.txtKeyConfig)).setText("Nope");
        search.performClick();
        // An unknown key turns the search icon red, and it then changes back to the search icon.
        assertTrue(Phone.waitFor(() -> shadowOf(search.getDrawable()).getCreatedFromResId() == R.drawable.ic_close_red));
        assertTrue(Phone.waitFor(() -> shadowOf(search.getDrawable()).getCreatedFromResId() == R.drawable.ic_search));

        ((EditText) requestCode.getView().findViewById(R.id.txtKeyConfig)).setText("Customer42");
        search.performClick();
        // A key the database holds turns the icon green and becomes the activity's configuration
        // key before the app moves on to connecting.
        assertTrue(Phone.waitFor(() -> shadowOf(search.getDrawable()).getCreatedFromResId() == R.drawable.ic_check_green));
        assertEquals("Customer42", activity.configuration.getKey());
        Phone.run(1500);
        assertTrue(Phone.current(activity) instanceof FragmentConnection);
    }

    /**
     * Native graphics mode decodes the downloaded image into a bitmap whose size can be read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCustomLogoIsShownAndTakenFromTheCacheNextTime() throws Exception {
        Phone.setUp(4);
        MasterActivity first = Phone.start();
        Phone.run(2000);
        ImageView company = first.findViewById(R.id.companyIv);
        assertNotNull(((BitmapDrawable) company.getDrawable()).getBitmap());

        // Storage is now an empty directory, so any logo on the second start can only come from
        // what the first start cached.
        System.setProperty("firebase.storage.dir", Files.createTempDirectory("empty").toString());
        MasterActivity second = Phone.start();
        Phone.run(2000);
        company = second.findViewById(R.id.companyIv);
        assertEquals(160, ((BitmapDrawable) company.getDrawable()).getBitmap().getWidth());
    }
}
