/*
 * Checks that GCM registration and unregistration through GCMInitializer each send one request to
 * an HTTPS server that the test runs on loopback port 443, and that each query carries the token,
 * the active flag and the device id. Class setup writes a PKCS12 trust store holding a freshly
 * generated certificate for push.example and points the JDK trust store properties at it. The
 * server presents the same certificate, so the client's handshake validates. The handler records
 * each raw query in a synchronized list, which the test polls while idling the main looper until
 * the expected count arrives.
 */
package ch.ixvano.messaging;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GCM registration through the library, recorded by a stand-in registration server for push.example on 443. The JDK's
 * TLS serves it: Conscrypt keeps the default trust manager it first made, so an earlier test's requests would hide the
 * trust store set here.
 */
@RunWith(MessagingTest.HttpsRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagingTest {
    /**
     * JUnit creates and deletes this folder around the whole class, so the trust store file exists
     * for as long as the system properties point at it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built once per class; the server's TLS identity and the trust store entry are this same
     * certificate, and that match is what lets the handshake pass.
     */
    private static HeldCertificate certificate;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads its
     * size and entries.
     */
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Created inside the test, so each test gets its own server bound to port 443.
     */
    private HttpsServer server;

    /**
     * Lets the JVM's httpclient (not android-all's old copy) serve the requests. The clashing class is named too: a
     * configuration's equality ignores packages, so without it this test would share the sandbox of another test.
     */
    public static class HttpsRunner extends RobolectricTestRunner {
        public HttpsRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Starts from the default configuration for the method and only adds exclusions, so
            // every other instrumentation rule stays as it is.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    @BeforeClass
    public static void trustPushServer() throws Exception {
        // Only the subject alternative name is set; the key pair and the self-signed certificate
        // come from the builder's defaults.
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName("push.example").build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty store, which must happen before any entry
        // can be set.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("push.example", certificate.certificate());
        File file = tmp.newFile("truststore.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            // The password given to store must match trustStorePassword below, or the JDK cannot
            // open the file.
            trustStore.store(out, "secret".toCharArray());
        }
        // The JDK reads these properties when it builds its default trust manager, so they must be
        // set before any TLS connection in this class.
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void forgetTrustStore() {
        // Clearing them keeps later test classes in the same JVM from being pointed at a file the
        // class rule deletes.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges, which frees port 443 for
        // the next test.
        server.stop(0);
    }

    @Test
    public void registrationAndUnregistrationReachTheRegistrationServer() throws Exception {
        // A backlog of 0 asks for the system's default queue length.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build().sslContext()));
        server.createContext("/messaging/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The raw query keeps its percent-encoding, which is why the expected strings
                // below encode the colon.
                registrations.add(ex.getRequestURI().getRawQuery());
                byte[] body = "{\"status\":0}".getBytes(StandardCharsets.UTF_8);
                // Sending the exact body length lets the client read the whole answer, and close
                // then ends the exchange.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the deviceid parameter predictable for the assertions.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        GCMInitializer.register(app);
        String token = GCMRegistrar.getRegistrationId(app);
        assertTrue(token.startsWith(app.getString(R.string.gcm_sender_id)));
        // Registration only queues a started service; unless it is run here, no request reaches
        // the server.
        deliverStartedService(app);
        // Waiting after each step keeps the two requests in order, so index 0 is the registration
        // and index 1 the unregistration.
        waitForRegistrations(1);
        GCMInitializer.unregister(app);
        deliverStartedService(app);
        waitForRegistrations(2);

        // Example: a token a:b appears in the raw query as a%3Ab, so the expected string encodes
        // the colon the same way.
        String params = "dev=0&token=" + token.replace(":", "%3A") + "&bundle=com.mibeno.theweeklyapp.android&active=";
        assertEquals(params + "1&deviceid=device-1", registrations.get(0));
        assertEquals(params + "0&deviceid=device-1", registrations.get(1));
    }

    /** Runs the intent service the GCM stand-in started, as the system would. */
    private static void deliverStartedService(Application app) throws Exception {
        // Takes the oldest started service intent from the application's shadow; if none was
        // started, this is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        // The class is looked up from the intent's component, so whichever IntentService the
        // library started is the one run; handleIntent runs its work on this thread.
        Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class), intent).create().handleIntent();
    }

    private void waitForRegistrations(int count) throws Exception {
        // Polls for up to 30 seconds, idling the main looper each round so posted callbacks can
        // run. It then asserts the exact count, so an extra request would also fail the test.
        long end = System.currentTimeMillis() + 30000;
        while (registrations.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, registrations.size());
    }
}
