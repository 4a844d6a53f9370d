package com.google.firebase.libraryversion;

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
    return Component.of(f_2.a(libraryName, version), f_2.class);
  }

  /**
   * Makes a set component whose entry is built from the given library name and the version that the
   * extractor reads from the {@link Context}.
   */
  public static Component<?> b(
      final String libraryName, final a_2<Context> versionExtractor) {
    return Component.intoSet(f_2.class)
        .add(Dependency.required(Context.class))
        .factory(container -> f_2.a(libraryName, versionExtractor.a(container.get(Context.class))))
        .build();
  }

}
