package transport.util;

/**
 * Growing waits between retries: initial seconds, multiplied by the factor each time, at most the
 * maximum.
 */
public class Backoff {

    public static class Parameters {
        public final double initialSeconds;
        public final double factor;
        public final double maxSeconds;

        public Parameters(double initialSeconds, double factor, double maxSeconds) {
            this.initialSeconds = initialSeconds;
            this.factor = factor;
            this.maxSeconds = maxSeconds;
        }
    }

    private final Parameters parameters;
    private int attempt;

    public Backoff(Parameters parameters) {
        this.parameters = parameters;
    }

    /** Seconds to wait before the next attempt. */
    public double next() {
        double seconds = parameters.initialSeconds * Math.pow(parameters.factor, attempt++);
        return Math.min(seconds, parameters.maxSeconds);
    }

    public void reset() {
        attempt = 0;
    }
}
