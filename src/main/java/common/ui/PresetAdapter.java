/*
 * Spinner adapter that shows a list of strings in rows of the given layout resource, through
 * ArrayAdapter's own row views.
 */
package common.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import hearingaid.app.FreemiumActivity;

import java.util.List;

/** Shows the preset names in a spinner. */
public class PresetAdapter extends ArrayAdapter<String> {
    public PresetAdapter(Context context, FreemiumActivity activity, int resource, List<String> items) {
        super(context, resource, items);
    }
}
