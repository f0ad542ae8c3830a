/*
 * Callback that receives the ListItem whose row was tapped.
 */
package selvato.com.seo.utils;

import selvato.com.seo.model.ListItem;

public interface OnListClickListener {
    void onClick(ListItem listItem);
}
