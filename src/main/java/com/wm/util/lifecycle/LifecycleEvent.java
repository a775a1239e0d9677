package com.wm.util.lifecycle;

public class LifecycleEvent {
}
