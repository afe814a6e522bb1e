/*
 * Stand-in, for type checking only, for the terminal framework's Configuration, which adds
 * enableMultiWindow(). The build never compiles or packages it (android/** is excluded, with
 * -implicit:none); at run time the host's real Configuration is used.
 */
package android.content.res;

public class Configuration {
    public boolean enableMultiWindow() {
        return false;
    }
}
