package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;

import java.util.ArrayList;
import java.util.List;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;
import nortanix.remotecontrollibrary.RemoteDataManager;

import remotecontrol.mdptechremotecontrolfunctions.MasterActivity;
import remotecontrol.mdptechremotecontrolfunctions.R;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_UP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_REQUEST_BUTTON_NUMBER;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_FUNCTION_ITEMS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_STEP_CONTROL_ITEMS;

/**
 * Shows one remote control configuration and lets the user change the double-click time and bypass
 * output or open per-button editing. It sends the edited copy through the host's InterfaceButton
 * and then saves it locally under a name.
 */
public class ManageConfigValuesFrag extends Fragment {
    // For the management interface
    private InterfaceButton mClassInterface;

    // To collect the configuration data locally
    private RemoteDataManager mControlDataManager;

    // Context
    private Context mCtx;

    // Top layout
    private View mView;

    /**
     * The baseline as received, used only to detect unsaved changes.
     */
    private RemoteControlData mRemoteControlData;
    /**
     * The edited copy. Every control writes here, and this is what gets sent and saved.
     */
    private RemoteControlData mModifiedRemoteControlData;
    private Configuration mConfiguration;
    /**
     * A Boolean rather than a boolean, so that null can mean "not yet read from the arguments" in
     * onCreate.
     */
    private Boolean mIsCurrentConfig;

    // Layout items
    private TextView mConfigNameTv;
    private CircularProgressButton mSendConfigurationBtn;
    private Button mEditConfigurationBtn;
    private Button mSelectBypassOutputBtn;
    private Button mApplyTimeBtn;
    private EditText mDoubleClickTimeEt;

    // Indicates if we are in the process of sending the configuration to the remote control
    private boolean mSendingConfig = false;

    // Indicates if this fragment needs to be exited
    private boolean mWantToExit;

    // To play the success ringtone when the upload is done
    private MediaPlayer mMediaPlayer;

    // Indicates if the confirmation of a successful shipment with the remote control has been received
    private boolean mUploadDone = false;

    // Used to enter the name of the configuration downloaded from a remote control
    private Dialog mSetConfigurationNameDialog;

    // Indicates that there has been an error retrieving remote configuration
    private boolean mErrorOnRetrievingRemoteConfig = false;

    // To hide the keyboard when leaving the field where you enter the double click wait time
    private InputMethodManager mInputMethodManager;

    // Handler to show the animations related to the writing of the values of the double time
    private Handler mHandler;

    /**
     * The arguments go in a Bundle so the system can hand them back when it recreates the
     * fragment.
     */
    public static ManageConfigValuesFrag newInstance(Configuration config, RemoteControlData remoteControlData, Boolean currentConfig)
    {
        ManageConfigValuesFrag frag = new ManageConfigValuesFrag();

        Bundle args = new Bundle();
        args.putSerializable("configuration", config);
        args.putSerializable("remoteControlData", remoteControlData);
        args.putBoolean("current", currentConfig);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Fields are taken from the arguments only while they are still null. mRemoteControlData must
     * not be null here, since its name and lists are read directly. The host context must
     * implement InterfaceButton or the cast throws ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = getContext();

        // Creating the InputMethodManager to manage the keyboard
        mInputMethodManager = (InputMethodManager)mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Creating the MediaPlayer object to play the upload successful sound
        mMediaPlayer = MediaPlayer.create(mCtx, R.raw.success);

        // Find the configuration and the remote control data just passed from the previous fragment
        if (mConfiguration == null)
            mConfiguration = (Configuration)getArguments().getSerializable("configuration");

        if (mRemoteControlData == null)
            mRemoteControlData = (RemoteControlData)getArguments().getSerializable("remoteControlData");

        if (mIsCurrentConfig == null)
            mIsCurrentConfig = getArguments().getBoolean("current");

        Log.d("ManageConfigValuesFrag", "onCreate()--> remoteControlData - nome: " + mRemoteControlData.getName());

        // Edits go to a separate copy, so mRemoteControlData stays the baseline that
        // isConfigChanged compares against.
        copyModifiedRemoteControlData(mRemoteControlData);

        Log.d("ManageConfigValuesFrag", "onCreate()--> listWithFunction: " + mRemoteControlData.getListWithFunction().toString());
        Log.d("ManageConfigValuesFrag", "onCreate()--> listStepControl: " + mRemoteControlData.getListStepControl().toString());

        // Set the Interface class
        mClassInterface = (InterfaceButton)mCtx;

        // Create the Manager class to handle local saving
        mControlDataManager = new RemoteDataManager(mCtx);

        // Exit flag by default set to false
        setWantToExit(false);

        // Create the Handler object
        mHandler = new Handler();
    }

    /**
     * onCreateView has already run, so the button exists here. The progress is reset each time the
     * fragment comes back into view.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("ManageConfigValuesFrag", "onResume()");

        // Set the progress to 0
        mSendConfigurationBtn.setProgress(0);

        // Calls the management interface to inform it that this fragment has been set as the one currently displayed
        mClassInterface.onResumedFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The view is rebuilt from the edited copy, so earlier edits show again when the view is
     * recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ManageConfigValuesFrag", "onCreateView()");

        mView = View.inflate(mCtx, R.layout.manage_config_values_frag_layout, null);

        mSendConfigurationBtn = (CircularProgressButton) mView.findViewById(R.id.sendConfigurationBtn);
        mEditConfigurationBtn = (Button)mView.findViewById(R.id.editConfigurationBtn);
        mSelectBypassOutputBtn = (Button)mView.findViewById(R.id.selectBypassOutputBtn);
        mApplyTimeBtn = (Button)mView.findViewById(R.id.applyTimeBtn);
        mConfigNameTv = (TextView)mView.findViewById(R.id.configNameTv);
        mDoubleClickTimeEt = (EditText) mView.findViewById(R.id.doubleClickTimeEt);

        // Show the saved WaitDoubleClickTime value
        mDoubleClickTimeEt.setText(String.valueOf(mModifiedRemoteControlData.getWaitDoubleClickTime()));

        // Put the cursor at the end of the EditText text
        Selection.setSelection(mDoubleClickTimeEt.getText(), mDoubleClickTimeEt.getText().length());

        // Pressing the done key on the keyboard applies the double click time
        mDoubleClickTimeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning false leaves the action unconsumed, so the editor's default Done handling
            // still runs after the apply click.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    mApplyTimeBtn.performClick();

                return false;
            }
        });

        // Show the configuration name if present otherwise indicate that it is not present
        if (mIsCurrentConfig && ((mModifiedRemoteControlData.getName() == null))) {
            mConfigNameTv.setText(getString(R.string.current_config_unnamed_label));
        } else if (mIsCurrentConfig && (mModifiedRemoteControlData.getName() != null)) {
            mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());
        } else if (mModifiedRemoteControlData.getName() != null) {
            mConfigNameTv.setText(getString(R.string.config_name_label) + " " + mModifiedRemoteControlData.getName());
        } else {
            mConfigNameTv.setText(getString(R.string.new_config_unnamed_label));
        }

        // OnClickListener of the Send Configuration button
        mSendConfigurationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // To make sure that the BLE connection is not down
                if (getActivity() != null && !getActivity().isFinishing() && !((MasterActivity)getActivity()).isBleConnectionActive()) {
                    Snackbar.make(mView, getString(R.string.ble_connection_down_label), Snackbar.LENGTH_LONG).show();
                    return;
                }

                // mSendingConfig blocks repeated taps until the send completes or fails. The
                // controls disabled here are re-enabled by updateModifiedRemoteControlData or
                // onWriteErrorForConnectionDown, not by onUploadDone.
                if (!mSendingConfig) {
                    mSendingConfig = true;

                    Log.d("ManageConfigValuesFrag", "OnClickListener::onClick()--> pulsante send configuration premuto");

                    // We disable the buttons so that nothing can be selected during the time the data is sent to the master
                    mEditConfigurationBtn.setEnabled(false);
                    mSelectBypassOutputBtn.setEnabled(false);
                    mDoubleClickTimeEt.setEnabled(false);
                    mApplyTimeBtn.setEnabled(false);

                    // The progress spinner appears at 500 ms and the send is handed over at 750
                    // ms, so the spinner is already showing when the upload starts.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Show the indeterminate progress at 50%
                            mSendConfigurationBtn.setIndeterminateProgressMode(true);
                            mSendConfigurationBtn.setProgress(50);
                        }
                    }, 500);


                    // Calls the management interface by passing the sending of the data item (configuration) to the master
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // What is sent is the edited copy, not mRemoteControlData.
                            mClassInterface.sendToRemoteControl(mModifiedRemoteControlData);
                        }
                    }, 750);
                }
            }
        });

        // If the click type cannot be chosen, disable the field for manually entering waiting time
        if (!mConfiguration.isChooseClickType()) {
            mDoubleClickTimeEt.setEnabled(false);
            mApplyTimeBtn.setEnabled(false);
        }

        // Double click button listener
        mApplyTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide soft keyboard
                mInputMethodManager.hideSoftInputFromWindow(mDoubleClickTimeEt.getWindowToken(), 0);

                // The accepted range is 200 to 500 inclusive, rounded down to a multiple of 10:
                // 237 becomes 230, 500 stays 500, and 199 or 501 fall back to the default.
                // R.string.DefaultValueDoubleClickTime must hold plain integer text. Otherwise
                // parsing it in the else branch throws into the catch, whose own parse then throws
                // out of onClick. The result is stored only in the edited copy and reaches the
                // remote control with the next send.
                int value = 0;

                // We check that there is a value between 200 and 500
                try {
                    // The input is trimmed, so " 250 " parses as 250. Empty text, letters or a
                    // number beyond int range throw here and land in the catch, which applies the
                    // default.
                    value = Integer.parseInt(mDoubleClickTimeEt.getText().toString().trim());

                    // If the inserted value is correct
                    if (value >= 200 && value <= 500) {
                        // Round down to a multiple of 10
                        value = (value / 10) * 10;

                        // Set the correct value to the object that contains it
                        mModifiedRemoteControlData.setWaitDoubleClickTime(value);

                        // Show the corrected value in the text field (multiple of 10)
                        mDoubleClickTimeEt.setText(String.valueOf(value));

                        // Animation to inform the user that the operation went well
                        animate(mApplyTimeBtn, false);
                    }
                    else {
                        // Incorrect value
                        // We set the default value in the text field
                        mDoubleClickTimeEt.setText(getString(R.string.DefaultValueDoubleClickTime));

                        // Set the correct value in the object
                        mModifiedRemoteControlData.setWaitDoubleClickTime(Integer.parseInt(getString(R.string.DefaultValueDoubleClickTime)));

                        // Put the cursor at the end of the EditText text
                        Selection.setSelection(mDoubleClickTimeEt.getText(), mDoubleClickTimeEt.getText().length());

                        // Animation to inform the user that the operation went badly
                        animate(mApplyTimeBtn, true);
                    }
                }
                catch (Exception e) {
                    // When it is not possible to convert the string to int (e.g. when no value is entered)
                    // We set the default value in the text field
                    mDoubleClickTimeEt.setText(getString(R.string.DefaultValueDoubleClickTime));

                    // Set the correct value in the object
                    mModifiedRemoteControlData.setWaitDoubleClickTime(Integer.parseInt(getString(R.string.DefaultValueDoubleClickTime)));

                    // Put the cursor at the end of the EditText text
                    Selection.setSelection(mDoubleClickTimeEt.getText(), mDoubleClickTimeEt.getText().length());

                    // Animation to inform the user that the operation went badly
                    animate(mApplyTimeBtn, true);
                }
            }
        });

        // ByPass Output button listener
        mSelectBypassOutputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectByPassOutputDialog();
            }
        });

        // Edit Configuration button listener
        mEditConfigurationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the management interface by sending the fragment that manages the modification of the configuration of each button
                mClassInterface.buttonsConfigurationPressed(mModifiedRemoteControlData, mIsCurrentConfig);
            }
        });

        return mView;
    }

    // onDataWrite Event that is triggered after writing data, wait for events 0x21 or 0x25 followed by the button number - 1, or 0x10 alone
    public void OnDataWrite(BluetoothGattCharacteristic characteristic) {
        // A write with no value is logged and ignored, so it never counts as completion.
        if (characteristic.getValue() == null) {
            Log.d("ManageConfigValuesFrag", "OnDataWrite()--> array characteristic.getValue() vale NULL");
            return;
        }

        // If the writing has been correctly completed by the Master
        if (characteristic.getValue().length >= 2 && (characteristic.getValue()[0] == SEND_FUNCTION_ITEMS || characteristic.getValue()[0] == SEND_STEP_CONTROL_ITEMS) && characteristic.getValue()[1] == mModifiedRemoteControlData.getButtonNumber() - 1) {
            Log.d("ManageConfigValuesFrag", "OnDataWrite()--> value[0] = " + characteristic.getValue()[0] + " value[1] = " + characteristic.getValue()[1]);

            // Completion event

            if (!mUploadDone) {
                mUploadDone = true;

                onUploadDone();
            }
        }
        else if (characteristic.getValue() != null && characteristic.getValue().length == 1 && characteristic.getValue()[0] == CODE_REQUEST_BUTTON_NUMBER) {
            Log.d("ManageConfigValuesFrag", "OnDataWrite()--> value[0] = " + characteristic.getValue()[0]);

            if (!mUploadDone) {
                mUploadDone = true;

                onUploadDone();
            }
        }
    }

    /**
     * Timeline after a confirmation: at 0 ms the progress goes to 100 and the sound plays. At 1000
     * ms the name dialog opens or the named configuration is saved locally. At 3000 ms the
     * progress returns to 0 and both send flags clear, so taps on send before then are ignored.
     * Nothing happens if the activity is gone or finishing. The UI work is posted to the UI
     * thread, so OnDataWrite may be called from any thread.
     */
    private void onUploadDone() {
        if (getActivity() == null || (getActivity() != null && getActivity().isFinishing())) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(mView, getString(R.string.DataSent), Snackbar.LENGTH_LONG).show();

                // Progress the button of the send configuration to 100%, play the sound and start the manipulation of the configuration name

                // Progress to 100%
                mSendConfigurationBtn.setProgress(100);

                // Right sound
                mMediaPlayer.start();

                Log.d("ManageConfigValuesFrag", "onUploadDone()--> INVIO CONCLUSO 100% progress pulsante send configuration");

                // Logic of saving and managing the configuration name
                mHandler.postDelayed(new Runnable() {
                    // An unnamed configuration opens the name dialog. If
                    // setErrorOnRetrievingRemoteConfig(true) was called, the dialog is skipped
                    // once instead and the flag is cleared.
                    @Override
                    public void run() {
                        // If the configuration does not have a name, we show the Dialog that allows to assign a name
                        if (mModifiedRemoteControlData.getName() == null)
                        {
                            Log.d("ManageConfigValuesFrag", "onUploadDone()--> nome configurazione mancante, apro dialog nome configurazione");
                            showSetConfigurationNameDialog();
                        }
                        else {
                            Log.d("ManageConfigValuesFrag", "onUploadDone()--> nome configurazione presente, salvo direttamente nelle shared preferences");

                            // The name is present, so we save it directly in SharedPreferences
                            mControlDataManager.addLocally(mModifiedRemoteControlData);

                            mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());
                        }
                    }
                }, 1000);

                // Reset the send configuration button
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reset the progress of the send configuration button
                        Log.d("ManageConfigValuesFrag", "onUploadDone()--> reset progress pulsante send configuration");
                        mSendConfigurationBtn.setProgress(0);

                        // Reset the flags for sending configuration
                        mSendingConfig = false;
                        mUploadDone = false;
                    }
                }, 3000);
            }
        });
    }

    // Replaces the original RemoteControlData with a deep copy of the one passed
    public void updateRemoteControlData(RemoteControlData rData) {
        Log.d("ManageConfigValuesFrag", "updateRemoteControlData()--> config name: " + rData.getName());
        // The baseline becomes a new copy, so later changes to rData do not reach it.
        copyOriginalRemoteControlData(rData);
    }

    /**
     * Replaces the edited copy and re-enables the edit controls, the double-click time ones only
     * where the configuration lets the click type be chosen. An activity must be attached, since
     * getActivity() is used without a null check. The UI part is posted to the UI thread, so this
     * may be called from any thread.
     */
    public void updateModifiedRemoteControlData(RemoteControlData rData) {
        Log.d("ManageConfigValuesFrag", "updateModifiedRemoteControlData()--> config name: " + rData.getName());
        copyModifiedRemoteControlData(rData);

        // Enable the layout buttons again
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditConfigurationBtn.setEnabled(true);
                mSelectBypassOutputBtn.setEnabled(true);
                mDoubleClickTimeEt.setEnabled(mConfiguration.isChooseClickType());
                mApplyTimeBtn.setEnabled(mConfiguration.isChooseClickType());
            }
        });
    }

    // Checks whether the user has made changes to any configuration parameter and asks before exiting if so
    public void isConfigChanged() {
        Log.d("ManageConfigValuesFrag", "isConfigChanged()");

        // Compares indexes 0 to getButtonNumber() - 1 of the edited copy against the baseline, so
        // every per-button list in the baseline must have at least that many entries. The name,
        // area position, booster, TX power and CAN addresses are not compared. A break inside the
        // item loop only leaves that loop, but configChanged is already true, so the result is the
        // same.
        boolean configChanged = false;

        // We check if there have been changes in relation to all the buttons
        for (int i = 0; i < mModifiedRemoteControlData.getButtonNumber(); i++) {
            // SingleDoubleClick
            if (!mModifiedRemoteControlData.getListSingleDoubleClick().get(i).equals(mRemoteControlData.getListSingleDoubleClick().get(i))) {
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> listSingleDoubleClick cambiata");

                configChanged = true;
                break;
            }

            // LatchUnlatch
            if (!mModifiedRemoteControlData.getListLatchUnlatch().get(i).equals(mRemoteControlData.getListLatchUnlatch().get(i))) {
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> listLatchUnlatch cambiata");

                configChanged = true;
                break;
            }

            // ByPass Output
            if (!mModifiedRemoteControlData.getListByPass().get(i).equals(mRemoteControlData.getListByPass().get(i))) {
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> listByPass cambiata");

                configChanged = true;
                break;
            }

            // WithFunction
            if (!mModifiedRemoteControlData.getListWithFunction().get(i).equals(mRemoteControlData.getListWithFunction().get(i))) {
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> listWithFunction cambiata");

                configChanged = true;
                break;
            }

            // StepControl
            if (!mModifiedRemoteControlData.getListStepControl().get(i).equals(mRemoteControlData.getListStepControl().get(i))) {
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> listStepControl cambiata");

                configChanged = true;
                break;
            }

            // FunctionItemsList length check
            if (mModifiedRemoteControlData.getFunctionItemsList().get(i).size() != mRemoteControlData.getFunctionItemsList().get(i).size()) {
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> FunctionItemsList lunghezza cambiata su pulsante di indice: " + i);

                configChanged = true;
                break;
            }

            // FunctionItemsList Item Check
            for (int j = 0; j < mModifiedRemoteControlData.getFunctionItemsList().get(i).size(); j++) {
                FunctionItem modifiedFunctionItem = mModifiedRemoteControlData.getFunctionItemsList().get(i).get(j);
                FunctionItem originalFunctionItem = mRemoteControlData.getFunctionItemsList().get(i).get(j);

                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> FunctionItem modificato: " + modifiedFunctionItem.getType() + " " + modifiedFunctionItem.getValue());
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> FunctionItem originale: " + originalFunctionItem.getType()  + " " + originalFunctionItem.getValue());

                if (modifiedFunctionItem.getType() != originalFunctionItem.getType() || modifiedFunctionItem.getValue() != originalFunctionItem.getValue()) {
                    Log.d("ManageConfigValuesFrag", "isConfigChanged()--> FunctionItem cambiato");

                    configChanged = true;
                    break;
                }
            }

            if (mModifiedRemoteControlData.getWaitDoubleClickTime() != mRemoteControlData.getWaitDoubleClickTime()) {
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> Wait Double Click Time cambiato");

                configChanged = true;
                break;
            }

            if (mModifiedRemoteControlData.getByPassOutput() != mRemoteControlData.getByPassOutput()) {
                Log.d("ManageConfigValuesFrag", "isConfigChanged()--> ByPass Output cambiato");

                configChanged = true;
                break;
            }
        }

        if (configChanged) {
            // We need to show the Dialog to inform the user that if he wants to return to the previous screen, the configuration will be lost without the possibility of retrieval
            showExitWithoutSavingChangesDialog();
        }
        else {
            // Exit
            setWantToExit(true);
            // The exit flag is true only while onBackPressed runs, so back handling that reads
            // isWantToExit can tell this exit apart from an ordinary back press.
            getActivity().onBackPressed();
            setWantToExit(false);
        }
    }

    // Indicates that it is not possible to send the data to the remote control because the BLE connection is down
    public void onWriteErrorForConnectionDown() {
        // 500 ms later this undoes everything the send tap set: the progress, both flags and the
        // disabled controls, the double-click time ones only where the click type may be chosen.
        Snackbar.make(mView, getString(R.string.ble_connection_down_send_config_cancelled_label), Snackbar.LENGTH_LONG).show();

        // Set the progress of the button to 0
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reset the progress of the send configuration button
                Log.d("ManageConfigValuesFrag", "onWriteErrorForConnectionDown()--> reset progress pulsante send configuration");
                mSendConfigurationBtn.setProgress(0);

                // Reset the flags for sending configuration
                mSendingConfig = false;
                mUploadDone = false;

                // Enable the edit buttons again
                mEditConfigurationBtn.setEnabled(true);
                mSelectBypassOutputBtn.setEnabled(true);
                mDoubleClickTimeEt.setEnabled(mConfiguration.isChooseClickType());
                mApplyTimeBtn.setEnabled(mConfiguration.isChooseClickType());
            }
        }, 500);
    }

    // Method that allows to make the animations related to the writing of the values relating to the Wait Double Click Time
    // or to indicate that the data is not valid
    private void animate(final Button viewToAnimate, final boolean error) {
        // Timeline: shrink now. At 200 ms show the check or cross icon and grow back, with a shake
        // and a toast on error. At 1000 ms shrink again. At 1200 ms restore the apply text and
        // grow. Taps repeated within 1200 ms interleave these steps on the same button.
        viewToAnimate.animate().scaleY(0).start();
        viewToAnimate.animate().scaleX(0).start();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (error) {
                    // Show a cross icon
                    viewToAnimate.setBackgroundResource(R.drawable.delete_icon);
                    viewToAnimate.setText("");
                }
                else {
                    // Show a check mark icon
                    viewToAnimate.setBackgroundResource(R.drawable.check_icon);
                    viewToAnimate.setText("");
                }

                viewToAnimate.animate().scaleY(1).start();
                viewToAnimate.animate().scaleX(1).start();

                if (error) {
                    // Shake the Apply button
                    final Animation myAnimation = AnimationUtils.loadAnimation(mCtx, R.anim.shake_animation);
                    viewToAnimate.startAnimation(myAnimation);

                    Toast.makeText(mCtx, getString(R.string.InsertValidValue), Toast.LENGTH_SHORT).show();
                }
            }
        }, 200);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewToAnimate.animate().scaleY(0).start();
                viewToAnimate.animate().scaleX(0).start();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewToAnimate.setBackgroundResource(0);
                        viewToAnimate.setText(R.string.apply_label);

                        viewToAnimate.animate().scaleY(1).start();
                        viewToAnimate.animate().scaleX(1).start();
                    }
                }, 200);
            }
        }, 1000);

    }

    public boolean isWantToExit() {
        return mWantToExit;
    }

    public void setWantToExit(boolean wantToExit) {
        this.mWantToExit = wantToExit;
    }

    public boolean isSendingConfiguration() {
        return mSendingConfig;
    }

    // Releases the resources used by the MediaPlayer object
    public void releaseMediaPlayer() {
        // MediaPlayer.create returns null when creation fails, hence the check.
        if (mMediaPlayer != null)
            mMediaPlayer.release();
    }

    // Method that is used to make a deep copy of the object arrived as a parameter
    private void copyOriginalRemoteControlData(RemoteControlData rData) {
        // Builds new outer lists, new inner lists and new FunctionItem objects, so edits on either
        // side do not reach the other. A null per-button item list becomes an empty one. rData's
        // item list must have at least getButtonNumber() entries.
        mRemoteControlData = new RemoteControlData();

        mRemoteControlData.setButtonNumber(rData.getButtonNumber());
        mRemoteControlData.setName(rData.getName());

        // FunctionItem deep copy
        mRemoteControlData.setFunctionItemsList(new ArrayList<List<FunctionItem>>());

        for (int i = 0; i < rData.getButtonNumber(); i++) {
            mRemoteControlData.getFunctionItemsList().add(new ArrayList<FunctionItem>());

            if (mRemoteControlData.getFunctionItemsList() != null && rData.getFunctionItemsList().get(i) != null){
                for (FunctionItem itemToCopy : rData.getFunctionItemsList().get(i)) {
                    FunctionItem fi = new FunctionItem();
                    // The value below is cast to int, and for types 4 and 5 it is first multiplied
                    // by 100, so 3 becomes 300. The scaling happens on every call, so copying an
                    // already copied item again turns 300 into 30000.
                    fi.setType(itemToCopy.getType());

                    // Types 4 and 5 are stored multiplied by 100
                    if (itemToCopy.getType() != CODE_RAMP_UP && itemToCopy.getType() != CODE_RAMP_DOWN)
                        fi.setValue((int)itemToCopy.getValue());
                    else
                        fi.setValue((int)(itemToCopy.getValue() * 100));

                    fi.setValidated(itemToCopy.isValidated());

                    mRemoteControlData.getFunctionItemsList().get(i).add(fi);
                }
            }
        }

        // Other configuration parameters deep copy
        mRemoteControlData.setWaitDoubleClickTime(rData.getWaitDoubleClickTime());
        mRemoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());
        mRemoteControlData.getListSingleDoubleClick().addAll(rData.getListSingleDoubleClick());
        mRemoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());
        mRemoteControlData.getListLatchUnlatch().addAll(rData.getListLatchUnlatch());
        mRemoteControlData.setAreaPositionEnabled(rData.isAreaPositionEnabled());
        mRemoteControlData.setBoosterEnabled(rData.isBoosterEnabled());
        mRemoteControlData.setTxPowerLevel(rData.getTxPowerLevel());
        mRemoteControlData.setListCanAddress(new ArrayList<Integer>());
        mRemoteControlData.getListCanAddress().addAll(rData.getListCanAddress());
        mRemoteControlData.setListByPass(new ArrayList<Boolean>());
        mRemoteControlData.getListByPass().addAll(rData.getListByPass());
        mRemoteControlData.setByPassOutput(rData.getByPassOutput());
        mRemoteControlData.setListWithFunction(new ArrayList<Boolean>());
        mRemoteControlData.getListWithFunction().addAll(rData.getListWithFunction());
        mRemoteControlData.setListStepControl(new ArrayList<Boolean>());
        mRemoteControlData.getListStepControl().addAll(rData.getListStepControl());
    }

    // Method that is used to make a deep copy of the object arrived as a parameter
    private void copyModifiedRemoteControlData(RemoteControlData rData) {
        // Same deep copy as copyOriginalRemoteControlData, written into the edited copy.
        mModifiedRemoteControlData = new RemoteControlData();

        mModifiedRemoteControlData.setButtonNumber(rData.getButtonNumber());
        mModifiedRemoteControlData.setName(rData.getName());

        // FunctionItem deep copy
        mModifiedRemoteControlData.setFunctionItemsList(new ArrayList<List<FunctionItem>>());

        for (int i = 0; i < rData.getButtonNumber(); i++) {
            mModifiedRemoteControlData.getFunctionItemsList().add(new ArrayList<FunctionItem>());

            if (rData.getFunctionItemsList().get(i) != null){
                for (FunctionItem itemToCopy : rData.getFunctionItemsList().get(i)) {
                    FunctionItem fi = new FunctionItem();
                    // Same scaling as in copyOriginalRemoteControlData: for types 4 and 5 a value
                    // of 3 becomes 300, and copying that result again gives 30000.
                    fi.setType(itemToCopy.getType());

                    // Types 4 and 5 are stored multiplied by 100
                    if (itemToCopy.getType() != CODE_RAMP_UP && itemToCopy.getType() != CODE_RAMP_DOWN)
                        fi.setValue((int)itemToCopy.getValue());
                    else
                        fi.setValue((int)(itemToCopy.getValue() * 100));

                    fi.setValidated(itemToCopy.isValidated());

                    mModifiedRemoteControlData.getFunctionItemsList().get(i).add(fi);
                }
            }
        }

        // Other configuration parameters deep copy
        mModifiedRemoteControlData.setWaitDoubleClickTime(rData.getWaitDoubleClickTime());
        mModifiedRemoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());
        mModifiedRemoteControlData.getListSingleDoubleClick().addAll(rData.getListSingleDoubleClick());
        mModifiedRemoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());
        mModifiedRemoteControlData.getListLatchUnlatch().addAll(rData.getListLatchUnlatch());
        mModifiedRemoteControlData.setAreaPositionEnabled(rData.isAreaPositionEnabled());
        mModifiedRemoteControlData.setBoosterEnabled(rData.isBoosterEnabled());
        mModifiedRemoteControlData.setTxPowerLevel(rData.getTxPowerLevel());
        mModifiedRemoteControlData.setListCanAddress(new ArrayList<Integer>());
        mModifiedRemoteControlData.getListCanAddress().addAll(rData.getListCanAddress());
        mModifiedRemoteControlData.setListByPass(new ArrayList<Boolean>());
        mModifiedRemoteControlData.getListByPass().addAll(rData.getListByPass());
        mModifiedRemoteControlData.setByPassOutput(rData.getByPassOutput());
        mModifiedRemoteControlData.setListWithFunction(new ArrayList<Boolean>());
        mModifiedRemoteControlData.getListWithFunction().addAll(rData.getListWithFunction());
        mModifiedRemoteControlData.setListStepControl(new ArrayList<Boolean>());
        mModifiedRemoteControlData.getListStepControl().addAll(rData.getListStepControl());
    }

    // Method that serves to show that there was an error in retrieving the remote configuration
    // so that the Dialog for setting the configuration name is not shown
    public void setErrorOnRetrievingRemoteConfig(boolean error) {
        // The flag is used up by the next showSetConfigurationNameDialog call, which then returns
        // without showing a dialog.
        this.mErrorOnRetrievingRemoteConfig = error;
    }

    // Dialog that allows the user to select which the output for ByPassOutput is
    private void selectByPassOutputDialog()
    {
        // The spinner position is also the stored value: 0 is none, and position i is output i,
        // for i from 1 to getButtonNumber(). Cancel leaves the value unchanged. The dialog is not
        // cancelable, so only its two buttons close it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.select_bypass_output_dialog_layout);
        dialog.setCancelable(false);

        Button confirmBtn = (Button) dialog.findViewById(R.id.confirmBtn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

        final Spinner spByPassOutput = (Spinner) dialog.findViewById(R.id.spinnerByPassOutput);

        // We populate the Spinner with the outputs
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add(getString(R.string.none));

        for (int i = 1; i <= mModifiedRemoteControlData.getButtonNumber(); i++) {
            spinnerList.add(getString(R.string.Output) + " " + i);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mCtx, android.R.layout.simple_spinner_item, spinnerList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spByPassOutput.setAdapter(dataAdapter);

        // The Cancel button is pressed, close the dialog
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The OK button is pressed, we save the value of the value selected in the dedicated object variable
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If "None" is selected, the value in the object must be 0
                if (spByPassOutput.getSelectedItemPosition() == 0)
                    mModifiedRemoteControlData.setByPassOutput(0);
                else
                    mModifiedRemoteControlData.setByPassOutput(spByPassOutput.getSelectedItemPosition());

                dialog.dismiss();
            }
        });

        // Set as SELECTED the Spinner item corresponding to the current ByPassOutput Output
        try {
            // Preselects the current output, since the stored value and the spinner position are
            // the same number.
            spByPassOutput.setSelection(mModifiedRemoteControlData.getByPassOutput());
        }
        catch (Exception e) {
            spByPassOutput.setSelection(0);
        }

        // Displays the Dialog
        dialog.show();
    }

    // Method to show Dialog to inform the user that if he wants to return to the previous screen, the configuration will be lost without the possibility of retrieval
    private void showExitWithoutSavingChangesDialog()
    {
        // Exit leaves the screen and drops the edited copy. Cancel only closes the dialog.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exit_without_saving_changes_dialog_layout);
        dialog.setCancelable(false);

        // Button Cancel and closing the Dialog
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Button Exit and closing Dialog
        Button exitBtn = (Button) dialog.findViewById(R.id.exitBtn);

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                setWantToExit(true);
                // Same pattern as the no-changes exit: the flag is raised only for the duration of
                // the onBackPressed call.
                getActivity().onBackPressed();
                setWantToExit(false);
            }
        });

        dialog.show();
    }

    /**
     * The name must be 5 to 16 characters. The save press checks the trimmed text, while the
     * watcher checks the untrimmed text, so the hint can differ when there are surrounding spaces.
     * Skip leaves the name null, so the next successful upload opens this dialog again.
     */
    private void showSetConfigurationNameDialog()
    {
        // Check if there was an error on retrieving the remote configuration
        // If there was an error we exit immediately from the method without showing the Dialog
        if (mErrorOnRetrievingRemoteConfig) {
            mErrorOnRetrievingRemoteConfig = false;
            return;
        }

        if (getActivity() == null)
            return;

        mSetConfigurationNameDialog = new Dialog(getActivity());
        mSetConfigurationNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSetConfigurationNameDialog.setContentView(R.layout.set_config_name_dialog_layout);
        mSetConfigurationNameDialog.setCancelable(false);

        final EditText configNameEt = (EditText) mSetConfigurationNameDialog.findViewById(R.id.configNameEt);
        final TextView errorTv = (TextView) mSetConfigurationNameDialog.findViewById(R.id.errorTv);
        final Button saveBtn = (Button) mSetConfigurationNameDialog.findViewById(R.id.saveBtn);

        // Check the name entered in the field and react accordingly
        configNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() < 5 || s.length() > 16) {
                    errorTv.setText(R.string.config_name_length_label);
                    errorTv.animate().scaleY(1).start();
                    errorTv.animate().scaleX(1).start();
                }
                else {
                    errorTv.animate().scaleY(0).start();
                    errorTv.animate().scaleX(0).start();
                }

                saveBtn.setText(R.string.save_locally_label);
                saveBtn.setTag(false);
            }
        });

        // Operation performed of the Save button, by default the tag is set to false
        saveBtn.setTag(false);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String configName = configNameEt.getText().toString().trim();

                Log.d("ManageConfigValuesFrag", "showSetConfigurationNameDialog()--> " + configName.trim().length());
                Log.d("ManageConfigValuesFrag", "showSetConfigurationNameDialog()--> operazione (overwrite: true, save locally: false): " + saveBtn.getTag());

                if (configName.length() < 5 || configName.length() > 16) {

                    errorTv.setText(R.string.config_name_length_label);
                    errorTv.animate().scaleY(1).start();
                    errorTv.animate().scaleX(1).start();
                }
                // Save the configuration as the configuration name field is correct
                else {
                    // To manage saving with overwriting

                    // If there is already another configuration with the same name, we show the appropriate modification on the Dialog
                    // to let the user know that a previous configuration with the same name will be overwritten
                    if (!mControlDataManager.checkIfConfigurationNameExistsLocally(configName)) {
                        // Configuration name is correct and does not already exist in another configuration, then save locally
                        mModifiedRemoteControlData.setName(configName);
                        mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());

                        // Save locally
                        mControlDataManager.addLocally(mModifiedRemoteControlData);

                        ((MasterActivity)getActivity()).setRemoteControlDataName(configName);

                        // Show the user that the local save was successful
                        Snackbar.make(mView, getString(R.string.configuration_saved_locally_label), Snackbar.LENGTH_LONG).show();

                        // Close the Dialog
                        mSetConfigurationNameDialog.dismiss();
                    }
                    else
                    {
                        // The tag holds the overwrite state. The first press with a name that
                        // already exists only shows the warning and arms the overwrite. A second
                        // press with no edit in between writes over the stored configuration,
                        // because afterTextChanged resets the tag to false.
                        if (!((Boolean)saveBtn.getTag())) {
                            // We show on the Dialog a message that the name entered is already used by a configuration present locally
                            // On the next press the old local configuration is overwritten
                            errorTv.setText(R.string.config_name_overwrite_label);
                            errorTv.animate().scaleY(1).start();
                            errorTv.animate().scaleX(1).start();

                            saveBtn.setText(R.string.overwrite_label);
                            saveBtn.setTag(true);
                        }
                        else {
                            // The operation entered is overwriting the locally existing configuration
                            mModifiedRemoteControlData.setName(configName);
                            mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());

                            // Save locally
                            mControlDataManager.addLocally(mModifiedRemoteControlData);
                            ((MasterActivity)getActivity()).setRemoteControlDataName(configName);

                            // Show the user that the local overwrite was successful
                            String msg = String.format(getString(R.string.configuration_overwritten_locally_label), configName);
                            Snackbar.make(mView, msg, Snackbar.LENGTH_LONG).show();

                            // Close the Dialog
                            mSetConfigurationNameDialog.dismiss();
                        }
                    }
                }
            }
        });

        // If we click on the Skip button, no name will be set and the TextView will show the unnamed label
        Button skipBtn = (Button)mSetConfigurationNameDialog.findViewById(R.id.skipBtn);

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetConfigurationNameDialog.dismiss();
                mConfigNameTv.setText(getString(R.string.current_config_unnamed_label));
            }
        });

        mSetConfigurationNameDialog.show();
    }

    /**
     * The reference is cleared only when the dialog was showing.
     */
    public void closeSetConfigurationNameDialog() {
        if (mSetConfigurationNameDialog != null && mSetConfigurationNameDialog.isShowing()) {
            mSetConfigurationNameDialog.dismiss();
            mSetConfigurationNameDialog = null;
        }
    }
}
