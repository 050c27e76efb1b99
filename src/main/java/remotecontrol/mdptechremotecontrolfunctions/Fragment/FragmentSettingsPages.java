/*
 * Shows a three-page swipeable settings screen for a remote control. Page 0 lists stored
 * configurations and opens the current one, a new one or a stored one for editing. Page 1 sends
 * area position, booster and TX level settings, and page 2 sends RFID program and reset commands.
 * Commands go out through the host context cast to InterfaceButton, and replies come in through
 * the public OnDataWrite, whose first byte picks the pending change to apply and the feedback icon
 * to flash. A page 1 change is held in globalCode and globalValue and is only written into the
 * shared mRemoteControlData and saved once that reply arrives; the page 1 controls stay disabled
 * in between.
 */
package remotecontrol.mdptechremotecontrolfunctions.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nortanix.remotecontrollibrary.Class.Configuration;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.CustomPagerAdapter;
import nortanix.remotecontrollibrary.Interfaces.InterfaceButton;
import nortanix.remotecontrollibrary.RemoteDataManager;

import remotecontrol.mdptechremotecontrolfunctions.MasterActivity;
import remotecontrol.mdptechremotecontrolfunctions.R;
import remotecontrol.mdptechremotecontrolfunctions.Utils.CustomViewPager;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_PROGRAM_RFID_MASTER;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_PROGRAM_RFID_SLAVE;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RESET_RFID_MASTER;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RESET_RFID_SLAVE;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.ERROR;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_AREA_POSITION_DATA;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_RFID_CODE;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SUCCESS;

public class FragmentSettingsPages extends Fragment
{

    /**
     * Passed to the pager in onCreateView; a constant, so every instance of this fragment gets the
     * same swipe behaviour.
     */
    private static final boolean SWIPE_ALLOWED = true;
    private View mView;
    private CustomViewPager mViewPager;
    private TextView mPageTitleTv;
    /**
     * Holds the three page views in a fixed order (0 configurations, 1 area position/booster/TX, 2
     * RFID); the page title switch and every getView(n) lookup depend on that order.
     */
    private CustomPagerAdapter mAdapter;
    private Context mContext;
    /**
     * Working copy of the remote control settings that every page reads; OnDataWrite updates it
     * after a confirmed change, and updateRemoteControlData replaces it with a fresh copy.
     */
    private RemoteControlData mRemoteControlData;
    private Configuration mConfiguration;
    private RemoteDataManager mRemoteDataManager;
    /**
     * The host context cast to InterfaceButton in onCreate; all outgoing commands, edit requests
     * and saves go through it.
     */
    private InterfaceButton ClassInterface;
    private Button mCurrentConfigBtn;
    private Button mNewConfigBtn;
    private ListView mConfigsListView;
    private LocalConfigsAdapter mConfigsAdapter;
    /**
     * Shared by LocalConfigsAdapter, OnLocalDataRetrieved and the delete dialog; it is always
     * changed in place and followed by notifyDataSetChanged so the list view redraws.
     */
    private List<RemoteControlData> mLocalConfigurationsList;
    private Button mProgramMasterBtn;
    private Button mProgramSlaveBtn;
    private Button mResetMasterBtn;
    private Button mResetSlaveBtn;
    private ImageButton mProgMasterFeedBtn;
    private ImageButton mProgSlaveFeedBtn;
    private ImageButton mResetMasterFeedBtn;
    private ImageButton mResetSlaveFeedBtn;
    private TextView mNoLocalConfigsTv;
    private Spinner mTxLevelSpinner;
    private Switch mAreaPositionSwitch;
    private Switch mBoosterSwitch;
    private ImageButton mAreaPositionBtn;
    private ImageButton mBoosterBtn;
    private ImageButton mTxLevelBtn;
    /**
     * Created in onCreate and used by AnimateView to hide a feedback icon 2000 ms after showing
     * it.
     */
    private Handler handlerAnimation;
    /**
     * Set to true by initData so that the spinner callback fired by its initial setSelection is
     * swallowed instead of sending a TX level command.
     */
    private boolean firstSelection;
    /**
     * Settings field changed by the last SendDataAreaPosition call (0 area position, 1 booster, 2
     * TX level); OnDataWrite reads it to decide which field to update.
     */
    private int globalCode;
    /**
     * New value sent with globalCode: 0 or 1 for the switches, or the 1-based TX level for code 2.
     */
    private int globalValue;

    public FragmentSettingsPages()
    {
    }

    /**
     * Both objects travel as Serializable arguments under the keys "configuration" and
     * "remoteControlData", which onCreate reads back with the same keys.
     */
    public static FragmentSettingsPages newInstance(Configuration configuration, RemoteControlData remoteControlData)
    {
        FragmentSettingsPages fragment = new FragmentSettingsPages();

        Bundle args = new Bundle();
        args.putSerializable("configuration", configuration);
        args.putSerializable("remoteControlData", remoteControlData);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = getContext();

        // Arguments are read only when the field is still null, so a value already set on the
        // field is kept.
        if (mConfiguration == null)
        {
            mConfiguration = (Configuration) getArguments().getSerializable("configuration");
        }
        if (mRemoteControlData == null)
        {
            mRemoteControlData = (RemoteControlData) getArguments().getSerializable("remoteControlData");
        }
        handlerAnimation = new Handler();
        mRemoteDataManager = new RemoteDataManager(mContext);
        // The host context must implement InterfaceButton, or this cast throws ClassCastException.
        ClassInterface = (InterfaceButton) mContext;
        mLocalConfigurationsList = new ArrayList<>();

        // The toolbar calls run only if the activity is alive, and they assume the host is a
        // MasterActivity.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((MasterActivity) getActivity()).setBackButtonToolbarVisibility(true);
            ((MasterActivity) getActivity()).setSettingsButtonVisibility(false);
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without a parent, so its root layout parameters are not applied.
        mView = View.inflate(mContext, R.layout.fragment_settings_pages, null);

        mViewPager = (CustomViewPager) mView.findViewById(R.id.Pager);
        // SWIPE_ALLOWED is true, so the user moves between the settings pages by swiping.
        mViewPager.setSwipeEnabled(SWIPE_ALLOWED);

        mPageTitleTv = (TextView) mView.findViewById(R.id.pageTitleTv);

        // Detaching any previous adapter and child views makes sure the pager shows only the three
        // pages added below when the view is recreated.
        mViewPager.setAdapter(null);
        mViewPager.removeAllViews();

        Log.d("FragmentSettingsPages", "onCreateView()--> istanzio view mViewPager dei settings");

        mAdapter = new CustomPagerAdapter();

        // The order of these three addView calls sets page indexes 0, 1 and 2; reordering them
        // means updating onPageSelected and the getView(n) lookups too.
        View manageConfigLayout = View.inflate(mContext, R.layout.manage_config_page_layout, null);
        mAdapter.addView(manageConfigLayout);
        View areaPositionLayout = View.inflate(mContext, R.layout.area_position_page_layout, null);
        mAdapter.addView(areaPositionLayout);
        View rfidLayout = (View) View.inflate(mContext, R.layout.rfid_page_layout, null);
        mAdapter.addView(rfidLayout);

        mViewPager.setAdapter(mAdapter);

        // Change pager title
        mPageTitleTv.setText(mAdapter.getPageTitle(0));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                String mNewTitle = "";

                // The cases match the addView order above; a position outside 0 to 2 would leave
                // the title empty.
                switch (position)
                {
                    case 0:
                        mNewTitle = getString(R.string.TitleConfiguration);
                        break;
                    case 1:
                        mNewTitle = getString(R.string.TitleAreaPosition);
                        break;
                    case 2:
                        mNewTitle = getString(R.string.TitleRFID);
                        break;

                }
                // Change pager title
                mPageTitleTv.setText(mNewTitle);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        /* GESTIONE LA PAGINA 0 - Manage config */
        mCurrentConfigBtn = (Button) mAdapter.getView(0).findViewById(R.id.currentConfigBtn);
        // These lookups search the page views held by the adapter, so they work before the pager
        // has laid anything out.
        mNewConfigBtn = (Button) mAdapter.getView(0).findViewById(R.id.newConfigBtn);
        mConfigsListView = (ListView) mAdapter.getView(0).findViewById(R.id.configsListView);
        // The adapter starts with the empty list created in onCreate; rows appear only after
        // OnLocalDataRetrieved fills it.
        mConfigsAdapter = new LocalConfigsAdapter();
        mConfigsListView.setAdapter(mConfigsAdapter);
        mNoLocalConfigsTv = (TextView) mAdapter.getView(0).findViewById(R.id.noConfigsTv);


        /* GESTIONE LA PAGINA 1 - Area Position & Booster & TX */
        mTxLevelSpinner = (Spinner) mAdapter.getView(1).findViewById(R.id.txLevelSpinner);
        mAreaPositionSwitch = (Switch) mAdapter.getView(1).findViewById(R.id.areaPositionSwitch);
        mBoosterSwitch = (Switch) mAdapter.getView(1).findViewById(R.id.boosterSwitch);
        mAreaPositionBtn = (ImageButton) mAdapter.getView(1).findViewById(R.id.areaPositionBtn);
        mBoosterBtn = (ImageButton) mAdapter.getView(1).findViewById(R.id.boosterBtn);
        mTxLevelBtn = (ImageButton) mAdapter.getView(1).findViewById(R.id.txLevelBtn);



        /* GESTIONE DELLA PAGINA 2 - RFID */
        mProgramMasterBtn = (Button) mAdapter.getView(2).findViewById(R.id.programMasterBtn);
        mProgramSlaveBtn = (Button) mAdapter.getView(2).findViewById(R.id.programSlaveBtn);
        mResetMasterBtn = (Button) mAdapter.getView(2).findViewById(R.id.resetMasterBtn);
        mResetSlaveBtn = (Button) mAdapter.getView(2).findViewById(R.id.resetSlaveBtn);
        mProgMasterFeedBtn = (ImageButton) mAdapter.getView(2).findViewById(R.id.progMasterFeedBtn);
        mProgSlaveFeedBtn = (ImageButton) mAdapter.getView(2).findViewById(R.id.progSlaveFeedBtn);
        mResetMasterFeedBtn = (ImageButton) mAdapter.getView(2).findViewById(R.id.resetMasterFeedBtn);
        mResetSlaveFeedBtn = (ImageButton) mAdapter.getView(2).findViewById(R.id.resetSlaveFeedBtn);

        /* PAGINA 0 - Manage config */
        mCurrentConfigBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("OnClickListener", "onClick()--> prima pagina, premuto pulsante 'Current'");

                // Passes the working copy as it is; nothing is copied here.
                ClassInterface.editCurrentRemoteControlData(mRemoteControlData, true);
            }
        });
        mNewConfigBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("FragmentSettingsPages", "OnClickListener::onClick()--> prima pagina, premuto pulsante 'NEW'");

                // A new configuration keeps the button count, CAN addresses, area position,
                // booster and TX level of the current one, while every per-button flag starts
                // false and every function list starts empty.
                int buttonNumber = mRemoteControlData.getButtonNumber();
                RemoteControlData mNewRemoteControlData = new RemoteControlData();

                mNewRemoteControlData.setButtonNumber(buttonNumber);
                mNewRemoteControlData.setListCanAddress(new ArrayList<>());
                for (int i = 0; i < mRemoteControlData.getListCanAddress().size(); i++)
                {
                    // Adding at index i in a loop from 0 appends in order, so the new list matches
                    // the source order.
                    mNewRemoteControlData.getListCanAddress().add(i, mRemoteControlData.getListCanAddress().get(i));
                }
                mNewRemoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());
                mNewRemoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());
                mNewRemoteControlData.setListByPass(new ArrayList<Boolean>());
                mNewRemoteControlData.setFunctionItemsList(new ArrayList<>());
                mNewRemoteControlData.setListWithFunction(new ArrayList<Boolean>());
                mNewRemoteControlData.setListStepControl(new ArrayList<Boolean>());
                // Each per-button list gets one entry per button; with 4 buttons every Boolean
                // list holds four false values and the function list holds four empty lists.
                for (int i = 0; i < mRemoteControlData.getButtonNumber(); i++)
                {
                    mNewRemoteControlData.getListLatchUnlatch().add(i, false);
                    mNewRemoteControlData.getListSingleDoubleClick().add(i, false);
                    mNewRemoteControlData.getListByPass().add(i, false);
                    mNewRemoteControlData.getFunctionItemsList().add(i, new ArrayList<>());
                    mNewRemoteControlData.getListWithFunction().add(false);
                    mNewRemoteControlData.getListStepControl().add(false);
                    Log.d("FragmentSettingsPages", "OnClickListener::onClick()--> perché non istanzio withFunctionList e stepControlList?");
                }
                // The default wait time comes from a string resource, so that resource must hold a
                // plain integer or parseInt throws NumberFormatException.
                mNewRemoteControlData.setWaitDoubleClickTime(Integer.parseInt(getString(R.string.DefaultValueDoubleClickTime)));

                mNewRemoteControlData.setAreaPositionEnabled(mRemoteControlData.isAreaPositionEnabled());
                mNewRemoteControlData.setBoosterEnabled(mRemoteControlData.isBoosterEnabled());
                mNewRemoteControlData.setTxPowerLevel(mRemoteControlData.getTxPowerLevel());
                ClassInterface.editNewRemoteControlData(mNewRemoteControlData);
            }
        });

        /* PAGINA 1 - Area Position & Booster & TX */
        if(mConfiguration.isChooseAreaPosition()){
            mAreaPositionSwitch.setEnabled(true);
            mAreaPositionSwitch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.d("FragmentSettingsPages", "OnClickListener::onClick()");
                    // isChecked already holds the new state when onClick runs, so turning the
                    // switch on sends value 1.
                    SendDataAreaPosition(0, mAreaPositionSwitch.isChecked() ? 1 : 0);
                }
            });
        }else mAreaPositionSwitch.setEnabled(false);

        if(mConfiguration.isChooseBooster()){
            mBoosterSwitch.setEnabled(true);
            mBoosterSwitch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SendDataAreaPosition(1, mBoosterSwitch.isChecked() ? 1 : 0);
                }
            });
        }else mBoosterSwitch.setEnabled(false);

        if(mConfiguration.isChooseTxLevel()){
            mTxLevelSpinner.setEnabled(true);
            mTxLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Spinner positions are 0-based and TX levels 1-based, so position 2 means
                    // level 3. A command is sent only when the level differs from the stored one
                    // and the first callback has already passed; otherwise the flag is just
                    // cleared.
                    if (mRemoteControlData.getTxPowerLevel() != position + 1 && !firstSelection)
                    {
                        SendDataAreaPosition(2, position+1);
                    }
                    else
                        firstSelection = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }

            });
        }else mTxLevelSpinner.setEnabled(false);

        /* PAGINA 2 - RFID */
        mProgramMasterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each RFID button sends its own code; OnDataWrite matches the reply's first byte
                // against the same four codes to flash the matching icon.
                WriteRFID(CODE_PROGRAM_RFID_MASTER);
            }
        });
        mProgramSlaveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WriteRFID(CODE_PROGRAM_RFID_SLAVE);
            }
        });
        mResetMasterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WriteRFID(CODE_RESET_RFID_MASTER);
            }
        });
        mResetSlaveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WriteRFID(CODE_RESET_RFID_SLAVE);
            }
        });

        // Runs last, after all listeners are set, so the setSelection call in initData triggers
        // the spinner listener with firstSelection already true.
        initData();

        return mView;
    }


    /**
     * Initialize the layout
     */
    private void initData()
    {
        Log.d("FragmentSettingsPages", "initData()");
        // Must be set before setSelection below so that the resulting spinner callback is skipped.
        firstSelection = true;

        // The getters return Boolean objects that may be null; storing false first keeps
        // setChecked from unboxing null, which would throw NullPointerException.
        if(mRemoteControlData.isAreaPositionEnabled() == null){
            mRemoteControlData.setAreaPositionEnabled(false);
        }
        mAreaPositionSwitch.setChecked(mRemoteControlData.isAreaPositionEnabled());

        if(mRemoteControlData.isBoosterEnabled() == null){
            mRemoteControlData.setBoosterEnabled(false);
        }
        mBoosterSwitch.setChecked(mRemoteControlData.isBoosterEnabled());

        // Converts the 1-based stored level to a 0-based spinner position, so level 1 selects the
        // first entry.
        mTxLevelSpinner.setSelection(mRemoteControlData.getTxPowerLevel()-1);
    }

    @Override
    public void onResume()
    {
        Log.d("FragmentSettingsPages", "onResume()");
        super.onResume();

        // Registers this fragment with the host each time it resumes.
        ClassInterface.onResumedFragment(this);

        mRemoteDataManager.retrieveLocal();

        // Restores the first page title if the title view is still empty when the fragment
        // resumes.
        if(mPageTitleTv != null && mPageTitleTv.getText().equals("")) {
            mPageTitleTv.setText(getString(R.string.TitleConfiguration));
        }
    }


    /**
     * Programs the RFID chip as Master or Slave, or resets its previous programmation.
     *
     * @param code the operation to perform
     */
    private void WriteRFID(int code)
    {
        // All four feedback icons are hidden first, so only the one flashed by the matching reply
        // in OnDataWrite becomes visible.
        mProgMasterFeedBtn.animate().scaleX(0f).start();
        mProgMasterFeedBtn.animate().scaleY(0f).start();
        mProgSlaveFeedBtn.animate().scaleX(0f).start();
        mProgSlaveFeedBtn.animate().scaleY(0f).start();
        mResetMasterFeedBtn.animate().scaleX(0f).start();
        mResetMasterFeedBtn.animate().scaleY(0f).start();
        mResetSlaveFeedBtn.animate().scaleX(0f).start();
        mResetSlaveFeedBtn.animate().scaleY(0f).start();

        //invio il comando
        ClassInterface.sendToRemoteControl(SEND_RFID_CODE, (byte) code);
    }


    /**
     * Rows show the entries of mLocalConfigurationsList; the row position is used as the item id.
     */
    private class LocalConfigsAdapter extends BaseAdapter
    {

        private LayoutInflater mInflater;

        public LocalConfigsAdapter()
        {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return mLocalConfigurationsList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mLocalConfigurationsList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup)
        {
            // Recycled row views are reused, so every call sets the background and listeners again
            // to point at the current position.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.local_config_row, null);
            }

            // Even rows are white and odd rows light green, which gives the list alternating
            // stripes.
            if (i % 2 == 0)
            {
                convertView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else
            {
                convertView.setBackgroundColor(getResources().getColor(R.color.new_light_green));
            }

            TextView mNameTv = (TextView) convertView.findViewById(R.id.nameTv);
            mNameTv.setText(((RemoteControlData)getItem(i)).getName() + " ("+((RemoteControlData)(getItem(i))).getButtonNumber()+" btn)");
            // The name and the edit icon open the same configuration through
            // editLocalRemoteControlData.
            mNameTv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.d("FragmentSettingsPages", "OnClickListener::onClick()--> mShowSelectedConfigBtn - visualizzo: " + ((RemoteControlData)(getItem(i))).getName());
                    ClassInterface.editLocalRemoteControlData((RemoteControlData) getItem(i));
                }
            });

            ImageButton mEditConfigBtn = (ImageButton) convertView.findViewById(R.id.editConfigBtn);
            mEditConfigBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.d("FragmentSettingsPages", "OnClickListener::onClick()--> mShowSelectedConfigBtn - visualizzo: " + ((RemoteControlData)(getItem(i))).getName());
                    ClassInterface.editLocalRemoteControlData((RemoteControlData) getItem(i));
                }
            });

            ImageButton mDeleteConfigBtn = (ImageButton) convertView.findViewById(R.id.deleteConfigBtn);
            mDeleteConfigBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Deleting goes through a confirmation dialog; nothing is removed until the
                    // user confirms.
                    showDeleteConfigDialog((RemoteControlData) getItem(i));
                }
            });

            return convertView;
        }
    }

    /**
     * Handles the operations of the local configurations list retrieval
     *
     * @param outCode   Returned code
     * @param outValue  Returned value
     */
    public void OnLocalDataRetrieved(int outCode, List<RemoteControlData> outValue)
    {
        // Only SUCCESS changes the list; ERROR is logged and leaves the current rows in place, and
        // any other code is ignored.
        if (outCode == SUCCESS)
        {
            // config read ok
            Log.d("FragmentSettingsPages", "OnLocalDataRetrieved()--> lista delle configurazioni letta");

            // Clearing and refilling the same list object keeps the adapter reading the list it
            // already uses.
            mLocalConfigurationsList.clear();
            mLocalConfigurationsList.addAll(outValue);
            mConfigsAdapter.notifyDataSetChanged();

            // An empty result hides the list and shows the "no configurations" text; the delete
            // dialog applies the same rule after a removal.
            if (mLocalConfigurationsList.size() == 0)
            {
                mConfigsListView.setVisibility(View.GONE);
                mNoLocalConfigsTv.setVisibility(View.VISIBLE);
            }
            else
            {
                mConfigsListView.setVisibility(View.VISIBLE);
                mNoLocalConfigsTv.setVisibility(View.GONE);
            }

            List<String> mSpinnerLabels = new ArrayList<>();
            for (RemoteControlData config : outValue)
            {
                mSpinnerLabels.add(config.getName());
            }
        }
        else if (outCode == ERROR)
        {
            Log.d("FragmentSettingsPages", "OnLocalDataRetrieved()--> errore nella lettura della lista delle configurazioni");
        }
    }

    public void OnLocalDataAdded(int outCode, int outValue)
    {

    }

    /**
     * Sends the area position, booster and TX level settings to the remote control
     */
    private void SendDataAreaPosition(int code, int value)
    {
        Log.d("FragmentSettingsPages", "SendDataAreaPosition()--> code: "+code+" value: "+value);
        mAreaPositionBtn.animate().scaleX(0f).start();
        mAreaPositionBtn.animate().scaleY(0f).start();
        mBoosterBtn.animate().scaleX(0f).start();
        mBoosterBtn.animate().scaleY(0f).start();
        mTxLevelBtn.animate().scaleX(0f).start();
        mTxLevelBtn.animate().scaleY(0f).start();

        // All page 1 controls stay disabled until OnDataWrite confirms the command, so only one
        // change can be pending in globalCode and globalValue at a time.
        mTxLevelSpinner.setEnabled(false);
        mAreaPositionSwitch.setEnabled(false);
        mBoosterSwitch.setEnabled(false);
        //preparo il byte che costituirà il value da inviare
        String bits = "00";
        // Example: stored TX level 3 gives "0011"; for code 0 with booster on and value 1 the
        // result is "001111", which parses to 15.
        bits += Integer.toBinaryString(mRemoteControlData.getTxPowerLevel());
        switch (code)
        {
            case 0:
                bits += (mRemoteControlData.isBoosterEnabled() ? "1": "0")+ value;
                break;
            case 1:
                bits += value +(mRemoteControlData.isAreaPositionEnabled() ? "1": "0");
                break;
            case 2:
                // For a TX change the level bits are rebuilt from the new value, e.g. value 2
                // gives "0010" followed by the booster and area position bits.
                bits = "00" + Integer.toBinaryString(value);
                bits += (mRemoteControlData.isBoosterEnabled() ? "1": "0")+(mRemoteControlData.isAreaPositionEnabled() ? "1": "0");
                break;
            default:
                bits = "00000000";
        }

        // Parsed in base 2; Byte.parseByte throws NumberFormatException for any result above 127.
        byte bufferByte = Byte.parseByte(bits, 2);

        globalCode = code;
        globalValue = value;

        ClassInterface.sendToRemoteControl(SEND_AREA_POSITION_DATA, bufferByte);
    }

    /**
     * Handles the remote control's confirmation of a written command
     *
     * @param characteristic    BLE data sent by the remote control
     */
    public void OnDataWrite(BluetoothGattCharacteristic characteristic)
    {
        Log.d("FragmentSettingsPages", "OnDataWrite()");
        // The first byte of the written value identifies the command that was echoed back.
        if (characteristic.getValue()[0] == SEND_AREA_POSITION_DATA)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The change held since SendDataAreaPosition is written into the working copy
                    // only now, after the remote control has answered.
                    switch (globalCode)
                    {
                        case 0:
                            if (globalValue == 1)
                                mRemoteControlData.setAreaPositionEnabled(true);
                            else mRemoteControlData.setAreaPositionEnabled(false);
                            AnimateView(mAreaPositionBtn);
                            break;
                        case 1:
                            if (globalValue == 1)
                                mRemoteControlData.setBoosterEnabled(true);
                            else mRemoteControlData.setBoosterEnabled(false);
                            AnimateView(mBoosterBtn);
                            break;
                        case 2:
                            mRemoteControlData.setTxPowerLevel(globalValue);
                            AnimateView(mTxLevelBtn);
                            break;
                    }

                    // Only controls the configuration allows are re-enabled, matching what
                    // onCreateView enabled.
                    if(mConfiguration.isChooseTxLevel()){
                        mTxLevelSpinner.setEnabled(true);
                    }
                    if(mConfiguration.isChooseAreaPosition()){
                        mAreaPositionSwitch.setEnabled(true);
                    }
                    if(mConfiguration.isChooseBooster()){
                        mBoosterSwitch.setEnabled(true);
                    }

                    // Saves the whole working copy through the host after each confirmed change.
                    ClassInterface.SaveRemoteControlData(mRemoteControlData);

                }
            });
        }
        else if (characteristic.getValue()[0] == CODE_PROGRAM_RFID_MASTER || characteristic.getValue()[0] == CODE_PROGRAM_RFID_SLAVE || characteristic.getValue()[0] == CODE_RESET_RFID_MASTER || characteristic.getValue()[0] == CODE_RESET_RFID_SLAVE)
        {
            // AnimateView already posts to the UI thread, so this branch calls it directly.
            switch (characteristic.getValue()[0])
            {
                case CODE_PROGRAM_RFID_MASTER:
                    AnimateView(mProgMasterFeedBtn);
                    break;
                case CODE_PROGRAM_RFID_SLAVE:
                    AnimateView(mProgSlaveFeedBtn);
                    break;
                case CODE_RESET_RFID_MASTER:
                    AnimateView(mResetMasterFeedBtn);
                    break;
                case CODE_RESET_RFID_SLAVE:
                    AnimateView(mResetSlaveFeedBtn);
                    break;
            }
        }
    }

    /**
     * Animates the image of the given view on the UI
     *
     * @param viewToAnimate view to show briefly and hide again
     */
    private void AnimateView(final View viewToAnimate)
    {
        // The scale changes run on the UI thread, so this can be called from any thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Scaling to 1 shows the icon that WriteRFID or SendDataAreaPosition hid by
                // scaling it to 0.
                viewToAnimate.animate().scaleX(1f).start();
                viewToAnimate.animate().scaleY(1f).start();

                // Example: an icon shown at time 0 is scaled back to 0 at about 2000 ms; a second
                // call within that window posts a second hide.
                handlerAnimation.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        viewToAnimate.animate().scaleX(0f).start();
                        viewToAnimate.animate().scaleY(0f).start();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Updates the RCData attribute with an external configuration
     *
     * @param filledRCData  Updated configuration
     */
    public void updateRemoteControlData(RemoteControlData filledRCData)
    {
        Log.d("FragmentSettingsPages", "updateRemoteControlData()--> config name: "+filledRCData.getName());
        // The fragment keeps its own copy, so later edits to its lists do not change the lists of
        // filledRCData.
        copyOriginalRemoteControlData(filledRCData);

        // Aggiorno il bottone in alto con il current RC
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null name shows "(unnamed)" on the button; a null button, as before
                // onCreateView, is skipped.
                if (mRemoteControlData.getName() != null)
                {
                    if (mCurrentConfigBtn != null)
                    {
                        mCurrentConfigBtn.setText(getString(R.string.current_upper_label) + " (" + mRemoteControlData.getName() + ")");
                    }
                }
                else
                {
                    if (mCurrentConfigBtn != null)
                    {
                        mCurrentConfigBtn.setText(getString(R.string.current_upper_label) + " (unnamed)");
                    }
                }
            }
        });
    }

    /**
     * Initialize and load all values of the given configuration
     *
     * @param filledRCData  Updated configuration
     */
    private void copyOriginalRemoteControlData(RemoteControlData filledRCData)
    {
        // Every list is a new ArrayList filled from the source, so the containers are separate but
        // the elements are shared.
        mRemoteControlData = new RemoteControlData();

        mRemoteControlData.setButtonNumber(filledRCData.getButtonNumber());

        mRemoteControlData.setName(filledRCData.getName());

        mRemoteControlData.setFunctionItemsList(new ArrayList<>());
        // One inner list is made per button; if the source has no function list or a null entry
        // for a button, that button keeps an empty list. The outer source list must hold at least
        // getButtonNumber entries.
        for (int i = 0; i < filledRCData.getButtonNumber(); i++)
        {
            mRemoteControlData.getFunctionItemsList().add(new ArrayList<>());
            if(filledRCData.getFunctionItemsList() != null && filledRCData.getFunctionItemsList().get(i) != null) {
                ((List) mRemoteControlData.getFunctionItemsList().get(i)).addAll((Collection) filledRCData.getFunctionItemsList().get(i));
            }
        }

        mRemoteControlData.setWaitDoubleClickTime(filledRCData.getWaitDoubleClickTime());

        mRemoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());
        // Unlike the function lists, these source lists are copied without null checks, so a null
        // list throws NullPointerException from addAll.
        mRemoteControlData.getListSingleDoubleClick().addAll(filledRCData.getListSingleDoubleClick());

        mRemoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());
        mRemoteControlData.getListLatchUnlatch().addAll(filledRCData.getListLatchUnlatch());

        mRemoteControlData.setAreaPositionEnabled(filledRCData.isAreaPositionEnabled());
        mRemoteControlData.setBoosterEnabled(filledRCData.isBoosterEnabled());
        mRemoteControlData.setTxPowerLevel(filledRCData.getTxPowerLevel());

        mRemoteControlData.setListCanAddress(new ArrayList<>());
        mRemoteControlData.getListCanAddress().addAll(filledRCData.getListCanAddress());

        mRemoteControlData.setListByPass(new ArrayList<Boolean>());
        mRemoteControlData.getListByPass().addAll(filledRCData.getListByPass());

        mRemoteControlData.setByPassOutput(filledRCData.getByPassOutput());

        mRemoteControlData.setListWithFunction(new ArrayList<Boolean>());
        mRemoteControlData.getListWithFunction().addAll(filledRCData.getListWithFunction());

        mRemoteControlData.setListStepControl(new ArrayList<Boolean>());
        mRemoteControlData.getListStepControl().addAll(filledRCData.getListStepControl());


    }

    /**
     * Manages the configuration deletion
     *
     * @param configurationToDelete Configuration to delete
     */
    private void showDeleteConfigDialog(final RemoteControlData configurationToDelete)
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_local_config_dialog_layout);
        // Not cancelable, so the dialog closes only through its two buttons.
        dialog.setCancelable(false);

        final TextView explanationTv = (TextView) dialog.findViewById(R.id.descriptionTv);
        explanationTv.setText(String.format(getString(R.string.delete_local_config_expl_label), configurationToDelete.getName()));

        Button mCancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
        Button mDeleteBtn = (Button) dialog.findViewById(R.id.deleteBtn);

        mCancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        mDeleteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // Deletion is by configuration name; the list row is removed only if the data
                // manager reports success.
                if (mRemoteDataManager.deleteConfiguration(configurationToDelete.getName()))
                {
                    Log.d("FragmentSettingsPages", "OnClickListener::onClick()--> configurazione rimossa");
                    // remove(Object) finds the entry by equals, so the same object passed to this
                    // dialog is the one removed.
                    mLocalConfigurationsList.remove(configurationToDelete);
                    mConfigsAdapter.notifyDataSetChanged();
                    //todo controllare che mView != null
                    Snackbar.make(mView, getString(R.string.configuration_removed_label), Snackbar.LENGTH_LONG).show();

                    if (mLocalConfigurationsList.size() == 0)
                    {
                        mConfigsListView.setVisibility(View.GONE);
                        mNoLocalConfigsTv.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mConfigsListView.setVisibility(View.VISIBLE);
                        mNoLocalConfigsTv.setVisibility(View.GONE);
                    }
                }
                else
                {
                    Log.d("FragmentSettingsPages", "OnClickListener::onClick()--> ERRORE configurazione non rimossa");
                    // On failure the list is left unchanged and only an error message is shown.
                    Snackbar.make(mView, getString(R.string.error_removing_configuration_label), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        dialog.show();
    }


}
