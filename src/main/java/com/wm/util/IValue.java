package com.wm.util;

public class IValue {
}
