/*
 * Tests the LibraryVersion components in a ComponentRuntime. Versions come from components made by
 * h_2 and from the global registrar. The user agent must show each as name/version, separated by
 * spaces. A version extractor must read its value from the Context component at resolution time.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryVersionComponentsTest {

  @Test
  public void userAgentJoinsTheLibraryVersionsThenTheRegistrars() {
    // GlobalLibraryVersionRegistrar is a process-wide singleton, so this version is visible to any
    // runtime built afterwards.
    GlobalLibraryVersionRegistrar.getInstance().registerVersion("registered", "3.0");
    // Runnable::run runs event dispatch on the calling thread, so the components resolve
    // synchronously.
    ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        h_2.a("lib1", "1.0"), h_2.a("lib2", "2.0"), c_2.b());

    String agent = runtime.get(UserAgentPublisher.class).getUserAgent();

    // Either order of the two component versions is accepted, but the registered version must come
    // last in both.
    assertTrue(agent, agent.equals("lib1/1.0 lib2/2.0 registered/3.0")
        || agent.equals("lib2/2.0 lib1/1.0 registered/3.0"));
  }

  @Test
  public void versionIsReadFromTheContextByTheExtractor() {
    Context context = RuntimeEnvironment.getApplication();
    ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        Component.of(context, Context.class),
        h_2.b("app", ctx -> "sdk" + ctx.getApplicationInfo().targetSdkVersion));

    assertEquals(
        Collections.singleton(LibraryVersion.create("app", "sdk" + context.getApplicationInfo().targetSdkVersion)),
        runtime.setOf(LibraryVersion.class));
  }
}
