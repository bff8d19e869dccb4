package com.example.bbc.ipos;

import android.app.Application;

import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;

// The start: creates and loads the settings and the first state before the launcher activity reads them.
public class IposApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.Instance = new Settings();
        Settings.Instance.loadSettings(this);
        State.Instance = new State();
    }
}
