/*
 * Launches activities by explicit class. Every overload funnels into one of four workers: two that
 * add an optional action and one int or String extra, one that copies a Bundle of extras, and one
 * that does the same for a result. The Bundle overloads first wrap a single Parcelable, Parcelable
 * list or Serializable under one key. Each worker returns without starting anything when the
 * context is null.
 */
package com.caldevio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class IntentUtils {

	/**
	 * Passes no action and a null key, so no extra is added and the placeholder int 0 is never
	 * used.
	 */
	public static void startActivity(Context ctx,Class<?> cls){
		startActivityWithAction(ctx, null, cls);
	}
	public static void startActivityWithAction(Context ctx,String action,Class<?> cls){
		startActivityWithActionData(ctx, action, null, 0, cls);
	}
	public static void startActivityWithData(Context ctx,String key,int value,Class<?> cls){
		startActivityWithActionData(ctx, null, key,value, cls);
	}
	public static void startActivityWithData(Context ctx,String key,String value,Class<?> cls){
		startActivityWithActionData(ctx, null, key,value, cls);
	}
	/**
	 * The extra is added only when key is non-null, and a null action leaves the intent's action
	 * unset.
	 */
	public static void startActivityWithActionData(Context ctx,String action,String key,int value,Class<?> cls){
		if(ctx==null){
			return;
		}
		Intent intent = new Intent(ctx, cls);
		if(action!=null){
			intent.setAction(action);
		}
		if(key!=null){
			intent.putExtra(key, value);
		}
		ctx.startActivity(intent);
	}
	public static void startActivityWithActionData(Context ctx,String action,String key,String value,Class<?> cls){
		if(ctx==null){
			return;
		}
		Intent intent = new Intent(ctx, cls);
		if(action!=null){
			intent.setAction(action);
		}
		if(key!=null){
			intent.putExtra(key, value);
		}
		ctx.startActivity(intent);
	}
	/**
	 * Wraps the list in a new Bundle under key and delegates with no action; the null-context
	 * check happens only in the worker.
	 */
	public static void startActivityWithBundle(Context ctx,String key,ArrayList<? extends Parcelable> value,Class<?> cls){
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(key, value);
		startActivityWithBundleAction(ctx, bundle, null, cls);
	}
	/**
	 * Like the list overload above, but launches through startActivityForResult with requestCode.
	 */
	public static void startActivityWithBundleForResult(Context ctx,String key,ArrayList<? extends Parcelable> value,Class<?> cls, int requestCode){
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(key, value);
		startActivityWithBundleActionForResult(ctx, bundle, null, cls, requestCode);
	}
	public static void startActivityWithBundle(Context ctx,String key,Parcelable value,Class<?> cls){
		Bundle bundle = new Bundle();
		bundle.putParcelable(key, value);
		startActivityWithBundleAction(ctx, bundle, null, cls);
	}
	public static void startActivityWithBundleAction(Context ctx,String key,Parcelable value,String action,Class<?> cls){
		Bundle bundle = new Bundle();
		bundle.putParcelable(key, value);
		startActivityWithBundleAction(ctx, bundle, action, cls);
	}
	public static void startActivityWithBundleAction(Context ctx,Bundle bundle,String action,Class<?> cls){
		if(ctx==null){
			return;
		}
		Intent intent = new Intent(ctx, cls);
		intent.putExtras(bundle);
		if(action!=null){
			intent.setAction(action);
		}
		ctx.startActivity(intent);
	}
	/**
	 * ctx must be an Activity because it is cast to call startActivityForResult; any other Context
	 * type throws ClassCastException.
	 */
	public static void startActivityWithBundleActionForResult(Context ctx,Bundle bundle,String action,Class<?> cls, int requestCode){
		if(ctx==null){
			return;
		}
		Intent intent = new Intent(ctx, cls);
		intent.putExtras(bundle);
		if(action!=null){
			intent.setAction(action);
		}
		((Activity)ctx).startActivityForResult(intent, requestCode);
	}
	public static void startActivityWithBundle(Context ctx,String key,Serializable value,Class<?> cls){
		Bundle bundle = new Bundle();
		bundle.putSerializable(key, value);
		startActivityWithBundleAction(ctx, bundle, null, cls);
	}
}
