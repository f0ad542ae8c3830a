/*
 * Shows ten flag images for choosing the app language and marks the one that matches the current
 * default locale. onCreate looks up the flags and wires each to a listener, highlights the current
 * one, then runs setLanguage, which applies the language saved in preferences and recreates the
 * activity when it differs from the default. Tapping a flag calls changeLocale with a fixed code,
 * which switches the default locale and resource configuration, saves the code under "language" in
 * "MyPrefsFile", and replaces this screen with HomeActivity. StatisticsActivity reads the same
 * preference in its own setLanguage, so a choice made here takes effect there the next time it is
 * created.
 */
package selvato.com.seo.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.ui.HomeActivity;
import selvato.com.seo.utils.LocaleUtils;
import selvato.com.seo.utils.Utils;

public class LanguageActivity extends AppCompatActivity {

    /**
     * There is one view per supported language; each is bound to a listener that passes a fixed
     * language code to changeLocale.
     */
    private ImageView mDeImageButton;
    private ImageView mUkImageButton;
    private ImageView mFrImageButton;
    private ImageView mItImageButton;
    private ImageView mEsImageButton;
    private ImageView mNlImageButton;
    private ImageView mPlImageButton;
    private ImageView mCzImageButton;
    private ImageView mRuImageButton;
    private ImageView mSlImageButton;

    /**
     * Holds the ten flags in the order setupLanguageButtons looks them up.
     */
    private ArrayList<ImageView> imageButtonArrayList = new ArrayList<>();

    private Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        mUtils = new Utils();
        // Tablets are locked to landscape; other devices get no orientation request here.
        if (mUtils.isDeviceTablet(LanguageActivity.this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The flag views must be looked up first, because highlightCurrentFlag dereferences them.
        setupLanguageButtons();
        highlightCurrentFlag();
        // Runs after the highlight. If it recreates the activity, the new instance highlights
        // again under the newly applied locale.
        setLanguage();
    }

    /**
     * Method to check and set the locale language in saved preferences.
     */
    private void setLanguage(){

        // Shares its file and key with changeLocale below, which is where any code other than the
        // "en" default gets saved.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        String languageString = prefs.getString("language", null);
        if (languageString == null){ // language has been never set, chose english as default
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
            editor.putString("language", "en");
            editor.commit();
        }
        else if (!languageString.equals(Locale.getDefault().getLanguage())){ // new language selected, set locale
            Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + languageString + ", " + Locale.getDefault().getLanguage());

            String languageToLoad = prefs.getString("language", "en");

            Locale locale = new Locale(languageToLoad);
            // With the default now equal to the saved code, the recreated instance reaches the
            // last branch and does not recreate again.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());

            this.recreate(); // recreate activity in order to apply changes
        }
        else{
            Log.d("SAME LANGUAGE", "SAME LANGUAGE");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // no animation when transitioning to a new activity
        overridePendingTransition(0,0);
    }

    private void changeLocale(String lang, ImageView imageView) // setting locale according to selected language code
    {
        // Applies the code both to Locale's default and to the base context's resources, so
        // Locale.getDefault() returns it in highlightCurrentFlag and in setLanguage.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // save current language into user settings
        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        // commit writes synchronously, so the code is stored before HomeActivity is started.
        editor.putString("language", lang);
        editor.commit();

        Intent homeActivityIntent = new Intent(this, HomeActivity.class);
        homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeActivityIntent);
        // finish closes this screen once HomeActivity has been started.
        finish();

        // Runs on the finishing instance and refreshes its flags to the code just set.
        highlightCurrentFlag(); // set the desired image view flag
    }

    private void setupLanguageButtons()
    {
        // flag views
        mDeImageButton = (ImageView) findViewById(R.id.deImageView);
        mUkImageButton = (ImageView) findViewById(R.id.ukImageView);
        mFrImageButton = (ImageView) findViewById(R.id.frImageView);
        mItImageButton = (ImageView) findViewById(R.id.itImageView);
        mEsImageButton = (ImageView) findViewById(R.id.esImageView);
        mNlImageButton = (ImageView) findViewById(R.id.nlImageView);
        mPlImageButton = (ImageView) findViewById(R.id.plImageView);
        mCzImageButton = (ImageView) findViewById(R.id.czImageView);
        mRuImageButton = (ImageView) findViewById(R.id.ruImageView);
        mSlImageButton = (ImageView) findViewById(R.id.slImageView);

        mDeImageButton.setOnClickListener(deOnClickListener);
        mUkImageButton.setOnClickListener(ukOnClickListener);
        mFrImageButton.setOnClickListener(frOnClickListener);
        mItImageButton.setOnClickListener(itOnClickListener);
        mEsImageButton.setOnClickListener(esOnClickListener);
        mNlImageButton.setOnClickListener(nlOnClickListener);
        mPlImageButton.setOnClickListener(plOnClickListener);
        mCzImageButton.setOnClickListener(czOnClickListener);
        mRuImageButton.setOnClickListener(ruOnClickListener);
        mSlImageButton.setOnClickListener(slOnClickListener);

        imageButtonArrayList.add(mDeImageButton);
        imageButtonArrayList.add(mUkImageButton);
        imageButtonArrayList.add(mFrImageButton);
        imageButtonArrayList.add(mItImageButton);
        imageButtonArrayList.add(mEsImageButton);
        imageButtonArrayList.add(mNlImageButton);
        imageButtonArrayList.add(mPlImageButton);
        imageButtonArrayList.add(mCzImageButton);
        imageButtonArrayList.add(mRuImageButton);
        imageButtonArrayList.add(mSlImageButton);
    }

    private void highlightCurrentFlag()
    {
        // This is the language code of the default locale, which changeLocale and setLanguage set;
        // for example, after a tap on the Czech flag it is "cs".
        String currentLanguage = Locale.getDefault().getLanguage();

        // set standard flags
        mDeImageButton.setImageResource(R.drawable.flag_germany);
        mUkImageButton.setImageResource(R.drawable.flag_united_kingdom);
        mFrImageButton.setImageResource(R.drawable.flag_france);
        mItImageButton.setImageResource(R.drawable.flag_italy);
        mEsImageButton.setImageResource(R.drawable.flag_spain);
        mNlImageButton.setImageResource(R.drawable.flag_netherlands);
        mPlImageButton.setImageResource(R.drawable.flag_poland);
        mCzImageButton.setImageResource(R.drawable.flag_checz);
        mRuImageButton.setImageResource(R.drawable.flag_russia);
        mSlImageButton.setImageResource(R.drawable.flag_slovenia);

        // A code with no case here, such as a device locale outside the ten, leaves every flag
        // plain.
        switch (currentLanguage){
            case "de":
                mDeImageButton.setImageResource(R.drawable.flag_germany_active);
                break;
            // "en" comes from the UK flag button and is the default written when no language was
            // saved. A saved "uk" highlights the UK flag too.
            case "uk":
            case "en":
                mUkImageButton.setImageResource(R.drawable.flag_united_kingdom_active);
                break;
            case "fr":
                mFrImageButton.setImageResource(R.drawable.flag_france_active);
                break;
            case "it":
                mItImageButton.setImageResource(R.drawable.flag_italy_active);
                break;
            case "es":
                mEsImageButton.setImageResource(R.drawable.flag_spain_active);
                break;
            case "nl":
                mNlImageButton.setImageResource(R.drawable.flag_netherlands_active);
                break;
            case "pl":
                mPlImageButton.setImageResource(R.drawable.flag_poland_active);
                break;
            case "cs":
                mCzImageButton.setImageResource(R.drawable.flag_checz_active);
                break;
            case "ru":
                mRuImageButton.setImageResource(R.drawable.flag_russia_active);
                break;
            case "sl":
                mSlImageButton.setImageResource(R.drawable.flag_slovenia_active);
                break;
        }

        Log.d("LANGUAGE", LocaleUtils.getLocale().getLanguage());
    }

    // OnClickListeners
    private View.OnClickListener deOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("de", (ImageView)view);
        }
    };

    private View.OnClickListener ukOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("en", (ImageView)view);
        }
    };

    private View.OnClickListener frOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("fr", (ImageView)view);
        }
    };

    private View.OnClickListener itOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("it", (ImageView)view);
        }
    };

    private View.OnClickListener esOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("es", (ImageView)view);
        }
    };

    private View.OnClickListener nlOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("nl", (ImageView)view);
        }
    };

    private View.OnClickListener plOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("pl", (ImageView)view);
        }
    };

    private View.OnClickListener czOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The code must match the "cs" case in highlightCurrentFlag, or the Czech flag is
            // never highlighted.
            changeLocale("cs", (ImageView)view);
        }
    };

    private View.OnClickListener ruOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("ru", (ImageView)view);
        }
    };

    /**
     * Like the other listeners, it hands its code to changeLocale; "sl" matches the "sl" case in
     * highlightCurrentFlag.
     */
    private View.OnClickListener slOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeLocale("sl", (ImageView)view);
        }
    };
}
