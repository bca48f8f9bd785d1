package stub;

import java.io.File;
import java.io.IOException;

/**
 * Starts the two stand-ins on 127.0.0.1: BackendStub (the app's REST backend) and PubnubStub
 * (the PubNub service). From a shell: java -cp ... stub.StubServers [backendPort] [pubnubPort]
 * (defaults 8765 and 8766); it prints both addresses and the OTPs it makes. From tests:
 * StubServers.start() on free ports, then backendUrl() / pubnubHostPort(), and stop().
 * The app reads them from the system properties askadoctor.api and askadoctor.pubnub.
 * seed.json is read from -Dstub.seed, else from stubs/server/seed.json under the working
 * directory or one of its parents.
 */
public final class StubServers {

    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_BACKEND_PORT = 8765;
    public static final int DEFAULT_PUBNUB_PORT = 8766;

    private static BackendStub backend;
    private static PubnubStub pubnub;

    private StubServers() {
    }

    /** Starts both on free ports. */
    public static synchronized void start() throws IOException {
        start(0, 0);
    }

    public static synchronized void start(int backendPort, int pubnubPort) throws IOException {
        if (backend != null) return;
        pubnub = new PubnubStub(HOST, pubnubPort);
        pubnub.start();
        try {
            backend = new BackendStub(HOST, backendPort, pubnub.getHostPort(), seedFile());
        } catch (IOException | RuntimeException e) {
            pubnub.stop();
            pubnub = null;
            throw e;
        }
        backend.start();
    }

    public static synchronized void stop() {
        if (backend != null) backend.stop();
        if (pubnub != null) pubnub.stop();
        backend = null;
        pubnub = null;
    }

    /** The askadoctor.api value, e.g. http://127.0.0.1:8765 */
    public static synchronized String backendUrl() {
        return backend.getBaseUrl();
    }

    /** The askadoctor.pubnub value, e.g. 127.0.0.1:8766 */
    public static synchronized String pubnubHostPort() {
        return pubnub.getHostPort();
    }

    static File seedFile() throws IOException {
        String prop = System.getProperty("stub.seed");
        if (prop != null) return new File(prop);
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File seed = new File(dir, "stubs/server/seed.json");
            if (seed.isFile()) return seed;
        }
        throw new IOException("stubs/server/seed.json not found; set -Dstub.seed");
    }

    public static void main(String[] args) throws Exception {
        int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_BACKEND_PORT;
        int pubnubPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PUBNUB_PORT;
        start(backendPort, pubnubPort);
        Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop));
        System.out.println("Backend stand-in: " + backendUrl() + "  (-Daskadoctor.api=" + backendUrl() + ")");
        System.out.println("PubNub stand-in:  " + pubnubHostPort() + "  (-Daskadoctor.pubnub=" + pubnubHostPort() + ")");
        System.out.println("OTPs are printed here. Ctrl-C stops both.");
        System.out.flush();
        Thread.currentThread().join();
    }
}
