/*
 * Hosts the remote-control app's screens as fragments in one container and receives the library's
 * callbacks for configuration retrieval, BLE connection, keypad buttons, logo and local data,
 * passing most of them on to the fragment that last reported itself through onResumedFragment when
 * it has the matching type. Startup runs as a chain of delayed steps on mHandler: splash, terms
 * acceptance, battery check, runtime permissions, location, Bluetooth, and then FragmentConnection
 * creates the connection. A loaded configuration opens FragmentConnection, and the first remote
 * data read after connecting creates the ButtonWriter and opens FragmentMain. The activity keeps a
 * shared original copy of the remote data (mRemoteControlData), a snapshot taken before each edit
 * (mTempRemoteControlData), the connection, and a connected flag that drives the status icons, the
 * beep and reconnection after the radio is switched back on. A self-rescheduling task asks for
 * RSSI every second while a connection is up.
 */
package remotecontrol.mdptechremotecontrolfunctions;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import nortanix.remotecontrollibrary.BleConnection;
import nortanix.remotecontrollibrary.ButtonWriter;
import nortanix.remotecontrollibrary.Class.ButtonInformation;
import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.ConfigurationRetriever;
import nortanix.remotecontrollibrary.GeneralMethod;
import nortanix.remotecontrollibrary.Interfaces.InterfaceBleConnection;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;
import nortanix.remotecontrollibrary.Interfaces.InterfaceConfigurationRetriever;
import nortanix.remotecontrollibrary.Interfaces.InterfaceLocalRemoteControlDataRetriever;
import nortanix.remotecontrollibrary.Interfaces.InterfaceLogoRetriever;
import nortanix.remotecontrollibrary.LogoRetriever;
import nortanix.remotecontrollibrary.PrivateAreaAuthenticator;
import nortanix.remotecontrollibrary.RemoteDataManager;

import remotecontrol.mdptechremotecontrolfunctions.Fragment.ByPassSettingsFragment;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.ConfigRemoteControlFrag;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.DoubleClickTimeFragment;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentConnection;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentDiagnostics;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentMain;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentRequestCode;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentSettingsPages;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.FragmentSplash;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.ManageConfigValuesFrag;
import remotecontrol.mdptechremotecontrolfunctions.Fragment.SendConfigurationFrag;
import remotecontrol.mdptechremotecontrolfunctions.interfaces.CheckAvailabilityPermissionsActivations;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_UP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.NO_CONFIGURATION;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_AREA_POSITION_DATA;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_RFID_CODE;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SENDER_DIAGNOSTICS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SENDER_SETTINGS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SUCCESS;

/**
 * Single listener for every library interface it implements: each callback either acts on the
 * shared state below or is handed to mCurrentFragmentInstance after an instanceof check, so an
 * event that arrives while another screen is showing is dropped or only logged.
 */
public class MasterActivity extends AppCompatActivity implements InterfaceConfigurationRetriever,
        InterfaceBleConnection, InterfaceButton, InterfaceLocalRemoteControlDataRetriever,
        InterfaceLogoRetriever, CheckAvailabilityPermissionsActivations{



    /**
     * Used when remote data arrives to find a locally saved configuration that matches the one
     * read from the device, whose name then replaces the remote one.
     */
    private RemoteDataManager mRemoteDataManager;
    private EditText mPasswordEt;
    /**
     * Target of the private area (SENDER_SETTINGS or SENDER_DIAGNOSTICS) last chosen; onNewIntent
     * reuses it, so a password delivered by intent opens whatever was last requested.
     */
    private int mSender;
    /**
     * Request codes are matched in onActivityResult and onRequestPermissionsResult to resume the
     * startup chain after the system screen or permission prompt returns.
     */
    private static final int REQ_ACTIVATE_GPS_CODE=103;
    /**
     * Set once the user confirms exit; onBackPressed returns at once while it is true so the
     * delayed close cannot be interrupted, and the cancel button of the close dialog clears it.
     */
    private boolean mClosingApp=false;
    private ImageView mBatteryIv,mSignalIv,mBleStatusIv;
    private MediaPlayer mMediaPlayer;
    /**
     * Changed only by UpdateConnectionStatusRunnable on the main thread; it decides whether a
     * state change beeps, whether stopAllOperations runs on stop or focus loss, and whether the
     * Bluetooth receiver reconnects after the radio comes back.
     */
    private boolean mBleConnectionActive=false;
    private Button mConfirmPasswordBtn;
    /**
     * Battery level as a whole percentage (0 to 100) and last RSSI in dBm, kept for the toasts
     * shown when the status icons are tapped.
     */
    private int mCurrentBatteryLevel=0,mRssiLevel=0;
    /**
     * Filled by askForPermissions and then overwritten from the user's answers in
     * onRequestPermissionsResult; both must be true for startup to continue.
     */
    private boolean mCoarseLocPerm,mBluetoothPerm;
    private static final int BT_COARSE_LOC_PERM_REQ_CODE=102,REQUEST_ENABLE_BT=104;
    /**
     * Set from the package versionName in onCreate; it stays null if that lookup throws.
     */
    private String mAppVersion;

    FloatingActionButton Fab;
    private Dialog mEnteringPrivateAreaDialog;
    /**
     * Key generated each time the password dialog opens; it is shown to the user and passed
     * together with the typed password to checkPassword, so a password fits only the key displayed
     * in the current dialog.
     */
    String actualPrivateAreaKey;
    private FrameLayout mFragmentAnchor;
    /**
     * Created in onCreate on the main thread; every delayed startup step, the RSSI polling and the
     * delayed finish run on it.
     */
    private Handler mHandler;
    ConfigurationRetriever configRetriever;
    private GeneralMethod mGeneralMethod;
    Configuration configuration;
    /**
     * Created in onConfigurationLoaded from the loaded configuration's key; the password dialog
     * uses it to generate and check keys.
     */
    PrivateAreaAuthenticator privateAreaAuthenticator;
    /**
     * Taken from the first RemoteControlDataRetrieved call, or pulled out of FragmentConnection by
     * closeApp when no data has arrived yet.
     */
    private BleConnection mBleConnection;
    /**
     * Created in showMainFragment; ButtonDown, ButtonUp and OnLayoutCreated use it without a null
     * check, so they rely on the main keypad having been shown first.
     */
    private ButtonWriter mButtonWriter;
    /**
     * mRemoteControlData is the copy taken as valid from the device or a save;
     * mTempRemoteControlData is the snapshot taken when an edit starts, returned by
     * getOriginalRemoteControlData and cleared when the user leaves without saving.
     */
    private RemoteControlData mRemoteControlData,mTempRemoteControlData;

    /**
     * Polls signal strength: the request is sent only while a connection reports itself connected,
     * and the answer arrives later through onRssRead.
     */
    private Runnable mReadRssiRunnable=new Runnable() {
        @Override
        public void run() {
            if(mBleConnection!=null&&mBleConnection.isConnected()) mBleConnection.askForRemoteRssi();
            // Rescheduled whether or not a request was sent, so polling picks up again by itself
            // after a reconnection; only onDestroy stops it.
            mHandler.postDelayed(this,1000);
        }
    };
    /**
     * Both runnables are single reused instances whose field is set just before posting; if two
     * updates are set before one runs, the screen shows only the later value.
     */
    private UpdateSignalRunnable mUpdateSignalRunnable;
    private UpdateConnectionStatusRunnable mUpdateConnectionStatusRunnable;
    /**
     * Updated by onResumedFragment; every instanceof routing decision in this class reads it, so a
     * fragment that does not report itself is never treated as current.
     */
    private Fragment mCurrentFragmentInstance;
    private Toolbar mToolbar;
    private ImageView mLogoIv;
    private ImageView mSettingsIv;


    /**
     * Kept registered for ACTION_BATTERY_CHANGED from onCreate to onDestroy so the battery icon
     * follows the charge while the app is open.
     */
    private BroadcastReceiver mBatteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The fraction is level over scale: level 45 with scale 100 gives 0.45; with the extra
            // missing, scale defaults to -1 and the result is negative.
            float batteryDouble = (float) level / scale;
            Log.d("MasterActivity", "BatteryLevelReceiver::onReceive()--> " + " battery %: " + batteryDouble);
            // The cast truncates: 0.456 becomes 45.6 and then 45, so the icon and toast use whole
            // percentages.
            mCurrentBatteryLevel=(int)(batteryDouble*100);
            // The percentage is used as the drawable level, so the icon's drawable picks its image
            // from 0 to 100.
            mBatteryIv.setImageLevel(mCurrentBatteryLevel);
        }
    };

    /**
     * Wraps the base context with ViewPump before anything is inflated, so every view of this
     * activity goes through ViewPump's inflation interceptors.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Builds the UI, shows the splash, schedules the stored configuration lookup and the RSSI
     * polling, then starts the startup chain or stops on devices without BLE; the receivers are
     * registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);

        ///creazione della shortcut se non ancora aggiunta
        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
        // The shortcut is requested only until this flag is saved, which addShortcutToHomeScreen
        // does only when pinning is supported, so unsupported launchers are asked again on each
        // creation.
        boolean isShortcutAdded=sharedPreferences.getBoolean("remotecontrol.mdptechremotecontrolfunctions.shortcutAdded",false);
        if(!isShortcutAdded){
            addShortcutToHomeScreen(getApplicationContext(),getResources().getString(R.string.app_name));
        }
        
        mToolbar=findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The action bar stays hidden through splash, request-code and connection screens;
        // showMainFragment shows it when the keypad appears.
        getSupportActionBar().hide();

        // The floating button is hidden below but still used as the anchor view for every snackbar
        // in NotifyError.
        Fab=(FloatingActionButton) findViewById(R.id.FAB);

        mFragmentAnchor=(FrameLayout) findViewById(R.id.fragmentAnchor);

        // Results of this retriever come back to this activity through OnResultConfigurationCheck
        // and onConfigurationLoaded.
        configRetriever=new ConfigurationRetriever(this,"DefaultNortaNix");

        mGeneralMethod=new GeneralMethod(this);
        mRemoteDataManager=new RemoteDataManager(this);

        mLogoIv=(ImageView) findViewById(R.id.logoIv);
        mBatteryIv=(ImageView) findViewById(R.id.batteryIv);
        mSignalIv=(ImageView) findViewById(R.id.signalIv);
        mBleStatusIv=(ImageView) findViewById(R.id.bleStatusIv);

        mBatteryIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(),getString(R.string.battery_level_label)+
                        " "+String.valueOf(mCurrentBatteryLevel) +"%",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Shows the last RSSI with a label only while connected; otherwise it tells the user there
        // is no connection.
        mSignalIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mBleConnectionActive){
                    String levelStr="";
                    // Thresholds are tested from strongest to weakest so the first match wins: -65
                    // dBm gives " (Very good)", -75 gives " (Not good)", and -85 gives "
                    // (Unusable)".
                    if(mRssiLevel>=-30) levelStr=" (Amazing)";
                    else if(mRssiLevel>=-67) levelStr=" (Very good)";
                    else if(mRssiLevel>=-70) levelStr=" (Okay)";
                    else if(mRssiLevel>=-80) levelStr=" (Not good)";
                    else levelStr=" (Unusable)";
                    Toast.makeText(getApplicationContext(),getString(R.string.rss_level_label)+
                            " "+String.valueOf(mRssiLevel) +"dBm"+levelStr,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),getString(R.string.not_connected_label),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mSettingsIv=(ImageView) findViewById(R.id.settingsIv);
        // The settings icon goes straight to the password dialog for the settings area.
        mSettingsIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSender = SENDER_SETTINGS;
                Log.d("MasterActivity", "OnClickListener::onClick()--> sender: " + mSender);
                showEnteringPrivateAreaDialog(mSender);
            }
        });


        // The up arrow is hidden at start; settings and diagnostics pages turn it on and the back
        // handlers turn it off again.
        setBackButtonToolbarVisibility(false);

        try{///recupero versione app
            PackageInfo pInfo=getPackageManager().
                    getPackageInfo(getPackageName(),0);
            mAppVersion=pInfo.versionName;
        }catch (Exception e){
            e.printStackTrace();
        }

        ///MediaPlayer con suono corto quando connesso o disconnesso
        mMediaPlayer=MediaPlayer.create(this,R.raw.shortbeep);

        mGeneralMethod.changeFragment(FragmentSplash.newInstance(),
                mFragmentAnchor,
                R.id.fragmentAnchor,
                false,
                false,
                0);

        Fab.hide();

        mHandler=new Handler();

        // The stored configuration is read after 500 ms, once the splash is on screen; its result
        // arrives through OnResultConfigurationCheck or onConfigurationLoaded.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configRetriever.retriveConfigurationFromSharedPrefs();
            }
        },500);

        mUpdateConnectionStatusRunnable=new UpdateConnectionStatusRunnable();
        mUpdateSignalRunnable=new UpdateSignalRunnable();

        // Starts the one-second RSSI polling loop at once; it does nothing until a connection
        // exists.
        mHandler.post(mReadRssiRunnable);

        final boolean bleAvailable=getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        Log.d("MasterActivity","onCreate()-->"+" 1) ble available: "+bleAvailable);

        // Without BLE the error dialog finishes the activity, so the rest of the startup chain
        // never runs.
        if(!bleAvailable){
            showOkDialog(getResources().getString(R.string.error_label),
                    getResources().getString(R.string.ble_not_available_label),true);
        } else {
            //check se ha già confermato i termini e condizioni
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Set by the terms dialog; when already true the chain skips straight to the battery
            // step.
            boolean userAccepted = preferences.getBoolean("Agree", false);
            Log.d("MasterActivity", "onCreate()-->" + " 2) terms accepted: " + userAccepted);
            if (!userAccepted) showDialogTermsAndConditions();
            else onTermsConditionAccepted();
        }

        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current level right after
        // registering instead of waiting for the next change.
        registerReceiver(mBatteryLevelReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mBluetoothBroadcastReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }


    /**
     * Leaving the screen while connected releases every pressed function first, so nothing keeps
     * running on the device while the app is in the background.
     */
    @Override
    protected void onStop(){
        super.onStop();
        Log.d("MasterActivity","onStop()");
        if(mBleConnectionActive) stopAllOperations();
    }


    /**
     * Releases the player and receivers, then closes the connection through the handler and stops
     * polling.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(mMediaPlayer!=null) mMediaPlayer.release();

        try{unregisterReceiver(mBatteryLevelReceiver);
        }catch (Exception e){e.printStackTrace();}

        try{unregisterReceiver(mBluetoothBroadcastReceiver);
        }catch (Exception e){e.printStackTrace();}

        // The connection is disconnected first and closed one second later; the sleep runs on the
        // handler's thread, which is the main thread here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mBleConnection!=null) mBleConnection.disconnect();
                try{Thread.sleep(1000);}catch (InterruptedException ie){}
                if(mBleConnection!=null) mBleConnection.close();
            }
        });

        // Without removing the RSSI task it would keep reposting itself on the handler after the
        // activity is gone.
        try{mHandler.removeCallbacks(mReadRssiRunnable);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Ends the session from the user's exit: cancels discovery and disconnects using whichever
     * connection object is reachable, then finishes the activity one second later so the
     * disconnect has time to go out.
     */
    public void closeApp(){
        if(mBleConnection!=null){
            Log.d("MasterActivity","closeApp()--> BleConnection in MasterActivity");
            mBleConnection.cancelDiscovery();
            mBleConnection.disconnectByUser();
        } else {
            try {
                // Before any remote data has arrived the connection lives only inside
                // FragmentConnection, so it is taken from there when that screen is current.
                if (mCurrentFragmentInstance instanceof FragmentConnection) {
                    mBleConnection = ((FragmentConnection) mCurrentFragmentInstance).getBleConnection();
                    if (mBleConnection != null) {
                        Log.d("MasterActivity", "closeApp()--> BleConnection recuperato da FragmentConnection");
                        mBleConnection.cancelDiscovery();
                        mBleConnection.disconnectByUser();
                    }
                }
            }catch (IllegalStateException ise){
                ise.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               finish();
            }
        }, 1000);
    }


    /**
     * Losing window focus while connected, for example to a dialog or the notification shade,
     * stops operations just as onStop does.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        Log.d("MasterActivity","onWindowFocusChanged()-->" +" hasFocus: "+hasFocus);
        if(!hasFocus && mBleConnectionActive){
            stopAllOperations();
        }
    }

    /**
     * When the keypad is showing, a stop-button press is sent first; 500 ms later every button is
     * reset, leaving time for the stop to be written. On other screens only the reset runs.
     */
    public void stopAllOperations(){
        Log.d("MasterActivity","stopAllOperations()");
        if(mCurrentFragmentInstance instanceof FragmentMain){
            ButtonDown(((FragmentMain) mCurrentFragmentInstance).getStopButtonInformation());
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetAllButton();
            }
        }, 500);
    }

    /**
     * Does nothing until showMainFragment has created the writer.
     */
    public void resetAllButton(){
        Log.d("MasterActivity","resetAllButton()");
        if(mButtonWriter != null)
        mButtonWriter.resetAllButton();
    }


    /**
     * Decides back navigation per screen: editing screens pop only when their navigation buttons
     * are active, settings and diagnostics restore the toolbar before popping, and any other
     * screen stops operations and asks to close the app.
     */
    @Override
    public void onBackPressed() {
        if(mClosingApp) return;

        Log.d("MasterActivity","onBackPressed()");
        // Unsaved changes on the configuration editor bring up the exit-without-saving dialog
        // instead of popping.
        if(mCurrentFragmentInstance instanceof ConfigRemoteControlFrag){
            if(((ConfigRemoteControlFrag) mCurrentFragmentInstance).isConfigChanged()){
                showExitWithoutSavingChangesDialog();
            } else {
                Log.d("MasterActivity","onBackPressed()--> chiudo ConfigRemoteControlFrag");
                if(((ConfigRemoteControlFrag) mCurrentFragmentInstance).isNavigateButtonsActive()){
                    super.onBackPressed();
                }
            }
        } else if(mCurrentFragmentInstance instanceof DoubleClickTimeFragment){
            if(((DoubleClickTimeFragment) mCurrentFragmentInstance).isNavigateButtonsActive()){
                super.onBackPressed();
            }
        } else if(mCurrentFragmentInstance instanceof ByPassSettingsFragment){
            if(((ByPassSettingsFragment) mCurrentFragmentInstance).isNavigateButtonsActive()){
                super.onBackPressed();
            }
        } else if(mCurrentFragmentInstance instanceof SendConfigurationFrag){
            // While a configuration is being sent back is ignored entirely, so the transfer screen
            // cannot be left midway.
            if(((SendConfigurationFrag) mCurrentFragmentInstance).isSendingConfiguration()){
                Log.d("MasterActivity","onBackPressed()--> invio configurazione in corso: non faccio nulla!");
            } else {
                Log.d("MasterActivity","onBackPressed()--> chiudo SendConfigurationFrag");
                if(((SendConfigurationFrag) mCurrentFragmentInstance).isNavigateButtonsActive()){
                    super.onBackPressed();
                }
            }
        } else if(mCurrentFragmentInstance instanceof FragmentSettingsPages){
            // Settings and diagnostics are the screens that show the up arrow, so leaving them
            // hides it and brings the settings icon back.
            setBackButtonToolbarVisibility(false);
            setSettingsButtonVisibility(true);

            super.onBackPressed();
        } else if(mCurrentFragmentInstance instanceof FragmentDiagnostics){
            setBackButtonToolbarVisibility(false);
            setSettingsButtonVisibility(true);

            super.onBackPressed();
        } else {
            // The stop is sent before the dialog opens, so the device is idle even if the user
            // then cancels.
            stopAllOperations();
            closeAppDialog();
        }
    }

    /**
     * All three action-bar flags are switched together so the up arrow appears and works as one.
     */
    public void setBackButtonToolbarVisibility(boolean isVisible){
        if(getSupportActionBar()!=null){
            getSupportActionBar().setHomeButtonEnabled(isVisible);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isVisible);
            getSupportActionBar().setDisplayShowHomeEnabled(isVisible);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the icon takes no toolbar space when hidden.
     */
    public void setSettingsButtonVisibility(boolean isVisible){
        if(mSettingsIv!=null){
            if(isVisible) mSettingsIv.setVisibility(View.VISIBLE);
            else mSettingsIv.setVisibility(View.GONE);
        }
    }

    public boolean isBleConnectionActive(){
        return mBleConnectionActive;
    }

    /**
     * Handles the toolbar up arrow. Unlike the back key, the double-click, bypass and send screens
     * pop every back-stack entry but the first when there are no unsaved changes. Every item,
     * handled or not, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager fragmentManager = getSupportFragmentManager();
                int fragmentCount = fragmentManager.getBackStackEntryCount();
                Log.d("MasterActivity", "onOptionsItemSelected()--> fragments count: " + fragmentCount);

                if (mCurrentFragmentInstance instanceof FragmentSettingsPages) {
                    setBackButtonToolbarVisibility(false);
                    setSettingsButtonVisibility(true);
                    super.onBackPressed();

                } else if(mCurrentFragmentInstance instanceof ConfigRemoteControlFrag){
                    if(((ConfigRemoteControlFrag) mCurrentFragmentInstance).isConfigChanged()){
                        showExitWithoutSavingChangesDialog();
                    } else {
                        Log.d("MasterActivity","onOptionsItemSelected()--> chiudo ConfigRemoteControlFrag");
                        super.onBackPressed();
                    }
                } else if(mCurrentFragmentInstance instanceof DoubleClickTimeFragment){
                    if(((DoubleClickTimeFragment) mCurrentFragmentInstance).isConfigChanged()){
                        showExitWithoutSavingChangesDialog();
                    } else {
                        // The loop leaves exactly one entry: with three entries it pops twice.
                        // popBackStackImmediate applies each pop before the next count check.
                        while (fragmentCount > 1) {
                            fragmentManager.popBackStackImmediate();
                            fragmentCount--;
                        }
                    }
                } else if(mCurrentFragmentInstance instanceof ByPassSettingsFragment){
                    if(((ByPassSettingsFragment) mCurrentFragmentInstance).isConfigChanged()){
                        showExitWithoutSavingChangesDialog();
                    } else {
                        while (fragmentCount > 1) {
                            fragmentManager.popBackStackImmediate();
                            fragmentCount--;
                        }
                    }
                } else if(mCurrentFragmentInstance instanceof SendConfigurationFrag){
                    if(((SendConfigurationFrag) mCurrentFragmentInstance).isSendingConfiguration()){
                        Log.d("MasterActivity","onOptionsItemSelected()--> invio configurazione in corso: non faccio nulla!");
                    } else {
                        if(((SendConfigurationFrag) mCurrentFragmentInstance).isConfigChanged()){
                            showExitWithoutSavingChangesDialog();
                        } else {
                            Log.d("MasterActivity","onOptionsItemSelected()--> chiudo SendConfigurationFrag");
                            while (fragmentCount > 1) {
                                fragmentManager.popBackStackImmediate();
                                fragmentCount--;
                            }
                        }
                    }
                }
                return true;

            default:
                return true;
        }
    }



    /**
     * Called from both password paths; after one second it closes the password dialog and opens
     * settings or diagnostics with the current configuration and original remote data. Any other
     * sender value only closes the dialog.
     */
    private void onPasswordSuccess(final int sender, final ImageButton LockIb){
        Log.d("MasterActivity", "onPasswordSuccess()");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mEnteringPrivateAreaDialog!= null) mEnteringPrivateAreaDialog.dismiss();
                if(sender == SENDER_SETTINGS){
                    Log.d("MasterActivity",
                            "onPasswordSuccess()--> SENDER_SETTINGS visualizzo il FragmentSettingsPages");
                    mGeneralMethod.changeFragment(FragmentSettingsPages.newInstance(configuration,mRemoteControlData),
                            mFragmentAnchor, R.id.fragmentAnchor,true,true, 1);
                }else if(sender == SENDER_DIAGNOSTICS){
                    Log.d("MasterActivity", "onPasswordSuccess()--> SENDER_DIAGNOSTICS visualizzo il FragmentDiagnostics");
                    mGeneralMethod.changeFragment(FragmentDiagnostics.newInstance(configuration,mRemoteControlData),
                            mFragmentAnchor,
                            R.id.fragmentAnchor,
                            true,
                            true,
                            1
                    );
                }
            }
        }, 1000);
    }

    /**
     * A wrong password only shows a toast; the dialog stays open for another try.
     */
    private void onPasswordError(ImageButton LockIb){
        Toast.makeText(getApplicationContext(), R.string.password_wrong_label, Toast.LENGTH_SHORT).show();
    }


    /**
     * Only Sender CHECK_FAILED is handled. Result NO_CONFIGURATION opens the request code screen.
     * Every result is also forwarded when FragmentRequestCode is already current; ShowRequestCode
     * runs later on the UI thread, so it is not current yet on this call.
     */
    @Override
    public void OnResultConfigurationCheck(int Sender, int Result) {
        if(Sender==ConfigurationRetriever.CHECK_FAILED)
        {
            switch (Result)
            {
                // Authentication and permission-denied errors share the general message; each
                // other code has its own snackbar text.
                case ConfigurationRetriever.ERROR_FIREBASE_AUTH:
                    NotifyError(getString(R.string.ErrorGeneral));
                    break;
                case ConfigurationRetriever.ERROR_NO_CONNECTION:
                    NotifyError(getString(R.string.ErrorNoInternet));
                    break;
                case ConfigurationRetriever.ERROR_INVALID_KEY:
                    NotifyError(getString(R.string.ErrorNoConfig));
                    break;
                case ConfigurationRetriever.ERROR_PERMISSION_DENIED:
                    NotifyError(getString(R.string.ErrorGeneral));
                    break;
                case NO_CONFIGURATION:
                    ShowRequestCode();
                    break;

            }

            if(mCurrentFragmentInstance instanceof FragmentRequestCode) ((FragmentRequestCode) mCurrentFragmentInstance).notifyError(Result);

        }

    }

    /**
     * Posts the switch to the request-code screen on the UI thread, so it works whichever thread
     * delivers the configuration result.
     */
    private void ShowRequestCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGeneralMethod.changeFragment(FragmentRequestCode
                                .newInstance(configRetriever),
                        mFragmentAnchor,
                        R.id.fragmentAnchor,
                        false,
                        true,
                        1
                );
            }
        });
    }

    /**
     * Creates the button writer before the keypad fragment inside the same UI-thread task, so the
     * writer exists when the new fragment calls OnLayoutCreated.
     */
    private void showMainFragment(final RemoteControlData remoteControlData, final BleConnection bleConnection){
        Log.d("MasterActivity", "showMainFragment()--> istanzio button writer e visualizzo il fragment main con tastiera");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButtonWriter = new ButtonWriter(bleConnection);
                mGeneralMethod.changeFragment(FragmentMain.newInstance(configuration,remoteControlData),
                        mFragmentAnchor,R.id.fragmentAnchor,
                        false,true, 1);
                getSupportActionBar().show();
            }
        });
    }

    /**
     * Fragments call this when they resume, which is the only way mCurrentFragmentInstance
     * changes. Settings and keypad screens get the latest original data; the connection screen
     * starts a logo lookup whose results come back through OnResultLogoCheck and OnLogoLoaded.
     */
    @Override
    public void onResumedFragment(Fragment fragmentInstance) {
        if(mRemoteControlData != null)
        Log.d("MasterActivity", "onResumedFragment()--> config name: "+mRemoteControlData.getName());

        mCurrentFragmentInstance=fragmentInstance;

        if(mCurrentFragmentInstance instanceof FragmentSettingsPages){
            ((FragmentSettingsPages) mCurrentFragmentInstance).updateRemoteControlData(mRemoteControlData);
        } else if(mCurrentFragmentInstance instanceof FragmentMain){
            ((FragmentMain) mCurrentFragmentInstance).UpdateRemoteControlData(mRemoteControlData);
        } else if(mCurrentFragmentInstance instanceof FragmentConnection){
            new LogoRetriever(this, configuration).retrive();
        }
    }

    @Override
    public void SaveRemoteControlData(RemoteControlData remoteControlData) {
        //copio come configurazione originale (ritenuta valida)
        copyOriginalRemoteControlData(remoteControlData);
    }

    /**
     * Logo results matter only to the connection screen and are dropped elsewhere.
     */
    @Override
    public void OnResultLogoCheck(int Sender, int Result) {
        if(mCurrentFragmentInstance instanceof FragmentConnection)
            ((FragmentConnection) mCurrentFragmentInstance).OnResultLogoCheck(Sender, Result);
    }

    @Override
    public void OnLogoLoaded(int Sender, Bitmap logo) {
        if(mCurrentFragmentInstance instanceof FragmentConnection)
            ((FragmentConnection) mCurrentFragmentInstance).onLogoLoaded(Sender, logo);
    }

    /**
     * The request-code screen is told of success first, then the configuration and an
     * authenticator built from its key are stored; one second later the connection screen replaces
     * the current one.
     */
    @Override
    public void onConfigurationLoaded(int Sender, final Configuration configuration) {
        Log.d("MasterActivity", "onConfigurationLoaded()");
        if(mCurrentFragmentInstance instanceof FragmentRequestCode)
            ((FragmentRequestCode) mCurrentFragmentInstance).notifySuccess();

        this.configuration=configuration;
        privateAreaAuthenticator = new PrivateAreaAuthenticator(this, configuration.getKey());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGeneralMethod.changeFragment(FragmentConnection.newInstance(configuration),
                        mFragmentAnchor,
                        R.id.fragmentAnchor,
                        false,
                        true,
                        1
                );
            }
        }, 1000);
    }

    /**
     * Snackbar searches up from the anchor view for a suitable parent, which is why the hidden
     * floating button still works as the anchor.
     */
    public void NotifyError(String message) {
        Snackbar.make(Fab, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Resumes the startup chain after the user returns from location settings or the Bluetooth
     * enable prompt; either refusal shows an error dialog that finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==REQ_ACTIVATE_GPS_CODE){
            Log.d("MasterActivity","onActivityResult()--> REQ_ACTIVATE_GPS_CODE");
            //se il gps è stato correttamente attivato
            if(checkGpsCoarseIsOn()){
                onGpsCoarseActivated();
            } else {
                showOkDialog(getResources().getString(R.string.error_label),
                        getResources().getString(R.string.gps_mandatory_label),true);

            }
        }
        if(requestCode==REQUEST_ENABLE_BT){
            Log.d("MasterActivity","onActivityResult()--> REQUEST_ENABLE_BT");
            //se il ble è stato correttamente attivato
            if(resultCode==RESULT_OK){
                onBleActivated();
            } else {
                showOkDialog(getResources().getString(R.string.error_label),
                        getResources().getString(R.string.ble_mandatory_label),true);
            }

        }
    }

    /**
     * Scan and discovery events matter only to the connection screen and are dropped on any other.
     */
    @Override
    public void onScanStart() {
        if(mCurrentFragmentInstance instanceof FragmentConnection)
        ((FragmentConnection) mCurrentFragmentInstance).onScanStart();
    }

    @Override
    public void DeviceFound(BluetoothDevice device) {
        if(mCurrentFragmentInstance instanceof FragmentConnection)
        ((FragmentConnection) mCurrentFragmentInstance).DeviceFound(device);
    }

    /**
     * The status icon and beep are updated on every change, whatever the screen; only the
     * connection screen also receives the event.
     */
    @Override
    public void ConnectionStateChanged(boolean Connected) {
        // The flag is set before posting because the runnable reads it when it runs on the main
        // thread.
        mUpdateConnectionStatusRunnable.setConnected(Connected);
        mHandler.post(mUpdateConnectionStatusRunnable);

        if(mCurrentFragmentInstance instanceof FragmentConnection)
        ((FragmentConnection) mCurrentFragmentInstance).ConnectionStateChanged(Connected);
    }

    @Override
    public void ServiceDiscovered() {
        if(mCurrentFragmentInstance instanceof FragmentConnection)
            ((FragmentConnection) mCurrentFragmentInstance).ServiceDiscovered();
        else Log.d("MasterActivity","ServiceDiscovered()--> recovering connection - leggo dati di configurazione da dispositivo remoto");
    }

    /**
     * Only Sender SUCCESS carries usable data; any other sender shows a retrieval error. Missing
     * lists are filled in only when buttonNumber > 0, so data with zero buttons reaches the copy
     * below without these defaults.
     */
    @Override
    public void RemoteControlDataRetrieved(int Sender, final RemoteControlData remoteControlData,
                                           final BleConnection bleConnection) {
        if(Sender==SUCCESS){
            Log.d("MasterActivity", "RemoteControlDataRetrieved()--> configuration name: " +
                    remoteControlData.getName());

            // Lists the device omitted are replaced with defaults only when there are buttons, so
            // the copy below can read them.
            int buttonNumber=remoteControlData.getButtonNumber();
            ///check dati da dispositivo esterno
            if(buttonNumber>0){
                if(remoteControlData.getListSingleDoubleClick()==null)
                    remoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());

                if(remoteControlData.getListLatchUnlatch()==null)
                    remoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());

                if(remoteControlData.getFunctionItemsList()==null){
                    remoteControlData.setFunctionItemsList(new ArrayList<List<FunctionItem>>());
                    // One empty function list per button: with buttonNumber 4 the outer list gets
                    // four empty inner lists.
                    for (int i = 0; i < buttonNumber; i++) {
                        remoteControlData.getFunctionItemsList().add(new ArrayList<FunctionItem>()); //primo livello pulsanti
                    }
                }
                if(remoteControlData.getListCanAddress()==null)
                    remoteControlData.setListCanAddress(new ArrayList<>());

                // A zero wait time is replaced by the default from the string resource
                // DefaultValueDoubleClickTime, parsed as an int; a non-numeric resource would
                // throw here.
                if(remoteControlData.getWaitDoubleClickTime()==0)
                    remoteControlData.setWaitDoubleClickTime(Integer.parseInt(getString(R.string.DefaultValueDoubleClickTime)));

                if(remoteControlData.isAreaPositionEnabled()==null)
                    remoteControlData.setAreaPositionEnabled(false);

                if(remoteControlData.isBoosterEnabled()==null)
                    remoteControlData.setBoosterEnabled(false);
            }

            ///se non esiste già
            if(mBleConnection == null) mBleConnection = bleConnection;

            ///check se è stata caricata una configurazione omonima di quella recuperata da
            ///dispositivo esterno
            RemoteControlData localRemoteConfig=mRemoteDataManager
                    .checkIfConfigurationIsSavedLocally(remoteControlData);
            if(localRemoteConfig!=null){
                Log.d("MasterActivity","RemoteControlDataRetrieved()-->" +
                        " trovata configurazione locale con stesso nome di quella scaricata dal " +
                        "dispositivo remot: "+localRemoteConfig.getName());
                //modifico il nome della configurazione remota
                remoteControlData.setName(localRemoteConfig.getName());
            }

            ///assegno i dati di configurazione come configurazione originale
            copyOriginalRemoteControlData(remoteControlData);

            // If a settings or main screen is already showing, it is refreshed in place. A read
            // while the connection screen shows is the first retrieval after connecting, and the
            // main keyboard screen is opened.
            if(mCurrentFragmentInstance instanceof ManageConfigValuesFrag){
                Log.d("MasterActivity","RemoteControlDataRetrieved()--> nuova configurazione" +
                        " inviata al dispositivo remoto e riletta - aggiorno il fragment corrente");
                ((ManageConfigValuesFrag) mCurrentFragmentInstance).updateRemoteControlData(mRemoteControlData);
                ((ManageConfigValuesFrag) mCurrentFragmentInstance).updateModifiedRemoteControlData(mRemoteControlData);
            } else if(mCurrentFragmentInstance instanceof FragmentSettingsPages){
                ((FragmentSettingsPages) mCurrentFragmentInstance).updateRemoteControlData(mRemoteControlData);
            } else if(mCurrentFragmentInstance instanceof FragmentMain){
                ((FragmentMain) mCurrentFragmentInstance).UpdateRemoteControlData(mRemoteControlData);
            } else if(mCurrentFragmentInstance instanceof FragmentConnection){
                //istanzio subito la classe di button writer e passo al main
                showMainFragment(remoteControlData, bleConnection);

                Log.d("MasterActivity", "RemoteControlDataRetrieved()--> connessione stabilita e" +
                        " lettura della configurazione remota effettuata -  visualizzo il " +
                        "FragmentMain");
            }
        } else {
            // Any non-SUCCESS sender leaves the stored data unchanged and only shows the snackbar.
            NotifyError(getString(R.string.ErrorRetrievingData));
        }
    }

    @Override
    public void DataReceived(BluetoothGattCharacteristic characteristic) {
        // Raw characteristic data and errors matter only to the connection screen.
        if(mCurrentFragmentInstance instanceof FragmentConnection)
        ((FragmentConnection) mCurrentFragmentInstance).DataRecived(characteristic);
    }

    @Override
    public void OnError(int Error) {
        if(mCurrentFragmentInstance instanceof FragmentConnection)
        ((FragmentConnection) mCurrentFragmentInstance).OnError(Error);
    }

    @Override
    public void OnDataWrite(BluetoothGattCharacteristic characteristic) {
        ///notifichiamo al listener
        Log.d("MasterActivity","OnDataWrite()");
        // Write confirmations go to the settings pages or to the send screen, whichever is
        // current, so they can move on to the next step.
        if(mCurrentFragmentInstance instanceof FragmentSettingsPages)
            ((FragmentSettingsPages) mCurrentFragmentInstance).OnDataWrite(characteristic);

        if(mCurrentFragmentInstance instanceof SendConfigurationFrag){
            Log.d("MasterActivity","OnDataWrite()--> aggiorno il SendConfigurationFrag");
            ((SendConfigurationFrag) mCurrentFragmentInstance).OnDataWrite(characteristic);
        }
    }

    @Override
    public void onWriteErrorForConnectionDown() {
        // A write lost because the link dropped is reported only to the send screen.
        if(mCurrentFragmentInstance instanceof SendConfigurationFrag){
            ((SendConfigurationFrag) mCurrentFragmentInstance).onWriteErrorForConnectionDown();
        }
    }

    //mando segnale a ButtonWriter dal pulsante tastiera
    @Override
    public void ButtonDown(ButtonInformation button) {
        // A null button skips only the log line and is still passed to the writer; state 0 marks a
        // press.
        if(button != null)
        Log.d("MasterActivity", "ButtonDown()--> "+button.isStop()+" "+button.getStatus());
        // The writer is started lazily on the first press after it stopped, so ButtonUp does the
        // same check.
        if (!mButtonWriter.isWriting()) mButtonWriter.Start();
        mButtonWriter.ButtonStateChanged(0, button);
    }

    @Override
    public void ButtonUp(ButtonInformation button) {
        if (!mButtonWriter.isWriting()) mButtonWriter.Start();
        // State 1 marks a release of the same button.
        mButtonWriter.ButtonStateChanged(1, button);
    }

    /**
     * The keypad fragment builds its buttons first; the same list is then given to the writer,
     * whose button states must match the laid-out keys.
     */
    @Override
    public void OnLayoutCreated(int state,LinearLayout Layout,List<ButtonInformation> ButtonList) {
        Log.d("MasterActivity", "OnLayoutCreated()");

        if(mCurrentFragmentInstance instanceof FragmentMain)
        ((FragmentMain) mCurrentFragmentInstance).OnLayoutCreated(state, Layout, ButtonList);

        mButtonWriter.setListButton(ButtonList);
    }

    /**
     * Sends the whole configuration to the device through the current connection; writes are
     * confirmed later in OnDataWrite.
     */
    @Override
    public void sendToRemoteControl(RemoteControlData remoteControlData) {
        Log.d("MasterActivity", "sendToRemoteControl()--> invio mRemoteControlData al " +
                "dispositivo esterno - nome config: "+remoteControlData.getName());
        mBleConnection.sendRemoteControlData(remoteControlData);
    }

    @Override
    public void editCurrentRemoteControlData(RemoteControlData currentRemoteControlData,
                                             boolean isCurrentRemoteControlData){
       RemoteControlData remoteControlData;
        Log.d("MasterActivity", "editCurrentRemoteControlData()--> visualizzo il " +
                "ManageConfigValuesFrag - nome config: "+mRemoteControlData.getName());
        Log.d("MasterActivity", "editCurrentRemoteControlData()--> " +
                "********** OGGETTO RemoteControlData *********");
        Log.d("MasterActivity", "editCurrentRemoteControlData()--> listWithFunction: "+
                mRemoteControlData.getListWithFunction().toString());
        Log.d("MasterActivity", "editCurrentRemoteControlData()--> listStepControl: "+
                mRemoteControlData.getListStepControl().toString());

        // The log loop walks the original copy, not the argument, and needs one function list per
        // button there.
        for(int numButton=0;numButton<mRemoteControlData.getButtonNumber();numButton++){
            Log.d("MasterActivity",
                    "editCurrentRemoteControlData()--> ****** ****** ******");
            for(FunctionItem functionItem : mRemoteControlData.getFunctionItemsList().
                    get(numButton)){
                Log.d("MasterActivity",
                        "editCurrentRemoteControlData()--> button number: "+
                                numButton+ " function item: "+functionItem.getType()+
                                " "+functionItem.getValue());
            }
        }

        // The snapshot is taken before the editor's copy; both scale ramp values by 100 from the
        // argument.
        copyTempRemoteControlData(currentRemoteControlData);

        remoteControlData=copyRemoteControlData(currentRemoteControlData);
        mGeneralMethod.changeFragment(ConfigRemoteControlFrag.
                        newInstance(configuration,remoteControlData,
                                isCurrentRemoteControlData),
                mFragmentAnchor, R.id.fragmentAnchor,true,true,1);
    }

    /**
     * A new configuration is snapshotted and copied the same way and opened as not the current
     * device configuration.
     */
    @Override
    public void editNewRemoteControlData(RemoteControlData newRemoteControlData) {
        Log.d("MasterActivity", "editNewRemoteControlData()");
        RemoteControlData remoteControlData;

        copyTempRemoteControlData(newRemoteControlData);

        remoteControlData=copyRemoteControlData(newRemoteControlData);
        mGeneralMethod.changeFragment(ConfigRemoteControlFrag.
                        newInstance(configuration,remoteControlData,false),
                mFragmentAnchor, R.id.fragmentAnchor,
                true,true,1);
    }

    /**
     * A locally saved configuration is opened like a new one: snapshot first, separate copy to the
     * editor, flagged as not current.
     */
    @Override
    public void editLocalRemoteControlData(RemoteControlData localRemoteControlData) {
        Log.d("MasterActivity", "editLocalRemoteControlData()");
        RemoteControlData remoteControlData;

        copyTempRemoteControlData(localRemoteControlData);

        remoteControlData=copyRemoteControlData(localRemoteControlData);
        mGeneralMethod.changeFragment(ConfigRemoteControlFrag.
                        newInstance(configuration,remoteControlData,false),
                mFragmentAnchor, R.id.fragmentAnchor,true,true,1);
    }


    /**
     * Unlike the edit entry points, the passed object goes to the editor as it is, with no copy
     * and no new snapshot, so edits change the caller's object.
     */
    @Override
    public void buttonsConfigurationPressed(RemoteControlData remoteControlData,boolean isCurrentConfigChosen){
        Log.d("MasterActivity", "buttonsConfigurationPressed()--> visualizzo il " +
                "ConfigRemoteControlFrag - nome config: "+remoteControlData.getName());
        Log.d("MasterActivity", "buttonsConfigurationPressed()--> " +
                "********** OGGETTO RemoteControlData *********");
        Log.d("MasterActivity", "buttonsConfigurationPressed()--> listWithFunction: "+
                remoteControlData.getListWithFunction().toString());
        Log.d("MasterActivity", "buttonsConfigurationPressed()--> listStepControl: "+
                remoteControlData.getListStepControl().toString());

        for(int numButton=0;numButton<remoteControlData.getButtonNumber();numButton++){
            Log.d("MasterActivity",
                    "buttonsConfigurationPressed()--> ****** ****** ******");
            for(FunctionItem functionItem : remoteControlData.getFunctionItemsList().
                    get(numButton)){
                Log.d("MasterActivity",
                        "buttonsConfigurationPressed()--> button number: "+
                                numButton+ " function item: "+functionItem.getType()+
                                " "+functionItem.getValue());
            }
        }
        mGeneralMethod.changeFragment(ConfigRemoteControlFrag.
                        newInstance(configuration,remoteControlData,isCurrentConfigChosen),
                mFragmentAnchor, R.id.fragmentAnchor,true,true,1
                   );
    }


    /**
     * Builds its own transaction instead of using changeFragment; the class name serves as both
     * fragment tag and back-stack name, so the entry can be found by name later.
     */
    @Override
    public void showDoubleClickTimeFragment(RemoteControlData remoteControlData,boolean isCurrentConfigChosen) {
        Log.d("MasterActivity", "buttonsConfigurationPressed()--> visualizzo il " +
                "DoubleClickTimeFragment - nome config: "+remoteControlData.getName());
        ///nuova transazione
        Fragment fragment = DoubleClickTimeFragment.newInstance(configuration, remoteControlData, isCurrentConfigChosen);
        String backStackStateName = fragment.getClass().getName();

        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();

        //Animazioni
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        fragmentTransaction.replace(R.id.fragmentAnchor, fragment, backStackStateName);
        fragmentTransaction.addToBackStack(backStackStateName);
        fragmentTransaction.commit();
    }

    /**
     * Opened the same way as the double-click screen, with its class name as tag and back-stack
     * name.
     */
    @Override
    public void showByPassSettingsFragment(RemoteControlData remoteControlData,boolean isCurrentConfigChosen) {
        Log.d("MasterActivity", "showByPassSettingsFragment()--> visualizzo il " +
                "ByPassSettingsFragment - nome config: "+remoteControlData.getName());
        ///nuova transazione
        Fragment fragment = ByPassSettingsFragment.newInstance(configuration, remoteControlData, isCurrentConfigChosen);
        String backStackStateName = fragment.getClass().getName();

        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();

        //Animazioni
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        fragmentTransaction.replace(R.id.fragmentAnchor, fragment, backStackStateName);
        fragmentTransaction.addToBackStack(backStackStateName);
        fragmentTransaction.commit();
    }

    /**
     * Same transaction pattern for the send screen; its isSendingConfiguration flag later blocks
     * back navigation while a transfer runs.
     */
    @Override
    public void showSendConfigurationFragment(RemoteControlData remoteControlData,boolean isCurrentConfigChosen){
        Log.d("MasterActivity", "showSendConfigurationFragment()--> visualizzo il " +
                "ByPassSettingsFragment - nome config: "+remoteControlData.getName());
        
        //nuova transazione
        Fragment fragment = SendConfigurationFrag.
                newInstance(configuration, remoteControlData, isCurrentConfigChosen);
        String backStackStateName = fragment.getClass().getName();

        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();

        //Animazioni
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

        fragmentTransaction.replace(R.id.fragmentAnchor, fragment, backStackStateName); 
        fragmentTransaction.addToBackStack(backStackStateName);
        fragmentTransaction.commit();
    }

    /**
     * After a successful upload every back-stack entry but the first is popped: with three entries
     * two pops leave one.
     */
    @Override
    public void onUploadDoneSuccess() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentCount = fragmentManager.getBackStackEntryCount();
        Log.d("MasterActivity", "onUploadDoneSuccess::onClick()--> fragments count: " +
                fragmentCount);
        while(fragmentCount > 1){
            fragmentManager.popBackStackImmediate();
            fragmentCount--;
        }
    }

    ///invio configurazioni dai settings singole
    @Override
    public void sendToRemoteControl(int configType, byte value) {
        BluetoothGattCharacteristic characteristic=null;
        // Java zero-fills new arrays, so the second byte stays 0 for RFID writes.
        byte[] b=new byte[2];

        switch (configType){
            case SEND_RFID_CODE:
                characteristic=mBleConnection.getRFIDCharacteristic();
                b[0] = value;
                break;
            case SEND_AREA_POSITION_DATA:
                characteristic=mBleConnection.getAreaPositionCharacteristic();
                // The cast keeps only the low eight bits of the type code.
                b[0] = (byte) configType;
                b[1] = value;
                break;
            default:
                break;
        }
        // A null characteristic, from an unknown type or one the connection lacks, skips the
        // write.
        if(characteristic != null)
        mBleConnection.addOnWriteQueue(characteristic,b);
    }

    /**
     * Local database results are of use only to the settings pages, which list and add stored
     * configurations.
     */
    @Override
    public void OnLocalDataRetrieved(int ErrorCode, List<RemoteControlData> Data) {
        if (mCurrentFragmentInstance instanceof FragmentSettingsPages) {
            ((FragmentSettingsPages) mCurrentFragmentInstance).OnLocalDataRetrieved(ErrorCode, Data);
        }
    }

    @Override
    public void OnLocalDataAdded(int ErrorCode, int id) {
        if (mCurrentFragmentInstance instanceof FragmentSettingsPages) {
            ((FragmentSettingsPages) mCurrentFragmentInstance).OnLocalDataAdded(ErrorCode, id);
        }
    }


    /**
     * An intent carrying a non-zero PwdFromKey opens the password dialog for the last chosen area,
     * fills the password and submits it at once; 0 is both the default and the value for no
     * password.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle resettingData = intent.getExtras();
        if (resettingData != null){
            Integer pwd = resettingData.getInt("PwdFromKey", 0);
            if (pwd != 0){
                Log.d("MasterActivity", "onNewIntent()--> password: " + pwd);
                // When the dialog is already open this call returns early, and the password goes
                // into the views of that open dialog.
                showEnteringPrivateAreaDialog(mSender);
                mPasswordEt.setText(pwd.toString());
                // performClick runs the confirm listener synchronously, so the check runs with the
                // key generated when that dialog was built.
                mConfirmPasswordBtn.performClick();
            }
        }
    }



    /**
     * Lets the user choose settings or diagnostics; the choice is stored in mSender before the
     * password dialog opens, and cancel simply closes.
     */
    public void showSelectActionDialog(){
        final Dialog selectActionDialog=new Dialog(this);
        selectActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectActionDialog.setContentView(R.layout.select_action_dialog_layout);
        selectActionDialog.setCancelable(false);

        Button settingsBtn = (Button) selectActionDialog.findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectActionDialog.dismiss();
                mSender = SENDER_SETTINGS;
                Log.d("MasterActivity", "OnClickListener::onClick()--> sender: " + mSender);
                MasterActivity.this.showEnteringPrivateAreaDialog(mSender);
            }
        });


        Button diagnosticsBtn = (Button) selectActionDialog.findViewById(R.id.diagnosticsBtn);
        diagnosticsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectActionDialog.dismiss();
                mSender = SENDER_DIAGNOSTICS;

                Log.d("MasterActivity", "OnClickListener::onClick()--> sender: " + mSender);
                showEnteringPrivateAreaDialog(mSender);
            }
        });


        Button cancelBtn = (Button) selectActionDialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectActionDialog.dismiss();
            }
        });

        selectActionDialog.show();

    }

    //dialog immissione password
    public void showEnteringPrivateAreaDialog(final int sender) {
        if(mEnteringPrivateAreaDialog != null && mEnteringPrivateAreaDialog.isShowing()) return;

        mEnteringPrivateAreaDialog = new Dialog(this);
        mEnteringPrivateAreaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEnteringPrivateAreaDialog.setContentView(R.layout.enter_private_area_dialog_layout);
        mEnteringPrivateAreaDialog.setCancelable(false);

        final TextView txtKey=(TextView) mEnteringPrivateAreaDialog.findViewById(R.id.txtKey);
        mPasswordEt =(EditText) mEnteringPrivateAreaDialog.findViewById(R.id.txtPassword);

        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A trailing newline means Enter was pressed: "1234\n" is cut back to "1234".
                // Setting the trimmed text calls this watcher again, but without a newline it does
                // nothing.
                if(s.length()>0 && s.charAt(s.length()-1)=='\n')
                {
                    // tolgo il carattere di invio
                    mPasswordEt.setText(s.toString().substring(0,s.length()-1));
                    InputMethodManager mgr = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mPasswordEt.getWindowToken(),0);
                    //Validate
                    Log.d("TextWatcher", "afterTextChanged()");

                    //verifica ritardata dopo la chiusura della tastiera
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if(privateAreaAuthenticator.checkPassword(mPasswordEt.getText().
                                    toString(), actualPrivateAreaKey))
                            {
                                onPasswordSuccess(sender,null);
                            }
                            else
                            {
                                onPasswordError(null);
                            }

                        }
                    }, 200);

                }

            }
        };
        // The view's tag holds the watcher attached last, so it is removed before the new one is
        // added and each text change is handled once.
        mPasswordEt.removeTextChangedListener((TextWatcher)mPasswordEt.getTag());
        mPasswordEt.setTag(tw);
        mPasswordEt.addTextChangedListener(tw);
        // Clearing the text runs the new watcher on an empty string, which its length check
        // ignores.
        mPasswordEt.setText("");

        // A new key for every opening means the password must fit the key shown now, not one from
        // an earlier dialog.
        actualPrivateAreaKey = privateAreaAuthenticator.generateKey();
        txtKey.setText(actualPrivateAreaKey);

        //Mostra Tastiera
        InputMethodManager mgr = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the soft keyboard without forcing it.
        mgr.showSoftInput(mPasswordEt,InputMethodManager.SHOW_IMPLICIT);


        Button cancelBtn = (Button) mEnteringPrivateAreaDialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnteringPrivateAreaDialog.dismiss();
            }
        });


        mConfirmPasswordBtn =(Button) mEnteringPrivateAreaDialog.findViewById(R.id.confirmBtn);
        // The confirm button runs the same check as the Enter path, and onNewIntent calls it
        // programmatically.
        mConfirmPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(privateAreaAuthenticator.checkPassword(mPasswordEt.getText().
                        toString(), actualPrivateAreaKey))
                {
                    onPasswordSuccess(sender,null);
                }
                else
                {
                    onPasswordError(null);
                }

            }
        });


        mEnteringPrivateAreaDialog.show();
    }

    /**
     * Asks before discarding edits: cancel keeps the user on the editor, exit pops back to the
     * first back-stack entry and drops the snapshot.
     */
    private void showExitWithoutSavingChangesDialog(){
        final Dialog exitDialog=new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exit_without_saving_changes_dialog_layout);
        exitDialog.setCancelable(false);

        ///annulla
        Button cancelBtn = (Button) exitDialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        ///esci senza salvare
        Button exitBtn = (Button) exitDialog.findViewById(R.id.exitBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();

                FragmentManager fragmentManager = getSupportFragmentManager();
                int fragmentCount = fragmentManager.getBackStackEntryCount();
                Log.d("MasterActivity", "OnClickListener::onClick()--> fragments count: " + fragmentCount);

                while(fragmentCount > 1){
                    fragmentManager.popBackStackImmediate();
                    fragmentCount--;
                }

                // With the snapshot cleared, getOriginalRemoteControlData returns null until the
                // next edit starts.
                mTempRemoteControlData=null;
            }
        });
        exitDialog.show();
    }

    /**
     * Stores the raw RSSI and maps its magnitude to five icon levels: above 80 gives 1, above 70
     * gives 2, above 60 gives 3, above 50 gives 4, otherwise 5, so -65 dBm shows level 3 and -45
     * shows level 5.
     */
    @Override
    public void onRssRead(int RSS) {
        ///ricevo RSS da BleConnection e quindi aggiorno segnale
        mRssiLevel=RSS;
        int level=Math.abs(RSS)>80 ? 1:Math.abs(RSS)>70 ? 2:Math.abs(RSS)>60 ? 3:Math.abs(RSS)>50 ? 4:5;
        mUpdateSignalRunnable.setLevel(level);
        // runOnUiThread puts the icon change on the UI thread whichever thread reports the
        // reading.
        runOnUiThread(mUpdateSignalRunnable);
    }


    /**
     * Renames the original copy in place and pushes it to the values editor, again as both
     * original and modified so no change is pending.
     */
    public void setRemoteControlDataName(String remoteControlDataName){
        Log.d("MasterActivity","setRemoteControlDataName()-->" +
                " config name: "+remoteControlDataName);
        mRemoteControlData.setName(remoteControlDataName);

        if(mCurrentFragmentInstance instanceof ManageConfigValuesFrag){
            Log.d("MasterActivity","setRemoteControlDataName()--> " +
                    " aggiorno il ManageConfigValuesFrag");
            ((ManageConfigValuesFrag) mCurrentFragmentInstance).
                    updateRemoteControlData(mRemoteControlData);
            ((ManageConfigValuesFrag) mCurrentFragmentInstance).
                    updateModifiedRemoteControlData(mRemoteControlData);
        }
    }

    /**
     * Replaces the original copy with a deep copy of the argument. When the device sent fewer
     * function lists than buttons, the argument itself is padded first, the send screen is told,
     * and a dialog asks to restart.
     */
    private void copyOriginalRemoteControlData(RemoteControlData remoteControlData){
        mRemoteControlData=new RemoteControlData();
        mRemoteControlData.setButtonNumber(remoteControlData.getButtonNumber());
        mRemoteControlData.setName(remoteControlData.getName());


        mRemoteControlData.setFunctionItemsList(new ArrayList<List<FunctionItem>>());
        FunctionItem functionItem;
        ///controllo coerenza configurazione ricevuta
        if(remoteControlData.getButtonNumber()>remoteControlData.getFunctionItemsList().size()){
            int buttonNumber=remoteControlData.getFunctionItemsList().size();
            Log.d("MasterActivity","copyOriginalRemoteControlData()--> ERRORE!" +
                    " Il numero di pulsanti è "+
                    remoteControlData.getButtonNumber()
                    +" ma functionItemsList ha dati per solo: "+
                    remoteControlData.getFunctionItemsList().size()+" pulsanti");

            // Padding example: 6 buttons with 4 function lists add empty lists at indexes 4 and 5
            // and two false entries to listWithFunction and listStepControl, so every per-button
            // list has six entries again.
            while(buttonNumber < remoteControlData.getButtonNumber()){
                remoteControlData.getFunctionItemsList().add(buttonNumber, new ArrayList<FunctionItem>());
                remoteControlData.getListWithFunction().add(false);
                remoteControlData.getListStepControl().add(false);
                buttonNumber++;
            }

            // The send screen is marked as failed and its naming dialog closed, so the user does
            // not go on to name data that was read incomplete.
            if(mCurrentFragmentInstance instanceof SendConfigurationFrag){
                ((SendConfigurationFrag) mCurrentFragmentInstance).
                        setErrorOnRetrievingRemoteConfig(true);
                ((SendConfigurationFrag) mCurrentFragmentInstance).
                        closeSetConfigurationNameDialog();
            }

            // The dialog is posted to the UI thread because this copy can run from a data
            // callback; its OK button disconnects and recreates the activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorOnRetrievingRemoteConfingDialog(getString(R.string.restart_app_needed_title_label),
                            getString(R.string.restart_app_needed_expl_label));
                }

            });
        }

        // Each button gets its own new list; a null source list for a button leaves that list
        // empty.
        for(int buttonNumber=0;buttonNumber<remoteControlData.getButtonNumber();buttonNumber++){
            mRemoteControlData.getFunctionItemsList().add(new ArrayList<FunctionItem>());

                if(mRemoteControlData.getFunctionItemsList() != null && remoteControlData.getFunctionItemsList().get(buttonNumber) != null){
                    for(FunctionItem itemToCopy : remoteControlData.getFunctionItemsList().
                            get(buttonNumber)){
                        functionItem=new FunctionItem();
                        functionItem.setType(itemToCopy.getType());
                        // Ramp values are multiplied by 100 and truncated, so a stored 0.25
                        // becomes 25 and the copy holds ramp values at 100 times the source's;
                        // other values are only truncated, so 3.7 becomes 3.
                        if(itemToCopy.getType()==CODE_RAMP_UP || itemToCopy.getType()==CODE_RAMP_DOWN){
                            functionItem.setValue((int)(itemToCopy.getValue()*100));
                         }
                        else functionItem.setValue((int)itemToCopy.getValue());
                        functionItem.setValidated(itemToCopy.isValidated());
                        mRemoteControlData.getFunctionItemsList().get(buttonNumber).add(functionItem);
                    }
                }
        }

        mRemoteControlData.setWaitDoubleClickTime(remoteControlData.getWaitDoubleClickTime());

        mRemoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());
        // addAll throws NullPointerException on a null source list, so these lists must already
        // exist in the argument.
        mRemoteControlData.getListSingleDoubleClick().addAll(remoteControlData.getListSingleDoubleClick());

        mRemoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());
        mRemoteControlData.getListLatchUnlatch().addAll(remoteControlData.getListLatchUnlatch());

        mRemoteControlData.setAreaPositionEnabled(remoteControlData.isAreaPositionEnabled());
        mRemoteControlData.setBoosterEnabled(remoteControlData.isBoosterEnabled());

        mRemoteControlData.setTxPowerLevel(remoteControlData.getTxPowerLevel());
        
        
        mRemoteControlData.setListCanAddress(new ArrayList<>());
        mRemoteControlData.getListCanAddress().addAll(remoteControlData.getListCanAddress());
        
        mRemoteControlData.setListByPass(new ArrayList<Boolean>());
        mRemoteControlData.getListByPass().addAll(remoteControlData.getListByPass());

        mRemoteControlData.setByPassOutput(remoteControlData.getByPassOutput());

        mRemoteControlData.setListWithFunction(new ArrayList<Boolean>());
        mRemoteControlData.getListWithFunction().addAll(remoteControlData.getListWithFunction());
        mRemoteControlData.setListStepControl(new ArrayList<Boolean>());
        mRemoteControlData.getListStepControl().addAll(remoteControlData.getListStepControl());
    }

    /**
     * Returns a new, separate deep copy built like the original copy, with the same ramp scaling
     * but without padding or error handling.
     */
    private RemoteControlData copyRemoteControlData(RemoteControlData remoteControlDataToCopy){
        RemoteControlData newRemoteControlData=new RemoteControlData();
        newRemoteControlData.setButtonNumber(remoteControlDataToCopy.getButtonNumber());
        newRemoteControlData.setName(remoteControlDataToCopy.getName());


        newRemoteControlData.setFunctionItemsList(new ArrayList<List<FunctionItem>>());
        FunctionItem functionItem;
        for(int buttonNumber=0;buttonNumber<remoteControlDataToCopy.getButtonNumber();buttonNumber++){
            newRemoteControlData.getFunctionItemsList().add(new ArrayList<FunctionItem>());
            // Needs a function list, possibly empty, for every index below buttonNumber; the list
            // may be null for a button.
            if(newRemoteControlData.getFunctionItemsList() != null && remoteControlDataToCopy.getFunctionItemsList().get(buttonNumber) != null){
            for(FunctionItem itemToCopy : remoteControlDataToCopy.getFunctionItemsList().
                    get(buttonNumber)){
                functionItem=new FunctionItem();
                functionItem.setType(itemToCopy.getType());
                if(itemToCopy.getType()==CODE_RAMP_UP || itemToCopy.getType()==CODE_RAMP_DOWN){
                    functionItem.setValue((int)(itemToCopy.getValue()*100));
                }
                else{functionItem.setValue((int)itemToCopy.getValue());}

                functionItem.setValidated(itemToCopy.isValidated());
                newRemoteControlData.getFunctionItemsList().get(buttonNumber).add(functionItem);
            }
        }
        }

        newRemoteControlData.setWaitDoubleClickTime(remoteControlDataToCopy.getWaitDoubleClickTime());

        newRemoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());
        newRemoteControlData.getListSingleDoubleClick().addAll(remoteControlDataToCopy.
                getListSingleDoubleClick());

        newRemoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());
        newRemoteControlData.getListLatchUnlatch().addAll(remoteControlDataToCopy.getListLatchUnlatch());

        newRemoteControlData.setAreaPositionEnabled(remoteControlDataToCopy.isAreaPositionEnabled());
        newRemoteControlData.setBoosterEnabled(remoteControlDataToCopy.isBoosterEnabled());

        newRemoteControlData.setTxPowerLevel(remoteControlDataToCopy.getTxPowerLevel());


        newRemoteControlData.setListCanAddress(new ArrayList<>());
        newRemoteControlData.getListCanAddress().addAll(remoteControlDataToCopy.getListCanAddress());

        newRemoteControlData.setListByPass(new ArrayList<Boolean>());
        newRemoteControlData.getListByPass().addAll(remoteControlDataToCopy.getListByPass());

        newRemoteControlData.setByPassOutput(remoteControlDataToCopy.getByPassOutput());

        newRemoteControlData.setListWithFunction(new ArrayList<Boolean>());
        newRemoteControlData.getListWithFunction().addAll(remoteControlDataToCopy.getListWithFunction());

        newRemoteControlData.setListStepControl(new ArrayList<Boolean>());
        newRemoteControlData.getListStepControl().addAll(remoteControlDataToCopy.getListStepControl());

        return newRemoteControlData;
    }

    /**
     * Stores the deep copy as the snapshot of the data being edited, with the same ramp scaling as
     * the other copies.
     */
    private void copyTempRemoteControlData(RemoteControlData remoteControlDataToCopy){
        mTempRemoteControlData=new RemoteControlData();
        mTempRemoteControlData.setButtonNumber(remoteControlDataToCopy.getButtonNumber());
        mTempRemoteControlData.setName(remoteControlDataToCopy.getName());

        mTempRemoteControlData.setFunctionItemsList(new ArrayList<List<FunctionItem>>());
        FunctionItem functionItem;
        for(int buttonNumber=0;buttonNumber<remoteControlDataToCopy.getButtonNumber();buttonNumber++){
            mTempRemoteControlData.getFunctionItemsList().add(new ArrayList<FunctionItem>());
            if(remoteControlDataToCopy.getFunctionItemsList().get(buttonNumber) != null){
                for(FunctionItem itemToCopy : remoteControlDataToCopy.getFunctionItemsList().
                        get(buttonNumber)){
                    functionItem=new FunctionItem();
                    functionItem.setType(itemToCopy.getType());
                    if(itemToCopy.getType()==CODE_RAMP_UP || itemToCopy.getType()==CODE_RAMP_DOWN){
                        functionItem.setValue((int)(itemToCopy.getValue()*100));
                    } else {
                        functionItem.setValue((int)itemToCopy.getValue());
                    }
                    functionItem.setValidated(itemToCopy.isValidated());
                    mTempRemoteControlData.getFunctionItemsList().get(buttonNumber).add(functionItem);
                }
            }
        }

        mTempRemoteControlData.setWaitDoubleClickTime(remoteControlDataToCopy.getWaitDoubleClickTime());

        mTempRemoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());

        mTempRemoteControlData.getListSingleDoubleClick().addAll(remoteControlDataToCopy.
                getListSingleDoubleClick());

        mTempRemoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());

        mTempRemoteControlData.getListLatchUnlatch().addAll(remoteControlDataToCopy.getListLatchUnlatch());

        mTempRemoteControlData.setAreaPositionEnabled(remoteControlDataToCopy.isAreaPositionEnabled());
        mTempRemoteControlData.setBoosterEnabled(remoteControlDataToCopy.isBoosterEnabled());

        mTempRemoteControlData.setTxPowerLevel(remoteControlDataToCopy.getTxPowerLevel());

        mTempRemoteControlData.setListCanAddress(new ArrayList<>());

        mTempRemoteControlData.getListCanAddress().addAll(remoteControlDataToCopy.getListCanAddress());

        mTempRemoteControlData.setListByPass(new ArrayList<Boolean>());

        mTempRemoteControlData.getListByPass().addAll(remoteControlDataToCopy.getListByPass());

        mTempRemoteControlData.setByPassOutput(remoteControlDataToCopy.getByPassOutput());

        mTempRemoteControlData.setListWithFunction(new ArrayList<Boolean>());

        mTempRemoteControlData.getListWithFunction().addAll(remoteControlDataToCopy.
                getListWithFunction());

        mTempRemoteControlData.setListStepControl(new ArrayList<Boolean>());

        mTempRemoteControlData.getListStepControl().addAll(remoteControlDataToCopy.
                getListStepControl());
    }

    /**
     * Debug log of every function item in the original copy, one line per item.
     */
    public void printRemoteConfiguration(){
        for(int i = 0; i < mRemoteControlData.getButtonNumber(); i++)
            for(int j = 0; j < mRemoteControlData.getFunctionItemsList().get(i).size(); j++) {
                FunctionItem f = mRemoteControlData.getFunctionItemsList().get(i).get(j);
                Log.d("MasterActivity", "printRemoteConfiguration()--> FunctionItem originale: " + f.getType()+" "+f.getValue());
            }
    }

    public String getAppVersion(){return mAppVersion;}

    /**
     * Returns the snapshot taken when the current edit started, not mRemoteControlData; it is null
     * before any edit and after leaving without saving.
     */
    public RemoteControlData getOriginalRemoteControlData(){
        return mTempRemoteControlData;
    }

    /**
     * Not cancelable: OK sets the closing flag and calls closeApp after 1.5 s, which finishes one
     * second later, about 2.5 s in all.
     */
    public void closeAppDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.close_app_dialog_layout);
        dialog.setCancelable(false);

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mClosingApp = false;
            }
        });

        Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mClosingApp = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeApp();
                    }
                }, 1500);
            }
        });

        dialog.show();
    }

    //mostra un dialog per notificare che va riavviata l'activity
    //per caricare i nuovi dati di configurazione
    private void showErrorOnRetrievingRemoteConfingDialog(String title, String description){
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog_layout);
        dialog.setCancelable(false);

        TextView titleTv = (TextView) dialog.findViewById(R.id.titleTv);
        titleTv.setText(title);

        TextView descriptionTv = (TextView) dialog.findViewById(R.id.descriptionTv);
        descriptionTv.setText(description);

        Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The connection is dropped before recreate so the new activity instance starts
                // from a fresh connection.
                if(mBleConnection!=null){
                    Log.d("MasterActivity","closeApp()--> BleConnection in MasterActivity");
                    mBleConnection.cancelDiscovery();
                    mBleConnection.disconnectByUser();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // recreate runs one second later, leaving time for the disconnect.
                        recreate();
                    }
                }, 1000);
            }
        });

        dialog.show();
    }

    //mostra un dialog per dare importanti informazioni
    private void showOkDialog(String title, String description,final Boolean closeActivity){
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog_layout);
        dialog.setCancelable(false);

        TextView titleTv = (TextView) dialog.findViewById(R.id.titleTv);
        titleTv.setText(title);

        TextView descriptionTv = (TextView) dialog.findViewById(R.id.descriptionTv);
        descriptionTv.setText(description);

        Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(closeActivity) finish();
            }
        });

        dialog.show();
    }

    /**
     * Terms gate: OK works only with the box ticked, saves Agree as true and continues the startup
     * chain; cancel finishes the activity.
     */
    private void showDialogTermsAndConditions(){
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.dialog_terms, null, false);
        dialog.setContentView(view);
        dialog.setCancelable(false);

        TextView linkReadTv=(TextView) dialog.findViewById(R.id.linkReadTv);
        // LinkMovementMethod makes links in the text clickable.
        linkReadTv.setMovementMethod(LinkMovementMethod.getInstance());

        final CheckBox acceptCb=(CheckBox) dialog.findViewById(R.id.acceptConditionCb);

        Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(acceptCb.isChecked()){
                    dialog.dismiss();

                    //salvo a preferenze l'abilitazione per l'uso dell'app
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MasterActivity.this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("Agree", true).apply();
                    editor.commit();

                    //notifico che si sono accettati i termini e condizioni
                    onTermsConditionAccepted();
                } else {
                    Toast.makeText(getApplicationContext(),R.string.accept_to_continue_label,Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Warns about low battery: continue resumes the chain at the permission step, cancel finishes
     * the activity.
     */
    private void showLowLevelBatteryDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.low_level_battery_title_label);
        builder.setMessage(R.string.low_level_battery_expl_label);
        builder.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                //verifico se necessito di permessi
                boolean requestPermissions=askForPermissions();
                Log.d("MasterActivity","showLowLevelBatteryDialog()-->" +
                        " 4) richiesta permessi necessaria: "+requestPermissions);
                if(!requestPermissions) onAllPermissionsGiven();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Opens the system location settings; the return is handled in onActivityResult under
     * REQ_ACTIVATE_GPS_CODE.
     */
    private void showActivateGpsCoarseDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.gps_network_not_enabled);
        builder.setMessage(R.string.open_location_settings);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                //il risultato è gestito in onActivityResult
                startActivityForResult(intent,REQ_ACTIVATE_GPS_CODE);
            }
        });
        builder.show();
    }

    /**
     * Launches the system Bluetooth enable prompt; the answer returns in onActivityResult under
     * REQUEST_ENABLE_BT.
     */
    private void showActivateBLEDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.ble_not_enabled_label);
        builder.setMessage(R.string.enable_ble_label);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                //il risultato è gestito in onActivityResult
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        });
        builder.show();
    }

    /**
     * Step three of the startup chain: each step runs 500 ms after the previous one on mHandler,
     * in the order battery, permissions, location, Bluetooth, connection.
     */
    @Override
    public void onTermsConditionAccepted(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("MasterActivity","onTermsConditionAccepted()-->" +
                        " 3) verifico il livello di batteria");
                onReadBatteryLevel();
            }
        },500);
    }

    /**
     * Reads the battery once through the sticky intent and stops the chain with a warning when the
     * level is at or below 20% and the phone is not charging or full; otherwise it moves on to
     * permissions.
     */
    @Override
    public void onReadBatteryLevel(){
        Log.d("MasterActivity","onReadBatteryLevel()");
        // Are we charging / charged?
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the current sticky battery intent; nothing is
        // registered, so nothing needs removing.
        Intent batteryStatus = this.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        Log.d("MasterActivity","onReadBatteryLevel()-->" +
                " isCharging: "+isCharging);
        // How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        Log.d("MasterActivity","onReadBatteryLevel()-->" +
                " usbCharge: "+usbCharge+" acCharge: "+acCharge);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryDouble=(float)level/scale;

        Log.d("MasterActivity","onReadBatteryLevel()-->" +
                " battery %: "+batteryDouble);

        mCurrentBatteryLevel=(int)(batteryDouble*100);
        mBatteryIv.setImageLevel(mCurrentBatteryLevel);

        //se il livello di batteria è sotto il 20% e non si è in carica
        if(batteryDouble<=0.2 && !isCharging){
            showLowLevelBatteryDialog();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //verifico se necessito di permessi
                    boolean requestPermissions=askForPermissions();
                    Log.d("MasterActivity","onReadBatteryLevel()--> 4) richiesta permessi necessaria: "
                            +requestPermissions);
                    if(!requestPermissions) onAllPermissionsGiven();
                }
            },500);
        }
    }

    //tutti i permessi di android sono stati concessi
    @Override
    public void onAllPermissionsGiven(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //verifico se il gps è attivo
                boolean result=checkGpsCoarseIsOn();
                Log.d("MasterActivity","onAllPermissionsGiven()-->" +
                        " 5) gps activation status: "+result);
                if(!result) showActivateGpsCoarseDialog();
                else {
                    onGpsCoarseActivated();
                }
            }
        },500);
    }

    @Override
    public void onGpsCoarseActivated(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //verifico se il ble è attivo
                boolean result=checkBLEIsOn();
                Log.d("MasterActivity","onGpsCoarseActivated()-->" +
                        " 6) ble activation status: "+result);
                if(!result) showActivateBLEDialog();
                else {
                    onBleActivated();
                }
            }
        },500);
    }

    @Override
    public void onBleActivated(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Log.d("MasterActivity", "onBleActivated()-->" +
                        " 7) lancio connessione");

                if(mCurrentFragmentInstance instanceof FragmentConnection){
                    Log.d("MasterActivity","onBleActivated()-->" +
                            " FragmentConnection DISPONIBILE ");
                        ((FragmentConnection) mCurrentFragmentInstance).istantiateBleConnection();
                } else {
                    Log.d("MasterActivity","onBleActivated()-->" +
                            " FragmentConnection NON disponibile: riprovo fra 500 millisec ");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onBleActivated();
                        }
                    },500);
                }
            }
        },500);

    }

    /**
     * On API 23 and above, requests whatever of Bluetooth and coarse location is not yet granted
     * and returns true when a prompt was shown; below that, runtime permissions do not apply and
     * it returns false.
     */
    private boolean askForPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //controllo sui permessi di bluetooth
            mBluetoothPerm= ContextCompat.checkSelfPermission(this,Manifest.
                    permission.BLUETOOTH)== PackageManager.PERMISSION_GRANTED;
            //controllo sui permessi di gps/coarse location
            mCoarseLocPerm= ContextCompat.checkSelfPermission(this,Manifest.
                    permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;

            List<String> permissionsNeed=new ArrayList<>();

            if(!mBluetoothPerm) permissionsNeed.add(Manifest.permission.BLUETOOTH);
            if(!mCoarseLocPerm) permissionsNeed.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if(permissionsNeed.size()>0){
                String[] requestPermissions=new String[permissionsNeed.size()];
                permissionsNeed.toArray(requestPermissions);
                Log.d("MasterActivity","askForPermissions()-->" +
                        " richiedo attivazione per "+permissionsNeed.size()+" permessi");
                ActivityCompat.requestPermissions(MasterActivity.this,requestPermissions,
                        BT_COARSE_LOC_PERM_REQ_CODE);
                return true;
            } else {
                Log.d("MasterActivity","askForPermissions()-->" +
                        " nessun permesso da attivare");
                return false;
            }
        } return false;
    }

    /**
     * Updates each permission flag from the answer for its name; if either flag is still false the
     * error dialog finishes the activity, otherwise the chain moves on to the location check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if(requestCode == BT_COARSE_LOC_PERM_REQ_CODE){
            for (int pos = 0; pos < permissions.length; pos++) {
                if(permissions[pos].equals(Manifest.permission.BLUETOOTH)){
                    mBluetoothPerm = grantResults[pos] == PackageManager.PERMISSION_GRANTED;
                }
                if(permissions[pos].equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
                    mCoarseLocPerm = grantResults[pos] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }

        Log.d("MasterActivity","onRequestPermissionsResult()-->" +
                " bluetooth permission status: "+mBluetoothPerm);
        Log.d("MasterActivity","onRequestPermissionsResult()-->" +
                " corse location permission status: "+mCoarseLocPerm);

        if(!mCoarseLocPerm || !mBluetoothPerm){
            showOkDialog(getResources().getString(R.string.error_label),
                    getResources().getString(R.string.gps_blueooth_permissions_mandatory_label),true);
        } else {
            onAllPermissionsGiven();
        }
    }

    /**
     * Ritorna se il GPS / le posizioni di rete sono abilitate
     */
    private boolean checkGpsCoarseIsOn() {
        LocationManager locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled;
        // If the provider query throws, network is treated as off, and GPS stays off unless its
        // query had already succeeded.
        try{
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch (Exception e){
            e.printStackTrace();
            network_enabled = false;
        }
        return gps_enabled||network_enabled;
    }

    /**
     * Reads the adapter's current on state; the BLE feature check at startup runs before this step
     * is reached.
     */
    private boolean checkBLEIsOn() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        return adapter.isEnabled();
    }


    /**
     * Asks the launcher to pin a shortcut that opens this activity, and saves the flag only when
     * pinning is supported; the flag is saved even if the user declines the pin.
     */
    public void addShortcutToHomeScreen(Context context, String label) {
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            Log.d("MasterActivity", "addShortcutToHomeScreen()");
            ShortcutManagerCompat.requestPinShortcut(context,
                    new ShortcutInfoCompat.Builder(context, "#1")
                            .setIntent(new Intent(context,MasterActivity.class).setAction(Intent.ACTION_MAIN))
                            .setShortLabel(label)
                            .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher)) 
                            .build(), null);

            SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putBoolean("remotecontrol.mdptechremotecontrolfunctions.shortcutAdded",true).apply(); /*salvo shortcut abilitato*/
            editor.commit();
        }
    }



    //Classi interne
    private class UpdateConnectionStatusRunnable implements  Runnable{
        private boolean mConnected=false;

        public void setConnected(boolean connected){
            this.mConnected=connected;
        }

        @Override
        public void run(){
            if(mConnected){
                try {
                    if (mMediaPlayer != null && !mBleConnectionActive) mMediaPlayer.start();
                } catch (IllegalStateException ise){ise.printStackTrace();}
                mBleStatusIv.setImageResource(R.drawable.ic_bluetooth_connected);
                mBleStatusIv.clearAnimation();
                mBleStatusIv.clearColorFilter();
                mBleConnectionActive=true;
            } else {
                try {
                    if (mMediaPlayer != null && mBleConnectionActive) mMediaPlayer.start();
                } catch (IllegalStateException ise){ise.printStackTrace();}
                mBleStatusIv.setImageResource(R.drawable.ic_bluetooth_disconnected);
                mSignalIv.setImageResource(R.drawable.signal0);

                // Disconnected state: the icon fades between full and zero alpha every 500 ms,
                // reversing endlessly and tinted red, and the signal icon drops to empty until the
                // connection returns.
                Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
                animation.setDuration(500); // duration - half a second
                animation.setInterpolator(new LinearInterpolator());
                // do not alter animation rate
                animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
                animation.setRepeatMode(Animation.REVERSE);
                // Reverse animation at the end so the button will fade back in
                mBleStatusIv.startAnimation(animation);
                mBleStatusIv.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                mBleConnectionActive=false;
            }
        }
    }

    /**
     * Shows the signal level set by onRssRead; values outside 1 to 5 leave the icon unchanged, and
     * the initial value is 3.
     */
    private class UpdateSignalRunnable implements Runnable{
        private int level=3;

        public void setLevel(int SignalLevel){this.level=SignalLevel;}

        @Override
        public void run(){
            switch (level){
                case 1:
                    mSignalIv.setImageResource(R.drawable.signal1);
                    break;
                case 2:
                    mSignalIv.setImageResource(R.drawable.signal2);
                    break;
                case 3:
                    mSignalIv.setImageResource(R.drawable.signal3);
                    break;
                case 4:
                    mSignalIv.setImageResource(R.drawable.signal4);
                    break;
                case 5:
                    mSignalIv.setImageResource(R.drawable.signal5);
                    break;
            }
        }
    }

    /**
     * Watches the Bluetooth radio: when it turns off during an active connection the receiver
     * remembers that, and when it turns back on it resets and re-creates that connection.
     */
    private final BroadcastReceiver mBluetoothBroadcastReceiver=
            new BroadcastReceiver()   {
        private boolean resumeConnectionWhenAntennaIsTurnedOnAgain=false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1) == BluetoothAdapter.STATE_OFF) {
                    //Handle the Bluetooth turning off
                    Log.d("MasterActivity","BluetoothBroadcastReceiver::onReceive()-->" +
                            " STATE_OFF - track ble: "+mBleConnectionActive);

                    // The decision is taken when the radio goes off, because the connection flag
                    // will already be false by the time it turns on again.
                    if(mBleConnectionActive){
                        resumeConnectionWhenAntennaIsTurnedOnAgain=true;
                    } else {
                        resumeConnectionWhenAntennaIsTurnedOnAgain=false;
                    }

                }

                if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1) == BluetoothAdapter.STATE_ON) {
                    //Handle the Bluetooth turn on (after turning off)
                    Log.d("MasterActivity","BluetoothBroadcastReceiver::onReceive()--> STATE_ON - track ble: "+mBleConnectionActive);
                    Log.d("MasterActivity","BluetoothBroadcastReceiver::onReceive()--> STATE_ON - must resume connection: "+resumeConnectionWhenAntennaIsTurnedOnAgain);
                    if(resumeConnectionWhenAntennaIsTurnedOnAgain){

                        if(mBleConnection!=null)
                        mBleConnection.resetAndIstantiate();

                    }

                }
            }
        }
    };

    /**
     * Shows a non-cancelable indeterminate progress dialog on the UI thread, with null title or
     * message shown as empty text; nothing is shown while one is up or while the activity is
     * finishing.
     */
    private void createIndetProgressDialog(final String title, final String message){
        if(mIndetProgressDialog != null && mIndetProgressDialog.isShowing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()){
                    String titleString = title;
                    if(titleString == null) titleString = "";
                    String messageString = message;
                    if(messageString == null) messageString = "";
                    // ProgressDialog.show already displays the dialog, so the show call after it
                    // finds it showing.
                    mIndetProgressDialog = ProgressDialog.show(MasterActivity.this, titleString, messageString, true, false);
                    mIndetProgressDialog.show();
                }
            }
        });

    }

    /**
     * Dismisses the progress dialog if visible and always clears the field, so the next create
     * call starts fresh.
     */
    private void closeIndetProgressDialog(){
        if(mIndetProgressDialog != null && mIndetProgressDialog.isShowing()){
            mIndetProgressDialog.dismiss();
        }
        mIndetProgressDialog = null;
    }

    /**
     * Set only on the UI thread by createIndetProgressDialog and cleared by
     * closeIndetProgressDialog.
     */
    private ProgressDialog mIndetProgressDialog;
}
