/*
 * Shows the diagnostics layout and reports itself to the host through
 * InterfaceButton.onResumedFragment each time it resumes. newInstance stores the configuration and
 * remote control data in the arguments, and onCreate reads them back into fields that are still
 * null; the host context must implement InterfaceButton.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

import remotecontrol.mdptechremotecontrolfunctions.R;

public class FragmentDiagnostics extends Fragment {

    View view;

    Context context;

    InterfaceButton ClassInterface;

    Configuration configuration;
    RemoteControlData remoteControlData;




    public static FragmentDiagnostics newInstance(Configuration configuration, RemoteControlData remoteControlData) {
        FragmentDiagnostics fragment = new FragmentDiagnostics();
        Bundle args = new Bundle();
        args.putSerializable("configuration", configuration);
        // The key "mRemoteControlData" must match the one read in onCreate.
        args.putSerializable("mRemoteControlData", remoteControlData);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        // Throws ClassCastException if the host does not implement InterfaceButton.
        ClassInterface = (InterfaceButton) context;


        if(configuration == null) configuration = (Configuration) getArguments().getSerializable("configuration");
        if(remoteControlData == null) remoteControlData = (RemoteControlData) getArguments().getSerializable("mRemoteControlData");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with no parent and returned as is.
        view = View.inflate(context, R.layout.fragment_diagnostics, null);




        return view;


    }


    @Override
    public void onResume() {
        super.onResume();
        ClassInterface.onResumedFragment(this);
    }
}
