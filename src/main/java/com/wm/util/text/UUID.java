package com.wm.util.text;

public class UUID {
}
