/*
 * Base class for the app tests. Before each test it starts MainActivity through Robolectric, with
 * the assistant and update servers' origins set as system properties. It then wraps the activity
 * in a Page and waits for the start's own update check. Tests drive the app with page calls and
 * with until(), which pumps the main thread while polling a condition. Afterwards the activity is
 * torn down unless it is already destroyed.
 */
package com.velravex.android;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.AssistantServer;
import standin.FilesProvider;
import standin.Page;
import standin.PageShadow;
import standin.Phone;
import standin.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Android does, against the stand-ins, with the page stand-in on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static AssistantServer assistant;
  static UpdateServer noUpdates;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  Page page;

  @Before
  public void start() throws Exception {
    // The assistant server and the empty update server are made only while the static field is
    // null, so later tests that see it reuse them.
    if (assistant == null) {
      assistant = new AssistantServer(Map.of("ada", "lovelace"));
      noUpdates = new UpdateServer(Files.createTempDirectory("no-updates").toFile());
      System.setProperty("velravex.origin", assistant.origin());
    }
    System.setProperty("velravex.updates", noUpdates.origin());
    Phone.setUp(RuntimeEnvironment.getApplication());
    PageShadow.SCRIPTS.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    page = new Page(activity);
    // The start's own update check ends in an app-update event.
    until(this::updateEventSeen);
  }

  interface Check { boolean done() throws Exception; }

  /** Runs the main thread, up to 20 seconds, until done. */
  void until(Check check) throws Exception {
    // 4000 rounds of 5 ms make the 20 seconds. On timeout it just returns, leaving the caller's
    // assertions to fail.
    for (int wait = 0; wait < 4000 && !check.done(); wait++) {
      page.pump();
      Thread.sleep(5);
    }
  }

  boolean updateEventSeen() { return page.scripts.stream().anyMatch(script -> script.contains("'app-update'")); }

  @After
  public void finish() {
    if (!activity.isDestroyed()) controller.pause().stop().destroy();
  }

  Object[] login() throws Exception { return page.call("login", "{\"login\":\"ada\",\"password\":\"lovelace\"}"); }

  /** The person answers the open document picker with file, or cancels it with null. */
  Object[] answerPicker(String id, File file) throws Exception {
    ShadowActivity.IntentForResult picker = nextPicker();
    // Cancelling sends RESULT_CANCELED with no data; otherwise RESULT_OK carries a content URI for
    // the file.
    shadowOf(activity).receiveResult(picker.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        file == null ? null : new Intent().setData(FilesProvider.uri(file)));
    return page.await(id, 20_000);
  }

  ShadowActivity.IntentForResult nextPicker() throws Exception {
    // Peeking waits without consuming, so the picker taken next is the one just opened.
    until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  static File temp(String name, byte[] content) throws Exception {
    // A fresh directory for each file keeps same-named files from different calls apart.
    File file = new File(Files.createTempDirectory("files").toFile(), name);
    Files.write(file.toPath(), content);
    return file;
  }
}
