package selvato.com.seo.model;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import selvato.com.seo.utils.OnListClickListener;

/**
 * A row for the list screens. The item type is fixed by the constructor and has no setter, so a
 * row cannot change kind later.
 */
public class ListItem {

    /**
     * Item type flags. Rows are told apart only by these int values, so a new type needs a value
     * not used here.
     */
    public static final int SIMPLE_ITEM = 1;
    public static final int FIREPLACE_ITEM = 2;
    public static final int PROGRESS_ITEM = 3;
    public static final int SWITCH_ITEM = 4;
    public static final int NUMBER_ITEM = 5;
    public static final int NUMBER_DESCRIPTION_ITEM = 6;
    public static final int STATISTICS_ITEM = 7;

    /**
     * The text fields start empty rather than null. Their getters return a non-null string until a
     * setter is given null.
     */
    private String mMainText = "";
    private String mDescription = "";
    private String mNumber = "";
    private Drawable mMainIcon;
    private OnListClickListener mOnListClickListener;
    /**
     * 0 matches no type constant, but the only constructor always overwrites it.
     */
    private int mItemType = 0;
    private SeekBar mSeekBar;
    private View mView;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;


    public ListItem(int itemType) {
        mItemType = itemType;
    }

    /**
     * gets item type
     * @return item type flag
     */
    public int getItemType() {
        return mItemType;
    }

    /**
     * sets main String value
     * @param mainValue main String
     */
    public void setMainText(String mainValue) {
        mMainText = mainValue;
    }

    /**
     * gets main String value
     * @return main String
     */
    public String getMainText() {
        return mMainText;
    }

    /**
     * set description String value
     * @param description description String
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * gets description String value
     * @return description String
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * gets String number value
     * @return number String
     */
    public String getNumber() { return mNumber; }

    /**
     * gets main icon
     * @return Drawable
     */
    public Drawable getMainIcon() {
        return mMainIcon;
    }

    /**
     * sets OnListClickListener for recyclerview
     * @param listener OnListClickListener instance
     */
    public void setOnListClickListener(OnListClickListener listener) {
        mOnListClickListener = listener;
    }

    /**
     * gets OnListClickListener for recyclerview
     * @return OnListClickListener
     */
    public OnListClickListener getOnListClickListener() {
        return mOnListClickListener;
    }

    /**
     * sets item view
     * @param view View
     */
    public void setView(View view) {
        mView = view;
    }

    /**
     * gets item view
     * @return View
     */
    public View getView() {
        return mView;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        mOnSeekBarChangeListener = seekBarChangeListener;
    }

    public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
        return mOnSeekBarChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        mOnCheckedChangeListener = checkedChangeListener;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return mOnCheckedChangeListener;
    }

    /**
     * removes onListClickListener. Used when no click listener needed
     */
    public void removeOnListClickListener() {
        // Same effect as setOnListClickListener(null), so callers of getOnListClickListener must
        // handle a null listener.
        mOnListClickListener = null;
    }

}
