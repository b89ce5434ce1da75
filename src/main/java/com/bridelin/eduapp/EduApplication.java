/*
 * Application entry point that runs when the process starts. It stores the application context in
 * a static field, fills in default preferences and then installs a Jackson-based JSON backend into
 * JsonConfig for the rest of the process.
 */
package com.bridelin.eduapp;

import android.app.Application;
import android.content.Context;

import lib.json.core.JsonConfig;
import lib.json.core.JsonConfig.Backend;
import json.adapter.JacksonAdapter;
import json.adapter.JsonAdapter;
import json.reader.JacksonReaderAdapter;
import json.reader.ReaderSource;

import com.bridelin.eduapp.preferences.AppPreferences;
import com.bridelin.eduapp.util.AppConstants;
import com.bridelin.eduapp.util.AppUtils;

import java.util.UUID;

public class EduApplication extends Application {

   private static final String TAG = "EduApplication";
   /**
    * Set only in onCreate, so getAppContext returns null if called before that.
    */
   private static Context appContext;

   public static Context getAppContext() {
        return EduApplication.appContext;
   }

   private void initPreferences()
   {
      AppPreferences appPreferences = AppUtils.createHelper(getApplicationContext());

      //
      // Make sure that we have a missingLocalContentPolicy set, keeping any stored value
      //
      String policy = appPreferences.get("missingLocalContentPolicy", AppConstants.missingContentPolicy.getValue());
      // Writing back the value just read keeps any stored policy and saves the default only when
      // none existed.
      appPreferences.put("missingLocalContentPolicy", policy);

      //
      // Generate an install id once
      //
      if (!appPreferences.contains("installId"))
      {
         appPreferences.putString("installId", UUID.randomUUID().toString());
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      appContext = getApplicationContext();

        initPreferences();
      JsonConfig.setBackend(new Backend() {
        private final JsonAdapter jsonAdapter = new JacksonAdapter();
        private final ReaderSource readerSource = new JacksonReaderAdapter();

        @Override
        public ReaderSource getJsonReader() {
          return this.readerSource;
        }

        // Returns the one adapter built with this backend, so every caller shares it, unlike
        // AppBackend, which creates a new adapter per call.
        @Override public JsonAdapter createAdapter() {
          return this.jsonAdapter;
        }
      });
    }

   @Override
   public void onTerminate() {
      super.onTerminate();
   }


}
