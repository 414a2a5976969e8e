/*
 * Shared base activity for these screens, adding nothing to ActionBarActivity.
 */
package com.evnotra.qaplatform;

import android.support.v7.app.ActionBarActivity;

public class QAPlatformBaseActivity extends ActionBarActivity {

}
