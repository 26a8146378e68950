/*
 * Shared base for plain activities. ATLEAST_R is computed once, when the class loads, from the
 * running SDK level, and is true on API level R and above.
 */
package com.welrovan.smart.android.ui;

import android.os.Build;
import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's plain activities; holds the platform-level flags they test. */
public class BasicActivity extends AppCompatActivity {
    public static final boolean ATLEAST_R = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
}
