package hearingaid.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Draws the sound's waveform as a line across the view. */
public class VisualizerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private byte[] waveform;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        // The line stays white until setColor is called.
        paint.setColor(0xFFFFFFFF);
    }

    /** Sets the line's colour from an RGB value without alpha; the line is drawn opaque. */
    public void setColor(int rgb) {
        // Alpha is forced to full. For example, 0x1172C6 becomes 0xFF1172C6.
        paint.setColor(0xFF000000 | rgb);
        invalidate();
    }

    /** Keeps the waveform (8-bit unsigned samples, 128 is silence) and redraws. */
    public void updateVisualizer(byte[] bytes) {
        waveform = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With fewer than two samples, step would divide by zero.
        if (waveform == null || waveform.length < 2) {
            return;
        }
        float half = getHeight() / 2f;
        // The last sample lands on the right edge. For example, width 1023 with 1024 samples gives
        // a step of 1.
        float step = getWidth() / (float) (waveform.length - 1);
        // The same Path is reused on every draw instead of being allocated.
        path.rewind();
        for (int i = 0; i < waveform.length; i++) {
            // Java bytes are signed, hence & 0xFF. For example, 192 gives half - 64*half/128, a
            // quarter of the height from the top, and 128 lies on the middle.
            float y = half - ((waveform[i] & 0xFF) - 128) * half / 128;
            if (i == 0) {
                path.moveTo(0, y);
            } else {
                path.lineTo(step * i, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
