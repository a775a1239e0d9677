package com.wm.util;

public class XOPObject {
}
