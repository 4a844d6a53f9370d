/*
 * Builds a user-agent string from library name/version pairs. The constructor flattens the
 * injected set once into a fixed prefix, and each getUserAgent call appends whatever the global
 * registrar holds at that moment. b() declares the publisher as a component that depends on the
 * set of all LibraryVersion entries and pairs it with the registrar's shared instance.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {
  private final String fixedUserAgent;
  private final GlobalLibraryVersionRegistrar registrar;

  c_2(Set<LibraryVersion> versions, GlobalLibraryVersionRegistrar registrar) {
    // Computed once, so the fixed part is formatted only at construction time.
    this.fixedUserAgent = toUserAgent(versions);
    this.registrar = registrar;
  }

  // Joins the entries as name/version pairs separated by single spaces, e.g.
  // lib1/1.0.0 lib2/2.0.0.
  private static String toUserAgent(Set<LibraryVersion> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator<LibraryVersion> iterator = versions.iterator();

    while (iterator.hasNext()) {
      LibraryVersion version = iterator.next();
      builder.append(version.getLibraryName()).append('/').append(version.getVersion());

      // The space goes only between entries, so there is no trailing space, and an empty set gives
      // an empty string.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  /** Returns the fixed entries, followed by the registrar's entries if it has any. */
  @Override
  public String getUserAgent() {
    // The registrar is read on every call, so versions registered after construction still show
    // up; the empty check stops a stray trailing space.
    if (registrar.getRegisteredVersions().isEmpty()) {
      return fixedUserAgent;
    }
    return fixedUserAgent + " " + toUserAgent(registrar.getRegisteredVersions());
  }

  public static Component<UserAgentPublisher> b() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(container -> new c_2(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()))
        .build();
  }
}
