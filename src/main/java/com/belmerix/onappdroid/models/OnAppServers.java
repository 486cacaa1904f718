package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.List;

/**
 * The preset server list of a rebranded build: {"servers":[{"key","name","url","https"}]}.
 */
public class OnAppServers implements Serializable {
    /**
     * Null when the file has no servers array.
     */
    private List<OnAppServer> servers;

    public List<OnAppServer> getServers() {
        return servers;
    }

    public class OnAppServer implements Serializable {
        /**
         * Stored with each account, so an account keeps its server across list changes.
         */
        private String key;
        private String name;
        /**
         * Host, optional port and path, without the scheme.
         */
        private String url;
        /**
         * Picks the scheme for url, which holds none itself: true for https, false for http.
         */
        private boolean https;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public boolean isHttps() {
            return https;
        }

        /**
         * The spinner of preset servers shows this text.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
