/*
 * Binds a list of feature items to rows of the feature_row layout, filling each row's icon, title
 * and description from the item at its position.
 */
package common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.superhearing.soundamplifier.R;

import java.util.ArrayList;

/** Shows each feature's icon, title and description. */
public class FeatureAdapter extends ArrayAdapter<FeatureItem> {
    public FeatureAdapter(Context context, ArrayList<FeatureItem> items) {
        super(context, R.layout.feature_row, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; all three of its views are set again below, so nothing
        // from its previous item stays visible.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.feature_row, parent, false);
        FeatureItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.feature_icon)).setImageResource(item.icon);
        ((TextView) row.findViewById(R.id.feature_title)).setText(item.title);
        ((TextView) row.findViewById(R.id.feature_description)).setText(item.description);
        return row;
    }
}
