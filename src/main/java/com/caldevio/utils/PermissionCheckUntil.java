/*
 * Reports whether an app-op is allowed for this app by calling AppOpsManager's checkOp through
 * reflection, with the calling UID and the package name. Two wrappers pick the op code. The
 * overlay-window check falls back to an ApplicationInfo flag bit below KitKat. Any failure yields
 * false.
 */
package com.caldevio.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionCheckUntil {

    public static final String APP_OPS_SERVICE = "appops";

    public static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * Checks op code 25 through checkOp.
     */
    public static boolean checkNofication(Context context){
        return checkOp(context,25);
    }

    public static boolean checkSystemAlterWindow(Context context) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            return checkOp(context, OP_SYSTEM_ALERT_WINDOW);
        } else {
            // Before KitKat this returns whether bit 27 of the application info flags is set,
            // without consulting app ops.
            return (context.getApplicationInfo().flags & 1 << 27) != 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkOp(Context context, int op) {
        final int version = Build.VERSION.SDK_INT;
        try {
            Class clazz = AppOpsManager.class;
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
            Method dispatchMethod = null;
            // AppOpsManager.checkOp(int, int, String) is hidden, so it is called through reflection
            dispatchMethod = clazz.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            // Only MODE_ALLOWED gives true, so ignored, errored or default modes all return false.
            int mode = (Integer) dispatchMethod.invoke(mAppOps, new Object[]{Integer.valueOf(op), Binder.getCallingUid(), context.getApplicationContext().getPackageName()});
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }catch (Exception e){}
        // Reached after any caught exception, so a reflection or service failure reports the op as
        // not allowed.
        return false;
    }
}
