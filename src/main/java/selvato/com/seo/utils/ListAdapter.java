/*
 * Shows a list of ListItem objects in a RecyclerView, one row per item, and builds every row from
 * the same description_list_item layout. Each item picks its own view type, which the holder only
 * stores. Binding hands the row view to the item and fills both texts. A tap on the row or on its
 * button is passed to the item's OnListClickListener, if it has one.
 */
package selvato.com.seo.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import selvato.com.seo.R;
import selvato.com.seo.model.ListItem;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListViewHolder> {

    private List<ListItem> mListItems = new ArrayList<>();
    private Context mContext;

    /**
     * Keeps the caller's list itself, so later changes to it show once the adapter is notified.
     */
    public ListAdapter(Context context, List<ListItem> listItems) {
        mContext = context;
        mListItems = listItems;
    }

    /**
     * A null entry reports view type 1.
     */
    @Override
    public int getItemViewType(int position) {
        ListItem listItem = mListItems.get(position);
        if (listItem != null) {
            return listItem.getItemType();
        } else {
            return 1;
        }
    }

    @Override
    public ListAdapter.ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.description_list_item, parent, false);
        return new ListViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ListAdapter.ListViewHolder holder, int position) {
        ListItem listItem = mListItems.get(position);
        holder.bindListItem(listItem);
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mMainText;
        public TextView mDescriptionText;
        public Button mMainButton;
        public ListItem mListItem;
        public View mItemView;
        public int mViewType;

        public ListViewHolder(View itemView, int viewType) {
            super(itemView);
            mItemView = itemView;
            mViewType = viewType;

            mMainText = (TextView) itemView.findViewById(R.id.mainText);
            mDescriptionText = (TextView) itemView.findViewById(R.id.descriptionText);
            mMainButton = (Button) itemView.findViewById(R.id.mainButton);
            // Button and row share one handler, so both report the same item.
            mMainButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bindListItem(ListItem listItem) {
            mListItem = listItem;
            // Holders are reused, so this same row view can be handed to a later item on another
            // bind.
            mListItem.setView(mItemView);

            // An empty string is set too, so no text of the item bound before stays.
            if (mMainText != null) {
                mMainText.setText(listItem.getMainText());
            }
            if (mDescriptionText != null) {
                mDescriptionText.setText(listItem.getDescription());
            }
        }

        /**
         * The listener is read at tap time, so the item most recently bound to this holder is the
         * one reported; an item without a listener ignores the tap.
         */
        @Override
        public void onClick(View v) {
            OnListClickListener onListClickListener = mListItem.getOnListClickListener();
            if (onListClickListener != null) {
                onListClickListener.onClick(mListItem);
            }
        }

    }
}
