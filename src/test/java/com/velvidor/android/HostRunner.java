/*
 * Gives every test Robolectric's usual sandbox class loader, except that it does not acquire
 * classes under org.apache.http and apistub. Those classes load from the ordinary test classpath
 * instead of being instrumented or taken from android-all.
 */
package com.velvidor.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with httpclient 4.5 (not android-all's old org.apache.http classes) and the API
 * stand-in loaded outside the sandbox.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("apistub")
                .build();
    }
}
