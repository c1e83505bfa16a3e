/*
 * A warning banner with three kinds, picked by type. Each kind hides itself on a window focus
 * change once its condition holds: kind 0 when offPending is set and the package check passes,
 * kind 1 when a given package is installed, and kind 2 when overlayPending is set and the overlay
 * guide reports the permission needed. getInstance returns null, so BoostResultActivity takes its
 * no-warning layout.
 */
package com.zennora.scan.module.boost;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sellanex.app.R;
import com.zennora.scan.permission.overlay.OverlayPermissionGuide;
import com.zennora.scan.util.PackageChecks;

import app.settings.SettingsPrefs;
import ss.OLOApplication;

public class BoostWarningView extends LinearLayout {
   private static boolean offPending;
   private static boolean overlayPending;
   private static Toast toast;
   private int type;

   // No warning view is offered; callers fall back to the plain layout.
   public static BoostWarningView getInstance(Context context) {
      return null;
   }

   public int getType() {
      return this.type;
   }

   @Override
   public void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Only kind 0 shows the shared toast, so only kind 0 cancels it on detach.
      if (this.type == 0 && toast != null) {
         toast.cancel();
      }
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      switch (this.type) {
         case 0:
            if (offPending && PackageChecks.isPermitted(OLOApplication.Companion.getContext())) {
               setVisibility(View.GONE);
               // Kind 0 also turns the super booster setting on and announces it. Clearing
               // offPending keeps that from happening again on the next focus change.
               SettingsPrefs.setSuperBooster(true);
               toast = Toast.makeText(OLOApplication.Companion.getContext(), OLOApplication.Companion.getContext().getString(R.string.super_boost_off), Toast.LENGTH_SHORT);
               toast.show();
               offPending = false;
               return;
            }
            return;
         case 1:
            if (PackageChecks.isInstalled("com.netqin.mm")) {
               setVisibility(View.GONE);
               return;
            }
            return;
         case 2:
            if (overlayPending && OverlayPermissionGuide.isPermissionNeeded()) {
               overlayPending = false;
               setVisibility(View.GONE);
               return;
            }
            return;
         default:
            return;
      }
   }

   protected BoostWarningView() {
      super(null);
   }
}
