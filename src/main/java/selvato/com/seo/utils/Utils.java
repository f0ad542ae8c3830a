/*
 * Converts between ints and 16-element bit arrays, measures the screen diagonal to tell tablets
 * apart, and maps digit key codes to numbers. No method keeps state, so one instance serves any
 * caller.
 */
package selvato.com.seo.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;

import java.math.BigInteger;
import java.util.Arrays;

public class Utils {

    public boolean[] getBitsArray(int number) {
        // Index i holds bit i of number, and only the low 16 bits are kept: 5 gives true at
        // indexes 0 and 2, and 65541 gives the same array.
        boolean[] booleanBits = new boolean[16];
        int i = booleanBits.length - 1;
        int compare = 1 << i;
        while (i >= 0) {
            booleanBits[i] = (number & compare) != 0;
            compare = compare >> 1;
            i--;
        }
        return booleanBits;
    }

    /**
     * Reads indexes end down to start as binary, so bits[end] is the most significant digit. For
     * the array of 13, start 1 and end 3 give "110", which is 6. If start exceeds end the string
     * stays empty and parseInt throws NumberFormatException.
     */
    public int getBitsValue(boolean[] bits, int start, int end) {
        String value = "";
        while (end >= start) {
            value += bits[end] ? "1" : "0";
            end--;
        }
        return Integer.parseInt(value, 2);
    }


    public int getIntegerFromBitsArray(boolean[] bits) {
        // Index 0 becomes the most significant digit here, the opposite order to getBitsArray.
        // intValue keeps only the low 32 bits, and an empty array leaves an empty string, which
        // BigInteger rejects.
        String representedValue = Arrays.toString(bits).replace("true", "1").replace("false", "0").replaceAll("[^01]", "");
        return new BigInteger(representedValue, 2).intValue();
    }

    public boolean isDeviceTablet(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Pixels divided by dots per inch give inches: 1200 by 1920 pixels at 240 dpi is 5 by 8
        // inches, a diagonal of about 9.4, so a tablet.
        float displayWidth  = displayMetrics.widthPixels  / displayMetrics.xdpi;
        float displayHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
        double screenInches = Math.sqrt(Math.pow(displayWidth, 2) + Math.pow(displayHeight, 2));

        return screenInches >= 7.0;
    }

    public int getNumberFromKey(int key) {
        // Digit-row and numpad codes both map to 0 to 9; any other code also returns 0 and cannot
        // be told apart from a zero key.
        switch (key) {
            case KeyEvent.KEYCODE_0: return 0;
            case KeyEvent.KEYCODE_1: return 1;
            case KeyEvent.KEYCODE_2: return 2;
            case KeyEvent.KEYCODE_3: return 3;
            case KeyEvent.KEYCODE_4: return 4;
            case KeyEvent.KEYCODE_5: return 5;
            case KeyEvent.KEYCODE_6: return 6;
            case KeyEvent.KEYCODE_7: return 7;
            case KeyEvent.KEYCODE_8: return 8;
            case KeyEvent.KEYCODE_9: return 9;
            default:
                switch (key) {
                    case KeyEvent.KEYCODE_NUMPAD_0: return 0;
                    case KeyEvent.KEYCODE_NUMPAD_1: return 1;
                    case KeyEvent.KEYCODE_NUMPAD_2: return 2;
                    case KeyEvent.KEYCODE_NUMPAD_3: return 3;
                    case KeyEvent.KEYCODE_NUMPAD_4: return 4;
                    case KeyEvent.KEYCODE_NUMPAD_5: return 5;
                    case KeyEvent.KEYCODE_NUMPAD_6: return 6;
                    case KeyEvent.KEYCODE_NUMPAD_7: return 7;
                    case KeyEvent.KEYCODE_NUMPAD_8: return 8;
                    case KeyEvent.KEYCODE_NUMPAD_9: return 9;
                    default: return 0;
                }
        }
    }
}
