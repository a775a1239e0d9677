package com.wm.util;

public class UUID {
}
