// Stand-in for the Android support library's AppCompatActivity (not served here): a plain Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * A plain Activity, so AppCompat themes and getSupportActionBar are not available, unlike the
 * support library.
 */
public class AppCompatActivity extends Activity {
}
