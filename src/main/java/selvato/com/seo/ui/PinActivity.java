/*
 * Collects a four-digit PIN for the Bluetooth device passed in the "device" intent extra, then
 * returns that device and the PIN string to the caller with RESULT_OK. The digit fields are
 * disabled, so their text changes only through the key handlers. Digit keys shift values in from
 * the right, and delete shifts them back out, refilling the left with "0". The save text view or a
 * released Enter key calls saveValue, which joins the four fields and finishes. Creation also
 * reapplies the language saved in shared preferences, recreating the activity when it differs from
 * the default locale.
 */
package selvato.com.seo.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import selvato.com.seo.R;
import selvato.com.seo.utils.Utils;

public class PinActivity extends AppCompatActivity {

    /**
     * The four fields work as a right-aligned shift register of single digits: firstNumber holds
     * the oldest digit and fourthNumber the newest.
     */
    private EditText firstNumber, secondNumber, thirdNumber, fourthNumber;
    private Utils mUtils;

    private TextView mSaveButton;
    private Button mPinInputButton;

    /**
     * Device from the launching intent, sent back in the result next to the PIN.
     */
    private BluetoothDevice mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        mUtils = new Utils();
        if (mUtils.isDeviceTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mPinInputButton = (Button) findViewById(R.id.pinInputButton);
        mPinInputButton.setOnClickListener(inputClickListener);

        mSaveButton = (TextView) findViewById(R.id.saveTextView);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValue();
            }
        });

        // finish only schedules closing, so when the extra is missing the rest of onCreate still
        // runs and the views are still set up.
        mDevice = getIntent().getParcelableExtra("device");
        if (mDevice == null) {
            finish();
        }

        setTexts();
        // Must run before the click listeners below, because it assigns the four field references
        // that those calls dereference.
        setInputListeners();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        firstNumber.setOnClickListener(inputClickListener);
        secondNumber.setOnClickListener(inputClickListener);
        thirdNumber.setOnClickListener(inputClickListener);
        fourthNumber.setOnClickListener(inputClickListener);

        setLanguage();
    }


    /**
     * When no language is saved, it stores "en" and leaves the current locale alone for this run.
     * With a saved "de" and a default of "en", it sets the default locale, updates the base
     * resources and recreates the activity. The new instance runs this again, finds both values
     * are "de" and only logs.
     */
    private void setLanguage(){
        // check if previous language same as new language
        SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String language = prefs.getString("language", null);

        if (language == null){
            SharedPreferences.Editor editor = this.getSharedPreferences("MyPrefsFile",MODE_PRIVATE).edit();
            editor.putString("language", "en");
            editor.commit();
        } else {
            if (!language.equals(Locale.getDefault().getLanguage())){
                // diff language
                Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + language + ", " + Locale.getDefault().getLanguage());
                String languageToLoad = prefs.getString("language", "en");
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());

                recreate();
            } else {
                Log.d("SAME LANGUAGE", "SAME LANGUAGE");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0,0);
    }

    private void saveValue() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The leading "" forces string concatenation of the four Editable texts, so fields 1, 2, 3
        // and 4 give "1234".
        String pin = "" + firstNumber.getText() + secondNumber.getText() + thirdNumber.getText() + fourthNumber.getText();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("device", mDevice);
        returnIntent.putExtra("pin",pin);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    private void setTexts(){

        TextView titleTextView = (TextView) findViewById(R.id.codeTextTitle);

        TextView textTextView = (TextView) findViewById(R.id.codeText);

        titleTextView.setText(getString(R.string.device_pin_title));
        textTextView.setText(getString(R.string.device_pin_description));

    }

    private void setInputListeners(){
        firstNumber = (EditText) findViewById(R.id.firstNumber);
        secondNumber = (EditText) findViewById(R.id.secondNumber);
        thirdNumber = (EditText) findViewById(R.id.thirdNumber);
        fourthNumber = (EditText) findViewById(R.id.fourthNumber);

        firstNumber.setEnabled(false);
        secondNumber.setEnabled(false);
        thirdNumber.setEnabled(false);
        fourthNumber.setEnabled(false);
    }

    /**
     * Shared by the input button and the four fields. toggleSoftInput flips keyboard visibility,
     * so a second tap can hide the keyboard the first tap forced open.
     */
    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Top-row and numeric-keypad digit keys are both accepted, and returning true consumes
        // them.
        if (((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9))) {
            insertInputNumber("" + mUtils.getNumberFromKey(keyCode));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            removeInputNumber();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter is acted on when released, not when pressed. An exception while reading the event
        // reports it as unhandled. Other events go to the superclass, which delivers key-downs to
        // onKeyDown.
        try {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                        saveValue();
                        return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    private void insertInputNumber(String number) {
        // New digits are accepted only while the oldest slot reads "0", which caps entry at four
        // digits. For example, 0,0,1,2 plus 3 becomes 0,1,2,3, then 4 makes 1,2,3,4, and a further
        // 5 is ignored.
        if (!firstNumber.getText().toString().equals("0"))
            return;
        firstNumber.setText(secondNumber.getText());
        secondNumber.setText(thirdNumber.getText());
        thirdNumber.setText(fourthNumber.getText());
        fourthNumber.setText(number);
    }

    /**
     * Drops the newest digit and pads the left with "0", so 1,2,3,4 becomes 0,1,2,3. This is the
     * inverse of insertInputNumber.
     */
    private void removeInputNumber() {
        fourthNumber.setText(thirdNumber.getText());
        thirdNumber.setText(secondNumber.getText());
        secondNumber.setText(firstNumber.getText());
        firstNumber.setText("0");
    }

}
