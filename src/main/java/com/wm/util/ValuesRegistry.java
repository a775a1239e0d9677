package com.wm.util;

public class ValuesRegistry {
}
