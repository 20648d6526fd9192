/*
 * Activity that, on creation, builds an AI with itself as argument and keeps it in mAI.
 */
package net.pellerel.goderlang;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    AI mAI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAI = new AI(this);
    }
}
