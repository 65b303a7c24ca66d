package com.velravex.android;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AssistantServer;
import standin.Page;
import standin.PageShadow;
import standin.UpdateServer;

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
    if (assistant == null) {
      assistant = new AssistantServer(Map.of("ada", "lovelace"));
      noUpdates = new UpdateServer(Files.createTempDirectory("no-updates").toFile());
      System.setProperty("velravex.origin", assistant.origin());
    }
    System.setProperty("velravex.updates", noUpdates.origin());
    PageShadow.SCRIPTS.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    page = new Page(activity);
    page.pump();
  }

  @After
  public void finish() {
    if (!activity.isDestroyed()) controller.pause().stop().destroy();
  }

  Object[] login() throws Exception { return page.call("login", "{\"login\":\"ada\",\"password\":\"lovelace\"}"); }

  static File temp(String name, byte[] content) throws Exception {
    File file = new File(Files.createTempDirectory("files").toFile(), name);
    Files.write(file.toPath(), content);
    return file;
  }
}
