/*
 * Loads a Configuration from the Firebase Realtime Database and keeps it as Gson JSON in the
 * default SharedPreferences, sending every result to the constructing context, which must
 * implement InterfaceConfigurationRetriever. The constructor prepares preferences and Gson, starts
 * an anonymous Firebase sign-in and logs the app's signing-certificate digests.
 * retriveConfigurationFromSharedPrefs chooses the configuration key and hands it to
 * checkConfigurationVersion. That method serves the cached copy when it is current or the device
 * is offline, and calls downloadFirebaseConfigAndStoreLocally when there is no cache or the remote
 * "Version" is higher. The download stores the active key under "KeyConfig" and the JSON under the
 * key itself, which is where later runs look for both.
 */
package nortanix.remotecontrollibrary;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Interfaces.InterfaceConfigurationRetriever;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.NO_CONFIGURATION;

public class ConfigurationRetriever implements Serializable {
    private Context context;
    private String mConfigName;
    private SharedPreferences preferences;
    /**
     * Sentinel "NoConfig", used as the getString default so that a missing entry compares equal to
     * it; a key or JSON string literally equal to "NoConfig" is treated as absent.
     */
    private String NO_CONFIGURATION_SAVED;
    /**
     * Preference name under which the active configuration key is stored. It is static but
     * assigned only in varsInitialization, so it is null until an instance has been constructed.
     */
    public static String CONFIGURATION_KEY_SHARED;
    private Gson JsonConverter;
    /**
     * The context cast to the callback interface; status codes go to OnResultConfigurationCheck
     * and configurations go to onConfigurationLoaded.
     */
    private InterfaceConfigurationRetriever ClassInterface;
    //Firebase
    private DatabaseReference refConfiguration;

    /**
     * The context must implement InterfaceConfigurationRetriever and its application context must
     * be an Application, or the casts in varsInitialization throw ClassCastException. pConfigName
     * may be null, in which case the stored key is used.
     */
    public ConfigurationRetriever(Context context, String pConfigName) {
         Log.d("ConfigurationRetriever", "ConfigurationRetriever()");

        this.context = context;
        this.mConfigName = pConfigName;
        varsInitialization();
        // Only writes to the log; no field is changed by it.
        readPackageKey();
    }

    public void retriveConfigurationFromSharedPrefs()
    {
        Log.d("ConfigurationRetriever", "retriveConfigurationFromSharedPrefs()");
        // Yields the stored key, or the "NoConfig" sentinel if none was ever saved.
        String keyConfig=getConfigurationKey();

        // An explicit name replaces the stored key even when no key is stored, so a named
        // configuration is fetched even on a first run.
        if(mConfigName!=null) {
            keyConfig = mConfigName;
            Log.d("ConfigurationRetriever", "retriveConfigurationFromSharedPrefs()--> keyConfig: " + keyConfig);
        }

        // Reached only when no name was given and no key was stored, so there is nothing to check
        // or download.
        if(keyConfig.equals(NO_CONFIGURATION_SAVED)) {
            Log.d("ConfigurationRetriever", "retriveConfigurationFromSharedPrefs()--> NO_CONFIGURATION_SAVED");
            ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, NO_CONFIGURATION);
        }
        else
            checkConfigurationVersion(keyConfig);
    }

    /**
     * The cached JSON lives under keyConfig itself. Having none leads to a download, being offline
     * returns the cached copy unchecked, and being online compares versions with the server. The
     * catch covers only the synchronous part, for example Gson failing on corrupt JSON, and then
     * falls back to a fresh download.
     */
    private void checkConfigurationVersion(final String keyConfig) {
        Log.d("ConfigurationRetriever", "checkConfigurationVersion()--> keyConfig: "+keyConfig);

        try {
            final String jsonOBJ = preferences.getString(keyConfig, NO_CONFIGURATION_SAVED);
            Log.d("ConfigurationRetriever", "checkConfigurationVersion()--> jsonOBJ: "+jsonOBJ);

            if (jsonOBJ.equals(NO_CONFIGURATION_SAVED)) {
                downloadFirebaseConfigAndStoreLocally(keyConfig);
            } else {
                if(NetworkUtils.isConnected()) {
                    Log.d("ConfigurationRetriever", "checkConfigurationVersion()--> connessione al DB firebase - keyConfig: "+keyConfig);
                    // Reassigned on every call, so the field only refers to the most recent
                    // "Configuration/<key>" path.
                    refConfiguration = FirebaseDatabase.getInstance().getReference("Configuration/" + keyConfig);

                    // Parsed before the listener is added so that both callbacks capture the same
                    // object; it must be final to be used inside the anonymous class.
                    final Configuration configuration = JsonConverter.fromJson(jsonOBJ, Configuration.class);

                    refConfiguration.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.d("ConfigurationRetriever", "ValueEventListener::onDataChange()" + dataSnapshot.toString());

                            // The key no longer exists on the server, so the cached copy is not
                            // served and the key is reported as invalid.
                            if (!dataSnapshot.exists()) {
                                ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, ERROR_INVALID_KEY);
                            }
                            else {
                                // The remote Version is read as a string and parsed as a float.
                                // Example: cached 1.0 and remote "1.5" gives 1.0 < 1.5, so it
                                // downloads again; remote "1.0" is not greater, so the cached
                                // object is delivered. Exceptions here happen in the callback,
                                // outside the method's try.
                                if (configuration.getVersion() < Float.parseFloat(dataSnapshot.child("Version").getValue().toString())) {
                                    Log.d("ConfigurationRetriever", "ValueEventListener::onDataChange()");
                                    downloadFirebaseConfigAndStoreLocally(keyConfig);
                                } else
                                    ClassInterface.onConfigurationLoaded(ConfigurationRetriever.CHECK_SUCCESS, configuration);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // As in the download: a refusal is reported. Any other failure keeps
                            // the stored configuration, as without a connection.
                            if(databaseError.getCode()==DatabaseError.PERMISSION_DENIED)
                                ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, ERROR_PERMISSION_DENIED);
                            else
                                ClassInterface.onConfigurationLoaded(ConfigurationRetriever.CHECK_SUCCESS, configuration);
                        }
                    });
                }
                else
                {
                    // Offline: the cached copy is delivered without any version check.
                    ClassInterface.onConfigurationLoaded(ConfigurationRetriever.CHECK_SUCCESS, JsonConverter.fromJson(jsonOBJ, Configuration.class));
                }
            }
        } catch (Exception ex) {
            // Any synchronous failure, such as unparsable JSON, is handled by downloading and
            // overwriting the cache.
            downloadFirebaseConfigAndStoreLocally(keyConfig);
        }
    }

    /**
     * Fetches "Configuration/<pKeyConfig>" once and replaces the local cache. A blank key gives
     * ERROR_INVALID_KEY and no connection gives ERROR_NO_CONNECTION, and in both cases no listener
     * is registered.
     */
    public void downloadFirebaseConfigAndStoreLocally(final String pKeyConfig) {
        Log.d("ConfigurationRetriever", "downloadFirebaseConfigAndStoreLocally()");

        // Trimming makes a key of only spaces count as empty.
        if(pKeyConfig.trim().length()>0) {
            refConfiguration = FirebaseDatabase.getInstance().getReference("Configuration/" + pKeyConfig);

            if (NetworkUtils.isConnected()) {
                refConfiguration.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.d("ConfigurationRetriever", "ValueEventListener::onDataChange()");
                        if (!dataSnapshot.exists()) {
                            ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, ERROR_INVALID_KEY);
                        }
                        else
                        {
                            // DOWNLOAD_SUCCESSFULL is reported before the data is parsed and
                            // stored, so listeners get this status before onConfigurationLoaded.
                            ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_SUCCESS, DOWNLOAD_SUCCESSFULL);

                            Configuration configuration = dataSnapshot.getValue(Configuration.class);

                            // The snapshot key is the last path segment, which equals pKeyConfig.
                            // Setting it puts the key into the serialized JSON and into the
                            // preference writes below.
                            configuration.setKey(dataSnapshot.getKey());

                            // Storing the active key lets a later getConfigurationKey find this
                            // configuration without a name being passed.
                            preferences.edit().putString(CONFIGURATION_KEY_SHARED, configuration.getKey()).apply();

                            // Same slot that checkConfigurationVersion reads, so the next check
                            // compares against this copy's version.
                            preferences.edit().putString(configuration.getKey(), JsonConverter.toJson(configuration)).apply();

                            ClassInterface.onConfigurationLoaded(ConfigurationRetriever.CHECK_SUCCESS, configuration);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Unlike the version check, a failed download has no cached copy to fall
                        // back on, so every cancellation is reported as a failure.
                        if(databaseError.getCode()==DatabaseError.PERMISSION_DENIED)
                            ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, ERROR_PERMISSION_DENIED);
                        else
                            ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, ERROR_NO_CONNECTION);
                    }
                });
            }
            else
            {
                ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, ERROR_NO_CONNECTION);
            }
        }
        else
        {
            ClassInterface.OnResultConfigurationCheck(ConfigurationRetriever.CHECK_FAILED, ERROR_INVALID_KEY);
        }
    }

    //***********************Metodi Privati************************
    private void varsInitialization() {
        Log.d("ConfigurationRetriever", "varsInitialization()");
        //***** Inizializzo le variabili
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        NO_CONFIGURATION_SAVED = "NoConfig";
        CONFIGURATION_KEY_SHARED = "KeyConfig";
        // Throws ClassCastException if the context does not implement
        // InterfaceConfigurationRetriever.
        ClassInterface = (InterfaceConfigurationRetriever) context;
        // NetworkUtils.isConnected, used by both fetch paths, relies on the utility library being
        // initialised with the Application here.
        Utils.init((Application) context.getApplicationContext());

        // The sign-in is asynchronous and nothing waits for it, so reads started right after
        // construction may run before it completes. A failure is reported only as
        // ERROR_FIREBASE_AUTH.
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Log.e("ConfigurationRetriever", "OnCompleteListener::onComplete(): Failed="+task.getException().getMessage());
                            ClassInterface.OnResultConfigurationCheck(CHECK_FAILED,ERROR_FIREBASE_AUTH);
                        }
                    }
        });

        JsonConverter= new Gson();
    }

    //***********************Metodi Pubblici************************
    public String getConfigurationKey() {
        // Returns the key saved by the last successful download, or "NoConfig" if there is none.
        return preferences.getString(CONFIGURATION_KEY_SHARED, NO_CONFIGURATION_SAVED);
    }


    /**
     * Computes a "SHA" MessageDigest over each signing certificate and writes only to the log.
     * Every exception is printed and swallowed, so it never stops construction.
     */
    private void readPackageKey() {
        try {
            Log.d("ConfigurationRetriever", "readPackageKey()--> package name: "+context.getPackageName());
            for(Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                Log.d("ConfigurationRetriever", "readPackageKey()--> "+md.digest().toString());

                Log.d("ConfigurationRetriever", "readPackageKey()--> KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));


                Log.d("ConfigurationRetriever", "readPackageKey()--> KeyHash2: "+ new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Result codes passed to the interface callbacks. CHECK_SUCCESS and CHECK_FAILED go first, and
     * the detail code goes second. Several names also exist in LogoRetriever with different
     * values, so compare only against this class's constants.
     */
    public static final int CHECK_SUCCESS = 4681;
    public static final int CHECK_FAILED = 2863;
    public static final int DOWNLOAD_SUCCESSFULL = 8014;
    public static final int ERROR_INVALID_KEY = 2973;
    public static final int ERROR_NO_CONNECTION = 1654;
    public static final int ERROR_PERMISSION_DENIED = 7868;
    public static final int ERROR_FIREBASE_AUTH = 5363;
}
