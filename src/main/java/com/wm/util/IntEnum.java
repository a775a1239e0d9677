package com.wm.util;

public class IntEnum {
}
