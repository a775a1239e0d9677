package com.wm.util.lifecycle;

public interface LifecycleListener {
}
