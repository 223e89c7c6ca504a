/*
 * Runs the charger's control screen over Bluetooth LE. It turns on notifications for two
 * characteristics of GATT connection 0, sends a timed series of three-byte writes, and then shows
 * the notifications it receives as voltage, current, charge level, error, mode and step. Button
 * taps build three-byte commands from the boolean mode flags, write them to the write
 * characteristic and lock the buttons for one second. Mode reports from the device overwrite those
 * same flags and redraw the buttons through configureModeButton, so taps and reports share one
 * state. The activity is the service's listener only while it is resumed.
 */
package com.raldalio.bentonchargingmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ControlActivity extends Activity implements BluetoothLeService.BluetoothEventListener{

	public static final boolean ISDEBUG			= false;
	
	RelativeLayout view_motor;
	int demo_count ;
	ImageView img_gray_bg;
	ProgressBar marker_progress;
	ImageButton btn_onoff,btn_car,btn_motor,btn_cold,btn_back,btn_boost,btn_back_mode;
	TextView lab_voltage,lab_current,lab_percentage,lab_lab_current,lab_lab_mode,lab_lab_percentage,lab_lab_step,lab_lab_voltage,lab_mode,lab_step;
	ImageView img_step,img_percentage,img_error_logo;
	TextView img_error_message,img_error_title;
	ImageButton img_error;
	/**
	 * Starting X scale of the next charge-bar animation, so each new percentage animates from the
	 * previously shown fill rather than from zero.
	 */
	float last_scale;
	AlphaAnimation animation1;
	int img_percentage_width,img_percentage_height;
	/**
	 * Index into every per-language array, read from shared preferences in addLayout; lookups
	 * below assume it lies in 0..15.
	 */
	int int_langID ;
	private ProgressDialog unitProgressDialog;
	
	/**
	 * Every per-language array holds 16 entries in the same order and is indexed by int_langID.
	 * Adding a language means extending each of them, plus the chain at the step handler.
	 */
	private String [] step_array = {"Step","Stufe","Etape","Paso","Passo","Stap","Vaihe","Steg","Trinn","Trin","Шаг","Krok","Krok","Βήμα","手順","Töltési fázis"};
	private String [] mode_array = {"Mode","Modus","Mode","Modo","Modalità","Modus","Tila","Driftart","Modus","Funktion","Режим","Tryb","Režim","Κατάσταση λειτουργίας","モード","Töltési mód"};
	private String [] voltage_array = {"Voltage","Spannung","Tension","Voltaje","Tensione","Spanning","Jännite","Spänning","Volt","Spænding","Напряжение","Napięcie","Napětí","Τάση","電圧","Feszültség"};
	private String [] current_array = {"Current","Stromstärke","Courant","Corriente","Corrente","Stroom","Virta","Ström","Spenning","Strøm","Ток","Prąd","Proud","Ρεύμα","電流","Áramerősség"};
	private String [] percentage_array = {"Charge","Ladung","Charge","Carga","Ricarica","Lading","Lataa","Laddning","Lade","Oplad","Заряд","Ładowanie","Nabít","Φορτίο","充電","Töltöttség"};
	private String [] error_array = {"Error","Fehler","Erreur","Error","Errore","Fout","Virhe","Fel","Feil","Fejl","Ошибка","Błąd","Chyba","Σφάλμα","エラー","Hiba"};
	private String [] reverse_array = {"Reversed Polarity at Battery","Polarität des Akkus umgekehrt","Batterie insérée dans le mauvais sens","Batería con polaridad invertida","Inversione polarità batteria","Omgekeerde polariteit van batterij","Pariston väärä napaisuus","Omkastade poler på batteriet","Motsatt polaritet i batteriet","Omvendt polaritet af batteri","Обратная полярность батареи","Odwrócona polaryzacja w akumulatorze","Obrácená polarita baterie","Αντίστροφη πολικότητα στην μπαταρία","バッテリの極性が反対","Fordított polaritás"};
	private String [] dead_array = {"Dead Battery","Akku leer","Batterie déchargée","Batería agotada","Batteria scarica","Batterij leeg","Tyhjä paristo","Tomt batteri","Dødt batteri","Fladt batteri","Разряженная батарея","Akumulator rozładowany","Vybitá baterie","Νεκρή μπαταρία","バッテリ切れ","Akkumulátor hiba"};
	/**
	 * Each lang_mode array holds eight labels picked by the reported step value minus one, so a
	 * step from 1 to 8 selects an entry. Note the step handler maps index 2 to the French array
	 * and index 3 to the Spanish one, unlike the declaration order here.
	 */
	private String [] lang_mode_array_eng = {"Diagnosis","Recovery", "Bulk","Absorption","Analysis","Boost","Float","Maintainance"};
	private String [] lang_mode_array_ger = {"Diagnose","Wiederherstellung", "Hauptladung","Absorption","Analyse","Verstärkung","Pufferung","Wartung"};
	private String [] lang_mode_array_spa = {"Diagnosis","Recuperación", "En bruto","Absorción","Análisis","Refuerzo","Flotación","Wartung"};
	private String [] lang_mode_array_fre = {"Diagnostic","Récupération", "Masse","Absorption","Analyse","Amplification","Flotteur","Entretien"};
	private String [] lang_mode_array_ita = {"Diagnosi","Ripristino", "Grande quantità","Assorbimento","Analisi","Aumento della tensione","Galleggiante","Manutenzione"};
	private String [] lang_mode_array_dut = {"Diagnose","Herstel", "Bulk","Adsorptie","Analyse","Boost","Druppellaadspanning","Onderhoud"};
	private String [] lang_mode_array_fin = {"Diagnoosi","Palautuminen", "Bulkki","Adsorptio","Analyysi","Tehostus","Kelluva","Ylläpito"};
	private String [] lang_mode_array_swe = {"Diagnos","Återställning", "Massa","Adsorption","Analys","Tillskott","Flytläge","Underhåll"};
	private String [] lang_mode_array_nor = {"Diagnose","Gjenopprett", "Gruppe","Absorpsjon","Analyse","Forbedre","Flyt","Vedlikehold"};
	private String [] lang_mode_array_dan = {"Diagnosticering","Gendan", "Hovedpart","Adsorption","Analyse","Boost","Flyd","Vedligeholdelse"};
	private String [] lang_mode_array_rus = {"Диагностика","Восстановление", "Размер","Поглощение","Анализ","Подзарядить","Буферный режим","Техническое обслуживание"};
	private String [] lang_mode_array_pol = {"Diagnostyka","Odzyskiwanie", "Ładowanie prądem maks.","Adsorpcja","Analiza","Wzmocnienie","Ładowanie płynne","Konserwacja"};
	private String [] lang_mode_array_cze = {"Diagnostika","Obnovení", "Množství","Adsorpce","Analýza","Posílit","Plavat","Údržba"};
	private String [] lang_mode_array_gre = {"Διάγνωση","Ανάκτηση", "Όγκος","Προσρόφηση","Ανάλυση","Ενίσχυση","Συντηρητική τάση","Συντήρηση"};
	private String [] lang_mode_array_jap = {"診断","復旧", "バルク","吸収","分析","ブースト","フロート","メンテナンス"};
	private String [] lang_mode_array_hun = {"Diagnosztizálás","Hibajavítás", "Töltés","Abszorpció","Analízis","Regenerálás","Lebegtetés","Karbantartás"};
	/**
	 * Label for the positive button of the disconnect dialog.
	 */
	private String [] ok_array = {"OK","OK","OK","Aceptar","OK","OK","OK","OK","OK","OK","OK","OK","OK","OK","OK","OK"};
	
	
	/**
	 * Mirror of the charger's state: set by taps in btnSendCommand and overwritten by mode reports
	 * in didReceiveBluetoothCallBack; btnSendMode encodes isCar, isBoost and isCold into the mode
	 * byte.
	 */
	private boolean isOnoff,isCar,isMotor,isBoost,isCold;
	/**
	 * View tags set in addLayout and compared with equals in btnSendCommand to tell which button
	 * was tapped.
	 */
	private final String TAG_Onoff	= "0";	
	private final String TAG_Car	= "1";	
	private final String TAG_Motor	= "2";	
	private final String TAG_Cold	= "3";	
	private final String TAG_Boost	= "4";	
	private final String TAG_Back_Mode	= "5";
	private final String TAG_Back	= "6";
	/**
	 * Set before a user-requested disconnect so the disconnect state callback skips its alert
	 * dialog.
	 */
	private boolean manualDisconnect = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// we don't want a title bar to render
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    Log.d("TAG","Screen HeightDp: "+getResources().getConfiguration().screenHeightDp);
	    // Picks a layout by screen height in dp: 999 or more uses activity_control_999, 610 to 998
	    // uses activity_control, and anything lower uses activity_control_larger. For example, 640
	    // dp selects activity_control.
	    if (getResources().getConfiguration().screenHeightDp >= 999){
	    	Log.d("TAG","ASFHLASHFKLHASKLFHAKSL");
	    	setContentView(R.layout.activity_control_999);
	    }else if (getResources().getConfiguration().screenHeightDp >= 610){
	    		setContentView(R.layout.activity_control);
	   }else if (getResources().getConfiguration().screenHeightDp >= 567){
	    	setContentView(R.layout.activity_control_larger);
	   }else{
	    	setContentView(R.layout.activity_control_larger);
	   }
	    
		isOnoff = false;
		isCar = false;
		isMotor = false;
		isBoost = false;
		isCold = false;
		last_scale = 0f;
		demo_count = 0;
		
		// Configured as a non-cancelable spinner.
		unitProgressDialog =  new ProgressDialog(this);
        unitProgressDialog.setIndeterminate(false);
        unitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        unitProgressDialog.setCancelable(false);
	    
		
		// Runs once after 7000 ms on the Timer's own thread, copying the charge image's X position
		// into img_percentage_width and its Y position into img_percentage_height.
		Timer oTimer = new Timer();
		oTimer.schedule ( new TimerTask() {
				@Override
				public void run() {
					img_percentage_height = (int) img_percentage.getY();
					img_percentage_width = (int) img_percentage.getX();
				}
			} , 7000);
		
		// These Handler posts run on the main thread and fire in delay order, not code order: 250
		// ms enables READ_1 notifications, 500 ms enables READ_2, then writes go out at 1500,
		// 4000, 6500 and 9000 ms. addLayout runs synchronously below, so the views the runnables
		// touch are bound before any of them fires.
		new Handler().postDelayed(new Runnable() {
			   @Override
			   public void run() {
			   		// Looks up the WAND service on GATT connection 0 and then its READ_1
			   		// characteristic; notifications from it reach didReceiveBluetoothCallBack
			   		// under the "READ1" action.
			   		BluetoothGattCharacteristic characteristic = MyApplication.getBluetoothService().getBluetoothGatt(0).getService(UUID.fromString(SampleGattAttributes.WAND_UUID)).getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_READ_1));
		    		MyApplication.getBluetoothService().setCharacteristicNotification(characteristic, true, 0);
			   }
		}, 250);	
		
		new Handler().postDelayed(new Runnable() {
			   @Override
			   public void run() {
				   // Same as above for READ_2, whose notifications arrive as "READ2" and carry the
				   // voltage, current, percentage and error frames.
				   BluetoothGattCharacteristic characteristic = MyApplication.getBluetoothService().getBluetoothGatt(0).getService(UUID.fromString(SampleGattAttributes.WAND_UUID)).getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_READ_2));
				   MyApplication.getBluetoothService().setCharacteristicNotification(characteristic, true, 0);
			   }
		}, 500);	
		
		new Handler().postDelayed(new Runnable() {
			   @Override
			   public void run() {
				   // The last write, at 9000 ms. Its first byte matches the mode tag handled under
				   // READ1. After it is sent, the gray overlay and progress spinner that cover the
				   // screen during start-up are hidden.
				   byte[] buffer = new byte[ ]  { (byte) 0x23, (byte) 0x01, (byte) 0x00 };
				   MyApplication.getBluetoothService().buttonControlNsdata(buffer, 0, SampleGattAttributes.WAND_WRITE);
				   img_gray_bg.setVisibility(View.INVISIBLE);
				   marker_progress.setVisibility(View.INVISIBLE);
			   }
		}, 9000);	
		
		new Handler().postDelayed(new Runnable() {
			   @Override
			   public void run() {
				   // Sent at 4000 ms; its first byte matches the step tag handled under READ1.
				   byte[] buffer = new byte[ ]  { (byte) 0x24, (byte) 0x01, (byte) 0x00 };
				   MyApplication.getBluetoothService().buttonControlNsdata(buffer, 0, SampleGattAttributes.WAND_WRITE);
			   }
		}, 4000);	
		
		new Handler().postDelayed(new Runnable() {
			   @Override
			   public void run() {
				   // Sent at 6500 ms; its first byte matches the on/off tag handled under READ1.
				   byte[] buffer = new byte[ ]  { (byte) 0x25, (byte) 0x01, (byte) 0x00 };
				   MyApplication.getBluetoothService().buttonControlNsdata(buffer, 0, SampleGattAttributes.WAND_WRITE);
			   }
		}, 6500);	
		
		new Handler().postDelayed(new Runnable() {
			   @Override
			   public void run() {
				   // The first write, at 1500 ms; its first byte matches the error tag handled
				   // under READ2.
				   byte[] buffer = new byte[ ]  { (byte) 0x22, (byte) 0x01, (byte) 0x00 };
				   MyApplication.getBluetoothService().buttonControlNsdata(buffer, 0, SampleGattAttributes.WAND_WRITE);
			   }
		}, 1500);	
		
		addLayout();
		
		
		
		
	}
	
	void addLayout(){
		// Reads the language index stored under "Benton_Charger_Lang"/"Lang_ID". It is used
		// directly as an array index below, so the stored value must be a valid index.
		int_langID = getSharedPreferences("Benton_Charger_Lang", MODE_PRIVATE).getInt( "Lang_ID", -1 );
		
		// Every command button gets a string tag and the shared btnSendCommand listener. The back
		// button is the exception and uses btnBackCommand.
		btn_onoff	= findViewById(R.id.btn_onoff);
		btn_onoff.setTag(TAG_Onoff);
		btn_onoff.setOnClickListener(btnSendCommand);
		
		btn_car		= findViewById(R.id.btn_car);
		btn_car.setTag(TAG_Car);
		btn_car.setOnClickListener(btnSendCommand);
		
		btn_motor	= findViewById(R.id.btn_motor);
		btn_motor.setTag(TAG_Motor);
		btn_motor.setOnClickListener(btnSendCommand);
		
		btn_boost	= findViewById(R.id.btn_boost);
		btn_boost.setTag(TAG_Boost);
		btn_boost.setOnClickListener(btnSendCommand);
		
		btn_cold	= findViewById(R.id.btn_cold);
		btn_cold.setTag(TAG_Cold);
		btn_cold.setOnClickListener(btnSendCommand);
		
		// Cold and boost stay hidden until a car or motor mode is chosen, either by a tap or by a
		// mode report through configureModeButton.
		btn_cold.setVisibility(View.INVISIBLE);
		btn_boost.setVisibility(View.INVISIBLE);
		
		btn_back_mode= findViewById(R.id.btn_back_mode);
		btn_back_mode.setTag(TAG_Back_Mode);
		btn_back_mode.setOnClickListener(btnSendCommand);
		
		// Shown again by configureModeButton once a mode is set.
		btn_back_mode.setVisibility(View.INVISIBLE);
		
		btn_back	= findViewById(R.id.btn_back);
		btn_back.setTag(TAG_Back);
		btn_back.setOnClickListener(btnBackCommand);
		
		lab_voltage	= findViewById(R.id.lab_voltage);
		lab_current	= findViewById(R.id.lab_current);
		lab_percentage	= findViewById(R.id.lab_percentage);
		
		lab_step		= findViewById(R.id.lab_step);
		lab_mode		= findViewById(R.id.lab_mode);
		
		// The step number and mode name stay hidden until the device reports a non-zero step.
		lab_step.setVisibility(View.INVISIBLE);
		lab_mode.setVisibility(View.INVISIBLE);
		
		lab_lab_step	= findViewById(R.id.lab_lab_step);
		lab_lab_mode	= findViewById(R.id.lab_lab_mode);
		lab_lab_voltage	= findViewById(R.id.lab_lab_voltage);
		lab_lab_current	= findViewById(R.id.lab_lab_current);
		lab_lab_percentage	= findViewById(R.id.lab_lab_percentage);
		
		// Index 13, which the step handler maps to the Greek labels, gets an 8 sp mode caption,
		// since setTextSize without a unit uses sp.
		if (int_langID == 13){
			lab_lab_mode.setTextSize(8);
		}
		
		// Static captions are set once here. Later value updates only change the lab_* value
		// fields.
		lab_lab_step.setText(step_array[int_langID]);
		lab_lab_mode.setText(mode_array[int_langID]);
		lab_lab_voltage.setText(voltage_array[int_langID]);
		lab_lab_current.setText(current_array[int_langID]);
		lab_lab_percentage.setText(percentage_array[int_langID]);
		
		img_step		= findViewById(R.id.img_step);
		
		img_percentage		= findViewById(R.id.img_percentage);
		img_percentage.setVisibility(View.INVISIBLE);
		
		img_error	= findViewById(R.id.img_error);
		img_error.setVisibility(View.INVISIBLE);
		img_error_logo			= findViewById(R.id.img_error_logo);
		img_error_logo.setVisibility(View.INVISIBLE);
		img_error_message			= findViewById(R.id.img_error_message);
		img_error_message.setVisibility(View.INVISIBLE);
		img_error_title			= findViewById(R.id.img_error_title);
		img_error_title.setVisibility(View.INVISIBLE);

		// Blinking fade from fully opaque to transparent over 1000 ms, repeated forever. The error
		// logo and error title share this one instance, and clearAnimation stops it when errors
		// clear.
		animation1 = new AlphaAnimation( 1.0f , 0.0f);
		animation1.setDuration(1000);
		animation1.setFillAfter(true);
		animation1.setRepeatCount(Animation.INFINITE);
		
		img_gray_bg				= findViewById(R.id.img_gray_bg);
		marker_progress			= findViewById(R.id.marker_progress);
		
		view_motor = findViewById(R.id.view_motor);
	}
	
    /**
     * Leaves the screen: it flags the disconnect as manual, disables the button against a second
     * tap, disconnects connection 0, and after one second returns to MainActivity.
     * FLAG_ACTIVITY_CLEAR_TOP means an existing MainActivity instance is reused, with the
     * activities above it cleared.
     */
    private View.OnClickListener btnBackCommand	= new View.OnClickListener() {
		public void onClick(View v) {
			manualDisconnect = true;
			btn_back.setEnabled(false);
			MyApplication.getBluetoothService().disconnect(0);
			new Handler().postDelayed(new Runnable() {
			      @Override
			      public void run() {
			    	  Intent mainIntent = new Intent(ControlActivity.this,MainActivity.class);
					  mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					  startActivity(mainIntent); 
			      }
			  },1000);
			
		}
    };
	/**
	 * Dispatches on the tapped view's tag. Every branch ends by scheduling unLockModeButton after
	 * 1000 ms, and the on/off and mode branches disable all mode buttons first, so commands can't
	 * be sent again within that second.
	 */
	private View.OnClickListener btnSendCommand	= new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getTag().equals(TAG_Onoff)){
					// Header + Type + len + data
					byte[] buffer = new byte[ ]  { (byte) 0xA5, (byte) 0x01, (byte) 0x00 };
					// The data byte follows the flag before it is toggled: if isOnoff is true,
					// 0x01 is sent and the unselected image is shown; if false, 0x00 is sent with
					// the selected image. After the write, the flag flips.
					if(isOnoff){
						btn_onoff.setImageResource(R.drawable.btn_onoff);
						buffer[2] = 0x01;
					}else{
						btn_onoff.setImageResource(R.drawable.btn_onoff_selected_brown);
						buffer[2] = 0x00;
					}
					
					MyApplication.getBluetoothService().buttonControlNsdata(buffer, 0, SampleGattAttributes.WAND_WRITE);
					isOnoff = !isOnoff;
					btn_back_mode.setEnabled(false);
					btn_boost.setEnabled(false);
					btn_cold.setEnabled(false);
					btn_car.setEnabled(false);
					btn_motor.setEnabled(false);
					btn_onoff.setEnabled(false);
			}else if(v.getTag().equals(TAG_Car)){
				// Car and motor exclude each other. The mode byte is sent first, then the buttons
				// are redrawn from the updated flags.
				isCar = true;
				isMotor = false;
					
					btnSendMode();
					configureModeButton();
					
			}else if(v.getTag().equals(TAG_Motor)){
				isCar = false;
				isMotor = true;
					btnSendMode();
					
					configureModeButton();
			}else if(v.getTag().equals(TAG_Cold)){
				
				// Cold and boost toggle independently of each other and of the car/motor choice.
				isCold = !isCold;
					btnSendMode();
					configureModeButton();
			}else if(v.getTag().equals(TAG_Boost)){
				
				isBoost = !isBoost;
					btnSendMode();
					configureModeButton();
			}else if(v.getTag().equals(TAG_Back_Mode)){
					
				// Reverses the motor-mode layout: it aligns view_motor to the parent end again and
				// moves btn_motor to btn_boost's position, which configureModeButton's motor
				// branch undoes. No command is written to the device here.
				if(view_motor!=null){
					RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) view_motor.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
					view_motor.setLayoutParams(layoutParams);
				}
				
				btn_motor.setX(btn_boost.getX());
				btn_motor.setY(btn_boost.getY());
					btn_motor.setVisibility(View.VISIBLE);
					btn_car.setVisibility(View.VISIBLE);
					btn_boost.setVisibility(View.INVISIBLE);
					btn_cold.setVisibility(View.INVISIBLE);
					btn_back_mode.setVisibility(View.INVISIBLE);
					
					
			}
			
			new Handler().postDelayed(new Runnable() {
			      @Override
			      public void run() {
			    	  unLockModeButton();
			      }
			  },1000);
		}
    };
	
	/**
	 * Encodes the mode as car 4 plus boost 2 plus cold 1. For example, car with boost and no cold
	 * gives 0x06, and motor with only cold gives 0x01. Any state where isCar is false, including
	 * both car and motor false, is encoded as motor.
	 */
	private void btnSendMode(){
		
		// Header + Type + len + data
		byte[] buffer = new byte[ ]  { (byte) 0xA3, (byte) 0x01, (byte) 0x00 };
		
		if(isCar){
			if(isBoost && isCold){
				buffer[2] = 0x07;
			}else if(isBoost){
				buffer[2] = 0x06;
			}else if(isCold){
				buffer[2] = 0x05;
			}else{
				buffer[2] = 0x04;
			}
			
		}else{
			if(isBoost && isCold){
				buffer[2] = 0x03;
			}else if(isBoost){
				buffer[2] = 0x02;
			}else if(isCold){
				buffer[2] = 0x01;
			}else{
				buffer[2] = 0x00;
			}
		}
		
		
		
		MyApplication.getBluetoothService().buttonControlNsdata(buffer, 0, SampleGattAttributes.WAND_WRITE);
	}
	
	/**
	 * Redraws the mode buttons from the flags and leaves them all disabled. The caller, or the
	 * mode-report path, re-enables them with unLockModeButton after one second.
	 */
	private void configureModeButton(){
		btn_back_mode.setVisibility(View.VISIBLE);
		btn_back_mode.setEnabled(false);
		btn_boost.setEnabled(false);
		btn_cold.setEnabled(false);
		btn_car.setEnabled(false);
		btn_motor.setEnabled(false);
		btn_onoff.setEnabled(false);
		if(isBoost){
			btn_boost.setImageResource(R.drawable.btn_boost_selected_brown);
		}else{
			btn_boost.setImageResource(R.drawable.btn_boost);
		}
		if(isCold){
			btn_cold.setImageResource(R.drawable.btn_cold_selected_brown);
		}else{
			btn_cold.setImageResource(R.drawable.btn_cold);
		}
		// Car mode hides the motor button, and motor mode hides the car button. If neither flag is
		// set, car and motor visibility stays unchanged.
		if(isCar){
			
			btn_motor.setVisibility(View.INVISIBLE);
			btn_car.setVisibility(View.VISIBLE);
			btn_cold.setVisibility(View.VISIBLE);
			btn_boost.setVisibility(View.VISIBLE);
			btn_car.setImageResource(R.drawable.btn_car_selected_brown);
			
			btn_motor.setImageResource(R.drawable.btn_motor_new);
		}else if(isMotor){
			
			btn_motor.setVisibility(View.VISIBLE);
			btn_car.setVisibility(View.INVISIBLE);
			btn_cold.setVisibility(View.VISIBLE);
			btn_boost.setVisibility(View.VISIBLE);
			btn_car.setImageResource(R.drawable.btn_car);
			btn_motor.setImageResource(R.drawable.btn_motor_selected_brown_new);
			
			
			// Drops the end alignment that the back-mode branch adds, then moves btn_motor onto
			// btn_car's slot so the motor button sits where car normally does.
			if(view_motor!=null){
				RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) view_motor.getLayoutParams();
				layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
				view_motor.setLayoutParams(layoutParams);
			}
			btn_motor.setX(btn_car.getX());
			btn_motor.setY(btn_car.getY());
			
			
		}
			
	}
	/**
	 * The only place that re-enables the mode buttons. It is always reached through a one-second
	 * delayed post.
	 */
	private void unLockModeButton(){
		btn_back_mode.setEnabled(true);
		btn_boost.setEnabled(true);
		btn_cold.setEnabled(true);
		btn_car.setEnabled(true);
		btn_motor.setEnabled(true);
		btn_onoff.setEnabled(true);
	}
	/*	====================================================================================================
		Bluetooth Service
	====================================================================================================	*/	
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("READ1");
        intentFilter.addAction("READ2");
        intentFilter.addAction("SECURITY");
        return intentFilter;
    }
    
    @Override
	public void didReceiveBluetoothCallBack(final String action, final byte[] data) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("READ2".equals(action)) {
                		// Two-byte little-endian value in tenths of a volt. For example,
                		// data[2]=0x2C and data[3]=0x01 give 44 + 256 = 300, shown as 30.0V.
                		if(data[0]==(byte)0x60){ // Voltage
                			float value = (((float) (data[2] & 0xFF)) + ((float) (data [3]&0xFF) * 256))/10;
                			lab_voltage.setText(value+"V");
                		}else if(data[0]==(byte)0x61){ // Current
                			// Same byte layout in hundredths of an amp. For example, 0xE8 and 0x03
                			// give 232 + 768 = 1000, shown as 10.0A.
                			float value = (((float) (data[2] & 0xFF)) + ((float) (data [3]&0xFF) * 256))/100;
                			lab_current.setText(value+"A");
                		}else if(data[0]==(byte)0x62){ // Percentage
                			float value;
                    			// A non-zero percentage scales the bar horizontally from
                    			// last_scale to data[2]/100, with the pivot on the left edge. For
                    			// example, going from 40 to 50 animates from 0.4 to 0.5, and
                    			// fillAfter keeps the final width. Zero collapses the bar to width
                    			// 0 and resets last_scale.
                    			if(data[2]!=0){
                    			value = data[2]/100f;
                    			ScaleAnimation scale = new ScaleAnimation(last_scale, value, 1, 1,
            							Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
            							0f);
            					scale.setFillAfter(true);
            					last_scale = value;
            					img_percentage.startAnimation(scale);
                    			img_percentage.setVisibility(View.VISIBLE);
            				}else{
            					ScaleAnimation scale = new ScaleAnimation(0, 0, 1, 1,
    						Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
    						0f);
            					scale.setFillAfter(true);
            					last_scale = 0f;
            					img_percentage.startAnimation(scale);
            				}
                			lab_percentage.setText(data[2]+"%");
                		}else if(data[0]==(byte)0x22){ // Error
                			// Any error frame shows the error image, title and message and starts
                			// the shared blink. The all-clear branch at the end hides them again.
                			img_error.setVisibility(View.VISIBLE);
                			img_error_logo.startAnimation(animation1);
                			img_error_title.setText(error_array[int_langID]);
                			img_error_title.startAnimation(animation1);
                			img_error_title.setVisibility(View.VISIBLE);
                			
                			img_error_message.setVisibility(View.VISIBLE);
                			// Bits are tested from the lowest up, and only the first set bit is
                			// shown. For example, 0x06 shows error 2, not error 3. Bit 0x20
                			// changes the image but not the message text, and any value without
                			// these bits clears the error display.
                			if ((data[2] & 0x01) > 0) {
                                //error1
                				img_error.setImageResource(R.drawable.img_error_1111);
                				img_error_message.setText(reverse_array[int_langID]);
                				// Index 13 uses a 17 sp message size.
                				if (int_langID == 13){
        			                img_error_message.setTextSize(17); 
        			            }
                            }else if ((data[2] & 0x02) > 0) {
                            	//error2
                            	img_error.setImageResource(R.drawable.img_error_2222);
                            	img_error_message.setText(dead_array[int_langID]);
                            	
                            } else if ((data[2] & 0x04) > 0) {
                            	//error3
                            	img_error.setImageResource(R.drawable.img_error_3333);
                            	img_error_message.setText(dead_array[int_langID]);
                            	
                            } else if ((data[2] & 0x08) > 0) {
                            	//error4
                            	img_error.setImageResource(R.drawable.img_error_4444);
                            	img_error_message.setText(dead_array[int_langID]);
                            	
                            } else if ((data[2] & 0x10) > 0) {
                            	//error5
                            	img_error.setImageResource(R.drawable.img_error_5555);
                            	img_error_message.setText(dead_array[int_langID]);
                            	
                            } else if ((data[2] & 0x20) > 0) {
                            	//error6
                            	img_error.setImageResource(R.drawable.img_error_66);
                            	
                            }else{
                            	img_error.setVisibility(View.INVISIBLE);
                            	img_error_logo.clearAnimation();
                            	img_error_message.setVisibility(View.INVISIBLE);
                            	img_error_title.setVisibility(View.INVISIBLE);
                            	img_error_title.clearAnimation();
                            }
                		}
                } else if ("READ1".equals(action)) {
                		// Decodes the same 0..7 encoding that btnSendMode writes. Values 0x00 to
                		// 0x06 map back to their flags, and any other value is treated as car with
                		// cold and boost. The buttons are then redrawn and unlocked after one
                		// second, as after a tap.
                		if(data[0]==(byte)0x23){ // Mode
                			if(data[2]==(byte)0x00){
                				isCar = false;
                				isMotor = true;
                				isCold = false;
                				isBoost = false;
                			}else if(data[2]==(byte)0x01){
                				isCar = false;
                				isMotor = true;
                				isCold = true;
                				isBoost = false;
                			}else if(data[2]==(byte)0x02){
                				isCar = false;
                				isMotor = true;
                				isCold = false;
                				isBoost = true;
                			}else if(data[2]==(byte)0x03){
                				isCar = false;
                				isMotor = true;
                				isCold = true;
                				isBoost = true;
                			}else if(data[2]==(byte)0x04){
                				isCar = true;
                				isMotor = false;
                				isCold = false;
                				isBoost = false;
                			}else if(data[2]==(byte)0x05){
                				isCar = true;
                				isMotor = false;
                				isCold = true;
                				isBoost = false;
                			}else if(data[2]==(byte)0x06){
                				isCar = true;
                				isMotor = false;
                				isCold = false;
                				isBoost = true;
                			}else{
                				isCar = true;
                				isMotor = false;
                				isCold = true;
                				isBoost = true;
                			}
                			
                			configureModeButton();
                			btn_back_mode.setVisibility(View.VISIBLE);
                			new Handler().postDelayed(new Runnable() {
                			      @Override
                			      public void run() {
                			    	  unLockModeButton();
                			      }
                			  },1000);
                			
                		}else if(data[0]==(byte)0x25){ // Onoff
                			// The device's 0x00 sets isOnoff true with the selected image, which
                			// matches a tap that last sent 0x00.
                			if(data[2]==(byte)0x00){ // Turn On
                				isOnoff = true;
                				btn_onoff.setImageResource(R.drawable.btn_onoff_selected_brown);
                				
                			}else{ // Turn off
                				isOnoff = false;
                				btn_onoff.setImageResource(R.drawable.btn_onoff);
                			}
                			
                		}else if(data[0]==(byte)0x24){ // Step
                			byte value = data[2];
                			// Step 0 hides the step and mode labels and shows img_step0. Any other
                			// value shows the number and loads the drawable named img_step plus
                			// that number through getImageId. For example, step 3 loads img_step3
                			// and picks the third entry of the language's mode array.
                			if(value==0b00000000){
                			
                				lab_step.setVisibility(View.INVISIBLE);
                    			lab_mode.setVisibility(View.INVISIBLE);
                    			img_step.setImageResource(R.drawable.img_step0);
                			}else{
                				lab_step.setVisibility(View.VISIBLE);
                    			lab_mode.setVisibility(View.VISIBLE);
	                			lab_step.setText(value+"");
	                			String imgName = "img_step"+value;
	                			int resID = getImageId(ControlActivity.this, imgName);
	                			img_step.setImageResource(resID);
	                			if(int_langID==0){
	                				lab_mode.setText(lang_mode_array_eng[value-1]);
	                			}else if(int_langID==1){
	                				lab_mode.setText(lang_mode_array_ger[value-1]);
	                			}else if(int_langID==2){
	                				lab_mode.setText(lang_mode_array_fre[value-1]);
	                			}else if(int_langID==3){
	                				lab_mode.setText(lang_mode_array_spa[value-1]);
	                			}else if(int_langID==4){
	                				lab_mode.setText(lang_mode_array_ita[value-1]);
	                			}else if(int_langID==5){
	                				lab_mode.setText(lang_mode_array_dut[value-1]);
	                			}else if(int_langID==6){
	                				lab_mode.setText(lang_mode_array_fin[value-1]);
	                			}else if(int_langID==7){
	                				lab_mode.setText(lang_mode_array_swe[value-1]);
	                			}else if(int_langID==8){
	                				lab_mode.setText(lang_mode_array_nor[value-1]);
	                			}else if(int_langID==9){
	                				lab_mode.setText(lang_mode_array_dan[value-1]);
	                			}else if(int_langID==10){
	                				lab_mode.setText(lang_mode_array_rus[value-1]);
	                			}else if(int_langID==11){
	                				lab_mode.setText(lang_mode_array_pol[value-1]);
	                			}else if(int_langID==12){
	                				lab_mode.setText(lang_mode_array_cze[value-1]);
	                			}else if(int_langID==13){
	                				lab_mode.setText(lang_mode_array_gre[value-1]);
	                			}else if(int_langID==14){
	                				lab_mode.setText(lang_mode_array_jap[value-1]);
	                			}else if(int_langID==15){
	                				lab_mode.setText(lang_mode_array_hun[value-1]);
	                			}
                			}
                		}
                }
            }
        });
	}

	@Override
	public void didReceiveBluetoothStateChange(final String action, final String data) {
		// Handles only the disconnected action. The dialog appears only when the disconnect was
		// not started by the back button, and its OK button returns to MainActivity. The title
		// text is not translated.
		if(action=="propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED"){
			runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            		if(!manualDisconnect){
	            			new AlertDialog.Builder(ControlActivity.this)
                        .setTitle("Bluetooth disconnected")
        				.setCancelable(false)
        				.setPositiveButton(ok_array[int_langID], new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						Intent mainIntent = new Intent(ControlActivity.this,MainActivity.class);
      					        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
      					        startActivity(mainIntent); 
        					}
        				}).show();
	            		}
	            }
		    });
		}
	}
	
	
	 /**
	  * Resolves a drawable by name at run time, such as "drawable/img_step3".
	  * Resources.getIdentifier returns 0 when no resource with that name exists.
	  */
	 public static int getImageId(Context context, String imageName) {
	    return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
	 }
	 
	 /**
	  * Converts dp to pixels using the display density, truncating the result. For example, 10 dp
	  * at density 2.0 gives 20 px.
	  */
	 public int convertDpToPx(int dp) {
	     return (int) TypedValue.applyDimension(
	                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	 }

	/**
	 * Swallows the system back key, so the back button is the only way out, and it disconnects
	 * first.
	 */
	@Override
	public void onBackPressed() {
	    // do nothing.
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The activity is the service's listener only between onResume and onPause. onPause clears
		// the field, and it is set again on return.
		if(MyApplication.getBluetoothService()!=null)
			MyApplication.getBluetoothService().mlistener = this;
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(MyApplication.getBluetoothService()!=null)
			MyApplication.getBluetoothService().mlistener = null;
	}

}
