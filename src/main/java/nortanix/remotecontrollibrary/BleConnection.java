/*
 * Manages one Bluetooth LE link between an Android app and a remote-control board. It scans for an
 * advertiser whose name contains the board name, connects, and keeps one notifying read
 * characteristic and one write characteristic from the third GATT service. Outgoing packets go
 * through two queues that a 100 ms scheduler drains. Incoming notifications go to the host through
 * InterfaceBleConnection or, while a configuration read is running, into
 * retrieveRemoteControlData, which builds a RemoteControlData through a chain of request/response
 * steps. sendRemoteControlData encodes the same structure into 20-byte packets and then starts
 * that read-back. Flags, attempt counters and queues are shared between the GATT callbacks, the
 * AsyncTasks, the scheduler threads and the caller, and the queues are guarded by this object's
 * lock.
 */
package nortanix.remotecontrollibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nortanix.remotecontrollibrary.Class.FunctionItem;
import nortanix.remotecontrollibrary.Class.RemoteControlData;
import nortanix.remotecontrollibrary.Class.WritingPackage;
import nortanix.remotecontrollibrary.Interfaces.InterfaceBleConnection;

import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_PWM_FREQUENCY;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_PWM_MAX;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_PWM_MIN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_DOWN;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RAMP_UP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_REQUEST_BUTTON_NUMBER;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_REQUEST_BY_PASS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_REQUEST_CAN_ADDRESS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_REQUEST_FUNCTION;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_REQUEST_LATCH_UNLATCH;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_REQUEST_SINGLE_DOUBLE_CLICK;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RESPONSE_BUTTON_NUMBER;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RESPONSE_BY_PASS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RESPONSE_CAN_ADDRESS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RESPONSE_FUNCTION;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RESPONSE_LATCH_UNLATCH;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_RESPONSE_SINGLE_DOUBLE_CLICK;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_UP;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_UP_LATCH;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CODE_WAIT;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.CONNECTION_ERROR;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.MTU;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SCAN_ERROR;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_BY_PASS_CODE;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_FUNCTION_ITEMS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_LATCH_UNLATCH_CODE;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_SINGLE_DOUBLE_CLICK_CODE;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SEND_STEP_CONTROL_ITEMS;
import static nortanix.remotecontrollibrary.Class.ConstantContainer.SUCCESS;

/**
 * Construct with a Context that implements InterfaceBleConnection. Construction alone schedules
 * the first scan, so there is no separate start call, and every later event reaches the host
 * through that interface.
 */
public class BleConnection
{
	//=========================================================================================================================
	//**************************************************************   VARIABLES   **********************************************************
	//==========================================================================================================================
	private BluetoothManager    bleManager;
	/**
	 * Re-read from the system service on each reset; the scan loop polls its isEnabled state once
	 * a second before any scan starts.
	 */
	private BluetoothAdapter    bleAdapter;
	private LocationManager     locManager;

	/**
	 * Set on each ScanTask run; every stopScan call in this class passes cbScan, the same callback
	 * the scan was started with.
	 */
	private BluetoothLeScanner  mLEScanner;
	private BluetoothDevice     device;
	/**
	 * Assigned only in onServicesDiscovered, not when connectGatt is called, so the queue
	 * runnables and askForRemoteRssi do nothing until service discovery has finished at least
	 * once.
	 */
	private BluetoothGatt       gatt;


	/**
	 * True from the first matching scan result until the next scan starts or disconnectByUser
	 * runs; while true, further matching results do not start a second Connect task.
	 */
	private boolean Connecting;

	/**
	 * Each counts runs of its AsyncTask; the tenth run reports an error instead of scanning or
	 * connecting, and a successful connection resets both to zero.
	 */
	private int mScanAttempts;
	private int connectionAttemps;
	private Connect             ConnectionTask;
	private ScanTask            mScanTask;
	/**
	 * Becomes true only once services are discovered and the scheduler is running, not on
	 * STATE_CONNECTED; WriteRunnable reads it to tell a refused write on a live link from one on a
	 * dropped link.
	 */
	private boolean             connected;

	//CALLBACKS
	private Context context;
	/**
	 * The Context cast to the listener. Calls arrive on whichever thread raises them: the main
	 * looper, an AsyncTask worker thread, a scheduler thread or the thread delivering GATT
	 * callbacks.
	 */
	private InterfaceBleConnection ClassInterface;

	private String boardName;
	/**
	 * Carries the name passed to sendRemoteControlData over to the RemoteControlData built by the
	 * next read-back, where it is consumed and set back to null.
	 */
	private String mConfigurationName;

	/**
	 * Bound to the main looper, so the scan-start poll and the disconnect in disconnectByUser run
	 * on the main thread.
	 */
	private Handler mHandler = null;
	private ScheduledThreadPoolExecutor schPool;
	/**
	 * Both queues are FIFO with the head at index 0; a packet leaves only once the stack has
	 * accepted it.
	 */
	private List<BluetoothGattCharacteristic> ReadQueue;
	private List<WritingPackage> WriteQueue;

	/**
	 * True from disconnectByUser until the next STATE_DISCONNECTED callback, which then skips the
	 * automatic rescan and clears it.
	 */
	private boolean mDisconnectByUser = false;
	/**
	 * True from retrieveRemoteControlData(null) until the CAN address reply has been decoded;
	 * while true, onCharacteristicChanged can route notifications to the decoder.
	 */
	private boolean mRetrievingData;

	/**
	 * onServicesDiscovered clears before each add, so each list holds at most one entry, and every
	 * get(0) elsewhere relies on discovery having filled it.
	 */
	private List<BluetoothGattCharacteristic> ReadCharacterististics;
	private List<BluetoothGattCharacteristic> WriteCharacterististics;

	private String macAddress;

	/**
	 * Filled one reply at a time. Each section is decoded only while its field is still null (or
	 * the button count is still zero), so a repeated notification of the same reply is ignored.
	 */
	private RemoteControlData remoteControlData;

	private Runnable ReadRunnable,WriteRunnable;

	/**
	 * Gates the verbose logs for reads, notifications and RSSI; it is false and never changed
	 * here.
	 */
	private boolean D = false;

	//==========================================================================================================================
	//**************************************************************   METHODS   *********************************************************
	//==========================================================================================================================

	public BleConnection (Context ctx, String board)
	{
	// The board name is set before initVariables because the scan that method schedules matches
	// advertised names against it.
	Log.d("BleConnection","BleConnection()--> board name: " + board );
	//ASSOCIO IL NOME DELLA SCHEDA ALLA VARIABILE CORRISPONDENTE
	setBoardName(board);
	context = ctx;
	initVariables();
	}

	/**
	 * Sets up the lists, the handler and the Bluetooth service. It builds the two queue runnables
	 * without scheduling them and posts the first scan attempt. The call to
	 * setScheduleReadWriteState(false) finds no pool yet and does nothing.
	 */
	private void initVariables()
	{
	mRetrievingData = false;
	// Throws ClassCastException unless the Context passed to the constructor implements
	// InterfaceBleConnection.
	ClassInterface =  (InterfaceBleConnection)context;
	mHandler = new Handler(Looper.getMainLooper());

	ReadCharacterististics = new ArrayList<>();
	WriteCharacterististics = new ArrayList<>();

	mScanAttempts = 0;
	connectionAttemps = 0;
	connected = false;

	ReadQueue = new ArrayList<>();
	WriteQueue = new ArrayList<>();

	setScheduleReadWriteState(false);

	setBleManager((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
	setBleAdapter(getBleManager().getAdapter());

	ReadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads wait until the write queue is empty, so writes always go first. The head is
			// removed only when the stack accepts the read; otherwise it is retried on the next
			// tick. The queues are shared with the callers, so every use holds this connection's
			// lock.
			synchronized (BleConnection.this)
			{
				if (ReadQueue.size() > 0 && getGatt() != null && WriteQueue.size() == 0)
				{
					Log.d("BleConnection", "ReadRunnable::run()");
					// readCharacteristic returns false when the stack refuses the request, for
					// example while another GATT operation is pending; the head then stays in
					// place for the next tick.
					if (getGatt().readCharacteristic(ReadQueue.get(0)))
					{
						ReadQueue.remove(0);
					}
				}
			}
		}
	};

		// Sends the head of the write queue once per tick. The bytes are set on the characteristic
		// just before the write, because all queued packets here share the same characteristic
		// object, so a packet's data must not be applied until it reaches the head.
		WriteRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (BleConnection.this)
				{
					if (WriteQueue.size() > 0 && getGatt() != null)
					{
						WriteQueue.get(0).getCharacteristic().setValue(WriteQueue.get(0).getData());
						boolean result;
						result = getGatt().writeCharacteristic(WriteQueue.get(0).getCharacteristic());
						Log.d("BleConnection","WriteRunnable::run()--> Writing: " + Arrays.toString(WriteQueue.get(0).getData()) + ": " + (result ? "success" : "error"));
						// When the write is accepted, the packet is dequeued. When it is refused
						// on a live link, it stays and is retried 100 ms later. When it is refused
						// after the link dropped, every pending packet is discarded and the host
						// is told once.
						if (result)
						{
							WriteQueue.remove(0);
						}
						else if (!isConnected())
						{
							Log.d("BleConnection","WriteRunnable::run()--> errore su scrittura perché connessione caduta");
							WriteQueue.clear();
							ClassInterface.onWriteErrorForConnectionDown();
						}
					}
				}
			}
		};
	//AVVIO LA SCANSIONE DOPO 1 SECONDO, RIPROVANDO OGNI SECONDO FINCHE' IL BLUETOOTH NON E' ABILITATO
	mHandler.postDelayed(new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the main looper. While the adapter is off it reposts itself every 1000 ms,
			// so scanning starts about a second after Bluetooth is switched on and never runs
			// while it is off.
			if (!(getBleAdapter().isEnabled()))
			{
				mHandler.postDelayed(this, 1000);
			}
			else
			{
				Log.d("BleConnection", "resetAndIstantiate()--> AVVIO SCANSIONE");
				mScanTask = new ScanTask();
				mScanTask.execute();
			}
		}
	}, 1000);
	}

	/**
	 * The RSSI arrives later in onReadRemoteRssi and goes to onRssRead; nothing is requested until
	 * a discovered connection has set gatt.
	 */
	public void askForRemoteRssi()
	{
		if (gatt != null)
		{
			gatt.readRemoteRssi();
		}
	}

	/**
	 * Writes the notification enable or disable value into the characteristic's first descriptor
	 * and sends it, then turns local delivery on or off. Returns whether the descriptor write was
	 * accepted. Any exception, such as a characteristic with no descriptors, gives false instead
	 * of propagating.
	 */
	private boolean activateNotificationOnCharacteristic(BluetoothGattCharacteristic characteristic ,Boolean notification)
	{
			boolean result;

			try
			{
				if (notification)
				{
					characteristic.getDescriptors().get(0).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					result = getGatt().writeDescriptor(characteristic.getDescriptors().get(0));
					// The local registration is what makes onCharacteristicChanged fire for this
					// characteristic; the descriptor write is what asks the peripheral to send.
					getGatt().setCharacteristicNotification(characteristic, true);

					Log.d("BleConnection","activateNotificationOnCharacteristic()--> Notification enabled on " + characteristic.getUuid() + " with result: " + result);
				}
				else
				{
					characteristic.getDescriptors().get(0).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					result = getGatt().writeDescriptor(characteristic.getDescriptors().get(0));
					getGatt().setCharacteristicNotification(characteristic, false);

					Log.d("BleConnection","activateNotificationOnCharacteristic()--> Notification disabled on" + characteristic.getUuid() + " with result: " + result);
				}
				return result;
			}
			catch (Exception e)
			{

				return false;
			}
	}

	/**
	 * Reads the board's configuration as a chain of single requests on the write characteristic,
	 * each queued only when the previous reply arrives: button count, latch/unlatch, single/double
	 * click, function data for each button from 0, by-pass, then CAN addresses. Call it with null
	 * to start. onCharacteristicChanged then passes each reply back in. The last step clears
	 * mRetrievingData and hands the result to RemoteControlDataRetrieved.
	 */
	@SuppressWarnings("ConstantConditions")
	public void retrieveRemoteControlData (BluetoothGattCharacteristic characteristic)
	{
		//se la caratteristica è null stiamo chiedendo una nuova struttura remoteControlData al dispositivo
		//->preparo array di byte da inviare al dispositivo remoto con il primo byte che contiene il codice di richiesta del numero di pulsanti
		if (characteristic == null)
		{
			Log.d("BleConnection","retrieveRemoteControlData()--> characteristic null: chiedo CODE_REQUEST_BUTTON_NUMBER");

			// The flag is raised before the request is queued, so routing to this method is
			// already on when the reply comes back.
			mRetrievingData = true;
			remoteControlData = new RemoteControlData();
			remoteControlData.setName(mConfigurationName);
			mConfigurationName = null;

			Log.d("BleConnection","retrieveRemoteControlData()--> istanziato oggetto RemoteControlData e associato nome: " + remoteControlData.getName());

			byte [] request = new byte[1];
			request[0] = CODE_REQUEST_BUTTON_NUMBER;
			addOnWriteQueue(WriteCharacterististics.get(0),request);
		}
		else
		{
			Log.d("BleConnection","retrieveRemoteControlData()--> characteristic code response: " + String.valueOf(unsignedToBytes(characteristic.getValue()[0])));
			Log.d("BleConnection","retrieveRemoteControlData()--> caratteristica ricevuta print to array: " + Arrays.toString(characteristic.getValue()));

			// The switch uses the signed first byte, so 0xFF appears as -1. Reply codes with no
			// case are dropped silently.
			switch (characteristic.getValue()[0])
			{
				// No next request is queued after an error reply, so the chain stops here and
				// mRetrievingData stays true.
				case -1:
					Log.d("BleConnection","retrieveRemoteControlData()--> CODE_RESPONSE_ERROR - il dispositivo esterno ha inviato un messaggio 0xFF di errore!");
					break;

				case CODE_RESPONSE_BUTTON_NUMBER:
					// A count of zero means this reply has not been handled yet; later copies of
					// it are ignored.
					if (remoteControlData.getButtonNumber() == 0)
					{
						// Read unsigned, so 0xC8 gives 200 buttons rather than a negative count.
						remoteControlData.setButtonNumber(unsignedToBytes(characteristic.getValue()[1]));
						Log.d("BleConnection","retrieveRemoteControlData()--> CODE_RESPONSE_BUTTON_NUMBER numero di pulsanti: "+ remoteControlData.getButtonNumber());

						byte[] request = new byte[1];
						request[0] = CODE_REQUEST_LATCH_UNLATCH;
						addOnWriteQueue(WriteCharacterististics.get(0), request);
					}
					break;

				case CODE_RESPONSE_LATCH_UNLATCH:

					if (remoteControlData.getListLatchUnlatch() == null)
					{
						remoteControlData.setListLatchUnlatch(new ArrayList<Boolean>());
						//il primo indice è associato al bit meno significativo del primo byte restituito, comprendendo fino a 8 indici ossia 8 bit
						int responseByteIndex = 1;
						for (int i = 0; i < remoteControlData.getButtonNumber(); i++)
						{
							// Button i is bit i-(responseByteIndex-1)*8 of byte responseByteIndex.
							// With 10 buttons and bytes 1 and 2 equal to 0x05 and 0x02, buttons 0
							// and 2 come from bits 0 and 2 of byte 1, and button 9 from byte 2 at
							// bit 9-8=1.
							remoteControlData.getListLatchUnlatch().add(i,GeneralMethod.isBitSet(characteristic.getValue()[responseByteIndex],i - (responseByteIndex-1)*8));

							// After every eighth button the next response byte is used.
							if (((i + 1) % 8) == 0)
							{
								responseByteIndex++;
							}
						}
						Log.d("BleConnection", "retrieveRemoteControlData()--> CODE_RESPONSE_LATCH_UNLATCH listLatchUnlatch: " + remoteControlData.getListLatchUnlatch().toString());

						byte[] request = new byte[1];
						request[0] = CODE_REQUEST_SINGLE_DOUBLE_CLICK;
						addOnWriteQueue(WriteCharacterististics.get(0), request);
					}
					break;

				case CODE_RESPONSE_CAN_ADDRESS:
					if (remoteControlData.getListCanAddress() == null)
					{
						remoteControlData.setListCanAddress(new ArrayList<Integer>());
						//gli indici dei primi 6 elementi della lista sono gli indirizzi CAN (si contano dal primo all'ultimo secondo la sequenza con cui essi sono stati restituiti dal dispositivo remoto)
						//ai valori diversi da zero viene sommato 256
						int canAddress = unsignedToBytes(characteristic.getValue()[1]);
						// Each byte is read unsigned before 256 is added. Worked numbers: 0x05
						// becomes 261, 0x85 becomes 389, and 0x00 stays 0. Bytes 1 to 6 fill list
						// positions 0 to 5 in order.
						canAddress = canAddress != 0 ? canAddress + 256 : canAddress;
						remoteControlData.getListCanAddress().add(0,canAddress);

						canAddress = unsignedToBytes(characteristic.getValue()[2]);
						canAddress = canAddress != 0 ? canAddress + 256 : canAddress;
						remoteControlData.getListCanAddress().add(1, canAddress);

						canAddress = unsignedToBytes(characteristic.getValue()[3]);
						canAddress = canAddress != 0 ? canAddress + 256 : canAddress;
						remoteControlData.getListCanAddress().add(2,canAddress);

						canAddress = unsignedToBytes(characteristic.getValue()[4]);
						canAddress = canAddress != 0 ? canAddress + 256 : canAddress;
						remoteControlData.getListCanAddress().add(3,canAddress);

						canAddress = unsignedToBytes(characteristic.getValue()[5]);
						canAddress = canAddress != 0 ? canAddress + 256 : canAddress;
						remoteControlData.getListCanAddress().add(4,canAddress);

						canAddress = unsignedToBytes(characteristic.getValue()[6]);
						canAddress = canAddress != 0 ? canAddress + 256 : canAddress;
						remoteControlData.getListCanAddress().add(5,canAddress);

						// The flag is cleared before the callback, so every notification from here
						// on goes to DataReceived.
						mRetrievingData = false;

						Log.d("BleConnection","retrieveRemoteControlData()--> CODE_RESPONSE_CAN_ADDRESS CAN address: " +  remoteControlData.getListCanAddress().toString());
						Log.d("BleConnection","retrieveRemoteControlData()--> CODE_RESPONSE_CAN_ADDRESS CAN - stato retrieving data: " + mRetrievingData);

						//NOTIFICO CHE L'OPERAZIONE DI RECUPERO RemoteControlData è terminata
						Log.d("BleConnection","retrieveRemoteControlData()--> CODE_RESPONSE_CAN_ADDRESS CAN - comunico alla MasterActivity il RemoteControlData letto dal dispositivo esterno");
						ClassInterface.RemoteControlDataRetrieved(SUCCESS, remoteControlData,this);
					}
					break;

				case CODE_RESPONSE_SINGLE_DOUBLE_CLICK:
					if (remoteControlData.getListSingleDoubleClick() == null)
					{
						remoteControlData.setListSingleDoubleClick(new ArrayList<Boolean>());
						// Byte 1 carries the wait time in tens: 0x1E (30) becomes 300.
						remoteControlData.setWaitDoubleClickTime(unsignedToBytes(characteristic.getValue()[1]) * 10);

						Log.d("BleConnection", "retrieveRemoteControlData()--> CODE_RESPONSE_SINGLE_DOUBLE_CLICK Wait double click: " + unsignedToBytes(characteristic.getValue()[1]) * 10);
						//il primo indice è associato al bit di indice 2 del terzo byte restituito
						int responseByteIndex = 2;

						for (int i = 0; i < remoteControlData.getButtonNumber(); i++)
						{
							// Byte 2 holds buttons 0-5 in bits 2-7, and its bits 0-1 carry no
							// button. At i=5, (i+3)%8 is 0, so button 6 moves to bit 6+2-8=0 of
							// byte 3, which then holds buttons 6-13. This is the same layout that
							// sendRemoteControlData encodes.
							remoteControlData.getListSingleDoubleClick().add(i,GeneralMethod.isBitSet(characteristic.getValue()[responseByteIndex], i + 2 - (responseByteIndex - 2) * 8));

							if (((i + 3) % 8) == 0)
							{
								responseByteIndex++;
							}
						}
						Log.d("BleConnection", "retrieveRemoteControlData()--> CODE_RESPONSE_SINGLE_DOUBLE_CLICK listSingleDoubleClick: " + remoteControlData.getListSingleDoubleClick().toString());

						// Function data is requested per button, starting with button 0 in byte 1.
						byte[] request = new byte[2];
						request[0] = CODE_REQUEST_FUNCTION;
						request[1] = 0;

						addOnWriteQueue(WriteCharacterististics.get(0), request);
					}
					break;

				case CODE_RESPONSE_FUNCTION:
					if (remoteControlData.getFunctionItemsList() == null)
					{
						remoteControlData.setFunctionItemsList(new ArrayList<List<FunctionItem>>());
					}
					if (remoteControlData.getListWithFunction() == null)
					{
						remoteControlData.setListWithFunction(new ArrayList<Boolean>());
					}
					if (remoteControlData.getListStepControl() == null)
					{
						remoteControlData.setListStepControl(new ArrayList<Boolean>());
					}

					//l'indice del pulsante è il SECONDO BYTE RESTITUITO (il primo è il codice di risposta)
					int buttonReference = characteristic.getValue()[1] & 0xFF;

					//gestisco la risposta solo se riguarda il prossimo pulsante atteso
					if (!(remoteControlData.getFunctionItemsList().size() == buttonReference))
					{
						break;
					}

					List<FunctionItem> withFunctions = new ArrayList<>();
					List<FunctionItem> stepControl = new ArrayList<>();

					//IL TERZO BYTE INDICA IL TIPO DI ITEM RESTITUITO (0xFE = STEP CONTROL, ALTRIMENTI WITH FUNCTION)

					Log.d("BleConnection","retrieveRemoteControlData()--> terzo byte: " + characteristic.getValue()[2]);

					// In step-control layout, bytes 3-7 are ramp up, ramp down, PWM min, PWM max
					// and PWM frequency. Byte 3 counts as unset when it is 0xFE, and bytes 4-7
					// when they are 0xFF. Unset values add no item, so the list holds only the set
					// ones, in that order.
					if ((characteristic.getValue()[2] & 0xFF) == 0xFE)
					{
						if ((characteristic.getValue()[3] & 0xFF) != 0xFE) {    // Check funziona rampUp
							FunctionItem item = new FunctionItem(CODE_RAMP_UP,characteristic.getValue()[3] & 0xFF,true);
							stepControl.add(item);
							Log.d("BleConnection","retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference +  " item value ramp up: " + item.getValue());
						}
						else
						{
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference + " item value ramp up: NOT SET " +  (characteristic.getValue()[3] & 0xFF));
						}
						if ((characteristic.getValue()[4] & 0xFF) != 0xFF) {    // Check funziona rampDown
							FunctionItem item = new FunctionItem(CODE_RAMP_DOWN, characteristic.getValue()[4] & 0xFF,true);
							stepControl.add(item);
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference +  " item value ramp down: " + item.getValue());
						}
						else
						{
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference + " item value ramp down NOT SET: " +  (characteristic.getValue()[4] & 0xFF));
						}
						if ((characteristic.getValue()[5] & 0xFF) != 0xFF) {    // Check funziona pwmMin
							FunctionItem item = new FunctionItem(CODE_PWM_MIN, characteristic.getValue()[5] & 0xFF,true);
							stepControl.add(item);
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference +  " item value pwm min: " + item.getValue());
						}
						else
						{
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference + " item value pwm min NOT SET: " +  (characteristic.getValue()[5] & 0xFF));
						}
						if ((characteristic.getValue()[6] & 0xFF) != 0xFF) {    // Check funziona pwmMax
							FunctionItem item = new FunctionItem(CODE_PWM_MAX, characteristic.getValue()[6] & 0xFF,true);
							stepControl.add(item);
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference +  " item value pwm max: " + item.getValue());
						}
						else
						{
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference + " item value pwm max NOT SET: " +  (characteristic.getValue()[6] & 0xFF));
						}
						if ((characteristic.getValue()[7] & 0xFF) != 0xFF) {    // Check funziona pwmFreq
							FunctionItem item = new FunctionItem(CODE_PWM_FREQUENCY, characteristic.getValue()[7] & 0xFF,true);
							stepControl.add(item);
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference +  " item value pwm freq: " + item.getValue());
						}
						else
						{
							Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference + " item value pwm freq NOT SET: " +  (characteristic.getValue()[7] & 0xFF));
						}
						Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL buttonReference: " + buttonReference + " supportList size: " + stepControl.size());

					}
					else
					{
						//coppie tipo/valore fino al terminatore 0xFF
						int i = 2;
						// Pairs are read while the type index is below length-2, so a 20-byte
						// value allows pairs starting at 2, 4, ..., 16, at most 8 in total.
						// Example: bytes 2-6 as UP, 5, WAIT, 3, 0xFF give UP 5, then WAIT 30, then
						// stop at index 6.
						while (i < characteristic.getValue().length - 2 && (characteristic.getValue()[i] & 0xFF) != 0xFF)
						{
							FunctionItem item = new FunctionItem();

							int type = characteristic.getValue()[i] & 0xFF;

							if (type == CODE_UP || type == CODE_DOWN || type == CODE_WAIT || type == CODE_UP_LATCH)
							{

								item.setType(type);
								item.setValidated(true);

								i++;
								//per il tipo 6 il valore ricevuto va moltiplicato per 10
								if (item.getType() == CODE_WAIT)
								{
									item.setValue((unsignedToBytes(characteristic.getValue()[i])) * 10);
								}
								else
								{
									item.setValue(unsignedToBytes(characteristic.getValue()[i]));
								}
								i++;

								withFunctions.add(item);
								Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_FUNCTION buttonReference: " + buttonReference + " type: " + type + " value: " + item.getValue());
							}
							else
							{
								//tipo non gestito: salto tipo e valore
								i += 2;
							}
						}
					}
					Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_FUNCTION supportList withFunction size: " + withFunctions.size());

					Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_STEP_CONTROL supportList step control size: " + stepControl.size());

					// Only one of the two lists can be non-empty, since byte 2 chose the branch.
					// An entry is stored even when both are empty, which keeps the list size equal
					// to the next button index checked above.
					if (withFunctions.size() > 0)
					{
						remoteControlData.getFunctionItemsList().add(buttonReference,withFunctions);
					}
					else
					{
						if (stepControl.size() > 0)
						{
							remoteControlData.getFunctionItemsList().add(buttonReference,stepControl);
						}
						else
						{
							remoteControlData.getFunctionItemsList().add(buttonReference, new ArrayList<FunctionItem>());
						}
					}
					// The two boolean lists grow in step with the item list, so index n in all
					// three describes button n.
					remoteControlData.getListWithFunction().add(buttonReference, (withFunctions.size() > 0));
					remoteControlData.getListStepControl().add(buttonReference, (stepControl.size() > 0));

					//SE NON E' L'ULTIMO PULSANTE CHIEDO INFORMAZIONI SUL PULSANTE SUCCESSIVO
					if (buttonReference < (remoteControlData.getButtonNumber() - 1))
					{
						buttonReference++;

						Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_FUNCTION - chiedo info su prossimo pulsante " + buttonReference);

						byte[] request = new byte[2];
						request[0] = CODE_REQUEST_FUNCTION;
						// The count comes from one unsigned byte, so the next index here is at
						// most 254 and fits the byte cast.
						request[1] = (byte) buttonReference;

						addOnWriteQueue(WriteCharacterististics.get(0), request);
					}
					else
					{
						byte[] request = new byte[1];
						request[0] = CODE_REQUEST_BY_PASS;

						addOnWriteQueue(WriteCharacterististics.get(0), request);
						Log.d("BleConnection", "retrieveRemoteControlData()--> RESPONSE_FUNCTION - chiedo info by pass");
					}

					break;

				case CODE_RESPONSE_BY_PASS:
					if (remoteControlData.getListByPass() == null)
					{
						remoteControlData.setListByPass(new ArrayList<Boolean>());

						// Byte 1 is the by-pass extension output, read unsigned.
						remoteControlData.setByPassOutput(unsignedToBytes(characteristic.getValue()[1]));
						//i primi due byte sono associati rispettivamente l'uno al codice di risposta (primo byte), l'altro all'uscita di estensione del by-pass
						int responseByteIndex = 2;
						//il primo indice è associato al bit meno significativo del terzo byte restituito, comprendendo fino a 8 indici ossia 8 bit
						for (int i = 0; i < remoteControlData.getButtonNumber(); i++)
						{
							// This is the latch/unlatch mapping shifted one byte along: buttons
							// 0-7 are bits 0-7 of byte 2, buttons 8-15 are byte 3, and so on.
							remoteControlData.getListByPass().add(i,GeneralMethod.isBitSet(characteristic.getValue()[responseByteIndex],i - (responseByteIndex - 2)*8));

							if (((i + 1) % 8) == 0)
							{
								responseByteIndex++;
							}
						}
						Log.d("BleConnection", "retrieveRemoteControlData()--> CODE_RESPONSE_BY_PASS ByPass output: " + remoteControlData.getByPassOutput() + ". listByPass: " + remoteControlData.getListByPass().toString());

						byte[] request = new byte[1];
						request[0] = CODE_REQUEST_CAN_ADDRESS;
						addOnWriteQueue(WriteCharacterististics.get(0), request);
					}
					break;
			}
		}
	}



	/**
	 * Encodes a whole configuration into 20-byte packets for the settings characteristic and
	 * queues them in this order: latch/unlatch, single/double click, by-pass, then one packet per
	 * entry of the function item list. It then queues the read-back request, so the board's
	 * replies rebuild a RemoteControlData named after the one sent. Nothing is queued when not
	 * connected. An exception, such as a null list or a flag list shorter than the function list,
	 * is logged and stops the remaining steps.
	 */
	public void sendRemoteControlData (RemoteControlData remoteControlData)
	{
		Log.d("BleConnection","sendRemoteControlData()--> "  + " nome configurazione: " + remoteControlData.getName());

		// Set even when not connected; the name then waits in the field for the next read-back.
		mConfigurationName = remoteControlData.getName();
		try
		{
			if (isConnected())
			{
				/***********************************************************************************************************
				*                                               LATCH-UNLATCH                                          *
				***********************************************************************************************************/
				//******************ARRAY DI VALORI BYTE PER CONFIGURAZIONE LATCH/UNLATCH*************************************
				byte[] packetValue = new byte[20];
				Log.d("BleConnection", "sendRemoteControlData()--> ***************** INVIO LATCH UNLATCH *****************");


				packetValue[0] = SEND_LATCH_UNLATCH_CODE;

				//il primo indice della lista è associato al bit meno significativo del primo byte utilizzabile
				int bitIndex = 0;
				int element = 0;
				int byteIndex = 1;

				//PACCHETTO BYTE LATCH/UNLATCH: se l'i-esimo elemento della lista di valori booleani è true allora imposto il relativo bit a 1 con la formula bit = 2^(indice_bit_da_settare)
				//									altrimenti resta a zero

				while (bitIndex < remoteControlData.getListLatchUnlatch().size())
				{
					if (remoteControlData.getListLatchUnlatch().get(bitIndex))
					{
						// Entry n sets bit n%8 of byte 1+n/8, and a byte is stored each time 8
						// entries are done. For example, [true, false, true] gives 1+4=5 in byte
						// 1, and nine trues give byte 1 = 0xFF (stored as -1) and byte 2 = 1.
						element = element + (int) Math.pow(2,bitIndex % 8);
					}

					bitIndex++;

					if (bitIndex % 8 == 0)
					{
						packetValue[byteIndex] = (byte) element;
						element = 0;
						byteIndex++;
					}
				}

				// This stores the bits of a final partial byte. When they are all zero the array
				// already holds 0 there, so skipping the store changes nothing.
				if (element != 0)
				{
					packetValue[byteIndex] = (byte) element;
				}

				//INVIO LA CONFIGURAZIONE LATCH/UNLATCH
				Log.d("BleConnection", "sendRemoteControlData()--> Data LatchUnlatch: " + Arrays.toString(packetValue));
				addOnWriteQueue(getSettingsCharacteristic(),packetValue);


				/***********************************************************************************************************
				*                                               SINGLE-DOUBLE CLICK                                        *
				***********************************************************************************************************/
				Log.d("BleConnection","sendRemoteControlData()--> ***************** INVIO DOUBLE CLICK ***************");
				//ARRAY DI VALORI BYTE PER CONFIGURAZIONE SINGLE/DOUBLE CLICK
				packetValue = new byte[20];
				packetValue[0] = SEND_SINGLE_DOUBLE_CLICK_CODE;
				//il tempo di attesa massimo tra single e double click viene inviato diviso 10
				packetValue[1] = (byte)(remoteControlData.getWaitDoubleClickTime() / 10);

				// bitIndex starts at 2 so entry 0 lands on bit 2 of byte 2, and the first byte is
				// stored after 6 entries. For example, entries [true, true] give 4+8=12 in byte 2.
				bitIndex = 2;
				element = 0;
				byteIndex = 2;

				//PACCHETTO BYTE SINGLE/DOUBLE CLICK: se l'i-esimo elemento della lista di valori booleani è true allora imposto il relativo bit a 1 con la formula bit = 2^(indice_bit_da_settare)
				//										altrimenti resta a zero
				while (bitIndex < (remoteControlData.getListSingleDoubleClick().size() + 2))
				{
					if (remoteControlData.getListSingleDoubleClick().get(bitIndex - 2))
					{
						//il primo elemento è associato al bit di indice 2 del terzo byte
						element = element + (int) Math.pow(2,bitIndex % 8);
					}

					bitIndex++;

					if (bitIndex % 8 == 0)
					{
						packetValue[byteIndex] = (byte) element;
						byteIndex++;
						element = 0;
					}
				}

				if (element != 0)
				{
					packetValue[byteIndex] = (byte) element;
				}

				//INVIO IL SINGLE/DOUBLE CLICK + TEMPO MASSIMO DI ATTESA
				Log.d("BleConnection", "sendRemoteControlData()--> Data SingleDoubleClick: " + Arrays.toString(packetValue));
				addOnWriteQueue(getSettingsCharacteristic(),packetValue);


				/***********************************************************************************************************
				*                                               BY PASS                                                    *
				***********************************************************************************************************/
				Log.d("BleConnection","sendRemoteControlData()--> ******************** INVIO BY PASS ********************");
				//ARRAY DI VALORI BYTE PER CONFIGURAZIONE BY-PASS
				packetValue = new byte[20];
				packetValue[0] = SEND_BY_PASS_CODE;
				packetValue[1] = (byte) remoteControlData.getByPassOutput();

				// By-pass entry n sets bit n%8 of byte 2+n/8, after the output number in byte 1.
				bitIndex = 0;
				element = 0;
				byteIndex = 2;

				//PACCHETTO BYTE BY-PASS: se l'i-esimo elemento della lista di valori booleani è true allora imposto il relativo bit a 1 con la formula bit = 2^(indice_bit_da_settare)
				//										altrimenti resta a zero
				while (bitIndex < remoteControlData.getListByPass().size())
				{
					if (remoteControlData.getListByPass().get(bitIndex))
					{
						//l'inizio qui è dal primo bit del terzo byte utilizzabile
						element = element + (int) Math.pow(2,bitIndex % 8);
					}

					bitIndex++;

					if (bitIndex % 8 == 0)
					{
						packetValue[byteIndex] = (byte) element;
						byteIndex++;
						element = 0;
					}
				}

				if (element != 0)
				{
					packetValue[byteIndex] = (byte) element;
				}

				//INVIO IL BY-PASS + USCITA DI ESTENSIONE
				Log.d("BleConnection", "sendRemoteControlData()--> Data ByPass: " + Arrays.toString(packetValue));
				addOnWriteQueue(getSettingsCharacteristic(),packetValue);

				/***********************************************************************************************************
				*                                   FUNZIONI E STEP CONTROL (un pacchetto per pulsante)                    *
				***********************************************************************************************************/
				Log.d("BleConnection","sendRemoteControlData()--> configurazione booleana listWithFunction: " + remoteControlData.getListWithFunction().toString());
				Log.d("BleConnection","sendRemoteControlData()--> configurazione booleana listStepControl: " + remoteControlData.getListStepControl().toString());

				//il numero di pulsanti da inviare è corrispondente alla lista delle funzioni associata ad ogni pulsante
				for (int currentButton = 0; currentButton < remoteControlData.getFunctionItemsList().size(); currentButton++)
				{
					packetValue = new byte[20];
					int byteArrayIndex;
					//NEL SECONDO BYTE DELL'ARRAY PACKETVALUE c'è il numero del pulsante
					//NB SE LA CONFIGURAZIONE DI FUNZIONE O STEP CONTROL E' NULLA COMUNQUE INVIO AL DISPOSITIVO REMOTO UNA RICHIESTA DI IMPOSTAZIONE PER SOVRASCRIVERE EVENTUALI CONFIGURAZIONI
					//  GIA' MEMORIZZATE IN SCHEDA ESTERNA
					packetValue[1] = (byte) currentButton;

					// A button flagged with functions is always sent as SEND_FUNCTION_ITEMS; the
					// step-control packet is built only when the function flag is false.
					if (remoteControlData.getListWithFunction().get(currentButton))
					{
						Log.d("BleConnection","sendRemoteControlData()--> ******************** INVIO WITH FUNCTION ********************");
						Log.d("BleConnection","sendRemoteControlData()--> BUTTON INDEX: " + currentButton + " - FUNCTION ITEMS NUMBER: " + remoteControlData.getFunctionItemsList().get(currentButton).size());

						packetValue[0] = SEND_FUNCTION_ITEMS;
						//si parte dal terzo byte perchè il primo è il codice di comando e il secondo l'indice del pulsante
						byteArrayIndex = 2;
						for (int i = 0; i < remoteControlData.getFunctionItemsList().get(currentButton).size(); i++)
						{
							FunctionItem item = remoteControlData.getFunctionItemsList().get(currentButton).get(i);

							// Each item takes two bytes from byte 2, the type and then the value.
							// An item of any type other than the four handled ones still takes
							// both bytes, with the value byte left at 0.
							packetValue[byteArrayIndex] = (byte) item.getType();
							byteArrayIndex++;

							if (item.getType() == CODE_WAIT)
							{
								//PER IL TIPO 6 INVIO IL VALORE DIVISO 10
								packetValue[byteArrayIndex] = (byte) ((item.getValue() / 10.0));

								Log.d("BleConnection","sendRemoteControlData()--> FuntionItem value: " + (item.getValue() / 10.0) + " (int) " + packetValue[byteArrayIndex] + " (byte)");
							}
							else
							{
								if (item.getType() == CODE_UP_LATCH || item.getType() == CODE_DOWN || item.getType() == CODE_UP)
								{
									packetValue[byteArrayIndex] = (byte) item.getValue();
									Log.d("BleConnection","sendRemoteControlData()--> FuntionItem value: " + item.getValue() + " (int) " + packetValue[byteArrayIndex] + " (byte)");
								}
							}
							byteArrayIndex++;
						}

						//imposto il byte successivo all'ultimo parametro a 0xFF per segnalare la fine della lista dei parametri
						if (byteArrayIndex >= 20)
						{
							byteArrayIndex = 19;
						}
						packetValue[byteArrayIndex] = -1;
						addOnWriteQueue(getSettingsCharacteristic(), packetValue);

						Log.d("BleConnection","sendRemoteControlData()--> FunctionItem withFunction - pulsante: " + currentButton + " array di valori associato: " + Arrays.toString(packetValue));
					}
					else
					{
						if (remoteControlData.getListStepControl().get(currentButton))
						{
							Log.d("BleConnection","sendRemoteControlData()--> ******************** INVIO STEP CONTROL ********************");
							Log.d("BleConnection","sendRemoteControlData()--> BUTTON INDEX: " + currentButton + " - STEP CONTROL ITEMS NUMBER: " + remoteControlData.getFunctionItemsList().get(currentButton).size());

							packetValue[0] = SEND_STEP_CONTROL_ITEMS;
							//l'inizio avviene dal terzo byte perchè il primo è utilizzato per impostare il codice di comando e il secondo byte per settare il buttonindex
							byteArrayIndex = 2;
							// Step items take one byte each from byte 2, in list order, with no
							// type bytes and no end marker.
							for (int i = 0; i < remoteControlData.getFunctionItemsList().get(currentButton).size(); i++)
							{
								FunctionItem item = remoteControlData.getFunctionItemsList().get(currentButton).get(i);

								if (item.getType() == CODE_RAMP_UP || item.getType() == CODE_RAMP_DOWN)
								{
									// Ramp values are multiplied by 100 before the byte cast, so a
									// result of 200 is stored as -56, which is 200 unsigned.
									packetValue[byteArrayIndex] = (byte) (item.getValue() * 100.0);
								}
								else
								{
									if (item.getType() == CODE_PWM_MAX || item.getType() == CODE_PWM_MIN || item.getType() == CODE_PWM_FREQUENCY)
									{
										packetValue[byteArrayIndex] = (byte) item.getValue();
									}
								}
								Log.d("BleConnection", "sendRemoteControlData()--> FuntionItem type: " + item.getType() + " (int) - data: " + packetValue[byteArrayIndex] + " (signed byte) - " + unsignedToBytes(packetValue[byteArrayIndex]) + " (unsigned int");
								byteArrayIndex++;
							}

							Log.d("BleConnection","sendRemoteControlData()--> FunctionItem step control - pulsante: " + currentButton + " array di valori associato: " + Arrays.toString(packetValue));
							addOnWriteQueue(getSettingsCharacteristic(), packetValue);
						}
						else
						{
							if (!remoteControlData.getListWithFunction().get(currentButton) && !remoteControlData.getListStepControl().get(currentButton))
							{
								Log.d("BleConnection","sendRemoteControlData()--> pulsante: " + currentButton + " array di valori associato: NESSUNO - nè with function nè step control--> invio un 0xFF altrimenti la configurazione precedente non viene sovrascritta!");
								packetValue[0] = SEND_FUNCTION_ITEMS;
								packetValue[2] = -1;

								addOnWriteQueue(getSettingsCharacteristic(), packetValue);
							}
						}
					}
				}

				// Queued behind every settings packet, so the request goes out only after all of
				// them have been sent.
				retrieveRemoteControlData(null);
			}
		}
		catch (Exception e)
		{
			Log.d("Data Error",String.valueOf(e.getMessage()));
		}
	}

	private void setScheduleReadWriteState(boolean state)
	{
		// Starts or stops the two queue runnables; stopping leaves whatever is in the queues in
		// place.
		Log.d("BleConnection","setScheduleReadWriteState()--> " + state);

		if (state)
		{
			// Two threads, one periodic tick each, every 100 ms after a first 100 ms delay. A new
			// pool is built on each call, and the one of the previous connection is stopped first.
			// After shutdown no further ticks start, and purge drops the cancelled periodic tasks.
			setScheduleReadWriteState(false);
			schPool = new ScheduledThreadPoolExecutor(2);
			schPool.scheduleAtFixedRate(ReadRunnable,100,100, TimeUnit.MILLISECONDS);
			schPool.scheduleAtFixedRate(WriteRunnable,100,100, TimeUnit.MILLISECONDS);
		}
		else
		{
			if (schPool != null)
			{
				schPool.shutdown();
				schPool.purge();
			}
		}
	}

	public void disconnect()
	{
		// Only ends the link. Unless disconnectByUser set its flag, the STATE_DISCONNECTED
		// callback that follows closes the client and starts a rescan.
		if (getGatt() != null)
		{
			getGatt().disconnect();
		}
	}

	public void close()
	{
		// Releases the GATT client; the gatt field still refers to the closed object afterwards.
		if (getGatt() != null)
		{
			getGatt().close();
		}
	}


	public void disconnectByUser()
	{
		// Ends the link without the automatic rescan. The host is told it is disconnected at once,
		// before the posted disconnect has run.
		Log.d("BleConnection","disconnectByUser()");
		mDisconnectByUser = true;

		// Runs on the main looper: it disconnects, sleeps 750 ms, then closes. The sleep blocks
		// the main thread for that time.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				if (getGatt() != null)
				{
					getGatt().disconnect();
				}
				try
				{
					Thread.sleep(750);
				}
				catch (InterruptedException e)
				{

				}
				if (getGatt() != null)
				{
					getGatt().close();
				}
			}
		});
		connected = false;
		setConnecting(false);

		mScanAttempts = 0;
		connectionAttemps = 0;

		ClassInterface.ConnectionStateChanged(false);
	}


	public void cancelDiscovery()
	{
		// Stops only a scan started with cbScan, and does nothing before the first ScanTask has
		// set the scanner.
		Log.d("BleConnection", "cancelDiscovery()");
		if (mLEScanner != null)
			mLEScanner.stopScan(cbScan);
	}

	public boolean writeDirect(final BluetoothGattCharacteristic mCharacteristic, final byte[] data)
	{
		// Bypasses the queue and its 100 ms pacing and returns whether the stack accepted the
		// write; gatt must already be set.
		mCharacteristic.setValue(data);
		return getGatt().writeCharacteristic(mCharacteristic);
	}

	public synchronized void addOnWriteQueue(final BluetoothGattCharacteristic mCharacteristic, final byte[] data)
	{
		// Holds at most 30 packets: when 30 are already waiting, the call empties the queue and
		// this packet is not added either. Null arguments are ignored. This is the lock
		// WriteRunnable takes, so adding and sending never overlap.
		if (WriteQueue.size() < 30)
		{
			if (mCharacteristic != null && data != null)
			{
				WritingPackage wp = new WritingPackage(data, mCharacteristic);
				WriteQueue.add(wp);
				Log.d("BleConnection","addOnWriteQueue()--> aggiunto array alla coda di scrittura:" + Arrays.toString(wp.getData()) + " relativo alla caratteristica (uuid): " + mCharacteristic.getUuid());
			}
		}
		else
		{
			WriteQueue.clear();
		}
	}

	public synchronized void addOnReadQueue(final BluetoothGattCharacteristic characteristic)
	{
		// Nulls are ignored and there is no size limit; queued reads are served only while the
		// write queue is empty.
		if (characteristic != null)
		{
			ReadQueue.add(characteristic);
		}
	}

	public String getBoardName()
	{
		return boardName;
	}
	public void setBoardName(String boardName)
	{
		this.boardName = boardName;
	}

	public String getMacAddress()
	{
		return macAddress;
	}
	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	public Context getContext()
	{
		return context;
	}
	public void setContext(Context ctx)
	{
		this.context = ctx;
	}
	public BluetoothManager getBleManager()
	{
		return bleManager;
	}
	public void setBleManager(BluetoothManager bManager)
	{
		this.bleManager = bManager;
	}
	public BluetoothAdapter getBleAdapter()
	{
		return bleAdapter;
	}
	public void setBleAdapter(BluetoothAdapter bAdapter)
	{
		this.bleAdapter = bAdapter;
	}
	public LocationManager getLocManager()
	{
		return locManager;

	}
	public void setLocManager(LocationManager locManager)
	{
		this.locManager = locManager;
	}
	public BluetoothLeScanner getScanner()
	{
		return mLEScanner;
	}
	public void setScanner(BluetoothLeScanner leScanner)
	{
		this.mLEScanner = leScanner;
	}
	public boolean isConnecting()
	{
		return Connecting;

	}
	public void setConnecting(boolean conn)
	{
		this.Connecting = conn;
	}
	public BluetoothDevice getDevice()
	{
		return device;
	}
	public void setDevice(BluetoothDevice device)
	{
		this.device = device;
	}


	/* Helpers to determine characteristic capabilities */
	private static boolean isCharacteristicWriteable(BluetoothGattCharacteristic pChar)
	{
		// Either write type counts, with or without a response.
		return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}
	private static boolean isCharacterisitcReadable(BluetoothGattCharacteristic pChar)
	{
		return ((pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
	}
	private boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic pChar)
	{
		return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
	}

	/**
	 * Writable wins over readable and notifiable, so a read+write characteristic is "WRITE".
	 * Readable wins over notifiable. Returns null when none of the three properties is set.
	 */
	private String getCharacteristicType(BluetoothGattCharacteristic pChar)
	{
		String characType = null;
		if(isCharacterisitcReadable(pChar))
		{
			characType = "READ";
		}
		else
		{
			if(isCharacterisiticNotifiable(pChar))
			{
				characType = "NOTIFIABLE";
			}
		}
		if(isCharacteristicWriteable(pChar))
		{
			characType = "WRITE";
		}
		return characType;

	}
	public BluetoothGatt getGatt()
	{
		return gatt;
	}
	public void setGatt(BluetoothGatt gatt)
	{
		this.gatt = gatt;

	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * All five accessors return the single write characteristic chosen in onServicesDiscovered.
	 * Each throws IndexOutOfBoundsException before discovery has filled the list or after a reset
	 * has cleared it.
	 */
	public BluetoothGattCharacteristic getButtonCharacteristic()
	{
		return WriteCharacterististics.get(0);
	}
	public BluetoothGattCharacteristic getSettingsCharacteristic()
	{
		return WriteCharacterististics.get(0);
	}
	public BluetoothGattCharacteristic getAreaPositionCharacteristic()
	{
		return WriteCharacterististics.get(0);
	}

	public BluetoothGattCharacteristic getRFIDCharacteristic()
	{
		return WriteCharacterististics.get(0);
	}

	public BluetoothGattCharacteristic getMotorDriveCharacteristic()
	{
		return WriteCharacterististics.get(0);
	}

	public synchronized void resetAndIstantiate()
	{
		// Puts the object back in its pre-connection state and scans again after the same
		// one-second, Bluetooth-enabled wait as at construction. It is synchronized, so it cannot
		// clear the queues while a runnable holds them.
		Log.d("BleConnection", "resetAndIstantiate()");
		mRetrievingData = false;

		if (ReadCharacterististics != null)
		{
			ReadCharacterististics.clear();
		}
		else
		{
			ReadCharacterististics = new ArrayList<>();
		}

		if (WriteCharacterististics != null)
		{
			WriteCharacterististics.clear();
		}
		else
		{
			WriteCharacterististics = new ArrayList<>();
		}
		mScanAttempts = 0;
		connectionAttemps = 0;
		connected = false;

		if (ReadQueue != null)
		{
			ReadQueue.clear();
		}
		else
		{
			ReadQueue = new ArrayList<>();
		}
		if (WriteQueue != null)
		{
			WriteQueue.clear();
		}
		else
		{
			WriteQueue = new ArrayList<>();
		}

		// The runnables restart only when services are discovered on the next connection.
		setScheduleReadWriteState(false);

		bleManager = null;
		setBleManager((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
		bleAdapter = null;
		setBleAdapter(getBleManager().getAdapter());


		//AVVIO LA SCANSIONE DOPO 1 SECONDO, RIPROVANDO OGNI SECONDO FINCHE' IL BLUETOOTH NON E' ABILITATO
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!(getBleAdapter().isEnabled()))
				{
					mHandler.postDelayed(this, 1000);
				}
				else
				{
					Log.d("BleConnection", "resetAndIstantiate()--> AVVIO SCANSIONE");
					mScanTask = new ScanTask();
					mScanTask.execute();
				}
			}
		}, 1000);
	}

	public static int unsignedToBytes(byte b)
	{
		// Gives the byte as 0-255: -1 becomes 255 and 0x85 (-123) becomes 133.
		return b & 0xFF;
	}



	//==========================================================================================================================
	//**************************************************************   CALLBACKS   ***************************************************************************
	//==========================================================================================================================

	private class ScanTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			Log.d("BleConnection", "ScanTask::onPreExecute()");
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Runs on an AsyncTask worker thread, so onScanStart and OnError are called on that
			// thread, not the main one.
			Log.d("BleConnection", "ScanTask::doInBackground()--> scan attempts: " + mScanAttempts);
			String status = "NotScanning";

			mScanAttempts++;
			// Calls 1-9 start a scan and the tenth reports 781 instead. The counter is reset in
			// resetAndIstantiate and disconnectByUser and on each connection made, so only the
			// rescans since the last connection count toward the limit.
			if(mScanAttempts < 10)
			{
				// Clears Connecting so that a matching result from this scan can start a
				// connection.
				setConnecting(false);
				ArrayList<ScanFilter> filters = new ArrayList<>();

				// With a known MAC address the scan reports only that device; otherwise it is
				// unfiltered and onScanResult does the matching by name.
				if(macAddress != null)
				{
					ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(macAddress).build();
					filters.add(filter);
				}
				ScanSettings settings = new ScanSettings.Builder().build();
				// getBluetoothLeScanner returns null while Bluetooth is off, in which case no scan
				// is started.
				setScanner(getBleAdapter().getBluetoothLeScanner());
				if (getScanner() != null)
					getScanner().startScan(filters,settings,cbScan);
				status = "Scanning";
				ClassInterface.onScanStart();
				Log.d("BleConnection", "ScanTask::doInBackground()--> avviata scansione");
			}
			else
			{
				ClassInterface.OnError(SCAN_ERROR);
			}
			return status;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			Log.d("BleConnection", "ScanTask::onPostExecute()");
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{

		}
	}

	private class Connect extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{


		}

		@Override
		protected String doInBackground(String... params)
		{
			// autoConnect is true, so the stack connects whenever the device becomes available.
			// The returned BluetoothGatt is not kept here; it comes back through cbBluetooth and
			// is stored in onServicesDiscovered.
			String status = "NotConnecting";
			connectionAttemps ++;
			// Same limit as scanning: 9 connection attempts, then 713 is reported. The counter is
			// reset in resetAndIstantiate and disconnectByUser and on each connection made.
			if(connectionAttemps < 10)
			{
				setConnecting(true);
				getDevice().connectGatt(context,true,cbBluetooth);
				status = "Connecting";
			}
			else
			{
				ClassInterface.OnError(CONNECTION_ERROR);
			}
			return status;
		}
		@Override
		protected void onPostExecute(String result)
		{

		}

		@Override
		protected void onProgressUpdate(Void... values){}


	}


	//==============================================================================
	//SCAN CALLBACK
	private ScanCallback cbScan = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);

			Log.d("BleConnection", "ScanCallback::onScanResult()--> SCAN ATTEMPTS #: " + mScanAttempts );
			Log.d("BleConnection", "ScanCallback::onScanResult()--> " + result.toString());
			Log.d("BleConnection", "ScanCallback::onScanResult()--> " + String.valueOf(callbackType));
			Log.d("BleConnection", "ScanCallback::onScanResult()--> board name searching for: " + boardName);

			// isConnecting keeps later results from starting a second Connect. The name test is a
			// substring match, so board "Box" also matches an advertised "Box-2".
			if((!isConnecting()) && (result.getDevice().getName() != null) && (result.getDevice().getName().contains(boardName)))
			{
				Log.d("BleConnection", "ScanCallback::onScanResult()--> stop scan e avvio connessione");

				//FERMO LA SCANSIONE DOPO AVER TROVATO UN DEVICE CON UN NOME CORRISPONDENTE A QUELLO DELLA SCHEDA RICERCATA
				mLEScanner.stopScan(this);
				// Set here as well as in Connect so the flag is already up for any result
				// delivered before the task runs.
				setConnecting(true);
				setDevice(result.getDevice());

				ClassInterface.DeviceFound(result.getDevice());

				ConnectionTask = new Connect();
				ConnectionTask.execute();
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
			Log.d("BleConnection", "ScanCallback::onScanFailed()--> errorCode: " + errorCode );

			//se la scansione non è già avviata (errore 1) fermo la scansione e ne avvio una nuova
			if(errorCode != 1)
			{
				mLEScanner.stopScan(cbScan);
				mScanTask.cancel(true);
				mScanTask = new ScanTask();
				mScanTask.execute();
			}
		}
	};

	//=============================================================
	//BLUETOOTH GATT CALLBACK
	private BluetoothGattCallback cbBluetooth = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			super.onConnectionStateChange(gatt, status, newState);
			//================================================================================================
			//	La connessione è stata stabilita --> status = GATT_SUCCESS e newState = STATE_CONNECTED
			//	NOTIFICO IL CAMBIAMENTO DELLO STATO DELLA CONNESSIONE E AVVIO LA RICERCA DEI SERVIZI
			//================================================================================================
			if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED )
			{
				Log.d("BleConnection", "BluetoothGattCallback::onConnectionStateChange()--> STATE_CONNECTED");

				// A connection made starts both attempt counters again.
				mScanAttempts = 0;
				connectionAttemps = 0;

				ClassInterface.ConnectionStateChanged(true);
				// The result arrives in onServicesDiscovered, which sets up characteristics,
				// notifications and the queues.
				gatt.discoverServices();

			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Log.d("BleConnection", "BluetoothGattCallback::onConnectionStateChange()--> STATE_DISCONNECTED -- disconnessione utente: " + mDisconnectByUser);

				// WriteRunnable reads this and drops pending packets on its next refused write.
				connected = false;

				if(!mDisconnectByUser )
				{
					//CHIAMO SOLO SE L'UTENTE NON HA PREMUTO IL PULSANTE DI DISCONNESSIONE E RIAVVIO LA SCANSIONE
					ClassInterface.ConnectionStateChanged(false);

					// The dropped client is closed, since the rescan connects a new one.
					gatt.close();

					// The reconnect path is scan, then onScanResult, then Connect, and both steps
					// count toward their attempt limits.
					mScanTask = new ScanTask();
					mScanTask.execute();
				}
				else
				{
					Log.d("BleConnection", "BluetoothGattCallback::onConnectionStateChange()--> STATE_DISCONNECTED -- disconnessione VOLONTARIA");
				}
				// Cleared on every disconnect, so only the one disconnect the user asked for skips
				// the rescan.
				mDisconnectByUser = false;
			}
			else
			{
				// Other combinations, such as STATE_CONNECTED with an error status, are only
				// logged.
				Log.d("BleConnection", "BluetoothGattCallback::onConnectionStateChange()--> RAMO SECCO?");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			super.onServicesDiscovered(gatt, status);

			//le caratteristiche di lettura e scrittura si trovano nel terzo servizio
			if (status == BluetoothGatt.GATT_SUCCESS)
			{

				// Index 2 requires at least three services; with fewer, get throws
				// IndexOutOfBoundsException on the callback thread and nothing below runs.
				BluetoothGattService service = gatt.getServices().get(2);
				List<BluetoothGattCharacteristic> list = service.getCharacteristics();
				for(int i = 0; i < list.size(); i++)
				{
					BluetoothGattCharacteristic characteristic = list.get(i);
					// Each match clears its list first, so only the last READ characteristic and
					// the last WRITE characteristic of the service are kept.
					if(getCharacteristicType(characteristic).equals("READ"))
					{
						ReadCharacterististics.clear();
						ReadCharacterististics.add(characteristic);

						Log.d("BleConnection", "BluetoothGattCallback::onServicesDiscovered()--> READ characteristic UUID: " + characteristic.getUuid() + " aggiunta ad array ReadCharacterististics");
					}
					else
					{
						if(getCharacteristicType(characteristic).equals("WRITE"))
						{
							WriteCharacterististics.clear();
							WriteCharacterististics.add(characteristic);

							Log.d("BleConnection", "BluetoothGattCallback::onServicesDiscovered()--> WRITE characteristic UUID: " + characteristic.getUuid() + " aggiunta ad array WriteCharacteristics");
						}
					}
				}
				// gatt is set before the scheduler starts, so the runnables' null checks pass from
				// their first tick.
				setGatt(gatt);

				// Turns on notifications for the read characteristic; board replies then arrive in
				// onCharacteristicChanged.
				activateNotificationOnCharacteristic(ReadCharacterististics.get(0),true);

				// The reply goes to onMtuChanged, which only logs it.
				gatt.requestMtu(MTU);

				setScheduleReadWriteState(true);
				// connected is raised only after the pool is running, so WriteRunnable never sees
				// a live link without its scheduler.
				connected = true;

				ClassInterface.ServiceDiscovered();
			}
		}
		//==================================================================================================================
		//LEGGE UN CARATTERISTICA
		//==================================================================================================================
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicRead(gatt, characteristic, status);

			if (D)
			{
				Log.d("BleConnection", "BluetoothGattCallback::onCharacteristicRead()--> Char: " + characteristic.getUuid() + ".Value: " + Arrays.toString(characteristic.getValue()) + ". State: " + status);
			}
		}
		//==================================================================================================================
		//SCRIVE UNA CARATTERISTICA
		//==================================================================================================================
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicWrite(gatt, characteristic, status);

			// Reported for every completed write, whatever its status; the write queue does not
			// wait for this callback.
			ClassInterface.OnDataWrite(characteristic);

			Log.d("BleConnection", "BluetoothGattCallback::onCharacteristicWrite()--> scrittura su caratteristica: " + characteristic.getUuid() + " - valore: " +  Arrays.toString(characteristic.getValue()) + "- stato scrittura (0 = success): " + status);
		}
		//==================================================================================================================
		//LEGGE UN CARATTERISTICA CHE HA CAMBIATO STATO
		//==================================================================================================================
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			super.onCharacteristicChanged(gatt, characteristic);

			if (D)
			{
				Log.d("BleConnection", "BluetoothGattCallback::onCharacteristicChanged()--> Charatteristic Changed Char: " + characteristic.getUuid() + ".Value: " + Arrays.toString(characteristic.getValue()));
			}

			//durante il recupero della configurazione le risposte della board (a partire dal numero di pulsanti, codice 48) vengono gestite da retrieveRemoteControlData()
			if ( mRetrievingData && (remoteControlData.getButtonNumber() != 0 || unsignedToBytes(characteristic.getValue()[0]) == CODE_RESPONSE_BUTTON_NUMBER) )
			{
				retrieveRemoteControlData(characteristic);
			}
			else
			{
				ClassInterface.DataReceived(characteristic);
			}
		}



		//==================================================================================================================
		//VIENE CHIAMATA su richiesta DI IMPOSTAZIONE DELLA DIMENSIONE MTU
		//==================================================================================================================
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			super.onMtuChanged(gatt, mtu, status);
			// Only logged; outgoing packets stay at 20 bytes whatever MTU is granted.
			Log.d("BleConnection", "BluetoothGattCallback::onMtuChanged()--> " + mtu + " status: " + status);
		}

		//==================================================================================================================
		//		RICEVE IL RSSI
		//==================================================================================================================
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			if (D)
			{
				Log.d("BleConnection","BluetoothGattCallback::onReadRemoteRssi()--> " + rssi );
			}
			// This is the reply to askForRemoteRssi, passed on together with its value in dBm.
			ClassInterface.onRssRead(rssi);
		}
	};


}
