/*
 * An Activity subclass that adds nothing, so it behaves exactly like Activity.
 */
package com.taltevia.gui;

import android.app.Activity;

public class BaseActivity extends Activity {
}
