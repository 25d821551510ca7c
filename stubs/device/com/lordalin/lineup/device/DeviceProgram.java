package com.lordalin.lineup.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordalin.lineup.notification.NotificationServer;
import com.lordalin.lineup.screens.MenuScreen;

/**
 * Device stand-in as a program: starts the game and reads commands, one a line, from standard input,
 * printing the screen after each:
 * screen, tap X Y, tap NAME (a text or region shown), drag X1 Y1 X2 Y2 ..., back, wait SECONDS,
 * type TEXT (into the focused text field; \b is a backspace), account NAME, account (cancels the
 * chooser), network on|off, restart or start (the user closes the game and opens it again; the phone
 * keeps its data and services), home (the game goes to the background), notification (taps the
 * newest notification), quit. With -Dlineup.notification.signal=FILE the notification server's
 * stand-in runs here and answers with that file.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProgram {

	/** Marks the end of standard input. */
	private static final String END = new String("end");

	private Device mDevice;

	private boolean mServer;

	@Test
	public void run() throws IOException, InterruptedException {
		BlockingQueue<String> in = read();
		String signal = System.getProperty("lineup.notification.signal");
		mServer = signal != null;
		if (mServer) {
			NotificationServer.start(new File(signal));
		}
		mDevice = Device.start();
		showMenu();
		String line;
		while ((line = next(in)) != END) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			try {
				if (!command(mDevice, words)) {
					break;
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			show(mDevice);
		}
	}

	/** The lines of standard input, read on their own thread, then END. */
	private static BlockingQueue<String> read() {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread() {
			public void run() {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						lines.add(line);
					}
				} catch (IOException e) {
					System.out.println("error: " + e);
				}
				lines.add(END);
			}
		};
		reader.setDaemon(true);
		reader.start();
		return lines;
	}

	/** The next command; until it comes the phone goes on drawing frames in real time. */
	private String next(BlockingQueue<String> pLines) throws InterruptedException {
		String line = pLines.poll();
		while (line == null) {
			mDevice.frame();
			line = pLines.poll(16, TimeUnit.MILLISECONDS);
		}
		return line;
	}

	/** Shows the splash, then the menu. */
	private void showMenu() {
		show(mDevice);
		if (mServer) {
			mDevice.waitForNotificationReply(10);
		}
		mDevice.waitFor(MenuScreen.class, 30);
		// The menu posts the server's modal to the next frame.
		mDevice.frame();
		show(mDevice);
	}

	private boolean command(Device pDevice, String[] pWords) {
		switch (pWords[0]) {
		case "screen":
			break;
		case "tap":
			if (pWords.length == 3 && pWords[1].matches("-?[0-9.]+")) {
				pDevice.tap(Float.parseFloat(pWords[1]), Float.parseFloat(pWords[2]));
			} else {
				pDevice.tap(String.join(" ", java.util.Arrays.copyOfRange(pWords, 1, pWords.length)));
			}
			break;
		case "drag":
			float[] points = new float[pWords.length - 1];
			for (int i = 1; i < pWords.length; i++) {
				points[i - 1] = Float.parseFloat(pWords[i]);
			}
			pDevice.drag(points);
			break;
		case "back":
			pDevice.back();
			break;
		case "wait":
			pDevice.waitSeconds(Float.parseFloat(pWords[1]));
			break;
		case "type":
			pDevice.type(String.join(" ", java.util.Arrays.copyOfRange(pWords, 1, pWords.length)).replace("\\b", "\b"));
			break;
		case "account":
			pDevice.account(pWords.length > 1 ? pWords[1] : null);
			break;
		case "network":
			pDevice.network(pWords[1].equals("on"));
			break;
		case "start":
		case "restart":
			mDevice = pDevice.restart();
			showMenu();
			break;
		case "home":
			pDevice.home();
			break;
		case "notification":
			mDevice = pDevice.tapNotification();
			break;
		case "quit":
			return false;
		default:
			System.out.println("unknown command: " + pWords[0]);
		}
		return true;
	}

	private static void show(Device pDevice) {
		for (String event : pDevice.events()) {
			System.out.println("event: " + event);
		}
		System.out.print(pDevice.print());
		System.out.flush();
	}
}
