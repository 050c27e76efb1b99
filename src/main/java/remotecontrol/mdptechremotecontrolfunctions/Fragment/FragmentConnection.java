/*
 * Shows the progress of the BLE connection to the remote control board. onCreate reads the
 * Configuration from the arguments and casts the host context to InterfaceButton; onCreateView
 * hides the loading dots and shows the app version taken from MasterActivity.
 * istantiateBleConnection creates the BleConnection for the configured board name, and
 * ServiceDiscovered uses it to start reading the remote configuration, so it must have been called
 * first. The scan, device-found, connection and service callbacks each put a status message on
 * screen through notifySomeChanges, while notifyError stops the dots and shows an error text.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eyalbira.loadingdots.LoadingDots;

import nortanix.remotecontrollibrary.BleConnection;
import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;

import remotecontrol.mdptechremotecontrolfunctions.MasterActivity;
import remotecontrol.mdptechremotecontrolfunctions.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentConnection#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentConnection extends Fragment{

    /**
     * Package-private fields, reachable by other classes in this package.
     */
    View view;

    private TextView mConnectionStatusTv;
    private LoadingDots mDancingDots;

    private ImageView mCompanyIv;

    private BleConnection mBleConnection;

    Context context;

    InterfaceButton ClassInterface;

    Configuration configuration;



    public static FragmentConnection newInstance(Configuration configuration) {
        FragmentConnection fragment = new FragmentConnection();
        Bundle args = new Bundle();
        args.putSerializable("configuration", configuration);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        // Read from the arguments only while still null.
        if (configuration == null) configuration = (Configuration) getArguments().getSerializable("configuration");

        ClassInterface = (InterfaceButton) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = View.inflate(context, R.layout.fragment_connection, null);

        mDancingDots = (LoadingDots) view.findViewById(R.id.LoadingDots);
        mDancingDots.setVisibility(View.GONE);

        mConnectionStatusTv = (TextView) view.findViewById(R.id.ConnectionFeed);

        mCompanyIv = (ImageView) view.findViewById(R.id.companyIv);

        // The version is read only while an activity is attached and not finishing; the cast
        // requires the host to be MasterActivity.
        if(getActivity() != null && !getActivity().isFinishing())
        {
            String versionName = ((MasterActivity) getActivity()).getAppVersion();

            TextView appVersionTv = (TextView) view.findViewById(R.id.appVersionTv);

            appVersionTv.setText("Remote Control V" + versionName);
        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ClassInterface.onResumedFragment(this);

        Log.d("FragmentConnection", "onResume()");
    }

    /**
     * Touches views directly, so it must run on the UI thread, unlike notifySomeChanges.
     */
    public void notifyError(String Error)
    {
        mDancingDots.setVisibility(View.GONE);
        mConnectionStatusTv.setVisibility(View.VISIBLE);
        mConnectionStatusTv.setText(Error);
    }

    /**
     * Posts the view updates with runOnUiThread so it can be called from BLE callback threads; it
     * needs an attached fragment because it goes through getActivity().
     */
    public void notifySomeChanges(final String Msg)
    {
        Log.d("FragmentConnection", "notifySomeChanges()--> " + Msg);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDancingDots.setVisibility(View.VISIBLE);
                mConnectionStatusTv.setVisibility(View.VISIBLE);
                mConnectionStatusTv.setText(Msg);
            }
        });

    }


    //Start Ricerca Ble
    public void onScanStart() {
        // getString throws IllegalStateException when the fragment is not attached; catching it
        // drops the message instead of crashing.
        try {
            notifySomeChanges(getString(R.string.SearchingDevice));
        }catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    //Dispositivo trovato
    public void DeviceFound(BluetoothDevice device) {
        try {
            notifySomeChanges(getString(R.string.DeviceFound));
        }catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    //Cambio stato Ble
    public void ConnectionStateChanged(boolean connected) {
        // Only a new connection updates the screen; a disconnection shows nothing here.
        if (connected) {
            try {
                notifySomeChanges(getString(R.string.DeviceConnected));
            }catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    }

    //Servizi disponibili
    public void ServiceDiscovered(){
        try {
            // Blocks the calling thread for 250 ms before the status update; an interruption is
            // only printed and execution continues.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            notifySomeChanges(getString(R.string.downloading_remote_configuration_label));
        }catch (IllegalStateException e)
        {
            e.printStackTrace();
        }

        // Starts reading the setup data from the remote device; mBleConnection is null unless
        // istantiateBleConnection ran first.
        Log.d("FragmentConnection", "ServiceDiscovered()--> leggo dati di configurazione da dispositivo remoto");

        //Leggo dati di setup
        mBleConnection.retrieveRemoteControlData(null);
    }


    public void istantiateBleConnection()
    {
        // Unlike the event handlers, this getString call is not wrapped, so calling it while
        // detached throws.
        mBleConnection = new BleConnection(context, configuration.getBoardName());
        notifySomeChanges(getString(R.string.SearchingDevice));
    }

    public BleConnection getBleConnection()
    {
        return mBleConnection;
    }

    //Data read
    public void DataRecived(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Shows the logo bitmap; logoId is not used.
     */
    public void onLogoLoaded(int logoId, Bitmap logoBmp)
    {
        mCompanyIv.setImageBitmap(logoBmp);
    }


    public void OnError(int error)
    {

    }

    public void OnResultLogoCheck(int logoId, int result)
    {

    }

}
