/*
 * Shows how the edited remote-control configuration differs from the original, sends the edited
 * one over Bluetooth LE through the host activity, and saves it locally once a write reports the
 * upload finished. The host must implement InterfaceButton, which receives sendToRemoteControl and
 * onUploadDoneSuccess, and must be a MasterActivity, which supplies the original data and the link
 * state. OnDataWrite and onWriteErrorForConnectionDown are the public entry points for write
 * results. A tap sets mSendingConfig and the first completion write sets mUploadDone; timed tasks
 * on one Handler clear both, so only one upload runs at a time. After a finished upload, a named
 * configuration is stored at once and an unnamed one gets a naming dialog.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_PWM_FREQUENCY;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_PWM_MAX;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_PWM_MIN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_UP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_UP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_UP_LATCH;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_WAIT;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_REQUEST_BUTTON_NUMBER;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_FUNCTION_ITEMS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_STEP_CONTROL_ITEMS;

/**
 * Keeps its state across lifecycle callbacks. onCreate reads the arguments into fields,
 * onCreateView binds the views and builds the diff, and timed tasks on one Handler drive the
 * send-button animation and the steps after an upload. onDestroyView cancels the pending tasks and
 * releases the per-view sound player, while the data fields outlive the view.
 */
public class SendConfigurationFrag extends Fragment {

    // context
    private Context mCtx;

    /**
     * Edited configuration to send. It is read from the arguments, renamed by the naming dialog
     * and saved locally after an upload. Its getButtonNumber() bounds every per-button loop in
     * this class and sets the button index expected in the final write.
     */
    private RemoteControlData mModifiedRemoteControlData;
    /**
     * Filled from the "configuration" argument the first time onCreate runs, while the field is
     * still null.
     */
    private Configuration mConfiguration;
    /**
     * Boxed so that null can mean "not read yet". onCreate reads it only while it is null, and
     * onCreateView uses it to choose between the current-configuration and plain header labels.
     */
    private Boolean mIsCurrentConfiguration;

    /**
     * Root view of the page and the anchor view for every Snackbar this class shows.
     */
    private View mView;
    private TextView mConfigNameTv;
    private TextView mConfigChangesTv;
    /**
     * Progress 0 is the idle state, 50 after indeterminate mode is set is the working state during
     * a send, and 100 is the finished state. The tap handler and the timed tasks in onUploadDone
     * and onWriteErrorForConnectionDown move the button between these three values.
     */
    private CircularProgressButton mSendConfigurationBtn;

    /**
     * A new dialog is created each time the naming dialog opens, and only
     * closeSetConfigurationNameDialog sets this field back to null. The 3000 ms task after an
     * upload reads a non-null value as "the dialog path makes the success call".
     */
    private Dialog mSetConfigurationNameDialog;

    // handler for running delayed tasks
    private Handler mHandler;

    // interfaccia con la classe che crea il fragment
    private InterfaceButton mClassInterface;

    // gestore dei dati delle configurazioni
    private RemoteDataManager mControlDataManager;

    /**
     * Plays the success sound from onUploadDone. It is created in onCreateView and released in
     * onDestroyView, so its lifetime follows the view, not the instance.
     */
    private MediaPlayer mMediaPlayer;

    // indica se è appena stata premuta il pulsante di invio della configurazione
    private boolean mSendingConfig = false;
    /**
     * Set by the first completion write of an upload so that onUploadDone runs once per upload. It
     * is cleared by the 3000 ms reset task or by the 500 ms reset after a connection-down error,
     * and repeated markers are ignored until then.
     */
    private boolean mUploadDone = false;

    // var che indica se è fallito il dowload della configurazione dalla scheda remota se true
    // allora bloccare la creazione della dialog per inserire il nome configurazione
    private boolean mErrorOnRetrievingRemoteConfig = false;

    // boolean per indicare che sono attivi i pulsanti di navigazione tra
    // i fragment dell'Activity
    private boolean mNavigateButtonsActive = false;


    /**
     * Packs the three values into the argument bundle under the keys that onCreate reads back.
     * Both objects go in through putSerializable, so they must be Serializable. isCurrentConfig is
     * unboxed by putBoolean, so passing null throws a NullPointerException here.
     */
    public static SendConfigurationFrag newInstance(Configuration configuration, RemoteControlData remoteControlData,
                                                    Boolean isCurrentConfig) {
        SendConfigurationFrag mFragment = new SendConfigurationFrag();

        // Storing the values as arguments rather than fields lets the framework restore them when
        // it recreates the instance.
        Bundle args = new Bundle();
        args.putSerializable("configuration", configuration);
        args.putSerializable("remoteControlData", remoteControlData);
        args.putBoolean("mIsCurrentConfig", isCurrentConfig);
        mFragment.setArguments(args);

        return mFragment;
    }

    /**
     * Copies each argument into its field only while the field is still null, so values already
     * held are kept. It then casts the context to the host interface and creates the data manager
     * and the Handler, which last as long as the instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context is the host activity, which is attached by the time onCreate runs. The
        // interface cast and the data manager below both use it.
        mCtx = this.getContext();

        if (mConfiguration == null) {
            mConfiguration = (Configuration) getArguments().getSerializable("configuration");
        }

        if (mModifiedRemoteControlData == null) {
            mModifiedRemoteControlData = (RemoteControlData) getArguments().getSerializable("remoteControlData");
        }

        if (mIsCurrentConfiguration == null) {
            // getBoolean returns false when the key is missing, and the result is boxed into the
            // field, which therefore becomes non-null.
            mIsCurrentConfiguration = getArguments().getBoolean("mIsCurrentConfig");
        }

        // The cast throws a ClassCastException if the host context does not implement
        // InterfaceButton.
        mClassInterface = (InterfaceButton) mCtx;

        // Used by the naming dialog to check for name clashes and by both save paths to store the
        // configuration.
        mControlDataManager = new RemoteDataManager(mCtx);

        // creo oggetto handler su cui andare ad appoggiare dei task schedulati dopo un certo tempo
        mHandler = new Handler();
    }

    /**
     * Tells the host which page is now visible, returns the send button to idle and opens
     * navigation half a second later. mSendConfigurationBtn is set by onCreateView, which the
     * lifecycle runs before onResume, so the field is bound here.
     */
    @Override
    public void onResume() {
        super.onResume();

        mClassInterface.onResumedFragment(SendConfigurationFrag.this);

        // Clears any progress left on the button from an earlier visit, such as a working state
        // that was interrupted.
        mSendConfigurationBtn.setProgress(0);

        // Dopo 500 ms abilito i pulsanti di navigazione tra i fragment dell'Activity
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread through mHandler. If the view is destroyed within the
                // 500 ms, onDestroyView removes this task and the flag stays false.
                mNavigateButtonsActive = true;
            }
        }, 500);
    }

    /**
     * Inflates the layout, creates the sound player, binds the views, fills the name header and
     * the diff text, and wires the send button. Each new view gets its own player, which matches
     * the release in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means no layout parameters come from the container passed in.
        mView = View.inflate(mCtx, R.layout.send_config_frag_layout, null);
        // MediaPlayer.create returns an already prepared player, or null if creation fails.
        mMediaPlayer = MediaPlayer.create(mCtx, R.raw.success);

        mConfigNameTv = (TextView) mView.findViewById(R.id.configNameTv);
        mConfigChangesTv = (TextView) mView.findViewById(R.id.configChangesTv);
        mSendConfigurationBtn = (CircularProgressButton) mView.findViewById(R.id.sendConfigurationBtn);

        // Lets the diff text scroll inside its own box, because a configuration with many buttons
        // produces a long listing.
        mConfigChangesTv.setMovementMethod(new ScrollingMovementMethod());

        // The header has four variants: current or not, crossed with named or not. For example,
        // current data named "Garage" gives the current-config-with-name label, a space, then
        // Garage.
        if(mIsCurrentConfiguration) {
            if(mModifiedRemoteControlData.getName() != null) {
                mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());
            } else {
                mConfigNameTv.setText(getString(R.string.current_config_unnamed_label));
            }
        } else {
            if(mModifiedRemoteControlData.getName() != null) {
                mConfigNameTv.setText(getString(R.string.config_name_label) + " " + mModifiedRemoteControlData.getName());
            } else {
                mConfigNameTv.setText(getString(R.string.UnnamedConfiguration));
            }
        }

        // A tap is refused with a Snackbar when the host reports the BLE link down. Otherwise the
        // first tap starts the send sequence, and any later tap does nothing until a reset task
        // clears mSendingConfig.
        mSendConfigurationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The link check is skipped when there is no live activity, and the tap then
                // continues to the send guard below.
                if(getActivity() != null && !getActivity().isFinishing()) {
                    if(!((MasterActivity)getActivity()).isBleConnectionActive()) {
                        Snackbar.make(mView, getString(R.string.ble_connection_down_label), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }

                // Guards against a double send: only a tap made while no upload is in progress
                // schedules the two timed steps.
                if (!mSendingConfig) {

                    mSendingConfig = true;

                    Log.d("SendConfigurationFrag", "OnClickListener::onClick()--> pulsante send configuration premuto");

                    // dopo 500 ms
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // At 500 ms the button switches to indeterminate mode at progress 50,
                            // its working state during the transfer.
                            mSendConfigurationBtn.setIndeterminateProgressMode(true);
                            mSendConfigurationBtn.setProgress(50);

                        }
                    }, 500);

                    // At 750 ms, 250 ms after the working state appears, the data is handed to the
                    // host. This class learns that the upload finished only through OnDataWrite,
                    // and that the link dropped only through onWriteErrorForConnectionDown.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mClassInterface.sendToRemoteControl(mModifiedRemoteControlData);


                        }
                    }, 750);
                }
            }
        });

        // The diff is built once for each view creation. The SPANNABLE buffer type stores the text
        // as a Spannable so that the colour spans go with it.
        mConfigChangesTv.setText(printConfigurationInReadableFormat(), TextView.BufferType.SPANNABLE);

        return mView;
    }

    /**
     * Removing all callbacks with null also drops the working-state and send tasks of a tap made
     * less than 750 ms earlier, and any pending reset task. mSendingConfig and mUploadDone then
     * keep whatever values they had.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("SendConfigurationFrag", "onDestroyView()");

        // The player is created and released together with the view, not with the fragment.
        releaseMediaPlayer();
        // Tasks still pending for this view, such as the save one second after an upload, go
        // with it.
        mHandler.removeCallbacksAndMessages(null);

        // Ora non sono più attivi i pulsanti di navigazione tra
        // i fragment dell'Activity
        mNavigateButtonsActive = false;
    }

    /**
     * False from onDestroyView until 500 ms after the next onResume, true the rest of the time.
     */
    public boolean isNavigateButtonsActive() {
        return mNavigateButtonsActive;
    }

    /**
     * True from the first accepted tap until the 3000 ms reset after a finished upload, or until
     * the 500 ms reset after a connection-down error.
     */
    public boolean isSendingConfiguration() {
        return mSendingConfig;
    }


    /**
     * Scans each written characteristic value for an end-of-upload marker and starts onUploadDone
     * on the first one. For example, with getButtonNumber() of 4 the expected second byte is 3. A
     * value whose first byte is either send constant and whose second byte is 3 ends the upload,
     * while one whose second byte is 2 is ignored. Both branches are guarded by mUploadDone, so
     * repeats of the marker before the reset do nothing.
     */
    public void OnDataWrite(BluetoothGattCharacteristic characteristic) {

        // A null value is only logged and never counts as completion.
        if (characteristic.getValue() == null)
            Log.d("SendConfigurationFrag", "OnDataWrite()--> array characteristic.getValue() vale NULL");
        else {
            // l'upload è concluso quando arriva 0x21 o 0x25 seguito dall'indice dell'ultimo pulsante,
            // oppure solamente 0x10
            if ((characteristic.getValue().length >= 2) && (characteristic.getValue()[0] == SEND_FUNCTION_ITEMS || characteristic.getValue()[0] == SEND_STEP_CONTROL_ITEMS)
                    && (characteristic.getValue()[1] == (mModifiedRemoteControlData.getButtonNumber() - 1))) {
                Log.d("SendConfigurationFrag", "OnDataWrite()--> value[0] = " + characteristic.getValue()[0] + " value[1] = " + characteristic.getValue()[1]);

                // Only the first match sets the flag and starts onUploadDone. Later matches fall
                // through until the reset task clears mUploadDone.
                if (!mUploadDone) {
                    mUploadDone = true;
                    onUploadDone();
                }

            } else if ((characteristic.getValue() != null) && (characteristic.getValue().length == 1) && (characteristic.getValue()[0] == CODE_REQUEST_BUTTON_NUMBER)) {
                Log.d("SendConfigurationFrag", "OnDataWrite()--> value[0] = " + characteristic.getValue()[0]);

                if (!mUploadDone) {
                    mUploadDone = true;
                    onUploadDone();
                }
            }
        }
    }


    /**
     * Returns without effect when the activity is gone or finishing. mUploadDone stays set in that
     * case, so later markers are ignored until the connection-down reset or another upload's reset
     * clears it.
     */
    private void onUploadDone() {

        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise. The block touches views and the player and schedules on mHandler, which
        // belongs to the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // snackbar di avvenuto upload
                Snackbar.make(mView, getString(R.string.DataSent), Snackbar.LENGTH_LONG).show();

                // Progress 100 replaces the working state set at 50 by the tap handler.
                mSendConfigurationBtn.setProgress(100);
                // This plays the sound created with the view.
                mMediaPlayer.start();

                // Two more tasks follow on mHandler: naming or saving at 1000 ms, then the button
                // reset at 3000 ms. For example, a completion at time t shows the finished state
                // and plays the sound at t, saves the data or opens the dialog at t+1 s, and
                // returns the button to idle and re-enables sending at t+3 s.
                Log.d("SendConfigurationFrag", "onUploadDone()--> INVIO CONCLUSO 100% progress pulsante send configuration");

                // apro la dialog per settare il nome della configurazione
                // oppure direttamente il salvataggio nel database interno
                // se il nome è già presente, dopo un secondo
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // verifico che ci sia il nome, se non c'è allora apro la dialog
                        if (mModifiedRemoteControlData.getName() == null) {
                            // With no name, saving is left to the dialog, and its save or skip
                            // button makes the onUploadDoneSuccess call instead of this task.
                            Log.d("SendConfigurationFrag", "onUploadDone()--> nome configurazione mancante, apro dialog nome configurazione");
                            showSetConfigurationNameDialog();
                        } else {

                            Log.d("SendConfigurationFrag", "onUploadDone()--> nome configurazione presente, salvo direttamente nelle shared preferences");

                            // inserisco a db la nuova remote control configuration (configurazione della scheda di controllo)
                            mControlDataManager.addLocally(mModifiedRemoteControlData);

                            // The header switches to the current-config form whatever
                            // mIsCurrentConfiguration held, because this data has just been
                            // uploaded.
                            mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());

                            // In the named case the host is told at once. The 3000 ms task can
                            // tell it again, because that task only checks whether
                            // mSetConfigurationNameDialog is null.
                            mClassInterface.onUploadDoneSuccess();
                        }
                    }
                }, 1000);


                // spengo il pulsante del progress circolare
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("SendConfigurationFrag", "onUploadDone()--> reset progress pulsante send configuration");

                        // Returns the button to idle and re-enables tapping. Clearing mUploadDone
                        // lets the next upload's marker be accepted.
                        mSendConfigurationBtn.setProgress(0);
                        mSendingConfig = false;

                        mUploadDone = false;

                        // mSetConfigurationNameDialog stays non-null after the dialog's own save
                        // or skip dismiss it. So once a dialog has been shown in this instance,
                        // this call is skipped on later uploads unless
                        // closeSetConfigurationNameDialog has cleared the field.
                        if (mSetConfigurationNameDialog == null) {
                            mClassInterface.onUploadDoneSuccess();
                        }
                    }
                }, 3000);
            }
        });
    }

    /**
     * Shows the cancel message at once and, after 500 ms, resets the button and both flags so the
     * user can tap send again. It uses mView directly, so it relies on the view having been
     * created.
     */
    public void onWriteErrorForConnectionDown() {
        // snackbar di upload fallito
        Snackbar.make(mView, getString(R.string.ble_connection_down_send_config_cancelled_label), Snackbar.LENGTH_LONG).show();

        // dopo mezzo secondo faccio tornare ai valori originali l'upload button
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("SendConfigurationFrag", "onWriteErrorForConnectionDown()--> reset progress pulsante send configuration");
                // The send button returns to idle. The flags are cleared in the same task, so a
                // tap within these 500 ms is still refused by the mSendingConfig guard.
                mSendConfigurationBtn.setProgress(0);

                mSendingConfig = false;
                mUploadDone = false;
            }
        }, 500);
    }

    // mostro all'utente la schermata di inserimento del nome
    private void showSetConfigurationNameDialog() {
        // The retrieval-error flag works once: it suppresses exactly one dialog and is cleared as
        // it is read, so the next finished upload opens the dialog again. When it suppresses a
        // dialog, the 1000 ms task makes no success call. The 3000 ms task makes one only if
        // mSetConfigurationNameDialog is null.
        if (mErrorOnRetrievingRemoteConfig) {
            mErrorOnRetrievingRemoteConfig = false;
            return;
        }

        // se il fragment non è più attaccato all'Activity non posso dare un context valido
        // alla dialog
        if(getActivity() == null) {
            return;
        }

        // A fresh dialog is built on each call, with no title and not cancelable. Back presses and
        // outside touches do nothing, so it ends only through save, skip or
        // closeSetConfigurationNameDialog.
        mSetConfigurationNameDialog = new Dialog(getActivity());
        mSetConfigurationNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSetConfigurationNameDialog.setContentView(R.layout.set_config_name_dialog_layout);
        mSetConfigurationNameDialog.setCancelable(false);

        // casella in cui inserire il nome
        final EditText configNameEt = (EditText) mSetConfigurationNameDialog.findViewById(R.id.configNameEt);
        // messaggio di errore
        final TextView errorTv = (TextView) mSetConfigurationNameDialog.findViewById(R.id.errorTv);
        // pulsante save
        final Button saveBtn = (Button) mSetConfigurationNameDialog.findViewById(R.id.saveBtn);

        // listener per gestire il cambiamento della label del pulsante save e della label del
        // messaggio d'errore
        configNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the length on every edit. Lengths 0 to 4 or above 16 scale the error text
                // up to full size, and 5 to 16 scale it down to zero. For example, "Box" (3) shows
                // the error and "Garage" (6) hides it. This check counts the raw text, while the
                // save button trims first, so "  Box  " (7) passes here but fails on save.
                if(s.length() < 5 || s.length() > 16) {
                    // faccio comparire il messaggio d'errore
                    errorTv.setText(R.string.config_name_length_label);
                    errorTv.animate().scaleY(1).start();
                    errorTv.animate().scaleX(1).start();
                } else {
                    // evito che compaia il messaggio d'errore
                    errorTv.animate().scaleY(0).start();
                    errorTv.animate().scaleX(0).start();
                }
                // Any edit withdraws a pending overwrite confirmation. The label goes back to
                // save-locally and the tag to false, so a changed name is checked for a clash
                // again.
                saveBtn.setText(R.string.save_locally_label);
                saveBtn.setTag(false);
            }
        });

        // The button tag holds the overwrite confirmation as a Boolean. The (boolean) casts in the
        // click handler rely on the tag always being set, which this line and the watcher ensure.
        saveBtn.setTag(false);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed name is used for both the length rule and storage. For example, "
                // Garage " is checked and stored as "Garage", six characters.
                String configName = configNameEt.getText().toString().trim();

                Log.d("SendConfigurationFrag", "showSetConfigurationNameDialog()--> " + configName.trim().length());
                Log.d("SendConfigurationFrag", "showSetConfigurationNameDialog()--> operazione (overwrite: true, save locally: false): " + ((boolean) saveBtn.getTag()));

                // verifico il formato del nome
                if(configName.length() < 5 || configName.length() > 16) {

                    // faccio un po vedere il messaggio d'errore
                    errorTv.setText(R.string.config_name_length_label);
                    errorTv.animate().scaleY(1).start();
                    errorTv.animate().scaleX(1).start();
                    // A name outside 5 to 16 trimmed characters returns here with the dialog still
                    // open and nothing saved.
                    return;
                }

                // verifico la presenza del nome nel database locale
                if(mControlDataManager.checkIfConfigurationNameExistsLocally(configName)) {

                    // se l'utente ha già confermato la sovrascrittura
                    if ((boolean) saveBtn.getTag()) {
                        // setto come nome della configurazione corrente quello inserito precedentemente
                        mModifiedRemoteControlData.setName(configName);
                        // The name is set on the same object that addLocally stores next. The
                        // host's copy of the name is updated after that through
                        // setRemoteControlDataName.
                        mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());

                        mControlDataManager.addLocally(mModifiedRemoteControlData);
                        ((MasterActivity)getActivity()).setRemoteControlDataName(configName);

                        // messaggio di avvenuto overwrite
                        String message = String.format(getString(R.string.configuration_overwritten_locally_label), configName);
                        // The format string receives the chosen name, so the message names the
                        // configuration that was replaced.
                        Snackbar.make(mView, message, Snackbar.LENGTH_LONG).show();

                        // cancello la dialog
                        mSetConfigurationNameDialog.dismiss();
                        // The overwrite path ends like the new-name path: the dialog is dismissed
                        // and the host gets the success call. The dialog field itself is not
                        // cleared here.
                        mClassInterface.onUploadDoneSuccess();

                        return;
                    }

                    // altrimenti informo che il nome è già stato usato per un'altra configurazione
                    errorTv.setText(R.string.config_name_overwrite_label);
                    errorTv.animate().scaleY(1).start();
                    errorTv.animate().scaleX(1).start();
                    // Arms the second step of an overwrite. For example, entering an existing
                    // "Garage" and tapping save shows the overwrite warning and label. Tapping
                    // again without editing takes the confirmed branch above, which renames, saves
                    // and closes the dialog.
                    saveBtn.setText(R.string.overwrite_label);
                    saveBtn.setTag(true);

                } else {
                    // setto come nome della configurazione corrente quello inserito precedentemente
                    mModifiedRemoteControlData.setName(configName);
                    // A name not yet stored is saved without any confirmation, and the header at
                    // once shows it as the current configuration.
                    mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());

                    // eseguo il salvataggio a db
                    mControlDataManager.addLocally(mModifiedRemoteControlData);
                    ((MasterActivity)getActivity()).setRemoteControlDataName(configName);

                    // faccio comparire un messaggio di conferma di avvenuto salvataggio
                    Snackbar.make(mView, getString(R.string.configuration_saved_locally_label), Snackbar.LENGTH_LONG).show();

                    // cancello la dialog
                    mSetConfigurationNameDialog.dismiss();
                    // The host gets the success call only after the data has been stored and the
                    // dialog dismissed.
                    mClassInterface.onUploadDoneSuccess();
                }
            }
        });

        // pulsante skip
        Button skipBtn = (Button) mSetConfigurationNameDialog.findViewById(R.id.skipBtn);
        // Skip leaves the uploaded data unnamed and does not save it locally. It closes the
        // dialog, resets the header to the unnamed current label and still reports success to the
        // host.
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetConfigurationNameDialog.dismiss();

                // lascio l'indicazione di current unnamed configuration
                mConfigNameTv.setText(getString(R.string.current_config_unnamed_label));

                mClassInterface.onUploadDoneSuccess();
            }
        });

        // mostro la dialog
        mSetConfigurationNameDialog.show();
    }

    /**
     * Dismisses and clears the dialog only while it is showing. A dialog already dismissed by save
     * or skip keeps its reference in the field.
     */
    public void closeSetConfigurationNameDialog() {
        if(mSetConfigurationNameDialog != null && mSetConfigurationNameDialog.isShowing()) {
            mSetConfigurationNameDialog.dismiss();
            mSetConfigurationNameDialog = null;
        }
    }

    /**
     * Arms the suppression that showSetConfigurationNameDialog reads once; passing false disarms
     * it.
     */
    public void setErrorOnRetrievingRemoteConfig(boolean mErrorOnRetrievingRemoteConfig) {
        this.mErrorOnRetrievingRemoteConfig = mErrorOnRetrievingRemoteConfig;
    }

    /**
     * Releases the player and then nulls the field, so a second call finds null and does nothing.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    /**
     * Compares the edited data with the host's original button by button. It returns true at the
     * first differing flag-list entry or item count. Items are compared by position on type and
     * value, so a reordered list counts as changed: original [A, B] against edited [B, A] sets
     * functionItemChanged at j = 0. The original lists must have at least getButtonNumber()
     * entries, or get(i) throws.
     */
    public boolean isConfigChanged() {
        Log.d("SendConfigurationFrag", "isConfigChanged()");

        // ottengo un riferimento all'oggetto remote control data originale
        RemoteControlData originalRemoteControlData = ((MasterActivity)getActivity()).getOriginalRemoteControlData();

        // un function item cambiato non interrompe le verifiche sui pulsanti successivi
        boolean functionItemChanged = false;

        // Each pass also runs the two global checks below, whose result does not depend on i. With
        // getButtonNumber() of 0 the loop never runs and the method returns false without
        // comparing them.
        for(int i = 0; i < mModifiedRemoteControlData.getButtonNumber(); i++) {

            // The flag lists hold Boolean objects, so entries are compared with equals. A true
            // result on any of the five lists ends the method at once.
            if(!mModifiedRemoteControlData.getListSingleDoubleClick().get(i).equals(originalRemoteControlData.getListSingleDoubleClick().get(i))) {
                Log.d("SendConfigurationFrag", "isConfigChanged()--> listSingleDoubleClick cambiata");
                return true;
            }
            else if(!mModifiedRemoteControlData.getListLatchUnlatch().get(i).equals(originalRemoteControlData.getListLatchUnlatch().get(i))) {
                Log.d("SendConfigurationFrag", "isConfigChanged()--> listLatchUnlatch cambiata");
                return true;
            }
            else if(!mModifiedRemoteControlData.getListByPass().get(i).equals(originalRemoteControlData.getListByPass().get(i))) {
                Log.d("SendConfigurationFrag", "isConfigChanged()--> listByPass cambiata");
                return true;
            }
            else if(!mModifiedRemoteControlData.getListWithFunction().get(i).equals(originalRemoteControlData.getListWithFunction().get(i))) {
                Log.d("SendConfigurationFrag", "isConfigChanged()--> listWithFunction cambiata");
                return true;
            } else if(!mModifiedRemoteControlData.getListStepControl().get(i).equals(originalRemoteControlData.getListStepControl().get(i))) {
                Log.d("SendConfigurationFrag", "isConfigChanged()--> listStepControl cambiata");
                return true;
            } else if(mModifiedRemoteControlData.getFunctionItemsList().get(i).size() != originalRemoteControlData.getFunctionItemsList().get(i).size()) {
                Log.d("SendConfigurationFrag", "isConfigChanged()--> FunctionItemsList lunghezza cambiata su pulsante di indice: " + i);
                return true;
            } else {
                for (int j = 0; j < mModifiedRemoteControlData.getFunctionItemsList().get(i).size(); j++) {
                    FunctionItem modifiedItem = mModifiedRemoteControlData.getFunctionItemsList().get(i).get(j);
                    FunctionItem originalItem = originalRemoteControlData.getFunctionItemsList().get(i).get(j);

                    Log.d("SendConfigurationFrag", "isConfigChanged()--> FunctionItem modificato: " + modifiedItem.getType() + " " + modifiedItem.getValue());
                    Log.d("SendConfigurationFrag", "isConfigChanged()--> FunctionItem originale: " + originalItem.getType() + " " +  originalItem.getValue());

                    if((modifiedItem.getType() != originalItem.getType()) ||
                            (modifiedItem.getValue() != originalItem.getValue())) {
                        Log.d("SendConfigurationFrag", "isConfigChanged()--> FunctionItem cambiato");
                        functionItemChanged = true;
                        // The first mismatching item only records the change and stops scanning
                        // this button's items. Later buttons and the global values are still
                        // checked and can return true directly.
                        break;
                    }
                }
            }

            // altre verifiche riferite al "waitDoubleClickTime"
            if(mModifiedRemoteControlData.getWaitDoubleClickTime() != originalRemoteControlData.getWaitDoubleClickTime()) {
                // Reached on the first pass whose flag and count checks all matched; a differing
                // double-click time then returns true.
                Log.d("SendConfigurationFrag", "isConfigChanged()--> Wait Double Click Time cambiato");
                return true;
            }

            // Same rule as the check above, applied to the bypass output value.
            if(mModifiedRemoteControlData.getByPassOutput() != originalRemoteControlData.getByPassOutput()) {
                Log.d("SendConfigurationFrag", "isConfigChanged()--> ByPass Output cambiato");
                return true;
            }
        }


        // Reached only when no flag, count or global value differed. True then means that at least
        // one item differed in type or value.
        return functionItemChanged;
    }

    // creo una descrizione delle differenze tra la configurazione originale e quella modificata
    private SpannableStringBuilder printConfigurationInReadableFormat() {
        // Builds the coloured diff shown under the name: a blank line, a name header, the two
        // global values, then one block per button. Each line starts with '-' in red for the
        // original value, '+' in green for the edited one, or '=' in gray when both are equal;
        // headers are dark gray. Every segment repeats the same steps, start = previous end, end =
        // start + length, append, then span start to end, so textEndIndex always equals the
        // builder's length.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int textStartIndex = 0;
        int textEndIndex = 0;
        int colorRed = Color.RED;
        // Green comes from the app's colorButtonDark resource. The other three colours are
        // platform constants.
        int colorGreen = getResources().getColor(R.color.colorButtonDark);
        int colorGray = Color.GRAY;
        int colorDarkGray = Color.DKGRAY;


        // The first segment is ten spaces plus CR and LF, 12 characters, so its span covers 0 to
        // 12.
        String string_to_print = "          \r\n";
        textEndIndex = textStartIndex + string_to_print.length();
        builder.append(string_to_print);
        builder.setSpan(new ForegroundColorSpan(colorDarkGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // With no name the header reads "*** CONFIG NAME: unnamed ***" plus two CRLF pairs, 32
        // characters, which gives the span 12 to 44.
        string_to_print = "*** CONFIG NAME: " + ((mModifiedRemoteControlData.getName() != null) ? mModifiedRemoteControlData.getName() : "unnamed") + " ***\r\n\r\n";
        textStartIndex = textEndIndex;
        textEndIndex = textEndIndex + string_to_print.length();
        builder.append(string_to_print);
        builder.setSpan(new ForegroundColorSpan(colorDarkGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // The original data is fetched from the host on each call. The cast assumes the host is a
        // MasterActivity whose original has entries for every index below the edited button count.
        RemoteControlData originalRemoteControlData = ((MasterActivity)getActivity()).getOriginalRemoteControlData();

        Log.d("SendConfigurationFrag", "length: " + string_to_print.length());
        Log.d("SendConfigurationFrag", "print: " + textStartIndex + " " + textEndIndex);


        // controllo sulla variazione del double click time
        if (originalRemoteControlData.getWaitDoubleClickTime() != mModifiedRemoteControlData.getWaitDoubleClickTime()) {
            // A changed double-click time prints two lines, old in red then new in green; an
            // unchanged one prints a single gray line. For example, 300 changed to 500 gives "-
            // double click time: 300 msec" followed by "+ double click time: 500 msec".
            string_to_print = "- double click time: " + originalRemoteControlData.getWaitDoubleClickTime() + " msec\r\n";
            textStartIndex = textEndIndex;
            textEndIndex = textEndIndex + string_to_print.length();
            builder.append(string_to_print);
            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            string_to_print = "+ double click time: " + mModifiedRemoteControlData.getWaitDoubleClickTime() + " msec\r\n";
            textStartIndex = textEndIndex;
            textEndIndex = textEndIndex + string_to_print.length();
            builder.append(string_to_print);
            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            string_to_print = "= double click time: " + mModifiedRemoteControlData.getWaitDoubleClickTime() + " msec\r\n";
            textStartIndex = textEndIndex;
            textEndIndex = textEndIndex + string_to_print.length();
            builder.append(string_to_print);
            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // controllo sulla variazione di "byPassOutput"
        if (originalRemoteControlData.getByPassOutput() != mModifiedRemoteControlData.getByPassOutput()) {
            // Values above zero print as numbers, and zero or below print as "None". For example,
            // 0 changed to 3 prints "- by pass output: None" and then "+ by pass output: 3".
            string_to_print = "- by pass output: " + ((originalRemoteControlData.getByPassOutput() > 0) ? (originalRemoteControlData.getByPassOutput() + "") : ("None")) + "\r\n";
            textStartIndex = textEndIndex;
            textEndIndex = textEndIndex + string_to_print.length();
            builder.append(string_to_print);
            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            string_to_print = "+ by pass output: " + ((mModifiedRemoteControlData.getByPassOutput() > 0) ? (mModifiedRemoteControlData.getByPassOutput() + "") : ("None")) + "\r\n";
            textStartIndex = textEndIndex;
            textEndIndex = textEndIndex + string_to_print.length();
            builder.append(string_to_print);
            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            string_to_print = "= by pass output: " + ((mModifiedRemoteControlData.getByPassOutput() > 0) ? (mModifiedRemoteControlData.getByPassOutput() + "") : ("None")) + "\r\n";
            textStartIndex = textEndIndex;
            textEndIndex = textEndIndex + string_to_print.length();
            builder.append(string_to_print);
            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Each button block starts with a 1-based number, so index 0 prints as BUTTON 1.
        for (int i = 0; i < mModifiedRemoteControlData.getButtonNumber(); i++) {
            string_to_print = "\r\n*** BUTTON " + (i+1) + "***\r\n\r\n";
            textStartIndex = textEndIndex;
            textEndIndex = textEndIndex + string_to_print.length();
            builder.append(string_to_print);
            builder.setSpan(new ForegroundColorSpan(colorDarkGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The ten flags are unboxed from the Boolean lists, so a null entry throws a
            // NullPointerException here.
            boolean activeOriginal_Single_Double_Click = originalRemoteControlData.getListSingleDoubleClick().get(i);
            boolean activeOriginal_Latch_Unlatch = originalRemoteControlData.getListLatchUnlatch().get(i);
            boolean activeOriginal_ByPass = originalRemoteControlData.getListByPass().get(i);
            boolean activeOriginal_Functions = originalRemoteControlData.getListWithFunction().get(i);
            boolean activeOriginal_Step_Control = originalRemoteControlData.getListStepControl().get(i);

            boolean activeModified_Single_Double_Click = mModifiedRemoteControlData.getListSingleDoubleClick().get(i);
            boolean activeModified_Latch_Unlatch = mModifiedRemoteControlData.getListLatchUnlatch().get(i);
            boolean activeModified_ByPass = mModifiedRemoteControlData.getListByPass().get(i);
            boolean activeModified_Functions = mModifiedRemoteControlData.getListWithFunction().get(i);
            boolean activeModified_Step_Control = mModifiedRemoteControlData.getListStepControl().get(i);

            // The three simple flags follow the same red-green or gray pattern as the global
            // values and print "active" or "not active".
            if (activeOriginal_Single_Double_Click != activeModified_Single_Double_Click) {
                string_to_print = "- double click: " + ((activeOriginal_Single_Double_Click) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                string_to_print = "+ double click: " + ((activeModified_Single_Double_Click) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                string_to_print = "= double click: " + ((activeModified_Single_Double_Click) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (activeOriginal_Latch_Unlatch != activeModified_Latch_Unlatch) {
                string_to_print = "- latch: " + ((activeOriginal_Latch_Unlatch) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                string_to_print = "+ latch: " + ((activeModified_Latch_Unlatch) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                string_to_print = "= latch: " + ((activeModified_Latch_Unlatch) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (activeOriginal_ByPass != activeModified_ByPass) {
                string_to_print = "- by pass: " + ((activeOriginal_ByPass) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                string_to_print = "+ by pass: " + ((activeModified_ByPass) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                string_to_print = "= by pass: " + ((activeModified_ByPass) ? ("active") : ("not active"))+ "\r\n";
                textStartIndex = textEndIndex;
                textEndIndex = textEndIndex + string_to_print.length();
                builder.append(string_to_print);
                builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }


            if (activeOriginal_Functions != activeModified_Functions) {
                // se la funzione era attiva originariamente vuol dire
                // che ora non lo è e viceversa se non lo era allora ora la è
                if (activeOriginal_Functions) {
                    // When the functions flag changed, the whole item list of the side where it is
                    // active is printed: the originals in red under "- functions", or the edited
                    // items in green under "+ functions". Only the three output types and the wait
                    // type appear, and other item types in the list are skipped.
                    string_to_print = "\r\n- functions: \r\n\r\n";
                    textStartIndex = textEndIndex;
                    textEndIndex = textEndIndex + string_to_print.length();
                    builder.append(string_to_print);
                    builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // This is the same per-button item list that the step-control block reads; the
                    // item type decides which block prints each item.
                    for (FunctionItem functionItem : originalRemoteControlData.getFunctionItemsList().get(i)) {
                        if (functionItem.getType() == CODE_UP) {
                            // The (int) cast drops any fractional part of the value before it is
                            // printed.
                            string_to_print = "-  SET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_DOWN) {
                            string_to_print = "-  RESET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_UP_LATCH) {
                            string_to_print = "-  SET LATCH Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if(functionItem.getType() == CODE_WAIT){
                            // Wait items print their value followed by "ms" without a space, for
                            // example "-  WAIT 500ms".
                            string_to_print = "-  WAIT " + (int) functionItem.getValue() + "ms" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                } else if (activeModified_Functions) {
                    string_to_print = "\r\n+ functions: \r\n\r\n";
                    textStartIndex = textEndIndex;
                    textEndIndex = textEndIndex + string_to_print.length();
                    builder.append(string_to_print);
                    builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    for (FunctionItem functionItem : mModifiedRemoteControlData.getFunctionItemsList().get(i)) {
                        if (functionItem.getType() == CODE_UP) {
                            string_to_print = "+  SET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_DOWN) {
                            string_to_print = "+  RESET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_UP_LATCH) {
                            string_to_print = "+  SET LATCH Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if(functionItem.getType() == CODE_WAIT){
                            string_to_print = "+  WAIT " + (int) functionItem.getValue() + "ms" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

            } else {

                // se i pulsanti sono attivi sia originariamente sia nella versione modificata
                if (activeOriginal_Functions && activeModified_Functions) {

                    // creo una lista che contenga quei function item che sono stati cancellati
                    // nella versione modificata
                    List<FunctionItem> removed_function_list = new ArrayList<>();

                    // creo una lista che contenga solo quei function item che rimangono uguali
                    // nella versione originale e modificata
                    List<FunctionItem> equals_function_list = new ArrayList<>();

                    // When both sides are active, each original item goes to the equals list if
                    // some edited item has the same type and value, and to the removed list
                    // otherwise. The match ignores position and repeats, so original [SET 1, SET
                    // 1] against edited [SET 1] puts both originals in equals. When both sides are
                    // inactive, nothing is printed for functions.
                    boolean do_not_contain = true;
                    for (FunctionItem item_original : originalRemoteControlData.getFunctionItemsList()
                            .get(i)) {

                        do_not_contain = true;
                        for (FunctionItem item_modified : mModifiedRemoteControlData.getFunctionItemsList()
                                .get(i)) {

                            if ((item_original.getType() == item_modified.getType())
                                    && (item_original.getValue() == item_modified.getValue())) {

                                equals_function_list.add(item_original);
                                do_not_contain = false;
                                break;
                            }
                        }

                        if (do_not_contain) {
                            removed_function_list.add(item_original);
                        }
                    }

                    // creo una lista che contenga quei function item che sono stati aggiunti
                    // nella versione modificata
                    List<FunctionItem> added_function_list = new ArrayList<>();
                    // Added items are edited items with no type-and-value match in the equals
                    // list. For example, original [SET 1, WAIT 500] against edited [SET 1, RESET
                    // 2] gives removed [WAIT 500], equals [SET 1] and added [RESET 2].
                    do_not_contain = true;
                    FunctionItem item_modified, item_equals;

                    for (int j = 0; j < mModifiedRemoteControlData.getFunctionItemsList()
                            .get(i).size(); j++) {

                        item_modified = mModifiedRemoteControlData.getFunctionItemsList()
                                .get(i).get(j);
                        do_not_contain = true;
                        for (int k = 0; k < equals_function_list.size(); k++) {

                            item_equals = equals_function_list.get(k);
                            if((item_equals.getType() == item_modified.getType())
                                    && (item_equals.getValue() == item_modified.getValue())) {

                                do_not_contain = false;
                                break;
                            }
                        }

                        if(do_not_contain) {
                            added_function_list.add(item_modified);
                        }
                    }

                    // The header is gray. The lines below come out grouped as removed, then equal,
                    // then added, not in the order of either list.
                    string_to_print = "\r\n= functions: \r\n\r\n";
                    textStartIndex = textEndIndex;
                    textEndIndex = textEndIndex + string_to_print.length();
                    builder.append(string_to_print);
                    builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    // Removed items print in red with '-' and use the same type filter and int
                    // cast as the whole-list case.
                    for (FunctionItem functionItem : removed_function_list) {
                        if (functionItem.getType() == CODE_UP) {
                            string_to_print = "-  SET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_DOWN) {
                            string_to_print = "-  RESET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_UP_LATCH) {
                            string_to_print = "-  SET LATCH Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if(functionItem.getType() == CODE_WAIT){
                            string_to_print = "-  WAIT " + (int) functionItem.getValue() + "ms" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // Unchanged items print in gray with '='. They are the original objects, which
                    // match their edited counterparts in type and value.
                    for (FunctionItem functionItem : equals_function_list) {
                        if (functionItem.getType() == CODE_UP) {
                            string_to_print = "=  SET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_DOWN) {
                            string_to_print = "=  RESET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_UP_LATCH) {
                            string_to_print = "=  SET LATCH Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if(functionItem.getType() == CODE_WAIT){
                            string_to_print = "=  WAIT " + (int) functionItem.getValue() + "ms" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // Added items print in green with '+', in the order they appear in the edited
                    // list.
                    for (FunctionItem functionItem : added_function_list) {
                        if (functionItem.getType() == CODE_UP) {
                            string_to_print = "+  SET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_DOWN) {
                            string_to_print = "+  RESET Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if (functionItem.getType() == CODE_UP_LATCH) {
                            string_to_print = "+  SET LATCH Output " + (int) functionItem.getValue() + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        else if(functionItem.getType() == CODE_WAIT){
                            string_to_print = "+  WAIT " + (int) functionItem.getValue() + "ms" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }


            // The step-control block mirrors the functions block: the whole list when the flag
            // changed, or a removed, equal and added diff when both are active. It prints only the
            // two ramp types and the three PWM types, read from the same per-button item list.
            if (activeOriginal_Step_Control != activeModified_Step_Control) {
                if (activeOriginal_Step_Control) {
                    string_to_print = "\r\n- step control: \r\n\r\n";
                    textStartIndex = textEndIndex;
                    textEndIndex = textEndIndex + string_to_print.length();
                    builder.append(string_to_print);
                    builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    for (FunctionItem functionItem : originalRemoteControlData.getFunctionItemsList().get(i)) {
                        if (functionItem.getType() == CODE_RAMP_UP) {
                            // Ramp values are appended without the int cast and print as
                            // getValue() renders them. The PWM values below are truncated to whole
                            // percent or hertz.
                            string_to_print = "-  RAMP UP " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_RAMP_DOWN) {
                            string_to_print = "-  RAMP DOWN " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MIN) {
                            string_to_print = "-  PWM MIN " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MAX) {
                            string_to_print = "-  PWM MAX " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_FREQUENCY) {
                            string_to_print = "-  PWM FREQUENCY " + (int) functionItem.getValue() + "Hz" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                } else if (activeModified_Step_Control) {
                    string_to_print = "\r\n+ step control: \r\n\r\n";
                    textStartIndex = textEndIndex;
                    textEndIndex = textEndIndex + string_to_print.length();
                    builder.append(string_to_print);
                    builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    for (FunctionItem functionItem : mModifiedRemoteControlData.getFunctionItemsList().get(i)) {
                        if (functionItem.getType() == CODE_RAMP_UP) {
                            string_to_print = "+  RAMP UP " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_RAMP_DOWN) {
                            string_to_print = "+  RAMP DOWN " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MIN) {
                            string_to_print = "+  PWM MIN " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MAX) {
                            string_to_print = "+  PWM MAX " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_FREQUENCY) {
                            string_to_print = "+  PWM FREQUENCY " + (int) functionItem.getValue() + "Hz" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

            } else {

                // se i pulsanti sono attivi sia originariamente sia nella versione modificata
                if (activeOriginal_Step_Control && activeModified_Step_Control) {

                    // creo una lista che contenga quei function item che sono stati cancellati
                    // nella versione modificata
                    List<FunctionItem> removed_function_list = new ArrayList<>();

                    // creo una lista che contenga solo quei function item che rimangono uguali
                    // nella versione originale e modificata
                    List<FunctionItem> equals_function_list = new ArrayList<>();

                    // Uses the same type-and-value matching as the functions diff, over the full
                    // item list. Function-type items are also sorted into these lists, but only
                    // step-control types pass the print filter below.
                    boolean do_not_contain = true;
                    for (FunctionItem item_original : originalRemoteControlData.getFunctionItemsList()
                            .get(i)) {

                        do_not_contain = true;
                        for (FunctionItem item_modified : mModifiedRemoteControlData.getFunctionItemsList()
                                .get(i)) {

                            if ((item_original.getType() == item_modified.getType())
                                    && (item_original.getValue() == item_modified.getValue())) {

                                equals_function_list.add(item_original);
                                do_not_contain = false;
                                break;
                            }
                        }

                        if (do_not_contain) {
                            removed_function_list.add(item_original);
                        }
                    }

                    // creo una lista che contenga quei function item che sono stati aggiunti
                    // nella versione modificata
                    List<FunctionItem> added_function_list = new ArrayList<>();
                    // Added items are edited items with no match in the equals list, so repeats
                    // are treated the same way as in the functions diff.
                    do_not_contain = true;
                    FunctionItem item_modified, item_equals;

                    for (int j = 0; j < mModifiedRemoteControlData.getFunctionItemsList()
                            .get(i).size(); j++) {

                        item_modified = mModifiedRemoteControlData.getFunctionItemsList()
                                .get(i).get(j);
                        do_not_contain = true;
                        for (int k = 0; k < equals_function_list.size(); k++) {

                            item_equals = equals_function_list.get(k);
                            if((item_equals.getType() == item_modified.getType())
                                    && (item_equals.getValue() == item_modified.getValue())) {

                                do_not_contain = false;
                                break;
                            }
                        }

                        if(do_not_contain) {
                            added_function_list.add(item_modified);
                        }
                    }

                    // The header is gray, and the groups below again come out as removed, then
                    // equal, then added.
                    string_to_print = "\r\n= step control: \r\n\r\n";
                    textStartIndex = textEndIndex;
                    textEndIndex = textEndIndex + string_to_print.length();
                    builder.append(string_to_print);
                    builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Removed step-control items print in red. Ramp values print without
                    // truncation and PWM values as whole numbers.
                    for (FunctionItem functionItem : removed_function_list) {
                        if (functionItem.getType() == CODE_RAMP_UP) {
                            string_to_print = "-  RAMP UP " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_RAMP_DOWN) {
                            string_to_print = "-  RAMP DOWN " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MIN) {
                            string_to_print = "-  PWM MIN " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MAX) {
                            string_to_print = "-  PWM MAX " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_FREQUENCY) {
                            string_to_print = "-  PWM FREQUENCY " + (int) functionItem.getValue() + "Hz" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorRed), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // Unchanged step-control items print in gray.
                    for (FunctionItem functionItem : equals_function_list) {
                        if (functionItem.getType() == CODE_RAMP_UP) {
                            string_to_print = "=  RAMP UP " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_RAMP_DOWN) {
                            string_to_print = "=  RAMP DOWN " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MIN) {
                            string_to_print = "=  PWM MIN " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MAX) {
                            string_to_print = "=  PWM MAX " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_FREQUENCY) {
                            string_to_print = "=  PWM FREQUENCY " + (int) functionItem.getValue() + "Hz" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGray), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // Added step-control items print in green, in edited-list order.
                    for (FunctionItem functionItem : added_function_list) {
                        if (functionItem.getType() == CODE_RAMP_UP) {
                            string_to_print = "+  RAMP UP " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_RAMP_DOWN) {
                            string_to_print = "+  RAMP DOWN " + functionItem.getValue() + "s" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MIN) {
                            string_to_print = "+  PWM MIN " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_MAX) {
                            string_to_print = "+  PWM MAX " + (int) functionItem.getValue() + "%" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (functionItem.getType() == CODE_PWM_FREQUENCY) {
                            string_to_print = "+  PWM FREQUENCY " + (int) functionItem.getValue() + "Hz" + "\r\n";
                            textStartIndex = textEndIndex;
                            textEndIndex = textEndIndex + string_to_print.length();
                            builder.append(string_to_print);
                            builder.setSpan(new ForegroundColorSpan(colorGreen), textStartIndex, textEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }

        // The log receives the plain text; toString drops the colour spans.
        Log.d("SendConfigurationFrag", "printConfigurationInReadableFormat()--> " + builder.toString());

        // Returned to onCreateView, which sets it on the changes view as spannable text.
        return builder;
    }
}
