/*
 * Shows a splash view with the app version. onCreate casts the host to InterfaceButton,
 * onCreateView writes "V" plus the version from MasterActivity into appVersionTv, and onResume
 * tells the host that this fragment is now on screen.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

import remotecontrol.mdptechremotecontrolfunctions.MasterActivity;
import remotecontrol.mdptechremotecontrolfunctions.R;

public class FragmentSplash extends Fragment{

    //Interfacce
    InterfaceButton interfaceButton;

    public static FragmentSplash newInstance(){
        return new FragmentSplash();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interfaceButton = (InterfaceButton) getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager attaches the returned view.
        View view = View.inflate(getContext(), R.layout.fragment_splash, null);

        // The version is filled in only while an activity is attached and not finishing. That
        // activity must be a MasterActivity, or the cast throws. A version of "1.2" shows as
        // "V1.2".
        if(getActivity() != null && !getActivity().isFinishing()) {
            String appVersion = ((MasterActivity) getActivity()).getAppVersion();
            TextView appVersionTxt = (TextView) view.findViewById(R.id.appVersionTv);
            appVersionTxt.setText("V" + appVersion);
        }

        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
        interfaceButton.onResumedFragment(this);
    }
}
