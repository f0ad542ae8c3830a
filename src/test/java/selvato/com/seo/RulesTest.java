/*
 * The BLE cases use connect() and check the order of the broadcast keys, or the bytes and values
 * the stove holds. The list, bit and PIN cases call ListAdapter, Utils and PinActivity directly.
 */
package selvato.com.seo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import selvato.com.seo.ble.BLEProperties;
import selvato.com.seo.model.ListItem;
import selvato.com.seo.ui.PinActivity;
import selvato.com.seo.utils.ListAdapter;
import selvato.com.seo.utils.Utils;
import stove.Phone;
import stove.Stove;

/** The rules that the jobs rest on: bits, the PIN's digits, grouping and padding of reads, writes, list rows. */
public class RulesTest extends AppTest {

    @Test
    public void readsGoInGroupsOfFiveAndTheLastIsPaddedFromTheFirst() {
        connect();
        // unknown has no entry in BLEProperties, so it is dropped, leaving six keys. The first
        // five fill one read, and the sixth, t-10, is padded with cPowerIcon, vTcTemp1, cAirSlider
        // and cAmbientTemp, giving the ten keys asserted below.
        app.setCurrentProperties(new String[] {"cPowerIcon", "vTcTemp1", "cAirSlider", "cAmbientTemp", "cSensorStatus", "unknown", "t-10"});
        app.startGettingProperties();

        assertTrue(Phone.passUntil(() -> keys.size() >= 10, 10000));
        assertEquals(Arrays.asList("cPowerIcon", "vTcTemp1", "cAirSlider", "cAmbientTemp", "cSensorStatus",
                "t-10", "cPowerIcon", "vTcTemp1", "cAirSlider", "cAmbientTemp"), keys.subList(0, 10));
    }

    @Test
    public void aShortQueueIsPaddedWithTheFillPropertiesAndAnEmptyOneReadsNothing() {
        connect();
        app.setCurrentProperties(new String[] {"cPowerIcon"});
        app.startGettingProperties();
        assertTrue(Phone.passUntil(() -> keys.size() >= 5, 10000));
        // The single key is padded with cAmbientTemp, vTcTemp1, BoardTemp and vPtTempDec1, the
        // first four that BLEProperties registers, so the read still covers five slots.
        assertEquals(Arrays.asList("cPowerIcon", "cAmbientTemp", "vTcTemp1", "BoardTemp", "vPtTempDec1"), keys.subList(0, 5));

        app.setCurrentProperties(new String[0]);
        // Reading stops once the queue is empty: after the keys are cleared, no broadcast arrives
        // during the 3000 that pass.
        keys.clear();
        Phone.pass(3000);
        assertTrue(keys.isEmpty());
    }

    @Test
    public void aWriteSendsTheValueInItsFormatAtSlotZeroOfTenBytesWithOrWithoutReadsAndReadingGoesOn() {
        connect();
        app.setCurrentProperties(new String[0]);
        app.writeData(new BLEProperties().getProperty("cPowerIcon"), 2);
        assertTrue(Phone.passUntil(() -> stove.get("cPowerIcon") == 2, 10000));

        app.setCurrentProperties(new String[] {"cPowerIcon", "vTcTemp1"});
        app.startGettingProperties();
        assertTrue(Phone.passUntil(() -> keys.contains("vTcTemp1"), 10000));
        // In FORMAT_SINT16, -5 is the 16-bit pattern 0xFFFB, which the stove holds as 65531. It
        // goes out little-endian as FB FF in slot 0, and the other eight of the ten bytes stay
        // zero.
        app.writeData(new BLEProperties().getProperty("cAmbientTemp"), -5);

        assertTrue(Phone.passUntil(() -> stove.get("cAmbientTemp") == 0xFFFB, 10000));
        ShadowBluetoothGatt gatt = Shadow.extract(shadowOf(stove.device()).getBluetoothGatts().get(0));
        assertArrayEquals(new byte[] {(byte) 0xFB, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0}, gatt.getLatestWrittenBytes());
        // Changing cPowerIcon after the write shows that polling goes on. cAmbientTemp comes back
        // as -5 because its format is signed.
        stove.set("cPowerIcon", 3);
        assertTrue(Phone.passUntil(() -> values.get("cAmbientTemp") == -5 && values.get("cPowerIcon") == 3, 10000));
    }

    @Test
    public void aRecycledRowShowsTheEmptyTextsOfItsNewItem() {
        ListItem named = new ListItem(ListItem.FIREPLACE_ITEM);
        named.setMainText(Stove.NAME);
        named.setDescription("Connect");
        ListAdapter adapter = new ListAdapter(app, Arrays.asList(named, new ListItem(ListItem.FIREPLACE_ITEM)));
        ListAdapter.ListViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), ListItem.FIREPLACE_ITEM);
        // Binding item 0 and then the empty item 1 into the same holder acts as a recycle, so the
        // row must not keep Stove.NAME or Connect.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);

        assertEquals("", row.mMainText.getText().toString());
        assertEquals("", row.mDescriptionText.getText().toString());
    }

    @Test
    public void bitsAreNumberedFromTheLowestAndReadWithTheEndAsMostSignificant() {
        Utils utils = new Utils();
        // 0x18005 sets bits 0, 2, 15 and 16, but only 16 entries come back, so bit 16 is dropped.
        // Bits 0 to 3 are 1, 0, 1, 0, and with bit 3 most significant that reads 0b0101, which is
        // 5.
        boolean[] bits = utils.getBitsArray(0x18005);

        assertEquals(16, bits.length);
        assertTrue(bits[0] && bits[2] && bits[15]);
        assertEquals(5, utils.getBitsValue(bits, 0, 3));
        assertEquals(0, utils.getBitsValue(bits, 1, 1));
        assertEquals(1, utils.getBitsValue(bits, 15, 15));
    }

    @Test
    public void thePinFieldsShiftInFourDigitsAndDeleteShiftsBack() {
        PinActivity pin = Robolectric.buildActivity(PinActivity.class,
                new Intent().putExtra("device", BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))).setup().get();
        // The digits 1, 2, numpad 3 and 4 fill the four fields. The expected 1239 shows that the 5
        // is not taken while all fields are full, DEL clears the 4, and 9 takes its place.
        int[] keys = {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
                KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_9};
        for (int key : keys) {
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        pin.findViewById(R.id.saveTextView).performClick();

        assertEquals("1239", shadowOf(pin).getResultIntent().getStringExtra("pin"));
        assertTrue(pin.isFinishing());
    }
}
