/*
 * RxJava subscriber that handles each notification only by writing it to the debug log under the
 * given tag: values through toString, errors with their stack trace.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.util.Log;

import rx.Subscriber;

public class LogSubscriber<T> extends Subscriber<T> {
  private String mTag;

  public LogSubscriber(String tag) {
    mTag = tag;
  }

  @Override
  public void onCompleted() {
    Log.d(mTag, "onCompleted");
  }

  @Override
  public void onError(Throwable e) {
    Log.d(mTag, "onError: ", e);
  }

  @Override
  public void onNext(T t) {
    Log.d(mTag, "onNext: " + t);
  }
}
