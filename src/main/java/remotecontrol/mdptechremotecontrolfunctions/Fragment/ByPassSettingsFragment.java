/*
 * Lets the user pick which numbered output, or none, is the bypass output of a configuration being
 * edited, and writes each choice into the RemoteControlData from its arguments. The hosting
 * Context must implement InterfaceButton: the next arrow hands the edited data on to the
 * send-configuration step, and the previous arrow goes back. Two 500 ms delays gate the screen:
 * the arrows ignore taps just after each resume, and the click sound stays silent while the
 * spinner applies the stored value. isConfigChanged compares the edited data with the original
 * held by MasterActivity.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

import remotecontrol.mdptechremotecontrolfunctions.MasterActivity;
import remotecontrol.mdptechremotecontrolfunctions.R;

public class ByPassSettingsFragment extends Fragment
{
    private TextView mConfigNameTv;

    /**
     * Host Context seen through its callback interface; set in onCreate and used by onResume and
     * both arrows.
     */
    private InterfaceButton mClassInterface;

    private Context mContext;

    private Configuration mConfiguration;

    private Button mPrevBtn;
    private Button mNextBtn;

    private MediaPlayer mMediaPlayer;

    /**
     * Edited configuration taken from the arguments; the spinner writes the bypass output into it,
     * the next arrow hands it on, and isConfigChanged compares it with the original.
     */
    private RemoteControlData mModifiedRemoteControlData;
    /**
     * Boxed so that null marks a value not yet read from the arguments; onCreate fills it, and
     * onCreateView unboxes it in its if statement.
     */
    private Boolean mIsCurrentConfiguration;

    /**
     * True from view creation until 500 ms later, so the selection the spinner reports for the
     * stored value plays no sound.
     */
    boolean mInitializing = false;

    /**
     * The arrows act only while this is true: it is set 500 ms after each resume and cleared when
     * the view is destroyed.
     */
    private boolean mNavigateButtonsActive = false;

    /**
     * Packs the three values under the keys that onCreate reads back, so the fragment can be
     * rebuilt from its arguments alone.
     */
    public static ByPassSettingsFragment newInstance(Configuration configuration, RemoteControlData remoteControlData, Boolean isCurrentLocalConfig)
    {
        ByPassSettingsFragment fragment = new ByPassSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("configuration", configuration);
        args.putSerializable("remoteControlData", remoteControlData);
        args.putBoolean("mIsCurrentConfig", isCurrentLocalConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getContext();

        // Each field is read from the arguments only while it is still null, so a value this
        // instance already holds is kept.
        if (mConfiguration == null)
        {
            mConfiguration = (Configuration) getArguments().getSerializable("configuration");
        }

        if (mModifiedRemoteControlData == null)
        {
            mModifiedRemoteControlData = (RemoteControlData) getArguments().getSerializable("remoteControlData");
        }

        if (mIsCurrentConfiguration == null)
        {
            mIsCurrentConfiguration = getArguments().getBoolean("mIsCurrentConfig");
        }

        // The cast throws ClassCastException when the host does not implement InterfaceButton;
        // every callback in this class depends on it.
        mClassInterface = (InterfaceButton)mContext;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mClassInterface.onResumedFragment(this);

        // Ritardiamo di mezzo secondo l'attivazione dei pulsanti delle frecce di navigazione
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run ()
            {
                // Taps in the first 500 ms after resuming are ignored by both arrows. Because
                // onDestroyView clears the flag, a rebuilt view waits again, while a plain pause
                // and resume leaves the flag already true.
                mNavigateButtonsActive = true;
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = View.inflate(mContext,R.layout.bypass_settings_frag_layout,null);

        // Raised before the listener is attached and setSelection runs, so the first
        // onItemSelected call stays silent.
        mInitializing = true;

        // Owned by this view: a player is created on every onCreateView and released in
        // onDestroyView.
        mMediaPlayer = MediaPlayer.create(mContext, R.raw.fingersnap);

        mConfigNameTv = (TextView)view.findViewById(R.id.configNameTv);

        mNextBtn = (Button)view.findViewById(R.id.nextBtn);
        mNextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps are ignored until the post-resume delay has passed.
                if(!mNavigateButtonsActive)
                {
                    return;
                }

                // Passes the edited data, not the original, together with the
                // current-configuration flag.
                mClassInterface.showSendConfigurationFragment(mModifiedRemoteControlData, mIsCurrentConfiguration);
            }
        });

        mPrevBtn = (Button)view.findViewById(R.id.prevBtn);
        mPrevBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!mNavigateButtonsActive)
                {
                    return;
                }

                getActivity().onBackPressed();
            }
        });

        //configName potrebbe essere null
        if(mIsCurrentConfiguration)
        {
            // Within each branch, the name is appended when present; otherwise a separate unnamed
            // label is shown, which gives four possible labels.
            if (mModifiedRemoteControlData.getName() != null)
            {
                mConfigNameTv.setText(getString(R.string.current_config_with_name_label) + " " + mModifiedRemoteControlData.getName());
            }
            else
            {
                mConfigNameTv.setText(getString(R.string.current_config_unnamed_label));
            }
        }
        else
        {
            if (mModifiedRemoteControlData.getName() != null)
            {
                mConfigNameTv.setText(getString(R.string.config_name_label) + " " + mModifiedRemoteControlData.getName());
            }
            else
            {
                mConfigNameTv.setText(getString(R.string.UnnamedConfiguration));
            }
        }

        Spinner spByPassOutput = (Spinner)view.findViewById(R.id.spinnerByPassOutput);

        // Popolamento dello Spinner
        List spinnerList = new ArrayList();
        // Position 0 means no bypass and position i means output i; with a button count of 3, the
        // items are none, Output 1, Output 2 and Output 3.
        spinnerList.add(getString(R.string.none));

        for(int i = 1; i <= mModifiedRemoteControlData.getButtonNumber(); i++)
        {
            spinnerList.add(getString(R.string.Output) + " " + i);
        }

        ArrayAdapter<String> trackerAdapter = new ArrayAdapter<>(mContext, R.layout.config_simple_spinner_item, spinnerList);
        trackerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spByPassOutput.setAdapter(trackerAdapter);

        spByPassOutput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView< ? > parent, View view, int pos, long id)
            {
                Log.d("ByPassSettingsFragment", "OnItemSelectedListener::onItemSelected()--> pos selected: " + pos);

                // The sound plays only for choices made after the 500 ms start-up window.
                if (!mInitializing)
                {
                    mMediaPlayer.start();
                }

                // Both branches store the selected position, so 0 stands for none, and picking
                // Output 2 at position 2 stores 2.
                if (spByPassOutput.getSelectedItemPosition() == 0)
                {
                    mModifiedRemoteControlData.setByPassOutput(0);
                }
                else
                {
                    mModifiedRemoteControlData.setByPassOutput(spByPassOutput.getSelectedItemPosition());
                }
            }

            @Override
            public void onNothingSelected(AdapterView< ? > parent)
            {
                // Do nothing
            }
        });

        // Se il valore salvato non è selezionabile si seleziona la prima voce
        try
        {
            // Because positions match output numbers, the stored bypass output is used directly as
            // the position.
            spByPassOutput.setSelection(mModifiedRemoteControlData.getByPassOutput());
        }
        catch (Exception e)
        {
            spByPassOutput.setSelection(0);
        }

        // Ritardiamo di mezzo secondo l'assegnazione del valore false di mInitializing
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run ()
            {
                // The selection callback for setSelection may arrive after the call returns, so
                // the flag stays raised for 500 ms to cover it; that callback still writes the
                // value back into the data.
                mInitializing = false;
            }
        }, 500);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        Log.d("ByPassSettingsFragment", "onDestroyView()");

        // The player is recreated with each view, so it is released with each view; clearing the
        // arrow flag makes the next resume start a fresh 500 ms wait.
        releaseMediaPlayer();

        mNavigateButtonsActive = false;
    }

    /**
     * Lets the host check whether the arrows currently accept taps.
     */
    public boolean isNavigateButtonsActive()
    {
        return mNavigateButtonsActive;
    }

    /**
     * Walks the buttons by index and returns true at the first difference from the original in the
     * click, latch, bypass, function or step-control lists, the function items, the double-click
     * wait or the bypass output. Both objects need at least getButtonNumber entries in each list.
     * With a button count of 0, the loop never runs and the result is false.
     */
    public boolean isConfigChanged()
    {
        Log.d("ByPassSettingsFragment", "isConfigChanged()");

        // This cast throws unless the hosting activity is a MasterActivity.
        RemoteControlData origRemoteControlData = ((MasterActivity)getActivity()).getOriginalRemoteControlData();

        boolean configChanged = false;

        for (int i = 0; i < mModifiedRemoteControlData.getButtonNumber(); i++)
        {
            if(!mModifiedRemoteControlData.getListSingleDoubleClick().get(i).equals(origRemoteControlData.getListSingleDoubleClick().get(i)))
            {
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> listSingleDoubleClick cambiata");
                configChanged = true;
                break;
            }

            if(!mModifiedRemoteControlData.getListLatchUnlatch().get(i).equals(origRemoteControlData.getListLatchUnlatch().get(i)))
            {
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> listLatchUnlatch cambiata");
                configChanged = true;
                break;
            }

            if(!mModifiedRemoteControlData.getListByPass().get(i).equals(origRemoteControlData.getListByPass().get(i)))
            {
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> listByPass cambiata");
                configChanged = true;
                break;
            }

            if(!mModifiedRemoteControlData.getListWithFunction().get(i).equals(origRemoteControlData.getListWithFunction().get(i)))
            {
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> listWithFunction cambiata");
                configChanged = true;
                break;
            }

            if(!mModifiedRemoteControlData.getListStepControl().get(i).equals(origRemoteControlData.getListStepControl().get(i)))
            {
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> listStepControl cambiata");
                configChanged = true;
                break;
            }

            // Checking the sizes first keeps get(j) on the original list in range in the loop
            // below.
            if(mModifiedRemoteControlData.getFunctionItemsList().get(i).size() != origRemoteControlData.getFunctionItemsList().get(i).size())
            {
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> FunctionItemsList lunghezza cambiata su pulsante di indice: " + i);
                configChanged = true;
                break;
            }

            for(int j = 0; j < mModifiedRemoteControlData.getFunctionItemsList().get(i).size(); j++)
            {
                FunctionItem modifiedFunctionItem = mModifiedRemoteControlData.getFunctionItemsList().get(i).get(j);
                FunctionItem origFunctionItem = origRemoteControlData.getFunctionItemsList().get(i).get(j);

                Log.d("ByPassSettingsFragment", "isConfigChanged()--> FunctionItem modificato: " + modifiedFunctionItem.getType() + " " + modifiedFunctionItem.getValue());
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> FunctionItem originale: " + origFunctionItem.getType() + " " + origFunctionItem.getValue());

                if(modifiedFunctionItem.getType() != origFunctionItem.getType() || modifiedFunctionItem.getValue() != origFunctionItem.getValue())
                {
                    Log.d("ByPassSettingsFragment", "isConfigChanged()--> FunctionItem cambiato");
                    configChanged = true;

                    // This break leaves only the inner loop; the outer loop keeps going, but
                    // nothing resets configChanged, so the result stays true.
                    break;
                }
            }

            // These two whole-configuration values are checked inside the loop, so they are
            // compared once per button until a difference is found.
            if(mModifiedRemoteControlData.getWaitDoubleClickTime()!= origRemoteControlData.getWaitDoubleClickTime())
            {
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> Wait Double Click Time cambiato");
                configChanged = true;
                break;
            }

            if(mModifiedRemoteControlData.getByPassOutput()!= origRemoteControlData.getByPassOutput())
            {
                Log.d("ByPassSettingsFragment", "isConfigChanged()--> ByPass Output cambiato");
                configChanged = true;
                break;
            }
        }

        return configChanged;
    }

    private void releaseMediaPlayer()
    {
        // The reference is cleared after release, so a second call finds null and does nothing.
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
        }

        mMediaPlayer = null;
    }
}
