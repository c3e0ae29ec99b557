package com.garvovio.color.free.pixelart;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Stand-in for the device's single process: Robolectric's runner, but LWJGL is loaded once by the plain class
 * loader instead of once per sandbox (a JVM binds liblwjgl.so to one class loader only).
 */
public class GdxRobolectricRunner extends RobolectricTestRunner {
    public GdxRobolectricRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.lwjgl.").build();
    }
}
