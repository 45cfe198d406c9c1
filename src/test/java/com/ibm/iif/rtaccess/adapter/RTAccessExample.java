package com.ibm.iif.rtaccess.adapter;

import com.ibm.iif.adapters.StandInRTAccessServiceHome;
import com.ibm.iif.ims.adapt.rt.dto.ClientHandleDto;
import com.ibm.iif.ims.adapt.rt.dto.ClientHandleDtoList;
import com.ibm.iif.ims.adapt.rt.dto.CurrentValueRequestDto;
import com.ibm.iif.ims.adapt.rt.dto.CurrentValueRequestDtoList;
import com.ibm.swservices.exception.SessionTimeoutException;

import java.util.Arrays;

import javax.naming.InitialContext;

/**
 * Runs each job of the adapter against the stand-in service. Each argument ID=NUMBER is published
 * and requested; a bare ID is requested without being published.
 */
public class RTAccessExample {

	public static void main(String[] args) throws Exception {
		// The service host's part: the stand-in home, bound where ServiceLocator looks it up.
		StandInRTAccessServiceHome home = new StandInRTAccessServiceHome();
		InitialContext initialContext = new InitialContext();
		initialContext.bind("ejb/com/ibm/iif/adapters/RTAccessServiceHome", home);

		String[] ids = new String[args.length];
		String[] values = new String[args.length];
		CurrentValueRequestDtoList requests = new CurrentValueRequestDtoList();
		for (int i = 0; i < args.length; i++) {
			// With limit 2 only the first "=" splits, so "A=1=2" gives id "A" and value "1=2"; a
			// bare "A" gives one part and leaves values[i] null.
			String[] idValue = args[i].split("=", 2);
			ids[i] = idValue[0];
			if (idValue.length == 2) {
				values[i] = idValue[1];
				home.publish(ids[i], values[i]);
			}
			// Client handles run client-1, client-2 and so on in argument order, which is how the
			// printed updates name each argument.
			requests.addCurrentValueRequestDto(new CurrentValueRequestDto("client-" + (i + 1), ids[i]));
		}
		CurrentValueRequestDtoList first = new CurrentValueRequestDtoList();
		// At least one argument is needed: with none, index 0 does not exist and this call throws.
		first.addCurrentValueRequestDto(requests.getCurrentValueRequestDto(0));
		CurrentValueRequestDtoList rest = new CurrentValueRequestDtoList();
		for (int i = 1; i < requests.size(); i++) {
			rest.addCurrentValueRequestDto(requests.getCurrentValueRequestDto(i));
		}

		// The caller's part.
		RTAccessUtil util = new RTAccessUtil();
		RTAccessSession session = util.createRTAccessSession(60000, "http://localhost/updates",
				initialContext, true);
		CurrentValueRequestDtoList failed = new CurrentValueRequestDtoList();
		session.subscribe(requests, failed);
		System.out.print("failed to subscribe:");
		for (int i = 0; i < failed.size(); i++) {
			System.out.print(" " + failed.getCurrentValueRequestDto(i).getItemId());
		}
		System.out.println();
		print("latest updates", session.getLatestUpdates(60000));

		// The first argument must carry a number: "A=5" republishes A as "6.0", while a bare first
		// id leaves values[0] null and parseDouble throws.
		String update = String.valueOf(Double.parseDouble(values[0]) + 1);
		home.publish(ids[0], update);
		System.out.println("published " + ids[0] + "=" + update);
		print("latest updates for " + Arrays.toString(ids), session.getLatestUpdates(60000, ids));

		// Removal goes by item id, so later updates leave out the first argument.
		session.deleteSubscribedItems(first);
		print("after deleting " + ids[0], session.getLatestUpdates(60000));
		session.sendHeartBeat();
		System.out.println("heartbeat sent");

		// The last flag is false here, so this session is not put in the util's cache.
		RTAccessSession reader = util.createRTAccessSession(60000, "http://localhost/updates",
				"purge-oldest", initialContext, false);
		System.out.println("registered " + ids[0] + " for synchronous read: "
				+ reader.registerSynchronouseRead(first));
		if (rest.size() > 0) {
			System.out.println("added the rest: " + reader.addToSynchronousRead(rest));
		}
		print("synchronous read", reader.synchronousReadData());
		print("synchronous read of " + ids[0], reader.synchronousReadData(new String[] { ids[0] }));
		reader.destroySession();

		long handle = session.getSessionHandle();
		// Reference equality shows the cache hands back the very object created above.
		System.out.println("session " + handle + " cached: " + (util.getRTAccessSession(handle) == session));
		System.out.println("unsubscribed: " + session.unSubscribe());
		// For a single argument "A=5" nothing is subscribed after the delete, so unSubscribe
		// prints false, the session stays cached, the lookup returns normally and nothing more is
		// printed.
		try {
			util.getRTAccessSession(handle);
		} catch (SessionTimeoutException e) {
			System.out.println("after unsubscribing: " + e);
		}
		// The adapter's session manager thread sleeps 15 minutes between sweeps.
		System.exit(0);
	}

	/**
	 * Prints one line: the title, then handle=value for each entry in list order.
	 */
	private static void print(String title, ClientHandleDtoList values) {
		System.out.print(title + ":");
		for (int i = 0; i < values.size(); i++) {
			ClientHandleDto value = values.getClientHandleDto(i);
			System.out.print(" " + value.getClientHandle() + "=" + value.getValue());
		}
		System.out.println();
	}
}
