/*
 * Carries a single boolean flag, set once at construction and read back through isFetching().
 */
package pl.bralelix.gxcontrol.features.central.service.message.action;

public class FetchTroublesMessage {
        private final boolean isFetching;

        public FetchTroublesMessage(boolean isFetching) {
            this.isFetching = isFetching;
        }

        public boolean isFetching() {
            return isFetching;
        }
}
