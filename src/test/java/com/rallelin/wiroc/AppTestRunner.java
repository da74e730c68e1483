/*
 * Runs each test under Robolectric with a class-loader configuration that leaves the
 * org.apache.http package to the normal loader instead of Robolectric's instrumenting one.
 */
package com.rallelin.wiroc;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the app's own Apache HttpClient (register, profile update) loaded whole from its jars: the few
 * legacy org.apache.http classes that android-all holds would otherwise stand in for its SSL socket factory, and
 * its https requests would fail.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The prefix ends with a dot, so only classes inside that package and its subpackages are
        // excluded.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
