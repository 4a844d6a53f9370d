package com.google.firebase.libraryversion;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i {
  private final String a;
  private final d_2 b;

  c_2(Set<f_2> versions, d_2 registrar) {
    this.a = d(versions);
    this.b = registrar;
  }

  // Joins the entries as name/version pairs separated by single spaces, e.g.
  // lib1/1.0.0 lib2/2.0.0.
  private static String d(Set<f_2> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator<f_2> iterator = versions.iterator();

    while (iterator.hasNext()) {
      f_2 version = iterator.next();
      builder.append(version.b()).append('/').append(version.c());

      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  /** Returns the fixed entries, followed by the registrar's entries if it has any. */
  @Override
  public String a() {
    if (b.b().isEmpty()) {
      return a;
    }
    return a + " " + d(b.b());
  }

  public static Component<i> b() {
    return Component.builder(i.class)
        .add(Dependency.setOf(f_2.class))
        .factory(container -> new c_2(container.setOf(f_2.class), d_2.a()))
        .build();
  }
}
