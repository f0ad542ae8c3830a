/*
 * Plots a live line chart of three streamed readings: flue gas temperature in red against the left
 * axis, air slider position in blue against the right axis, and ambient temperature in white, all
 * over sample index on the bottom axis. onCreate builds the axes and runs setupChartData once,
 * which seeds the three series from the integer lists GlobalAssistant returns and marks the chart
 * initialized. While resumed, the activity registers a receiver for
 * BLEConnector.ACTION_DATA_AVAILABLE, hands PROPERTIES to GlobalAssistant and calls
 * startGettingProperties. Each broadcast goes through dataReceived, which appends a point or
 * rescales the temperature axis, then rebuilds the chart data. onPause stops the requests and
 * unregisters the receiver, so the two lifecycle callbacks must stay paired.
 */
package selvato.com.seo.ui.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import selvato.com.seo.R;
import selvato.com.seo.ble.BLEConnector;
import selvato.com.seo.utils.GlobalAssistant;
import selvato.com.seo.utils.Utils;

public class StatisticsActivity extends AppCompatActivity {

    /**
     * Keys are matched against the propertyKey extra of each broadcast in dataReceived; a
     * T10_PROPERTY value sets the temperature scale instead of adding a point.
     */
    private static final String T10_PROPERTY = "t-10";
    private static final String EXHAUST_PROPERTY = "vTcTemp1";   // flue gas temperature
    private static final String AIRSLIDER_PROPERTY = "cAirSlider"; // air slider position
    private static final String AMBIENT_PROPERTY = "cAmbientTemp"; // ambient temperature

    private LineChartView mChart;
    private LineChartData mChartData;

    /**
     * Cleared and refilled on every setupChartData call, so after each call it holds exactly three
     * lines, in the order temperature, slider, ambient.
     */
    private List<Line> linesArray = new ArrayList<>();

    /**
     * Chart series. Every point appended in dataReceived gets tempValues.size() as its x, so
     * slider and ambient points line up with the index the next exhaust sample will take.
     */
    private List<PointValue> tempValues = new ArrayList<>();
    private List<PointValue> sliderValues = new ArrayList<>();
    private List<PointValue> ambientValues = new ArrayList<>();

    /**
     * tempAxisValuesList is cleared and refilled whenever a t-10 value arrives; the slider and
     * duration lists are filled once, in setupChart.
     */
    private List<AxisValue> tempAxisValuesList = new ArrayList<>();
    private List<AxisValue> sliderAxisValuesList = new ArrayList<>();
    private List<AxisValue> durationAxisValuesList = new ArrayList<>();

    private Axis tempAxis, sliderAxis, durationAxis;

    /**
     * Stays false until the first setupChartData run; it gates the one-time seeding from
     * GlobalAssistant and the appending of live samples.
     */
    private boolean mChartInitialized = false;

    private Utils mUtils;
    private GlobalAssistant globalAssistant;

    private int mFontSize = 14;

    /**
     * This order is what startCommunication passes to GlobalAssistant.setCurrentProperties.
     */
    private static final String[] PROPERTIES = {
            T10_PROPERTY,
            EXHAUST_PROPERTY,
            AIRSLIDER_PROPERTY,
            AMBIENT_PROPERTY};

    /**
     * Used until a t-10 broadcast arrives; with 100, both the temperature clamp and the viewport
     * top are 100 * 100 / 75 = 133 in integer math.
     */
    private int t10Value = 100;

    private IntentFilter mGattIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // keep screen on
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mChart = (LineChartView) findViewById(R.id.chartView);

        // The cast succeeds only if the application object is a GlobalAssistant; otherwise it
        // throws ClassCastException.
        globalAssistant = (GlobalAssistant) getApplicationContext();

        // Only ACTION_DATA_AVAILABLE broadcasts reach mGattUpdateReceiver once this filter is
        // registered in onResume.
        mGattIntentFilter = new IntentFilter(BLEConnector.ACTION_DATA_AVAILABLE);

        mUtils = new Utils();
        if (mUtils.isDeviceTablet(StatisticsActivity.this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mFontSize = 14;
        }

        setupChart();
        // If the saved language differs from the default locale, this recreates the activity, and
        // the new instance builds the chart again from scratch.
        setLanguage();
    }


    /**
     * Method to check and set the locale language in saved preferences.
     */
    private void setLanguage(){

        // This is the same file and key that LanguageActivity.changeLocale writes.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        String languageString = prefs.getString("language", null);
        if (languageString == null){ // language has been never set, chose english as default
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
            editor.putString("language", "en");
            // commit writes synchronously, so the default is stored before this method returns.
            editor.commit();
        }
        else if (!languageString.equals(Locale.getDefault().getLanguage())){ // new language selected, set locale
            Log.d("LANGUAGE", "CURRENT DISPLAYED LANGUAGE NOT SAME AS SAVED ONE: " + languageString + ", " + Locale.getDefault().getLanguage());

            String languageToLoad = prefs.getString("language", "en");

            Locale locale = new Locale(languageToLoad);
            // After the default is set to the saved code, the recreated instance finds the two
            // equal and takes the last branch, so recreate runs once instead of in a loop.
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

        // This stops the requests started in startCommunication; onResume starts them again.
        globalAssistant.stopGettingProperties();

        // This balances the registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);

        // no animation when transitioning to a new activity
        overridePendingTransition(0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        globalAssistant.setActiveActivity(StatisticsActivity.this);

        registerReceiver(mGattUpdateReceiver, mGattIntentFilter);

        startCommunication();
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        // A broadcast missing either extra is ignored entirely, and the chart refresh at the end
        // is skipped as well.
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")){

            String key = intent.getStringExtra("propertyKey");
            // hasExtra guarantees the extra exists, so the default 0 appears only when it is
            // stored as another type.
            int value = intent.getIntExtra("value", 0);

            switch (key) {
                case AMBIENT_PROPERTY:
                    // The receiver is registered only in onResume, after onCreate has already run
                    // setupChartData, so this flag is true whenever a broadcast arrives.
                    if (mChartInitialized) {
                        PointValue pointValue = new PointValue(tempValues.size(), value);
                        ambientValues.add(pointValue);
                    }
                    break;
                case AIRSLIDER_PROPERTY:
                    if (mChartInitialized) {
                        PointValue pointValue = new PointValue(tempValues.size(), value);
                        sliderValues.add(pointValue);
                    }
                    break;
                case EXHAUST_PROPERTY:
                    if (mChartInitialized) {
                        // The clamp equals the temperature axis maximum. For example, t-10 = 150
                        // gives 150 * 100 / 75 = 200, so a reading of 230 is plotted as 200 at the
                        // top of the viewport.
                        int max = t10Value * 100 / 75;
                        int temperature = value;

                        if (temperature > max){ // limit temperature to max
                            temperature = max;
                        }

                        PointValue pointValue = new PointValue(tempValues.size(), temperature);
                        tempValues.add(pointValue);
                    }
                    break;
                case T10_PROPERTY:
                    // This case runs without checking mChartInitialized, so the scale updates even
                    // before any points exist.
                    t10Value = value; // set t-10

                    // config temperature axis according to defined t-10 parameter
                    int tempMin = t10Value * 50 / 75;
                    int tempMid = t10Value;
                    int tempMax = t10Value * 100 / 75;

                    AxisValue tempMinV = new AxisValue(tempMin).setLabel(String.format("%d ", tempMin));
                    AxisValue tempMidV = new AxisValue(tempMid).setLabel(String.format("%d ", tempMid));
                    AxisValue tempMaxV = new AxisValue(tempMax).setLabel(String.format("%d ", tempMax));
                    tempAxisValuesList.clear();
                    tempAxisValuesList.add(tempMinV);
                    tempAxisValuesList.add(tempMidV);
                    tempAxisValuesList.add(tempMaxV);
                    // Rebinds the refilled list, so the refresh below draws the new labels.
                    tempAxis.setValues(tempAxisValuesList);
                    break;
            }

            // Any key, including one with no case above, triggers a full rebuild of lines, axes
            // and viewport.
            if (mChartInitialized) {
                setupChartData(); // update chart with new values
            }
        }
    }

    private void setupChart() {

        // Temperature axis
        AxisValue tempMinV = new AxisValue(100).setLabel("-");
        AxisValue tempMidV = new AxisValue(150).setLabel("-");
        AxisValue tempMaxV = new AxisValue(200).setLabel("-");

        tempAxisValuesList.add(tempMinV);
        tempAxisValuesList.add(tempMidV);
        tempAxisValuesList.add(tempMaxV);

        tempAxis = new Axis(tempAxisValuesList);
        tempAxis.setLineColor(Color.LTGRAY);
        tempAxis.setTextColor(Color.RED);
        tempAxis.setTextSize(mFontSize);
        tempAxis.setMaxLabelChars(5);

        // Slider axis
        AxisValue sliderMinV = new AxisValue(50F).setLabel("  50");
        AxisValue sliderMaxV = new AxisValue(100F).setLabel("  100");
        sliderAxisValuesList.add(sliderMinV);
        sliderAxisValuesList.add(sliderMaxV);
        sliderAxis = new Axis(sliderAxisValuesList);
        sliderAxis.setLineColor(Color.LTGRAY);
        sliderAxis.setTextColor(Color.BLUE);
        sliderAxis.setTextSize(mFontSize);
        sliderAxis.setMaxLabelChars(5);

        // Duration axis (interval: 5 minutes/5 * 75)
        for (int i = 0; i < 10000; i += 375) {
            AxisValue durationV = new AxisValue(i).setLabel(String.format("%d", durationAxisValuesList.size() * 5));
            durationAxisValuesList.add(durationV);
        }

        durationAxis = new Axis(durationAxisValuesList);
        durationAxis.setLineColor(Color.LTGRAY);
        durationAxis.setHasLines(true);
        durationAxis.setHasTiltedLabels(false);
        durationAxis.setTextColor(Color.LTGRAY);
        durationAxis.setName("MIN");
        durationAxis.setInside(true);

        // chart settings
        mChartData = new LineChartData();

        // viewport is set manually in setupChartData
        mChart.setViewportCalculationEnabled(false);

        mChart.setZoomEnabled(false);

        // set initial zoom level
        mChart.setZoomLevel(0.0F, 0.0F, 1.0F);

        // add data to chart and display it
        setupChartData();
    }

    private void setupChartData(){

        // collect all data from GlobalAssistant (only when initialising chart, data will be added later)
        if(!mChartInitialized) {

            // Each seeded series numbers its points by its own size, so all three start at x = 0.
            // Seeded exhaust values are not passed through the clamp that dataReceived applies.
            for (int sliderValue : globalAssistant.getSliderValues()) {
                PointValue pointValue = new PointValue(sliderValues.size(), sliderValue);
                sliderValues.add(pointValue);
            }

            for (int ambientValue : globalAssistant.getAmbientValues()) {
                PointValue pointValue = new PointValue(ambientValues.size(), ambientValue);
                ambientValues.add(pointValue);
            }

            for (int exhaustValue : globalAssistant.getExhaustValues()) {
                PointValue pointValue = new PointValue(tempValues.size(), exhaustValue);
                tempValues.add(pointValue);
            }
        }

        // define lines for the chart
        Line tempLine = new Line(tempValues);
        tempLine.setColor(Color.RED);
        tempLine.setHasPoints(false);
        tempLine.setStrokeWidth(1);

        Line burnerFeedLine = new Line(sliderValues);
        burnerFeedLine.setColor(Color.BLUE);
        burnerFeedLine.setHasPoints(false);
        burnerFeedLine.setStrokeWidth(1);

        Line ambientLine = new Line(ambientValues);
        ambientLine.setColor(Color.WHITE);
        ambientLine.setHasPoints(false);
        ambientLine.setStrokeWidth(1);

        // Cleared first because this method runs after every broadcast; without it, duplicate
        // lines would pile up in the chart data.
        linesArray.clear();
        linesArray.add(tempLine);
        linesArray.add(burnerFeedLine);
        linesArray.add(ambientLine);

        // add axes and lines data to chart
        mChartData.setLines(linesArray);
        mChartData.setAxisYLeft(tempAxis);
        mChartData.setAxisYRight(sliderAxis);
        mChartData.setAxisXBottom(durationAxis);

        // set chart viewport and maximum viewport
        int v_top   = t10Value * 100 / 75;
        int v_left  = 0;
        int v_bottom= 0;
        float v_right = (float) (1.2 * tempValues.size());

        Viewport viewport = new Viewport(
                v_left,   v_top,
                v_right,  v_bottom);

        // Setting both the maximum and the current viewport to the same box, with viewport
        // calculation and zoom turned off, pins the visible area to it.
        mChart.setMaximumViewport(viewport);
        mChart.setCurrentViewport(viewport);

        mChart.setLineChartData(mChartData);

        mChartInitialized = true;
    }

    // listener for receiving data from Bluetooth
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

}
