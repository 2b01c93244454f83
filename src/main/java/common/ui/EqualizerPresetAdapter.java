package common.ui;

import android.content.Context;

import hearingaid.app.FreemiumActivity;

import java.util.List;

/** Shows the equalizer's own preset names in a spinner. */
public class EqualizerPresetAdapter extends PresetAdapter {
    /**
     * Rows look and behave exactly as in PresetAdapter; only the type differs.
     */
    public EqualizerPresetAdapter(Context context, FreemiumActivity activity, int resource, List<String> items) {
        super(context, activity, resource, items);
    }
}
