package com.wm.util.event;

public class Event {
}
