/*
 * Shared numeric codes for the library, grouped as status codes reported through callbacks,
 * Android request codes, command values sent to and received from the board, function-step codes
 * with their defaults, and BLE write sizing and timing. The class is abstract and holds only
 * static finals, so it is read through static imports and never instantiated.
 */
package nortanix.remotecontrollibrary.Class;

public abstract class ConstantContainer {
    /**
     * Status codes are distinct arbitrary numbers, not bit flags, so test them with == and never
     * combine them.
     */
    public static final int NO_CONFIGURATION_FOUND =  2973;
    public static final int CONFIGURATION_FOUND =  8014;
    public static final int DB_LOGIN_FAILED =  5363;
    public static final int DB_PERMISSION_DENIED =  7868;
    public static final int NO_INTERNET_CONNECTION =  1654;

    public static final int NO_LOGO_ENABLED =  7437;
    public static final int LOGO_FOUND =  6509;
    public static final int NO_LOGO_FOUND =  4111;

    public static final int NO_CONFIGURATION =  6622;
    public static final int ERROR_PARSING_CONTAINER =  777;
    public static final int NO_REMOTE_CONTROL_DATA_NAME =  664;
    /**
     * RemoteDataManager passes SUCCESS or ERROR as the first callback argument and NO_ERROR or a
     * reason such as NO_REMOTE_CONTROL_DATA_NAME as the second.
     */
    public static final int SUCCESS = 4681;
    public static final int ERROR = 2863;
    public static final int NO_ERROR = 986;

    /**
     * Request codes for Android result callbacks; each only needs to differ from other request
     * codes handled by the same activity.
     */
    public static final int REQ_PERMISSION_CODE = 102;
    public static final int REQ_ACTIVATE_GPS_CODE = 103;
    public static final int SCAN_ERROR = 781;
    public static final int CONNECTION_ERROR = 713;
    public static final int REQUEST_ENABLE_BT = 104;

    public static final String string_agree = "Agree";
    public static final String shortcutAdded = "remotecontrol.mdptechremotecontrolfunctions.shortcutAdded";

    public static final int VALUE_NO_BY_PASS = 0x00;

    /* INVIO SERIALE */
    public static final int SENDER_DIAGNOSTICS = 0x99;
    /**
     * Unlike the other command values here, 0x270 needs more than one byte.
     */
    public static final int SENDER_SETTINGS = 0x270;
    public static final int CODE_SEND_START = 0x01;
    public static final int CODE_SEND_STOP = 0x02;
    public static final int CODE_SEND_BUTTON = 0x01;
    public static final int SEND_LATCH_UNLATCH_CODE = 0x20;
    public static final int SEND_FUNCTION_ITEMS = 0x21;
    public static final int SEND_SINGLE_DOUBLE_CLICK_CODE = 0x23;
    public static final int SEND_BY_PASS_CODE = 0x24;
    public static final int SEND_RFID_CODE = 0x25;
    public static final int SEND_AREA_POSITION_DATA = 0x26;
    /**
     * Has the same value, 0x25, as SEND_RFID_CODE, so the two cannot be separate case labels in
     * one switch; CODE_SEND_START and CODE_SEND_BUTTON likewise share 0x01.
     */
    public static final int SEND_STEP_CONTROL_ITEMS = 0x25;

    public static final int K1 = 0x2B;
    public static final int K2 = 0xA4;
    public static final int K3 = 0x0B;
    public static final int K4 = 0x40;
    public static final int K5 = 0x21;
    public static final int K6 = 0x0A;
    public static final int K7 = 0x99;

    /* RICEZIONE SERIALE */
    public static final int CODE_REQUEST_BUTTON_NUMBER = 0x10;
    /**
     * Values in this group overlap others in the class: 0x30 is both CODE_REQUEST_LATCH_UNLATCH
     * and CODE_RESPONSE_BUTTON_NUMBER, and 0x40 is both CODE_PROGRAM_RFID_MASTER and
     * CODE_RESPONSE_LATCH_UNLATCH, so a value only has meaning once its direction is known.
     */
    public static final int CODE_REQUEST_LATCH_UNLATCH = 0x30;
    public static final int CODE_REQUEST_FUNCTION = 0x31;
    public static final int CODE_REQUEST_CAN_ADDRESS = 0x32;
    public static final int CODE_REQUEST_SINGLE_DOUBLE_CLICK = 0x33;
    public static final int CODE_REQUEST_BY_PASS = 0x34;
    public static final int CODE_PROGRAM_RFID_MASTER = 0x40;
    public static final int CODE_PROGRAM_RFID_SLAVE = 0x41;
    public static final int CODE_RESET_RFID_MASTER = 0x42;
    public static final int CODE_RESET_RFID_SLAVE = 0x43;

    public static final int CODE_RESPONSE_BUTTON_NUMBER = 0x30;
    public static final int CODE_RESPONSE_LATCH_UNLATCH = 0x40;
    public static final int CODE_RESPONSE_FUNCTION = 0x41;
    public static final int CODE_RESPONSE_CAN_ADDRESS = 0x42;
    public static final int CODE_RESPONSE_SINGLE_DOUBLE_CLICK = 0x43;
    public static final int CODE_RESPONSE_BY_PASS = 0x44;
    /**
     * As an int this is 255, while a Java byte holding 0xFF reads as -1, so mask a received byte
     * with & 0xFF before comparing.
     */
    public static final int CODE_RESPONSE_ERROR = 0xFF;

    /* FUNZIONI  CODES */
    public static final int CODE_UP = 0x01;
    /**
     * Step codes do not follow name order: UP is 0x01, UP_LATCH 0x02 and DOWN 0x03;
     * CODE_NO_BUTTON_SET and CORK both use 0xFF.
     */
    public static final int CODE_DOWN = 0x03;
    public static final int CODE_UP_LATCH = 0x02;
    public static final int CODE_RAMP_UP = 4;
    public static final int CODE_RAMP_DOWN = 5;
    public static final int CODE_WAIT = 6;
    public static final int CODE_PWM_MAX= 0x07;
    public static final int CODE_PWM_MIN = 0x08;
    public static final int CODE_PWM_FREQUENCY = 0x09;
    public static final int CODE_NO_BUTTON_SET = 0xFF;
    public static final int CORK = 0xFF;
    public static final int CODE_SEND_FORWARD_LATCH = 0x50;
    public static final int CODE_SEND_BACKWARDS_LATCH = 0x51;
    public static final int CODE_SEND_FORWARD_BACKWARDS_LATCH = 0x52;
    public static final int CODE_SEND_FORWARD_UNLATCH = 0x53;
    public static final int CODE_SEND_BACKWARDS_UNLATCH = 0x54;

    /* ALTRI */
    public static final int DEFAULT_VALUE_UP = 1;
    /**
     * Each default pairs with the function code of the same name, for example DEFAULT_VALUE_WAIT
     * 1500 with CODE_WAIT 6.
     */
    public static final int DEFAULT_VALUE_UP_LATCH = 1;
    public static final int DEFAULT_VALUE_DOWN = 1;
    public static final int DEFAULT_VALUE_RAMP_UP = 100;
    public static final int DEFAULT_VALUE_RAMP_DOWN = 100;
    public static final int DEFAULT_VALUE_PWM_MAX = 50;
    public static final int DEFAULT_VALUE_PWM_MIN = 30;
    public static final int DEFAULT_VALUE_PWM_FREQ = 100;
    public static final int DEFAULT_VALUE_WAIT = 1500;
    public static final int MAX_ITEM_FUNCTION =8;
    public static final int KEY_PASSWORD_LENGTH =7;
    /* GATT */
    public static final int MTU = 20;
    /**
     * The MTU of 20 above equals the payload left by the default 23-byte BLE ATT MTU after its
     * 3-byte header.
     */
    public static final int SEND_DATA_INTERVAL = 50;
    public static final int FIRST_SEND_DATA_WAIT = 100;
}
