package com.zoho.waf.agent.ratelimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.waf.WAFTestSupport;
import com.zoho.waf.agent.ratelimiter.agent.AgentRollingWindow;
import com.zoho.waf.agent.ratelimiter.agent.AgentSlidingWindow;
import com.zoho.waf.api.protection.RateLimitProtectionRule.WindowType;

import redis.clients.jedis.Jedis;

/**
 * Rate limits of an app's APIs behind the WAF filter in Tomcat (configuration: src/test/resources/waf/rate-limit),
 * each window (fixed, sliding, rolling, live) kept by the agent (scope APPSERVER) and in the Redis of this machine
 * (scope SERVICE, database 1, the Lua scripts of the server windows). Each case limits its own key ("run" parameter).
 */
class RateLimitWindowTest {

	private static final int WAF_REDIS_DB = 1;
	/** Requests of the live window APIs wait in the app until released. */
	private static volatile CountDownLatch entered = new CountDownLatch(0);
	private static volatile CountDownLatch release = new CountDownLatch(0);

	private static Tomcat tomcat;
	private static int port;
	private static Jedis redis;

	@BeforeAll
	static void start() throws Exception {
		// the app's live window APIs wait until released
		tomcat = WAFTestSupport.startShop(Files.createTempDirectory("waf"), Paths.get(RateLimitWindowTest.class.getResource("/waf/rate-limit").toURI()), new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				if (request.getRequestURI().endsWith("/live")) {
					entered.countDown();
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				response.getWriter().write("done");
			}
		});
		port = tomcat.getConnector().getLocalPort();
		redis = new Jedis("localhost", 6379);
		redis.select(WAF_REDIS_DB);
	}

	@AfterAll
	static void stop() throws Exception {
		redis.close();
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	void agentWindowsRejectTheRequestsBeyondTheirThreshold() throws Exception {
		for (String window : new String[] { "fixed", "sliding", "rolling" }) {
			String run = run();
			assertEquals(200, status("/agent/" + window, run), window);
			assertEquals(200, status("/agent/" + window, run), window);
			assertEquals(429, status("/agent/" + window, run), window);
			assertEquals(200, status("/agent/" + window, run()), window + ": another key has its own window");
		}
		// the rolling window locks the key for its lock period (1s), then counts afresh
		String run = run();
		status("/agent/rolling", run);
		status("/agent/rolling", run);
		assertEquals(429, status("/agent/rolling", run));
		Thread.sleep(1100);
		assertEquals(200, status("/agent/rolling", run));
	}

	@Test
	void agentSlidingWindowCountsAfreshAfterAQuietSpell() {
		AgentSlidingWindow window = new AgentSlidingWindow(4, 3000);
		long start = 1_000_000_000L;
		for (int i = 0; i < 4; i++) {
			assertFalse(window.preRequest(1, start + i * 1000L), "one request a second is within the limit");
		}
		long later = start + 60_000L;
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			for (int i = 0; i < 4; i++) {
				assertFalse(window.preRequest(1, later + i), "a minute later the window counts afresh");
			}
			assertTrue(window.preRequest(1, later + 4), "the request beyond the threshold is throttled");
		});
	}

	@Test
	void agentRollingWindowExpiresRequestsThatCostMoreThanOneCredit() {
		AgentRollingWindow window = new AgentRollingWindow(4, 1000, 1000);
		long start = 1_000_000_000L;
		for (int i = 0; i < 6; i++) {
			assertFalse(window.preRequest(2, start + i * 5000L), "request " + i + " is alone in its window");
		}
	}

	@Test
	void serverFixedAndSlidingWindowsCountInRedis() throws Exception {
		String run = run();
		String key = "shop_" + WindowType.FIXED.ordinal() + "_pm.run=" + run;
		assertEquals(200, status("/server/fixed", run));
		assertEquals(200, status("/server/fixed", run));
		assertEquals(429, status("/server/fixed", run));
		assertTrue(Long.parseLong(redis.get(key)) > 0, "the count of the window is pushed to Redis");
		assertTrue(redis.pttl(key) > 0 && redis.pttl(key) <= 3600000, "the count expires with its window");

		run = run();
		key = "shop_" + WindowType.SLIDING.ordinal() + "_pm.run=" + run + "_3600000";
		assertEquals(200, status("/server/sliding", run));
		assertEquals(200, status("/server/sliding", run));
		assertEquals(429, status("/server/sliding", run));
		Map<String, String> windows = redis.hgetAll(key);
		assertEquals(1, windows.size());
		assertEquals("2", windows.values().iterator().next(), "the rejected request is not counted");
	}

	@Test
	void serverRollingWindowLocksTheKeyInRedis() throws Exception {
		String run = run();
		String key = "shop_" + WindowType.ROLLING.ordinal() + "_pm.run=" + run;
		assertEquals(200, status("/server/rolling", run));
		assertEquals(200, status("/server/rolling", run));
		assertEquals(429, status("/server/rolling", run));
		Map<String, String> lock = redis.hgetAll(key + "_l");
		assertEquals("60000", lock.get("vtd"));
		assertEquals("60000", lock.get("lp"));
		assertEquals("2", lock.get("60000"));
		assertTrue(redis.pttl(key + "_l") > 50000);
		assertEquals(429, status("/server/rolling", run), "the key stays locked");

		// a HIP lock is lifted by the answer of its CAPTCHA
		run = run();
		key = "shop_" + WindowType.ROLLING.ordinal() + "_pm.run=" + run;
		status("/server/rolling-hip", run);
		status("/server/rolling-hip", run);
		assertEquals(429, status("/server/rolling-hip", run));
		lock = redis.hgetAll(key + "_l");
		assertNotNull(lock.get("hd"));
		assertEquals(200, status("/server/rolling-hip?captcha_digest=" + lock.get("hd") + "&captcha_text=" + lock.get("hc"), run));
		assertFalse(redis.exists(key + "_l"));
	}

	@Test
	void liveWindowsLimitTheRequestsInProgress() throws Exception {
		for (String path : new String[] { "/agent/live", "/server/live" }) {
			String run = run();
			entered = new CountDownLatch(1);
			release = new CountDownLatch(1);
			CompletableFuture<Integer> first = CompletableFuture.supplyAsync(() -> {
				try {
					return status(path, run);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			assertTrue(entered.await(10, TimeUnit.SECONDS));
			assertEquals(429, status(path, run), path + ": one request in progress already");
			assertEquals(429, status(path, run), path + ": the rejected request left the window");
			if (path.startsWith("/server")) {
				assertEquals("1", redis.hget("LW_SM_shop", "shop_" + WindowType.LIVE.ordinal() + "_pm.run=" + run));
			}
			release.countDown();
			assertEquals(200, first.get(10, TimeUnit.SECONDS));
			assertEquals(200, status(path, run), path + ": the finished request left the window");
			if (path.startsWith("/server")) {
				assertFalse(redis.hexists("LW_SM_shop", "shop_" + WindowType.LIVE.ordinal() + "_pm.run=" + run));
			}
		}
	}

	private static String run() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	private static int status(String path, String run) throws IOException {
		String url = "http://127.0.0.1:" + port + path + (path.contains("?") ? "&" : "?") + "run=" + run;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
