/*
 * Edits a RemoteControlData button by button. A spinner picks the button index; checkboxes set its
 * click type, latch, bypass, with-function and step-control flags; and a scrolling container lists
 * its function items for editing. Selecting a button redraws the boxes and rows from the stored
 * lists, while checkbox listeners, confirmation dialogs and item editors write back into the same
 * mModifiedRemoteControlData, which the host reads through getUpdatedRemoteControlData. Two shared
 * flags steer the listeners: mButtonChanged silences dialogs while a button's stored state is
 * loaded, and mSuspendCheckedChangeListener makes the next bypass, with-function or step-control
 * listener call return at once after a programmatic setChecked. Each item row owns an EditText
 * whose text ValueTextWatcher keeps in shape and validateAndSet checks, and the Next button and
 * the spinner touch both require every item of the current button to be validated.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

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
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_PWM_FREQ;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_PWM_MAX;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_PWM_MIN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_RAMP_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_RAMP_UP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_UP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_UP_LATCH;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.DEFAULT_VALUE_WAIT;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.MAX_ITEM_FUNCTION;

/**
 * The host must implement InterfaceButton, since onCreate casts the context to it, and must be a
 * MasterActivity for the latch error and for isConfigChanged.
 */
public class ConfigRemoteControlFrag extends Fragment {

    /**
     * Root view inflated in onCreateView; its window token is what the keyboard is hidden from.
     */
    private View view;
    /**
     * Runs the delayed steps: enabling navigation, clearing the skip flag, swapping icons and
     * removing rows once their 200 ms shrink is over.
     */
    private Handler mHandlerAnimation;
    /**
     * Click sound played on validate and remove taps; it is released in onDestroyView and before
     * navigating on, and is null afterwards.
     */
    private MediaPlayer mMediaPlayer;
    private Context mContext;
    private Configuration mConfiguration;                                                               //oggetto che tiene traccia delle feat. disabilitate/abilitate
    private RemoteControlData mModifiedRemoteControlData;                                              //oggetto che rappresenta la configurazione corrente
    private InputMethodManager mInputMethodManager;
    /**
     * Boxed so onCreate can tell a value not yet read (null) from one already set; it chooses
     * which name label onCreateView shows.
     */
    private Boolean mIsCurrentConfiguration;

    /**
     * The host context, told about each resume and asked to open the next fragment.
     */
    private InterfaceButton mClassInterface;
    /**
     * Spinner labels, one per button, built in onCreate; spinner position i is button index i in
     * every list of the data.
     */
    private List<String> mButtonsList;
    /**
     * True while loadButtonDataOnSpinnerSelection pushes a stored button state into the boxes, and
     * for 250 ms after. While it is true, the listeners skip their confirmation dialogs and leave
     * the item list uncleared.
     */
    private boolean mButtonChanged = false;
    /**
     * One-shot skip flag. It is set just before a programmatic setChecked, so the next bypass,
     * with-function or step-control listener call resets it and returns without acting.
     * CompoundButton calls its listener only when the state really changes, so a flag set for an
     * unchanged box would stay set and swallow the user's next tap.
     */
    private boolean mSuspendCheckedChangeListener = false;
    /**
     * Gates the Next button; it becomes true 500 ms after onResume and false in onDestroyView.
     */
    private boolean mNavigateButtonsActive = false;

    private LinearLayout mRootLayout;
    private TextView mConfigNameTv;
    private TextView mFunctionDisabledTv;
    private LinearLayout mFunctionsContainerLayout;
    private ScrollView mScrollView;
    private CheckBox mDoubleClickCb;
    private CheckBox mLatchUnlatchCb;
    private CheckBox mByPassCb;
    private CheckBox mWithFunctionCb;
    private CheckBox mStepControlCb;
    private Button mNextBtn;
    private Spinner mButtonsSpinner;


    /**
     * Output-type fields have the soft keyboard turned off, so a click opens the list of outputs
     * instead.
     */
    private View.OnClickListener mAutocompleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((AutoCompleteTextView) view).showDropDown();
        }
    };



    /**
     * Spinner selection is the only path that loads a button's stored state into the screen,
     * including the first selection made in onCreateView.
     */
    private AdapterView.OnItemSelectedListener mOnButtonSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            Log.d("ConfigRemoteControlFrag", "OnButtonSelectedListener::onItemSelected()--> position: "+position);

            loadButtonDataOnSpinnerSelection(position);

        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };



    /**
     * Stores the click type for the selected button only when the configuration lets the user
     * choose it; otherwise the box is disabled in onCreateView.
     */
    private CompoundButton.OnCheckedChangeListener mDoubleClickCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            if(mConfiguration.isChooseClickType()){

                // The spinner position is used directly as the button index into the list.
                mModifiedRemoteControlData.getListSingleDoubleClick().set(mButtonsSpinner.getSelectedItemPosition(), isChecked);
            }
        }
    };


    /**
     * Latch and step control exclude each other for one button. A check made while the data has
     * step control for the button is undone and reported; undoing it re-enters this listener with
     * false, which stores false.
     */
    private CompoundButton.OnCheckedChangeListener mLatchUnlatchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            if(isChecked){
                // Reads the step-control flag from the data, not from the box.
                if(mModifiedRemoteControlData.getListStepControl().get(mButtonsSpinner.getSelectedItemPosition())){

                    mLatchUnlatchCb.setChecked(false);

                    // The error goes through MasterActivity only while an activity is attached and
                    // not finishing.
                    if(getActivity() != null && !getActivity().isFinishing()){
                        ((MasterActivity)getActivity()).NotifyError(getResources().getString(R.string.cannot_activate_latch_label));
                    }
                }//latch unlatch non abilitabile
                else {
                    if(mConfiguration.isChooseLatchUnlatch()){
                        mModifiedRemoteControlData.getListLatchUnlatch().set(mButtonsSpinner.getSelectedItemPosition(), isChecked);
                    }
                }

            }//quindi si sta spuntando
            else {
                if(mConfiguration.isChooseLatchUnlatch()){
                    mModifiedRemoteControlData.getListLatchUnlatch().set(mButtonsSpinner.getSelectedItemPosition(), isChecked);
                }
            }
        }
    };


    /**
     * Bypass excludes both sequence modes. Checking it while the button already has validated
     * sequence items asks first; otherwise both sequence boxes are unchecked, and their own
     * listeners handle the change.
     */
    private CompoundButton.OnCheckedChangeListener mByPassCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // Consumes the one-shot skip set before a programmatic setChecked on this box.
            if(mSuspendCheckedChangeListener){
                Log.d("ConfigRemoteControlFrag", "ByPassCheckedChangeListener::onCheckedChanged()--> BYPASS - SALTO");

                mSuspendCheckedChangeListener = false;
                return;
            }

            Log.d("ConfigRemoteControlFrag", "ByPassCheckedChangeListener::onCheckedChanged()--> isChecked: "+isChecked);


            // The bypass entry is written before any confirmation dialog is shown; its Cancel
            // undoes it.
            if(mConfiguration.isByPassEnabled()){
                mModifiedRemoteControlData.getListByPass().set(mButtonsSpinner.getSelectedItemPosition(), isChecked);
            }


            // mButtonChanged keeps these dialogs away while stored state is being loaded. The
            // return leaves the sequence boxes untouched until the user answers the dialog.
            if(!mButtonChanged && atLeastOneWithFunctionItemValidatedForActualButton() && isChecked){

                String previouslyCheckedLabel = ConfigRemoteControlFrag.this.getResources().getString(R.string.previously_checked_title_label);
                String previouslyCheckedExplanation = ConfigRemoteControlFrag.this.getResources().getString(R.string.with_function_config_willbe_lost_expl_label);

                showLoosingWithFunctionOnByPassCheckOnDialog(previouslyCheckedLabel, previouslyCheckedExplanation);

                return;
            }
            else if(!mButtonChanged && atLeastOneStepControlItemValidatedForActualButton() && isChecked){

                String previouslyCheckedLabel = ConfigRemoteControlFrag.this.getResources().getString(R.string.previously_checked_title_label);
                String previouslyCheckedExplanation = ConfigRemoteControlFrag.this.getResources().getString(R.string.step_control_config_willbe_lost_expl_label);

                showLoosingStepControlOnByPassCheckOnDialog(previouslyCheckedLabel, previouslyCheckedExplanation);

                return;
            }
            else {
                // Unchecking a box that is already unchecked calls no listener, so only a sequence
                // box that was checked reacts here.
                mWithFunctionCb.setChecked(false);
                mStepControlCb.setChecked(false);
            }

        }
    };


    /**
     * Checking with-function while step control has validated items, or unchecking it while it has
     * validated items of its own, asks before anything is lost. Any other change clears the
     * button's item list, unless stored state is being loaded, and then applies the new state.
     */
    private CompoundButton.OnCheckedChangeListener mWithFunctionCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            if(mSuspendCheckedChangeListener){
                Log.d("ConfigRemoteControlFrag", "WithFunctionCheckedChangeListener::onCheckedChanged()--> WITH_FUNCTION - SALTO");

                mSuspendCheckedChangeListener = false;
                return;
            }

            Log.d("ConfigRemoteControlFrag", "WithFunctionCheckedChangeListener::onCheckedChanged()--> WITH_FUNCTION isChecked: "+isChecked);
            Log.d("ConfigRemoteControlFrag", "WithFunctionCheckedChangeListener::onCheckedChanged()--> WITH_FUNCTION button changed: "+mButtonChanged);


            if(!mButtonChanged && atLeastOneStepControlItemValidatedForActualButton() && isChecked){

                String previouslyCheckedLabel = ConfigRemoteControlFrag.this.getResources().getString(R.string.previously_checked_title_label);
                String previouslyCheckedExplanation = ConfigRemoteControlFrag.this.getResources().getString(R.string.step_control_config_willbe_lost_expl_label);

                // true tells the dialog that with-function is being checked, so Cancel unchecks it
                // again.
                showLoosingStepControlPreviousConfigDialog(previouslyCheckedLabel, previouslyCheckedExplanation, true);

                return;
            }
            else if(!mButtonChanged && atLeastOneWithFunctionItemValidatedForActualButton() && !isChecked){

                String previouslyCheckedLabel = ConfigRemoteControlFrag.this.getResources().getString(R.string.previously_checked_title_label);
                String previouslyCheckedExplanation = ConfigRemoteControlFrag.this.getResources().getString(R.string.with_function_config_willbe_lost_expl_label);

                // false tells the with-function dialog that this box is being unchecked, so Cancel
                // checks it again.
                showLoosingWithFunctionPreviousConfigDialog(previouslyCheckedLabel, previouslyCheckedExplanation, false);

                return;
            }
            else {
                if(!mButtonChanged){
                    // Switching sequence mode starts from an empty item list; this is skipped
                    // during a load so that stored items survive.
                    mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition()).clear();
                    Log.d("ConfigRemoteControlFrag", "WithFunctionCheckedChangeListener::onCheckedChanged()--> WITH_FUNCTION CLEAR su pulsante: "+mButtonsSpinner.getSelectedItemPosition());
                }

                //NO CONTROLLI
                ConfigRemoteControlFrag.this.onWithFunctionCheckedChange(isChecked);
            }

        }
    };


    /**
     * Mirror of the with-function listener. Checking step control while with-function has
     * validated items, or unchecking it while it has validated items of its own, opens a
     * confirmation. Other changes clear the items unless loading, then apply the state.
     */
    private CompoundButton.OnCheckedChangeListener mStepControlCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            if(mSuspendCheckedChangeListener){
                Log.d("ConfigRemoteControlFrag", "StepControlCheckedChangeListener::onCheckedChanged()--> STEP CONTROL SALTO");

                mSuspendCheckedChangeListener = false;
                return;
            }

            Log.d("ConfigRemoteControlFrag", "StepControlCheckedChangeListener::onCheckedChanged()--> STEP CONTROL isChecked: "+isChecked);
            Log.d("ConfigRemoteControlFrag", "StepControlCheckedChangeListener::onCheckedChanged()--> STEP CONTROL button changed: "+mButtonChanged);


            if(!mButtonChanged && atLeastOneWithFunctionItemValidatedForActualButton() && isChecked){

                String previouslyCheckedLabel = ConfigRemoteControlFrag.this.getResources().getString(R.string.previously_checked_title_label);
                String previouslyCheckedExplanation = ConfigRemoteControlFrag.this.getResources().getString(R.string.with_function_config_willbe_lost_expl_label);

                // true: step control is being checked, so Cancel unchecks it.
                showLoosingWithFunctionPreviousConfigDialog(previouslyCheckedLabel, previouslyCheckedExplanation, true);

                return;
            }
            else if(!mButtonChanged && atLeastOneStepControlItemValidatedForActualButton() && !isChecked){

                String previouslyCheckedLabel = ConfigRemoteControlFrag.this.getResources().getString(R.string.previously_checked_title_label);
                String previouslyCheckedExplanation = ConfigRemoteControlFrag.this.getResources().getString(R.string.step_control_config_willbe_lost_expl_label);

                // false: step control is being unchecked, so Cancel checks it again.
                showLoosingStepControlPreviousConfigDialog(previouslyCheckedLabel, previouslyCheckedExplanation, false);

                return;
            }
            else {
                if(!mButtonChanged){
                    mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition()).clear();
                    Log.d("ConfigRemoteControlFrag", "StepControlCheckedChangeListener::onCheckedChanged()--> STEP CONTROL CLEAR su pulsante: "+mButtonsSpinner.getSelectedItemPosition());
                }


                //NO CONTROLLI ULTERIORI
                ConfigRemoteControlFrag.this.onStepControlCheckedChange(isChecked);
            }

        }
    };


    /**
     * Each value field's tag mirrors its focus, and addFunctionItemLayout reads that tag to insert
     * a new row after the focused one. The field's parent is the box whose background changes, and
     * that box's parent is the row tagged with its FunctionItem.
     */
    private View.OnFocusChangeListener mValueEtFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Log.d("ConfigRemoteControlFrag", "ValueEtFocusChangeListener::onFocusChange()--> hasFocus: "+hasFocus);

            view.setTag(hasFocus);
            LinearLayout itemLayout = (LinearLayout)view.getParent();
            FunctionItem item = (FunctionItem)((LinearLayout)itemLayout.getParent()).getTag();

            // The background pairs of each type are swapped between a focused and a normal
            // drawable.
            if(item.getType() == CODE_WAIT){
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_wait_focused);
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_wait);
                }
            }
            else if(item.getType() == CODE_UP){
                // Output fields open their list of outputs as soon as they gain focus.
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_set_focused);
                    ((AutoCompleteTextView)view).showDropDown();
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_set);
                }
            }
            else if(item.getType() == CODE_UP_LATCH){
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_setlatch_focused);
                    ((AutoCompleteTextView)view).showDropDown();
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_setlatch);
                }
            }
            else if(item.getType() == CODE_DOWN){
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_reset_focused);
                    ((AutoCompleteTextView)view).showDropDown();
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_reset);
                }
            }

            // Sequence types and step-control types are tested in two separate chains; a given
            // type matches at most one branch across both.
            if(item.getType() == CODE_RAMP_UP){
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_ramp_up_focused);
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_ramp_up);
                }
            }
            else if(item.getType() == CODE_RAMP_DOWN){
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_ramp_down_focused);
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_ramp_down);
                }
            }
            else if(item.getType() == CODE_PWM_MAX){
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_pwm_max_focused);
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_pwm_max);
                }
            }
            else if(item.getType() == CODE_PWM_MIN){
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_pwm_min_focused);
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_pwm_min);
                }
            }
            else if(item.getType() == CODE_PWM_FREQUENCY){
                if(hasFocus){
                    itemLayout.setBackgroundResource(R.drawable.background_pwm_freq_focused);
                }
                else{
                    itemLayout.setBackgroundResource(R.drawable.background_pwm_freq);
                }
            }

        }
    };

    /**
     * Packs the inputs into the argument Bundle under the keys onCreate reads back; the two data
     * objects travel as Serializable values.
     */
    public static ConfigRemoteControlFrag newInstance(Configuration configuration, RemoteControlData remoteControlData, Boolean currentConfig) {

        ConfigRemoteControlFrag configRemoteControlFrag = new ConfigRemoteControlFrag();

        Bundle args = new Bundle();
        args.putSerializable("configuration", configuration);
        args.putSerializable("remoteControlData", remoteControlData);
        args.putBoolean("mIsCurrentConfig", currentConfig);
        configRemoteControlFrag.setArguments(args);

        return configRemoteControlFrag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keyboard service, used to show and hide the soft input for the value fields.
        mContext = getContext();
        mInputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Values already present on this instance are kept; only missing ones are read from the
        // arguments.
        if(mConfiguration == null){
            mConfiguration = (Configuration) getArguments().getSerializable("configuration");
        }

        if(mModifiedRemoteControlData == null) {
            mModifiedRemoteControlData = (RemoteControlData) getArguments().getSerializable("remoteControlData");
        }

        if(mIsCurrentConfiguration == null){
            mIsCurrentConfiguration =  getArguments().getBoolean("mIsCurrentConfig");
        }

        mHandlerAnimation = new Handler();
        // Throws ClassCastException if the host context does not implement InterfaceButton.
        mClassInterface = ((InterfaceButton)mContext);
        mButtonsList = new ArrayList<>();

        // Label text followed by 1 to getButtonNumber, so four buttons get suffixes 1 to 4 at
        // positions 0 to 3.
        for(int i=1;i<=mModifiedRemoteControlData.getButtonNumber();i++){
            mButtonsList.add(getString(R.string.Button)+" "+i);
        }


        // Debug dump of every per-button list and item; nothing else reads it.
        Log.d("ConfigRemoteControlFrag", "onCreate()--> ********** OGGETTO RemoteControlData *********");
        Log.d("ConfigRemoteControlFrag", "onCreate()--> listSingleDoubleClick: "+mModifiedRemoteControlData.getListSingleDoubleClick().toString());
        Log.d("ConfigRemoteControlFrag", "onCreate()--> listLatchUnlatch: "+mModifiedRemoteControlData.getListLatchUnlatch().toString());
        Log.d("ConfigRemoteControlFrag", "onCreate()--> listByPass: "+mModifiedRemoteControlData.getListByPass().toString());
        Log.d("ConfigRemoteControlFrag", "onCreate()--> *************************************************************************");
        Log.d("ConfigRemoteControlFrag", "onCreate()--> listWithFunction: "+mModifiedRemoteControlData.getListWithFunction().toString());
        Log.d("ConfigRemoteControlFrag", "onCreate()--> listStepControl: "+mModifiedRemoteControlData.getListStepControl().toString());
        Log.d("ConfigRemoteControlFrag", "onCreate()--> *************************************************************************");


        for(int i=0;i<mModifiedRemoteControlData.getButtonNumber();i++){
            Log.d("ConfigRemoteControlFrag", "onCreate()--> ****** ****** ******");
            Log.d("ConfigRemoteControlFrag", "onCreate()--> function items per indice pulsante: "+i);

            for(FunctionItem p:  mModifiedRemoteControlData.getFunctionItemsList().get(i)){
                Log.d("ConfigRemoteControlFrag", "onCreate()--> button number: "+i+" function item: "+p.getType()+" "+p.getValue());
            }

        }

    }



    @Override
    public void onResume() {
        super.onResume();

        // Reports itself to the host on every resume.
        mClassInterface.onResumedFragment(this);

        Log.d("ConfigRemoteControlFrag", "onResume()");


        // The Next button does nothing until this delayed step runs, 500 ms after resuming.
        mHandlerAnimation.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNavigateButtonsActive = true;
            }
        }, 500);



    }



    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view.
        view =  View.inflate(mContext, R.layout.config_remote_control_frag, null);

        Log.d("ConfigRemoteControlFrag", "onCreateView()--> configuration name: "+mModifiedRemoteControlData.getName()+" current: "+mIsCurrentConfiguration);

        // A new player is created each time the view is built, because the old one is released
        // when the view goes away.
        mMediaPlayer = MediaPlayer.create(mContext, R.raw.fingersnap);

        mRootLayout = (LinearLayout)view.findViewById(R.id.rootLayout);
        mNextBtn = (Button)view.findViewById(R.id.nextBtn);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps that come before the delayed enable in onResume are ignored.
                if (!mNavigateButtonsActive)
                    return;

                // Leaving is refused while any item of the current button is unvalidated; the
                // check itself repaints the invalid rows, and the dialog explains.
                if (areFunctionForCurrentButtonValidated(mButtonsSpinner.getSelectedItemPosition())) {
                    // Armed before leaving so that a listener call during the switch is skipped;
                    // the delayed reset in the next onCreateView clears it if nothing consumes it.
                    mSuspendCheckedChangeListener = true;

                    releaseMediaPlayer();

                    // Hands the working data object and the current-config flag to the host, which
                    // opens the next fragment.
                    mClassInterface.showDoubleClickTimeFragment(mModifiedRemoteControlData, mIsCurrentConfiguration);
                }
                else {
                    showNotValidatedFunctionDialog();
                }
            }
        });
        mButtonsSpinner = (Spinner)view.findViewById(R.id.buttonsSpinner);
        mDoubleClickCb = (CheckBox)view.findViewById(R.id.doubleClickCb);
        mLatchUnlatchCb = (CheckBox)view.findViewById(R.id.latchUnlatchCb);
        mByPassCb = (CheckBox)view.findViewById(R.id.byPassCb);
        mWithFunctionCb = (CheckBox)view.findViewById(R.id.withFunctionCb);
        mStepControlCb = (CheckBox)view.findViewById(R.id.stepControlCb);

        // Without sequence support, neither mode can be chosen for any button.
        if(!mConfiguration.isSequenceEnabled()) {
            mWithFunctionCb.setEnabled(false);
            mStepControlCb.setEnabled(false);
        }

        mScrollView = (ScrollView)view.findViewById(R.id.functionsScrollView);
        mFunctionsContainerLayout = (LinearLayout)view.findViewById(R.id.functionsContainerLayout);

        mConfigNameTv = (TextView)view.findViewById(R.id.configNameTv);
        mFunctionDisabledTv = (TextView)view.findViewById(R.id.functionDisabledTv);

        // Adapter over mButtonsList, so spinner position i is button index i.
        ArrayAdapter<String> spinAdp = new ArrayAdapter<>(mContext, R.layout.config_simple_spinner_item, mButtonsList);
        spinAdp.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
        mButtonsSpinner.setAdapter(spinAdp);


        // The label depends on whether this is the current configuration and whether the data has
        // a name.
        if(mIsCurrentConfiguration){
            if(mModifiedRemoteControlData.getName() != null)
                mConfigNameTv.setText(getString(R.string.current_config_with_name_label)+" "+mModifiedRemoteControlData.getName());
            else
                mConfigNameTv.setText(getString(R.string.current_config_unnamed_label));
        }
        else {
            if(mModifiedRemoteControlData.getName() != null)
                mConfigNameTv.setText(getString(R.string.config_name_label)+" "+mModifiedRemoteControlData.getName());
            else
                mConfigNameTv.setText(getString(R.string.UnnamedConfiguration));
        }


        // The listener is attached before setSelection, so the first button's state loads through
        // the same path as later choices.
        mButtonsSpinner.setOnItemSelectedListener(mOnButtonSelectedListener);
        Log.d("ConfigRemoteControlFrag", "onCreateView()--> visualizzo il primo pulsante");
        mButtonsSpinner.setSelection(0);



        // Only warns: returning false lets the spinner open anyway, and picking another button
        // still loads its state.
        mButtonsSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Log.d("ConfigRemoteControlFrag", "OnTouchListener::onTouch()--> spinner ontouch");



                    // The check repaints unvalidated rows while it runs.
                    if(!areFunctionForCurrentButtonValidated(mButtonsSpinner.getSelectedItemPosition())){
                        showNotValidatedFunctionDialog();
                    }
                }

                return false;
            }
        });



        // Boxes for features the configuration does not offer stay visible but disabled.
        if(!mConfiguration.isChooseClickType()){
            mDoubleClickCb.setEnabled(false);
        }

        if(!mConfiguration.isChooseLatchUnlatch()){
            mLatchUnlatchCb.setEnabled(false);
        }



        mDoubleClickCb.setOnCheckedChangeListener(mDoubleClickCheckedChangeListener);
        mLatchUnlatchCb.setOnCheckedChangeListener(mLatchUnlatchCheckedChangeListener);
        mByPassCb.setOnCheckedChangeListener(mByPassCheckedChangeListener);
        mWithFunctionCb.setOnCheckedChangeListener(mWithFunctionCheckedChangeListener);
        mStepControlCb.setOnCheckedChangeListener(mStepControlCheckedChangeListener);


        // Clears a skip flag still set one second after the view is built, such as one left by the
        // Next button, so that it cannot swallow a later user tap.
        mHandlerAnimation.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("ConfigRemoteControlFrag", "onCreateView()--> riporto a false mSuspendCheckedChangeListener");

                mSuspendCheckedChangeListener = false;
            }
        }, 1000);




        return view;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("ConfigRemoteControlFrag", "onDestroyView()");

        // The player is null after this, and mNavigateButtonsActive stays false until the next
        // onResume.
        releaseMediaPlayer();

        mNavigateButtonsActive = false;
    }




    /**
     * Pushes the stored state of one button into the screen. The setChecked calls fire their
     * listeners wherever a box's state changes, and mButtonChanged makes those listeners apply the
     * state without dialogs or clearing items. The rows are drawn last, after any header redraw
     * done by those listeners.
     */
    private void loadButtonDataOnSpinnerSelection(int buttonIndex){
        //ripristino stato originario delle checkbox e del layout functions

        Log.d("ConfigRemoteControlFrag", "loadButtonDataOnSpinnerSelection()--> buttonIndex: "+buttonIndex);


        mButtonChanged = true;

        // The bypass box's enabled state follows the configuration on every load.
        changeByPassEnabled(mConfiguration.isByPassEnabled());


        // The container is shown only when sequences are enabled and the button uses with-function
        // or step control.
        showFunctionsScrollView(mConfiguration.isSequenceEnabled()&&(mModifiedRemoteControlData.getListWithFunction().get(buttonIndex)||mModifiedRemoteControlData.getListStepControl().get(buttonIndex)));    //mostro il layout per le with function e step control



        //elementi dei cb dai list del remotecontroldata
        mDoubleClickCb.setChecked(mModifiedRemoteControlData.getListSingleDoubleClick().get(buttonIndex));
        mLatchUnlatchCb.setChecked(mModifiedRemoteControlData.getListLatchUnlatch().get(buttonIndex));
        mByPassCb.setChecked(mModifiedRemoteControlData.getListByPass().get(buttonIndex));
        mWithFunctionCb.setChecked(mModifiedRemoteControlData.getListWithFunction().get(buttonIndex));
        mStepControlCb.setChecked(mModifiedRemoteControlData.getListStepControl().get(buttonIndex));

        // The listener calls triggered by the setChecked lines above run synchronously, so all of
        // them see true; the flag drops back 250 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mButtonChanged = false;
            }
        }, 250);

        // Draws the button's rows into the container prepared above.
        createFunctionsListForButton(buttonIndex);

    }



    /**
     * true shows the container and draws the header for whichever mode box is checked, which
     * removes every existing row. false removes all rows and shows the disabled notice. Callers
     * redraw the rows afterwards where needed.
     */
    private void showFunctionsScrollView(boolean visibility){
        Log.d("ConfigRemoteControlFrag", "showFunctionsScrollView()-->  show: "+visibility);


        if(visibility){
            mFunctionsContainerLayout.setVisibility(View.VISIBLE);
            mFunctionDisabledTv.setVisibility(View.GONE);

            if(mWithFunctionCb.isChecked()){
                setWithFunctionTemplatesForButton(mButtonsSpinner.getSelectedItemPosition());
            }
            else if(mStepControlCb.isChecked()) {
                setStepControlHeaderForButton(mButtonsSpinner.getSelectedItemPosition());
            }

        }
        else{
            // Rows removed here are redrawn from the item list the next time the container is
            // shown.
            mFunctionsContainerLayout.removeAllViews();
            mFunctionsContainerLayout.setVisibility(View.GONE);
            mFunctionDisabledTv.setVisibility(View.VISIBLE);
        }

    }


    private void changeByPassEnabled(boolean enabled){

        mByPassCb.setEnabled(enabled);
    }


    /**
     * Builds the four header children of with-function mode: a title, two rows with two tappable
     * templates each, and the list title. This fixed count of four is why addFunctionItemLayout
     * treats index 4 as the first item row in this mode.
     */
    private void setWithFunctionTemplatesForButton(final int buttonIndex){
        Log.d("ConfigRemoteControlFrag", "setWithFunctionTemplatesForButton()--> buttonIndex: "+buttonIndex);


        // Starts from an empty container, so any rows already drawn are dropped and must be
        // redrawn.
        mFunctionsContainerLayout.removeAllViews();

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 10, 0, 20);

        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.setMargins(0, 0, 0, 10);

        // Each template takes half the row width through equal 0.5 weights.
        LinearLayout.LayoutParams portionOneParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        portionOneParams.setMargins(0, 0, 5, 0);

        LinearLayout.LayoutParams portionTwoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
        portionTwoParams.setMargins(5, 0, 0, 0);


        TextView availableItemsTv = new TextView(mContext);
        availableItemsTv.setLayoutParams(titleParams);
        availableItemsTv.setText(getString(R.string.available_with_functions_items_label));
        availableItemsTv.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
        availableItemsTv.setTextSize(14);
        availableItemsTv.setTypeface(availableItemsTv.getTypeface(), Typeface.BOLD);
        availableItemsTv.setGravity(Gravity.CENTER_HORIZONTAL);


        LinearLayout firstItemLayout = new LinearLayout(mContext);
        firstItemLayout.setLayoutParams(itemLayoutParams);
        firstItemLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Each template tap hides the keyboard and adds a new item of its type with the default
        // value. The item goes into the list of the button index captured when the header was
        // built.
        LinearLayout firstItemPortionOne = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_wait_template, null);
        firstItemPortionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mInputMethodManager.hideSoftInputFromWindow(ConfigRemoteControlFrag.this.view.getWindowToken(), 0);
                addFunctionItemLayout(new FunctionItem(CODE_WAIT, DEFAULT_VALUE_WAIT, false), true, buttonIndex);
            }
        });
        firstItemPortionOne.setLayoutParams(portionOneParams);

        LinearLayout firstItemPortionTwo = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_set_template, null);
        firstItemPortionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mInputMethodManager.hideSoftInputFromWindow(ConfigRemoteControlFrag.this.view.getWindowToken(), 0);
                addFunctionItemLayout(new FunctionItem(CODE_UP, DEFAULT_VALUE_UP, false), true, buttonIndex);
            }
        });
        firstItemPortionTwo.setLayoutParams(portionTwoParams);

        firstItemLayout.addView(firstItemPortionOne);
        firstItemLayout.addView(firstItemPortionTwo);



        LinearLayout secondItemLayout = new LinearLayout(mContext);
        secondItemLayout.setLayoutParams(itemLayoutParams);
        secondItemLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout secondItemPortionOne = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_setlatch_template, null);
        secondItemPortionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mInputMethodManager.hideSoftInputFromWindow(ConfigRemoteControlFrag.this.view.getWindowToken(), 0);
                addFunctionItemLayout(new FunctionItem(CODE_UP_LATCH, DEFAULT_VALUE_UP_LATCH, false), true, buttonIndex);
            }
        });
        secondItemPortionOne.setLayoutParams(portionOneParams);

        LinearLayout secondItemPortionTwo = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_reset_template, null);
        secondItemPortionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mInputMethodManager.hideSoftInputFromWindow(ConfigRemoteControlFrag.this.view.getWindowToken(), 0);
                addFunctionItemLayout(new FunctionItem(CODE_DOWN, DEFAULT_VALUE_DOWN, false), true, buttonIndex);
            }
        });
        secondItemPortionTwo.setLayoutParams(portionTwoParams);

        secondItemLayout.addView(secondItemPortionOne);
        secondItemLayout.addView(secondItemPortionTwo);



        TextView currentFunctionsListTv = new TextView(mContext);
        currentFunctionsListTv.setText(getString(R.string.current_functions_list_label));
        currentFunctionsListTv.setLayoutParams(titleParams);
        currentFunctionsListTv.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
        currentFunctionsListTv.setTextSize(14);
        currentFunctionsListTv.setTypeface(currentFunctionsListTv.getTypeface(), Typeface.BOLD);
        currentFunctionsListTv.setGravity(Gravity.CENTER_HORIZONTAL);


        mFunctionsContainerLayout.addView(availableItemsTv);
        mFunctionsContainerLayout.addView(firstItemLayout);
        mFunctionsContainerLayout.addView(secondItemLayout);
        mFunctionsContainerLayout.addView(currentFunctionsListTv);

    }


    /**
     * Draws rows for the stored items without adding them to the list again. With-function draws
     * every stored item. Step control draws the stored set only when it holds exactly five items;
     * otherwise it starts over with the five defaults, which are added to the list.
     */
    private void createFunctionsListForButton(int buttonIndex){
        Log.d("ConfigRemoteControlFrag", "createFunctionsListForButton()--> buttonIndex: "+buttonIndex+" functionItemsList size: "+mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).size());


        for(FunctionItem p:  mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex)){
            Log.d("ConfigRemoteControlFrag", "createFunctionsListForButton()--> ****** ****** ******");
            Log.d("ConfigRemoteControlFrag", "createFunctionsListForButton()--> button number: "+buttonIndex+" function item: "+p.getType()+" "+p.getValue());
        }


        if(mModifiedRemoteControlData.getListWithFunction().get(buttonIndex)){

            Log.d("ConfigRemoteControlFrag", "createFunctionsListForButton()--> disegno item selezionati WITH FUNCTION");

            for(FunctionItem p:  mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex)){

                Log.d("ConfigRemoteControlFrag", "createFunctionsListForButton()--> button number: "+buttonIndex+" function item: "+p.getType()+" "+p.getValue());

                addFunctionItemLayout(p, false, buttonIndex);

            }

        }
        else {

            if(mModifiedRemoteControlData.getListStepControl().get(buttonIndex)){

                // Five stored items count as a complete step-control set and are drawn in stored
                // order.
                if(mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).size() == 5){

                    Log.d("ConfigRemoteControlFrag", "createFunctionsListForButton()--> disegno item selezionati STEP CONTROL");

                    //disegno gli item già inseriti per lo step control
                    addFunctionItemLayout(mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).get(0), false, buttonIndex);
                    addFunctionItemLayout(mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).get(1), false, buttonIndex);
                    addFunctionItemLayout(mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).get(2), false, buttonIndex);
                    addFunctionItemLayout(mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).get(3), false, buttonIndex);
                    addFunctionItemLayout(mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).get(4), false, buttonIndex);
                }
                else{

                    Log.d("ConfigRemoteControlFrag", "createFunctionsListForButton()--> disegno item con valori di default STEP CONTROL");

                    mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).clear();     //in qs modo se ho spento e riacceso lo step control, riparto da capo

                    //disegno gli item con valori di default

                    addFunctionItemLayout(new FunctionItem(CODE_RAMP_UP, DEFAULT_VALUE_RAMP_UP, false), true, buttonIndex);       // ramp up: 1s
                    addFunctionItemLayout(new FunctionItem(CODE_RAMP_DOWN, DEFAULT_VALUE_RAMP_DOWN, false), true, buttonIndex);       // ramp down: 1s
                    addFunctionItemLayout(new FunctionItem(CODE_PWM_MIN, DEFAULT_VALUE_PWM_MIN, false), true, buttonIndex);        // pwm min: 30%
                    addFunctionItemLayout(new FunctionItem(CODE_PWM_MAX, DEFAULT_VALUE_PWM_MAX, false), true, buttonIndex);       // pwm max: 50%
                    addFunctionItemLayout(new FunctionItem(CODE_PWM_FREQUENCY, DEFAULT_VALUE_PWM_FREQ, false), true, buttonIndex);      // pwm freq: 100Hz
                }

            }

        }
    }



    /**
     * Step-control mode has a single header child, so its item rows start at index 1.
     */
    private void setStepControlHeaderForButton(int buttonIndex){
        Log.d("ConfigRemoteControlFrag", "setStepControlHeaderForButton()--> buttonIndex: "+buttonIndex);

        mFunctionsContainerLayout.removeAllViews();

        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTitle.setMargins(0, 10, 0, 20);

        TextView textView = new TextView(mContext);
        textView.setText(getString(R.string.step_control_configuration_label));
        textView.setLayoutParams(paramsTitle);
        textView.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
        textView.setTextSize(14);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);


        mFunctionsContainerLayout.addView(textView);
    }


    /**
     * Delete action for a validated sequence row, bound to one item and button index.
     */
    private class RemoveItemOnClickListener implements View.OnClickListener {


        private FunctionItem mFunctionItem;
        private int mButtonIndex;

        public RemoveItemOnClickListener(FunctionItem functionItem, int buttonIndex) {

            mFunctionItem = functionItem;
            mButtonIndex = buttonIndex;
        }

        @Override
        public void onClick(View view) {

            mMediaPlayer.start();

            removeItem(mFunctionItem, mButtonIndex);

            // Focus moves to the root layout, so no value field stays marked as focused.
            mRootLayout.requestFocus();
        }


    }



    /**
     * Inflates, wires and inserts the row for one item. addInList true means the item is new and
     * is also inserted into the button's list; false only draws an existing item. A new row goes
     * right after the row whose field has focus, or at the end.
     */
    private void addFunctionItemLayout(final FunctionItem item, final boolean addInList, final int buttonIndex){
        Log.d("ConfigRemoteControlFrag", "addFunctionItemLayout()--> buttonIndex: "+buttonIndex+" addInList: "+addInList);
        Log.d("ConfigRemoteControlFrag", "addFunctionItemLayout()--> # funzioni per pulsante attuale: "+mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).size());

        // && binds tighter than ||. Drawing an existing item is allowed up to MAX_ITEM_FUNCTION
        // items, but a new one only below that count, so a list already at the maximum can still
        // be redrawn while further additions get the error toast.
        if (!addInList && mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).size() <= MAX_ITEM_FUNCTION || addInList && mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).size() < MAX_ITEM_FUNCTION) {


            LinearLayout itemLayout = null;

            // tipi: 1 set, 2 set latch, 3 reset, 4 ramp up, 5 ramp down, 6 wait, 7 pwm max, 8 pwm min, 9 pwm frequency
            switch (item.getType()) {

                case CODE_WAIT:
                    // The row's first child is the box that carries the background and holds the
                    // value field.
                    itemLayout =  (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_wait, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_wait);
                    break;
                case CODE_UP:
                    itemLayout =  (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_set, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_set);
                    break;
                case CODE_UP_LATCH:
                    itemLayout =  (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_setlatch, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_setlatch);
                    break;
                case CODE_DOWN:
                    itemLayout =  (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_reset, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_reset);
                    break;

                case CODE_RAMP_UP:
                    itemLayout =  (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_ramp_up, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_ramp_up);
                    break;
                case CODE_RAMP_DOWN:
                    itemLayout =  (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_ramp_down, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_ramp_down);
                    break;
                case CODE_PWM_MAX:
                    itemLayout =  (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_pwm_max, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_pwm_max);
                    break;
                case CODE_PWM_MIN:
                    itemLayout =  (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_pwm_min, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_pwm_min);
                    break;
                case CODE_PWM_FREQUENCY:
                    itemLayout =  (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_pwm_frequency, null);
                    itemLayout.getChildAt(0).setBackgroundResource(R.drawable.background_pwm_freq);
                    break;

            }


            // Tag false means not focused; the focus listener keeps it current.
            final EditText valueEt = (EditText)itemLayout.findViewById(R.id.editValue);
            valueEt.setTag(false);

            // Index of the first item row in the container: 4 after the with-function header, 1
            // after the step-control title.
            int startIndex;
            if(item.getType() == CODE_UP || item.getType() == CODE_UP_LATCH || item.getType() == CODE_DOWN){

                // Output types show the stored value as an output number after the fixed prefix.
                // The dropdown offers 'Set Output 1' up to the button count, the same range
                // validateAndSet accepts.
                valueEt.setText("Set Output " + ((int) item.getValue()));

                List<String> completeOutputs = new ArrayList<>();
                for(int i = 0; i < mModifiedRemoteControlData.getButtonNumber(); i++){
                    completeOutputs.add("Set Output " + (i +1));
                }

                String[] outputArr = completeOutputs.toArray(new String[completeOutputs.size()]);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_dropdown_item_1line,outputArr);

                AutoCompleteTextView textView = (AutoCompleteTextView) valueEt;
                textView.setAdapter(adapter);
                textView.setThreshold(0);

                // No soft keyboard for output fields; the choice is made from the dropdown.
                valueEt.setShowSoftInputOnFocus(false);
                valueEt.setOnClickListener(mAutocompleteOnClickListener);

                startIndex = 4;
            }
            else if(item.getType() == CODE_WAIT) {
                valueEt.setText(((int)item.getValue()) + "ms");
                // The caret goes before the unit suffix so typing edits the digits; for example,
                // '500ms' has length 5, which puts it at 3.
                Selection.setSelection(valueEt.getText(), valueEt.getText().length()-2);
                startIndex = 4;
            }
            else if(item.getType() == CODE_RAMP_UP) {
                // Ramp values are shown as held in the item, followed by 's'.
                valueEt.setText(item.getValue()+"s");
                Selection.setSelection(valueEt.getText(), valueEt.getText().length()-1);
                startIndex = 1;
            }
            else if(item.getType() == CODE_RAMP_DOWN) {
                valueEt.setText(item.getValue()+"s");
                Selection.setSelection(valueEt.getText(), valueEt.getText().length()-1);
                startIndex = 1;
            }
            else if(item.getType() == CODE_PWM_MAX) {
                valueEt.setText(((int)item.getValue())+"%");
                Selection.setSelection(valueEt.getText(), valueEt.getText().length()-1);
                startIndex = 1;
            }
            else if(item.getType() == CODE_PWM_MIN) {
                valueEt.setText(((int)item.getValue())+"%");
                Selection.setSelection(valueEt.getText(), valueEt.getText().length()-1);
                startIndex = 1;
            }
            else if(item.getType() == CODE_PWM_FREQUENCY) {
                valueEt.setText(((int)item.getValue())+"Hz");
                Selection.setSelection(valueEt.getText(), valueEt.getText().length()-2);
                startIndex = 1;
            }
            else {
                startIndex = 4;
            }



            // Tapping anywhere on the row focuses its field; the keyboard is requested only for
            // numeric types.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    valueEt.requestFocus();


                    // Output types rely on their dropdown instead of the keyboard.
                    if(item.getType() != CODE_UP && item.getType() != CODE_UP_LATCH && item.getType() != CODE_DOWN){
                        mInputMethodManager.showSoftInput(valueEt, InputMethodManager.SHOW_IMPLICIT);
                    }

                }
            });


            final ImageButton removeIconIv = (ImageButton)itemLayout.findViewById(R.id.imgRemove);
            Log.d("ConfigRemoteControlFrag", "addFunctionItemLayout()--> item validated: "+item.isValidated());


            // copyButton is the same ImageButton as removeIconIv in every branch, held in a final
            // variable so the listeners and the text watcher can use it.
            final ImageButton copyButton;
            if(item.getType() == CODE_UP || item.getType() == CODE_UP_LATCH || item.getType() == CODE_DOWN || item.getType() == CODE_WAIT){

                // Sequence rows: unvalidated ones show the check icon that validates, validated
                // ones the delete icon. The tag records which: false for the check, true for
                // validated.
                if(!item.isValidated()) {

                    removeIconIv.setTag(false);
                    removeIconIv.setImageResource(R.drawable.check_icon);
                    copyButton = removeIconIv;
                    removeIconIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            valueEt.requestFocus();
                            mMediaPlayer.start();
                            validateAndSet(valueEt, removeIconIv, valueEt.getText(), item, buttonIndex);
                        }
                    });
                }
                else {

                    removeIconIv.setTag(true);
                    removeIconIv.setImageResource(R.drawable.delete_icon);
                    copyButton = removeIconIv;
                    removeIconIv.setOnClickListener(new RemoveItemOnClickListener(item, buttonIndex));


                }
            }
            else {
                copyButton = removeIconIv;
            }


            // Step-control rows cannot be removed: validated ones hide the icon, unvalidated ones
            // show the check icon.
            if(item.getType() == CODE_RAMP_UP || item.getType() == CODE_RAMP_DOWN || item.getType() == CODE_PWM_MIN || item.getType() == CODE_PWM_MAX || item.getType() == CODE_PWM_FREQUENCY){
                if(item.isValidated()){
                    removeIconIv.setVisibility(View.INVISIBLE);
                    removeIconIv.setTag(true);
                }
                else {
                    removeIconIv.setTag(false);
                    removeIconIv.setImageResource(R.drawable.check_icon);
                    removeIconIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMediaPlayer.start();
                            validateAndSet(valueEt, copyButton, valueEt.getText(), item, buttonIndex);
                        }
                    });
                }
            }




            // Edits go through ValueTextWatcher, which keeps the unit text and turns a validated
            // row back to unvalidated.
            valueEt.addTextChangedListener(new ValueTextWatcher(item, valueEt, copyButton, buttonIndex));
            valueEt.setOnFocusChangeListener(mValueEtFocusChangeListener);
            // Done on the keyboard validates like the check icon; returning false leaves the
            // default Done handling in place.
            valueEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {

                    if(action == EditorInfo.IME_ACTION_DONE){
                        mMediaPlayer.start();
                        validateAndSet(valueEt, copyButton, valueEt.getText(), item, buttonIndex);
                    }
                    return false;
                }
            });



            // The item is the row's tag, and the focus listener, removeItem and the validation
            // check all map rows to items through it.
            itemLayout.setTag(item);
            // The row starts flattened and grows to full size through the animations started
            // below.
            itemLayout.setScaleY(0.0f);
            itemLayout.setScaleY(0.0f);
            LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsButton.setMargins(0, 0, 0, 20);

            itemLayout.setLayoutParams(paramsButton);

            // il nuovo item va subito dopo quello che ha il focus, altrimenti in coda
            int itemIndex = 0;
            boolean validSpecFound = false;
            // Example in with-function mode: rows at 4, 5 and 6 with the field at 5 focused put
            // the new row at 6 and the item at list index 6 - 4 = 2.
            for(int i = startIndex; i < mFunctionsContainerLayout.getChildCount(); i++){
                View itemRow = mFunctionsContainerLayout.getChildAt(i);
                EditText itemValueEt = (EditText)itemRow.findViewById(R.id.editValue);

                // A missing tag counts as unfocused.
                if(itemValueEt.getTag() != null && (boolean)itemValueEt.getTag()) {
                    validSpecFound = true;
                    itemIndex = i + 1;
                    mFunctionsContainerLayout.addView(itemLayout, itemIndex);


                    Log.d("ConfigRemoteControlFrag", "addFunctionItemLayout()--> itemLayout sarà disegnato in posizione: "+itemIndex);

                    break;
                }
            }

            if(!validSpecFound) {
                mFunctionsContainerLayout.addView(itemLayout);
                Log.d("ConfigRemoteControlFrag", "addFunctionItemLayout()--> itemLayout disegnato in ultima posizione");
            }


            // New sequence items get focus 250 ms after insertion; if their icon tag reads
            // validated, the icon switches to the check.
            if(addInList && (item.getType() == CODE_WAIT || item.getType() == CODE_UP || item.getType() == CODE_UP_LATCH || item.getType() == CODE_DOWN)){
                valueEt.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        valueEt.requestFocus();
                        if((boolean)copyButton.getTag()){
                            changeIcon(valueEt, valueEt.getText(), item, copyButton, (boolean)copyButton.getTag(), buttonIndex, false);
                        }
                    }
                }, 250);
            }


            // Animates the row back to full scale from the zero scale set before insertion.
            itemLayout.animate().scaleY(1.0f).start();
            itemLayout.animate().scaleX(1.0f).start();


            // The list position is the row's position minus the header count, which keeps rows and
            // list entries in the same order.
            if(addInList){
                Log.d("ConfigRemoteControlFrag", "addFunctionItemLayout()--> aggiungo elemento a functionItemsList di RemoteControlData");

                if(validSpecFound){
                    mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).add(itemIndex-startIndex, item);
                }
                else {
                    mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).add(item);
                }
            }


        }
        else {

            // Reached when the capacity check above fails.
            notifyError(getString(R.string.MaxItemNumber));
        }

    }




    /**
     * Keeps the unit text in place while the user edits a value, and marks a validated item
     * unvalidated on any change.
     */
    private class ValueTextWatcher implements TextWatcher{


        private FunctionItem mFunctionItem;
        private EditText mValueEt;
        private ImageButton mRemoveIconIv;
        private int mButtonIndex;

        public ValueTextWatcher(FunctionItem functionItem, EditText valueEt, ImageButton removeIconIv, int buttonIndex) {

            mFunctionItem = functionItem;
            mValueEt = valueEt;
            mRemoveIconIv = removeIconIv;
            mButtonIndex = buttonIndex;
        }




        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


        }


        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }


        @Override
        public void afterTextChanged(Editable editable) {

            // Rewriting the text inside afterTextChanged calls this method again; that second pass
            // finds the text already in shape and changes nothing.
            String typedValue = editable.toString();

            Log.d("ConfigRemoteControlFrag", "ValueTextWatcher::afterTextChanged()--> typedStr: "+typedValue);


            if(mFunctionItem.getType() == CODE_UP || mFunctionItem.getType() == CODE_UP_LATCH || mFunctionItem.getType() == CODE_DOWN){
                // Text not starting with the full prefix is rebuilt: the prefix letters and spaces
                // are stripped and the prefix is put back. For example, 'Set Outpu3' strips down
                // to '3' and becomes 'Set Output 3'.
                if(!typedValue.startsWith("Set Output ") || !typedValue.startsWith("Set Output")){
                    typedValue = typedValue.replaceAll("S","").replaceAll("e","").replaceAll("t","").replaceAll(" ","").replaceAll("O","").replaceAll("u","").replaceAll("t","").replaceAll("p","").replaceAll("u","").replaceAll("t","");

                    mValueEt.setText("Set Output " + typedValue);
                    // The caret goes to the end, after the output number.
                    Selection.setSelection(mValueEt.getText(), mValueEt.getText().length());
                }
            }
            else if(mFunctionItem.getType() == CODE_WAIT) {
                // For example, deleting the 's' of '500ms' leaves '500m'; stripping m and s gives
                // '500', which is set back as '500ms' with the caret before the suffix.
                if(!typedValue.endsWith("ms")){
                    typedValue = typedValue.replaceAll("m","").replaceAll("s","");
                    mValueEt.setText(typedValue+"ms");
                    Selection.setSelection(mValueEt.getText(), mValueEt.getText().length()-2);
                }
            }
            else if(mFunctionItem.getType() == CODE_RAMP_UP) {
                if(!typedValue.endsWith("s")){
                    typedValue = typedValue.replaceAll("s","");
                    mValueEt.setText(typedValue+"s");
                    Selection.setSelection(mValueEt.getText(), mValueEt.getText().length()-1);
                }
            }
            else if(mFunctionItem.getType() == CODE_RAMP_DOWN) {
                if(!typedValue.endsWith("s")){
                    typedValue = typedValue.replaceAll("s","");
                    mValueEt.setText(typedValue+"s");
                    Selection.setSelection(mValueEt.getText(), mValueEt.getText().length()-1);
                }
            }
            else if(mFunctionItem.getType() == CODE_PWM_MAX) {
                if(!typedValue.endsWith("%")){
                    typedValue = typedValue.replaceAll("%","");
                    mValueEt.setText(typedValue+"%");
                    Selection.setSelection(mValueEt.getText(), mValueEt.getText().length()-1);
                }
            }
            else if(mFunctionItem.getType() == CODE_PWM_MIN) {
                if(!typedValue.endsWith("%")){
                    typedValue = typedValue.replaceAll("%","");
                    mValueEt.setText(typedValue+"%");
                    Selection.setSelection(mValueEt.getText(), mValueEt.getText().length()-1);
                }
            }
            else if(mFunctionItem.getType() == CODE_PWM_FREQUENCY) {
                // Both letters of 'Hz' are stripped wherever they appear before the suffix is
                // appended again.
                if(!typedValue.endsWith("Hz")){
                    typedValue = typedValue.replaceAll("H","").replaceAll("z", "");
                    mValueEt.setText(typedValue+"Hz");
                    Selection.setSelection(mValueEt.getText(), mValueEt.getText().length()-2);
                }
            }



            // Tag true means the row was validated. The icon goes back to the check and the item
            // is marked unvalidated, so Next and the spinner warn until it is validated again.
            if((boolean)mRemoveIconIv.getTag()){

                changeIcon(mValueEt, mValueEt.getText(), mFunctionItem, mRemoveIconIv, (boolean)mRemoveIconIv.getTag(), mButtonIndex, false);
                mFunctionItem.setValidated(false);
            }


        }
    }




    /**
     * Validates the typed value of one item. The text is stripped of its prefix or unit and
     * checked against the type's range. A bad or unparseable value is replaced by the type's
     * default and reported; a good one marks the item validated. Either way the resulting number
     * is stored in the item and the icon is updated.
     */
    private void validateAndSet(final EditText editValue, final ImageButton removeIconIv, Editable s, final FunctionItem item, final int buttonIndex){

        Log.d("ConfigRemoteControlFrag", "validateAndSet()--> typed value: "+s.toString());

        String typedStr = s.toString();
        String clean;

        // Sequence types drop 'ms' or the 'Set Output' prefix, with and without its trailing
        // space.
        if(item.getType() == CODE_WAIT || item.getType() == CODE_UP || item.getType() == CODE_UP_LATCH || item.getType() == CODE_DOWN){
            clean = typedStr.replaceAll("ms","");         //in tal caso devo togliere "ms" dai char digitati
            clean = clean.replaceAll("Set Output ","");
            clean = clean.replaceAll("Set Output","");
        }
        else {
            // Step-control types drop 's', '%' and 'Hz'; for example, '120Hz' gives '120' and
            // '1.5s' gives '1.5'.
            clean = typedStr.replaceAll("s","").replaceAll("%","").replaceAll("Hz","");         //in tal caso devo togliere "s" dai char digitati
        }

        boolean invalidValue = false;

        // Any parse failure, such as letters left in the text, counts as invalid. Accepted ranges:
        // wait 1 to 2500, outputs 1 to the button count, ramps 0.1 to 2.0, PWM max 30 to 100, PWM
        // min 0 to 70, frequency 50 to 250.
        try{
            switch(item.getType()){

                case CODE_WAIT:
                    if(Integer.parseInt(clean) <= 0 || Integer.parseInt(clean) > 2500){
                        invalidValue = true;
                    }
                    break;
                case CODE_UP:
                    // For example, 'Set Output 7' with four buttons gives 7 > 4 and is rejected.
                    if(Integer.parseInt(clean) <= 0 || Integer.parseInt(clean) > mModifiedRemoteControlData.getButtonNumber()){
                        invalidValue = true;
                    }
                    break;
                case CODE_UP_LATCH:
                    if(Integer.parseInt(clean) <= 0 || Integer.parseInt(clean) > mModifiedRemoteControlData.getButtonNumber()){
                        invalidValue = true;
                    }
                    break;
                case CODE_DOWN:
                    if(Integer.parseInt(clean) <= 0 || Integer.parseInt(clean) > mModifiedRemoteControlData.getButtonNumber()){
                        invalidValue = true;
                    }
                    break;
                case CODE_RAMP_UP:
                    if(Double.parseDouble(clean) < 0.1 || Double.parseDouble(clean) > 2.0){
                        invalidValue = true;
                    }
                    break;
                case CODE_RAMP_DOWN:
                    if(Double.parseDouble(clean) < 0.1 || Double.parseDouble(clean) > 2.0){
                        invalidValue = true;
                    }
                    break;
                case CODE_PWM_MAX:
                    if(Integer.parseInt(clean) < 30 || Integer.parseInt(clean) > 100){
                        invalidValue = true;
                    }
                    break;
                case CODE_PWM_MIN:
                    if(Integer.parseInt(clean) < 0 || Integer.parseInt(clean) > 70){
                        invalidValue = true;
                    }
                    break;
                case CODE_PWM_FREQUENCY:
                    if(Integer.parseInt(clean) < 50 || Integer.parseInt(clean) > 250){
                        invalidValue = true;
                    }
                    break;
            }

        }
        catch (Exception e){
                invalidValue = true;
        }



        int number;

        // The field is reset to the type's default and clean holds that default, so the number
        // stored below is the default too.
        if(invalidValue){

            // valore non valido: si ripristina il valore di default del tipo
            switch(item.getType()){

                case CODE_WAIT:
                    clean = String.valueOf(DEFAULT_VALUE_WAIT);
                    editValue.setText(clean+"ms");
                    Selection.setSelection(editValue.getText(), editValue.getText().length()-2);
                    break;
                case CODE_UP:
                    clean = String.valueOf(DEFAULT_VALUE_UP);
                    editValue.setText("Set Output " + clean);
                    Selection.setSelection(editValue.getText(), editValue.getText().length());
                    break;
                case CODE_UP_LATCH:
                    clean = String.valueOf(DEFAULT_VALUE_UP_LATCH);
                    editValue.setText("Set Output " + clean);
                    Selection.setSelection(editValue.getText(), editValue.getText().length());
                    break;
                case CODE_DOWN:
                    clean = String.valueOf(DEFAULT_VALUE_DOWN);
                    editValue.setText("Set Output " + clean);
                    Selection.setSelection(editValue.getText(), editValue.getText().length());
                    break;
                case CODE_RAMP_UP:
                    // Ramps reset to 1.0 written directly, which the rounding step below stores as
                    // 100.
                    clean = String.valueOf(1.0);
                    editValue.setText(clean + "s");
                    Selection.setSelection(editValue.getText(), editValue.getText().length()-1);
                    break;
                case CODE_RAMP_DOWN:
                    clean = String.valueOf(1.0);
                    editValue.setText(clean + "s");
                    Selection.setSelection(editValue.getText(), editValue.getText().length()-1);
                    break;
                case CODE_PWM_MAX:
                    clean = String.valueOf(DEFAULT_VALUE_PWM_MAX);
                    editValue.setText(clean + "%");
                    Selection.setSelection(editValue.getText(), editValue.getText().length()-1);
                    break;
                case CODE_PWM_MIN:
                    clean = String.valueOf(DEFAULT_VALUE_PWM_MIN);
                    editValue.setText(clean + "%");
                    Selection.setSelection(editValue.getText(), editValue.getText().length()-1);
                    break;
                case CODE_PWM_FREQUENCY:
                    clean = String.valueOf(DEFAULT_VALUE_PWM_FREQ);
                    editValue.setText(clean + "Hz");
                    Selection.setSelection(editValue.getText(), editValue.getText().length()-2);
                    break;

            }

            // The item stays unvalidated, and changeIcon below keeps the check icon.
            notifyError(getString(R.string.ErrorInvalidValue));
        }
        else {
            // Valid input closes the keyboard and marks the item validated.
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            item.setValidated(true);
            Log.d("ConfigRemoteControlFrag", "validateAndSet()--> impostato setValidated() a true su item");

            // Focusing and then clearing the field fires the focus listener with false, which
            // repaints the unfocused background and resets the field's focus tag.
            editValue.requestFocus();
            editValue.clearFocus();
        }

        Log.d("ConfigRemoteControlFrag", "validateAndSet()--> CLEANED typed value: "+clean);
        // Ramps are rounded to one decimal and stored as hundredths: '0.54s' gives 0.5, shown as
        // '0.5s' and stored as 50.
        if(item.getType() == CODE_RAMP_UP || item.getType() == CODE_RAMP_DOWN){

            double orig = Double.parseDouble(clean);
            double rounded = Math.round(orig * 10.0) / 10.0;

            String roundedStr = String.valueOf(rounded);

            Log.d("ConfigRemoteControlFrag", "validateAndSet()--> typedStr ramp: "+roundedStr);



            editValue.setText(roundedStr+"s");
            Selection.setSelection(editValue.getText(), editValue.getText().length()-1);

            number = (int)(Double.parseDouble(roundedStr) * 100);
        }
        else {

            // Other types are stored as the parsed integer; for example, '500ms' gives 500.
            number = Integer.parseInt(clean);

        }


        item.setValue(number);

        Log.d("ConfigRemoteControlFrag", "validateAndSet()--> valore digitato aggiunto a FunctionItem: "+number);


        for(FunctionItem p:  mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition())){
            Log.d("ConfigRemoteControlFrag", "validateAndSet()--> item type: "+p.getType()+" - value: "+p.getValue());
        }




        // setCheck equals invalidValue: an invalid value keeps the check icon, and a valid one
        // gets the delete icon, or a hidden icon for step-control rows.
        changeIcon(editValue, editValue.getText(), item, removeIconIv, invalidValue, buttonIndex, invalidValue);

        // Focus leaves the row only on success, so an invalid field stays the active one.
        if(!invalidValue){
            mRootLayout.requestFocus();
        }

    }




    /**
     * Shrinks the icon, swaps it after 200 ms, then grows it back. setCheck true shows the check
     * icon that validates; false shows the delete icon for sequence rows and hides the icon for
     * step-control rows. The tag ends as !setCheck, the validated marker read by ValueTextWatcher
     * and the insertion code.
     */
    private void changeIcon(final EditText editValue, final Editable s, final FunctionItem item, final ImageButton removeIconIv, final boolean setCheck, final int buttonIndex, final boolean keepFocus){
        Log.d("ConfigRemoteControlFrag", "changeIcon()--> buttonIndex: "+buttonIndex+" - set check: "+setCheck);


        removeIconIv.animate().scaleY(0.0f).start();
        removeIconIv.animate().scaleX(0.0f).start();

        mHandlerAnimation.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(setCheck) {
                    removeIconIv.setVisibility(View.VISIBLE);
                    removeIconIv.setImageResource(R.drawable.check_icon);
                    removeIconIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMediaPlayer.start();
                            validateAndSet(editValue, removeIconIv, s, item, buttonIndex);
                        }
                    });
                }
                else {
                    if(item.getType() == CODE_UP || item.getType() == CODE_UP_LATCH || item.getType() == CODE_DOWN || item.getType() == CODE_WAIT){
                        removeIconIv.setImageResource(R.drawable.delete_icon);
                        removeIconIv.setOnClickListener(new RemoveItemOnClickListener(item, buttonIndex));

                    }
                    else {
                        removeIconIv.setVisibility(View.INVISIBLE);
                    }
                }


                removeIconIv.animate().scaleY(1.0f).start();
                removeIconIv.animate().scaleX(1.0f).start();
                removeIconIv.setTag(!setCheck);
            }
        }, 200);



    }


    /**
     * Removes an item's row and its list entry. The scan keeps the last row whose tag equals the
     * item. The list entry found by indexOf is removed at once, while the row leaves only after
     * its 200 ms shrink.
     */
    private void removeItem(FunctionItem item, int buttonIndex){

        View itemLayout = null;
        final View finalItemLayout;

        for(int i = 0; i < mFunctionsContainerLayout.getChildCount(); i++){
            if(mFunctionsContainerLayout.getChildAt(i).getTag() != null) {
                if(mFunctionsContainerLayout.getChildAt(i).getTag().equals(item)){
                    itemLayout = mFunctionsContainerLayout.getChildAt(i);
                }
            }
        }

        finalItemLayout = itemLayout;

        if(finalItemLayout != null){

            // Shrinks the row first; the view is removed once the 200 ms delay has passed.
            finalItemLayout.animate().scaleY(0.0f).start();
            finalItemLayout.animate().scaleX(0.0f).start();

            mHandlerAnimation.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFunctionsContainerLayout.removeView(finalItemLayout);
                }
            }, 200);


        }


        // -1 means the item is not in the list, which is then left unchanged.
        int index = mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).indexOf(item);
        if(index != -1){

            mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex).remove(index);

            Log.d("ConfigRemoteControlFrag", "removeItem()--> rimuovo da functionItemsList item di indice: "+index);
        }

    }




    private void notifyError(String message){
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Returns the working object itself, carrying every edit made on this screen.
     */
    public RemoteControlData getUpdatedRemoteControlData(){

        return mModifiedRemoteControlData;
    }

    /**
     * Writes the with-function flag for the selected button. Checking it turns off step control
     * and bypass in both the data and the boxes, then shows the with-function rows; unchecking
     * hides the container.
     */
    private void onWithFunctionCheckedChange(boolean isChecked){
        Log.d("ConfigRemoteControlFrag", "onWithFunctionCheckedChange()--> "+isChecked);



        mModifiedRemoteControlData.getListWithFunction().set(mButtonsSpinner.getSelectedItemPosition(), isChecked);

        if(isChecked){


            //e quindi spengo lo step control
            mModifiedRemoteControlData.getListStepControl().set(mButtonsSpinner.getSelectedItemPosition(), false);


            // The skip is armed only if bypass will really change, because an unchanged box calls
            // no listener and the flag would then swallow a later tap.
            if(mByPassCb.isChecked()){
                mSuspendCheckedChangeListener = true;
            }

            // The skipped listener writes nothing, so the bypass entry is set here separately.
            mByPassCb.setChecked(false);
            mModifiedRemoteControlData.getListByPass().set(mButtonsSpinner.getSelectedItemPosition(), false);
            // If step control was checked, its listener runs here, hiding the container and
            // enabling latch; the next line shows the container again with the with-function
            // header.
            mStepControlCb.setChecked(false);
            showFunctionsScrollView(true);

            // During a load, loadButtonDataOnSpinnerSelection draws the rows itself at the end.
            if(!mButtonChanged){
                createFunctionsListForButton(mButtonsSpinner.getSelectedItemPosition());
            }

        }
        else {
            showFunctionsScrollView(false);
        }

    }


    /**
     * Writes the step-control flag. Checking it also clears with-function, latch and bypass,
     * disables the latch box and shows the step-control rows; unchecking hides them and enables
     * latch again.
     */
    private void onStepControlCheckedChange(boolean isChecked){
        Log.d("ConfigRemoteControlFrag", "onStepControlCheckedChange()--> "+isChecked);


        mModifiedRemoteControlData.getListStepControl().set(mButtonsSpinner.getSelectedItemPosition(), isChecked);


        if(isChecked) {




            //e quindi spengo il with function
            mModifiedRemoteControlData.getListWithFunction().set(mButtonsSpinner.getSelectedItemPosition(), false);


            mLatchUnlatchCb.setChecked(false);                                              //se c'è un latch viene spento (voluto!)
            mModifiedRemoteControlData.getListLatchUnlatch().set(mButtonsSpinner.getSelectedItemPosition(), false);
            // The latch box stays disabled until step control is unchecked.
            mLatchUnlatchCb.setEnabled(false);



            // As with with-function, the skip is armed only when bypass is really checked.
            if(mByPassCb.isChecked()){
                mSuspendCheckedChangeListener = true;
            }

            mByPassCb.setChecked(false);
            mModifiedRemoteControlData.getListByPass().set(mButtonsSpinner.getSelectedItemPosition(), false);
            // If with-function was checked, its listener runs here and hides the container; the
            // next line shows it again with the step-control header.
            mWithFunctionCb.setChecked(false);
            showFunctionsScrollView(true);


            if(!mButtonChanged){
                createFunctionsListForButton(mButtonsSpinner.getSelectedItemPosition());
            }

        }
        else {
            showFunctionsScrollView(false);
            mLatchUnlatchCb.setEnabled(true);
        }

    }


    /**
     * Returns false if any item of the button is unvalidated, and true for an empty list. For each
     * unvalidated item it clears focus on every row field and paints that item's row with the
     * not-validated background.
     */
    public boolean areFunctionForCurrentButtonValidated(int buttonIndex){

        boolean allValidated = true;

        for(FunctionItem p:  mModifiedRemoteControlData.getFunctionItemsList().get(buttonIndex)){

            Log.d("ConfigRemoteControlFrag", "areFunctionForCurrentButtonValidated()--> button index: "+buttonIndex+" function item: "+p.getType()+" "+p.getValue());
            Log.d("ConfigRemoteControlFrag", "areFunctionForCurrentButtonValidated()--> VALIDATED: "+p.isValidated());

            if(!p.isValidated()){
                // Only tagged children are item rows; header children carry no tag.
                for(int y = 0; y < mFunctionsContainerLayout.getChildCount(); y++){
                    if(mFunctionsContainerLayout.getChildAt(y).getTag() != null){
                        LinearLayout functionTemplate = (LinearLayout)mFunctionsContainerLayout.getChildAt(y);
                        LinearLayout container = (LinearLayout)functionTemplate.getChildAt(0);

                        ((EditText)container.findViewById(R.id.editValue)).clearFocus();


                        if(mFunctionsContainerLayout.getChildAt(y).getTag().equals(p)){
                            Log.d("ConfigRemoteControlFrag", "areFunctionForCurrentButtonValidated()--> "+p.getType()+" "+p.getValue());

                            if(p.getType() == CODE_WAIT){
                                container.setBackgroundResource(R.drawable.background_wait_not_validated);
                            }
                            else if(p.getType() == CODE_UP){
                                container.setBackgroundResource(R.drawable.background_set_not_validated);
                            }
                            else if(p.getType() == CODE_UP_LATCH){
                                container.setBackgroundResource(R.drawable.background_setlatch_not_validated);
                            }
                            else if(p.getType() == CODE_DOWN){
                                container.setBackgroundResource(R.drawable.background_reset_not_validated);
                            }

                            if(p.getType() == CODE_RAMP_UP){
                                container.setBackgroundResource(R.drawable.background_ramp_up_not_validated);
                            }
                            else if(p.getType() == CODE_RAMP_DOWN){
                                container.setBackgroundResource(R.drawable.background_ramp_down_not_validated);
                            }
                            else if(p.getType() == CODE_PWM_MAX){
                                container.setBackgroundResource(R.drawable.background_pwm_max_not_validated);
                            }
                            else if(p.getType() == CODE_PWM_MIN){
                                container.setBackgroundResource(R.drawable.background_pwm_min_not_validated);
                            }
                            else if(p.getType() == CODE_PWM_FREQUENCY){
                                container.setBackgroundResource(R.drawable.background_pwm_freq_not_validated);
                            }

                        }
                    }
                }

                allValidated = false;
            }
        }

        return allValidated;
    }



    /**
     * True only when with-function is set for the selected button and at least one of its items is
     * validated; an empty list gives false. The listeners use it to decide whether a change needs
     * confirmation.
     */
    public boolean atLeastOneWithFunctionItemValidatedForActualButton(){

        if(mModifiedRemoteControlData.getListWithFunction().get(mButtonsSpinner.getSelectedItemPosition())){

            boolean atLeastOneItemValidated = false;

            for(FunctionItem p:  mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition())){
                if(p.isValidated()){
                    atLeastOneItemValidated = true;
                }
            }

            return atLeastOneItemValidated;
        }
        else {
            return false;
        }
    }


    /**
     * Same test for step control: false when the flag is off or no item is validated.
     */
    public boolean atLeastOneStepControlItemValidatedForActualButton(){

        if(mModifiedRemoteControlData.getListStepControl().get(mButtonsSpinner.getSelectedItemPosition())){

            boolean atLeastOneItemValidated = false;

            for(FunctionItem p:  mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition())){
                if(p.isValidated()){
                    atLeastOneItemValidated = true;
                }
            }

            return atLeastOneItemValidated;
        }
        else {
            return false;
        }
    }


    /**
     * Lets the host know whether the delayed enable after onResume has happened.
     */
    public boolean isNavigateButtonsActive(){

        return mNavigateButtonsActive;
    }




    /**
     * Confirmation before bypass discards with-function items. Cancel unchecks bypass with its
     * listener skipped and undoes its entry. OK unchecks with-function with its listener skipped,
     * clears the button's items and applies the unchecked state.
     */
    public void showLoosingWithFunctionOnByPassCheckOnDialog(String titleString, String descriptionString) {
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loose_previous_config_dialog_layout);
        dialog.setCancelable(false);

        TextView title = (TextView)dialog.findViewById(R.id.titleTv);
        TextView description = (TextView)dialog.findViewById(R.id.descriptionTv);
        title.setText(titleString);
        description.setText(descriptionString);


        Button cancelBtn = (Button)dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                mSuspendCheckedChangeListener = true;
                mByPassCb.setChecked(false);
                mModifiedRemoteControlData.getListByPass().set(mButtonsSpinner.getSelectedItemPosition(), false);
            }
        });


        Button okBtn = (Button)dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                mSuspendCheckedChangeListener = true;
                mWithFunctionCb.setChecked(false);
                mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition()).clear();
                onWithFunctionCheckedChange(false);

            }
        });
        dialog.show();

    }

    /**
     * Confirmation before bypass discards step-control items. Cancel unchecks bypass with its
     * listener skipped and undoes its entry. OK unchecks step control with its listener skipped,
     * clears the items and re-enables latch through the unchecked state.
     */
    public void showLoosingStepControlOnByPassCheckOnDialog(String titleString, String descriptionString) {
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loose_previous_config_dialog_layout);
        dialog.setCancelable(false);

        TextView title = (TextView)dialog.findViewById(R.id.titleTv);
        TextView description = (TextView)dialog.findViewById(R.id.descriptionTv);
        title.setText(titleString);
        description.setText(descriptionString);


        Button cancelBtn = (Button)dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                mSuspendCheckedChangeListener = true;
                mByPassCb.setChecked(false);
                mModifiedRemoteControlData.getListByPass().set(mButtonsSpinner.getSelectedItemPosition(), false);
            }
        });


        Button okBtn = (Button)dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                mSuspendCheckedChangeListener = true;
                mStepControlCb.setChecked(false);
                mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition()).clear();
                onStepControlCheckedChange(false);

            }
        });
        dialog.show();

    }



    /**
     * Confirms losing with-function items. isChecked true means step control is being checked;
     * false means with-function is being unchecked. Cancel restores the box the user changed, with
     * its listener skipped. OK clears the items and the with-function entry, then applies step
     * control's new state.
     */
    public void showLoosingWithFunctionPreviousConfigDialog(String titleString, String descriptionString, final boolean isChecked) {
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loose_previous_config_dialog_layout);
        dialog.setCancelable(false);

        TextView title = (TextView)dialog.findViewById(R.id.titleTv);
        TextView description = (TextView)dialog.findViewById(R.id.descriptionTv);
        title.setText(titleString);
        description.setText(descriptionString);


        Button cancelBtn = (Button)dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                if(isChecked){
                    mSuspendCheckedChangeListener = true;
                    mStepControlCb.setChecked(false);
                }
                else {
                    mSuspendCheckedChangeListener = true;
                    mWithFunctionCb.setChecked(true);
                }

            }
        });


        Button okBtn = (Button)dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // The with-function entry is cleared before the state change, so the with-function
                // listener fired when that box is unchecked finds no validated items and opens no
                // second dialog.
                mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition()).clear();
                mModifiedRemoteControlData.getListWithFunction().set(mButtonsSpinner.getSelectedItemPosition(), false);
                onStepControlCheckedChange(isChecked);
            }
        });
        dialog.show();

    }



    /**
     * Confirms losing step-control items. isChecked true means with-function is being checked;
     * false means step control is being unchecked. Cancel restores the box the user changed, with
     * its listener skipped. OK clears the items and the step-control entry, then applies
     * with-function's new state, or, when step control is unchecked, step control's (which
     * enables latch again).
     */
    public void showLoosingStepControlPreviousConfigDialog(String titleString, String descriptionString, final boolean isChecked) {
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loose_previous_config_dialog_layout);
        dialog.setCancelable(false);

        TextView title = (TextView)dialog.findViewById(R.id.titleTv);
        TextView description = (TextView)dialog.findViewById(R.id.descriptionTv);
        title.setText(titleString);
        description.setText(descriptionString);


        Button cancelBtn = (Button)dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


                if(isChecked){
                    mSuspendCheckedChangeListener = true;
                    mWithFunctionCb.setChecked(false);
                }
                else {
                    mSuspendCheckedChangeListener = true;
                    mStepControlCb.setChecked(true);
                }

            }
        });


        Button okBtn = (Button)dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                mModifiedRemoteControlData.getFunctionItemsList().get(mButtonsSpinner.getSelectedItemPosition()).clear();
                // The step-control entry is cleared first, so the step-control listener fired when
                // onWithFunctionCheckedChange unchecks that box opens no second dialog.
                mModifiedRemoteControlData.getListStepControl().set(mButtonsSpinner.getSelectedItemPosition(), false);
                if(isChecked){
                    onWithFunctionCheckedChange(true);
                }
                else {
                    onStepControlCheckedChange(false);
                }
            }
        });
        dialog.show();

    }


    /**
     * Non-cancelable notice; OK only closes it.
     */
    public void showNotValidatedFunctionDialog() {
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.not_validated_fields_dialog_layout);
        dialog.setCancelable(false);

        TextView title = (TextView)dialog.findViewById(R.id.titleTv);
        TextView description = (TextView)dialog.findViewById(R.id.descriptionTv);
        title.setText(R.string.not_validated_fields_title_label);
        description.setText(R.string.not_validated_fields_expl_label);


        Button okBtn = (Button)dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }



    /**
     * A second call finds null and does nothing.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {

            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }


    /**
     * Compares the working data with the host's original, button by button: the five flag lists,
     * then item list sizes, then each item's type and value in order. A difference in a flag list
     * or list size returns true at once; an item difference ends the item loop and is returned at
     * the end. Validation state is not compared.
     */
    public boolean isConfigChanged(){
        Log.d("ConfigRemoteControlFrag", "isConfigChanged()");

        // The cast requires the host activity to be a MasterActivity.
        RemoteControlData originalRemoteControlData = ((MasterActivity)getActivity()).getOriginalRemoteControlData();

        boolean configChanged = false;


        // Both objects are indexed by the working object's button count.
        for(int i = 0; i < mModifiedRemoteControlData.getButtonNumber(); i++){

            if(!mModifiedRemoteControlData.getListSingleDoubleClick().get(i).equals(originalRemoteControlData.getListSingleDoubleClick().get(i))){
                Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> listSingleDoubleClick cambiata");
                configChanged = true;
                return configChanged;
            }
            else if(!mModifiedRemoteControlData.getListLatchUnlatch().get(i).equals(originalRemoteControlData.getListLatchUnlatch().get(i))){
                Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> listLatchUnlatch cambiata");
                configChanged = true;
                return configChanged;
            }
            else if(!mModifiedRemoteControlData.getListByPass().get(i).equals(originalRemoteControlData.getListByPass().get(i))){
                Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> listByPass cambiata");
                configChanged = true;
                return configChanged;
            }
            else if(!mModifiedRemoteControlData.getListWithFunction().get(i).equals(originalRemoteControlData.getListWithFunction().get(i))){
                Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> listWithFunction cambiata");
                configChanged = true;
                return configChanged;
            }
            else if(!mModifiedRemoteControlData.getListStepControl().get(i).equals(originalRemoteControlData.getListStepControl().get(i))){
                Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> listStepControl cambiata");
                configChanged = true;
                return configChanged;
            }
            else if(mModifiedRemoteControlData.getFunctionItemsList().get(i).size() != originalRemoteControlData.getFunctionItemsList().get(i).size()){
                Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> FunctionItemsList lunghezza cambiata su pulsante di indice: "+i);
                configChanged = true;
                return configChanged;
            }
            else {

                //se sono uguali vedo i parametri dei singoli FunctionItem
                for(int j = 0; j < mModifiedRemoteControlData.getFunctionItemsList().get(i).size(); j++){

                    FunctionItem firstItem = mModifiedRemoteControlData.getFunctionItemsList().get(i).get(j);
                    FunctionItem secondItem = originalRemoteControlData.getFunctionItemsList().get(i).get(j);

                    Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> FunctionItem modificato: "+firstItem.getType()+" "+firstItem.getValue());
                    Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> FunctionItem originale: "+secondItem.getType()+" "+secondItem.getValue());


                    // Items are compared by type and value only.
                    if(firstItem.getType() != secondItem.getType() || firstItem.getValue() != secondItem.getValue()){
                        Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> FunctionItem cambiato");

                        configChanged = true;
                        break;
                    }

                }

            }


            // Wait time and bypass output are checked on every pass of the button loop.
            if(mModifiedRemoteControlData.getWaitDoubleClickTime() != originalRemoteControlData.getWaitDoubleClickTime()){
                Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> Wait Double Click Time cambiato");

                configChanged = true;
                return configChanged;
            }
            else if(mModifiedRemoteControlData.getByPassOutput() != originalRemoteControlData.getByPassOutput()){
                Log.d("ConfigRemoteControlFrag", "isConfigChanged()--> ByPass Output cambiato");

                configChanged = true;
                return configChanged;
            }

        }


        return configChanged;
    }

}
