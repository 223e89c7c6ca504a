/*
 * Scans for nearby Bluetooth LE chargers, lists those whose advertisement carries one of two fixed
 * signatures, and logs into the one the user taps before opening ControlActivity. The search
 * button starts a five-second scan; the scan's timer re-enables the button and shows either the
 * list or a no-device message. After a tap, the app-wide service connects, and its callbacks drive
 * the login: service discovery leads to a read of the security characteristic, that result leads
 * to notification setup and a read of the login characteristic, and the login status byte decides
 * whether to save the password, send a stored or default one, or ask the user. Passwords are kept
 * per device address as a JSON list in shared preferences, loaded in onStart and rewritten after
 * each change. All visible text comes from parallel arrays indexed by the language id read in
 * addLayout.
 */
package com.raldalio.bentonchargingmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Receives GATT actions through didReceiveBluetoothCallBack and link changes through
 * didReceiveBluetoothStateChange once it is set as the service's listener in onResume or
 * onServiceConnected.
 */
public class SearchActivity extends Activity implements BluetoothLeService.BluetoothEventListener, BluetoothServiceListener{
    private final static String TAG = "Search Activity";

    public static final boolean ISDEBUG = false;

    /**
     * Dialog kinds for showSetDialog; afterPasswordDialog switches on the literal values 0, 1 and
     * 2, so these numbers must stay as they are.
     */
    private final int TAG_SetPW = 0;
    private final int TAG_InputPW = 1;
    private final int TAG_IncorrectPW = 2;
    private final int TAG_NoPermission = 3;

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult.
     */
    private static final int FLAG_REQUEST_PERMISSION = 0x539;       //request id

    /**
     * Static so that onServiceConnected can hand the service the listener set by the latest
     * onResume, even when the service was still null during that onResume.
     */
    public static BluetoothLeService.BluetoothEventListener activityListener = null;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;

    /**
     * Request code for the enable-Bluetooth prompt launched in onResume; onActivityResult acts on
     * this code alone.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int TEXT_ID = 0;
    private static final int DLG_EXAMPLE1 = 0;
    private LeDeviceListAdapter mLeDeviceListAdapter;

    // Stops scanning after 5 seconds.
    private static final long SCAN_PERIOD = 5000;

    Button btn_search;
    /**
     * Devices found by the current scan, in the order first seen. LeDeviceListAdapter's
     * constructor creates it, SearchListAdapter displays it, and a tapped row is looked up in it
     * by position.
     */
    public static ArrayList<BluetoothDevice> mLeDevices;
    ImageView img_spinning_circle;

    private ListView search_ListView;
    private SearchListAdapter search_listAdapter;
    int int_langID;
    TextView txt_select_charger, txt_no_device;

    /**
     * Address of the device the user tapped; every password lookup and save during login keys on
     * it.
     */
    private String temp_ble_address;
    /**
     * Password last written to the login characteristic, padded to 10 characters; it is stored for
     * the device only when the charger reports a successful login.
     */
    private String temp_PW;

    private ArrayList<String> temp_scanned_devices = new ArrayList<String>();

    /**
     * All language arrays must keep the same 16-entry order, because one int_langID indexes every
     * one of them. A new language has to be appended at the same position in each array.
     */
    private String[] search_array = new String[]{
            "Search", "Suche", "Recherche en cours", "Buscando", "Ricerca", "Bezig met zoeken",
            "Hakee", "Sökning", "Søker", "Søger", "Поиск", "Wyszukiwanie", "Vyhledávání", "Αναζήτηση", "検索中", "Keresés"
    };

    private String[] searching_array = new String[]{
            "Searching...", "Suche...", "Recherche en cours...", "Buscando...", "Ricerca...", "Bezig met zoeken...",
            "Hakee...", "Sökning...", "Søker...", "Søger...", "Поиск...", "Wyszukiwanie...", "Vyhledávání...", "Αναζήτηση...", "検索中...", "Keresés..."
    };

    private String[] research_array = new String[]{
            "Search Again", "Erneut suchen", "Rechercher encore", "Buscar otra vez", "Cercare ancora",
            "Opnieuw zoeken", "Hae uudelleen", "Ny sökning", "Søk på nytt", "Ny søgning",
            "Повторить поиск", "Wyszukaj ponownie", "Vyhledat znovu", "Νέα αναζήτηση", "再び検索", "Keresés újra"
    };

    private String[] connect_array = new String[]{
            "Connecting", "Verbindung", "Connexion en cours", "Conectando", "Connessione",
            "Verbinden", "Yhdistää", "Ansluter", "Kobler til", "Etablerer forbindelse",
            "Подключение", "Łączenie", "Připojení", "Σύνδεση", "接続中", "Csatlakozás"
    };

    private String[] select_array = new String[]{
            "Select Charger", "Ladegerät auswählen", "Sélectionner le chargeur", "Seleccionar cargador",
            "Selezionare caricabatterie", "Lader selecteren", "Valitse laturi", "Välj laddare",
            "Velg lader", "Vælg oplader", "Выбрать зарядное устройство", "Wybierz ładowarkę",
            "Vybrat nabíječku", "Επιλογή φορτιστή", "充電器の選択", "Töltő kiválasztás"
    };

    private String[] no_device_array = new String[]{
            "No Device", "Kein Gerät", "Aucun périphérique", "No hay dispositivo", "Nessun dispositivo",
            "Geen apparaat", "Ei laitetta", "Ingen enhet", "Ingen enhet", "Ingen enhed",
            "Устройство не найдено", "Brak urządzenia", "Žádné zařízení", "Καμία συσκευή",
            "機器がありません", "Nem található eszköz"
    };

    private String[] enter_password_array = new String[]{
            "Enter Password", "Passwort eingeben", " Entrez le mot de passe", "Introduzca la contraseña",
            "Inserire Password", "Voer een wachtwoord in", "Anna salasana", "Ange lösenord",
            "Tast inn passord", "Indtast adgangskode", "Ввод пароля", "Wprowadź hasło", "Zadejte heslo",
            "Καταχώρηση κωδικού πρόσβασης", "パスワードを入力する", "Jelszó megadása"
    };

    /**
     * Appended to the reset prompt and shown alone as the input prompt. It matches the
     * 10-character LengthFilter in showSetDialog.
     */
    private String[] not_exceed_array = new String[]{
            "Not exceeding 10 alphameric characters", "nicht länger als 10 alphanumerische Zeichen",
            "moins de 10 caractères alphanumériques", "no más de 10 caracteres alfanuméricos",
            "lunghezza non superiore ai 10 caratteri alfanumerici", "niet langer dan 10 alfanumerieke tekens",
            "ei saa olla yli 10 aakkosnumeerista merkkiä pitkä", "maximalt 10 alfanumeriska tecken",
            "kan ikke overstige 10 alfanumeriske tegn", "på 10 eller færre tegn", "не более 10 буквенно-цифровых символов",
            "nieprzekraczające 10 znaków alfanumerycznych", "s\u00a0délkou maximálně 10 alfanumerických znaků",
            "μήκους έως 10 αλφαριθμητικών χαρακτήρων", "英数字 10 文字以内", "Legfeljebb 10 alfanumerikus karakter"
    };

    private String[] reset_array = new String[]{
            "Reset Password", "Passwort zurücksetzen", "Réinitialisez le mot de passe", "Restablecer contraseña",
            "Reimpostare Password", "Herstellen wachtwoord", "Palauta salasana", "Återställ lösenord",
            "Tilbakestill passord", "Nulstil adgangskode", "Сброс пароля", "Zresetuj hasło", "Obnovte heslo",
            "Επαναφορά κωδικού πρόσβασης", "パスワードをリセットする", "Jelszó visszaállítása"
    };

    private String[] password_init_array = new String[]{
            "Password Initialization", "Passwort-Initialisierung", "Initialisation du mot de passe", "Inicialización de contraseña",
            "Inizializzazione Password", "Initialisatie van het wachtwoord", "Salasanan alustus", "Initiering av lösenord",
            "Initialiser passord", "Initialisering af adgangskode", "Инициализация пароля", "Inicjalizacja hasła", "Inicializujte heslo",
            "Αρχικοποίηση κωδικού πρόσβασης", "パスワードの起動", "Jelszó inicializálása"
    };

    private String[] incorrect_array = new String[]{
            "Incorrect Password", "Falsches Passwort", "Mot de passe incorrect", "Contraseña incorrecta",
            "Password Sbagliata", "Onjuist wachtwoord", "Väärä salasana", "Felaktigt lösenord",
            "Feil passord", "Forkert adgangskode", "Неверный пароль", "Nieprawidłowe hasło", "Nesprávné heslo",
            "Εσφαλμένος κωδικός πρόσβασης", "パスワードが間違っています", "Helytelen jelszó"
    };

    private String[] confirm_array = new String[]{
            "Confirm", "Bestätigen", "Confirmer", "Confirmar", "Confermare", "Bevestigen", "Vahvista", "Bekräfta",
            "Bekreft", "Bekræft", "Подтвердить", "Potwierdź", "Potvrdit", "Επιβεβαίωση", "確認", "Megerősít"
    };

    private String[] cancel_array = new String[]{
            "Cancel", "Abbrechen", "Annuler", "Cancelar", "Annullare", "Annuleren", "Peruuta",
            "Avbryt", "Avbryt", "Annullér", "Отмена", "Anuluj", "Zrušit", "Ακύρωση", "キャンセル", "Mégsem"
    };

    /**
     * Only the Spanish entry differs, but the array still needs all 16 entries for the shared
     * index.
     */
    private String[] ok_array = new String[]{
            "OK", "OK", "OK", "Aceptar", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "OK"
    };

    /**
     * Picks a layout by screen height and leaves when the device lacks BLE. On Android 6.0 and
     * later it asks for location permission before bleInit; on older versions bleInit runs at
     * once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"search activity");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.d(TAG,"Screen Height Dp: " + getResources().getConfiguration().screenHeightDp);

        // Screens at least 610 dp tall get activity_search; shorter screens get
        // activity_search_larger.
        if (getResources().getConfiguration().screenHeightDp >= 610) {
            setContentView(R.layout.activity_search);
        } else {
            setContentView(R.layout.activity_search_larger);
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
        }

        // For API level 23+ we need to request permission during runtime
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // bleInit waits for onRequestPermissionsResult, which runs it whether or not the
            // permissions were granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    FLAG_REQUEST_PERMISSION);
        } else {
            bleInit();
        }

        // Must run before addLayout, because the adapter's constructor creates mLeDevices, which
        // addLayout hands to SearchListAdapter.
        mLeDeviceListAdapter = new LeDeviceListAdapter();

        Log.d("TAG","Screen HeightDp: " + getResources().getConfiguration().screenHeightDp);

        addLayout();
    }

    /**
     * Fetches the system Bluetooth adapter and makes sure the app-wide Bluetooth service exists,
     * starting it through MyApplication when getBluetoothService returns null.
     */
    void bleInit() {
        Log.d(TAG, "init ble");

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Error: " + "BLE Not Supported!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Starting the service is best effort: an exception is only logged. onServiceConnected
        // attaches the listener once the service is up.
        try {
            if (MyApplication.getBluetoothService() == null) {
                MyApplication.getInstance().startService(this);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Reads the language id, wires the views and puts the screen in its idle state: the spinner
     * rotates, and the list and the no-device text stay hidden until a scan finishes.
     */
    void addLayout() {

        SharedPreferences preferences = getSharedPreferences("Benton_Charger_Lang", MODE_PRIVATE);
        // Every language array is indexed with this value, so it has to be a stored id from 0 to
        // 15 when this runs.
        int_langID = preferences.getInt("Lang_ID", -1);

        // Created on the main thread, so the scan-stop runnable posted to it runs on the UI thread
        // and may touch views.
        mHandler = new Handler();

        img_spinning_circle = findViewById(R.id.img_spinning_circle);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
        img_spinning_circle.startAnimation(anim);

        btn_search = findViewById(R.id.btn_search);

        txt_select_charger = findViewById(R.id.txt_select_charger);
        txt_select_charger.setText(select_array[int_langID]);

        btn_search.setText(search_array[int_langID]);

        // Only ids 10 and 4 get a 20 sp title; every other language keeps the size set in the
        // layout.
        if(int_langID == 10){ //Russian
            txt_select_charger.setTextSize(20.0f);
        } else if(int_langID == 4){ //Itali
            txt_select_charger.setTextSize(20.0f);
        }

        btn_search.setOnClickListener(btnSendCommand);

        search_ListView = findViewById(R.id.list_SearchView);
        // The adapter is bound to the mLeDevices list object itself, so a scan that clears and
        // fills that list only needs notifyDataSetChanged.
        search_listAdapter = new SearchListAdapter(this, R.layout.langlistadapter, mLeDevices);
        search_ListView.setAdapter(search_listAdapter);
        search_ListView.setOnItemClickListener(ListViewClick);
        search_ListView.setVisibility(View.INVISIBLE);

        txt_no_device = findViewById(R.id.txt_no_device);
        txt_no_device.setVisibility(View.INVISIBLE);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Missing permissions are only logged here. Scanning is still gated by the search button's
        // own check, which opens the no-permission dialog.
        if(requestCode == FLAG_REQUEST_PERMISSION) {
            if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.e(TAG, "No location permission");
            }

            bleInit();
        }
    }

    /**
     * True when this app holds the given permission; limited to API 23, where checkSelfPermission
     * was added.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_ENABLE_BT) {
            checkEnableBt();
        }
    }

    /**
     * Returns false when there is no adapter or Bluetooth is off, and true when it is on. In every
     * case mBluetoothAdapter ends up holding the current adapter.
     */
    private boolean checkEnableBt() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "BLE not support");
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "BLE off");
            return false;
        }
        return true;
    }

    /**
     * With true, schedules the stop first, then clears the old results and starts a legacy LE
     * scan. With false, stops the scan at once.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    Parcelable state = search_ListView.onSaveInstanceState();

                    search_ListView.onRestoreInstanceState(state);

                    btn_search.setEnabled(true);

                    // After a scan, either the list or the no-device text becomes visible; both
                    // were hidden when the button was pressed.
                    if(mLeDevices.size() != 0) {
                        search_ListView.setVisibility(View.VISIBLE);
                    } else {
                        txt_no_device.setText(no_device_array[int_langID]);
                        txt_no_device.setVisibility(View.VISIBLE);
                    }

                    btn_search.setText(research_array[int_langID]);

                    img_spinning_circle.setImageResource(R.drawable.img_search_circle_white);
                }
            }, SCAN_PERIOD);

            // Clearing before startLeScan keeps devices from the previous scan out of this one's
            // results.
            mLeDevices.clear();
            search_listAdapter.notifyDataSetChanged();

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * On API 23 and up, refuses to scan without both location permissions and shows the
     * no-permission dialog instead.
     */
    private Button.OnClickListener btnSendCommand = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
                showSetDialog(TAG_NoPermission);
            } else {
                img_spinning_circle.setImageResource(R.drawable.img_search_circle_blue);
                btn_search.setText(searching_array[int_langID]);
                search_ListView.setVisibility(View.INVISIBLE);
                txt_no_device.setVisibility(View.INVISIBLE);
                // Disabled until the scan-stop runnable enables it again, so a second scan cannot
                // start while one is running.
                btn_search.setEnabled(false);
                scanLeDevice(true);
            }
        }
    };

    /**
     * Called for each advertisement received. The work moves to the UI thread because it changes
     * mLeDevices and the adapter.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each byte becomes two uppercase hex digits, so hex position 26 is
                            // byte 13 of the scan record.
                            StringBuilder sb = new StringBuilder(scanRecord.length);
                            for (byte b : scanRecord)
                                sb.append(String.format("%02X", b));

                            // 4943454D414E352E30 value is ICEMAN5.0
                            if (sb.length() >= 44 && (sb.toString().substring(26, 44).equals("4943454D414E352E30") || sb.toString().substring(26, 44).equals("426C6553657269616C"))) {
                                // Keeps one entry per device, even though a device advertises many
                                // times during a scan.
                                if (!mLeDevices.contains(device)) {
                                    mLeDevices.add(device);
                                    search_listAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            };

    /**
     * Collects the five action strings that the two callback methods compare against.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("SECURITY");
        intentFilter.addAction("propagation.com.bentoncharger.ACTION_GATT_CONNECTED");
        intentFilter.addAction("LOGIN");
        return intentFilter;
    }

    /**
     * Connects to the tapped device through the service in slot 0, the same slot every later GATT
     * call here passes.
     */
    private AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyApplication.getBluetoothService().connect(mLeDevices.get(position).getAddress(), 0);

            // Kept so that the LOGIN handling can find and store this device's password.
            temp_ble_address = mLeDevices.get(position).getAddress();

            img_spinning_circle.setImageResource(R.drawable.img_search_circle_blue);
            btn_search.setText(connect_array[int_langID]);
            // Stays disabled through the login; a disconnect or the incorrect-password dialog
            // turns it back on.
            btn_search.setEnabled(false);
        }
    };

    /**
     * Runs the login as a chain of service events. Services discovered triggers a read of the
     * security characteristic; the SECURITY result triggers notification setup and a read of the
     * login characteristic; each LOGIN result carries a status byte in data[0].
     */
    @Override
    public void didReceiveBluetoothCallBack(final String action, final byte[] data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if ("propagation.com.bentoncharger.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    Log.d("samuel", "ACTION_GATT_SERVICES_DISCOVERED");

                    // Assumes the connected device exposes the WAND_UUID service with a security
                    // characteristic, since getService and getCharacteristic return null when it
                    // does not.
                    BluetoothGattCharacteristic getCharacteristic_Security = MyApplication.getBluetoothService().getBluetoothGatt(0)
                            .getService(UUID.fromString(SampleGattAttributes.WAND_UUID))
                            .getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_SECURITY));
                    MyApplication.getBluetoothService().readCharacteristic(getCharacteristic_Security, 0);

                } else if ("SECURITY".equals(action)) {
                    Log.d("samuel", "SECURITY");

                    final BluetoothGattCharacteristic getCharacteristic_Login = MyApplication.getBluetoothService().getBluetoothGatt(0)
                            .getService(UUID.fromString(SampleGattAttributes.WAND_UUID))
                            .getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_LOGIN));

                    // The notification request goes out after 300 ms and the read after 600 ms.
                    // This keeps the two GATT requests apart, so notifications are on before the
                    // read is issued.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyApplication.getBluetoothService().setCharacteristicNotification(getCharacteristic_Login, true,
                                    0);
                        }
                    }, 300);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyApplication.getBluetoothService().readCharacteristic(getCharacteristic_Login, 0);
                        }
                    }, 600);

                } else if ("LOGIN".equals(action)) {
                    Log.d("samuel", "LOGIN");

                    // An empty or missing payload has no status byte and is ignored.
                    if (data == null || data.length == 0) {
                        return;
                    }

                    System.out.println(String.format("LOGIN: %x", data[0]));

                    if(data[0] == 0x0A || data[0] == 0x0C) { //logged in

                        // On success, temp_PW is stored for this address, replacing any older
                        // entry, before ControlActivity opens.
                        int index = return_PW_Index(pw_array, temp_ble_address);

                        if(index == -1){
                            PWObject pw_object = new PWObject();
                            pw_object.set_address(temp_ble_address);
                            pw_object.set_password(temp_PW);
                            pw_array.add(pw_object);
                            Log.d("TAG", "PW saved");
                        } else {
                            PWObject pw_object = pw_array.get(index);
                            pw_object.set_password(temp_PW);
                            pw_array.set(index, pw_object);
                            Log.d("TAG", "PW saved");
                        }

                        save_pw_object(pw_array);

                        Intent intent = new Intent(SearchActivity.this, ControlActivity.class);
                        startActivity(intent);

                    } else if (data[0] == 0x0B) { //password incorrect

                        // When a password is stored for this address, the stale entry is dropped
                        // and the user is asked for the password. When none is stored, the attempt
                        // ends with the incorrect dialog and a disconnect.
                        int index = return_PW_Index(pw_array, temp_ble_address);

                        if(index != -1){
                            pw_array.remove(index);
                            save_pw_object(pw_array);
                            showSetDialog(TAG_InputPW);
                        } else {
                            showSetDialog(TAG_IncorrectPW);
                            btn_search.setText(research_array[int_langID]);
                            img_spinning_circle.setImageResource(R.drawable.img_search_circle_white);
                            MyApplication.getBluetoothService().disconnect(0);
                        }

                    } else if (data[0] == 0x01) { //initialize password

                        // The charger asks for a password. The stored one for this address is
                        // sent; when none is stored, 1111 padded with zeros to 1111000000 is saved
                        // first and then sent.
                        int index = return_PW_Index(pw_array, temp_ble_address);

                        if(index == -1){
                            PWObject pw_object = new PWObject();
                            String password = "1111";
                            String padding = "0";
                            for(int i=password.length();i<10;i++)
                                password = password + padding;
                            pw_object.set_address(temp_ble_address);
                            pw_object.set_password(password);
                            pw_array.add(pw_object);

                            save_pw_object(pw_array);
                            index = return_PW_Index(pw_array, temp_ble_address);
                        }

                        if(index == -1){
                            showSetDialog(TAG_InputPW);
                        } else {
                            String password = pw_array.get(index).get_password();
                            temp_PW = password;
                            Log.d("TAG", "PW sent");
                            // getBytes uses the platform default charset, UTF-8 on Android, so a
                            // 10-character ASCII password gives 10 bytes.
                            byte[] pw_bytes = password.getBytes();

                            BluetoothGattCharacteristic getCharacteristic_Login = MyApplication.getBluetoothService().getBluetoothGatt(0)
                                    .getService(UUID.fromString(SampleGattAttributes.WAND_UUID))
                                    .getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_LOGIN));

                            // temp_PW was set just above, so a following success status saves
                            // exactly the value written here.
                            getCharacteristic_Login.setValue(pw_bytes);
                            MyApplication.getBluetoothService().writeCharacteristic(getCharacteristic_Login, 0);
                        }

                    } else if (data[0] == 0x00) { //reset password
                        // Status 0x00 clears any stored password for this address and opens the
                        // dialog where the user sets a new one.
                        int index = return_PW_Index(pw_array, temp_ble_address);

                        if(index != -1){
                            pw_array.remove(index);
                        }

                        // Saved even when nothing was removed; it then rewrites the same list.
                        save_pw_object(pw_array);

                        showSetDialog(TAG_SetPW);

                    }

                }
            }
        });
    }

    /**
     * Tags 0 and 1 both write the default 1111000000 to the login characteristic and remember it
     * as temp_PW. Tag 2 shows the incorrect-password dialog and lets the user search again. Other
     * values do nothing.
     */
    public void afterPasswordDialog(int tag){
        switch (tag){
            case 0:

                String password = "1111";
                String padding = "0";

                // Starts at length 4 and appends six zeros, giving 1111000000.
                for(int i=password.length();i<10;i++)
                    password = password + padding;

                temp_PW = password;

                byte[] pw_bytes = password.getBytes();

                for(int i=0;i<pw_bytes.length;i++)
                    System.out.println(String.format("%x", 2, pw_bytes[i]));

                BluetoothGattCharacteristic getCharacteristic_Login = MyApplication.getBluetoothService().getBluetoothGatt(0)
                        .getService(UUID.fromString(SampleGattAttributes.WAND_UUID))
                        .getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_LOGIN));

                getCharacteristic_Login.setValue(pw_bytes);
                MyApplication.getBluetoothService().writeCharacteristic(getCharacteristic_Login, 0);
                break;
            case 1:

                String password2 = "1111";
                String padding2 = "0";

                for(int i=password2.length();i<10;i++)
                    password2 = password2 + padding2;

                temp_PW = password2;

                byte[] pw_bytes2 = password2.getBytes();

                for(int i=0;i<pw_bytes2.length;i++)
                    System.out.println(String.format("%x", 2, pw_bytes2[i]));

                BluetoothGattCharacteristic getCharacteristic_Login2 = MyApplication.getBluetoothService().getBluetoothGatt(0)
                        .getService(UUID.fromString(SampleGattAttributes.WAND_UUID))
                        .getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_LOGIN));

                getCharacteristic_Login2.setValue(pw_bytes2);
                MyApplication.getBluetoothService().writeCharacteristic(getCharacteristic_Login2, 0);
                break;
            case 2:
                showSetDialog(TAG_IncorrectPW);
                btn_search.setEnabled(true);
                search_ListView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Both branches post to the UI thread before touching views, because the service may call this
     * from another thread.
     */
    @Override
    public void didReceiveBluetoothStateChange(String action, String state) {
        // A link that comes up shows "Connecting"; one that goes down puts the search back.
        if ("propagation.com.bentoncharger.ACTION_GATT_CONNECTED".equals(action)) {
            Log.d("samuel", "ACTION_GATT_CONNECTED");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn_search.setText(connect_array[int_langID]);
                }
            });
        } else if ("propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED".equals(action)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn_search.setEnabled(true);
                    btn_search.setText(research_array[int_langID]);
                    img_spinning_circle.setImageResource(R.drawable.img_search_circle_white);
                }
            });
        }
    }

    /**
     * Converts with the display density and truncates. At density 2.0, 15 dp gives 30 px; at 1.5,
     * 15 dp gives 22 px (22.5 truncated).
     */
    public int convertDpToPx(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    /**
     * Saved passwords, one PWObject per device address. They are loaded in onStart, changed only
     * while handling LOGIN, and written back with save_pw_object.
     */
    ArrayList<PWObject> pw_array = new ArrayList<PWObject>();

    @Override
    protected void onStart() {
        // Reloads the password list from the JSON string under pw_array in the Benton_Charger_Lang
        // preferences each time the activity starts.
        SharedPreferences preferences = getSharedPreferences("Benton_Charger_Lang", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString("pw_array", "");

        // A missing key returns the empty default and leaves the current list in place.
        if(!json.equals("")){
            pw_array = gson.fromJson(json, new TypeToken<ArrayList<PWObject>>(){}.getType());
        }

        // Guards against a null result from Gson, so later code can rely on a list.
        if(pw_array == null)
            pw_array = new ArrayList<PWObject>();
        super.onStart();
    }

    /**
     * Builds a non-cancelable dialog for one of the four TAG_ kinds. The two password kinds share
     * an EditText capped at 10 characters, and on Confirm they write the padded entry to the login
     * characteristic.
     */
    private void showSetDialog(int tag) {

        final EditText input = new EditText(this);
        // The 10-character cap keeps the padding count (10 minus the entry length) from going
        // negative.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        switch (tag){
            case TAG_SetPW: //reset password
                new AlertDialog.Builder(this)
                        .setTitle(password_init_array[int_langID])
                        .setMessage(reset_array[int_langID] + " (" + not_exceed_array[int_langID] + ")")
                        .setView(input)
                        .setCancelable(false)
                        .setPositiveButton(confirm_array[int_langID], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String password = input.getText().toString();
                                String padding = "0";

                                // Pads with zeros to exactly 10 characters: abc gets seven zeros
                                // and becomes abc0000000, and an empty entry becomes 0000000000.
                                for(int i=0;i<10-input.getText().toString().length();i++)
                                    password = password + padding;

                                // Remembered so that a following success status stores this
                                // password for the device.
                                temp_PW = password;

                                byte[] pw_bytes = password.getBytes();

                                BluetoothGattCharacteristic getCharacteristic_Login = MyApplication.getBluetoothService().getBluetoothGatt(0)
                                        .getService(UUID.fromString(SampleGattAttributes.WAND_UUID))
                                        .getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_LOGIN));

                                getCharacteristic_Login.setValue(pw_bytes);
                                MyApplication.getBluetoothService().writeCharacteristic(getCharacteristic_Login, 0);
                            }
                        })
                        .show();
                break;
            case TAG_InputPW: //input password
                new AlertDialog.Builder(this)
                        .setTitle(enter_password_array[int_langID])
                        .setMessage(not_exceed_array[int_langID])
                        .setView(input)
                        .setCancelable(false)
                        .setPositiveButton(confirm_array[int_langID], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String password = input.getText().toString();
                                String padding = "0";

                                for(int i=0;i<10-input.getText().toString().length();i++)
                                    password = password + padding;

                                temp_PW = password;

                                byte[] pw_bytes = password.getBytes();

                                BluetoothGattCharacteristic getCharacteristic_Login = MyApplication.getBluetoothService().getBluetoothGatt(0)
                                        .getService(UUID.fromString(SampleGattAttributes.WAND_UUID))
                                        .getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_LOGIN));

                                getCharacteristic_Login.setValue(pw_bytes);
                                MyApplication.getBluetoothService().writeCharacteristic(getCharacteristic_Login, 0);
                            }
                        })
                        .show();
                break;
            case TAG_IncorrectPW:
                new AlertDialog.Builder(this)
                        .setTitle(incorrect_array[int_langID])
                        .setCancelable(false)
                        .setPositiveButton(ok_array[int_langID], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Lets the user start a new search after an incorrect password.
                                btn_search.setEnabled(true);
                                search_ListView.setVisibility(View.INVISIBLE);
                            }
                        })
                        .show();
                break;
            case TAG_NoPermission:
                // Only this dialog has a fixed English message; its OK button just closes it.
                new AlertDialog.Builder(this)
                        .setMessage("Location permission is required for device scanning. Please grant the permission in the phone Settings page.")
                        .setCancelable(false)
                        .setPositiveButton(ok_array[int_langID], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * Serialises the whole list with Gson and replaces the pw_array string. commit writes
     * synchronously, so the stored list is current before ControlActivity starts.
     */
    private void save_pw_object(ArrayList<PWObject> pw_array){
        SharedPreferences preferences = getSharedPreferences("Benton_Charger_Lang", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String pw_array_string = gson.toJson(pw_array);
        editor.putString("pw_array", pw_array_string);
        editor.commit();
    }

    /**
     * Linear search that returns the index of the first entry whose address equals the given one,
     * or -1 when none matches or the list is empty. The address must be non-null.
     */
    private int return_PW_Index(ArrayList<PWObject> pw_array, String address){
        int index = -1;

        for(int i = 0; i < pw_array.size(); i++){
            if (address.equals(pw_array.get(i).get_address())) {
                index = i;
                break;
            }
        }

        return index;
    }

    @Override
    protected void onResume() {
        // Asks to turn Bluetooth on when the adapter exists but is off. Before bleInit has run the
        // adapter is null, and no prompt appears.
        super.onResume();

        // If Bluetooth is not currently enabled, ask the user to enable it.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // Registering here and clearing in onPause means the service sends its callbacks to this
        // activity while it is resumed.
        activityListener = this;

        if (MyApplication.getBluetoothService() != null) {
            Log.d(TAG, "SET ble listener in onResume");
            MyApplication.getBluetoothService().mlistener = this;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (MyApplication.getBluetoothService() != null)
            MyApplication.getBluetoothService().mlistener = null;
    }

    @Override
    public void onServiceConnected() {
        MyApplication.getBluetoothService().mlistener = activityListener;
    }

    @Override
    public void onServiceDisconnected() {

    }

    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        /**
         * Replaces the static mLeDevices with a new empty list; onCreate depends on this happening
         * before addLayout.
         */
        public LeDeviceListAdapter() {
            mLeDevices = new ArrayList<BluetoothDevice>();
        }

        /**
         * Adds a device only when it is not already in the list.
         */
        public void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return null;
        }
    }

}
