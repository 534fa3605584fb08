package home.netsentry.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import com.wireguard.crypto.KeyPair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowVpnService;

import collector.Collector;

/** The phone under Robolectric with the collector stand-in on loopback, trusted like an installed CA. */
// Conscrypt as first provider breaks the JDK's own TLS, which HttpsURLConnection uses here.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class PhoneTestBase {
    static Collector collector;
    Application app;
    SharedPreferences prefs;

    @BeforeClass public static void startCollector() throws Exception { collector = Collector.start(0, 53); collector.trustOnThisJvm(); }

    @AfterClass public static void stopCollector() { collector.close(); }

    @Before public void pointAtCollector() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("vpn_ui", 0);
        prefs.edit().putString("server_url", collector.url()).commit();
        ShadowVpnService.setPrepareResult(null); // VPN consent granted; Robolectric starts without it
    }

    /** The engine's tunnel state is static, so each test leaves the tunnel down. */
    @After public void tunnelDown() throws Exception { if (VpnEngine.active()) engine(result -> VpnEngine.perform(app, false, result)); }

    boolean posted(int notificationId) { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationId) != null; }

    static String profile(String dns) {
        return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64() + "\nAddress = 10.83.71.9/32\nDNS = " + dns + "\nMTU = 1500\n\n[Peer]\nPublicKey = "
                + new KeyPair().getPublicKey().toBase64() + "\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 10.83.71.0/24\nPersistentKeepalive = 60\n";
    }

    /** Waits for a callback and gives back what it was handed. */
    static <T> T answer(Consumer<Consumer<T>> call) throws InterruptedException {
        var value = new AtomicReference<T>(); var done = new CountDownLatch(1);
        call.accept(v -> { value.set(v); done.countDown(); });
        if (!done.await(20, TimeUnit.SECONDS)) fail("no result");
        return value.get();
    }

    /** Runs an engine call and gives back the text its result reports. */
    static String engine(Consumer<VpnEngine.Result> call) throws InterruptedException { return answer(done -> call.accept((message, ok) -> done.accept(message))); }

    /** The engine's one worker runs status after the queued connect has told its caller, so the service is no longer connecting. */
    void awaitConnected() throws InterruptedException {
        await("connected", () -> prefs.getLong("connected_since", 0) > 0);
        engine(result -> VpnEngine.status(app, result));
    }

    /** Lets the main looper run posted work until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what + "; events: " + RuntimeEnvironment.getApplication().getSharedPreferences("vpn_ui", 0).getAll());
    }
}
