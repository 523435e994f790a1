package data.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import annotations.DataSet;
import annotations.enums.FilterCondition;
import annotations.location.Location;

import gui.menus.workers.TableTestData;

import io.database.DatabaseFetcher;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A cancelled filter answers false from its blocking calls, whether it was cancelled before the
 * call or while the caller waited in it.
 */
public class DataFilterTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	/** Two locations, with the values 2.5 (at 10-60) and 7.5 (at 300-400). */
	private static DataSet dataSet;
	private static List<Location> locations;

	@BeforeClass
	public static void importData() throws Exception {
		dataSet = TableTestData.importDataSet(dir.getRoot());
		locations = DatabaseFetcher.getInstance().locations_GET(dataSet.getLocationSet());
		assertEquals(2, locations.size());
	}

	/** Built as BetterDataFilterChooser builds it: one config list, one location set. */
	private static DataFilter above(double value) {
		return new DataFilter(Collections.singletonList(new DataFilterConfig(dataSet, FilterCondition.GreaterThan, value)));
	}

	private static Location at(int start) {
		for (Location l : locations) {
			if (l.getMin() == start) {
				return l;
			}
		}
		throw new AssertionError("No location starts at " + start);
	}

	@Test
	public void filterCancelledBeforeStartAnswersFalseInsteadOfThrowing() {
		DataFilter filter = above(5.0);
		filter.cancel();
		assertFalse(filter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void filterCancelledWhileACallerWaitsInPassesReturnsFalse() throws Exception {
		final DataFilter filter = above(5.0);
		final int id = at(300).getUNIQUE_ID();
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		assertFalse(cancelWhileWaiting(filter, new Runnable() {
			public void run() {
				answer.set(filter.passes(id));
			}
		}, answer));
	}

	/**
	 * Runs call on a new thread while holding the DatabaseFetcher's lock, so the filter's task
	 * cannot fetch and finish. Once the caller is parked in the task's get(), cancels the filter,
	 * then returns what call stored in answer. A throwable escaping call fails the test.
	 */
	private static boolean cancelWhileWaiting(DataFilter filter, Runnable call, AtomicReference<Object> answer) throws Exception {
		final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		Thread caller = new Thread(call, "DataFilterTest caller");
		caller.setDaemon(true);
		caller.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				thrown.set(e);
			}
		});
		synchronized (DatabaseFetcher.getInstance()) {
			caller.start();
			while (!waitsInFutureGet(caller)) {
				if (!caller.isAlive()) {
					fail("The caller returned before the filter was cancelled: " + answer.get() + " " + thrown.get());
				}
				Thread.sleep(10);
			}
			assertFalse(filter.isDone());
			filter.cancel();
			caller.join(10000);
		}
		assertFalse(caller.isAlive());
		assertNull("The caller threw", thrown.get());
		assertTrue(filter.isCancelled());
		return (Boolean) answer.get();
	}

	private static boolean waitsInFutureGet(Thread t) {
		Thread.State state = t.getState();
		if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
			return false;
		}
		for (StackTraceElement e : t.getStackTrace()) {
			if (e.getClassName().equals("java.util.concurrent.FutureTask") && e.getMethodName().equals("awaitDone")) {
				return true;
			}
		}
		return false;
	}
}
