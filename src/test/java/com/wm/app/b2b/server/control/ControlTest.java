package com.wm.app.b2b.server.control;

import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The memory sensor reports to the server's controller, which hands the report to the registered
 * strategies; a strategy suspends its controls while free memory is under the threshold.
 */
public class ControlTest
{
	static class Control implements IControl
	{
		boolean suspended;

		public String getIdentity() { return "pool"; }
		public boolean isActive() { return !suspended; }
		public boolean isSuspended() { return suspended; }
		public void suspend() { suspended = true; }
		public void resume() { suspended = false; }
		/**
		 * A reset leaves the control running, as resume does.
		 */
		public void reset() { suspended = false; }
	}

	/** Suspends on a memory report under the configured threshold, resumes above it. */
	static class LowMemoryStrategy extends DefaultControlStrategy
	{
		/**
		 * The sensor's thread writes this field and the test thread reads it, hence volatile.
		 */
		volatile IData last;

		LowMemoryStrategy()
		{
			super("Low memory strategy");
		}

		public void handleSensorData(IData data) throws ControlException
		{
			last = data;
			int free = Integer.parseInt(IDataUtil.getString(data.getCursor(), "FREE_PERCENTAGE"));
			// The threshold defaults to 5 when the property is unset. At 100 every percentage from
			// 0 to 100 counts as low.
			int threshold = Integer.getInteger(MemorySensor.WATT_KEY_MEMORY_WARNING_THRESHOLD, 5).intValue();
			if (free <= threshold)
				suspendAll();
			else
				resumeAll();
		}
	}

	@Test
	public void theMemorySensorThrottlesThroughTheController() throws Exception
	{
		LowMemoryStrategy strategy = new LowMemoryStrategy();
		Control control = new Control();
		strategy.register(control);
		ServerController.getInstance().register(strategy);
		assertEquals(strategy, ServerController.getInstance().get("Low memory strategy"));

		// every report counts as low memory
		System.setProperty(MemorySensor.WATT_KEY_MEMORY_WARNING_THRESHOLD, "100");
		// Both properties are set before init, which starts the sensor.
		System.setProperty(MemorySensor.WATT_KEY_MEMORY_WARNING_INTERVAL, "100");
		MemorySensor.init(ServerController.getInstance());
		try
		{
			// Waits at most 50 × 100 ms = 5 s for the first report.
			for (int i = 0; i < 50 && strategy.last == null; i++)
				Thread.sleep(100);
			assertEquals("MEMORY", IDataUtil.getString(strategy.last.getCursor(), ServerController.KEY_SENSOR_NAME));
			assertTrue(control.isSuspended());
		}
		finally
		{
			// Stops the sensor and unregisters, so nothing keeps throttling after the test.
			MemorySensor.terminate();
			ServerController.getInstance().unregister(strategy);
		}
	}
}
