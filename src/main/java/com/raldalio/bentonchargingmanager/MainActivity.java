/*
 * Shows the start screen, lets the user pick one of sixteen display languages, and opens
 * SearchActivity from the model button. The chosen language is an index, int_langID. It points
 * into three parallel arrays, forms the suffix of drawable names, and is saved under Lang_ID in
 * the Benton_Charger_Lang preferences. onCreate loads the index, and addLayout binds the views and
 * paints them for it. The click listener then runs a two-step picker: the language button shows
 * gray_view, the select button opens the list, row taps set temp_langID, and the yes button copies
 * that value into int_langID, saves it and repaints.
 */
package com.raldalio.bentonchargingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * Index of the saved language; every use reads the arrays at this index, so it must stay
     * within 0 to 15.
     */
    int int_langID;
    RelativeLayout gray_view,gray_table_view;
    ImageView img_lang_border,img_white_bg;

    ImageButton btn_model;
    ImageButton btn_language;

    ImageButton btn_lang_select;
    ImageButton btn_lang_no;
    ImageButton btn_lang_yes;
    ImageButton btn_lang_corner_white;
    TextView txt_btn_lang;
    TextView txt_lang_selected;
    TextView txt_lang_main;
    TextView txt_btcharger;

    /**
     * Pending choice while the list is open; only the yes button copies it into int_langID.
     */
    int temp_langID;
    private ListView list_LangView;
    private langListAdapter list_LangAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        SharedPreferences sp = this.getSharedPreferences("Benton_Charger_Lang", Context.MODE_PRIVATE);
        // -1 marks a first run with nothing stored; it is replaced by 0 and written back at once
        // so later reads find a value. Any other stored value is used as is, so it must lie within
        // 0 to 15 for the array reads in addLayout.
        int_langID = sp.getInt("Lang_ID", -1);
        if(int_langID ==-1){
            int_langID = 0;
            SharedPreferences.Editor shpf = sp.edit();
            shpf.putInt("Lang_ID",int_langID);
            // commit writes synchronously, so the value is stored before the layout is built.
            shpf.commit();
        }
        addLayout();
    }

    /**
     * lang_array, lang_lang_array and charger_lang_array are parallel: entry i of each belongs to
     * language index i, so all three need the same length and order.
     */
    private String[] lang_array = {"ENGLISH","Deutsch","Français","Español","Italiano","Nederlands","Suomi","Svenska","Norsk","Dansk","Русский","polski","Česky","Ελληνικά","日本語","Magyar"};
    private String[] lang_lang_array = {"LANGUAGE","Sprache","Langue","Idioma","Lingua","Taal","Kieli","Språk","Språk","Sprog","Язык","Język","Jazyk","Γλώσσα","言語","Nyelv"};

    private String[] charger_lang_array = {"Battery Charging Manager","Ladezustandsmanager","Gestionnaire de charge de batterie","Regulador de carga","Responsabile caricabatterie","Batterijniveaubeheerder","Paristojen latauksen hallinta","Batteriladdningshanterare","Styrekonsoll for batterilader","Styringsprogram til batteriopladning","Менеджер\u00a0заряда\u00a0батареи","Zarządzanie ładowaniem akumulatora","Správce nabíjení baterie","Διαχείριση φόρτισης μπαταρίας","バッテリ充電マネージャー","Akkumulátor töltés menedzser"} ;
    /**
     * Looks up the views, gives each button its numeric tag and the shared listener, and fills
     * texts and images for int_langID; onCreate calls it once after the index is known.
     */
    void addLayout()
    {
        gray_view = findViewById(R.id.gray_view);
        gray_view.setVisibility(View.INVISIBLE);
        gray_table_view = findViewById(R.id.gray_table_view);
        gray_table_view.setVisibility(View.INVISIBLE);
        txt_lang_main = findViewById(R.id.txt_lang_main);
        btn_model   = findViewById(R.id.btn_model);
        btn_language    = findViewById(R.id.btn_language);

        btn_lang_select  = findViewById(R.id.btn_lang_select);
        btn_lang_no   = findViewById(R.id.btn_lang_no);
        btn_lang_yes   = findViewById(R.id.btn_lang_yes);
        btn_lang_corner_white   = findViewById(R.id.btn_lang_corner_white);

        // These tags are the only thing btnSendCommand uses to tell the buttons apart.
        btn_model.setTag(0);
        btn_language.setTag(1);
        btn_lang_select.setTag(2);
        btn_lang_no.setTag(3);
        btn_lang_yes.setTag(4);
        btn_lang_corner_white.setTag(5);
        btn_model.setOnClickListener(btnSendCommand);
        btn_language.setOnClickListener(btnSendCommand);
        btn_lang_select.setOnClickListener(btnSendCommand);
        btn_lang_no.setOnClickListener(btnSendCommand);
        btn_lang_yes.setOnClickListener(btnSendCommand);
        btn_lang_corner_white.setOnClickListener(btnSendCommand);

        img_white_bg    = findViewById(R.id.img_white_bg);
        txt_btcharger    = findViewById(R.id.txt_btcharger);

        txt_lang_main.setText(lang_array[int_langID]);

        // Index 0 shows no charger title or white backdrop; every other index shows
        // charger_lang_array at that index, for example 3 shows "Regulador de carga".
        if(int_langID==0) {
            img_white_bg.setVisibility(View.INVISIBLE);
            txt_btcharger.setVisibility(View.INVISIBLE);
        } else {
            img_white_bg.setVisibility(View.VISIBLE);
            txt_btcharger.setVisibility(View.VISIBLE);
            txt_btcharger.setText(charger_lang_array[int_langID]);
        }
        // Image names are built from the index, so index 3 loads drawables btn_language2_3 and
        // btn_model_3; one drawable of each kind must exist per language.
        String lang = "btn_language2_" + int_langID;
        btn_language.setImageResource(getImageId(MainActivity.this, lang));
        String model = "btn_model_" + int_langID;
        btn_model.setImageResource(getImageId(MainActivity.this, model));

        list_LangView   = findViewById(R.id.list_LangView);
        list_LangAdapter    = new langListAdapter(MainActivity.this, R.layout.langlistadapter,lang_array);

        img_lang_border   = findViewById(R.id.img_lang_border);
        txt_btn_lang = findViewById(R.id.txt_btn_lang);
        txt_lang_selected   = findViewById(R.id.txt_lang_selected);

        txt_btn_lang.setText(lang_lang_array[int_langID]);
        txt_lang_selected.setText(lang_array[int_langID]);

        list_LangView.setAdapter(list_LangAdapter);
        list_LangView.setOnItemClickListener(ListViewClick);
        // Single-choice mode lets setItemChecked highlight the saved language's row, and
        // setSelection scrolls that row into view.
        list_LangView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list_LangView.setSelection(int_langID);
        list_LangView.setItemChecked(int_langID, true);
    }


    /**
     * Resolves a drawable by name at run time; getIdentifier returns 0 when no such resource
     * exists.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }
    private View.OnClickListener btnSendCommand = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setTag(0) boxed the tag as an Integer, so equals with an int literal matches it.
            if(v.getTag().equals(0)) {
                Intent i = new Intent(MainActivity.this, SearchActivity.class);
                startActivity(i);
            }else if(v.getTag().equals(1)) {
                // Tag 1 only shows the overlay; the list itself opens with tag 2.
                gray_view.setVisibility(View.VISIBLE);
            }else if(v.getTag().equals(2)) {
                img_lang_border.setVisibility(View.INVISIBLE);
                gray_table_view.setVisibility(View.VISIBLE);
                // Starting the pending choice at the saved index means pressing yes without a row
                // tap keeps the current language.
                temp_langID = int_langID;
                list_LangView.setItemChecked(int_langID, true);
            }else if(v.getTag().equals(3)) {
                // Cancel scrolls the list back to the saved language and closes both overlays
                // without changing int_langID.
                list_LangView.setSelection(int_langID);

                img_lang_border.setVisibility(View.VISIBLE);
                gray_table_view.setVisibility(View.INVISIBLE);
                gray_table_view.setVisibility(View.INVISIBLE);
                gray_view.setVisibility(View.INVISIBLE);
            }else if(v.getTag().equals(4)) {
                gray_table_view.setVisibility(View.INVISIBLE);
                gray_view.setVisibility(View.INVISIBLE);
                // temp_langID holds the last row tapped, or the saved language if none has been
                // tapped since the list was opened.
                int_langID = temp_langID;

                SharedPreferences sp = getSharedPreferences("Benton_Charger_Lang", Context.MODE_PRIVATE);
                SharedPreferences.Editor shpf = sp.edit();
                shpf.putInt("Lang_ID",int_langID);
                shpf.commit();

                // The repaint below repeats what addLayout does for the new index, so both places
                // need to change together.
                txt_btn_lang.setText(lang_lang_array[int_langID]);
                txt_lang_selected.setText(lang_array[int_langID]);

                img_lang_border.setVisibility(View.VISIBLE);
                gray_table_view.setVisibility(View.INVISIBLE);

                txt_lang_main.setText(lang_array[int_langID]);

                if(int_langID==0) {
                    img_white_bg.setVisibility(View.INVISIBLE);
                    txt_btcharger.setVisibility(View.INVISIBLE);
                } else {
                    img_white_bg.setVisibility(View.VISIBLE);
                    txt_btcharger.setVisibility(View.VISIBLE);
                    txt_btcharger.setText(charger_lang_array[int_langID]);
                }
                String lang = "btn_language2_" + int_langID;
                btn_language.setImageResource(getImageId(MainActivity.this, lang));
                String model = "btn_model_" + int_langID;
                btn_model.setImageResource(getImageId(MainActivity.this, model));
            }else if(v.getTag().equals(5)) {
                // Tag 5 closes both overlays without touching either index.
                gray_table_view.setVisibility(View.INVISIBLE);
                gray_view.setVisibility(View.INVISIBLE);
            }
        }
    };

    private AdapterView.OnItemClickListener ListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position is the row index, which equals the language index because the adapter shows
            // lang_array in order.
            temp_langID = position;
        }
    };

}
