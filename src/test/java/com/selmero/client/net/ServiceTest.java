package com.selmero.client.net;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.net.selector.SimpleProxySelector;
import com.selmero.common.model.Currency;
import com.selmero.common.model.NoGpuAdvice;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.model.exceptions.NoSuchUserException;
import com.selmero.stubs.server.StandInServer;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's Service and session against the stand-in Computta server on localhost
 */
public class ServiceTest {
    public static StandInServer server;
    public static WorldManager WM;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @BeforeAll
    public static void connect() throws Exception {
        server = new StandInServer(freePort());
        server.passwords.put("user@example.com", "secret");
        server.start(500);
        WM = WorldManager.getInstance();
        WM.getService().setProxySelector(new SimpleProxySelector(Collections.singletonList("localhost:" + server.port)));
        WM.getService().initConnect();
        await(() -> WM.getService().handshakeComplete.get());
    }

    @AfterAll
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    void handshakeBringsRatesAndLoginGivesSession() throws Throwable {
        assertNotNull(WM.getCurrentRates());
        assertTrue(WM.getCurrentRates().hashCost(Currency.XMR, Currency.BTC) > 0);

        WM.getService().loginWithPlainPassword("user@example.com", "secret");
        assertTrue(server.sessionIds().contains(WM.getSessionId()));
        assertTrue(WM.getService().serviceReady.get());
    }

    @Test
    void wrongPasswordAndUnknownEmailFailTyped() {
        assertThrows(IncorrectPasswordException.class, () -> WM.getService().loginWithPlainPassword("user@example.com", "wrong"));
        assertThrows(NoSuchUserException.class, () -> WM.getService().loginWithPlainPassword("nobody@example.com", "secret"));
    }

    @Test
    void balanceGrowsWithStatusPushes() throws Throwable {
        WM.getService().loginWithPlainPassword("user@example.com", "secret");
        await(() -> WM.balanceBtc.get() == 0);   // this server's balance, whatever an earlier test earned
        assertEquals("accepted", server.share(("share user@example.com " + WM.getSessionId() + "/1 XMR 1000000").split(" "), true));
        await(() -> WM.balanceBtc.get() > 0);
    }

    @Test
    void logLinesReachServerAfterLoglevelCommand() throws Throwable {
        WM.getService().loginWithPlainPassword("user@example.com", "secret");
        server.command("loglevel com.selmero.test INFO");
        await(() -> {
            LoggerFactory.getLogger("com.selmero.test").info("hello server");
            return server.clientLogs().stream().anyMatch(l -> l.contains("hello server"));
        });
    }

    @Test
    void remoteCommandsMoveClientToOtherServer() throws Exception {
        StandInServer other = new StandInServer(freePort());
        other.passwords.putAll(server.passwords);   // a stored login is used on the other server too
        other.start(500);
        try {
            server.command("proxies localhost:" + other.port);
            await(() -> WM.getStorage().get().proxies.equals(Collections.singletonList("localhost:" + other.port)));

            server.command("selector SimpleProxySelector localhost:" + other.port);
            await(() -> WM.getService().currentProxy.get() != null && WM.getService().currentProxy.get().getPort() == other.port
                    && WM.getService().handshakeComplete.get());

            other.command("selector SimpleProxySelector localhost:" + server.port);
            await(() -> WM.getService().currentProxy.get() != null && WM.getService().currentProxy.get().getPort() == server.port
                    && WM.getService().handshakeComplete.get());
        } finally {
            other.stop();
        }
    }

    @Test
    void noGpuAdviceComesFromServer() throws Throwable {
        NoGpuAdvice advice = WM.getNoGpuAdvice();
        assertNotNull(advice);
        assertTrue(advice.entries.get(0).text.startsWith("Video adapters found"));
    }
}
