// Stand-in for org.pomo.toasterfx (ToasterFX), which no package registry serves: only the members
// the project calls.
package org.pomo.toasterfx.model;

import javafx.util.Duration;

public class ToastParameter {

    private final Duration timeout;

    private ToastParameter(Duration timeout) {
        this.timeout = timeout;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Duration timeout;

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public ToastParameter build() {
            return new ToastParameter(timeout);
        }
    }
}
