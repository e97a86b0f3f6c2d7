// Stand-in for modlauncher's entry point: runs host.Main inside a HostClassLoader (when it is not already the system class loader).
package host.launch;

public final class Launch {
    public static void main(String[] args) throws Throwable {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        HostClassLoader loader = system instanceof HostClassLoader h ? h : new HostClassLoader(Launch.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("host.Main", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
