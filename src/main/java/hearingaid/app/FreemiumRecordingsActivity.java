package hearingaid.app;

import androidx.appcompat.app.AppCompatActivity;

/** The free version's recordings screen. */
public class FreemiumRecordingsActivity extends AppCompatActivity {
}
