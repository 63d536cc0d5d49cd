package com.fenvotec.space.android;

import static org.junit.Assert.assertNotNull;

import com.fenvotec.space.android.utility.SpaceLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/** J53: a client of the app's log server on port 4321 receives the app's log lines. */
@RunWith(RobolectricTestRunner.class)
public class LogServerTest
{
	@Test
	public void clientReceivesLogLines() throws Exception
	{
		String mark = "log line " + System.nanoTime();
		SpaceLog.i("LogServerTest", mark);
		try (Socket s = new Socket("127.0.0.1", 4321))
		{
			s.setSoTimeout(10000);
			s.getOutputStream().write("logcat -v time\r\nPackage:com.fenvotec.space.android\r\n\r\n".getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()) != null && !line.contains(mark))
			{
			}
			assertNotNull(line);
		}
	}
}
