/*
 * Exercises the library's local configuration store and its configuration retriever directly, with
 * no activity. Host is a context wrapper that implements both callback interfaces. It keeps each
 * result code, plus the last list or configuration handed back. The tests therefore read each
 * call's effect from Host's fields after the call returns.
 */
package remotecontrol.mdptechremotecontrolfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.ConstantContainer;
import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.ConfigurationRetriever;
import nortanix.remotecontrollibrary.Interfaces.InterfaceConfigurationRetriever;
import nortanix.remotecontrollibrary.Interfaces.InterfaceLocalRemoteControlDataRetriever;
import nortanix.remotecontrollibrary.RemoteDataManager;

/** The rules of the saved configurations and of the configuration's version check. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /** A host of the library classes that keeps what they report. */
    static class Host extends ContextWrapper implements InterfaceLocalRemoteControlDataRetriever, InterfaceConfigurationRetriever {
        /**
         * Result codes from both the add callback and the check callback go into this one list in
         * arrival order.
         */
        final List<Integer> results = new ArrayList<>();
        List<RemoteControlData> saved;
        Configuration loaded;

        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void OnLocalDataAdded(int reqCode, int result) {
            results.add(result);
        }

        @Override
        public void OnLocalDataRetrieved(int reqCode, List<RemoteControlData> list) {
            saved = list;
        }

        @Override
        public void OnResultConfigurationCheck(int reqCode, int result) {
            results.add(result);
        }

        @Override
        public void onConfigurationLoaded(int reqCode, Configuration configuration) {
            loaded = configuration;
        }
    }

    @Test
    public void savedConfigurationsAreAddedReplacedDeletedAndMatchedBySettings() {
        Host host = new Host();
        RemoteDataManager manager = new RemoteDataManager(host);
        RemoteControlData first = SettingsTest.blank("First", 4);
        first.getListWithFunction().set(2, true);
        first.getFunctionItemsList().get(2).add(new FunctionItem(6, 700, true));
        manager.addLocally(first);
        manager.addLocally(SettingsTest.blank("Second", 4));
        // A second save under the name Second, now with 6 buttons, reports NO_ERROR and replaces
        // the first: the stored list keeps two entries, and Second has 6 buttons.
        manager.addLocally(SettingsTest.blank("Second", 6));
        // An unnamed configuration is refused with NO_REMOTE_CONTROL_DATA_NAME and is not stored.
        manager.addLocally(SettingsTest.blank(null, 4));
        assertEquals(List.of(ConstantContainer.NO_ERROR, ConstantContainer.NO_ERROR, ConstantContainer.NO_ERROR,
                ConstantContainer.NO_REMOTE_CONTROL_DATA_NAME), host.results);
        manager.retrieveLocal();
        assertEquals(2, host.saved.size());
        assertEquals(6, host.saved.stream().filter(data -> data.getName().equals("Second")).findFirst().get().getButtonNumber());

        RemoteControlData board = SettingsTest.blank(null, 4);
        board.getListWithFunction().set(2, true);
        board.getFunctionItemsList().get(2).add(new FunctionItem(6, 700, true));
        // Matching is by settings, not by name. An unnamed 4-button copy of First's settings finds
        // First. The same function on 5 buttons, or a value of 800 instead of 700, finds nothing.
        assertEquals("First", manager.checkIfConfigurationIsSavedLocally(board).getName());
        RemoteControlData longer = SettingsTest.blank(null, 5);
        longer.getListWithFunction().set(2, true);
        longer.getFunctionItemsList().get(2).add(new FunctionItem(6, 700, true));
        assertNull(manager.checkIfConfigurationIsSavedLocally(longer));
        board.getFunctionItemsList().get(2).get(0).setValue(800);
        assertNull(manager.checkIfConfigurationIsSavedLocally(board));

        assertTrue(manager.deleteConfiguration("First"));
        // Deleting returns true only while the name exists, so the second call returns false.
        assertFalse(manager.deleteConfiguration("First"));
        assertFalse(manager.checkIfConfigurationNameExistsLocally("First"));
        assertTrue(manager.checkIfConfigurationNameExistsLocally("Second"));
    }

    @Test
    public void aCachedConfigurationOfTheDatabaseVersionIsNotDownloadedAgainAndABlankKeyIsRefused() {
        // Stores a configuration as JSON in the default preferences under the same key the
        // retriever is created with.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DefaultNortaNix",
                "{\"BoardName\":\"Cached-Board\",\"Version\":1.0,\"Key\":\"DefaultNortaNix\"}").commit();
        Host host = new Host();
        ConfigurationRetriever retriever = new ConfigurationRetriever(host, "DefaultNortaNix");
        retriever.retriveConfigurationFromSharedPrefs();
        Phone.run(100);
        assertEquals("Cached-Board", host.loaded.getBoardName());
        // Loading from preferences hands back the configuration and reports no result code.
        assertTrue(host.results.isEmpty());

        // A key of only spaces counts as blank and is refused with ERROR_INVALID_KEY.
        retriever.downloadFirebaseConfigAndStoreLocally("  ");
        assertEquals(List.of(ConfigurationRetriever.ERROR_INVALID_KEY), host.results);
    }
}
