// The spec of the app's RunwayMediaLibrary TurboModule, as React Native's codegen writes it.
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class NativeRunwayMediaLibrarySpec extends ReactContextBaseJavaModule {
  public static final String NAME = "RunwayMediaLibrary";

  public NativeRunwayMediaLibrarySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  public abstract void saveToMediaLibrary(String url, Promise promise);
}
