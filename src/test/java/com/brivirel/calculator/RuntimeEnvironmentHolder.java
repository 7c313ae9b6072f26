package com.brivirel.calculator;

import android.content.res.Configuration;

import org.robolectric.RuntimeEnvironment;

final class RuntimeEnvironmentHolder {
    static Configuration landscape(android.app.Activity a) {
        RuntimeEnvironment.setQualifiers("land");
        return a.getResources().getConfiguration();
    }
}
