// Stand-in of the platform: a logger writing to stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.err.println("INFO  " + name + " - " + msg);
    }

    public void error(String msg) {
        System.err.println("ERROR " + name + " - " + msg);
    }
}
