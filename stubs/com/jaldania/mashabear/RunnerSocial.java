// Stand-in for the game engine's runner: the base class of the extensions it loads.
package com.jaldania.mashabear;

public class RunnerSocial {

    public void Init() { }

    public void onPause() { }

    public void onResume() { }
}
