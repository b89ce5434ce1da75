/*
 * Immutable holder for an optional JavaScript string, with value-based equality, hash and text
 * form. The no-argument constructor goes through the masked constructor with bit 0 set, so its
 * string is empty rather than null.
 */
package com.torrizo.requestinspectorwebview;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Options for inspecting requests
 */
public final class RequestInspectorOptions {
  private final String extraJavaScriptToInject;

  public RequestInspectorOptions() {
    this(null, 1, null);
  }

  public RequestInspectorOptions(String extraJavaScriptToInject) {
    this.extraJavaScriptToInject = extraJavaScriptToInject;
  }

  // Default-argument constructor: bit 0 of mask selects the empty default
  public RequestInspectorOptions(String extraJavaScriptToInject, int mask, DefaultConstructorMarker constructorMarker) {
    this((mask & 1) != 0 ? "" : extraJavaScriptToInject);
  }

  
  public final String getExtraJavaScriptToInject() {
    return extraJavaScriptToInject;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof RequestInspectorOptions))
      return false;
    RequestInspectorOptions options = (RequestInspectorOptions) other;
    // Intrinsics.areEqual compares with equals and treats two nulls as equal.
    if (!Intrinsics.areEqual(this.extraJavaScriptToInject, options.extraJavaScriptToInject))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    return this.extraJavaScriptToInject.hashCode();
  }

  @Override
  public String toString() {
    // Includes the full script text, so the result grows with the injected string.
    return "RequestInspectorOptions(extraJavaScriptToInject=" + this.extraJavaScriptToInject + ')';
  }
}
