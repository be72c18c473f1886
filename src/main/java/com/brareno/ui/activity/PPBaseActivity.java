/*
 * Shared Activity base that PPWhiteBaseActivity extends; it adds no behaviour of its own.
 */
package com.brareno.ui.activity;

import android.app.Activity;

public class PPBaseActivity extends Activity {
}
