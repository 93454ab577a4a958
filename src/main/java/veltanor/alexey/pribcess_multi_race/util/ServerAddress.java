/*
 * Immutable host/port pair that FileHelper joins as host:port in download URLs.
 */
package veltanor.alexey.pribcess_multi_race.util;

class ServerAddress {
    final String host;
    final int port;

    ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
