package com.fenvotec.space.android.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Debugging aid: lets the SDK's hierarchy viewer inspect the activity windows added here. In a
 * debuggable build it listens on 127.0.0.1:4939 (reached through adb forward) and answers the
 * view server protocol: PROTOCOL, SERVER, LIST, GET_FOCUS, and window commands such as DUMP,
 * which the platform's ViewDebug carries out. Otherwise it only keeps the list of windows.
 */
public class ViewServer implements Runnable
{
	private static final String TAG = ViewServer.class.getSimpleName();
	private static final int PORT = 4939;
	private static ViewServer sServer;

	private final Map<View, String> mWindows = new HashMap<View, String>();
	private View mFocusedWindow;

	private ViewServer()
	{
	}

	public static synchronized ViewServer get(Context context)
	{
		if (sServer == null)
		{
			sServer = new ViewServer();
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			{
				Thread thread = new Thread(sServer, TAG);
				thread.setDaemon(true);
				thread.start();
			}
		}
		return sServer;
	}

	public void addWindow(Activity activity)
	{
		CharSequence title = activity.getTitle();
		String name = TextUtils.isEmpty(title) ? activity.getClass().getName() + "/0x" + hash(activity)
				: title.toString();
		synchronized (mWindows)
		{
			mWindows.put(activity.getWindow().getDecorView(), name);
		}
	}

	public void removeWindow(Activity activity)
	{
		View window = activity.getWindow().getDecorView();
		synchronized (mWindows)
		{
			mWindows.remove(window);
			if (mFocusedWindow == window)
			{
				mFocusedWindow = null;
			}
		}
	}

	public void setFocusedWindow(Activity activity)
	{
		synchronized (mWindows)
		{
			mFocusedWindow = activity.getWindow().getDecorView();
		}
	}

	@Override
	public void run()
	{
		try
		{
			ServerSocket server = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
			while (true)
			{
				Socket client = server.accept();
				try
				{
					serve(client);
				}
				catch (Exception e)
				{
					SpaceLog.w(TAG, "request failed", e);
				}
				finally
				{
					client.close();
				}
			}
		}
		catch (IOException e)
		{
			SpaceLog.w(TAG, "view server stopped", e);
		}
	}

	/**
	 * One request line, "COMMAND [params]"; a window command's params start with the window's hex
	 * hash, ffffffff meaning the focused window.
	 */
	private void serve(Socket client) throws Exception
	{
		String request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
		if (request == null)
		{
			return;
		}
		String[] parts = request.split(" ", 3);
		String command = parts[0];
		OutputStream out = client.getOutputStream();
		StringBuilder reply = new StringBuilder();
		View window = null;
		synchronized (mWindows)
		{
			if ("PROTOCOL".equalsIgnoreCase(command) || "SERVER".equalsIgnoreCase(command))
			{
				reply.append("4\n");
			}
			else if ("LIST".equalsIgnoreCase(command))
			{
				for (Map.Entry<View, String> entry : mWindows.entrySet())
				{
					reply.append(hash(entry.getKey())).append(' ').append(entry.getValue()).append('\n');
				}
				reply.append("DONE.\n");
			}
			else if ("GET_FOCUS".equalsIgnoreCase(command))
			{
				if (mFocusedWindow != null)
				{
					reply.append(hash(mFocusedWindow)).append(' ').append(mWindows.get(mFocusedWindow))
							.append('\n');
				}
			}
			else if (parts.length > 1)
			{
				window = "ffffffff".equals(parts[1]) ? mFocusedWindow : null;
				for (View view : mWindows.keySet())
				{
					if (hash(view).equals(parts[1]))
					{
						window = view;
					}
				}
			}
		}
		// outside the lock: the platform may wait for the UI thread, which adds and removes windows
		if (window != null)
		{
			Method dispatch = ViewDebug.class.getDeclaredMethod("dispatchCommand", View.class,
					String.class, String.class, OutputStream.class);
			dispatch.setAccessible(true);
			dispatch.invoke(null, window, command, parts.length > 2 ? parts[2] : "", out);
			reply.append("DONE\n");
		}
		out.write(reply.toString().getBytes("UTF-8"));
		out.flush();
	}

	private static String hash(Object o)
	{
		return Integer.toHexString(System.identityHashCode(o));
	}
}
