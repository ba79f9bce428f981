// Stand-in for the platform's trace span: marks a timed stretch of work.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    private final long start = System.nanoTime();
    private final String name;

    TraceSpan(String name) {
        this.name = name;
    }

    public void close() {
        java.util.logging.Logger.getLogger("trace").fine(name + " took " + (System.nanoTime() - start) / 1000 + " us");
    }
}
