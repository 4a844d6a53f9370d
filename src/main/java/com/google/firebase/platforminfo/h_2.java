package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h_2 {

  /** Reads a version string from a value of type {@code T}. */
  public interface a_2<T> {
    String a(T context);
  }

  /** Makes a component holding the given library name and version. */
  public static Component<?> a(String libraryName, String version) {
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Makes a set component whose entry is built from the given library name and the version that the
   * extractor reads from the {@link Context}.
   */
  public static Component<?> b(
      final String libraryName, final a_2<Context> versionExtractor) {
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(container -> LibraryVersion.create(libraryName, versionExtractor.a(container.get(Context.class))))
        .build();
  }

}
