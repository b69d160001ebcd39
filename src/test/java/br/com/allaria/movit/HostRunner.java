package br.com.allaria.movit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host here, as a device shows it: Build.VERSION_CODES is left
 * uninstrumented, so it holds only its int constants (HttpService reads them all by reflection).
 * The pom names the class in the system property too, so that no pre-instrumented android-all
 * jar is put in place of the plain one.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass(System.getProperty("org.robolectric.doNotInstrumentClass", "android.os.Build$VERSION_CODES"))
                .build();
    }
}
