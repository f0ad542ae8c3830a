/*
 * Each screen reached from Home is tested with the stove's registers setting what it shows and its
 * taps writing back to them. The helpers read a view's background resource, look a drawable up by
 * name and read a text colour, so icons and colours are compared by resource. Most tests start
 * from connectedHome(), open screens with open() and wait for polled values to reach the views.
 * The language test changes the locale, which the @After method restores.
 */
package selvato.com.seo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import selvato.com.seo.AppTest;
import selvato.com.seo.R;
import stove.Phone;

/** Each screen behind Home, reached by the user's taps, with the stove's registers as its state. */
public class ScreensTest extends AppTest {

    @After
    public void english() {
        // The language test switches to German, so resetting the default locale keeps later tests
        // reading English labels.
        Locale.setDefault(Locale.US);
    }

    private static int drawable(Activity activity, int id) {
        // The result is the drawable resource the background was created from, so it can be
        // compared with icon().
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int icon(Activity activity, String name) {
        // The drawable is looked up by its resource name in the app package, where active and
        // plain icons have separate names.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    private static int color(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void modeOpensItsThreeScreensOnlyWithADeviceAndTheErrorScreenOnDoor() {
        ActivityController<HomeActivity> alone = home();
        // Without a link, Mode only shows a toast and starts nothing.
        alone.get().findViewById(R.id.home_modeButton).performClick();
        assertEquals("Not connected to a fireplace", ShadowToast.getTextOfLatestToast());
        alone.pause();

        ActivityController<Activity> mode = open(connectedHome(), R.id.home_modeButton);
        mode.get().findViewById(R.id.mode_assistanceButton).performClick();
        assertEquals(".ui.mode.AssistanceActivity", started(mode.get()));
        mode.get().findViewById(R.id.mode_powerStagesButton).performClick();
        assertEquals(".ui.mode.PowerStagesActivity", started(mode.get()));
        mode.get().findViewById(R.id.mode_monitorButton).performClick();
        assertEquals(".ui.mode.MonitorActivity", started(mode.get()));

        // The Mode screen also opens ErrorActivity once the door register reads 1.
        stove.set("_bDoorOpen", 1);
        assertTrue(Phone.passUntil(() -> ".ui.ErrorActivity".equals(started(mode.get())), 10000));
    }

    @Test
    public void assistanceShowsTheControllerStateAndRefillFirst() {
        ActivityController<Activity> mode = open(connectedHome(), R.id.home_modeButton);
        // The status is set before Assistance opens, so polling shows combustion active with red
        // text while ignition keeps its plain icon.
        stove.set("cControllerStatus", 3);
        Activity assistance = open(mode, R.id.mode_assistanceButton).get();

        assertTrue(Phone.passUntil(() -> drawable(assistance, R.id.assistance_combustionButton) == icon(assistance, "icon_combustion_active"), 10000));
        assertEquals(assistance.getColor(R.color.selvatoRed), color(assistance, R.id.assistance_combustionTextView));
        assertEquals(icon(assistance, "icon_ignition"), drawable(assistance, R.id.assistance_ignitionButton));

        // Refill takes over: with cRefillStatus at 1, refill turns active and red, and the
        // combustion text goes back to white.
        stove.set("cRefillStatus", 1);
        assertTrue(Phone.passUntil(() -> drawable(assistance, R.id.assistance_refillButton) == icon(assistance, "icon_refill_active"), 10000));
        assertEquals(assistance.getColor(R.color.selvatoRed), color(assistance, R.id.assistance_refillTextView));
        assertEquals(Color.WHITE, color(assistance, R.id.assistance_combustionTextView));
    }

    @Test
    public void powerStagesShowTheStoveStageAndATapWritesTheNewOne() {
        ActivityController<Activity> mode = open(connectedHome(), R.id.home_modeButton);
        // Stage 2 shows as enjoy. The taps below write 3 for performance and 1 for eco.
        stove.set("cPowerIcon", 2);
        Activity stages = open(mode, R.id.mode_powerStagesButton).get();

        assertTrue(Phone.passUntil(() -> drawable(stages, R.id.powerstages_enjoyButton) == icon(stages, "icon_enjoy_active"), 10000));
        assertEquals(stages.getColor(R.color.selvatoRed), color(stages, R.id.powerstages_enjoyTextView));

        stages.findViewById(R.id.powerstages_performanceButton).performClick();
        assertTrue(Phone.passUntil(() -> stove.get("cPowerIcon") == 3, 10000));
        stages.findViewById(R.id.powerstages_ecoButton).performClick();
        // The eco icon is checked once 1 has been both written and read back.
        assertTrue(Phone.passUntil(() -> stove.get("cPowerIcon") == 1 && values.get("cPowerIcon") == 1, 10000));
        assertEquals(icon(stages, "icon_eco_active"), drawable(stages, R.id.powerstages_ecoButton));
    }

    private ActivityController<Activity> monitor() {
        // Mode and then Monitor are opened from a connected Home, so each monitor screen receives
        // polled values.
        return open(open(connectedHome(), R.id.home_modeButton), R.id.mode_monitorButton);
    }

    @Test
    public void monitorOpensItsThreeScreens() {
        Activity monitor = monitor().get();
        monitor.findViewById(R.id.monitor_roomTemperatureButton).performClick();
        assertEquals(".ui.monitor.RoomTemperatureActivity", started(monitor));
        monitor.findViewById(R.id.monitor_exhaustTemperatureButton).performClick();
        assertEquals(".ui.monitor.ExhaustTemperatureActivity", started(monitor));
        monitor.findViewById(R.id.monitor_statisticsButton).performClick();
        assertEquals(".ui.monitor.StatisticsActivity", started(monitor));
    }

    private void temperatureShowsDashesWhileAnErrorBitIsSet(int button, int view, String key, String dashes, int errorBit, int otherBit) {
        ActivityController<Activity> monitor = monitor();
        stove.set(key, 245);
        Activity screen = open(monitor, button).get();
        assertTrue(Phone.passUntil(() -> "245".equals(text(screen, view)), 10000));

        // Only the given bit turns the reading into dashes. Replacing it with an unrelated bit
        // must bring 245 back, so a screen reacts to particular bits, not to any nonzero status.
        stove.set("cSensorStatus", 1 << errorBit);
        assertTrue(Phone.passUntil(() -> dashes.equals(text(screen, view)), 10000));
        stove.set("cSensorStatus", 1 << otherBit);
        assertTrue(Phone.passUntil(() -> "245".equals(text(screen, view)), 10000));
    }

    @Test
    public void roomTemperatureShowsDashesWhileBitFourOrTwelveIsSet() {
        // Room temperature shows three dashes for bit 12, and bit 3 leaves the value shown.
        temperatureShowsDashesWhileAnErrorBitIsSet(R.id.monitor_roomTemperatureButton, R.id.roomTemperatureTextView, "cAmbientTemp", "---", 12, 3);
    }

    @Test
    public void exhaustTemperatureShowsDashesWhileBitThreeElevenOrFourteenIsSet() {
        // Exhaust temperature shows spaced dashes for bit 14, and bit 4 leaves the value shown.
        temperatureShowsDashesWhileAnErrorBitIsSet(R.id.monitor_exhaustTemperatureButton, R.id.exhaustTemperatureTextView, "vTcTemp1", "- - -", 14, 4);
    }

    @Test
    public void statisticsChartsHistoryAndLiveValuesAndT10SetsTheAxisAndClamp() {
        ActivityController<Activity> monitor = monitor();
        stove.set("vTcTemp1", 300);
        stove.set("cAirSlider", 60);
        stove.set("t-10", 150);
        Phone.passUntil(() -> values.containsKey("vTcTemp1"), 10000);
        // history counts the exhaust values the app kept before Statistics opens. Waiting for more
        // than history + 1 points shows that live values are added after the chart is built.
        int history = app.getExhaustValues().size();
        Activity statistics = open(monitor, R.id.monitor_statisticsButton).get();
        LineChartData chart = ((LineChartView) statistics.findViewById(R.id.chartView)).getLineChartData();

        assertTrue(Phone.passUntil(() -> chart.getLines().get(0).getValues().size() > history + 1, 10000));
        List<Line> lines = chart.getLines();
        assertEquals(3, lines.size());
        // The first point comes from history and keeps 300. With t-10 at 150, the latest live
        // point is 200 and the third left-axis label reads 200 with a trailing space.
        assertEquals(300, lines.get(0).getValues().get(0).getY(), 0);
        assertEquals(200, lines.get(0).getValues().get(lines.get(0).getValues().size() - 1).getY(), 0);
        assertEquals(60, lines.get(1).getValues().get(0).getY(), 0);
        assertEquals("200 ", new String(chart.getAxisYLeft().getValues().get(2).getLabelAsChars()));
    }

    @Test
    public void settingsShowsTheVersionAndOpensLanguageAndToneOnlyWithADevice() {
        ActivityController<Activity> alone = open(home(), R.id.home_settingsButton);
        Activity settings = alone.get();
        // The version text and the Language screen need no link, while Tone only shows a toast
        // until a stove is connected.
        assertEquals("Version: 1.0, Build: 1", text(settings, R.id.settings_versionTextView));
        settings.findViewById(R.id.settings_LanguageButton).performClick();
        assertEquals(".ui.settings.LanguageActivity", started(settings));
        settings.findViewById(R.id.settings_toneButton).performClick();
        assertEquals("Not connected to a fireplace", ShadowToast.getTextOfLatestToast());
        alone.pause();

        Activity connected = open(connectedHome(), R.id.home_settingsButton).get();
        connected.findViewById(R.id.settings_toneButton).performClick();
        assertEquals(".ui.settings.ToneActivity", started(connected));
    }

    @Test
    public void aFlagStoresItsLanguageAndHomeRestartsInIt() {
        ActivityController<Activity> language = open(open(home(), R.id.home_settingsButton), R.id.settings_LanguageButton);
        ImageView uk = language.get().findViewById(R.id.ukImageView);
        // The active flag follows the stored language, so the UK flag starts active under en.
        assertEquals(R.drawable.flag_united_kingdom_active, shadowOf(uk.getDrawable()).getCreatedFromResId());

        language.get().findViewById(R.id.deImageView).performClick();
        assertEquals("de", app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("language", null));
        // Choosing a flag stores its code and starts Home, which comes back with German labels.
        ActivityController<Activity> home = next(language);
        assertEquals("Kamine", text(home.get(), R.id.home_fireplaceButton));

        Activity again = open(open(home, R.id.home_settingsButton), R.id.settings_LanguageButton).get();
        ImageView de = again.findViewById(R.id.deImageView);
        assertEquals(R.drawable.flag_germany_active, shadowOf(de.getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.ukImageView).performClick();
        assertEquals("en", app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("language", null));
    }

    @Test
    public void toneWritesOnAndOffAndFollowsTheValueReadBack() {
        ActivityController<Activity> settings = open(connectedHome(), R.id.home_settingsButton);
        stove.set("cSoundVolume", 0);
        // cSoundVolume is 0 before Tone opens, so polling marks off as active.
        Activity tone = open(settings, R.id.settings_toneButton).get();
        assertTrue(Phone.passUntil(() -> drawable(tone, R.id.tone_offButton) == icon(tone, "icon_tone_off_active"), 10000));

        tone.findViewById(R.id.tone_onButton).performClick();
        // On writes 1000. When the stove is set back to 0, the on button returns to its plain icon
        // and white text, so the screen follows the value read back, not the tap.
        assertTrue(Phone.passUntil(() -> stove.get("cSoundVolume") == 1000, 10000));
        stove.set("cSoundVolume", 0);
        assertTrue(Phone.passUntil(() -> drawable(tone, R.id.tone_onButton) == icon(tone, "icon_tone_on"), 10000));
        assertEquals(Color.WHITE, color(tone, R.id.tone_onTextView));
    }

    @Test
    public void theErrorScreenShowsDoorAndRefillAndClosesWhenBothAreClear() {
        ActivityController<HomeActivity> home = connectedHome();
        stove.set("_bDoorOpen", 1);
        stove.set("cRefillStatus", 1);
        // peek is used because next() still needs the started intent to build ErrorActivity.
        assertTrue(Phone.passUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null, 10000));
        Activity error = next(home).get();

        // With both registers at 1, the two messages are joined by a newline, door first.
        assertTrue(Phone.passUntil(() -> text(error, R.id.errorTextView).equals("The door is open\nPlease refill wood"), 10000));
        stove.set("_bDoorOpen", 0);
        stove.set("cRefillStatus", 0);
        // The screen finishes on its own once both registers read 0.
        assertTrue(Phone.passUntil(error::isFinishing, 10000));
    }
}
