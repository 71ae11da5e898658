// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.logging;

/** A logger that writes to standard error. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
    }

    public void error(Throwable e) {
        System.err.println(name + ": " + e);
    }

    public void error(String msg, Object... args) {
        System.err.println(name + ": " + msg);
    }
}
