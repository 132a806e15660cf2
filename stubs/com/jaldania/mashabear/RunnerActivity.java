// Stand-in for the game engine's runner: the activity that hosts the game and its extensions.
package com.jaldania.mashabear;

import android.app.Activity;
import android.os.Bundle;

public class RunnerActivity extends Activity {

    public static RunnerActivity CurrentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
    }
}
