package com.ibm.iif.rtaccess.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.iif.adapters.StandInRTAccessServiceHome;
import com.ibm.iif.ims.adapt.rt.dto.ClientHandleDtoList;
import com.ibm.iif.ims.adapt.rt.dto.CurrentValueRequestDto;
import com.ibm.iif.ims.adapt.rt.dto.CurrentValueRequestDtoList;
import com.ibm.swservices.exception.InvalidRequestException;
import com.ibm.swservices.exception.SessionTimeoutException;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class RTAccessUtilTest {

	private static final String POST_URL = "http://localhost/updates";
	private static InitialContext initialContext;
	/** Cached for the whole run, so the cache never empties and no new manager starts mid-test. */
	private static RTAccessSession keeper;
	private final RTAccessUtil util = new RTAccessUtil();

	@BeforeClass
	public static void bindService() throws Exception {
		StandInRTAccessServiceHome home = new StandInRTAccessServiceHome();
		initialContext = new InitialContext();
		initialContext.bind("ejb/com/ibm/iif/adapters/RTAccessServiceHome", home);
		// Expected values rely on these two items; ids such as XX-9 stay unpublished so their
		// requests fail.
		home.publish("TI-101", "72.4");
		home.publish("PI-202", "3.1");
		// The 60000 ms interval and the last flag true keep this session cached and live through
		// the sweep test.
		keeper = new RTAccessUtil().createRTAccessSession(60000, POST_URL, initialContext, true);
	}

	private RTAccessSession open(long heartBeatInterval, boolean preventGC) throws Exception {
		return util.createRTAccessSession(heartBeatInterval, POST_URL, initialContext, preventGC);
	}

	private static CurrentValueRequestDtoList requests(String... itemIds) {
		CurrentValueRequestDtoList requests = new CurrentValueRequestDtoList();
		for (String itemId : itemIds) {
			// "TI-101" gets handle "h-TI-101", the form the expected strings use.
			requests.addCurrentValueRequestDto(new CurrentValueRequestDto("h-" + itemId, itemId));
		}
		return requests;
	}

	private static String values(ClientHandleDtoList list) {
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			values.append(' ').append(list.getClientHandleDto(i).getClientHandle())
					.append('=').append(list.getClientHandleDto(i).getValue());
		}
		// trim drops the leading space; an empty list yields "".
		return values.toString().trim();
	}

	@Test
	public void createsSessionsUnderTheHandleTheServiceIssued() throws Exception {
		RTAccessSession plain = open(60000, false);
		RTAccessSession purging = util.createRTAccessSession(60000, POST_URL, "purge-oldest",
				initialContext, false);
		// Each createSession call gets a new handle, with or without a purge policy.
		assertNotEquals(plain.getSessionHandle(), purging.getSessionHandle());
		// The service refuses a handle it did not issue.
		plain.sendHeartBeat();
		purging.sendHeartBeat();
	}

	@Test
	public void onlySessionsCreatedWithPreventGCAreCached() throws Exception {
		RTAccessSession cached = open(60000, true);
		assertSame(cached, util.getRTAccessSession(cached.getSessionHandle()));
		RTAccessSession plain = open(60000, false);
		// A session made with the last flag false is never cached, and the lookup reports it with
		// SessionTimeoutException, just as for an expired one.
		assertThrows(SessionTimeoutException.class, () -> util.getRTAccessSession(plain.getSessionHandle()));
	}

	@Test
	public void subscribeAppendsTheFailedRequestsToTheCallersList() throws Exception {
		RTAccessSession session = open(60000, false);
		assertTrue(session.subscribe(requests("TI-101")));
		CurrentValueRequestDtoList failed = requests("XX-0");
		// subscribe still returns true although XX-9 fails, so only the failed list shows item
		// failures.
		assertTrue(session.subscribe(requests("PI-202", "XX-9"), failed));
		// failed already held XX-0, so the new failure is appended after it rather than replacing
		// it.
		assertEquals(2, failed.size());
		assertEquals("XX-9", failed.getCurrentValueRequestDto(1).getItemId());
		// Subscriptions from both calls add up, in the order they were made.
		assertEquals("h-TI-101=72.4 h-PI-202=3.1", values(session.getLatestUpdates(60000)));
	}

	@Test
	public void getLatestUpdatesReturnsTheSubscribedValuesAllOrByIds() throws Exception {
		RTAccessSession session = open(60000, false);
		session.subscribe(requests("TI-101", "PI-202"));
		assertEquals("h-TI-101=72.4 h-PI-202=3.1", values(session.getLatestUpdates(60000)));
		assertEquals("h-PI-202=3.1", values(session.getLatestUpdates(60000, new String[] { "PI-202" })));
	}

	@Test
	public void deletedItemsNoLongerComeBackInTheUpdates() throws Exception {
		RTAccessSession session = open(60000, false);
		session.subscribe(requests("TI-101", "PI-202"));
		session.deleteSubscribedItems(requests("TI-101"));
		assertEquals("h-PI-202=3.1", values(session.getLatestUpdates(60000)));
	}

	@Test
	public void unSubscribeEndsTheSessionOnlyWhenItHadSubscriptions() throws Exception {
		RTAccessSession empty = open(60000, true);
		// With nothing subscribed, unSubscribe returns false and leaves the session both cached
		// and alive, as the next two lines check.
		assertFalse(empty.unSubscribe());
		assertSame(empty, util.getRTAccessSession(empty.getSessionHandle()));
		empty.sendHeartBeat();

		RTAccessSession session = open(60000, true);
		session.subscribe(requests("TI-101"));
		assertTrue(session.unSubscribe());
		assertThrows(SessionTimeoutException.class, () -> util.getRTAccessSession(session.getSessionHandle()));
	}

	@Test
	public void synchronousReadReturnsTheRegisteredAndAddedItems() throws Exception {
		RTAccessSession session = util.createRTAccessSession(60000, POST_URL, "purge-oldest",
				initialContext, false);
		assertTrue(session.registerSynchronouseRead(requests("TI-101")));
		// False because XX-9 is unpublished, yet PI-202 is still added, as the next read shows.
		assertFalse(session.addToSynchronousRead(requests("PI-202", "XX-9")));
		assertEquals("h-TI-101=72.4 h-PI-202=3.1", values(session.synchronousReadData()));
		assertEquals("h-PI-202=3.1", values(session.synchronousReadData(new String[] { "PI-202" })));
	}

	@Test
	public void heartBeatsKeepTheSessionAlivePastItsInterval() throws Exception {
		RTAccessSession session = open(1000, false);
		// Five beats 300 ms apart span about 1500 ms, past the 1000 ms interval, so the session
		// lives only because each beat restarts its idle time.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(300);
			session.sendHeartBeat();
		}
		assertTrue(session.subscribe(requests("TI-101")));
	}

	@Test
	public void destroySessionDropsItFromTheCache() throws Exception {
		RTAccessSession session = open(60000, true);
		session.destroySession();
		assertThrows(SessionTimeoutException.class, () -> util.getRTAccessSession(session.getSessionHandle()));
	}

	/**
	 * The timeout bounds the polling loops below, which never end if the manager does not reach
	 * the state they wait for.
	 */
	@Test(timeout = 10000)
	public void theSweepDestroysOnlyIdleCachedSessions() throws Exception {
		RTAccessSession idle = open(200, true);
		RTAccessSession busy = open(200, true);
		// 600 ms idle is three times the 200 ms interval, so both sessions have already expired at
		// the service.
		Thread.sleep(600);
		// A manager bound to this util, started by hand below.
		RTAccessUtil.RTAccessSessionManager manager = util.new RTAccessSessionManager();
		try {
			// A call on a cached session times out while the sweep waits for that session.
			synchronized (busy) {
				manager.start();
				// The manager shows BLOCKED once its sweep reaches busy and waits for the monitor
				// this thread holds.
				while (manager.getState() != Thread.State.BLOCKED) {
					Thread.sleep(10);
				}
				assertThrows(SessionTimeoutException.class, busy::sendHeartBeat);
			}
			// The manager sleeps once a sweep is done.
			while (manager.getState() != Thread.State.TIMED_WAITING) {
				Thread.sleep(10);
			}
			assertThrows(SessionTimeoutException.class, () -> util.getRTAccessSession(idle.getSessionHandle()));
			// keeper was made by another RTAccessUtil instance yet is found through this one, so
			// the cache is shared across instances; its 60000 ms interval keeps it out of the
			// sweep.
			assertSame(keeper, util.getRTAccessSession(keeper.getSessionHandle()));
		} finally {
			// The stop request comes first, then interrupt breaks the manager out of any sleep
			// between sweeps.
			manager.stopSessionManager();
			manager.interrupt();
		}
	}

	@Test
	public void aCallAfterTheServiceTimedTheSessionOutDropsItFromTheCache() throws Exception {
		// 600 ms idle against a 200 ms interval; no sweep runs here, so any drop from the cache
		// comes from the failed heartbeat itself.
		RTAccessSession session = open(200, true);
		Thread.sleep(600);
		assertThrows(SessionTimeoutException.class, session::sendHeartBeat);
		assertThrows(SessionTimeoutException.class, () -> util.getRTAccessSession(session.getSessionHandle()));
	}

	@Test
	public void anInvalidRequestLeavesTheSessionOpen() throws Exception {
		RTAccessSession session = open(60000, true);
		// An empty request list is refused, but unlike a timeout it neither uncaches nor ends the
		// session.
		assertThrows(InvalidRequestException.class, () -> session.subscribe(new CurrentValueRequestDtoList()));
		assertSame(session, util.getRTAccessSession(session.getSessionHandle()));
		assertTrue(session.subscribe(requests("TI-101")));
	}
}
