package com.lordalin.lineup.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordalin.lineup.screens.MenuScreen;

/**
 * Device stand-in as a program: starts the game and reads commands, one a line, from standard input,
 * printing the screen after each:
 * screen, tap X Y, tap NAME (a text or region shown), drag X1 Y1 X2 Y2 ..., back, wait SECONDS,
 * account NAME, account (cancels the chooser), start (opens the game again, closing it first if it
 * runs), home (the game goes to the background), notification
 * (taps the newest notification), quit.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProgram {

	private Device mDevice;

	@Test
	public void run() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		mDevice = Device.start();
		show(mDevice);
		mDevice.waitFor(MenuScreen.class, 30);
		show(mDevice);
		String line;
		while ((line = in.readLine()) != null) {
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
		case "account":
			pDevice.account(pWords.length > 1 ? pWords[1] : null);
			break;
		case "start":
			mDevice = pDevice.restart();
			mDevice.waitFor(MenuScreen.class, 30);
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
