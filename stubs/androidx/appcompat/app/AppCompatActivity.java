package androidx.appcompat.app;

import android.app.Activity;

/** Stand-in for the support library's activity base: the platform Activity, with its action bar. */
public class AppCompatActivity extends Activity {
}
