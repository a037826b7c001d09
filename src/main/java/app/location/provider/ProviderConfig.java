/*
 * Holds the update interval and the accuracy value that LocationManagerProvider passes as minimum
 * distance. The builder sets nothing, so build yields a 1000 ms interval and an accuracy of 0.
 */
package app.location.provider;

public class ProviderConfig {

    private long intervalMillis;
    private float accuracy;

    private ProviderConfig() {
        this.intervalMillis = 1000L;
    }

    public static Builder builder() {
        return new Builder();
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public static class Builder {

        private ProviderConfig config;

        private Builder() {
            this.config = new ProviderConfig();
        }

        public ProviderConfig build() {
            return config;
        }
    }
}
