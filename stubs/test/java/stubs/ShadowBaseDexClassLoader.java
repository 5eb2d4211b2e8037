/*
 * Stand-in for the device's dex loading: a Robolectric shadow of BaseDexClassLoader
 * (registered in robolectric.properties) that loads the classes of the jar at dexPath.
 */
package stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    private URLClassLoader classes;

    /**
     * librarySearchPath is ignored here; Android's loader searches it for native libraries.
     */
    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
            throws MalformedURLException {
        // Its parent is the sandbox's loader, so that the library sees the same Android classes as the app
        classes = new URLClassLoader(new URL[] {new File(dexPath).toURI().toURL()}, ShadowBaseDexClassLoader.class.getClassLoader());
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return classes.loadClass(name);
    }
}
