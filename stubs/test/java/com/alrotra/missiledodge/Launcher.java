package com.alrotra.missiledodge;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Stand-in for the phone: plays the app under Robolectric from a script read from the file named
 * on the command line, or else from standard input. Commands: down X Y, move X Y, up X Y, tap X Y,
 * wait MS, pause, resume, shot FILE.png, quit. It prints a line for each command it carries out
 * and one for each ad the ad stand-in shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the script's name goes by property.
        if (args.length > 0) System.setProperty("launcher.script", args[0]);
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Robolectric leaves threads behind, so the process is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    int adsShown = 0;

    @Test
    public void play() throws Exception {
        String path = System.getProperty("launcher.script");
        BufferedReader script = new BufferedReader(path != null ? new FileReader(path) : new InputStreamReader(System.in));
        ActivityController<MainActivity> main = Device.start();
        System.out.println("started: " + Device.view().getWidth() + " x " + Device.view().getHeight());
        String line;
        while ((line = script.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "down":
                    touch(MotionEvent.ACTION_DOWN, words);
                    break;
                case "move":
                    touch(MotionEvent.ACTION_MOVE, words);
                    break;
                case "up":
                    touch(MotionEvent.ACTION_UP, words);
                    break;
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, words);
                    touch(MotionEvent.ACTION_UP, words);
                    break;
                case "wait":
                    Device.pass(Long.parseLong(words[1]));
                    break;
                case "pause":
                    main.pause();
                    break;
                case "resume":
                    main.resume();
                    break;
                case "shot":
                    try (OutputStream out = new FileOutputStream(words[1])) {
                        Device.display().save(out);
                    }
                    break;
                case "quit":
                    main.pause().stop().destroy();
                    System.out.println(line);
                    return;
                default:
                    if (!line.isBlank()) System.out.println("unknown command: " + line);
                    continue;
            }
            System.out.println(line.trim());
            printAds();
        }
        main.pause().stop().destroy();
    }

    static void touch(int action, String[] words) {
        Device.touch(action, Float.parseFloat(words[1]), Float.parseFloat(words[2]));
    }

    void printAds() {
        var ads = ShadowLog.getLogsForTag(AdManager.TAG);
        for (; adsShown < ads.size(); adsShown++) System.out.println("ad: " + ads.get(adsShown).msg);
    }
}
