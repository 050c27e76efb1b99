/*
 * Builds the screen of remote control buttons from data passed in at creation. newInstance stores
 * a Configuration and a RemoteControlData in the argument Bundle, and onCreate reads them back
 * only into fields that are still null. onCreate also casts the host context to InterfaceButton.
 * onCreateView inflates the layout and finds the button container. Each onResume tells the host,
 * then starts a fresh ButtonLayoutCreator; OnLayoutCreated, called with a state and a layout,
 * swaps that layout into the container when the state is SUCCESS.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import nortanix.remotecontrollibrary.ButtonLayoutCreator;
import nortanix.remotecontrollibrary.Class.ButtonInformation;
import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

import remotecontrol.mdptechremotecontrolfunctions.R;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.SUCCESS;

public class FragmentMain extends Fragment {

    /**
     * Holds exactly one generated button layout at a time; it is set in onCreateView, so
     * OnLayoutCreated must not run before the view exists.
     */
    private RelativeLayout mButtonsViewPagerContainer;
    private Configuration configuration;
    private Context context;

    /**
     * Source for each new ButtonLayoutCreator built in onResume, and it can be replaced at any
     * time by UpdateRemoteControlData.
     */
    private RemoteControlData remoteControlData;
    private InterfaceButton interfaceButton;

    //layout
    private ButtonLayoutCreator mButtonLayoutCreator;
    private View view;


    /**
     * Both objects go in as Serializable values under the keys "configuration" and
     * "mRemoteControlData", which onCreate reads back with the same strings, so the keys must stay
     * in step.
     */
    public static FragmentMain newInstance(Configuration configuration, RemoteControlData mRemoteControlData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("configuration", configuration);
        bundle.putSerializable("mRemoteControlData", mRemoteControlData);
        FragmentMain fragmentMain = new FragmentMain();
        fragmentMain.setArguments(bundle);
        return fragmentMain;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same context object is later cast to InterfaceButton, so a host that doesn't
        // implement it fails with ClassCastException here in onCreate.
        context = getContext();

        //mi servono per creare il layout
        if(configuration == null) {
            configuration = (Configuration) getArguments().getSerializable("configuration");
        }
        if(remoteControlData == null) {
            // The null check lets a value already set through UpdateRemoteControlData win over the
            // one in the arguments.
            remoteControlData = (RemoteControlData) getArguments().getSerializable("mRemoteControlData");
        }

        //dichiaro interfaccia
        interfaceButton = (InterfaceButton) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned view is unattached and the fragment manager
        // adds it to the container itself.
        view = View.inflate(context, R.layout.fragment_main, null);
        mButtonsViewPagerContainer = (RelativeLayout) view.findViewById(R.id.buttonContainer);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("FragmentMain", "onResume()--> costruisco view pager pulsanti");

        // The host is told first, then the layout is rebuilt on every resume from the data the
        // host has just handed in.
        interfaceButton.onResumedFragment(this);
        // A new creator replaces the old one on each resume, so getStopButtonInformation always
        // reads from the most recent build.
        mButtonLayoutCreator = new ButtonLayoutCreator(context, remoteControlData);
        mButtonLayoutCreator.create();

    }

    /**
     * Only the layout is used; any state other than SUCCESS leaves the previously shown buttons in
     * place.
     */
    public void OnLayoutCreated(int state, LinearLayout layout, List<ButtonInformation> buttonInformationList){
        Log.d("FragmentMain", "OnLayoutCreated()--> status: "+state);
        //layout creato con successo
        if(state == SUCCESS) {
            //remuovo i pulsanti vecchi
            mButtonsViewPagerContainer.removeAllViews();
            // The old children are removed first so that only one button layout is ever stacked in
            // the container.
            mButtonsViewPagerContainer.addView(layout);
        }
    }

    /**
     * This replaces the field only; mButtonLayoutCreator is rebuilt from it on the next resume.
     */
    public void UpdateRemoteControlData(RemoteControlData mRemoteControlData) {
        this.remoteControlData = mRemoteControlData;
    }

    public ButtonInformation getStopButtonInformation(){
        Log.d("FragmentMain", "getStopButtonInformation()");
        // Returns null until the fragment has first resumed.
        return mButtonLayoutCreator!=null? mButtonLayoutCreator.getStopButtonInformation() : null;
    }
}
