package hearingaid.app;

import androidx.appcompat.app.AppCompatActivity;

/** The full version's screen. */
public class PremiumActivity extends AppCompatActivity {
}
