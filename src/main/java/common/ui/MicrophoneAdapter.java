/*
 * Spinner adapter for the microphone choices; it adds nothing to PresetAdapter and passes all four
 * arguments straight to it.
 */
package common.ui;

import android.content.Context;

import hearingaid.app.FreemiumActivity;

import java.util.List;

/** Shows the microphone choices in a spinner. */
public class MicrophoneAdapter extends PresetAdapter {
    public MicrophoneAdapter(Context context, FreemiumActivity activity, int resource, List<String> items) {
        super(context, activity, resource, items);
    }
}
