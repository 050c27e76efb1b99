/*
 * Shows and edits the double-click wait time of a remote control configuration, writing the
 * accepted value into the RemoteControlData passed in by newInstance. onCreate reads the
 * configuration, the edited data and the current-configuration flag back from the arguments and
 * casts the host context to InterfaceButton. onCreateView wires the name label, the next and
 * previous buttons, the time field and the apply button; the apply button validates and rounds the
 * typed value. isConfigChanged compares the edited data with the activity's original copy.
 * Navigation clicks are ignored until 500 ms after onResume and again after onDestroyView.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

import remotecontrol.mdptechremotecontrolfunctions.MasterActivity;
import remotecontrol.mdptechremotecontrolfunctions.R;

public class DoubleClickTimeFragment extends Fragment {

    private static final String TAG = "DoubleClickTimeFragment";

    private Context mContext;

    private InputMethodManager mInputMethodManager;

    private TextView mConfigNameTv;
    private Button mNextBtn;
    private Button mPrevBtn;

    /**
     * Gates both navigation buttons: false until the delayed runnable posted in onResume sets it,
     * and reset in onDestroyView, so taps that arrive while the fragment is still appearing or
     * already leaving are dropped.
     */
    private boolean mNavigateButtonsActive = false;

    private EditText mDoubleClickTimeEt;
    private Button mApplyTimeBtn;

    private MediaPlayer mMediaPlayer;

    private Handler mHandler;

    private RemoteControlData mModifiedRemoteControlData;

    private Configuration mConfiguration;

    private InterfaceButton mClassInterface;

    /**
     * Boxed so that null in onCreate means the flag has not yet been read from the arguments.
     */
    private Boolean mIsCurrentConfiguration;

    /**
     * The keys written here must match the ones onCreate reads; the flag goes under
     * "mIsCurrentConfig", not under the parameter's own name.
     */
    public static DoubleClickTimeFragment newInstance(Configuration configuration, RemoteControlData modifiedRemoteControlData, Boolean isCurrentConfiguration) {
        DoubleClickTimeFragment doubleClickTimeFragment = new DoubleClickTimeFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("configuration", configuration);
        arguments.putSerializable("remoteControlData", modifiedRemoteControlData);
        arguments.putBoolean("mIsCurrentConfig", isCurrentConfiguration);
        doubleClickTimeFragment.setArguments(arguments);

        return doubleClickTimeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Each field is filled from the arguments only while it is still null, so a value already
        // held by this instance is not replaced.
        if(mConfiguration == null) mConfiguration = (Configuration) getArguments().getSerializable("configuration");

        if(mModifiedRemoteControlData == null)
            mModifiedRemoteControlData = (RemoteControlData) getArguments().getSerializable("remoteControlData");


        if(mIsCurrentConfiguration == null) mIsCurrentConfiguration = getArguments().getBoolean("mIsCurrentConfig");

        mHandler = new Handler();

        // The host context must implement InterfaceButton, otherwise this cast throws
        // ClassCastException.
        mClassInterface = (InterfaceButton) mContext;

    }

    /**
     * Mirrors the time field's focus; afterTextChanged switches the button to the apply state only
     * while this is true, so the initial setText on an unfocused field leaves the button showing
     * done.
     */
    private boolean mFocused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(mContext, R.layout.double_click_time_frag_layout, null);

        // A new player is created with each view and released in onDestroyView; the apply click
        // plays it only when the button is in the apply state.
        mMediaPlayer = MediaPlayer.create(mContext, R.raw.fingersnap);

        mConfigNameTv = (TextView) view.findViewById(R.id.configNameTv);

        mNextBtn = (Button) view.findViewById(R.id.nextBtn);

        mNextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(!mNavigateButtonsActive) return;

                mClassInterface.showByPassSettingsFragment(mModifiedRemoteControlData, mIsCurrentConfiguration);
            }
        });


        mPrevBtn = (Button) view.findViewById(R.id.prevBtn);

        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!mNavigateButtonsActive) return;

               // Previous goes back through the activity's back handling rather than through
               // InterfaceButton, unlike next.
               getActivity().onBackPressed();
            }
        });


        // Picks one of four labels: current configuration with or without a name, or another
        // configuration with or without a name; a null name selects the unnamed text.
        if(mIsCurrentConfiguration)
        {
             if(mModifiedRemoteControlData.getName() != null)
             {
                 mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());
             }

            else mConfigNameTv.setText(getString(R.string.current_config_unnamed_label));
        }
        else if(mModifiedRemoteControlData.getName() != null) mConfigNameTv.setText(getString(R.string.config_name_label) + " " + mModifiedRemoteControlData.getName());
            else mConfigNameTv.setText(getString(R.string.UnnamedConfiguration));


        mApplyTimeBtn = (Button) view.findViewById(R.id.applyTimeBtn);


        mDoubleClickTimeEt = (EditText) view.findViewById(R.id.doubleClickTimeEt);
        // Fills the field with the stored wait time and moves the cursor after the last digit;
        // this runs before the TextWatcher is attached.
        mDoubleClickTimeEt.setText(String.valueOf(mModifiedRemoteControlData.getWaitDoubleClickTime()));
        Selection.setSelection(mDoubleClickTimeEt.getText(), mDoubleClickTimeEt.getText().length());

        mDoubleClickTimeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An edit made while the field has focus marks a pending change by switching the
                // button to the apply label and confirm icon.
                if(mFocused)
                {
                    Log.d(TAG, "TextWatcher::afterTextChanged()");
                    mApplyTimeBtn.setText(getString(R.string.apply_label));
                    mApplyTimeBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.confirm_icon, 0);
                }
            }
        });

        mDoubleClickTimeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                Log.d(TAG, "OnFocusChangeListener::onFocusChange()--> has focus: " + hasFocus);
                mFocused = hasFocus;
            }
        });

        // The button starts in the done state; the apply click compares its text with this label
        // to decide whether to play the sound.
        mApplyTimeBtn.setText(getString(R.string.done_label));
        mApplyTimeBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_icon, 0);
        Log.d(TAG, "onCreateView()");



        // The keyboard's done action is routed to the apply button; returning false lets the
        // default editor handling run as well.
        mDoubleClickTimeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mApplyTimeBtn.performClick();
                }
                return false;
            }
        });


        // When the configuration does not allow choosing the click type, both field and button are
        // disabled, so the loaded time cannot be changed here.
        if(!mConfiguration.isChooseClickType())
        {
            mDoubleClickTimeEt.setEnabled(false);
            mApplyTimeBtn.setEnabled(false);
        }


        mApplyTimeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                //Hide keyboard
                mInputMethodManager.hideSoftInputFromWindow(mDoubleClickTimeEt.getWindowToken(), 0);


                // The sound plays only when the button shows something other than the done label,
                // i.e. after the user has edited the field.
                if(!mApplyTimeBtn.getText().toString().equalsIgnoreCase(getString(R.string.done_label)))
                {
                    mMediaPlayer.start();
                }

                try {
                    // An empty or non-numeric entry makes parseInt throw and lands in the catch
                    // below.
                    int value = Integer.parseInt(mDoubleClickTimeEt.getText().toString().trim());

                    // Accepted range is 200 to 500 inclusive; anything outside it is replaced by
                    // the default string resource, which is also parsed as an int and stored.
                    if(value < 200 || value > 500)
                    {
                        mDoubleClickTimeEt.setText(getString(R.string.DefaultValueDoubleClickTime));
                        mModifiedRemoteControlData.setWaitDoubleClickTime(Integer.parseInt(getString(R.string.DefaultValueDoubleClickTime)));

                        Selection.setSelection(mDoubleClickTimeEt.getText(), mDoubleClickTimeEt.getText().length());

                        // The done state is set after setText, because that setText can fire
                        // afterTextChanged while the field still has focus and switch the button
                        // back to apply.
                        mApplyTimeBtn.setText(getString(R.string.done_label));
                        mApplyTimeBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_icon, 0);
                        return;
                    }

                    // Integer division rounds down to a multiple of 10: 347 becomes 340, and 500
                    // stays 500, so the value stays within 200 to 500.
                    value = (value / 10) * 10;
                    mModifiedRemoteControlData.setWaitDoubleClickTime(value);


                    mDoubleClickTimeEt.setText(String.valueOf(value));
                    Selection.setSelection(mDoubleClickTimeEt.getText(), mDoubleClickTimeEt.getText().length());

                    mApplyTimeBtn.setText(getString(R.string.done_label));
                    mApplyTimeBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_icon, 0);
                    // Clearing focus makes the focus listener set mFocused to false, so later
                    // programmatic changes do not show the apply state; only this success path
                    // does it.
                    mDoubleClickTimeEt.clearFocus();
                }catch (Exception error)
                {
                    mDoubleClickTimeEt.setText(getString(R.string.DefaultValueDoubleClickTime));
                    mModifiedRemoteControlData.setWaitDoubleClickTime(Integer.parseInt(getString(R.string.DefaultValueDoubleClickTime)));

                    Selection.setSelection(mDoubleClickTimeEt.getText(), mDoubleClickTimeEt.getText().length());

                    mApplyTimeBtn.setText(getString(R.string.done_label));
                    mApplyTimeBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_icon, 0);
                }
            }
        });



        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host which fragment is now showing.
        mClassInterface.onResumedFragment(this);

        // Navigation is enabled 500 ms after the fragment resumes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mNavigateButtonsActive = true;
            }
        }, 500);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "onDestroyView()");

        // Release the media player resources, no more sounds will be played.
        releaseMediaPlayer();

        // Disabled again so the navigation listeners ignore clicks until the next onResume.
        mNavigateButtonsActive = false;
    }

    /**
     * Lets the host check whether navigation clicks are currently accepted.
     */
    public boolean isNavigateButtonsActive() {
        return mNavigateButtonsActive;
    }

    /**
     * Runs a timed button sequence: at 0 ms the button shrinks; at 200 ms it gets the delete icon
     * if error is true or the check icon otherwise, loses its text and grows back, and on error it
     * also shakes and shows a toast; at 1000 ms it shrinks again; at 1200 ms the background is
     * cleared, the apply label restored and it grows back.
     */
    private void animate(final Button viewToAnimate, final boolean error) {

        viewToAnimate.animate().scaleY(0.0f).start();
        viewToAnimate.animate().scaleX(0.0f).start();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(error) {
                    viewToAnimate.setBackgroundResource(R.drawable.delete_icon);
                    viewToAnimate.setText("");
                }else
                {
                    viewToAnimate.setBackgroundResource(R.drawable.check_icon);
                    viewToAnimate.setText("");
                }

                viewToAnimate.animate().scaleY(1.0f).start();
                viewToAnimate.animate().scaleX(1.0f).start();

                if(error)
                {
                    Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake_animation);
                    viewToAnimate.startAnimation(shake);
                    Toast.makeText(mContext, getString(R.string.InsertValidValue), Toast.LENGTH_SHORT).show();
                }
            }
        }, 200);


        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                viewToAnimate.animate().scaleY(0.0f).start();
                viewToAnimate.animate().scaleX(0.0f).start();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        viewToAnimate.setBackgroundResource(0);
                        viewToAnimate.setText(R.string.apply_label);
                        viewToAnimate.animate().scaleY(1.0f).start();
                        viewToAnimate.animate().scaleX(1.0f).start();
                    }
                }, 200);


            }
        }, 1000);

    }


    /**
     * Walks button indexes 0 to getButtonNumber() minus 1 and returns true at once when any of the
     * five per-button lists differs by equals, when the function item counts differ, or when the
     * wait time or bypass output differs. A differing function item only sets a flag and ends the
     * inner loop, so later buttons are still checked. With zero buttons the loop body never runs
     * and the result is false.
     */
    public boolean isConfigChanged()
    {
        Log.d(TAG, "isConfigChanged()");

        // The unedited copy comes from the hosting MasterActivity; its lists are indexed with the
        // same i, so they need at least as many entries as the edited data.
        RemoteControlData originalRemoteControlData = ((MasterActivity) getActivity()).getOriginalRemoteControlData();

        // A changed FunctionItem does not stop the check of the remaining buttons
        boolean functionItemChanged = false;

        for(int i = 0; i < mModifiedRemoteControlData.getButtonNumber(); i++)
        {
            if(!mModifiedRemoteControlData.getListSingleDoubleClick().get(i).equals(originalRemoteControlData.getListSingleDoubleClick().get(i)))
            {
                Log.d(TAG, "isConfigChanged()--> listSingleDoubleClick cambiata");
                return true;
            }

            if(!mModifiedRemoteControlData.getListLatchUnlatch().get(i).equals(originalRemoteControlData.getListLatchUnlatch().get(i)))
            {
                Log.d(TAG, "isConfigChanged()--> listLatchUnlatch cambiata");
                return true;
            }

            if(!mModifiedRemoteControlData.getListByPass().get(i).equals(originalRemoteControlData.getListByPass().get(i)))
            {
                Log.d(TAG, "isConfigChanged()--> listByPass cambiata");
                return true;
            }

            if(!mModifiedRemoteControlData.getListWithFunction().get(i).equals(originalRemoteControlData.getListWithFunction().get(i)))
            {
                Log.d(TAG, "isConfigChanged()--> listWithFunction cambiata");
                return true;
            }

            if(!mModifiedRemoteControlData.getListStepControl().get(i).equals(originalRemoteControlData.getListStepControl().get(i)))
            {
                Log.d(TAG, "isConfigChanged()--> listStepControl cambiata");
                return true;
            }

            if(mModifiedRemoteControlData.getFunctionItemsList().get(i).size() != originalRemoteControlData.getFunctionItemsList().get(i).size())
            {
                Log.d(TAG, "isConfigChanged()--> FunctionItemsList lunghezza cambiata su pulsante di indice: " + i);
                return true;
            }else {
                for (int j = 0; j < mModifiedRemoteControlData.getFunctionItemsList().get(i).size(); j++) {

                    FunctionItem modifiedItem = mModifiedRemoteControlData.getFunctionItemsList().get(i).get(j);

                    FunctionItem originalItem = originalRemoteControlData.getFunctionItemsList().get(i).get(j);


                    Log.d(TAG, "isConfigChanged()--> FunctionItem modificato: " + modifiedItem.getType() + " " + modifiedItem.getValue());
                    Log.d(TAG, "isConfigChanged()--> FunctionItem originale: " + originalItem.getType() + " " + originalItem.getValue());

                    // Type and value are compared with !=, not equals.
                    if (modifiedItem.getType() != originalItem.getType() || modifiedItem.getValue() != originalItem.getValue())
                    {
                        Log.d(TAG, "isConfigChanged()--> FunctionItem cambiato");
                        functionItemChanged = true;
                        break;
                    }
                }
            }

            // This check and the bypass check do not depend on i, so in practice the first
            // iteration decides them.
            if(mModifiedRemoteControlData.getWaitDoubleClickTime() != originalRemoteControlData.getWaitDoubleClickTime())
            {
                Log.d(TAG, "isConfigChanged()--> Wait Double Click Time cambiato");
                return true;
            }

            if(mModifiedRemoteControlData.getByPassOutput() != originalRemoteControlData.getByPassOutput())

            {
                Log.d(TAG, "isConfigChanged()--> ByPass Output cambiato");
                return true;
            }
        }

        return functionItemChanged;
    }


    // Clean up the media player
    private void releaseMediaPlayer() {
        // If the media player is not null, then it may be currently playing a sound.
        if (mMediaPlayer != null) {
            // Frees the player's native resources; the instance cannot be reused after this.
            mMediaPlayer.release();
        }
        // Nulling the field means a second call finds null and skips release.
        mMediaPlayer = null;
    }
}
